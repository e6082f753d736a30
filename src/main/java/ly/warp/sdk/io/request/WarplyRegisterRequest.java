/*
 * Collects the profile fields, opt-in flags and cache settings for a user registration through
 * chained setters, then turns them into a JSON body with toJson. Equality, hashCode and
 * getSignature depend only on the filters map. Two requests with different profile fields but
 * equal filters therefore count as the same request and share one signature. The cache interval is
 * a plain setting that callers read back through getCacheUpdateInterval and isUseCache. toJson
 * also reads the web id through the global Warply context.
 */
package ly.warp.sdk.io.request;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import ly.warp.sdk.Warply;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class WarplyRegisterRequest {
    /**
     * Json keys
     */
    private final String KEY_ID                   = "id";
    private final String KEY_PASSWORD             = "password";
    private final String KEY_WEB_ID               = "web_id";
    private final String KEY_FIRST_NAME           = "first_name";
    private final String KEY_LAST_NAME            = "last_name";
    private final String KEY_EMAIL                = "email";
    private final String KEY_SALUTATION           = "salutation";
    private final String KEY_MSISDN               = "msisdn";
    private final String KEY_NICKNAME             = "nickname";
    private final String KEY_GENDER               = "gender";
    private final String KEY_BIRTHDAY             = "birthday";
    private final String KEY_OPTIN                = "optin";
    private final String KEY_NEWSLETTER           = "newsletter";
    private final String KEY_SMS                  = "sms";
    /**
     * The personalized newsletter flag is sent under the segmentation key and the personalized SMS
     * flag under sms_segmentation, both inside the optin object.
     */
    private final String KEY_PERSON_NEWSLETTER    = "segmentation";
    private final String KEY_PERSON_SMS           = "sms_segmentation";

    /**
     * Request fields
     */
    private long mCacheUpdateInterval = 0;
    /**
     * Text fields start as empty strings and flags as false; a setter may store null, which toJson
     * turns back into an empty string.
     */
    private String mId;
    private String mPassword;
    private String mFirstName;
    private String mLastName;
    private String mEmail;
    private String mSalutation;
    private String mMsisdn;
    private String mNickname;
    private String mGender;
    private String mBirthday;
    private boolean mNewsletter;
    private boolean mSms;
    private boolean mPersonalizedNewsletter;
    private boolean mPersonalizedSms;
    private boolean mAutologin;

    /**
     * Keys that identify the request for equality, hashing and the cache signature; none of the
     * profile fields or flags take part in them.
     */
    private HashMap<String,String> mFilters;

    public WarplyRegisterRequest() {
        mId                   = "";
        mPassword             = "";
        mFirstName            = "";
        mLastName             = "";
        mEmail                = "";
        mSalutation           = "";
        mMsisdn               = "";
        mNickname             = "";
        mGender               = "";
        mBirthday             = "";
        mNewsletter           = false;
        mSms                  = false;
        mPersonalizedNewsletter = false;
        mPersonalizedSms        = false;
        mAutologin            = false;

        mFilters = new HashMap<>();
    }

    /**
     * Copies only the filters and the cache interval, and resets every profile field and flag to
     * its default. The filters map is assigned by reference, so both requests hold the same map
     * object and a change through one is seen by the other.
     */
    public WarplyRegisterRequest(WarplyRegisterRequest copyFrom) {
        mId                   = "";
        mPassword             = "";
        mFirstName            = "";
        mLastName             = "";
        mEmail                = "";
        mSalutation           = "";
        mMsisdn               = "";
        mNickname             = "";
        mGender               = "";
        mBirthday             = "";
        mNewsletter           = false;
        mSms                  = false;
        mPersonalizedNewsletter = false;
        mPersonalizedSms        = false;
        mAutologin            = false;

        // With a null source nothing is copied, so the interval stays 0 and no filters map is
        // created.
        if(copyFrom != null){
            mFilters = copyFrom.mFilters;
            mCacheUpdateInterval = copyFrom.mCacheUpdateInterval;
        }
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if ((o instanceof WarplyRegisterRequest)){
            final WarplyRegisterRequest other = (WarplyRegisterRequest) o;

            if(other == this){
                result = true;
            }else {
                // Two requests are equal when they hold the same map object or equal maps; the
                // reference check also covers both being null.
                if(this.mFilters == other.mFilters || (this.mFilters != null && this.mFilters.equals(other.mFilters))){
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Hashes the filters alone, matching what equals compares.
        return mFilters.hashCode();
    }

    public WarplyRegisterRequest setId(String id) {
        mId = id;
        return this;
    }

    public WarplyRegisterRequest setPassword(String password) {
        mPassword = password;
        return this;
    }

    public WarplyRegisterRequest setFirstName(String firstName) {
        mFirstName = firstName;
        return this;
    }

    public WarplyRegisterRequest setLastName(String lastName) {
        mLastName = lastName;
        return this;
    }

    public WarplyRegisterRequest setEmail(String email) {
        mEmail = email;
        return this;
    }

    public WarplyRegisterRequest setSalutation(String salutation) {
        mSalutation = salutation;
        return this;
    }

    public WarplyRegisterRequest setMsisdn(String msisdn) {
        mMsisdn = msisdn;
        return this;
    }

    public WarplyRegisterRequest setNickname(String nickname) {
        mNickname = nickname;
        return this;
    }

    public WarplyRegisterRequest setGender(String gender) {
        mGender = gender;
        return this;
    }

    public WarplyRegisterRequest setBirthDate(String birthDate) {
        mBirthday = birthDate;
        return this;
    }

    public WarplyRegisterRequest setNewsletter(boolean newsletter) {
        mNewsletter = newsletter;
        return this;
    }

    public WarplyRegisterRequest setSms(boolean sms) {
        mSms = sms;
        return this;
    }

    public WarplyRegisterRequest setPersonalizedNewsletter(boolean personalizedNewsletter) {
        mPersonalizedNewsletter = personalizedNewsletter;
        return this;
    }

    public WarplyRegisterRequest setPersonalizedSms(boolean personalizedSms) {
        mPersonalizedSms = personalizedSms;
        return this;
    }

    public WarplyRegisterRequest setAutologin(boolean autologin){
        mAutologin = autologin;
        return this;
    }

    public long getCacheUpdateInterval(){
        return mCacheUpdateInterval;
    }

    public boolean getAutologin(){
        return mAutologin;
    }

    /**
     * Negative values are clamped to 0, which isUseCache reads as caching off; for example -5000
     * is stored as 0.
     */
    public WarplyRegisterRequest setCacheUpdateInterval(long intervalInMilli){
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
     * Turning caching on keeps an interval that is already positive and otherwise sets 10*60*1000
     * = 600000 ms, ten minutes; turning it off sets 0.
     */
    public WarplyRegisterRequest setUseCache(boolean useCache){
        if(useCache){
            mCacheUpdateInterval = (mCacheUpdateInterval>0) ? mCacheUpdateInterval : 10*60*1000;
        }else{
            mCacheUpdateInterval = 0;
        }
        return this;
    }

    /**
     * Every text field is written, with null or empty replaced by an empty string, so the body
     * always carries each of those keys. putOpt skips a null value, so web_id is left out when no
     * web id comes back. A JSONException stops the filling, and the object built so far is
     * returned.
     */
    public JSONObject toJson(){
        JSONObject json = new JSONObject();
        try {
            json.putOpt(KEY_ID,                 TextUtils.isEmpty(mId) ? "" : mId);
            json.putOpt(KEY_PASSWORD,           TextUtils.isEmpty(mPassword) ? "" : mPassword);
            json.putOpt(KEY_FIRST_NAME,         TextUtils.isEmpty(mFirstName) ? "" : mFirstName);
            json.putOpt(KEY_LAST_NAME,          TextUtils.isEmpty(mLastName) ? "" : mLastName);
            json.putOpt(KEY_EMAIL,              TextUtils.isEmpty(mEmail) ? "" : mEmail);
            json.putOpt(KEY_SALUTATION,         TextUtils.isEmpty(mSalutation) ? "" : mSalutation);
            json.putOpt(KEY_MSISDN,             TextUtils.isEmpty(mMsisdn) ? "" : mMsisdn);
            json.putOpt(KEY_NICKNAME,           TextUtils.isEmpty(mNickname) ? "" : mNickname);
            json.putOpt(KEY_GENDER,             TextUtils.isEmpty(mGender) ? "" : mGender);
            json.putOpt(KEY_BIRTHDAY,           TextUtils.isEmpty(mBirthday) ? "" : mBirthday);
            json.putOpt(KEY_WEB_ID,             WarpUtils.getWebId(Warply.getWarplyContext()));

            // The four subscription flags go in a nested object under optin rather than at the top
            // level of the body.
            JSONObject optIn = new JSONObject();
            optIn.put(KEY_NEWSLETTER,           mNewsletter);
            optIn.put(KEY_SMS,                  mSms);
            optIn.put(KEY_PERSON_NEWSLETTER,    mPersonalizedNewsletter);
            optIn.put(KEY_PERSON_SMS,           mPersonalizedSms);
            json.putOpt(KEY_OPTIN, optIn);
        }catch (JSONException jsEx){
            if(WarpConstants.DEBUG){
                jsEx.printStackTrace();
            }
        }
        return json;
    }

    /**
     * Without filters the fixed default string is hashed, so all such requests share one
     * signature; otherwise the decimal text of the map's hashCode is hashed. The SHA-256 digest is
     * 32 bytes, which Base64 without line wraps gives as 44 characters. If hashing or encoding
     * throws, the unhashed string is returned instead.
     */
    public String getSignature(){
        String result = "default_register_request";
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
