/*
 * Builds the request body for the retrieve_multilingual action and a signature that identifies the
 * request. The body carries the action, the language and active set to true; the language starts
 * as the value WarplyProperty reports for the SDK context and is replaced by setLanguage or by a
 * copy. setLanguage also records the language in the filters map, which equals, hashCode and
 * getSignature all read. As a result, two requests get different signatures for different
 * languages only once setLanguage was called. The cache interval is kept non-negative, and a
 * positive value means caching is on.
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
 * This support class is used as request-object for all retrieve_multilingual action calls.<br>
 */
public class WarplyTagsRequest
{
	
	//------------------------------------------------------------------------------------
	// Constants. Keys.
	//------------------------------------------------------------------------------------
	private final String KEY_ACTION = "action";
	private final String KEY_ACTION_VALUE = "retrieve_multilingual";
	private final String KEY_LANGUAGE = "language";
	private final String KEY_ACTIVE = "active";
	
	
	//------------------------------------------------------------------------------------
	// Properties
	//------------------------------------------------------------------------------------
	private long mCacheUpdateInterval = 0;
	/**
	 * Sent by toJson; if it is null, putOpt leaves the language key out of the body entirely.
	 */
	private String mLanguage;
	/**
	 * Drives equality and the signature; within this class only setLanguage adds to it, under the
	 * key language.
	 */
	private HashMap<String, String> mFilters = new HashMap<String, String>();
	
	
	//------------------------------------------------------------------------------------
	// Constructors
	//------------------------------------------------------------------------------------
	public WarplyTagsRequest()
	{
		super();
		mLanguage = WarplyProperty.getLanguage(Warply.getWarplyContext());
	}
	
	/**
	 * A null argument yields a request with the context language, empty filters and caching off.
	 */
	public WarplyTagsRequest(WarplyTagsRequest request)
	{
		mLanguage = WarplyProperty.getLanguage(Warply.getWarplyContext());
		if (request != null)
		{
			// The copy takes the language and its own copy of the filters map.
			mLanguage = request.mLanguage;
			mFilters.putAll(request.mFilters);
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
		if (o instanceof WarplyTagsRequest)
		{
			WarplyTagsRequest r = (WarplyTagsRequest) o;
			// Only the filters are compared; setLanguage puts the language there, and the cache
			// interval plays no part.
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
		// Uses the filters alone, matching equals, so requests that differ only in cache interval
		// hash alike.
		return mFilters.hashCode();
	}
	
	
	//------------------------------------------------------------------------------------
	// Setters/Getters
	//------------------------------------------------------------------------------------
	
	public WarplyTagsRequest setLanguage(String language)
	{
		mLanguage = language;
		// Storing the language here makes it part of equality and the signature; calling again
		// with another language overwrites the same key.
		mFilters.put(KEY_LANGUAGE, language);
		return this;
	}
	
	public long getCacheUpdateInterval()
	{
		return mCacheUpdateInterval;
	}
	
	public WarplyTagsRequest setCacheUpdateInterval(long cacheUpdateInterval)
	{
		mCacheUpdateInterval = cacheUpdateInterval;
		// Negative input is clamped, so -5 becomes 0 and isUseCache then reads false.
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
	
	public WarplyTagsRequest setUseCache(boolean isUseCache)
	{
		if(isUseCache)
		{
			// A positive interval already set is kept, e.g. 30000 stays 30000; otherwise the
			// default 600000 is used.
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
			// putOpt drops only null values, so action and active are always present and only a
			// null language is omitted.
			data.putOpt(KEY_ACTION, KEY_ACTION_VALUE);
			data.putOpt(KEY_LANGUAGE, mLanguage);
			data.putOpt(KEY_ACTIVE, true);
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
		String request = "default_tags_request";
		
		// With no filters, as before any setLanguage call, every tags request shares the fixed
		// default string; otherwise the map's hash code is written in decimal and that text is
		// hashed.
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
			// NO_WRAP keeps the Base64 text free of line breaks.
			digest = Base64.encodeToString(digestBytes, Base64.NO_WRAP);
			
		}
		catch(NullPointerException | NoSuchAlgorithmException | UnsupportedEncodingException e)
		{
			// On failure the unhashed request string is returned in place of the digest.
			e.printStackTrace();
		}
		
		return digest;
	}
}
