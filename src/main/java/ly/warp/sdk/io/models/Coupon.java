package ly.warp.sdk.io.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON object wrapper for coupon objects
 */
public class Coupon implements Parcelable, Serializable {


    /**
     * "barcode : ''"
     */
    private static final String BARCODE = "barcode";

    /**
     * "category : ''"
     */
    private static final String CATEGORY = "category";

    /**
     * "coupon : ''"
     */
    private static final String COUPON = "coupon";

    /**
     * "created : ''"
     */
    private static final String CREATED = "created";

    /**
     * "description : ''"
     */
    private static final String DESCRIPTION = "description";

    /**
     * "discount : ''"
     */
    private static final String DISCOUNT = "discount";

    /**
     * "expiration : ''"
     */
    private static final String EXPIRATION = "expiration";

    /**
     * "image : ''"
     */
    private static final String IMAGE = "image";

    /**
     * "name : ''"
     */
    private static final String NAME = "name";

    /**
     * "status : 0"
     */
    private static final String STATUS = "status";

    /**
     * "transaction_date : ''"
     */
    private static final String TRANSACTION_DATE = "transaction_date";

    /**
     * "transaction_uuid : ''"
     */
    private static final String TRANSACTION_UUID = "transaction_uuid";

    /**
     * "changes_dates : {}"
     */
    private static final String CHANGES_DATES = "changes_dates";

    /**
     * "couponset_uuid : ''"
     */
    private static final String COUPONSET_UUID = "couponset_uuid";


    /**
     * Serialization version
     */
    private static final long serialVersionUID = -4754964462459705285L;

    /**
     * {@link Creator} to create model instances from {@link Parcel}
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Coupon> CREATOR = new Parcelable.Creator<Coupon>() {
        // Delegates to the Parcel constructor, whose read order must mirror writeToParcel.
        @Override
        public Coupon createFromParcel(Parcel in) {
            return new Coupon(in);
        }

        @Override
        public Coupon[] newArray(int size) {
            return new Coupon[size];
        }
    };
    //region Internal properties
    /**
     * This is the barcode
     */
    private String barcode = "";

    /**
     * This is the category under which the coupon may be categorized.
     */
    private String category = "";

    /**
     * This is the coupon's code.
     */
    private String coupon = "";

    /**
     * Indicated the date at which the coupon was created
     */
    private String created = "";

    /**
     * The description of the coupon.
     */
    private String description = "";

    /**
     * The discount of the coupon.
     */
    private String discount = "";

    /**
     * The expiration date of the coupon.
     */
    private String expiration = "";

    /**
     * The image of the coupon
     */
    private String image = "";

    /**
     * This is the name of the coupon
     */
    private String name = "";

    /**
     * This indicated the status of the coupon.
     */
    private int status = 0;

    /**
     * The date of the coupon's transaction
     */
    private String transactionDate = "";

    /**
     * The UUID of the coupon's transaction
     */
    private String transactionUuid = "";

    /**
     * The dates of the coupon's changes. JSONObject is not Serializable, so writeObject writes it
     * as its string.
     */
    private transient JSONObject changesDates = new JSONObject();

    /**
     * The UUID of the coupon set
     */
    private String couponsetUuid = "";
    //endregion

    /**
     * {@link Coupon} constructor
     *
     * @param in passed {@link Parcel}
     */
    public Coupon(Parcel in) {
        // Reads must follow writeToParcel exactly. status is the only int and sits between name
        // and transactionDate; changesDates comes last.
        barcode = in.readString();
        category = in.readString();
        coupon = in.readString();
        created = in.readString();
        description = in.readString();
        discount = in.readString();
        expiration = in.readString();
        image = in.readString();
        name = in.readString();
        // An int takes four bytes. Reading it at any other position shifts the strings after it.
        status = in.readInt();
        transactionDate = in.readString();
        transactionUuid = in.readString();
        couponsetUuid = in.readString();
        changesDates = JsonModel.parseJson(in.readString());
    }

