/*
 * Holds a phone number and a scope for a one-time-password request and serializes them with a
 * fixed mobile channel and the app UUID read through the global Warply context. Equality, hashCode
 * and the cache signature come only from the filters map, not from the number or the scope. The
 * cache interval is stored for callers to read.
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

public class WarplyRequestOTPRequest {
    /**
     * Json keys
     */
    private final String KEY_CHANNEL            = "channel";
    private final String KEY_APP_UUID           = "app_uuid";
    private final String KEY_MSISDN             = "msisdn";
    private final String KEY_SCOPE              = "scope";

    /**
     * Request fields
     */
    private long mCacheUpdateInterval = 0;
    /**
     * Both start as empty strings; if a setter stores null, putOpt leaves that key out of the
     * JSON.
     */
    private String mMsisdn;
    private String mScope;


    private HashMap<String,String> mFilters;

    public WarplyRequestOTPRequest() {
        mMsisdn         = "";
        mScope          = "";

        mFilters = new HashMap<>();
    }

    /**
     * Copies only the filters map, shared by reference, and the cache interval; the number and
     * scope start empty.
     */
    public WarplyRequestOTPRequest(WarplyRequestOTPRequest copyFrom) {
        mMsisdn         = "";
        mScope          = "";

        if(copyFrom != null){
            mFilters = copyFrom.mFilters;
            mCacheUpdateInterval = copyFrom.mCacheUpdateInterval;
        }
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if ((o instanceof WarplyRequestOTPRequest)){
            final WarplyRequestOTPRequest other = (WarplyRequestOTPRequest) o;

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

    public WarplyRequestOTPRequest setMsisdn(String msisdn) {
        mMsisdn = msisdn;
        return this;
    }

    public WarplyRequestOTPRequest setScope(String scope) {
        mScope = scope;
        return this;
    }

    public long getCacheUpdateInterval(){
        return mCacheUpdateInterval;
    }

    public WarplyRequestOTPRequest setCacheUpdateInterval(long intervalInMilli){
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
     * Enabling keeps a positive interval or falls back to 600000 ms, ten minutes; disabling sets
     * 0.
     */
    public WarplyRequestOTPRequest setUseCache(boolean useCache){
        if(useCache){
            mCacheUpdateInterval = (mCacheUpdateInterval>0) ? mCacheUpdateInterval : 10*60*1000;
        }else{
            mCacheUpdateInterval = 0;
        }
        return this;
    }

    /**
     * channel is always the literal mobile. Unlike the registration body, msisdn and scope are
     * written exactly as stored, so an empty string is sent as an empty value.
     */
    public JSONObject toJson(){
        JSONObject json = new JSONObject();
        try {
            json.putOpt(KEY_CHANNEL, "mobile");
            json.putOpt(KEY_APP_UUID, WarplyProperty.getAppUuid(Warply.getWarplyContext()));
            json.putOpt(KEY_MSISDN, mMsisdn);
            json.putOpt(KEY_SCOPE, mScope);
        }catch (JSONException jsEx){
            if(WarpConstants.DEBUG){
                jsEx.printStackTrace();
            }
        }
        return json;
    }

    /**
     * Hashes the default string when there are no filters and otherwise the map's hashCode as
     * text, using SHA-256 and then Base64 to give 44 characters. On failure the plain string is
     * returned.
     */
    public String getSignature(){
        String result = "default_request_otp_request";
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
