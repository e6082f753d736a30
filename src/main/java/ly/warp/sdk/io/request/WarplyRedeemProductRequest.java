/*
 * Builds the body for buying a product with virtual currency, identified by SKU and product UUID.
 * The merchant ID is read from app settings when the body is serialized, and the cause is fixed to
 * coupon. setSku and setUuid fill fields that only toJson uses; equals, hashCode and getSignature
 * depend on mFilters alone. Cache settings are stored alongside and do not change the body.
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

/**
 * WarplyRedeemProductRequest
 * Request data-object, used to send data to Warp API
 *
 */
public class WarplyRedeemProductRequest {

    private final String KEY_ACTION = "action";
    private final String KEY_ACTION_VALUE = "vcurrency_purchase";

    private final String KEY_MERCHANT_ID = "merchant_id";
    private final String KEY_PRODUCT_ID = "product_id";
    private final String KEY_PRODUCT_UUID = "product_uuid";

    private final String KEY_CAUSE = "cause";
    private final String KEY_CAUSE_VALUE = "coupon";


    private HashMap<String, String> mFilters = new HashMap<>();
    private long mCacheUpdateInterval = 0;
    /**
     * Sent as product_id; holds the value passed to setSku.
     */
    private String mId = "";
    private String mUuid = "";


    public WarplyRedeemProductRequest() {
    }

    // -----------------------
    public WarplyRedeemProductRequest(WarplyRedeemProductRequest request) {

        if (request != null) {

            // The copy holds the same map object as the source rather than its own copy, so the
            // two stay equal.
            mFilters = request.mFilters;
            mId = request.mId;
            mUuid = request.mUuid;
            mCacheUpdateInterval = request.mCacheUpdateInterval;
        }
    }

    // -------------------------------------------------------------------------

    @Override
    public boolean equals(Object object) {

        boolean isEqual = false;

        if (object instanceof WarplyRedeemProductRequest) {

            WarplyRedeemProductRequest other = (WarplyRedeemProductRequest) object;

            isEqual = (other == this) || ((mFilters == other.mFilters) || (
                    (mFilters != null) && mFilters.equals(other.mFilters)));
        }

        return isEqual;
    }

    // -----------------------
    @Override
    public int hashCode() {

        // Matches equals, which also compares only the maps.
        return mFilters.hashCode();
    }

    public WarplyRedeemProductRequest setSku(String sku) {

        mId = sku;
        return this;
    }

    public WarplyRedeemProductRequest setUuid(String uuid) {

        mUuid = uuid;
        return this;
    }

    // -----------------------------------------
    public long getCacheUpdateInterval() {

        return mCacheUpdateInterval;
    }

    public WarplyRedeemProductRequest setCacheUpdateInterval(long interval) {

        mCacheUpdateInterval = interval;
        // Clamping keeps the interval non-negative, so isUseCache is true only for a positive
        // value.
        if (mCacheUpdateInterval < 0) {

            mCacheUpdateInterval = 0;
        }
        return this;
    }

    // -----------------------------------------
    public boolean isUseCache() {

        return mCacheUpdateInterval > 0;
    }

    public WarplyRedeemProductRequest setUseCache(boolean isUse) {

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

        //{"action":"vcurrency_purchase","merchant_id":"<merchant_id>",
        // "product_id":"<sku>","product_uuid":"<product_uuid>",
        // "cause":"coupon"}
        JSONObject json = new JSONObject();
        try {

            json.putOpt(KEY_ACTION, KEY_ACTION_VALUE);
            // The merchant ID is fetched on each call, so a change in the settings shows up in the
            // next body; putOpt drops it if null.
            json.putOpt(KEY_MERCHANT_ID, WarplyProperty.getMerchantId(Warply.getWarplyContext()));
            json.putOpt(KEY_PRODUCT_ID, mId);
            json.putOpt(KEY_PRODUCT_UUID, mUuid);
            json.putOpt(KEY_CAUSE, KEY_CAUSE_VALUE);
        } catch (JSONException e) {

            if (WarpConstants.DEBUG) {

                e.printStackTrace();
            }
        }

        return json;
    }

    // -----------------------
    public String getSignature() {

        String signature = null;

        // A null or empty map falls back to a fixed string naming this request type, so such
        // requests share one cache key.
        if (mFilters == null || mFilters.size() <= 0) {

            signature = "default_redeem_product_request";
        } else {

            signature = String.valueOf(mFilters.hashCode());
        }
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            final byte[] digest = md.digest(signature.getBytes("UTF-8"));
            // Base64 without wrapping gives a 44-character key from the 32-byte digest; on failure
            // the unhashed string is returned.
            signature = Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (final NullPointerException | NoSuchAlgorithmException | UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        return signature;
    }
}
