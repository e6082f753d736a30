/*
 * Describes a merchant query that takes one of two forms. The first is a plain get_by_parent
 * action. The second is a multilingual search by categories, tags, merchant UUID, default flag,
 * language, and an area given by a center and a distance. Each chained setter stores its value in
 * a field and also writes the value's string form into the filter map. toJson reads the fields,
 * while equals, hashCode and getSignature read only the map. So setting a value equal to its
 * default still changes the signature, and the language read from WarplyProperty at creation
 * counts only after setLanguage is called. The cache interval is kept apart from the map.
 */
package ly.warp.sdk.io.request;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import ly.warp.sdk.Warply;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WarplyMerchantsRequest {

	private final String KEY_ACTION = "action";
	private final String KEY_ACTION_VALUE = "get_by_parent";
	private final String KEY_ACTION_VALUE_MULTILINGUAL = "retrieve_multilingual";
	private final String KEY_ACTIVE = "active";
	private final String KEY_DEFAULT_SHOWN = "default_shown";
	private final String KEY_LANGUAGE = "language";
	private final String KEY_LOCATION = "location";
	private final String KEY_CATEGORIES = "categories";
	private final String KEY_TAGS = "tags";
	private final String KEY_UUID = "uuid";
	private final String KEY_CENTER = "center";
	private final String KEY_DISTANCE = "distance";

	private long mCacheUpdateInterval = 0L;

	/**
	 * Chooses which of the two body shapes toJson builds; only setIsMultilingual changes it.
	 */
	private boolean mIsMultilingual = false;
	private ArrayList<String> mCategories = new ArrayList<String>();
	private boolean mDefaultShown = false;
	private ArrayList<String> mTags = new ArrayList<String>();
	private String mUuid = "";
	private int mDistance = 0;
	/**
	 * Center coordinates in the order given. toJson sends them only together with a non-zero
	 * distance.
	 */
	private ArrayList<Double> mCenter = new ArrayList<Double>();

	private String mLanguage = WarplyProperty
			.getLanguage(Warply.getWarplyContext());

	private HashMap<String, String> mFilters = new HashMap<String, String>();

	public WarplyMerchantsRequest() {
	}

	/**
	 * Copies the other request's query fields and filters; the copy keeps its own filter map.
	 */
	public WarplyMerchantsRequest(WarplyMerchantsRequest shopsRequest) {
		// The list fields are shared with the source rather than copied, while the filter map gets
		// its own copy of the entries.
		if (shopsRequest != null) {
			mIsMultilingual = shopsRequest.mIsMultilingual;
			mCategories = shopsRequest.mCategories;
			mDefaultShown = shopsRequest.mDefaultShown;
			mTags = shopsRequest.mTags;
			mUuid = shopsRequest.mUuid;
			mDistance = shopsRequest.mDistance;
			mCenter = shopsRequest.mCenter;
			mLanguage = shopsRequest.mLanguage;
			mFilters.putAll(shopsRequest.mFilters);
			mCacheUpdateInterval = shopsRequest.mCacheUpdateInterval;
		}
	}

	@Override
	public boolean equals(Object o) {
		boolean equals = false;
		if (o instanceof WarplyMerchantsRequest) {
			WarplyMerchantsRequest shopsRequest = (WarplyMerchantsRequest) o;
			// Equality and hashCode depend only on the filter map, which each setter fills.
			if (shopsRequest == this || mFilters == shopsRequest.mFilters
					|| (mFilters != null && mFilters.equals(shopsRequest.mFilters))) {
				equals = true;
			}
		}
		return equals;
	}

	@Override
	public int hashCode() {
		return mFilters.hashCode();
	}
	
	public WarplyMerchantsRequest setIsMultilingual(boolean isMultilingual){
		mIsMultilingual = isMultilingual;
		// The map records the action string, so switching the flag changes equality and the
		// signature.
		mFilters.put(KEY_ACTION, isMultilingual ? KEY_ACTION_VALUE_MULTILINGUAL : KEY_ACTION_VALUE);
		return this;
	}

	public WarplyMerchantsRequest setCategories(ArrayList<String> categories) {
		mCategories = categories;
		// String.valueOf gives the list's text, such as [a, b], or "null" for a null list, so both
		// the order and the content of the list count.
		mFilters.put(KEY_CATEGORIES, String.valueOf(categories));
		return this;
	}

	public WarplyMerchantsRequest setDefault(boolean value) {
		mDefaultShown = value;
		// Even setDefault(false) adds an entry, so it makes the request differ from one where the
		// method was never called.
		mFilters.put(KEY_DEFAULT_SHOWN, String.valueOf(value));
		return this;
	}
	
	public WarplyMerchantsRequest setCenter(ArrayList<Double> center) {
		mCenter = center;
		// The center is kept in the map as list text, so [1.5, 2.5] and [2.5, 1.5] give different
		// signatures.
		mFilters.put(KEY_CENTER, String.valueOf(center));
		return this;
	}
	
	public WarplyMerchantsRequest setDistance(int distance) {
		mDistance = distance;
		mFilters.put(KEY_DISTANCE, String.valueOf(distance));
		return this;
	}

	public WarplyMerchantsRequest setTags(ArrayList<String> tags) {
		mTags = tags;
		mFilters.put(KEY_TAGS, String.valueOf(tags));
		return this;
	}

	public WarplyMerchantsRequest setMerchantUuid(String uuid) {
		mUuid = uuid;
		// A null uuid is stored as a null map value; toJson then omits the uuid key.
		mFilters.put(KEY_UUID, uuid);
		return this;
	}

	public WarplyMerchantsRequest setLanguage(String language) {
		mLanguage = language;
		mFilters.put(KEY_LANGUAGE, language);
		return this;
	}

	public long getCacheUpdateInterval() {
		return mCacheUpdateInterval;
	}

	public WarplyMerchantsRequest setCacheUpdateInterval(long value) {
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

	public WarplyMerchantsRequest setUseCache(boolean value) {
		if (value) {
			// A positive interval is kept as it is; otherwise 10 * 60 * 1000 = 600000 is set.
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
			// Without the multilingual flag, the body carries only the action, and every other
			// field is left out.
			if(mIsMultilingual){
				jsonObject.putOpt(KEY_ACTION, KEY_ACTION_VALUE_MULTILINGUAL);
				jsonObject.putOpt(KEY_ACTIVE, true);
				jsonObject.putOpt(KEY_CATEGORIES, new JSONArray(mCategories));
				// A false flag is sent as JSON null, so only true appears as a boolean.
				jsonObject.putOpt(KEY_DEFAULT_SHOWN,
						mDefaultShown ? mDefaultShown : JSONObject.NULL);
				jsonObject.putOpt(KEY_LANGUAGE, mLanguage);
				// For example, distance 500 with center [1.5, 2.5] gives location
				// {center:[1.5,2.5], distance:500} and the same two keys again at top level. A
				// zero distance or an empty or null center gives location null.
				if (mDistance != 0 && mCenter != null && mCenter.size() > 0) {
					JSONObject locationJsonObject = new JSONObject();
					locationJsonObject.putOpt(KEY_CENTER, new JSONArray(mCenter));
					locationJsonObject.putOpt(KEY_DISTANCE, mDistance);
					jsonObject.putOpt(KEY_LOCATION, locationJsonObject);
					jsonObject.putOpt(KEY_CENTER, new JSONArray(mCenter));
					jsonObject.putOpt(KEY_DISTANCE, mDistance);
				} else {
					jsonObject.putOpt(KEY_LOCATION, JSONObject.NULL);
				}
				// An empty or null tag list is sent as JSON null rather than as an empty array.
				jsonObject.putOpt(
						KEY_TAGS,
						(mTags != null && mTags.size() > 0) ? new JSONArray(
								mTags) : JSONObject.NULL);
				// The uuid key is left out entirely when the value is null or empty.
				if (!TextUtils.isEmpty(mUuid)){
					jsonObject.putOpt(KEY_UUID, mUuid);
				}
			} else {
				jsonObject.putOpt(KEY_ACTION, KEY_ACTION_VALUE);
			}

		} catch (JSONException e) {
			if (WarpConstants.DEBUG)
				e.printStackTrace();
		}

		return jsonObject;
	}

	public String getSignature() {
		// A request with no setter called hashes this fixed string.
		String initialValue = "default_shops_request";
		if (mFilters != null && mFilters.size() > 0) {
			// Any setter call adds an entry, so the decimal text of the map's hashCode replaces
			// the fixed string.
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
