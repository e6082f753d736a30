package ly.warp.sdk.io.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagsCategoriesList extends ArrayList<TagCategory> {

	private static final long serialVersionUID = -188843583823948267L;

	/**
	 * JSON keys.
	 */
	private static final String JSON_KEY_CONTEXT = "context";
	private static final String JSON_KEY_MAPP = "USER_TAGGING_MA";
	private static final String JSON_KEY_RESULT = "result";

	/**
	 * @see TagsCategoriesList#getRequestSignature()
	 */
	private String mRequestSignature = "";

	/**
	 * Default constructor.
	 */
	public TagsCategoriesList() {

	}

	/**
	 * Private constructor. To create an object, use one of the public
	 * constructors.
	 *
	 * @param requestSignature
	 */
	private TagsCategoriesList(final String requestSignature) {

		this.mRequestSignature = requestSignature;

	};

	/**
	 * Constructor from {@link JSONObject}.
	 *
	 * @param jsonObject
	 * @param requestSignature
	 */
	public TagsCategoriesList(final JSONObject jsonObject, final String requestSignature) {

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

		// Categories sit at context.USER_TAGGING_MA.result, the same path TagsList reads from.
		final JSONArray resultArray = mappObj.optJSONArray(JSON_KEY_RESULT);
		if (resultArray != null) {
			for (int i = 0, len = resultArray.length(); i < len; i++) {
				// A non-object element becomes a TagCategory holding only default values, because
				// its constructor accepts null.
				this.add(new TagCategory(resultArray.optJSONObject(i)));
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
