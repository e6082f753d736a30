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

public class WarplyForgotPasswordRequest
{
	private final String						KEY_CHANNEL					= "channel";
	private final String						KEY_ID						= "id";
	private final String						KEY_APP_UUID				= "app_uuid";
	private final String						KEY_CONF_CODE				= "conf_code";
	private final String						KEY_OTP_UUID				= "otp_uuid";

	private long								mCacheUpdateInterval		= 0;

	private String								mId							= "";
	private String								mOtp						= "";
	private String								mOtpUuid					= "";

	private HashMap<String, String>				mFilters;

	public WarplyForgotPasswordRequest()
	{
		mFilters = new HashMap<String, String>();
	}

	/**
	 * Constructor with the same filters and cache interval.
	 * 
	 * @param request source.
	 */
	public WarplyForgotPasswordRequest(WarplyForgotPasswordRequest request)
	{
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

		if (object instanceof WarplyForgotPasswordRequest)
		{
			WarplyForgotPasswordRequest other = (WarplyForgotPasswordRequest) object;

			// Equality depends on the filters alone. id and the OTP values are ignored.
			equal = (other == this || (mFilters == other.mFilters) || (mFilters != null && mFilters.equals(other.mFilters)));
		}

		return equal;
	}

	@Override
	public int hashCode()
	{
		return mFilters.hashCode();
	}

	public WarplyForgotPasswordRequest setId(String id)
	{
		mId = id;
		return this;
	}

	public WarplyForgotPasswordRequest setOtp(String otp)
	{
		mOtp = otp;
		return this;
	}

	public WarplyForgotPasswordRequest setOtpUuid(String otpUuid)
	{
		mOtpUuid = otpUuid;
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
	 * @see ly.warp.sdk.io.request.WarplyForgotPasswordRequest#isUseCache() that indicates if interval is bigger than zero.
	 */
	public WarplyForgotPasswordRequest setCacheUpdateInterval(long interval)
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
	 * @see ly.warp.sdk.io.request.WarplyForgotPasswordRequest#setCacheUpdateInterval(long) that determines the policy for request expiration time.
	 * @see ly.warp.sdk.io.request.WarplyForgotPasswordRequest#getCacheUpdateInterval() that returns the actual value for this purpose.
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
	 * @see ly.warp.sdk.io.request.WarplyForgotPasswordRequest#isUseCache() that indicates if interval is bigger than zero.
	 * @see ly.warp.sdk.io.request.WarplyForgotPasswordRequest#setCacheUpdateInterval(long) that determines the policy for request expiration time.
	 */
	public WarplyForgotPasswordRequest setUseCache(boolean useCache)
	{
		if (useCache)
		{
			// 600000 ms (10 minutes) applies only when no positive interval is already set.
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
		// Unlike the consumer_data requests, these keys sit flat at the top level with no wrapper
		// object.
		try
		{
			json.putOpt(KEY_CHANNEL, "mobile");
			// putOpt skips a null value, so app_uuid is left out if no app UUID is stored.
			json.putOpt(KEY_APP_UUID, WarplyProperty.getAppUuid(Warply.getWarplyContext()));
			// id is always written. An empty id is sent as "", and a null id is omitted.
			json.putOpt(KEY_ID, mId);

			// conf_code and otp_uuid travel only as a pair, and only when an OTP is set. Without
			// one, the body carries just channel, app_uuid and id, and a null otp uuid drops that
			// key.
			if (!TextUtils.isEmpty(mOtp))
			{
				json.putOpt(KEY_CONF_CODE, mOtp);
				json.putOpt(KEY_OTP_UUID, mOtpUuid);
			}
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
			signature = String.valueOf(mFilters.hashCode());
		}
		else
		{
			// This constant is hashed whenever the filters are empty or null.
			signature = "default_forgot_password_request";
		}

		try
		{
			// On failure the plain string is returned instead of the 44-character Base64 digest.
			signature = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(signature.getBytes("UTF-8")), Base64.NO_WRAP);
		}
		catch (NullPointerException | NoSuchAlgorithmException | UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		return signature;
	}
}
