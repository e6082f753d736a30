/*
 * Builds the body of an OAuth authorization-code token request from a JSON object supplied through
 * setAuthorizeData, plus a signature for it. toJson fixes grant_type to authorization_code and
 * reads code from the supplied data. It derives scope and redirect_uri from WarplyProperty
 * settings for the SDK context. It takes client_id and client_secret from the top level of the
 * data, or from its nested message object when setIsRegister(true) was called. Equality, hash code
 * and signature depend only on the filters map, never on the authorization data, and the cache
 * interval is kept non-negative.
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
 * This support class is used as request-object for all oauth actions calls.<br>
 */
public class WarplyTokenAuthorizeRequest
{
	
	//------------------------------------------------------------------------------------
	// Constants. Keys.
	//------------------------------------------------------------------------------------
	private final String KEY_GRANT_TYPE = "grant_type";
	private final String KEY_CODE = "code";
	private final String KEY_CLIENT_ID = "client_id";
	private final String KEY_CLIENT_SECRET = "client_secret";
	private final String KEY_SCOPE = "scope";
	private final String KEY_REDIRECT_URI = "redirect_uri";
	
	
	//------------------------------------------------------------------------------------
	// Properties
	//------------------------------------------------------------------------------------
	private long mCacheUpdateInterval = 0;
	/**
	 * Source of code, client_id and client_secret in toJson; optString gives an empty string for
	 * any missing key.
	 */
	private JSONObject mAuthorizeData = new JSONObject();
	/**
	 * Chooses where toJson reads the client credentials from.
	 */
	private boolean mIsRegister = false;
	private HashMap<String, String> mFilters;
	
	
	//------------------------------------------------------------------------------------
	// Constructors
	//------------------------------------------------------------------------------------
	public WarplyTokenAuthorizeRequest()
	{
		super();
		mFilters = new HashMap<String, String>();
	}

	public WarplyTokenAuthorizeRequest(WarplyTokenAuthorizeRequest request)
	{
		if (request != null)
		{
			// The copy shares the source's filters map, so an entry added through one shows in
			// both; the authorization data and register flag are not carried over.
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
		if (o instanceof WarplyTokenAuthorizeRequest)
		{
			WarplyTokenAuthorizeRequest r = (WarplyTokenAuthorizeRequest) o;
			// The authorization data is not compared, so two requests with different codes but
			// equal filters count as equal.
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
	public WarplyTokenAuthorizeRequest setAuthorizeData(JSONObject authorizeData)
	{
		// Held by reference, so later changes to the same object appear in the next toJson.
		mAuthorizeData = authorizeData;
		return this;
	}
	
	public WarplyTokenAuthorizeRequest setIsRegister(boolean isRegister)
	{
		mIsRegister = isRegister;
		return this;
	}
	
	public long getCacheUpdateInterval()
	{
		return mCacheUpdateInterval;
	}
	
	public WarplyTokenAuthorizeRequest setCacheUpdateInterval(long cacheUpdateInterval)
	{
		mCacheUpdateInterval = cacheUpdateInterval;
		// Negative input is clamped, e.g. -5 becomes 0, which turns caching off.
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
	
	public WarplyTokenAuthorizeRequest setUseCache(boolean isUseCache)
	{
		if(isUseCache)
		{
			// A positive interval already set is kept; a zero one becomes the default 600000.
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
			data.putOpt(KEY_GRANT_TYPE, "authorization_code");
			// A null data object sends an empty code rather than leaving the key out.
			data.putOpt(KEY_CODE, mAuthorizeData != null ? mAuthorizeData.optString(KEY_CODE) : "");
			// Scope is the configured login type, then a space, then app_id, so a login type L
			// gives "L app_id".
			data.putOpt(KEY_SCOPE, WarplyProperty.getLoginType(Warply.getWarplyContext()) + " app_id");
			// The redirect URI is the configured base URL with /oauth/authorized appended.
			data.putOpt(KEY_REDIRECT_URI, WarplyProperty.getBaseUrl(Warply.getWarplyContext()) + "/oauth/authorized");
			
			if (mIsRegister)
			{
				// In register mode the credentials sit inside a nested message object; if it is
				// absent, both fields are sent as empty strings.
				JSONObject message = mAuthorizeData.optJSONObject("message");
				data.putOpt(KEY_CLIENT_ID, message != null ? message.optString(KEY_CLIENT_ID) : "");
				data.putOpt(KEY_CLIENT_SECRET, message != null ? message.optString(KEY_CLIENT_SECRET) : "");
			}
			else
			{
				// Otherwise both credentials are read from the top level of the same data.
				data.putOpt(KEY_CLIENT_ID, mAuthorizeData != null ? mAuthorizeData.optString(KEY_CLIENT_ID) : "");
				data.putOpt(KEY_CLIENT_SECRET, mAuthorizeData != null ? mAuthorizeData.optString(KEY_CLIENT_SECRET) : "");
			}
			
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
		String request = "default_login_request";
		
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
			digest = Base64.encodeToString(digestBytes, Base64.NO_WRAP);
			
		}
		catch(NullPointerException | NoSuchAlgorithmException | UnsupportedEncodingException e)
		{
			// On failure the unhashed request string is returned instead of a digest.
			e.printStackTrace();
		}
		
		return digest;
	}
}
