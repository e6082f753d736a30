/*
 * Builds the JSON body that asks for the merchant category list in one language, and gives a key
 * string and cache settings for the request. The language starts from WarplyProperty's setting for
 * the shared Warply context when the object is created. setLanguage overrides it and also records
 * it in the filter map, which equals, hashCode and getSignature read. Two requests that keep their
 * starting language therefore compare equal and get the same signature, even if that starting
 * language differed.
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

public class WarplyMerchantCategoriesRequest {

	private final String KEY_ACTION = "action";
	private final String KEY_ACTION_VALUE = "retrieve_categories";
	private final String KEY_LANGUAGE = "language";

	private long mCacheUpdateInterval = 0L;

	/**
	 * Read once at construction, so an existing request keeps the language it started with.
	 */
	private String mLanguage = WarplyProperty
			.getLanguage(Warply.getWarplyContext());

	/**
	 * Never reassigned, so every instance has its own non-null map, and the copy constructor can
	 * putAll into it.
	 */
	private HashMap<String, String> mFilters = new HashMap<String, String>();

	public WarplyMerchantCategoriesRequest() {
	}

	/**
	 * Copies the other request's language and filters; the copy keeps its own filter map.
	 */
	public WarplyMerchantCategoriesRequest(
			WarplyMerchantCategoriesRequest categoriesRequest) {
		// A null source keeps the defaults: the current property language, an empty filter map and
		// no caching.
		if (categoriesRequest != null) {
			mLanguage = categoriesRequest.mLanguage;
			mFilters.putAll(categoriesRequest.mFilters);
			mCacheUpdateInterval = categoriesRequest.mCacheUpdateInterval;
		}
	}

	@Override
	public boolean equals(Object o) {
		boolean equals = false;
		if (o instanceof WarplyMerchantCategoriesRequest) {
			WarplyMerchantCategoriesRequest categoriesRequest = (WarplyMerchantCategoriesRequest) o;
			// Only the filter map counts; setLanguage puts the language in it.
			if (categoriesRequest == this
					|| mFilters == categoriesRequest.mFilters
					|| (mFilters != null && mFilters
							.equals(categoriesRequest.mFilters))) {
				equals = true;
			}
		}
		return equals;
	}

	@Override
	public int hashCode() {
		return mFilters.hashCode();
	}

	public WarplyMerchantCategoriesRequest setLanguage(String language) {
		mLanguage = language;
		// A null language is stored as a null map value, and toJson then leaves the language key
		// out, because putOpt skips null values.
		mFilters.put(KEY_LANGUAGE, language);
		return this;
	}

	public long getCacheUpdateInterval() {
		return mCacheUpdateInterval;
	}

	public WarplyMerchantCategoriesRequest setCacheUpdateInterval(long value) {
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

	public WarplyMerchantCategoriesRequest setUseCache(boolean value) {
		if (value) {
			// Turning caching on keeps a positive interval and otherwise sets 10 * 60 * 1000 =
			// 600000. Turning it off sets zero.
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
			// The action is always retrieve_categories; only the language varies.
			jsonObject.putOpt(KEY_ACTION, KEY_ACTION_VALUE);
			jsonObject.putOpt(KEY_LANGUAGE, mLanguage);
		} catch (JSONException e) {
			if (WarpConstants.DEBUG)
				e.printStackTrace();
		}

		return jsonObject;
	}

	public String getSignature() {
		// A request in the default language hashes this fixed string. If hashing fails the raw
		// string is returned.
		String initialValue = "default_shopcategories_request";
		if (mFilters != null && mFilters.size() > 0) {
			// For example, after setLanguage("en") the map holds one entry, so the decimal text of
			// its hashCode is hashed instead of the fixed string.
			initialValue = String.valueOf(mFilters.hashCode());
		}
		try {
			// SHA-256 over the UTF-8 bytes, Base64-encoded without line breaks, gives a
			// 44-character key.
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
