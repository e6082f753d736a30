package ly.warp.sdk.io.request;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the body that edits consumer details. Cache settings and filters only affect the
 * signature and equality, never the JSON.
 */
public class WarplyEditConsumerRequest
{
	/**
	 * Every payload from toJson() is wrapped under this outer key, with action, process, del_empty
	 * and data inside it.
	 */
	private final String						KEY_MAPP					= "consumer_data";
	private final String						KEY_ACTION					= "action";
	private final String						KEY_ACTION_VALUE			= "handle_user_details";
	private final String						KEY_PROCESS					= "process";
	private final String						KEY_PROCESS_VALUE			= "edit";
	private final String						KEY_DEL_EMPTY				= "del_empty";
	private final String						KEY_DATA					= "data";
	private final String						KEY_FIRST_NAME				= "firstname";
	private final String						KEY_LAST_NAME				= "lastname";
	private final String						KEY_EMAIL					= "email";
	private final String						KEY_SALUTATION				= "salutation";
	private final String						KEY_MSISDN					= "msisdn";
	private final String						KEY_NICKNAME				= "nickname";
	private final String						KEY_GENDER					= "gender";
	private final String						KEY_BIRTHDAY				= "birthday";
	private final String						KEY_OPTIN					= "optin";
	private final String						KEY_NEWSLETTER				= "newsletter";
	private final String						KEY_SMS						= "sms";
	private final String						KEY_PERSON_NEWSLETTER		= "segmentation";
	private final String						KEY_PERSON_SMS				= "sms_segmentation";
	private final String						KEY_NAMEDAY					= "nameday";
	private final String						KEY_PROFILE_METADATA		= "profile_metadata";
	private final String						KEY_TAX_ID					= "tax_id";

	private long								mCacheUpdateInterval		= 0;

	private String								mFirstName					= "";
	private String								mLastName					= "";
	private String								mEmail						= "";
	private String								mSalutation					= "";
	private String								mMsisdn						= "";
	private String								mNickname					= "";
	private String								mGender						= "";
	private String								mBirthday					= "";
	private boolean								mNewsletter					= false;
	private boolean								mSms						= false;
	private boolean								mPersonalizedNewsletter		= false;
	private boolean								mPersonalizedSms			= false;
	private boolean								mOptin						= false;

	private String								mNameday					= "";
	private boolean								mHasProfileMetadata			= false;
	private JSONObject							mProfileMetadata			= new JSONObject();

	private String								mTaxId						= "";

	private HashMap<String, String>				mFilters;

	/**
	 * Constructor.
	 */
	public WarplyEditConsumerRequest()
	{
		mFilters = new HashMap<String, String>();
	}

	/**
	 * Constructor with the same filters and cache interval.
	 * 
	 * @param request source.
	 */
	public WarplyEditConsumerRequest(WarplyEditConsumerRequest request)
	{
		// The filters map is shared with the source, not copied, so a later change to it shows in
		// both requests. With a null source mFilters stays null and getSignature() falls back to
		// the default key.
		if (request != null)
		{
			mFilters = request.mFilters;
			mCacheUpdateInterval = request.mCacheUpdateInterval;
		}
	}

	@Override
	public boolean equals(Object object)
	{
		boolean equal = false;

		if (object instanceof WarplyEditConsumerRequest)
		{
			WarplyEditConsumerRequest other = (WarplyEditConsumerRequest) object;

			// Only the filters map is compared. Fields set through the setters do not count, so
			// two requests with different user details compare equal when their filters match.
			equal = (other == this || (mFilters == other.mFilters) || (mFilters != null && mFilters.equals(other.mFilters)));
		}

		return equal;
	}

	@Override
	public int hashCode()
	{
		return mFilters.hashCode();
	}

	public WarplyEditConsumerRequest setOptin(boolean optin)
	{
		mOptin = optin;
		return this;
	}

	public WarplyEditConsumerRequest setHasProfileMetadata(boolean hasProfileMetadata)
	{
		mHasProfileMetadata = hasProfileMetadata;
		return this;
	}

