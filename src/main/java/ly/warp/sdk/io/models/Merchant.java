/*
 * Holds one merchant or shop location and converts it between four forms: a JSON object from a
 * response, an Android Parcel, Java serialization and JSON output. The JSONObject constructor
 * fills every field through the org.json opt* readers. Missing keys therefore become empty
 * strings, 0, false or NaN for coordinates, and null for the six JSON-typed fields. writeToParcel
 * and the Parcel constructor form one pair that must agree on field order, and writeObject and
 * readObject form another; both pairs carry the JSON-typed fields as text through JsonModel.
 * toJSONObject feeds toString and toHumanReadableString, and the getters return fields directly,
 * except img and tags, which are copied into string lists.
 */
package ly.warp.sdk.io.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A generic merchant / shop location model
 */
public class Merchant implements Parcelable, Serializable {

    /**
     * Identifies the Java serialization layout; changing it makes data serialized with the old
     * value fail to read back with an InvalidClassException.
     */
    private static final long serialVersionUID = -4754964462459705285L;

    // JSON keys
    private static final String LAT = "latitude";
    private static final String LON = "longitude";
    private static final String ADDRESS = "address";
    private static final String ID = "id";
    private static final String STORE_ID = "store_id";
    private static final String NAME = "name";
    private static final String LOGO = "logo";
    private static final String WEBSITE = "website";
    private static final String EMAIL = "email";
    private static final String TELEPHONE = "telephone";
    private static final String CATEGORY = "category";
    private static final String DESCRIPTION = "description";
    private static final String SHORT_DESCRIPTION = "short_description";
    private static final String REGION = "region";
    private static final String IMAGE = "image";
    private static final String EXTRA_FIELDS = "extra_fields";
    private static final String ACTIVE = "active";
    private static final String CITY = "city";
    private static final String COUNTRY = "country";
    private static final String POSTAL_CODE = "postal_code";
    private static final String VAT = "vat";
    private static final String UUID = "uuid";
    private static final String CATEGORY_UUID = "category_uuid";
    private static final String CREATED = "created";
    private static final String PARENT = "parent";
    private static final String IMG = "img";
    private static final String IMG_PREVIEW = "img_preview";
    private static final String ADMIN_NAME = "admin_name";
    private static final String SORTING = "sorting";
    private static final String BODY = "body";
    private static final String OWNER_NAME = "owner_name";
    private static final String PREVIEW = "preview";
    private static final String MERCHANT_METADATA = "merchant_metadata";
    private static final String PROMOTED = "promoted";
    private static final String DISTANCE = "distance";
    private static final String DEFAULT_SHOWN = "default_shown";
    private static final String HIDDEN = "hidden";
    private static final String WORKING_HOURS = "working_hours";
    private static final String TAGS = "tags";
    private static final String PRODUCT = "product";

    /**
     * Android uses this static CREATOR to rebuild a Merchant from a Parcel. createFromParcel
     * delegates to the Parcel constructor, and newArray only allocates an array of nulls.
     */
    public static final Parcelable.Creator<Merchant> CREATOR
            = new Parcelable.Creator<Merchant>() {
        public Merchant createFromParcel(Parcel in) {
            return new Merchant(in);
        }

        public Merchant[] newArray(int size) {
            return new Merchant[size];
        }
    };

    /**
     * These defaults survive only when the JSON constructor receives null. With a non-null object
     * every field is overwritten, even for keys that are missing from it.
     */
    private String address = "";
    private String id = "";
    private String store_id = "";
    private String name = "";
    private String logo = "";
    private String website = "";
    private String email = "";
    private String telephone = "";
    private String category = "";
    private String description = "";
    private String short_description = "";
    private String region = "";
    /**
     * Stays 0 only when the object is built from a null JSON object. An absent or non-numeric key
     * gives NaN from optDouble instead.
     */
    private double latitude = 0;
    private double longitude = 0;
    private String image = "";
    // JSONObject and JSONArray are not Serializable, so writeObject writes the JSON-typed fields
    // as strings.
    private transient JSONObject extra_fields = new JSONObject();
    private boolean active;
    private String city = "";
    private String country = "";
    private String postal_code = "";
    private String vat = "";
    private String uuid = "";
    private String category_uuid = "";
    private String created = "";
    private String parent = "";
    private transient JSONArray img = new JSONArray();
    private String img_preview = "";
    private String admin_name = "";
    private int sorting = 0;
    private String body = "";
    private String owner_name = "";
    private String preview = "";
    private transient JSONObject merchant_metadata = new JSONObject();
    private boolean promoted = false;
    private int distance = 0;
    private boolean default_shown = false;
    private boolean hidden = false;
    private transient JSONObject working_hours = new JSONObject();
    private transient JSONArray tags = new JSONArray();
    private transient JSONObject product = new JSONObject();

