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
 * Request used to validate a coupon.
 */
public class WarplyValidateCouponRequest {

    /**
     * Only the action and coupon are sent; the other fields affect caching and equality alone.
     */
    private final String KEY_ACTION = "action";
    private final String KEY_ACTION_VALUE = "validate";
    private final String KEY_COUPON = "coupon";

    private HashMap<String, String> mFilters = new HashMap<>();
    private long mCacheUpdateInterval;
    private String mCoupon;

    public WarplyValidateCouponRequest() {
        mCacheUpdateInterval = 0;
        mCoupon = "";
    }

    /**
     * Copy Constructor of {@link WarplyValidateCouponRequest}
     * @param other: {@link WarplyValidateCouponRequest} with parameters that should be copied to the new object.
     */
    public WarplyValidateCouponRequest(WarplyValidateCouponRequest other) {
        // The coupon starts empty and is copied from other when it is given.
        mCacheUpdateInterval = 0;
        mCoupon = "";
        if (other != null) {
            // The copy keeps its own filters map.
            this.mCoupon = other.mCoupon;
            this.mFilters.putAll(other.mFilters);
            this.mCacheUpdateInterval = other.mCacheUpdateInterval;
        }
    }

    /**
     * Checks if two WarplyValidateCouponRequest objects are equals.
     * If the WarplyValidateCouponRequest has the same filters to another one, they are treated as the same.
     * @param obj: The other object that is tested.
     * @return true if equals, else false.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof WarplyValidateCouponRequest) {
            WarplyValidateCouponRequest request = (WarplyValidateCouponRequest) obj;
            // Equality looks only at the filters, which setCoupon fills.
            return (request == this) || (mFilters == request.mFilters) || (mFilters != null && mFilters.equals(request.mFilters));
        }
        return false;
    }

    /**
     * Generates a hashcode from the hashcode of the filters.
     * @return the generated hashcode.
     */
    @Override
    public int hashCode() {
        // Matches equals by hashing only the filters.
        return mFilters.hashCode();
    }

    /**
     * Set a coupon that should be validated to this WarplyValidateCouponRequest.
     * @param coupon: A coupon that should be validated.
     * @return WarplyValidateCouponRequest pointer of this instance.
     */
    public WarplyValidateCouponRequest setCoupon(String coupon) {
        this.mCoupon = coupon;
        this.mFilters.put(KEY_COUPON, coupon);
        return this;
    }

    /**
     * Returns the time period the cached answer is actual. It is only used when the cache is used.
     * @return A time period in ms.
     */
    public long getCacheUpdateInterval() {
        return mCacheUpdateInterval;
    }

    /**
     * Sets the time period the cached answer is actual. It is only used when the cache is used.
     * @param updateInterval: A new time period in ms.
     * @return WarplyValidateCouponRequest pointer of this instance.
     */
    public WarplyValidateCouponRequest setCacheUpdateInterval(long updateInterval) {
        // Negative values are clamped to 0, which turns caching off (see isUseCache).
        mCacheUpdateInterval = updateInterval;
        if (mCacheUpdateInterval < 0) {
            mCacheUpdateInterval = 0;
        }
        return this;
    }

    /**
     * Returns true when using a cached answer, else false.
     * @return the use-cache flag
     */
    public boolean isUseCache() {
        // Caching is on exactly when the interval is positive, so there is no separate flag to
        // keep in sync.
        return mCacheUpdateInterval > 0;
    }

    /**
     * Sets if the cached answer should be used or not.
     * @param useCache: determines if cache is used.
     * @return WarplyValidateCouponRequest pointer of this instance.
     */
    public WarplyValidateCouponRequest setUseCache(boolean useCache) {
        if (useCache) {
            // Enabling the cache keeps an interval already set; only a non-positive one gets the
            // default of 600000 ms, which is 10 minutes.
            mCacheUpdateInterval = mCacheUpdateInterval <= 0 ? 600000 : mCacheUpdateInterval;
        }
        else {
            mCacheUpdateInterval = 0;
        }
        return this;
    }

    /**
     * Builds a JSONObject of this Request needed to query Warp API.
     * @return the generated JSONObject of this request.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.putOpt(KEY_ACTION, KEY_ACTION_VALUE);
            // putOpt skips null values, so a coupon set to null leaves the key out instead of
            // sending a JSON null.
            json.putOpt(KEY_COUPON, mCoupon);

        } catch (JSONException e) {
            if (WarpConstants.DEBUG) { e.printStackTrace(); }
        }

        return json;
    }

    /**
     * Returns a generated String signature of this request to store the cached answer.
     * @return The generated signature.
     */
    public String getSignature() {
        String sourceString;
        String returnString;

        // With no filters, that is with no coupon set, the source is a fixed string.
        if (mFilters != null && mFilters.size() > 0) {
            sourceString = String.valueOf(mFilters.hashCode());
        }
        else {
            sourceString = "default_validate_coupon_request";
        }

        // hash sourceString with SHA-256
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(sourceString.getBytes("UTF-8"));
            byte[] digest = md.digest();
            // NO_WRAP keeps the Base64 text on one line, so a SHA-256 digest becomes a
            // 44-character key.
            returnString = Base64.encodeToString(digest, android.util.Base64.NO_WRAP);

        } catch (NullPointerException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
            // On failure the unhashed source string is used as the key, so the signature format
            // differs from the success path.
            returnString = sourceString;
        }

        return returnString;
    }
}
