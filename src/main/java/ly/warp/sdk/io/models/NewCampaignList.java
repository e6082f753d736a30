package ly.warp.sdk.io.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An {@link ArrayList} of {@link NewCampaign}.
 *
 */
public class NewCampaignList extends ArrayList<NewCampaign> {

	private static final long serialVersionUID = -188843583823948267L;

	/**
	 * JSON keys.
	 */
	private static final String JSON_KEY_CONTEXT = "context";
	private static final String JSON_KEY_MAPP = "MAPP_CAMPAIGNING";
	private static final String JSON_KEY_MAPP_VALUE = "campaigns";

	/**
	 * @see NewCampaignList#getRequestSignature()
	 */
	private String mRequestSignature = "";

	/**
	 * Default constructor.
	 */
	public NewCampaignList() {

	}

	/**
	 * Private constructor. To create an object, use one of the public
	 * constructors.
	 *
	 * @param requestSignature
	 */
	private NewCampaignList(final String requestSignature) {
		this.mRequestSignature = requestSignature;
	}

	/**
	 * Constructor from {@link JSONObject}.
	 *
	 * @param jsonObject
	 * @param requestSignature
	 */
	public NewCampaignList(final JSONObject jsonObject, final String requestSignature) {

		// The signature is set before parsing, so it is kept even when the response has no
		// campaigns.
		this(requestSignature);

		// A null jsonObject throws NullPointerException here; there is no null check as in
		// PointsList.
		final JSONObject contextObj = jsonObject.optJSONObject(JSON_KEY_CONTEXT);
		if (contextObj == null) {
			return;
		}

		final JSONObject mappObj = contextObj.optJSONObject(JSON_KEY_MAPP);
		if (mappObj == null) {
			return;
		}

		// Campaigns sit at context.MAPP_CAMPAIGNING.campaigns; any missing level leaves the list
		// empty.
		final JSONArray resultArray = mappObj.optJSONArray(JSON_KEY_MAPP_VALUE);
		if (resultArray != null) {
			for (int i = 0, len = resultArray.length(); i < len; i++) {
				// optJSONObject gives null for a non-object element, and the NewCampaign
				// constructor then throws NullPointerException.
				this.add(new NewCampaign(resultArray.optJSONObject(i)));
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
