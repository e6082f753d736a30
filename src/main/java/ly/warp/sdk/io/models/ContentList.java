package ly.warp.sdk.io.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Model Class to wrap multiple {@link Content}s
 */
public class ContentList extends ArrayList<Content> {
    /**
     * The key name for the native context data payload
     */
    private static final String JSON_KEY_CONTEXT = "context";

    /**
     * The key name for the mAPP data payload
     */
    private static final String JSON_KEY_MAPP = "CONTENT";

    /**
     * Serialization version
     */
    private static final long serialVersionUID = -188843583823948267L;

    /**
     * The signature by which the request is uniquely identified.
     */
    private String mRequestSignature = "";

    // region Constructors

    /**
     * Default Constructor. Useful in cases there are no models to be added.
     */
    @SuppressWarnings("unused")
    public ContentList() {
        // Empty list with an empty request signature.
        super();
    }

    /**
     * Main constructor passing in the request signature
     *
     * @param pSignature the request's signature
     */
    private ContentList(String pSignature) {
        // Private because a signature alone builds an empty list; the public JSON constructor goes
        // through it first.
        mRequestSignature = pSignature;
    }

    /**
     * Creates the list of {@link Content}s from the JSON object of the request.
     *
     * @param pJson      the JSON object sent-by/received from the server
     * @param pSignature the signature by which the request is identified
     */
    public ContentList(JSONObject pJson, String pSignature) {
        this(pSignature);

        // pJson is dereferenced here without a null check. A missing or non-object "context" gives
        // an empty list.
        JSONObject jsonContext = pJson.optJSONObject(JSON_KEY_CONTEXT);

        // No Context?
        if (jsonContext == null) {
            return;
        }

        // Items are read from the "CONTENT" array nested inside "context". A missing or non-array
        // value gives an empty list.
        JSONArray jsonMapp = jsonContext.optJSONArray(JSON_KEY_MAPP);

        // No Mapp data?
        if (jsonMapp == null) {
            return;
        }

        final int length = jsonMapp.length();

        // Populate the list
        for (int i = 0; i < length; i++) {
            // A non-object element is passed on as null. The list size always equals the array
            // length.
            this.add(new Content(jsonMapp.optJSONObject(i)));
        }
    }
    //endregion

    /**
     * Returns the request signature
     * @return {@link String}
     */
    @SuppressWarnings("unused")
    public String getRequestSignature() {
        return mRequestSignature;
    }
}
