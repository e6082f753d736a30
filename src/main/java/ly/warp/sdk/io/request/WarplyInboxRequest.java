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
 *  Class that provides means to make a request for the campaigns inbox.
 */
public class WarplyInboxRequest {

    /**
     * The action value is fixed, so every instance produces the same JSON body.
     */
    private final String KEY_MAPP = "campaigns";
    private final String KEY_ACTION = "action";
    private final String KEY_ACTION_VALUE = "retrieve_inbox";


    /**
     * Only the filters take part in equals, hashCode and getSignature; the cache interval does
     * not.
     */
    private HashMap<String, String> mFilters;

    private long mCacheUpdateInterval = 0;


    /**
     * Constructor meant to create a simple inbox request
     */
    public WarplyInboxRequest() {
        this.mFilters = new HashMap<String, String>();
    }

    /**
     * Constructor meant to create an inbox request with the filters and cache interval of another one
     * @param request WarplyInboxRequest - inbox request
     */
    public WarplyInboxRequest(WarplyInboxRequest request) {
        if (request != null) {
            // The filter map is shared with the other request, not copied, so later changes to it
            // show in both.
            this.mFilters = request.mFilters;
            this.mCacheUpdateInterval = request.mCacheUpdateInterval;
        }
    }


    /**
     *
     * @param obj WarplyInboxRequest - inbox request
     * @return boolean - true if objects are equal and false otherwise
     */
    @Override
    public boolean equals(Object obj) {
        boolean equals = false;

        if (obj instanceof WarplyInboxRequest) {
            WarplyInboxRequest other = (WarplyInboxRequest) obj;
            // Requests are equal when they share the same map, both have null filters, or their
            // maps hold equal entries, whatever their cache intervals.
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
        // Kept consistent with equals by hashing the filters alone.
        return mFilters.hashCode();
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
    public WarplyInboxRequest setCacheUpdateInterval(long cacheUpdateInterval) {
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
    public WarplyInboxRequest setUseCache(boolean useCache) {
        if (useCache) {
            // default interval of 10 minutes when none is set
            mCacheUpdateInterval = mCacheUpdateInterval > 0 ? mCacheUpdateInterval : 600000L;
        } else {
            mCacheUpdateInterval = 0;
        }
        return this;
    }

    /**
     * Method meant to convert this WarplyInboxRequest to a json object
     * @return JSONObject - json object
     */
    public JSONObject toJson() {
        JSONObject data = new JSONObject();

        try {
            JSONObject campaignsMapp = new JSONObject();
            // Both values are constants, so the body is always
            // {"campaigns":{"action":"retrieve_inbox"}}.
            campaignsMapp.putOpt(KEY_ACTION, KEY_ACTION_VALUE);

            data.putOpt(KEY_MAPP, campaignsMapp);

        } catch (JSONException e) {
            if (WarpConstants.DEBUG) {
                e.printStackTrace();
            }
        }

        return data;
    }

    /**
     * With no filters, the SHA-256 of the default tag is used, so all plain inbox requests
     * share one signature. With filters, the digest of the filters' hashCode string is used. The
     * result is 44 Base64 characters on one line.
     */
    public String getSignature() {
        String tag = "default_inbox_request";
        if (mFilters != null && mFilters.size() > 0) {
            // The map's hashCode depends only on its entries, so insertion order does not matter.
            // Different maps with equal hash codes get the same signature.
            tag = String.valueOf(mFilters.hashCode());
        }

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(tag.getBytes("UTF-8"));
            // SHA-256 gives 32 bytes, and Base64 of 32 bytes is 11 groups of 4, which is 44
            // characters with one '=' of padding.
            tag = Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (NullPointerException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // When one of the caught exceptions occurs, the tag is returned unhashed.
        return tag;
    }
}
