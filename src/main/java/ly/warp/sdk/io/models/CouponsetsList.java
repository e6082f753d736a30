/*
 * Collects Couponset models from a JSON response. After storing the request signature through the
 * private constructor, the public two-argument constructor wraps each element of the "MAPP_COUPON"
 * array in a Couponset. A null object, a missing array or an empty array leaves the list empty.
 */
package ly.warp.sdk.io.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CouponsetsList extends ArrayList<Couponset> {

	private static final String JSON_KEY_COUPON = "MAPP_COUPON";
	private static final long serialVersionUID = -188843583823948267L;
	private String mRequestSignature = "";

	public CouponsetsList() {

	}

	private CouponsetsList(String requestSignature) {
		mRequestSignature = requestSignature;
	}

	public CouponsetsList(JSONObject jsonObject, String requestSignature) {
		this(requestSignature);
		if (jsonObject == null) {
			return;
		}
		JSONArray couponsetArray = jsonObject.optJSONArray(JSON_KEY_COUPON);

		if (couponsetArray != null && couponsetArray.length() > 0) {
			final int couponSetLength = couponsetArray.length();
			// For a non-object element, optJSONObject returns null, and Couponset then keeps its
			// empty and zero defaults for that entry.
			for (int i = 0; i < couponSetLength; ++i) {
				// extract the JSONObject from the array
				JSONObject couponset = couponsetArray.optJSONObject(i);
				// add the extracted couponset to the ArrayList
				add(new Couponset(couponset));

			}
		}
	}
	
	public String getRequestSignature() {
		return mRequestSignature;
	}

}
