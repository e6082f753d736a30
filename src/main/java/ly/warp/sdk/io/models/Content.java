package ly.warp.sdk.io.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A content item, one element of {@link ContentList}. It keeps the JSON object it was
 * built from; no caller reads single keys, so it has no per-key getters.
 */
public class Content extends JsonModel {

    private static final long serialVersionUID = -5391068812257740367L;

    /**
     * Necessary to make it {@link Parcelable}.
     */
    public static final Parcelable.Creator<Content> CREATOR = new Parcelable.Creator<Content>() {

        @Override
        public Content createFromParcel(final Parcel in) {
            // Reads the single string that writeToParcel wrote.
            return new Content(in);
        }

        @Override
        public Content[] newArray(final int size) {
            return new Content[size];
        }
    };

    /**
     * {@link Parcelable} constructor.
     *
     * @param in
     */
    public Content(final Parcel in) {
        super(in);
    }

    /**
     * Constructor from {@link JSONObject}.
     *
     * @param jsonObject
     */
    public Content(final JSONObject jsonObject) {
        super(jsonObject);
    }

    /**
     * Constructor from JSON {@link String}.
     *
     * @param jsonString
     * @throws JSONException
     */
    public Content(final String jsonString) throws JSONException {
        // A malformed string throws here. A bad string read from a Parcel instead gives an empty
        // object.
        this(new JSONObject(jsonString));
    }
}
