package ly.warp.sdk.io.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A model that keeps the JSON object it was built from, and gives it back as it is and through a
 * Parcel; its subclasses differ only in the values they read from it.
 */
abstract class JsonModel implements Parcelable, Serializable {

    private static final long serialVersionUID = 2846910384761957323L;

    /**
     * The model's JSON object. JSONObject is not Serializable, so it is written as its string
     * by writeObject and parsed again by readObject.
     */
    protected transient JSONObject mJson;

    /**
     * {@link Parcelable} constructor.
     *
     * @param in
     */
    JsonModel(final Parcel in) {
        // Reads the string writeToParcel wrote; a string that does not parse leaves an empty
        // object instead of throwing.
        this.mJson = parse(in.readString());
    }

    /**
     * Constructor from {@link JSONObject}.
     *
     * @param jsonObject
     */
    JsonModel(final JSONObject jsonObject) {
        // A list passes null for a non-object element; that gives an empty object.
        this.mJson = jsonObject != null ? jsonObject : new JSONObject();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(this.mJson.toString());
    }

    private void writeObject(final ObjectOutputStream out) throws IOException {
        // mJson is transient, so it is written by hand after the default fields; readObject must
        // read in this same order.
        out.defaultWriteObject();
        out.writeObject(this.mJson.toString());
    }

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Same order as writeObject: default fields first, then the JSON string.
        this.mJson = parse((String) in.readObject());
    }

    /**
     * Parses a string written by writeToParcel or writeObject; a bad string gives an empty object.
     */
    private static JSONObject parse(final String jsonString) {
        try {
            return new JSONObject(jsonString);
        } catch (final JSONException e) {
            if (WarpConstants.DEBUG) {
                e.printStackTrace();
            }
            return new JSONObject();
        }
    }

    /**
     * A JSON object or array as its string, for the models that write their JSON fields to a
     * Parcel or a stream; null stays null.
     */
    static String jsonString(final Object json) {
        return json != null ? json.toString() : null;
    }

    /**
     * Parses a string that jsonString gave back into its JSON object or array; null stays null.
     */
    @SuppressWarnings("unchecked")
    static <T> T parseJson(final String jsonString) {
        try {
            // The cast is unchecked. A caller that expects an object but gets an array fails with
            // ClassCastException at its own assignment, not here.
            return jsonString != null ? (T) new JSONTokener(jsonString).nextValue() : null;
        } catch (final JSONException e) {
            if (WarpConstants.DEBUG) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Get the {@link JSONObject} this model keeps (the same object, not a copy).
     *
     * @return
     */
    public JSONObject toJSONObject() {
        // Changes made to the returned object change this model and what it writes next.
        return this.mJson;
    }

    @Override
    public String toString() {
        return this.mJson.toString();
    }

    /**
     * @return The JSON indented by 2 spaces, or null when it cannot be converted.
     */
    public String toHumanReadableString() {

        String sz = null;

        try {
            // toString(int) declares JSONException, unlike toString(), so the failure is only
            // logged here.
            sz = this.mJson.toString(2);
        } catch (final JSONException ex) {
            WarpUtils.warn("Failed converting " + getClass().getSimpleName() + " JSON object to String", ex);
        }

        return sz;
    }
}
