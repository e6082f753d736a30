/*
 * Holds one merchant category and converts it between a JSON object, an Android Parcel, Java
 * serialization and JSON output, in the same pattern as Merchant. The JSON constructor reads seven
 * keys with opt* readers, except fields, which is reparsed from its text. As a result, both an
 * embedded array and a string holding an array end up as a JSONArray. The Parcel pair and the
 * writeObject and readObject pair each have to agree on order, and both carry the two JSONArray
 * fields as text through JsonModel.
 */
package ly.warp.sdk.io.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A minimal merchant category model
 */
public class MerchantCategory implements Parcelable, Serializable {

    private static final long serialVersionUID = -4754964462459705285L;

    // JSON keys
    private static final String UUID = "uuid";
    private static final String ADMIN_NAME = "admin_name";
    private static final String PARENT = "parent";
    private static final String FIELDS = "fields";
    private static final String CHILDREN = "children";
    private static final String COUNT = "count";
    private static final String NAME = "name";

    /**
     * Android rebuilds categories from a Parcel through this CREATOR; newArray only allocates an
     * array of nulls.
     */
    public static final Parcelable.Creator<MerchantCategory> CREATOR
            = new Parcelable.Creator<MerchantCategory>() {
        public MerchantCategory createFromParcel(Parcel in) {
            return new MerchantCategory(in);
        }

        public MerchantCategory[] newArray(int size) {
            return new MerchantCategory[size];
        }
    };

    private String uuid = "";
    private String admin_name = "";
    private String parent = "";
    // JSONArray is not Serializable, so writeObject writes fields and children as strings.
    private transient JSONArray fields = new JSONArray();
    /**
     * Unlike fields, children can end up null after the JSON constructor, because optJSONArray
     * returns null when the key is absent or holds something other than an array.
     */
    private transient JSONArray children = new JSONArray();
    private int count = 0;
    private String name = "";

    /**
     * A null json keeps the empty defaults. Otherwise every field is overwritten, with an empty
     * string or 0 for missing keys.
     */
    public MerchantCategory(JSONObject json) {
        if (json != null) {
            uuid = json.optString(UUID);
            admin_name = json.optString(ADMIN_NAME);
            parent = json.optString(PARENT);
            // "fields" may arrive as a JSON string, so it is parsed from its text form
            try {
                // A real array also works here, because optString returns its JSON text and that
                // text is reparsed. An absent key gives an empty string, which new JSONArray
                // rejects, so the catch falls back to an empty array. For example,
                // "fields":"[1,2]" gives two elements, and a missing key gives none.
                fields = new JSONArray(json.optString(FIELDS));
            } catch (JSONException e) {
                fields = new JSONArray();
            }
            children = json.optJSONArray(CHILDREN);
            count = json.optInt(COUNT);
            name = json.optString(NAME);
        }
    }

    @SuppressWarnings({"CheckStyle", "RedundantThrows"})
    public MerchantCategory(String jsonString) throws JSONException {
        this(new JSONObject(jsonString));
    }

    /**
     * Must read in the same order writeToParcel writes.
     */
    public MerchantCategory(Parcel in) {
        // count is read fourth, as an int, between parent and name. This follows writeToParcel
        // rather than the order in which the fields are declared.
        uuid = in.readString();
        admin_name = in.readString();
        parent = in.readString();
        count = in.readInt();
        name = in.readString();
        fields = JsonModel.parseJson(in.readString());
        children = JsonModel.parseJson(in.readString());
    }

    @SuppressWarnings("UnusedDeclaration")
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uuid);
        out.writeString(admin_name);
        out.writeString(parent);
        out.writeInt(count);
        out.writeString(name);
        out.writeString(JsonModel.jsonString(fields));
        out.writeString(JsonModel.jsonString(children));
    }

    /**
     * defaultWriteObject stores uuid, admin_name, parent, count and name; the two arrays follow as
     * strings, fields first.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(JsonModel.jsonString(fields));
        out.writeObject(JsonModel.jsonString(children));
    }

    /**
     * Field initializers do not run during deserialization, so both arrays stay null until these
     * two reads, which have to follow the order writeObject used.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        fields = JsonModel.parseJson((String) in.readObject());
        children = JsonModel.parseJson((String) in.readObject());
    }

    /**
     * putOpt skips null values, so a null children is left out of the result. count is always
     * present because it is boxed from an int.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt(UUID, uuid);
            jsonObject.putOpt(ADMIN_NAME, admin_name);
            jsonObject.putOpt(PARENT, parent);
            jsonObject.putOpt(FIELDS, fields);
            jsonObject.putOpt(CHILDREN, children);
            jsonObject.putOpt(COUNT, count);
            jsonObject.putOpt(NAME, name);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        return toJSONObject() != null ? toJSONObject().toString() : null;
    }

    /**
     * Returns null when toString(2) throws, after logging a warning through WarpUtils.
     */
    public String toHumanReadableString() {
        String string = null;
        try {
            string = toJSONObject().toString(2); // Prettyfied JSON
        } catch (JSONException e) {
            WarpUtils.warn("Failed converting MerchantCategory JSON object to String", e);
        }
        return string;
    }

    public String getUuid() {
        return uuid;
    }

    public String getAdminName() {
        return admin_name;
    }

    public String getParent() {
        return parent;
    }

    /**
     * Returns the stored array itself. After the JSON constructor it is never null, only empty at
     * worst.
     */
    public JSONArray getFields() {
        return fields;
    }

    /**
     * Returns the stored array itself, which can be null after the JSON constructor.
     */
    public JSONArray getChildren() {
        return children;
    }

    public int getCount() {
        return count;
    }

    public String getName() {
        return name;
    }
}
