/*
 * Builds the body of a get_transaction_history call and a signature for it. toJson wraps the
 * action and a product_detail value of minimal inside a consumer_data object, so the top level
 * holds that single key. Equality, hash code and the SHA-256 signature depend only on the filters
 * map. The setters keep the cache interval non-negative, and isUseCache is true only when it is
 * positive.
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
 * This support class is used to get-history-transaction actions calls.<br>
 */
public class WarplyTransactionHistoryRequest
{
	
	//------------------------------------------------------------------------------------
	// Constants. Keys.
	//------------------------------------------------------------------------------------
	private final String KEY_MAPP = "consumer_data";
	private final String KEY_ACTION = "action";
	private final String KEY_ACTION_VALUE = "get_transaction_history";
	private final String KEY_PRODUCT_DETAIL = "product_detail";
	private final String KEY_PRODUCT_DETAIL_VALUE = "minimal";
	
	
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
	public WarplyTransactionHistoryRequest()
	{
		super();
		mFilters = new HashMap<String, String>();
	}
	
	public WarplyTransactionHistoryRequest(WarplyTransactionHistoryRequest request)
	{
		if (request != null)
		{
			// The copy shares the source's filters map rather than duplicating it, so changes
			// through either object show in both.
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
		if (o instanceof WarplyTransactionHistoryRequest)
		{
			WarplyTransactionHistoryRequest r = (WarplyTransactionHistoryRequest) o;
			// The cache interval is not compared, so requests that differ only in it are equal.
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
	
	public WarplyTransactionHistoryRequest setCacheUpdateInterval(long cacheUpdateInterval)
	{
		mCacheUpdateInterval = cacheUpdateInterval;
		// Negative input is clamped to 0, e.g. -1000 becomes 0 and caching is off.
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
	
	public WarplyTransactionHistoryRequest setUseCache(boolean isUseCache)
	{
		if(isUseCache)
		{
			// A positive interval already set survives; a zero one becomes the default 600000.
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
			// The fields go into a nested object, giving
			// {consumer_data:{action:get_transaction_history, product_detail:minimal}}.
			JSONObject dataWarply = new JSONObject();
			dataWarply.putOpt(KEY_ACTION, KEY_ACTION_VALUE);
			dataWarply.putOpt(KEY_PRODUCT_DETAIL, KEY_PRODUCT_DETAIL_VALUE);
			data.putOpt(KEY_MAPP, dataWarply);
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
		String request = "default_transaction_history_request";
		
		// An empty filters map hashes the fixed default string, so all such requests share one
		// signature; otherwise the map's hash code in decimal is hashed.
		if (mFilters != null && mFilters.size() > 0)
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
			// NO_WRAP keeps the Base64 signature on a single line.
			digest = Base64.encodeToString(digestBytes, Base64.NO_WRAP);
			
		}
		catch (NullPointerException | NoSuchAlgorithmException | UnsupportedEncodingException e)
		{
			// If hashing fails, the plain request string is returned as the signature.
			e.printStackTrace();
		}
		
		return digest;
	}
}
