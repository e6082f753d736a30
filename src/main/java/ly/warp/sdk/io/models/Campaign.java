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

/**
 * An inbox campaign. It keeps the JSON object it was built from and reads its values from it.
 */
public class Campaign implements Parcelable, Serializable {

    private static final long serialVersionUID = 3178265412409873516L;

    /**
     * Necessary to make it {@link Parcelable}.
     */
    public static final Parcelable.Creator<Campaign> CREATOR = new Parcelable.Creator<Campaign>() {

        @Override
        public Campaign createFromParcel(final Parcel in) {
            return new Campaign(in);
        }

        @Override
        public Campaign[] newArray(final int size) {
            return new Campaign[size];
        }
    };

    /**
     * JSON keys.
     */
    private static final String SESSION_UUID = "session_uuid";
    private static final String TITLE = "title";
    private static final String SUBTITLE = "subtitle";
    private static final String LOGO_URL = "logo_url";
    private static final String EVENT = "event";
    private static final String IS_NEW = "is_new";

    /**
     * The campaign's JSON object. JSONObject is not Serializable, so it is written as its string
     * by writeObject and parsed again by readObject.
     */
    private transient JSONObject mJson;

    /**
     * {@link Parcelable} constructor.
     *
     * @param in
     */
    public Campaign(final Parcel in) {
        this.mJson = parse(in.readString());
    }

    /**
     * Constructor from {@link JSONObject}.
     *
     * @param jsonObject
     */
    public Campaign(final JSONObject jsonObject) {
        // A null object gives a campaign whose getters return empty strings and false.
        this.mJson = jsonObject != null ? jsonObject : new JSONObject();
    }

    /**
     * Constructor from JSON {@link String}.
     *
     * @param jsonString
     * @throws JSONException
     */
    public Campaign(final String jsonString) throws JSONException {
        this(new JSONObject(jsonString));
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
        out.defaultWriteObject();
        out.writeObject(this.mJson.toString());
    }

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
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
     * Get the {@link JSONObject} this campaign keeps (the same object, not a copy).
     *
     * @return
     */
    public JSONObject toJSONObject() {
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
            // Indents nested values by 2 spaces; on failure the warning is logged and null is
            // returned.
            sz = this.mJson.toString(2);
        } catch (final JSONException ex) {
            WarpUtils.warn("Failed converting Campaign JSON object to String", ex);
        }

        return sz;
    }

    /**
     * @return The session UUID; the campaign's page is loaded by it ("" when missing).
     */
    public String getSessionUUID() {
        return this.mJson.optString(SESSION_UUID);
    }

    /**
     * @return The title ("" when missing).
     */
    public String getTitle() {
        return this.mJson.optString(TITLE);
    }

    /**
     * @return The subtitle ("" when missing).
     */
    public String getSubtitle() {
        return this.mJson.optString(SUBTITLE);
    }

    /**
     * @return The logo image URL ("" when missing).
     */
    public String getLogoUrl() {
        return this.mJson.optString(LOGO_URL);
    }

    /**
     * @return The event id that shows this campaign in-app ("" when missing).
     */
    public String getEvent() {
        return this.mJson.optString(EVENT);
    }

    /**
     * @return true when the campaign has not been read yet; false when "is_new" is missing.
     */
    public boolean isNew() {
        return this.mJson.optBoolean(IS_NEW, false);
    }

}