    // region Constructors
    /**
     * {@link Coupon} constructor
     *
     * @param data a JSON object from which the {@link Coupon} will be populated
     */
    public Coupon(JSONObject data) {
        // A null object leaves every field at its initializer: "" strings, status 0 and an empty
        // changesDates.
        if (data != null) {
            this.barcode = data.optString(BARCODE);
            this.category = data.optString(CATEGORY);
            this.coupon = data.optString(COUPON);
            this.created = data.optString(CREATED);
            this.description = data.optString(DESCRIPTION);
            // Discount is kept as text. optString converts a numeric JSON value to its string
            // form, so 10 becomes "10".
            this.discount = data.optString(DISCOUNT);
            this.expiration = data.optString(EXPIRATION);
            this.image = data.optString(IMAGE);
            this.name = data.optString(NAME);
            // optInt gives 0 for a missing key or non-numeric value, and truncates a decimal, so
            // 2.9 becomes 2.
            this.status = data.optInt(STATUS);
            this.transactionDate = data.optString(TRANSACTION_DATE);
            this.transactionUuid = data.optString(TRANSACTION_UUID);
            // optJSONObject returns null when the key is missing or not an object. That replaces
            // the empty default, so getChangesDates can return null.
            this.changesDates = data.optJSONObject(CHANGES_DATES);
            this.couponsetUuid = data.optString(COUPONSET_UUID);
        }
    }

    /**
     * {@link Coupon} constructor
     *
     * @param data a string JSONObject from which the {@link Coupon} will be populated
     * @throws JSONException if the string provided is not a valid JSON object string
     */
    public Coupon(String data) throws JSONException {
        // Parsing happens before delegation, so malformed text throws JSONException and no
        // instance is built.
        this(new JSONObject(data));
    }
//endregion

    //region Methods
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here defines the read order in the Parcel constructor.
        out.writeString(barcode);
        out.writeString(category);
        out.writeString(coupon);
        out.writeString(created);
        out.writeString(description);
        out.writeString(discount);
        out.writeString(expiration);
        out.writeString(image);
        out.writeString(name);
        out.writeInt(status);
        out.writeString(transactionDate);
        out.writeString(transactionUuid);
        out.writeString(couponsetUuid);
        out.writeString(JsonModel.jsonString(changesDates));
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(JsonModel.jsonString(changesDates));
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        changesDates = JsonModel.parseJson((String) in.readObject());
    }

    /**
     * Returns a {@link JSONObject} representation of the current object.
     *
     * @return {@link JSONObject}
     */
    @SuppressWarnings("ConstantConditions")
    public JSONObject toJSONObject() {
        // Keys match those read by the JSON constructor, so the output can rebuild an equal
        // Coupon.
        JSONObject json = new JSONObject();

        try {
            json.putOpt(BARCODE, this.barcode);
            json.putOpt(CATEGORY, this.category);
            json.putOpt(COUPON, this.coupon);
            json.putOpt(CREATED, this.created);
            json.putOpt(DESCRIPTION, this.description);
            json.putOpt(DISCOUNT, this.discount);
            json.putOpt(EXPIRATION, this.expiration);
            json.putOpt(IMAGE, this.image);
            json.putOpt(NAME, this.name);
            json.putOpt(STATUS, this.status);
            json.putOpt(TRANSACTION_DATE, this.transactionDate);
            json.putOpt(TRANSACTION_UUID, this.transactionUuid);
            // putOpt skips a null value, so a coupon built without changes_dates emits no such
            // key.
            json.putOpt(CHANGES_DATES, this.changesDates);
            json.putOpt(COUPONSET_UUID, this.couponsetUuid);
        } catch (JSONException e) {
            // Keys put before the failure stay in the returned object, so the caller gets a
            // partial result rather than null.
            if (WarpConstants.DEBUG) {
                // We want stack trace when we're debugging only.
                e.printStackTrace();
            }
        }

        return json;
    }

    /**
     * Returns a string JSON object representation of the current object.
     *
     * @return {@link String}
     */
    @Override
    public String toString() {
        // toJSONObject never returns null, so this always builds the JSON twice and returns the
        // second result.
        return (toJSONObject() != null) ? toJSONObject().toString() : null;
    }

    public String toHumanReadableString() {
        String output = null;

        try {
            // Two-space indent per nesting level. Returns null only if the conversion throws.
            output = toJSONObject().toString(2);
        } catch (JSONException e) {
            WarpUtils.warn("Failed converting Coupon JSON object to String", e);
        }

        return output;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getCategory() {
        return category;
    }

    public String getCoupon() {
        return coupon;
    }

    public String getCreated() {
        return created;
    }

    public String getDescription() {
        return description;
    }

    public String getDiscount() {
        return discount;
    }

    public String getExpiration() {
        return expiration;
    }

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public String getTransactionUuid() {
        return transactionUuid;
    }

    /**
     * May be null when the source JSON lacked the object. Returns the stored instance, not a copy.
     */
    public JSONObject getChangesDates() {
        return changesDates;
    }

    public String getCouponsetUuid() {
        return couponsetUuid;
    }
    //endregion

}
