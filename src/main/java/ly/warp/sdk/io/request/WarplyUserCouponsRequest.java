/*
 * Builds the body of a get_user_coupons call and a signature for it. toJson sends the action with
 * fetch_data as a one-element array holding transaction. Equality, hash code and the SHA-256
 * signature depend only on the filters map. The setters keep the cache interval non-negative, with
 * isUseCache true only when it is positive.
 */
package ly.warp.sdk.io.request;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This support class is used to get-user-coupons actions calls.<br>
 */
public class WarplyUserCouponsRequest
{
	
	//------------------------------------------------------------------------------------
	// Constants. Keys.
	//------------------------------------------------------------------------------------
	private final String KEY_ACTION = "action";
	private final String KEY_ACTION_VALUE = "get_user_coupons";
	private final String KEY_FETCH_DATA = "fetch_data";
	private final String KEY_FETCH_VALUE = "transaction";
	
	
	//------------------------------------------------------------------------------------
	// Properties
	//------------------------------------------------------------------------------------
	private long mCacheUpdateInterval = 0;
	/**
	 * Drives equality and the signature; the no-argument constructor starts it empty.
	 */
	private HashMap<String, String> mFilters;
	
	
	//------------------------------------------------------------------------------------
	// Constructors
	//------------------------------------------------------------------------------------
	public WarplyUserCouponsRequest()
	{
		super();
		mFilters = new HashMap<String, String>();
	}
	
	public WarplyUserCouponsRequest(WarplyUserCouponsRequest request)
	{
		if (request != null)
		{
			// The copy shares the source's filters map instead of duplicating it, and takes its
			// cache interval.
			mFilters = request.mFilters;
			mCacheUpdateInterval = request.mCacheUpdateInterval;
		}
	}
	
	
	//------------------------------------------------------------------------------------
	// Other methods
	//------------------------------------------------------------------------------------
	@Override
	public boolean equals(Object o)
	{
		boolean result = false;
		if (o instanceof WarplyUserCouponsRequest)
		{
			WarplyUserCouponsRequest r = (WarplyUserCouponsRequest) o;
			// The cache interval plays no part, so requests that differ only in it are equal.
			if (r == this || (mFilters == r.mFilters || (mFilters != null && mFilters.equals(r.mFilters))))
			{
				result = true;
			}
		}
		
		return result;
	}
	
	@Override
	public int hashCode()
	{
		return mFilters.hashCode();
	}
	
	
	//------------------------------------------------------------------------------------
	// Setters/Getters
	//------------------------------------------------------------------------------------
	
	public long getCacheUpdateInterval()
	{
		return mCacheUpdateInterval;
	}
	
	public WarplyUserCouponsRequest setCacheUpdateInterval(long cacheUpdateInterval)
	{
		mCacheUpdateInterval = cacheUpdateInterval;
		// Negative input is clamped, e.g. -1 becomes 0, leaving caching off.
		if(mCacheUpdateInterval < 0)
		{
			mCacheUpdateInterval = 0;
		}
		return this;
	}
	
	public boolean isUseCache()
	{
		return mCacheUpdateInterval > 0;
	}
	
	public WarplyUserCouponsRequest setUseCache(boolean isUseCache)
	{
		if(isUseCache)
		{
			// Keeps a positive interval, e.g. 30000 stays 30000; a zero one becomes 600000.
			mCacheUpdateInterval = mCacheUpdateInterval > 0 ? mCacheUpdateInterval : 600000L;
		}
		else
		{
			mCacheUpdateInterval = 0;
		}
		return this;
	}
	
	public JSONObject toJson()
	{
		JSONObject data = new JSONObject();
		
		try
		{
			data.putOpt(KEY_ACTION, KEY_ACTION_VALUE);
			
			// fetch_data is sent as an array even with one entry, giving fetch_data:
			// ["transaction"].
			JSONArray value = new JSONArray();
			value.put(KEY_FETCH_VALUE);
			data.putOpt(KEY_FETCH_DATA, value);
		}
		catch (JSONException e)
		{
			if (WarpConstants.DEBUG)
			{
				e.printStackTrace();
			}
		}
		
		return data;
	}
	
	public String getSignature()
	{
		String request = "default_user_coupon_request";
		
		// With no filters the fixed default string is hashed, so all such requests share one
		// signature; otherwise the map's hash code in decimal is hashed.
		if(mFilters != null && mFilters.size() > 0)
		{
			request = String.valueOf(mFilters.hashCode());
		}
		
		String digest = request;
		try
		{
			//define the digest algorithm
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			//call the update method one or more times (useful when transferring bytes)
			md.update(request.getBytes("UTF-8"));
			
			byte[] digestBytes = md.digest();
			// NO_WRAP keeps the Base64 text on one line.
			digest = Base64.encodeToString(digestBytes, Base64.NO_WRAP);
			
		}
		catch(NullPointerException | NoSuchAlgorithmException | UnsupportedEncodingException e)
		{
			// On failure the plain request string is returned as the signature.
			e.printStackTrace();
		}
		
		return digest;
	}
}
