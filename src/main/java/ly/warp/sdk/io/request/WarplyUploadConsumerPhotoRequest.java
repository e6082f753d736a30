/*
 * Builds the body of an upload action that sends a consumer's image, given as Base64 text,
 * together with a user id, plus a signature for it. The user id and image are set through chained
 * setters and read only by toJson. toJson also sends filename as an explicit JSON null. Equality,
 * hash code and signature depend only on the filters map, so the user id and image never affect
 * them. The cache interval is kept non-negative.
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
 * This support class is used to upload-photo-consumer actions calls.<br>
 */
public class WarplyUploadConsumerPhotoRequest
{
	
	//------------------------------------------------------------------------------------
	// Constants. Keys.
	//------------------------------------------------------------------------------------
	private final String KEY_ACTION = "action";
	private final String KEY_ACTION_VALUE = "upload";
	private final String KEY_USER_ID = "user_id";
	private final String KEY_BASE_64 = "imageOnBase64";
	private final String KEY_FILENAME = "filename";
	
	
	//------------------------------------------------------------------------------------
	// Properties
	//------------------------------------------------------------------------------------
	private long mCacheUpdateInterval = 0;
	/**
	 * Defaults to an empty string so the key is always sent unless set to null, in which case
	 * putOpt drops it.
	 */
	private String mUserId = "";
	/**
	 * Same default rule as the user id: an empty string is sent, and a null value leaves the key
	 * out.
	 */
	private String mImageBase64 = "";
	private HashMap<String, String> mFilters;
	
	
	//------------------------------------------------------------------------------------
	// Constructors
	//------------------------------------------------------------------------------------
	public WarplyUploadConsumerPhotoRequest()
	{
		super();
		mFilters = new HashMap<String, String>();
	}
	
	public WarplyUploadConsumerPhotoRequest(WarplyUploadConsumerPhotoRequest request)
	{
		if (request != null)
		{
			// Only the filters map and cache interval are carried over; the map is shared rather
			// than copied, and the user id and image start empty again.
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
		if (o instanceof WarplyUploadConsumerPhotoRequest)
		{
			WarplyUploadConsumerPhotoRequest r = (WarplyUploadConsumerPhotoRequest) o;
			// User id and image are not compared, so two uploads of different images with equal
			// filters are equal.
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
	public WarplyUploadConsumerPhotoRequest setUserId(String userId)
	{
		mUserId = userId;
		return this;
	}
	
	public WarplyUploadConsumerPhotoRequest setImageBase64(String imageBase64)
	{
		mImageBase64 = imageBase64;
		return this;
	}
	
	public long getCacheUpdateInterval()
	{
		return mCacheUpdateInterval;
	}
	
	public WarplyUploadConsumerPhotoRequest setCacheUpdateInterval(long cacheUpdateInterval)
	{
		mCacheUpdateInterval = cacheUpdateInterval;
		// Negative input is clamped to 0, so caching is off.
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
	
	public WarplyUploadConsumerPhotoRequest setUseCache(boolean isUseCache)
	{
		if(isUseCache)
		{
			// A positive interval already set is kept; otherwise the default 600000 is applied.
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
			data.putOpt(KEY_USER_ID, mUserId);
			data.putOpt(KEY_BASE_64, mImageBase64);
			// JSONObject.NULL is a non-null sentinel, so putOpt keeps the key and the body holds
			// filename: null.
			data.putOpt(KEY_FILENAME, JSONObject.NULL);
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
		String request = "default_upload_consumer_photo_request";
		
		// Empty filters hash the fixed default string; otherwise the map's hash code in decimal is
		// hashed with SHA-256.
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
			// NO_WRAP keeps the Base64 output free of line breaks.
			digest = Base64.encodeToString(digestBytes, Base64.NO_WRAP);
			
		}
		catch(NullPointerException | NoSuchAlgorithmException | UnsupportedEncodingException e)
		{
			// On failure the unhashed request string is returned instead.
			e.printStackTrace();
		}
		
		return digest;
	}
}
