/*
 * Builds the request body for fetching the merchant's products, with an optional category filter
 * and a language, and derives a cache key for it. The setters for category and language store each
 * value twice: once in a field that toJson reads, and once in mFilters. That map alone drives
 * equals, hashCode and getSignature. The language is first taken from the app settings at
 * construction, so a request made without setter calls still sends a language but has an empty
 * filter map. The cache interval does not affect the body; it only tells callers whether to cache
 * and for how long.
 */
package ly.warp.sdk.io.request;

import android.text.TextUtils;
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

/**
 * WarplyProductsRequest
 * Request data-object, used to send data to Warp API
 *
 */
public class WarplyProductsRequest {

    private final String KEY_ACTION = "action";
    private final String KEY_MERCHANT_ID = "merchant_id";
    private final String KEY_LANGUAGE = "language";
    private final String KEY_FILTERS = "filters";
    private final String KEY_CATEGORY_NAME = "category_name";
    private final String KEY_ACTION_VALUE = "get_all_multilingual";

    /**
     * Holds only values passed through setProductFilter and setLanguage, keyed by category_name
     * and language. The language read in the constructor never reaches this map.
     */
    private HashMap<String, String> mFilters = new HashMap<>();
    private long mCacheUpdateInterval = 0;

    private String mProductsCategory = "";

    private String mLanguage;

    public WarplyProductsRequest() {

        mLanguage = WarplyProperty.getLanguage(Warply.getWarplyContext());
    }

    // -----------------------
    public WarplyProductsRequest(WarplyProductsRequest request) {

        mLanguage = WarplyProperty.getLanguage(Warply.getWarplyContext());

        if (request != null) {

            // The category, the language and the filters are copied; the copy keeps its own
            // filter map.
            mProductsCategory = request.mProductsCategory;
            mLanguage = request.mLanguage;
            mFilters.putAll(request.mFilters);
            mCacheUpdateInterval = request.mCacheUpdateInterval;
        }
    }

    // -------------------------------------------------------------------------

    @Override
    public boolean equals(Object object) {

        boolean isEqual = false;

        if (object instanceof WarplyProductsRequest) {

            WarplyProductsRequest other = (WarplyProductsRequest) object;

            // Two requests are equal when they are the same object or their filter maps hold the
            // same entries; the setters put the category and language there.
            isEqual = (other == this) || ((mFilters == other.mFilters) || (
                    (mFilters != null) && mFilters.equals(other.mFilters)));
        }

        return isEqual;
    }

    // -----------------------
    @Override
    public int hashCode() {

        // Uses the same map that equals compares, so equal requests hash alike.
        return mFilters.hashCode();
    }

    public WarplyProductsRequest setProductFilter(String filter) {

        mProductsCategory = filter;
        // A null filter is stored in the map as well, and toJson then sends category_name as JSON
        // null.
        mFilters.put(KEY_CATEGORY_NAME, filter);
        return this;
    }

    public WarplyProductsRequest setLanguage(String language) {

        mLanguage = language;
        mFilters.put(KEY_LANGUAGE, language);
        return this;
    }

    // -----------------------------------------
    public long getCacheUpdateInterval() {

        return mCacheUpdateInterval;
    }

    public WarplyProductsRequest setCacheUpdateInterval(long interval) {

        mCacheUpdateInterval = interval;
        // Negative intervals clamp to zero, e.g. -5 becomes 0, which isUseCache reads as caching
        // off.
        if (mCacheUpdateInterval < 0) {

            mCacheUpdateInterval = 0;
        }
        return this;
    }

    // -----------------------------------------
    public boolean isUseCache() {

        return mCacheUpdateInterval > 0;
    }

    public WarplyProductsRequest setUseCache(boolean isUse) {

        if (isUse) {

            // Set default value
            if (mCacheUpdateInterval <= 0) {

                mCacheUpdateInterval = 10 * 60 * 1000;
            }
        } else {

            mCacheUpdateInterval = 0;
        }

        return this;
    }

    // -------------------------------------------------------------------------
    public JSONObject toJson() {

        // To {"action":"get_all_multilingual","language":"en",
        // "merchant_id":"<merchant_id>"}
        JSONObject json = new JSONObject();
        try {

            json.putOpt(KEY_ACTION, KEY_ACTION_VALUE);
            // putOpt leaves out the key when the value is null, so a null language is simply not
            // sent.
            json.putOpt(KEY_LANGUAGE, mLanguage);
            json.putOpt(KEY_MERCHANT_ID, WarplyProperty.getMerchantId(Warply.getWarplyContext()));
           /* {filters":{"category_name":"Apparel"}*/
            JSONObject filter = new JSONObject();
            // Unlike the top-level fields, a null or empty category is sent explicitly as JSON
            // null rather than omitted.
            filter.put(
                    KEY_CATEGORY_NAME, TextUtils.isEmpty(mProductsCategory) ? JSONObject.NULL
                            : mProductsCategory);
            json.put(KEY_FILTERS, filter);
        } catch (JSONException e) {

            // On a JSON error the partly filled object is still returned; the stack trace is
            // printed only when debugging is on.
            if (WarpConstants.DEBUG) {

                e.printStackTrace();
            }
        }

        return json;
    }

    // -----------------------
    public String getSignature() {

        String signature = null;

        // An empty map, as after the no-argument constructor, gives the fixed fallback string, so
        // all such requests share one signature.
        if (mFilters == null || mFilters.size() <= 0) {

            signature = "default_products_request";
        } else {

            // Maps with equal entries give the same decimal hash text, so the key follows the
            // category and language set through the setters.
            signature = String.valueOf(mFilters.hashCode());
        }
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            final byte[] digest = md.digest(signature.getBytes("UTF-8"));
            // The 32 SHA-256 bytes encode to a 44-character Base64 string without line breaks; if
            // hashing throws, the plain string from above is returned instead.
            signature = Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (final NullPointerException | NoSuchAlgorithmException | UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        return signature;
    }
}
