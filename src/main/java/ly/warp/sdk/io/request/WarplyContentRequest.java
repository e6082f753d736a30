package ly.warp.sdk.io.request;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import ly.warp.sdk.Warply;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Class that provides means to make a request for multilingual content.
 */
public class WarplyContentRequest {
    /**
     * The action is fixed. The "active" flag is always sent as true.
     */
    private final String KEY_ACTION = "action";
    private final String KEY_ACTION_VALUE = "retrieve_multilingual";

    private final String KEY_ACTIVE = "active";
    private final String KEY_LANGUAGE = "language";
    private final String KEY_CATEGORY = "category";
    private final String KEY_TAGS = "tags";

    private HashMap<String, String> mFilters = new HashMap<String, String>();

    private long mCacheUpdateInterval = 0;

    /**
     * An empty category and an empty tag list are each sent as an explicit JSON null rather than
     * being left out.
     */
    private String mContentCategory = "";
    private ArrayList<String> mTags = new ArrayList<>();
    /**
     * The default language is read once, when the field is initialised, from the Warply context
     * current at construction time.
     */
    private String mLanguage = WarplyProperty.getLanguage(Warply.getWarplyContext());


    /**
     * Constructor meant to create a simple content request
     */
    public WarplyContentRequest() {
    }

    /**
     * Constructor meant to create a content request with the values, filters and cache interval of another one
     * @param request WarplyContentRequest - content request
     */
    public WarplyContentRequest(WarplyContentRequest request) {
        if (request != null) {
            this.mContentCategory = request.mContentCategory;
            this.mTags = request.mTags;
            this.mLanguage = request.mLanguage;
            this.mFilters.putAll(request.mFilters);
            this.mCacheUpdateInterval = request.mCacheUpdateInterval;
        }
    }


    /**
     *
     * @param obj WarplyContentRequest - content request
     * @return boolean - true if objects are equal and false otherwise
     */
    @Override
    public boolean equals(Object obj) {
        boolean equals = false;

        if (obj instanceof WarplyContentRequest) {
            WarplyContentRequest other = (WarplyContentRequest) obj;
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
     *
     * @param contentCategory String - category of the content, empty for none
     * @return WarplyContentRequest - this request
     */
    public WarplyContentRequest setContentCategory(String contentCategory){
        this.mContentCategory = contentCategory;
        this.mFilters.put(KEY_CATEGORY, contentCategory);
        return this;
    }

    /**
     *
     * @param tags ArrayList - tags of the content, empty for none
     * @return WarplyContentRequest - this request
     */
    public WarplyContentRequest setTags(ArrayList<String> tags){
        this.mTags = tags;
        this.mFilters.put(KEY_TAGS, String.valueOf(tags));
        return this;
    }


    /**
     *
     * @param language String - language of the content
     * @return WarplyContentRequest - this request
     */
    public WarplyContentRequest setLanguage(String language){
        this.mLanguage = language;
        this.mFilters.put(KEY_LANGUAGE, language);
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
    public WarplyContentRequest setCacheUpdateInterval(long cacheUpdateInterval) {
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
    public WarplyContentRequest setUseCache(boolean useCache) {
        if (useCache) {
            // default interval of 10 minutes when none is set
            mCacheUpdateInterval = mCacheUpdateInterval > 0 ? mCacheUpdateInterval : 600000L;
        } else {
            mCacheUpdateInterval = 0;
        }
        return this;
    }

    /**
     * Method meant to convert this WarplyContentRequest to a json object
     * @return JSONObject - json object
     */
    public JSONObject toJson() {
        JSONObject data = new JSONObject();

        try {
            data.putOpt(KEY_ACTION, KEY_ACTION_VALUE);
            data.putOpt(KEY_ACTIVE, true);
            data.putOpt(KEY_LANGUAGE, mLanguage);
            data.putOpt(KEY_CATEGORY, !TextUtils.isEmpty(mContentCategory) ? mContentCategory: JSONObject.NULL);

            // The tag list is wrapped as a JSON array so its length can be checked. Zero tags
            // becomes JSON null instead of [].
            JSONArray tags = new JSONArray(mTags);
            data.putOpt(KEY_TAGS, tags.length() > 0 ? tags : JSONObject.NULL);

        } catch (JSONException e) {
            if (WarpConstants.DEBUG) {
                e.printStackTrace();
            }
        }

        return data;
    }

    /**
     * With no filters, every content request gets the same signature, whatever its language,
     * category or tags. With filters, the signature is the SHA-256 of the filters' hashCode
     * string, Base64 encoded to 44 characters without line breaks.
     */
    public String getSignature() {
        String tag = "default_content_request";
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
