package ly.warp.sdk.io.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An inbox campaign. It keeps the JSON object it was built from and reads its values from it.
 */
public class Campaign extends JsonModel {

    /**
     * Changing it makes instances serialized before the change unreadable.
     */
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
     * {@link Parcelable} constructor.
     *
     * @param in
     */
    public Campaign(final Parcel in) {
        super(in);
    }

    /**
     * Constructor from {@link JSONObject}.
     *
     * @param jsonObject
     */
    public Campaign(final JSONObject jsonObject) {
        super(jsonObject);
    }

    /**
     * Constructor from JSON {@link String}.
     *
     * @param jsonString
     * @throws JSONException
     */
    public Campaign(final String jsonString) throws JSONException {
        // Throws when the string is not a JSON object.
        this(new JSONObject(jsonString));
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
        // showInAppCampaign compares this with the event id it is given; a missing event gives "",
        // which an empty event id there never reaches.
        return this.mJson.optString(EVENT);
    }

    /**
     * @return true when the campaign has not been read yet; false when "is_new" is missing.
     */
    public boolean isNew() {
        return this.mJson.optBoolean(IS_NEW, false);
    }

}
