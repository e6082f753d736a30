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
 * Request used to verify an OTP.
 */
public class WarplyVerifyOTPRequest {

    /**
     * Scope has no JSON key here and is never sent; only channel, app uuid, OTP and OTP uuid go
     * into the body.
     */
    private final String KEY_CHANNEL = "channel";
    private final String KEY_APP_UUID = "app_uuid";
    private final String KEY_OTP = "conf_code";
    private final String KEY_SCOPE = "scope";
    private final String KEY_OTP_UUID = "otp_uuid";

    private HashMap<String, String> mFilters = new HashMap<>();
    private long mCacheUpdateInterval;
    private String mOtp;
    private String mScope;
    private String mOtpUuid;

    public WarplyVerifyOTPRequest() {
        mCacheUpdateInterval = 0;
        mOtp = "";
        mScope = "";
        mOtpUuid = "";
    }

    /**
     * Copy Constructor of {@link WarplyVerifyOTPRequest}
     * @param other: {@link WarplyVerifyOTPRequest} with parameters that should be copied to the new object.
     */
    public WarplyVerifyOTPRequest(WarplyVerifyOTPRequest other) {
        mCacheUpdateInterval = 0;
        // OTP, scope and OTP uuid start empty and are copied from other when it is given.
        mOtp = "";
        mScope = "";
        mOtpUuid = "";
        if (other != null) {
            // The copy keeps its own filters map.
            this.mOtp = other.mOtp;
            this.mScope = other.mScope;
            this.mOtpUuid = other.mOtpUuid;
            this.mFilters.putAll(other.mFilters);
            this.mCacheUpdateInterval = other.mCacheUpdateInterval;
        }
    }

    /**
     * Checks if two WarplyVerifyOTPRequest objects are equals.
     * If the WarplyVerifyOTPRequest has the same filters to another one, they are treated as the same.
     * @param obj: The other object that is tested.
     * @return true if equals, else false.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof WarplyVerifyOTPRequest) {
            WarplyVerifyOTPRequest request = (WarplyVerifyOTPRequest) obj;
            // Equality looks only at the filters, which setOtp and setOtpUuid fill; the scope,
            // which is never sent, plays no part.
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
     * Set a OTP that should be verified to this WarplyVerifyOTPRequest.
     * @param otp: A OTP that should be verified.
     * @return WarplyVerifyOTPRequest pointer of this instance.
     */
    public WarplyVerifyOTPRequest setOtp(String otp) {
        this.mOtp = otp;
        this.mFilters.put(KEY_OTP, otp);
        return this;
    }

    /**
     * Sets the OTP token UUID that should be verified.
     * @param otpUuid: A new OTP token UUID.
     * @return WarplyVerifyOTPRequest pointer of this instance.
     */
    public WarplyVerifyOTPRequest setOtpUuid(String otpUuid) {
        this.mOtpUuid = otpUuid;
        this.mFilters.put(KEY_OTP_UUID, otpUuid);
        return this;
    }

    /**
     * Sets the scope of the OTP token to be verified.
     * @param scope: A new scope of the OTP token.
     * @return WarplyVerifyOTPRequest pointer of this instance.
     */
    public WarplyVerifyOTPRequest setScope(String scope) {
        this.mScope = scope;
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
     * @return WarplyVerifyOTPRequest pointer of this instance.
     */
    public WarplyVerifyOTPRequest setCacheUpdateInterval(long updateInterval) {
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
        // Caching is on exactly when the interval is positive; there is no separate flag.
        return mCacheUpdateInterval > 0;
    }

    /**
     * Sets if the cached answer should be used or not.
     * @param useCache: determines if cache is used.
     * @return WarplyVerifyOTPRequest pointer of this instance.
     */
    public WarplyVerifyOTPRequest setUseCache(boolean useCache) {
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
            // The channel is always the literal "mobile" and cannot be set from outside.
            json.putOpt(KEY_CHANNEL, "mobile");
            // The app uuid is read from the global Warply context each time the body is built, not
            // stored on the request.
            json.putOpt(KEY_APP_UUID, WarplyProperty.getAppUuid(Warply.getWarplyContext()));
            // putOpt skips null values, so a null OTP or OTP uuid leaves its key out of the body.
            json.putOpt(KEY_OTP, mOtp);
            json.putOpt(KEY_OTP_UUID, mOtpUuid);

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

        // With no filters, that is with no OTP or OTP uuid set, the source is a fixed string.
        if (mFilters != null && mFilters.size() > 0) {
            sourceString = String.valueOf(mFilters.hashCode());
        }
        else {
            sourceString = "default_verify_otp_request";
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
