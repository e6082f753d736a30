/*
 * Builds the fixed body that asks for the consumer's points history, nested under consumer_data,
 * and gives cache settings and a key string. No method fills the filter map. Every instance made
 * with the default constructor therefore compares equal to every other, and getSignature hashes
 * the fixed default string.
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

public class WarplyPointHistoryRequest {

	private final String KEY_MAPP = "consumer_data";
	private final String KEY_ACTION = "action";
	private final String KEY_ACTION_VALUE = "get_points_history";

	private long mCacheUpdateInterval = 0L;

	private HashMap<String, String> mFilters;

	public WarplyPointHistoryRequest() {
		mFilters = new HashMap<String, String>();
	}

	/**
	 * Shares the source's filter map rather than copying it. A null source leaves mFilters null.
	 */
	public WarplyPointHistoryRequest(
			WarplyPointHistoryRequest pointHistoryRequest) {
		if (pointHistoryRequest != null) {
			mFilters = pointHistoryRequest.mFilters;
			mCacheUpdateInterval = pointHistoryRequest.mCacheUpdateInterval;
		}
	}

	@Override
	public boolean equals(Object o) {
		boolean equals = false;
		if (o instanceof WarplyPointHistoryRequest) {
			WarplyPointHistoryRequest pointHistoryRequest = (WarplyPointHistoryRequest) o;
			// True when the maps are the same object, which includes both being null, or when they
			// are equal by content.
			if (pointHistoryRequest == this
					|| mFilters == pointHistoryRequest.mFilters
					|| (mFilters != null && mFilters
							.equals(pointHistoryRequest.mFilters))) {
				equals = true;
			}
		}
		return equals;
	}

	@Override
	public int hashCode() {
		return mFilters.hashCode();
	}

	public long getCacheUpdateInterval() {
		return mCacheUpdateInterval;
	}

	public WarplyPointHistoryRequest setCacheUpdateInterval(long value) {
		mCacheUpdateInterval = value;
		// A negative interval is stored as zero, which turns caching off.
		if (mCacheUpdateInterval < 0) {
			mCacheUpdateInterval = 0;
		}
		return this;
	}

	public boolean isUseCache() {
		return mCacheUpdateInterval > 0;
	}

	public WarplyPointHistoryRequest setUseCache(boolean value) {
		// Turning caching on keeps a positive interval and otherwise sets 10 * 60 * 1000 = 600000.
		// Turning it off sets zero.
		if (value) {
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
			// The body is always {consumer_data:{action:get_points_history}}; no field of this
			// object enters it.
			JSONObject mappJsonObject = new JSONObject();
			mappJsonObject.putOpt(KEY_ACTION, KEY_ACTION_VALUE);

			jsonObject.putOpt(KEY_MAPP, mappJsonObject);
		} catch (JSONException e) {
			if (WarpConstants.DEBUG)
				e.printStackTrace();
		}

		return jsonObject;
	}

	public String getSignature() {
		String initialValue = "default_point_history_request";
		// With an empty or null map the fixed string is used, which is the case for every
		// default-constructed instance.
		if (mFilters != null && mFilters.size() > 0) {
			initialValue = String.valueOf(mFilters.hashCode());
		}
		try {
			// SHA-256 over the UTF-8 bytes, Base64-encoded without line breaks, gives a
			// 44-character key. If hashing throws, the unhashed string is returned.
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
