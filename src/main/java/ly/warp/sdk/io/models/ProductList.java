package ly.warp.sdk.io.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An {@link ArrayList} of {@link Product}.
 *
 */
public class ProductList extends ArrayList<Product> {

	private static final long serialVersionUID = -188843583823948267L;

	/**
	 * JSON keys.
	 */
	private static final String JSON_KEY_CONTEXT = "context";
	private static final String JSON_KEY_MAPP = "MAPP_PRODUCTS";
	private static final String JSON_KEY_RESULT = "result";

	/**
	 * @see ProductList#getRequestSignature()
	 */
	private String mRequestSignature = "";

	/**
	 * Default constructor.
	 */
	public ProductList() {

	}

	/**
	 * Private constructor. To create an object, use one of the public
	 * constructors.
	 *
	 * @param requestSignature
	 */
	private ProductList(final String requestSignature) {

		this.mRequestSignature = requestSignature;

	};

	/**
	 * Constructor from {@link JSONObject}.
	 *
	 * @param jsonObject
	 * @param requestSignature
	 */
	public ProductList(final JSONObject jsonObject, final String requestSignature) {

		// The signature is set before parsing, so it is kept even when nothing is found.
		this(requestSignature);

		// A null jsonObject throws NullPointerException here; there is no null check.
		final JSONObject contextObj = jsonObject.optJSONObject(JSON_KEY_CONTEXT);
		if (contextObj == null) {
			return;
		}

		final JSONObject mappObj = contextObj.optJSONObject(JSON_KEY_MAPP);
		if (mappObj == null) {
			return;
		}

		// Products sit at context.MAPP_PRODUCTS.result; any missing level leaves the list empty.
		final JSONArray resultArray = mappObj.optJSONArray(JSON_KEY_RESULT);
		if (resultArray != null) {
			for (int i = 0, len = resultArray.length(); i < len; i++) {
				this.add(new Product(resultArray.optJSONObject(i)));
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
