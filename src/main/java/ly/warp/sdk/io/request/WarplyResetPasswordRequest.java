/*
 * Builds the body for setting a new password, confirmed either by a confirmation token or by an
 * OTP code with its UUID. It adds a fixed mobile channel and the app UUID read through the global
 * Warply context. Optional parts are written only when set, so one class serves either
 * confirmation path. Equality, hashCode and the cache signature use only the filters map, and the
 * cache interval is kept for callers.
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

public class WarplyResetPasswordRequest {
    /**
     * Json keys
     */
    private final String KEY_CHANNEL       = "channel";
    private final String KEY_APP_UUID      = "app_uuid";
    private final String KEY_CONF_TOKEN    = "conf_token";
    private final String KEY_NEW_PASS      = "new_password";
    private final String KEY_CONF_CODE     = "conf_code";
    private final String KEY_OTP_UUID      = "otp_uuid";

    /**
     * Request fields
     */

    private long mCacheUpdateInterval = 0;
    /**
     * mOtp is sent as conf_code and mNewPassword as new_password; all four fields start as empty
     * strings.
     */
    private String mConfToken;
    private String mNewPassword;
    private String mOtp;
    private String mOtpUuid;

    private HashMap<String,String> mFilters;

    public WarplyResetPasswordRequest() {
        mConfToken          = "";
        mNewPassword        = "";
        mOtp                = "";
        mOtpUuid            = "";

        mFilters = new HashMap<>();
    }

    /**
     * Takes just the filters map, shared by reference, and the cache interval from copyFrom; the
     * token, password and OTP fields are reset to empty.
     */
    public WarplyResetPasswordRequest(WarplyResetPasswordRequest copyFrom) {
        mConfToken          = "";
        mNewPassword        = "";
        mOtp                = "";
        mOtpUuid            = "";

        if(copyFrom != null){
            mFilters = copyFrom.mFilters;
            mCacheUpdateInterval = copyFrom.mCacheUpdateInterval;
        }
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if ((o instanceof WarplyResetPasswordRequest)){
            final WarplyResetPasswordRequest other = (WarplyResetPasswordRequest) o;

            if(other == this){
                result = true;
            }else {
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
     * Stores the new password, which toJson sends under new_password.
     */
    public WarplyResetPasswordRequest setPassword(String password) {
        mNewPassword = password;
        return this;
    }

    public WarplyResetPasswordRequest setConfToken(String confToken) {
        mConfToken = confToken;
        return this;
    }

    public WarplyResetPasswordRequest setOtp(String otp) {
        mOtp = otp;
        return this;
    }

    public WarplyResetPasswordRequest setOtpUuid(String otpUuid) {
        mOtpUuid = otpUuid;
        return this;
    }

    public long getCacheUpdateInterval(){
        return mCacheUpdateInterval;
    }

    /**
     * A negative interval is stored as 0, meaning no caching.
     */
    public WarplyResetPasswordRequest setCacheUpdateInterval(long intervalInMilli){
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
     * Enabling caching uses 600000 ms unless a positive interval is already set; disabling sets 0.
     */
    public WarplyResetPasswordRequest setUseCache(boolean useCache){
        if(useCache){
            mCacheUpdateInterval = (mCacheUpdateInterval>0) ? mCacheUpdateInterval : 10*60*1000;
        }else{
            mCacheUpdateInterval = 0;
        }
        return this;
    }

    public JSONObject toJson(){
        JSONObject json = new JSONObject();
        try {
            json.putOpt(KEY_CHANNEL, "mobile");
            json.putOpt(KEY_APP_UUID, WarplyProperty.getAppUuid(Warply.getWarplyContext()));

            // conf_token is omitted when it is empty or null, so a body confirmed by OTP carries
            // no token key.
            if(!TextUtils.isEmpty(mConfToken)) {
                json.putOpt(KEY_CONF_TOKEN, mConfToken);
            }

            // new_password is written whenever it is not null, even as an empty string.
            json.putOpt(KEY_NEW_PASS, mNewPassword);
            // The OTP UUID is sent only together with a non-empty code; a UUID set without a code
            // is left out.
            if(!TextUtils.isEmpty(mOtp)){
                json.putOpt(KEY_CONF_CODE, mOtp);
                json.putOpt(KEY_OTP_UUID, mOtpUuid);
            }
        }catch (JSONException jsEx){
            if(WarpConstants.DEBUG){
                jsEx.printStackTrace();
            }
        }
        return json;
    }

    /**
     * Uses the same scheme as the other requests: SHA-256 of the default string or of the filters'
     * hashCode text, then Base64 without wraps. On error it falls back to the plain string.
     */
    public String getSignature(){
        String result = "default_reset_password_request";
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
