package ly.warp.sdk.io.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An ArrayList of MerchantCategory entries that also carries the signature of the request it
 * answers.
 */
public class MerchantCategoriesList extends ArrayList<MerchantCategory> {

    private static final long serialVersionUID = -188843583823948267L;

    private static final String JSON_KEY_CONTEXT = "context";
    private static final String JSON_KEY_MAPP = "MAPP_SHOPS";
    private static final String JSON_KEY_RESULT = "result";

    private String mRequestSignature = "";

    /**
     * Creates an empty list
     */
    public MerchantCategoriesList() {
        super();
    }

    private MerchantCategoriesList(String signature) {
        super();
        mRequestSignature = signature;
    }

    /**
     * Creates a list from a JSONObject holding the categories under the
     * "context" / "MAPP_SHOPS" / "result" path.
     *
     * @param json The response JSONObject
     */
    public MerchantCategoriesList(JSONObject json, String signature) {
        // The json argument must not be null. If any level of the context, MAPP_SHOPS, result path
        // is missing, the list stays empty and keeps only the signature.
        this(signature);
        JSONObject jsonContext = json.optJSONObject(JSON_KEY_CONTEXT);
        if (jsonContext == null) return;
        JSONObject jsonMapp = jsonContext.optJSONObject(JSON_KEY_MAPP);
        if (jsonMapp == null) return;
        JSONArray categories = jsonMapp.optJSONArray(JSON_KEY_RESULT);
        if (categories != null) {
            int size = categories.length();
            for (int i = 0; i < size; i++) {
                // An entry that is not an object gives null, which still adds a category holding
                // only default values.
                JSONObject jsonObject = categories.optJSONObject(i);
                MerchantCategory category = new MerchantCategory(jsonObject);
                add(category);
            }
        }
    }

    /**
     * Returns the request signature for a certain MerchantCategoriesList.
     *
     * @return The signature
     */
    public String getRequestSignature() {
        return mRequestSignature;
    }
}
