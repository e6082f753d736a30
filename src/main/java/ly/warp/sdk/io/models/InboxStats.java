/*
 * Reads three inbox counters from a JSON response and keeps them as ints. toJSONObject, toString
 * and toHumanReadableString write them back out under the same keys they were read from.
 */
package ly.warp.sdk.io.models;

import ly.warp.sdk.utils.WarpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class InboxStats {

	private static final String UNREAD_COUNT = "unread";
	private static final String NEW_COUNT = "new";
	private static final String TOTAL_COUNT = "count";

	private int totalCount;
	private int newCount;
	private int unreadCount;

	public InboxStats(String jsonString) throws JSONException {
		this(new JSONObject(jsonString));
	}

	/**
	 * jsonObject must be non-null, because a null argument throws NullPointerException, which the
	 * JSONException handler does not catch.
	 */
	public InboxStats(JSONObject jsonObject) {

		JSONObject stats = null;

		try {
			// getJSONObject throws when "context" or "MAPP_OFFER" is missing or is not an object.
			// In that case the warning is logged, stats stays null, and all three counts remain 0.
			stats = jsonObject.getJSONObject("context").getJSONObject("MAPP_OFFER");
		} catch (JSONException e) {
			WarpUtils.warn("Exception on parsing Inbox Status JSON", e);
		}

		totalCount = 0;
		newCount = 0;
		unreadCount = 0;

		if (stats != null) {

			// A present but non-numeric value still yields 0 from optInt, so {"count":"abc"} gives
			// totalCount 0.
			if (stats.has(TOTAL_COUNT)) {
				totalCount = stats.optInt(TOTAL_COUNT);
			}
			if (stats.has(NEW_COUNT)) {
				newCount = stats.optInt(NEW_COUNT);
			}
			if (stats.has(UNREAD_COUNT)) {
				unreadCount = stats.optInt(UNREAD_COUNT);
			}
		}

	}

	public JSONObject toJSONObject() {

		final JSONObject inboxStats = new JSONObject();

		try {
			inboxStats.putOpt(TOTAL_COUNT, totalCount);
			inboxStats.putOpt(NEW_COUNT, newCount);
			inboxStats.putOpt(UNREAD_COUNT, unreadCount);
		} catch (final JSONException e) {
		}

		return inboxStats;
	}

	@Override
	public String toString() {
		return toJSONObject().toString();
	}

	/**
	 * Returns null if indenting the JSON throws JSONException.
	 */
	public String toHumanReadableString() {
		String inboxStats = null;

		try {
			inboxStats = toJSONObject().toString(2);
		} catch (final JSONException e) {
		}

		return inboxStats;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public int getNewCount() {
		return newCount;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

}
