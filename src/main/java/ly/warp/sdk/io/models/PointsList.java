package ly.warp.sdk.io.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An {@link ArrayList} of {@link PointTransaction}.
 *
 */
public class PointsList extends ArrayList<PointTransaction> {

	private static final long serialVersionUID = -188843583823948267L;

	/**
	 * JSON keys.
	 */
	private static final String JSON_KEY_RESULT = "result";

	/**
	 * @see PointsList#getRequestSignature()
	 */
	private String mRequestSignature = "";

	/**
	 * Default constructor.
	 */
	public PointsList() {

	}

	/**
	 * Private constructor. To create an object, use one of the public
	 * constructors.
	 *
	 * @param requestSignature
	 */
	private PointsList(final String requestSignature) {

		this.mRequestSignature = requestSignature;

	};

	/**
	 * Constructor from {@link JSONObject}.
	 *
	 * @param jsonObject
	 * @param requestSignature
	 */
	public PointsList(final JSONObject jsonObject, final String requestSignature) {

		this(requestSignature);

		// A null object gives an empty list that still carries the signature.
		if (jsonObject == null) {
			return;
		}

		// Transactions are read from the top-level "result" array, not from a "context" wrapper.
		final JSONArray resultArray = jsonObject.optJSONArray(JSON_KEY_RESULT);
		if (resultArray != null) {
			for (int i = 0, len = resultArray.length(); i < len; i++) {
				// A non-object element becomes a PointTransaction holding only default values,
				// because its constructor accepts null.
				this.add(new PointTransaction(resultArray.optJSONObject(i)));
			}
		}

	}

	/**
	 * @return The signature of the request that generated this object.
	 */
	public String getRequestSignature() {
		return this.mRequestSignature;
	}

}
