/*
 * Builds the body that retrieves a coupon from a given coupon set, and carries cache settings and
 * a cache key. The coupon-set UUID is set through setCouponsetUuid and read only by toJson.
 * equals, hashCode and getSignature look only at mFilters, so two requests for different coupon
 * sets still compare equal when their maps match. The copy constructor shares the source's map
 * object rather than copying it.
 */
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
 * WarplyRedeemCouponRequest
 * Request data-object, used to send data to Warp API
 *
 */
public class WarplyRedeemCouponRequest {

    private final String KEY_ACTION = "action";
    private final String KEY_ACTION_VALUE = "retrieve_coupon";
    private final String KEY_COUPONSET = "coupon_set";

    private HashMap<String, String> mFilters = new HashMap<>();
    private long mCacheUpdateInterval = 0;
    /**
     * Starts empty, so toJson sends an empty string for coupon_set until a UUID is set; a null
     * UUID makes putOpt omit the key.
     */
    private String mCouponsetUuid = "";


    public WarplyRedeemCouponRequest() {
    }

    // -----------------------
    public WarplyRedeemCouponRequest(WarplyRedeemCouponRequest request) {

        if (request != null) {

            // The same map instance is shared, so a later change to it shows through both
            // requests.
            mFilters = request.mFilters;
            mCouponsetUuid = request.mCouponsetUuid;
            mCacheUpdateInterval = request.mCacheUpdateInterval;
        }
    }

    // -------------------------------------------------------------------------

    @Override
    public boolean equals(Object object) {

        boolean isEqual = false;

        if (object instanceof WarplyRedeemCouponRequest) {

            WarplyRedeemCouponRequest other = (WarplyRedeemCouponRequest) object;

            isEqual = (other == this) || ((mFilters == other.mFilters) || (
                    (mFilters != null) && mFilters.equals(other.mFilters)));
        }

        return isEqual;
    }

    // -----------------------
    @Override
    public int hashCode() {

        return mFilters.hashCode();
    }

    public WarplyRedeemCouponRequest setCouponsetUuid(String uuid) {

        mCouponsetUuid = uuid;
        return this;
    }

    // -----------------------------------------
    public long getCacheUpdateInterval() {

        return mCacheUpdateInterval;
    }

    public WarplyRedeemCouponRequest setCacheUpdateInterval(long interval) {

        mCacheUpdateInterval = interval;
        // Negative input clamps to zero, turning caching off.
        if (mCacheUpdateInterval < 0) {

            mCacheUpdateInterval = 0;
        }
        return this;
    }

    // -----------------------------------------
    public boolean isUseCache() {

        return mCacheUpdateInterval > 0;
    }

    public WarplyRedeemCouponRequest setUseCache(boolean isUse) {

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

        //{"action":"retrieve_coupon","coupon_set":"<couponset_uuid>"}
        JSONObject json = new JSONObject();
        try {

            json.putOpt(KEY_ACTION, KEY_ACTION_VALUE);
            json.putOpt(KEY_COUPONSET, mCouponsetUuid);
        } catch (JSONException e) {

            // The object is returned even after an exception, possibly missing keys.
            if (WarpConstants.DEBUG) {

                e.printStackTrace();
            }
        }

        return json;
    }

    // -----------------------
    public String getSignature() {

        String signature = null;

        if (mFilters == null || mFilters.size() <= 0) {

            signature = "default_redeem_coupon_request";
        } else {

            signature = String.valueOf(mFilters.hashCode());
        }
        // The fixed string or the map's hashCode text is hashed with SHA-256 and Base64 encoded on
        // one line; if that fails, the unhashed string is returned.
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            final byte[] digest = md.digest(signature.getBytes("UTF-8"));
            signature = Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (final NullPointerException | NoSuchAlgorithmException | UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        return signature;
    }
}
