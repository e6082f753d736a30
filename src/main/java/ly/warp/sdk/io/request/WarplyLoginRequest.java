/*
 * Holds the id and password for a login and builds the JSON body sent with them, adding the web id
 * and app UUID read from the shared Warply context. Callers chain setId and setPassword, then call
 * toJson. The cache settings and getSignature give a cache interval and a key string. Equality,
 * hashCode and the signature read only the filter map, and no method here adds entries to it, so
 * the id and password never affect them.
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
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class WarplyLoginRequest {

	private final String KEY_ID = "id";
	private final String KEY_PASSWORD = "password";
	private final String KEY_WEB_ID = "web_id";
	private final String KEY_APP_UUID = "app_uuid";

	/**
	 * Cache refresh interval. Zero means caching is off, and the setters clamp negative values to
	 * zero.
	 */
	private long mCacheUpdateInterval = 0L;

	private String mId = "";
	private String mPassword = "";

	private HashMap<String, String> mFilters;

	public WarplyLoginRequest() {
		mFilters = new HashMap<String, String>();
	}

	/**
	 * Shares the source's filter map rather than copying it, so a change to one map shows in both.
	 * The id and password are not copied, and a null source leaves mFilters null.
	 */
	public WarplyLoginRequest(WarplyLoginRequest request) {
		if (request != null) {
			mFilters = request.mFilters;
			mCacheUpdateInterval = request.mCacheUpdateInterval;
		}
	}

	@Override
	public boolean equals(Object o) {
		boolean equals = false;
		if (o instanceof WarplyLoginRequest) {
			WarplyLoginRequest other = (WarplyLoginRequest) o;
			// True when the maps are the same object, which includes both being null, or when they
			// are equal by content.
			if (other == this || mFilters == other.mFilters
					|| (mFilters != null && mFilters
							.equals(other.mFilters))) {
				equals = true;
			}
		}
		return equals;
	}

	@Override
	public int hashCode() {
		return mFilters.hashCode();
	}

	public WarplyLoginRequest setId(String id) {
		mId = id;
		return this;
	}

	public WarplyLoginRequest setPassword(String password) {
		mPassword = password;
		return this;
	}

	public long getCacheUpdateInterval() {
		return mCacheUpdateInterval;
	}

	public WarplyLoginRequest setCacheUpdateInterval(long value) {
		mCacheUpdateInterval = value;
		if (mCacheUpdateInterval < 0) {
			mCacheUpdateInterval = 0;
		}
		return this;
	}

	public boolean isUseCache() {
		return mCacheUpdateInterval > 0;
	}

	public WarplyLoginRequest setUseCache(boolean value) {
		if (value) {
			// Turning caching on keeps a positive interval as it is and otherwise sets 10 * 60 *
			// 1000 = 600000. Turning it off sets zero.
			mCacheUpdateInterval = (mCacheUpdateInterval <= 0) ? (10 * 60 * 1000)
					: mCacheUpdateInterval;
		} else {
			mCacheUpdateInterval = 0;
		}
		return this;
	}

	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();

		try {
			// A null or empty id or password is sent as an empty string, so both keys are always
			// present.
			jsonObject.putOpt(KEY_ID, TextUtils.isEmpty(mId) ? "" : mId);
			jsonObject.putOpt(KEY_PASSWORD, TextUtils.isEmpty(mPassword) ? ""
					: mPassword);
			// putOpt skips a null value, so web_id or app_uuid is left out when its lookup returns
			// null.
			jsonObject.putOpt(KEY_WEB_ID,
					WarpUtils.getWebId(Warply.getWarplyContext()));
			jsonObject.putOpt(KEY_APP_UUID,
					WarplyProperty.getAppUuid(Warply.getWarplyContext()));
		} catch (JSONException e) {
			if (WarpConstants.DEBUG)
				e.printStackTrace();
		}

		return jsonObject;
	}

	public String getSignature() {
		String initialValue = "default_login_request";
		// With an empty or null map the fixed string is hashed. Otherwise the decimal text of the
		// map's hashCode is hashed.
		if (mFilters != null && mFilters.size() > 0) {
			initialValue = String.valueOf(mFilters.hashCode());
		}
		try {
			// The SHA-256 digest of the UTF-8 bytes, Base64-encoded without line breaks, is a
			// 44-character string. If hashing throws, the unhashed string is returned.
			initialValue = Base64.encodeToString(MessageDigest.getInstance(
					"SHA-256").digest(initialValue.getBytes("UTF-8")),
					Base64.NO_WRAP);
		} catch (NullPointerException | NoSuchAlgorithmException
				| UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return initialValue;
	}
}
