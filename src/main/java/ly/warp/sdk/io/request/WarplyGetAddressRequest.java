package ly.warp.sdk.io.request;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class WarplyGetAddressRequest
{
	private final String						KEY_MAPP					= "consumer_data";
	private final String						KEY_ACTION					= "action";
	private final String						KEY_ACTION_VALUE			= "handle_addresses_new";
	private final String						KEY_PROCESS					= "process";
	private final String						KEY_PROCESS_VALUE			= "get";

	private long								mCacheUpdateInterval		= 0;

	private HashMap<String, String>				mFilters;

	public WarplyGetAddressRequest()
	{
		mFilters = new HashMap<String, String>();
	}

	/**
	 * Constructor with the same filters and cache interval.
	 * 
	 * @param request source.
	 */
	public WarplyGetAddressRequest(WarplyGetAddressRequest request)
	{
		if (request != null)
		{
			mFilters = request.mFilters;
			// The source's filters map is shared, not copied, and a null source leaves it null.
			mCacheUpdateInterval = request.mCacheUpdateInterval;
		}
	}

	@Override
	public boolean equals(Object object)
	{
		boolean equal = false;

		if (object instanceof WarplyGetAddressRequest)
		{
			WarplyGetAddressRequest other = (WarplyGetAddressRequest) object;

			// With no per-request fields, requests sharing equal filters are interchangeable.
			equal = (other == this || (mFilters == other.mFilters) || (mFilters != null && mFilters.equals(other.mFilters)));
		}

		return equal;
	}

	@Override
	public int hashCode()
	{
		return mFilters.hashCode();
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
	 * @see ly.warp.sdk.io.request.WarplyGetAddressRequest#isUseCache() that indicates if interval is bigger than zero.
	 */
	public WarplyGetAddressRequest setCacheUpdateInterval(long interval)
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
	 * @see ly.warp.sdk.io.request.WarplyGetAddressRequest#setCacheUpdateInterval(long) that determines the policy for request expiration time.
	 * @see ly.warp.sdk.io.request.WarplyGetAddressRequest#getCacheUpdateInterval() that returns the actual value for this purpose.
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
	 * @see ly.warp.sdk.io.request.WarplyGetAddressRequest#isUseCache() that indicates if interval is bigger than zero.
	 * @see ly.warp.sdk.io.request.WarplyGetAddressRequest#setCacheUpdateInterval(long) that determines the policy for request expiration time.
	 */
	public WarplyGetAddressRequest setUseCache(boolean useCache)
	{
		if (useCache)
		{
			// A missing or zero interval becomes 600000 ms (10 minutes), and a positive one is
			// kept.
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
			// The body has no data section. The action and process pair alone select the address
			// fetch.
			JSONObject mapp = new JSONObject();

			// Put objects into non-null
			mapp.putOpt(KEY_ACTION, KEY_ACTION_VALUE);
			mapp.putOpt(KEY_PROCESS, KEY_PROCESS_VALUE);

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
			// Only the hashCode of the filters feeds the digest, so equal maps always sign the
			// same.
			signature = String.valueOf(mFilters.hashCode());
		}
		else
		{
			signature = "default_get_address_request";
		}

		try
		{
			// If hashing throws, the raw string is returned and no digest is produced.
			signature = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(signature.getBytes("UTF-8")), Base64.NO_WRAP);
		}
		catch (NullPointerException | NoSuchAlgorithmException | UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		return signature;
	}
}
