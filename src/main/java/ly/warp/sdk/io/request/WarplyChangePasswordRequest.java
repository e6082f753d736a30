package ly.warp.sdk.io.request;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Class that provides means to make a request to change the consumer password.
 */
public class WarplyChangePasswordRequest {

    /**
     * Keys of the JSON body built by toJson; the channel value is fixed and not settable.
     */
    private final String KEY_CHANNEL = "channel";
    private final String KEY_OLD_PASSWORD = "old_password";
    private final String KEY_NEW_PASSWORD = "new_password";

    /**
     * Only these filters take part in equals, hashCode and getSignature. The passwords and the
     * cache interval never affect identity.
     */
    private HashMap<String, String> mFilters;

    private long mCacheUpdateInterval = 0;



    /**
     * Empty by default so toJson always sends both password keys unless a setter stores null.
     */
    private String mOldPassword = "";
    private String mNewPassword = "";

    /**
     * Constructor meant to create a simple change password request
     */
    public WarplyChangePasswordRequest() {
        this.mFilters = new HashMap<String, String>();
    }

    /**
     * Constructor meant to create a change password request with the filters and cache interval of another one
     * @param request WarplyChangePasswordRequest - change password request
     */
    public WarplyChangePasswordRequest(WarplyChangePasswordRequest request) {
        if (request != null) {
            this.mFilters = request.mFilters;
            this.mCacheUpdateInterval = request.mCacheUpdateInterval;
        }
    }


    /**
     *
     * @param obj WarplyChangePasswordRequest - change password request
     * @return boolean - true if objects are equal and false otherwise
     */
    @Override
    public boolean equals(Object obj) {
        boolean equals = false;

        if (obj instanceof WarplyChangePasswordRequest) {
            WarplyChangePasswordRequest other = (WarplyChangePasswordRequest) obj;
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
        // Matches equals by hashing only the filters. Two requests with empty filters share one
        // hash whatever their passwords.
        return mFilters.hashCode();
    }


    /**
     * Returns this so setters can be chained. A null value makes toJson leave the key out, because
     * putOpt skips null values.
     */
    public WarplyChangePasswordRequest setOldPassword(String oldPassword){
        this.mOldPassword = oldPassword;
        return this;
    }

    public WarplyChangePasswordRequest setNewPassword(String newPassword){
        this.mNewPassword = newPassword;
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
    public WarplyChangePasswordRequest setCacheUpdateInterval(long cacheUpdateInterval) {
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
    public WarplyChangePasswordRequest setUseCache(boolean useCache) {
        if (useCache) {
            // default interval of 10 minutes when none is set
            mCacheUpdateInterval = mCacheUpdateInterval > 0 ? mCacheUpdateInterval : 600000L;
        } else {
            mCacheUpdateInterval = 0;
        }
        return this;
    }

    /**
     * Method meant to convert this WarplyChangePasswordRequest to a json object
     * @return JSONObject - json object
     */
    public JSONObject toJson() {
        JSONObject data = new JSONObject();

        try {
            data.putOpt(KEY_CHANNEL, "mobile");
            data.putOpt(KEY_OLD_PASSWORD, mOldPassword);
            data.putOpt(KEY_NEW_PASSWORD, mNewPassword);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) {
                e.printStackTrace();
            }
        }

        return data;
    }

    /**
     * The tag is a stable key derived from the filters. With no filters, every change password
     * request gets the same signature. The SHA-256 digest is 32 bytes, which encodes to 44 Base64
     * characters. NO_WRAP keeps it on one line.
     */
    public String getSignature() {
        String tag = "default_change_password_request";
        // Filter contents are reduced to their int hashCode before hashing. Maps with equal
        // contents therefore yield equal signatures.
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
