package ly.warp.sdk.io.request;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Class that provides means to make a request to send a contact message from a consumer.
 */
public class WarplyContactRequest {

    /**
     * The action is fixed. The remaining keys carry the contact form fields, and the subject is
     * sent under "contact_type".
     */
    private final String KEY_ACTION = "action";
    private final String KEY_ACTION_VALUE = "addContact";

    private final String KEY_SUBJECT = "contact_type";
    private final String KEY_NAME = "name";
    private final String KEY_EMAIL = "email";
    private final String KEY_MSISDN = "msisdn";
    private final String KEY_MESSAGE = "message";


    private HashMap<String, String> mFilters;

    private long mCacheUpdateInterval = 0;

    /**
     * Every field starts empty, so an unset field is sent as an empty string rather than left out.
     */
    private String mSubject = "";
    private String mName = "";
    private String mEmail = "";
    private String mMsisdn = "";
    private String mMessage = "";

    /**
     * Constructor meant to create a simple contact request
     */
    public WarplyContactRequest() {
        this.mFilters = new HashMap<String, String>();
    }

    /**
     * Constructor meant to create a contact request with the filters and cache interval of another one
     * @param request WarplyContactRequest - contact request
     */
    public WarplyContactRequest(WarplyContactRequest request) {
        if (request != null) {
            this.mFilters = request.mFilters;
            this.mCacheUpdateInterval = request.mCacheUpdateInterval;
        }
    }


    /**
     *
     * @param obj WarplyContactRequest - contact request
     * @return boolean - true if objects are equal and false otherwise
     */
    @Override
    public boolean equals(Object obj) {
        boolean equals = false;

        if (obj instanceof WarplyContactRequest) {
            WarplyContactRequest other = (WarplyContactRequest) obj;
            if (other == this || mFilters == other.mFilters
                    || (mFilters != null && mFilters.equals(other.mFilters))) {
                equals = true;
            }
        }

        return equals;
    }

    /**
     *
     * @return int - hashcode of this class
     */
    @Override
    public int hashCode() {
        // Hashes only the filters, matching equals.
        return mFilters.hashCode();
    }


    /**
     * Setters return this for chaining. A null argument is accepted and is turned into "" in
     * toJson.
     */
    public WarplyContactRequest setContactSubject(String subject){
        this.mSubject = subject;
        return this;
    }

    public WarplyContactRequest setContactName(String name){
        this.mName = name;
        return this;
    }

    public WarplyContactRequest setContactEmail(String email){
        this.mEmail = email;
        return this;
    }

    public WarplyContactRequest setContactNumber(String msisdn){
        this.mMsisdn = msisdn;
        return this;
    }

    public WarplyContactRequest setContactMessage(String message){
        this.mMessage = message;
        return this;
    }


    /**
     *
     * @return long - update interval, 0 means no cache, bigger than 0 is the interval defined to update the cache
     */
    public long getCacheUpdateInterval() {
        return mCacheUpdateInterval;
    }

    /**
     *
     * @param cacheUpdateInterval long - interval, negative values are stored as 0
     */
    public WarplyContactRequest setCacheUpdateInterval(long cacheUpdateInterval) {
        this.mCacheUpdateInterval = cacheUpdateInterval;
        if (mCacheUpdateInterval < 0) {
            mCacheUpdateInterval = 0;
        }
        return this;
    }

    /**
     *
     * @return boolean - true if Warply should use cache and false otherwise
     */
    public boolean isUseCache() {
        return mCacheUpdateInterval > 0;
    }

    /**
     *
     * @param useCache boolean - if user should use cache or not
     */
    public WarplyContactRequest setUseCache(boolean useCache) {
        if (useCache) {
            // default interval of 10 minutes when none is set
            mCacheUpdateInterval = mCacheUpdateInterval > 0 ? mCacheUpdateInterval : 600000L;
        } else {
            mCacheUpdateInterval = 0;
        }
        return this;
    }

    /**
     * Method meant to convert this WarplyContactRequest to a json object
     * @return JSONObject - json object
     */
    public JSONObject toJson() {
        JSONObject data = new JSONObject();

        try {
            data.putOpt(KEY_ACTION, KEY_ACTION_VALUE);
            data.putOpt(KEY_SUBJECT, TextUtils.isEmpty(mSubject) ? "" : mSubject);
            data.putOpt(KEY_NAME, TextUtils.isEmpty(mName) ? "" : mName);
            data.putOpt(KEY_EMAIL, TextUtils.isEmpty(mEmail) ? "" : mEmail);
            data.putOpt(KEY_MSISDN, TextUtils.isEmpty(mMsisdn) ? "" : mMsisdn);
            data.putOpt(KEY_MESSAGE, TextUtils.isEmpty(mMessage) ? "" : mMessage);

        } catch (JSONException e) {
            if (WarpConstants.DEBUG) {
                e.printStackTrace();
            }
        }

        return data;
    }

    /**
     * With no filters, all contact requests share the digest of the default tag. Otherwise the
     * SHA-256 of the filters' hashCode string is used. The output is 44 Base64 characters with no
     * line breaks.
     */
    public String getSignature() {
        String tag = "default_contact_request";
        if (mFilters != null && mFilters.size() > 0) {
            tag = String.valueOf(mFilters.hashCode());
        }

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(tag.getBytes("UTF-8"));
            tag = Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (NullPointerException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return tag;
    }
}
