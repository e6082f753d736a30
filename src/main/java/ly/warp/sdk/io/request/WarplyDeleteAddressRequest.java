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
 *  Class that provides means to make a request to delete an address.
 */
public class WarplyDeleteAddressRequest {

    /**
     * The body nests the action, the process and a data object holding the uuid under
     * "consumer_data".
     */
    private final String KEY_MAPP = "consumer_data";
    private final String KEY_ACTION = "action";
    private final String KEY_ACTION_VALUE = "handle_addresses_new";
    private final String KEY_PROCESS = "process";
    private final String KEY_PROCESS_VALUE = "delete";
    private final String KEY_DATA = "data";
    private final String KEY_UUID = "uuid";


    private HashMap<String, String> mFilters = new HashMap<String, String>();

    /**
     * Starts empty, so an unset request sends "uuid":"". A null uuid makes putOpt drop the key.
     */
    private String mUuid = "";
    private long mCacheUpdateInterval = 0;


    /**
     * Constructor meant to create a simple delete address request
     */
    public WarplyDeleteAddressRequest() {
    }

    /**
     * Constructor meant to create a delete address request with the filters and cache interval of another one
     * @param request WarplyDeleteAddressRequest - delete address request
     */
    public WarplyDeleteAddressRequest(WarplyDeleteAddressRequest request) {
        if (request != null) {
            this.mFilters = request.mFilters;
            this.mCacheUpdateInterval = request.mCacheUpdateInterval;
        }
    }


    /**
     *
     * @param obj WarplyDeleteAddressRequest - delete address request
     * @return boolean - true if objects are equal and false otherwise
     */
    @Override
    public boolean equals(Object obj) {
        boolean equals = false;

        if (obj instanceof WarplyDeleteAddressRequest) {
            WarplyDeleteAddressRequest other = (WarplyDeleteAddressRequest) obj;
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
        // Hashes only the filters, consistent with equals.
        return mFilters.hashCode();
    }


    /**
     * Returns this for chaining. The uuid is the only per-instance value in the JSON body.
     */
    public WarplyDeleteAddressRequest setUuid(String uuid){
        this.mUuid = uuid;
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
    public WarplyDeleteAddressRequest setCacheUpdateInterval(long cacheUpdateInterval) {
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
    public WarplyDeleteAddressRequest setUseCache(boolean useCache) {
        if (useCache) {
            // default interval of 10 minutes when none is set
            mCacheUpdateInterval = mCacheUpdateInterval > 0 ? mCacheUpdateInterval : 600000L;
        } else {
            mCacheUpdateInterval = 0;
        }
        return this;
    }

    /**
     * Method meant to convert this WarplyDeleteAddressRequest to a json object
     * @return JSONObject - json object
     */
    public JSONObject toJson() {
        JSONObject data = new JSONObject();

        try {
            JSONObject consumerMapp = new JSONObject();
            consumerMapp.putOpt(KEY_ACTION, KEY_ACTION_VALUE);
            consumerMapp.putOpt(KEY_PROCESS, KEY_PROCESS_VALUE);

            JSONObject dataObject = new JSONObject();
            dataObject.putOpt(KEY_UUID, mUuid);
            consumerMapp.putOpt(KEY_DATA, dataObject);

            data.putOpt(KEY_MAPP, consumerMapp);

        } catch (JSONException e) {
            if (WarpConstants.DEBUG) {
                e.printStackTrace();
            }
        }

        return data;
    }

    /**
     * The signature ignores the uuid. With no filters, all delete requests share the digest of the
     * default tag; otherwise the filters' hashCode string is hashed. The result is a 44-character
     * Base64 string on one line.
     */
    public String getSignature() {
        String tag = "default_delete_address_request";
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