	public WarplyEditConsumerRequest setProfileMetadata(JSONObject profileMetadata)
	{
		mProfileMetadata = profileMetadata;
		return this;
	}

	public WarplyEditConsumerRequest setFirstName(String firstName)
	{
		mFirstName = firstName;
		return this;
	}

	public WarplyEditConsumerRequest setLastName(String lastName)
	{
		mLastName = lastName;
		return this;
	}

	public WarplyEditConsumerRequest setEmail(String email)
	{
		mEmail = email;
		return this;
	}

	public WarplyEditConsumerRequest setSalutation(String salutation)
	{
		mSalutation = salutation;
		return this;
	}

	public WarplyEditConsumerRequest setMsisdn(String msisdn)
	{
		mMsisdn = msisdn;
		return this;
	}

	public WarplyEditConsumerRequest setNickname(String nickname)
	{
		mNickname = nickname;
		return this;
	}

	public WarplyEditConsumerRequest setGender(String gender)
	{
		mGender = gender;
		return this;
	}

	public WarplyEditConsumerRequest setBirthDate(String birthdate)
	{
		mBirthday = birthdate;
		return this;
	}

	public WarplyEditConsumerRequest setNameday(String nameday)
	{
		mNameday = nameday;
		return this;
	}

	public WarplyEditConsumerRequest setNewsletter(boolean newsletter)
	{
		mNewsletter = newsletter;
		return this;
	}

	public WarplyEditConsumerRequest setSms(boolean sms)
	{
		mSms = sms;
		return this;
	}

	public WarplyEditConsumerRequest setPersonalizedNewsletter(boolean personalizedNewsletter)
	{
		mPersonalizedNewsletter = personalizedNewsletter;
		return this;
	}

	public WarplyEditConsumerRequest setPersonalizedSms(boolean personalizedSms)
	{
		mPersonalizedSms = personalizedSms;
		return this;
	}

	public WarplyEditConsumerRequest setTaxId(String taxId)
	{
		mTaxId = taxId;
		return this;
	}

	public long getCacheUpdateInterval()
	{
		return mCacheUpdateInterval;
	}

	/**
	 * Specify the cache update interval that means the minimum time in milliseconds to wait for consider if a request has expired or not.
	 * 
	 * @param interval
	 *            to set in milliseconds. If the value is negative it is coerced to zero.
	 * @return request for chain purposes.
	 * @see ly.warp.sdk.io.request.WarplyEditConsumerRequest#isUseCache() that indicates if interval is bigger than zero.
	 */
	public WarplyEditConsumerRequest setCacheUpdateInterval(long interval)
	{
		mCacheUpdateInterval = interval;

		if (mCacheUpdateInterval < 0)
		{
			mCacheUpdateInterval = 0;
		}

		return this;
	}

	/**
	 * Indicates if cache usage is being used or not, that implies to have some update interval bigger than zero.
	 * 
	 * @return true if cache update interval is bigger than zero, false otherwise.
	 * @see ly.warp.sdk.io.request.WarplyEditConsumerRequest#setCacheUpdateInterval(long) that determines the policy for request expiration time.
	 * @see ly.warp.sdk.io.request.WarplyEditConsumerRequest#getCacheUpdateInterval() that returns the actual value for this purpose.
	 */
	public boolean isUseCache()
	{
		return mCacheUpdateInterval > 0;
	}

	/**
	 * Sets if the response for this request has to be cached or not. To full qualify the flag, it's necessary to know the default cache time to apply.
	 * 
	 * @param useCache
	 *            to be stored or not.
	 * @return request for chain purposes.
	 * @see ly.warp.sdk.io.request.WarplyEditConsumerRequest#isUseCache() that indicates if interval is bigger than zero.
	 * @see ly.warp.sdk.io.request.WarplyEditConsumerRequest#setCacheUpdateInterval(long) that determines the policy for request expiration time.
	 */
	public WarplyEditConsumerRequest setUseCache(boolean useCache)
	{
		if (useCache)
		{
			// A positive interval that is already set is kept. Otherwise the default is 600000 ms,
			// which is 10 minutes.
			mCacheUpdateInterval = mCacheUpdateInterval <= 0 ? 600000L : mCacheUpdateInterval;
		}
		else
		{
			mCacheUpdateInterval = 0;
		}

		return this;
	}