    /**
     * A null json leaves every default in place instead of throwing. For a present object, each
     * missing key becomes the opt* fallback, and the JSON-typed fields become null rather than
     * empty containers. So getExtraFields, getMerchantMetadata, getWorkingHours and getProduct can
     * return null.
     */
    public Merchant(JSONObject json) {
        if (json != null) {
            address = json.optString(ADDRESS);
            id = json.optString(ID);
            store_id = json.optString(STORE_ID);
            name = json.optString(NAME);
            logo = json.optString(LOGO);
            website = json.optString(WEBSITE);
            email = json.optString(EMAIL);
            telephone = json.optString(TELEPHONE);
            category = json.optString(CATEGORY);
            description = json.optString(DESCRIPTION);
            short_description = json.optString(SHORT_DESCRIPTION);
            region = json.optString(REGION);
            latitude = json.optDouble(LAT);
            longitude = json.optDouble(LON);
            image = json.optString(IMAGE);
            // optJSONObject returns null when the key is absent or holds something other than an
            // object, and that null replaces the empty default.
            extra_fields = json.optJSONObject(EXTRA_FIELDS);
            active = json.optBoolean(ACTIVE);
            city = json.optString(CITY);
            country = json.optString(COUNTRY);
            postal_code = json.optString(POSTAL_CODE);
            vat = json.optString(VAT);
            uuid = json.optString(UUID);
            category_uuid = json.optString(CATEGORY_UUID);
            created = json.optString(CREATED);
            parent = json.optString(PARENT);
            img = json.optJSONArray(IMG);
            img_preview = json.optString(IMG_PREVIEW);
            admin_name = json.optString(ADMIN_NAME);
            // optInt gives 0 for a missing sorting or distance, which is the same value as the
            // field default.
            sorting = json.optInt(SORTING);
            body = json.optString(BODY);
            owner_name = json.optString(OWNER_NAME);
            preview = json.optString(PREVIEW);
            merchant_metadata = json.optJSONObject(MERCHANT_METADATA);
            promoted = json.optBoolean(PROMOTED);
            distance = json.optInt(DISTANCE);
            default_shown = json.optBoolean(DEFAULT_SHOWN);
            hidden = json.optBoolean(HIDDEN);
            working_hours = json.optJSONObject(WORKING_HOURS);
            tags = json.optJSONArray(TAGS);
            product = json.optJSONObject(PRODUCT);
        }
    }

    /**
     * new JSONObject throws JSONException for text that is not a JSON object, so no Merchant is
     * built. Parsed text then follows the same opt* rules as the JSONObject constructor.
     */
    @SuppressWarnings({"CheckStyle", "RedundantThrows"})
    public Merchant(String jsonString) throws JSONException {
        this(new JSONObject(jsonString));
    }

    /**
     * Reads fields in the same order and with the same types that writeToParcel writes them;
     * adding, removing or reordering a field on one side without the other shifts every later
     * value. The JSON-typed fields (extra_fields, img, merchant_metadata, working_hours, tags,
     * product) come last, as strings.
     */
    public Merchant(Parcel in) {
        address = in.readString();
        id = in.readString();
        store_id = in.readString();
        name = in.readString();
        logo = in.readString();
        website = in.readString();
        email = in.readString();
        telephone = in.readString();
        category = in.readString();
        description = in.readString();
        short_description = in.readString();
        region = in.readString();
        // Coordinates travel as raw doubles, so a NaN from a missing JSON key survives the Parcel
        // round trip unchanged.
        latitude = in.readDouble();
        longitude = in.readDouble();
        image = in.readString();
        // Each boolean travels as one byte. writeToParcel writes 1 for true and 0 for false, and
        // any non-zero byte reads back as true.
        active = in.readByte() != 0;
        city = in.readString();
        country = in.readString();
        postal_code = in.readString();
        vat = in.readString();
        uuid = in.readString();
        category_uuid = in.readString();
        created = in.readString();
        parent = in.readString();
        img_preview = in.readString();
        admin_name = in.readString();
        sorting = in.readInt();
        body = in.readString();
        owner_name = in.readString();
        preview = in.readString();
        promoted = in.readByte() != 0;
        distance = in.readInt();
        default_shown = in.readByte() != 0;
        hidden = in.readByte() != 0;
        // Each of these six reads takes one string that writeToParcel produced with
        // JsonModel.jsonString at the same position. Swapping two of them would put, for example,
        // the image array text into extra_fields.
        extra_fields = JsonModel.parseJson(in.readString());
        img = JsonModel.parseJson(in.readString());
        merchant_metadata = JsonModel.parseJson(in.readString());
        working_hours = JsonModel.parseJson(in.readString());
        tags = JsonModel.parseJson(in.readString());
        product = JsonModel.parseJson(in.readString());
    }

