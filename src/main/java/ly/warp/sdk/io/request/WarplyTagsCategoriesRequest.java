/*
 * Requests the list of multilingual categories for one language, marked active, defaulting to the
 * language from the Warply properties. setLanguage writes the language both to the field that
 * toJson sends and to the filters map. Because equality, hashCode and getSignature read only the
 * filters, they tell requests apart by the language chosen through setLanguage. A request left on
 * the default language has empty filters and so takes the fixed default signature.
 */
package ly.warp.sdk.io.request;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import ly.warp.sdk.Warply;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class WarplyTagsCategoriesRequest {
    /**
     * Json keys
     */
    private final String KEY_ACTION             = "action";
    private final String KEY_ACTION_VALUE       = "retrieve_multilingual_categories";
    private final String KEY_LANGUAGE           = "language";
    private final String KEY_ACTIVE             = "active";

    /**
     * Request fields
     */
    private long mCacheUpdateInterval = 0;
    private String mLanguage;

    /**
     * Created at declaration, so here the map exists even when copying from null.
     */
    private HashMap<String,String> mFilters = new HashMap<>();

    /**
     * Reads the default language through the global Warply context.
     */
    public WarplyTagsCategoriesRequest() {
        mLanguage = WarplyProperty.getLanguage(Warply.getWarplyContext());
    }

    public WarplyTagsCategoriesRequest(WarplyTagsCategoriesRequest copyFrom) {
        // The default language is read first and replaced below only when there is a source to
        // copy.
        mLanguage = WarplyProperty.getLanguage(Warply.getWarplyContext());

        // The copy takes the language and its own copy of the filters map.
        if(copyFrom != null){
            mLanguage = copyFrom.mLanguage;
            mFilters.putAll(copyFrom.mFilters);
            mCacheUpdateInterval = copyFrom.mCacheUpdateInterval;
        }
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if ((o instanceof WarplyTagsCategoriesRequest)){
            final WarplyTagsCategoriesRequest other = (WarplyTagsCategoriesRequest) o;

            if(other == this){
                result = true;
            }else {
                // setLanguage puts the language in the filters, so requests for different
                // languages differ.
                if(this.mFilters == other.mFilters || (this.mFilters != null && this.mFilters.equals(other.mFilters))){
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        return mFilters.hashCode();
    }

    /**
     * Storing the language under the language key makes it part of the filters. Setting the same
     * language as the default still changes the signature, because the filters are no longer
     * empty.
     */
    public WarplyTagsCategoriesRequest setLanguage(String language) {
        mLanguage = language;
        mFilters.put(KEY_LANGUAGE, language);
        return this;
    }

    public long getCacheUpdateInterval(){
        return mCacheUpdateInterval;
    }

    /**
     * Negative intervals are clamped to 0, which turns caching off.
     */
    public WarplyTagsCategoriesRequest setCacheUpdateInterval(long intervalInMilli){
        mCacheUpdateInterval = intervalInMilli;
        if(mCacheUpdateInterval < 0){
            mCacheUpdateInterval = 0;
        }
        return this;
    }

    public boolean isUseCache(){
        return mCacheUpdateInterval > 0;
    }

    /**
     * Enabling keeps a positive interval or sets 600000 ms, ten minutes; disabling sets 0.
     */
    public WarplyTagsCategoriesRequest setUseCache(boolean useCache){
        if(useCache){
            mCacheUpdateInterval = (mCacheUpdateInterval>0) ? mCacheUpdateInterval : 10*60*1000;
        }else{
            mCacheUpdateInterval = 0;
        }
        return this;
    }

    /**
     * The action value is fixed and active is always true; a null language is left out by putOpt.
     */
    public JSONObject toJson(){
        JSONObject json = new JSONObject();
        try {
            json.putOpt(KEY_ACTION, KEY_ACTION_VALUE);
            json.putOpt(KEY_LANGUAGE, mLanguage);
            json.putOpt(KEY_ACTIVE, true);
        }catch (JSONException jsEx){
            if(WarpConstants.DEBUG){
                jsEx.printStackTrace();
            }
        }
        return json;
    }

    /**
     * With empty filters every request shares the default signature, whatever mLanguage holds.
     * After setLanguage, the signature is the SHA-256 of the filters' hashCode text, given in
     * Base64 as 44 characters.
     */
    public String getSignature(){
        String result = "default_tagscategories_request";
        if(mFilters != null && mFilters.size() > 0){
            result = String.valueOf(mFilters.hashCode());
        }
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(result.getBytes("UTF-8"));
            result = Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (NullPointerException|NoSuchAlgorithmException|UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        return result;
    }
}
