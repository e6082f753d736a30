package ly.warp.sdk.io.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product, one element of {@link ProductList}. It keeps the JSON object it was
 * built from; no caller reads single keys, so it has no per-key getters.
 */
public class Product extends JsonModel {

    /**
     * Fixed so products written with java.io serialization can still be read after this class
     * changes.
     */
    private static final long serialVersionUID = 6473219580136614071L;

    /**
     * Necessary to make it {@link Parcelable}.
     */
    public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {

        @Override
        public Product createFromParcel(final Parcel in) {
            // Reads the single string that writeToParcel wrote.
            return new Product(in);
        }

        @Override
        public Product[] newArray(final int size) {
            return new Product[size];
        }
    };

    /**
     * {@link Parcelable} constructor.
     *
     * @param in
     */
    public Product(final Parcel in) {
        super(in);
    }

    /**
     * Constructor from {@link JSONObject}.
     *
     * @param jsonObject
     */
    public Product(final JSONObject jsonObject) {
        super(jsonObject);
    }

    /**
     * Constructor from JSON {@link String}.
     *
     * @param jsonString
     * @throws JSONException
     */
    public Product(final String jsonString) throws JSONException {
        // A malformed string throws here. A bad string read from a Parcel instead gives an empty
        // object.
        this(new JSONObject(jsonString));
    }
}