    /**
     * No file descriptors are written, only strings, doubles, ints and bytes, so no content flags
     * are reported.
     */
    @SuppressWarnings("UnusedDeclaration")
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(address);
        out.writeString(id);
        out.writeString(store_id);
        out.writeString(name);
        out.writeString(logo);
        out.writeString(website);
        out.writeString(email);
        out.writeString(telephone);
        out.writeString(category);
        out.writeString(description);
        out.writeString(short_description);
        out.writeString(region);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeString(image);
        out.writeByte((byte) (active ? 1 : 0));
        out.writeString(city);
        out.writeString(country);
        out.writeString(postal_code);
        out.writeString(vat);
        out.writeString(uuid);
        out.writeString(category_uuid);
        out.writeString(created);
        out.writeString(parent);
        out.writeString(img_preview);
        out.writeString(admin_name);
        out.writeInt(sorting);
        out.writeString(body);
        out.writeString(owner_name);
        out.writeString(preview);
        out.writeByte((byte) (promoted ? 1 : 0));
        out.writeInt(distance);
        out.writeByte((byte) (default_shown ? 1 : 0));
        out.writeByte((byte) (hidden ? 1 : 0));
        out.writeString(JsonModel.jsonString(extra_fields));
        out.writeString(JsonModel.jsonString(img));
        out.writeString(JsonModel.jsonString(merchant_metadata));
        out.writeString(JsonModel.jsonString(working_hours));
        out.writeString(JsonModel.jsonString(tags));
        out.writeString(JsonModel.jsonString(product));
    }

    /**
     * defaultWriteObject stores every non-transient field. The six JSON-typed fields then follow
     * as six strings in this order, which readObject reads back one by one.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(JsonModel.jsonString(extra_fields));
        out.writeObject(JsonModel.jsonString(img));
        out.writeObject(JsonModel.jsonString(merchant_metadata));
        out.writeObject(JsonModel.jsonString(working_hours));
        out.writeObject(JsonModel.jsonString(tags));
        out.writeObject(JsonModel.jsonString(product));
    }

    /**
     * Deserializing a Serializable class does not run its own field initializers, so the transient
     * JSON fields stay null until these assignments. The casts expect exactly the six strings
     * writeObject appended, in the same order.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        extra_fields = JsonModel.parseJson((String) in.readObject());
        img = JsonModel.parseJson((String) in.readObject());
        merchant_metadata = JsonModel.parseJson((String) in.readObject());
        working_hours = JsonModel.parseJson((String) in.readObject());
        tags = JsonModel.parseJson((String) in.readObject());
        product = JsonModel.parseJson((String) in.readObject());
    }

    /**
     * putOpt skips any key whose value is null, so null JSON-typed fields and null strings from a
     * Parcel are left out instead of being written as JSON null. A JSONException stops the
     * remaining puts, but the partly filled object is still returned, never null.
     */
    @SuppressWarnings("deprecation")
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt(ADDRESS, address);
            jsonObject.putOpt(ID, id);
            jsonObject.putOpt(STORE_ID, store_id);
            jsonObject.putOpt(NAME, name);
            jsonObject.putOpt(LOGO, logo);
            jsonObject.putOpt(WEBSITE, website);
            jsonObject.putOpt(EMAIL, email);
            jsonObject.putOpt(TELEPHONE, telephone);
            jsonObject.putOpt(CATEGORY, category);
            jsonObject.putOpt(DESCRIPTION, description);
            jsonObject.putOpt(SHORT_DESCRIPTION, short_description);
            jsonObject.putOpt(REGION, region);
            // A missing coordinate is NaN, which JSON cannot hold, so it is left out.
            if (!Double.isNaN(latitude)) jsonObject.putOpt(LAT, latitude);
            if (!Double.isNaN(longitude)) jsonObject.putOpt(LON, longitude);
            jsonObject.putOpt(IMAGE, image);
            jsonObject.putOpt(EXTRA_FIELDS, extra_fields);
            // Booleans and ints are autoboxed, so active, sorting, promoted, distance,
            // default_shown and hidden are always present in the output.
            jsonObject.putOpt(ACTIVE, active);
            jsonObject.putOpt(CITY, city);
            jsonObject.putOpt(COUNTRY, country);
            jsonObject.putOpt(POSTAL_CODE, postal_code);
            jsonObject.putOpt(VAT, vat);
            jsonObject.putOpt(UUID, uuid);
            jsonObject.putOpt(CATEGORY_UUID, category_uuid);
            jsonObject.putOpt(CREATED, created);
            jsonObject.putOpt(PARENT, parent);
            jsonObject.putOpt(IMG, img);
            jsonObject.putOpt(IMG_PREVIEW, img_preview);
            jsonObject.putOpt(ADMIN_NAME, admin_name);
            jsonObject.putOpt(SORTING, sorting);
            jsonObject.putOpt(BODY, body);
            jsonObject.putOpt(OWNER_NAME, owner_name);
            jsonObject.putOpt(PREVIEW, preview);
            jsonObject.putOpt(MERCHANT_METADATA, merchant_metadata);
            jsonObject.putOpt(PROMOTED, promoted);
            jsonObject.putOpt(DISTANCE, distance);
            jsonObject.putOpt(DEFAULT_SHOWN, default_shown);
            jsonObject.putOpt(HIDDEN, hidden);
            jsonObject.putOpt(WORKING_HOURS, working_hours);
            jsonObject.putOpt(TAGS, tags);
            jsonObject.putOpt(PRODUCT, product);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        // Produces the compact single-line JSON text; toHumanReadableString holds the same content
        // indented by two spaces per level.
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
            WarpUtils.warn("Failed converting Merchant JSON object to String", e);
        }
        return string;
    }

    public String getAddress() {
        return address;
    }

    public String getId() {
        return id;
    }

    public String getStoreId() {
        return store_id;
    }

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    public String getWebsite() {
        return website;
    }

    public String getEmail() {
        return email;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }

    public String getShortDescription() {
        return short_description;
    }

    public String getRegion() {
        return region;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getImage() {
        return image;
    }

    /**
     * Returns the stored object itself, so changes made by the caller alter this Merchant. It can
     * be null after the JSONObject constructor.
     */
    public JSONObject getExtraFields() {
        return extra_fields;
    }

    public boolean isActive() {
        return active;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getPostalCode() {
        return postal_code;
    }

    public String getVat() {
        return vat;
    }

    public String getUuid() {
        return uuid;
    }

    public String getCategoryUuid() {
        return category_uuid;
    }

    public String getCreated() {
        return created;
    }

    public String getParent() {
        return parent;
    }

    /**
     * Builds a new list on every call, so editing the returned list does not change the stored
     * array.
     */
    public ArrayList<String> getImg() {
        return jsonArrayToList(img);
    }

    public String getImgPreview() {
        return img_preview;
    }

    public String getAdminName() {
        return admin_name;
    }

    public int getSorting() {
        return sorting;
    }

    public String getBody() {
        return body;
    }

    public String getOwnerName() {
        return owner_name;
    }

    public String getPreview() {
        return preview;
    }

    /**
     * Returns the stored object itself; like extra_fields, it is null when the source JSON lacked
     * an object under this key.
     */
    public JSONObject getMerchantMetadata() {
        return merchant_metadata;
    }

    public boolean isPromoted() {
        return promoted;
    }

    public int getDistance() {
        return distance;
    }

    public boolean isDefaultShown() {
        return default_shown;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * Returns the stored object, which is null when the source JSON had no object under
     * working_hours.
     */
    public JSONObject getWorkingHours() {
        return working_hours;
    }

    /**
     * Like getImg, this copies the array into a new list each time; a null tags array gives an
     * empty list.
     */
    public ArrayList<String> getTags() {
        return jsonArrayToList(tags);
    }

    public JSONObject getProduct() {
        return product;
    }

    /**
     * A null array gives an empty list. optString turns each entry into text, so an array holding
     * "a.png" and the number 5 becomes the list "a.png", "5".
     */
    private ArrayList<String> jsonArrayToList(JSONArray jsonArray) {
        ArrayList<String> list = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(jsonArray.optString(i));
            }
        }
        return list;
    }
}
