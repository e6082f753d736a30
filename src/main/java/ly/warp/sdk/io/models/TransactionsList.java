package ly.warp.sdk.io.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransactionsList extends ArrayList<Transaction> {

	private static final long serialVersionUID = -188843583823948267L;

	/**
	 * JSON keys.
	 */
	private static final String JSON_KEY_RESULT = "result";

	/**
	 * @see TransactionsList#getRequestSignature()
	 */
	private String mRequestSignature = "";

	/**
	 * Default constructor.
	 */
	public TransactionsList() {

	}

	/**
	 * Private constructor. To create an object, use one of the public
	 * constructors.
	 *
	 * @param requestSignature
	 */
	private TransactionsList(final String requestSignature) {

		this.mRequestSignature = requestSignature;

	};

	/**
	 * Constructor from {@link JSONObject}.
	 *
	 * @param jsonObject
	 * @param requestSignature
	 */
	public TransactionsList(final JSONObject jsonObject, final String requestSignature) {

		this(requestSignature);

		// A null object gives an empty list that still carries the signature.
		if (jsonObject == null) {
			return;
		}

		// Transactions are read from the top-level "result" array.
		final JSONArray resultArray = jsonObject.optJSONArray(JSON_KEY_RESULT);
		if (resultArray != null) {
			for (int i = 0, len = resultArray.length(); i < len; i++) {
				this.add(new Transaction(resultArray.optJSONObject(i)));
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
