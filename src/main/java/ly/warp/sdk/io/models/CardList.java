package ly.warp.sdk.io.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Model Class to wrap multiple {@link Card}s
 */
public class CardList extends ArrayList<Card> {
    /**
     * "result"
     */
    private static final String JSON_KEY_RESULT = "result";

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
    public CardList() {
        // Empty list with an empty request signature.
        super();
    }

    /**
     * Main constructor passing in the request signature
     *
     * @param pSignature the request's signature
     */
    private CardList(String pSignature) {
        // Private because a signature alone builds an empty list; the public JSON constructor goes
        // through it first.
        mRequestSignature = pSignature;
    }

    /**
     * Creates the list of {@link Card}s from the JSON object of the request.
     *
     * @param pJson      the JSON object sent-by/received from the server
     * @param pSignature the signature by which the request is identified
     */
    public CardList(JSONObject pJson, String pSignature) {
        this(pSignature);

        // Null JSON or a missing or non-array "result" both give an empty list that still carries
        // the signature.
        if (pJson == null) {
            return;
        }

        JSONArray jsonCards = pJson.optJSONArray(JSON_KEY_RESULT);

        // No cards
        if (jsonCards == null) {
            return;
        }

        final int length = jsonCards.length();

        // Populate the list
        for (int i = 0; i < length; i++) {
            // A non-object array element gives null here, which becomes a Card with all default
            // values. List size therefore always equals the array length.
            this.add(new Card(jsonCards.optJSONObject(i)));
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
