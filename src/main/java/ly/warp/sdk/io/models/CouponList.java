/*
 * Collects Coupon models from a JSON response. The public two-argument constructor records the
 * request signature through the private constructor, then wraps each element of the "result" array
 * in a Coupon. A null object or a missing array leaves the list empty.
 */
package ly.warp.sdk.io.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CouponList extends ArrayList<Coupon> {

	private static final String JSON_KEY_RESULT = "result";
	private static final long serialVersionUID = -188843583823948267L;
	private String mRequestSignature = "";

	public CouponList() {

	}

	private CouponList(String requestSignature) {
		mRequestSignature = requestSignature;
	}

	public CouponList(JSONObject jsonObject, String requestSignature) {
		this(requestSignature);
		if (jsonObject == null) {
			return;
		}
		JSONArray resultArray = jsonObject.optJSONArray(JSON_KEY_RESULT);

		if (resultArray != null) {
			final int length = resultArray.length();
			for (int i = 0; i < length; ++i) {
				// optJSONObject yields null for a non-object element, and that null is still
				// passed to Coupon.
				JSONObject coupon = resultArray.optJSONObject(i);
				add(new Coupon(coupon));

			}
		}
	}
	
	public String getRequestSignature() {
		return mRequestSignature;
	}

}
