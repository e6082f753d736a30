package ly.warp.sdk.io.models;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A campaign delivered as a push message (a Bundle) or inside a beacon answer (a JSON object).
 * Both use the same keys; title and ticker both come from "alert".
 */
public class PushCampaign {

    /**
     * Push keys.
     */
    private static final String KEY_SESSION_UUID = "session_uuid";
    private static final String KEY_ALERT = "alert";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_SUBTITLE = "subtitle";
    private static final String KEY_STYLE = "style";
    private static final String KEY_BIG_PICTURE = "big_picture";
    private static final String KEY_BIG_TEXT = "big_text";
    private static final String KEY_SUMMARY_TEXT = "summary_text";
    private static final String KEY_INBOX_LINES = "inbox_lines";
    private static final String KEY_IMAGE_URL = "image_url";
    private static final String KEY_SOUND = "sound";
    private static final String KEY_COLOR = "color";

    /**
     * Compared without case, so "Default" also selects the default sound.
     */
    private static final String SOUND_DEFAULT = "default";

    /**
     * Missing values stay null, except the style ("") and the inbox lines (empty list).
     */
    private String mSessionUUID;
    private String mAlert;
    private String mMessage;
    private String mSubtitle;
    private String mStyle;
    private String mBigPictureUrl;
    private String mBigText;
    private String mSummaryText;
    private final List<String> mInboxLines = new ArrayList<>();
    private String mImageUrl;
    private String mSound;
    private String mColor;

    /**
     * Constructor from a push {@link Bundle}; "inbox_lines" is a JSON array string there.
     *
     * @param bundle the push data
     */
    public PushCampaign(Bundle bundle) {
        // Bundle.getString gives null for a missing key or a value that is not a String.
        mSessionUUID = bundle.getString(KEY_SESSION_UUID);
        mAlert = bundle.getString(KEY_ALERT);
        mMessage = bundle.getString(KEY_MESSAGE);
        mSubtitle = bundle.getString(KEY_SUBTITLE);
        mStyle = bundle.getString(KEY_STYLE);
        mBigPictureUrl = bundle.getString(KEY_BIG_PICTURE);
        mBigText = bundle.getString(KEY_BIG_TEXT);
        mSummaryText = bundle.getString(KEY_SUMMARY_TEXT);
        mImageUrl = bundle.getString(KEY_IMAGE_URL);
        mSound = bundle.getString(KEY_SOUND);
        mColor = bundle.getString(KEY_COLOR);
        // Here the lines come as one string holding a JSON array; for example, ["a","b"] gives two
        // lines.
        String inboxLines = bundle.getString(KEY_INBOX_LINES);
        if (!TextUtils.isEmpty(inboxLines)) {
            try {
                // The whole array is parsed before any line is added, so a bad string adds none.
                addInboxLines(new JSONArray(inboxLines));
            } catch (JSONException e) {
                // not a JSON array: no inbox lines
                if (WarpConstants.DEBUG) {
                    e.printStackTrace();
                }
            }
        }
        // Style is "" rather than null, so callers can compare it without a null check.
        if (mStyle == null) {
            mStyle = "";
        }
    }

    /**
     * Constructor from a push campaign {@link JSONObject}; "inbox_lines" is an array there.
     *
     * @param json the push campaign
     */
    public PushCampaign(JSONObject json) {
        mSessionUUID = optString(json, KEY_SESSION_UUID);
        mAlert = optString(json, KEY_ALERT);
        mMessage = optString(json, KEY_MESSAGE);
        mSubtitle = optString(json, KEY_SUBTITLE);
        mStyle = optString(json, KEY_STYLE);
        mBigPictureUrl = optString(json, KEY_BIG_PICTURE);
        mBigText = optString(json, KEY_BIG_TEXT);
        mSummaryText = optString(json, KEY_SUMMARY_TEXT);
        mImageUrl = optString(json, KEY_IMAGE_URL);
        mSound = optString(json, KEY_SOUND);
        mColor = optString(json, KEY_COLOR);
        // optJSONArray gives null for a missing key or a value that is not an array, and
        // addInboxLines ignores null. A string value is not parsed here, unlike in the Bundle
        // form.
        addInboxLines(json.optJSONArray(KEY_INBOX_LINES));
        if (mStyle == null) {
            mStyle = "";
        }
    }

    /**
     * Like optString, but a missing key or a JSON null gives null, as a Bundle does.
     */
    private static String optString(JSONObject json, String key) {
        // isNull is true for a missing key and for JSON null. Any other value is turned into its
        // string; for example, 5 gives "5".
        return json.isNull(key) ? null : json.optString(key);
    }

    private void addInboxLines(JSONArray lines) {
        if (lines != null) {
            for (int i = 0; i < lines.length(); i++) {
                // Elements that are not strings are kept as their string form; for example, 3
                // gives "3".
                mInboxLines.add(lines.optString(i));
            }
        }
    }

    /**
     * @return true when the campaign holds a session UUID.
     */
    public boolean isFilled() {
        // Other fields are not checked: a campaign without a session UUID is never filled.
        return !TextUtils.isEmpty(mSessionUUID);
    }

    /**
     * @return The session UUID (may be null).
     */
    public String getSessionUUID() {
        return mSessionUUID;
    }

    /**
     * @return "big_picture", "big_text", "inbox_style" or another value; never null ("" when
     * missing).
     */
    public String getNotificationStyle() {
        return mStyle;
    }

    /**
     * @return The notification title, from "alert" (may be null).
     */
    public String getTitle() {
        return mAlert;
    }

    /**
     * @return The ticker text, from "alert" like the title (may be null).
     */
    public String getTicker() {
        return mAlert;
    }

    /**
     * @return The content, from "message" (may be null).
     */
    public String getContent() {
        return mMessage;
    }

    /**
     * @return The subtitle (may be null).
     */
    public String getSubtitle() {
        return mSubtitle;
    }

    /**
     * @return The big picture URL (may be null).
     */
    public String getBigPictureUrl() {
        return mBigPictureUrl;
    }

    /**
     * @return The big text (may be null).
     */
    public String getBigText() {
        return mBigText;
    }

    /**
     * @return The summary text (may be null).
     */
    public String getSummaryText() {
        return mSummaryText;
    }

    /**
     * @return The inbox style lines; never null (empty when missing).
     */
    public List<String> getInboxLines() {
        // The returned list is this campaign's own list, not a copy.
        return mInboxLines;
    }

    /**
     * @return The large icon image URL (may be null).
     */
    public String getImageUrl() {
        return mImageUrl;
    }

    /**
     * @param context used for its package name
     * @return The Uri of the raw resource named by "sound", or null (default sound) when the
     * sound is missing or "default".
     */
    public Uri getSoundUri(Context context) {
        if (TextUtils.isEmpty(mSound) || SOUND_DEFAULT.equalsIgnoreCase(mSound)) {
            return null;
        }
        return Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + mSound);
    }

    /**
     * @return The colour as "#RRGGBB" (may be null).
     */
    public String getColor() {
        // Returned as received; nothing here checks the format.
        return mColor;
    }

}
