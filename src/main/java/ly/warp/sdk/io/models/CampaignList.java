package ly.warp.sdk.io.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An {@link ArrayList} of {@link Campaign}, read from an inbox answer.
 */
public class CampaignList extends ArrayList<Campaign> {

    /**
     * Fixed so lists written with java.io serialization can still be read after this class
     * changes.
     */
    private static final long serialVersionUID = 5129871143562247803L;

    /**
     * JSON keys.
     */
    private static final String JSON_KEY_CONTEXT = "context";
    private static final String JSON_KEY_MAPP = "MAPP_CAMPAIGNING";
    private static final String JSON_KEY_MAPP_VALUE = "campaigns";

    /**
     * @see CampaignList#getRequestSignature()
     */
    private String mRequestSignature = "";

    /**
     * Default constructor.
     */
    public CampaignList() {

    }

    /**
     * Private constructor. To create an object, use one of the public
     * constructors.
     *
     * @param requestSignature
     */
    private CampaignList(final String requestSignature) {
        this.mRequestSignature = requestSignature;
    }

    /**
     * Constructor from {@link JSONObject}.
     *
     * @param jsonObject the whole inbox answer (not null)
     * @param requestSignature
     */
    public CampaignList(final JSONObject jsonObject, final String requestSignature) {

        // The signature is set before parsing, so it is kept even when the answer has no
        // campaigns.
        this(requestSignature);

        // optJSONObject gives null both for a missing key and for a value that is not an object,
        // so either ends parsing with an empty list.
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
            // The length is read once; the array is not changed inside the loop.
            for (int i = 0, len = resultArray.length(); i < len; i++) {
                // A non-object element is passed on as null and gives an empty Campaign.
                this.add(new Campaign(resultArray.optJSONObject(i)));
            }
        }

    }

    /**
     * @return The signature of the request that generated this object.
     */
    public String getRequestSignature() {
        // Empty for a list made with the default constructor.
        return this.mRequestSignature;
    }

}