	/**
	 * method to generate the request
	 * 
	 * @return Json request representation.
	 */
	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		try
		{
			JSONObject mapp = new JSONObject();

			// Put objects into non-null
			mapp.putOpt(KEY_ACTION, KEY_ACTION_VALUE);
			mapp.putOpt(KEY_PROCESS, KEY_PROCESS_VALUE);
			// del_empty is always sent as false. Blank values are never written into data, so this
			// request cannot clear a stored field by sending an empty string.
			mapp.putOpt(KEY_DEL_EMPTY, false);

			JSONObject jsonData = new JSONObject();
			// TextUtils.isEmpty is true for both null and "", so a null or empty field is left out
			// of data rather than sent.
			if (!TextUtils.isEmpty(mFirstName))
				jsonData.putOpt(KEY_FIRST_NAME, mFirstName);
			if (!TextUtils.isEmpty(mLastName))
				jsonData.putOpt(KEY_LAST_NAME, mLastName);
			if (!TextUtils.isEmpty(mEmail))
				jsonData.putOpt(KEY_EMAIL, mEmail);
			if (!TextUtils.isEmpty(mSalutation))
				jsonData.putOpt(KEY_SALUTATION, mSalutation);
			if (!TextUtils.isEmpty(mMsisdn))
				jsonData.putOpt(KEY_MSISDN, mMsisdn);
			if (!TextUtils.isEmpty(mNickname))
				jsonData.putOpt(KEY_NICKNAME, mNickname);
			if (!TextUtils.isEmpty(mGender))
				jsonData.putOpt(KEY_GENDER, mGender);
			if (!TextUtils.isEmpty(mBirthday))
				jsonData.putOpt(KEY_BIRTHDAY, mBirthday);
			if (!TextUtils.isEmpty(mNameday))
				jsonData.putOpt(KEY_NAMEDAY, mNameday);

			// for optin and personalized newsletter / sms
			if (mOptin)
			{
				JSONObject jsonOptin = new JSONObject();
				jsonOptin.put(KEY_NEWSLETTER, mNewsletter);
				jsonOptin.put(KEY_SMS, mSms);
				jsonOptin.put(KEY_PERSON_NEWSLETTER, mPersonalizedNewsletter);
				jsonOptin.put(KEY_PERSON_SMS, mPersonalizedSms);
				jsonData.putOpt(KEY_OPTIN, jsonOptin);
			}

			// With the flag on, an untouched mProfileMetadata goes out as {}. If it was set to
			// null, putOpt skips the key entirely.
			if (mHasProfileMetadata)
			{
				jsonData.putOpt(KEY_PROFILE_METADATA, mProfileMetadata);
			}

			if (!TextUtils.isEmpty(mTaxId))
			{
				jsonData.putOpt(KEY_TAX_ID, mTaxId);
			}

			mapp.putOpt(KEY_DATA, jsonData);

			json.putOpt(KEY_MAPP, mapp);
		}
		catch (JSONException e)
		{
			if (WarpConstants.DEBUG)
				e.printStackTrace();
		}
		return json;
	}

	/**
	 * Gets a SHA-256 digest of the filters (or of a default key) used as request signature.
	 * 
	 * @return digest signature.
	 */
	public String getSignature()
	{
		String signature = null;

		if (mFilters != null && mFilters.size() > 0)
		{
			// The map's hashCode is hashed rather than its contents. Maps with equal entries give
			// the same signature, and different maps can collide.
			signature = String.valueOf(mFilters.hashCode());
		}
		else
		{
			signature = "default_edit_consumer_request";
		}

		try
		{
			// The result is the Base64 of a 32-byte SHA-256 digest, so it is 44 characters long.
			// If the digest fails, the unhashed string from above is returned instead.
			signature = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(signature.getBytes("UTF-8")), Base64.NO_WRAP);
		}
		catch (NullPointerException | NoSuchAlgorithmException | UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		return signature;
	}
}
