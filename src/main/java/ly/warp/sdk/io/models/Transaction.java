package ly.warp.sdk.io.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A transaction, one element of {@link TransactionsList}. It keeps the JSON object it was
 * built from; no caller reads single keys, so it has no per-key getters.
 */
public class Transaction extends JsonModel {

    /**
     * Fixed so transactions written with java.io serialization can still be read after this class
     * changes.
     */
    private static final long serialVersionUID = -2208435640913587201L;

    /**
     * Necessary to make it {@link Parcelable}.
     */
    public static final Parcelable.Creator<Transaction> CREATOR = new Parcelable.Creator<Transaction>() {

        @Override
        public Transaction createFromParcel(final Parcel in) {
            // Reads the single string that writeToParcel wrote.
            return new Transaction(in);
        }

        @Override
        public Transaction[] newArray(final int size) {
            return new Transaction[size];
        }
    };

    /**
     * {@link Parcelable} constructor.
     *
     * @param in
     */
    public Transaction(final Parcel in) {
        super(in);
    }

    /**
     * Constructor from {@link JSONObject}.
     *
     * @param jsonObject
     */
    public Transaction(final JSONObject jsonObject) {
        super(jsonObject);
    }

    /**
     * Constructor from JSON {@link String}.
     *
     * @param jsonString
     * @throws JSONException
     */
    public Transaction(final String jsonString) throws JSONException {
        // A malformed string throws here. A bad string read from a Parcel instead gives an empty
        // object.
        this(new JSONObject(jsonString));
    }
}
