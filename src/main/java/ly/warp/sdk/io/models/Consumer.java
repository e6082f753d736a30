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
 * JSON object wrapper for user objects
 */
public class Consumer implements Parcelable, Serializable {

    /**
     * "ack_optin : false"
     */
    private static final String ACK_OPTIN = "ack_optin";

    /**
     * "billing_info : {}"
     */
    private static final String BILLING_INFO = "billing_info";

    /**
     * "birthday : ''"
     */
    private static final String BIRTHDAY = "birthday";

    /**
     * "burnt_points : 0"
     */
    private static final String BURNT_POINTS = "burnt_points";

    /**
     * "company_name : ''"
     */
    private static final String COMPANY_NAME = "company_name";

    /**
     * "consumer_metadata : {}"
     */
    private static final String CONSUMER_METADATA = "consumer_metadata";

    /**
     * "display_name : ''"
     */
    private static final String DISPLAY_NAME = "display_name";

    /**
     * "email : ''"
     */
    private static final String EMAIL = "email";

    /**
     * "firstname : ''"
     */
    private static final String FIRST_NAME = "firstname";

    /**
     * "gender : ''"
     */
    private static final String GENDER = "gender";

    /**
     * "image_url : ''"
     */
    private static final String IMAGE_URL = "image_url";

    /**
     * "language : ''"
     */
    private static final String LANGUAGE = "language";

    /**
     * "lastname : ''"
     */
    private static final String LAST_NAME = "lastname";

    /**
     * "loyalty_id : ''"
     */
    private static final String LOYALTY_ID = "loyalty_id";

    /**
     * "msisdn : ''"
     */
    private static final String MSISDN = "msisdn";

    /**
     * "nameday : ''"
     */
    private static final String NAMEDAY = "nameday";

    /**
     * "nickname : ''"
     */
    private static final String NICKNAME = "nickname";

    /**
     * "optin : {}"
     */
    private static final String OPTIN = "optin";

    /**
     * "password_set : ''"
     */
    private static final String PASSWORD_SET = "password_set";

    /**
     * "profile_metadata : {}"
     */
    private static final String PROFILE_METADATA = "profile_metadata";

    /**
     * "redeemed_points : 0"
     */
    private static final String REDEEMED_POINTS = "redeemed_points";

    /**
     * "retrieved_points : 0"
     */
    private static final String RETRIEVED_POINTS = "retrieved_points";

    /**
     * "salutation : ''"
     */
    private static final String SALUTATION = "salutation";

    /**
     * "subscribe : false"
     */
    private static final String SUBSCRIBE = "subscribe";

    /**
     * "tags : {}"
     */
    private static final String TAGS = "tags";

    /**
     * "tax_id : ''"
     */
    private static final String TAX_ID = "tax_id";

    /**
     * "user_points : 0"
     */
    private static final String USER_POINTS = "user_points";

    /**
     * "uuid : ''"
     */
    private static final String UUID = "uuid";

    /**
     * "verified : false"
     */
    private static final String VERIFIED = "verified";

    /**
     * Newsletter optin
     */
    private static final String KEY_NEWSLETTER = "newsletter";

    /**
     * SMS optin
     */
    private static final String KEY_SMS = "sms";

    /**
     * Segmentation optin
     */
    private static final String KEY_PERSON_NEWSLETTER = "segmentation";

    /**
     * SMS segmentation optin
     */
    private static final String KEY_PERSON_SMS = "sms_segmentation";

    /**
     * Serialization version
     */
    private static final long serialVersionUID = -4754964462459705285L;

    /**
     * {@link Creator} to create model instances from {@link Parcel}
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Consumer> CREATOR = new Parcelable.Creator<Consumer>() {
        // Delegates to the Parcel constructor, whose read order must mirror writeToParcel.
        @Override
        public Consumer createFromParcel(Parcel in) {
            return new Consumer(in);
        }

        @Override
        public Consumer[] newArray(int size) {
            return new Consumer[size];
        }
    };
    //region Internal properties

    private boolean ackOptin = false;

    /**
     * Like the other JSONObject fields, this is replaced by null when the source JSON lacks the
     * key. It is never written by toJSONObject. JSONObject is not Serializable, so writeObject
     * writes these fields as strings.
     */
    private transient JSONObject billingInfo = new JSONObject();

    /**
     * Consumer's birthdate
     */
    private String birthday = "";

    /**
     * The amount of points burnt so far.
     */
    private double burntPoints = 0.0;

    private String companyName = "";

    /**
     * Filled only from JSON. It is not emitted by toJSONObject.
     */
    private transient JSONObject consumerMetadata = new JSONObject();

    private String displayName = "";

    /**
     * Consumer's email.
     */
    private String email = "";

    /**
     * Consumer's first name.
     */
    private String firstName = "";

    /**
     * Consumer's gender.
     */
    private String gender = "";

    /**
     * Consumer's profile image url.
     */
    private String imageUrl = "";

    private String language = "";

    /**
     * Consumer's last name.
     */
    private String lastName = "";

    private String loyaltyId = "";

    /**
     * Consumer's phone number.
     */
    private String msisdn = "";

    private String nameday = "";

    /**
     * Consumer's nickname.
     */
    private String nickname = "";

    /**
     * Consumer's optin for features.
     */
    private transient JSONObject optin = new JSONObject();

    /**
     * Indicates whether or not the password was set.
     */
    private boolean passwordSet = false;

    /**
     * Filled only from JSON. It is not emitted by toJSONObject.
     */
    private transient JSONObject profileMetadata = new JSONObject();

    /**
     * The amount of redeemed points.
     */
    private double redeemedPoints = 0.0;

    /**
     * The amount of retrieved points.
     */
    private double retrievedPoints = 0.0;

    /**
     * Consumer's salutation string.
     */
    private String salutation = "";

    /**
     * Indicates whether or not the consumer is subscribed.
     */
    private boolean subscribe = false;

    /**
     * Filled only from JSON. It is not emitted by toJSONObject.
     */
    private transient JSONObject tags = new JSONObject();

    /**
     * The consumer's tax id number.
     */
    private String taxId = "";

    /**
     * The amount of points the consumer have
     */
    private double userPoints = 0.0;

    /**
     * The identifier(s) associated to a consumer's account.
     */
    private String uuid = "";

    /**
     * Indicates where or not the consumer's account is verified.
     */
    private boolean verified = false;

    /** Optin for newsletters */
    private boolean newsletter = false;

    /** Optin for SMS */
    private boolean sms = false;

    /** Optin for segmentation */
    private boolean segmentation = false;
    /** Optin for SMS segmentation */
    private boolean sms_segmentation = false;
    //endregion

    /**
     * {@link Consumer} constructor
     *
     * @param in passed {@link Parcel}
     */
    public Consumer(Parcel in) {
        // Reads must follow writeToParcel field for field. The four optin flags sit between
        // nickname and passwordSet in both places. The billingInfo, consumerMetadata, optin,
        // profileMetadata and tags objects come last, as strings.
        ackOptin = in.readByte() != 0;
        birthday = in.readString();
        // Doubles take eight bytes. Reading one where writeToParcel put a string or byte misaligns
        // every field after it.
        burntPoints = in.readDouble();
        companyName = in.readString();
        displayName = in.readString();
        email = in.readString();
        firstName = in.readString();
        gender = in.readString();
        imageUrl = in.readString();
        language = in.readString();
        lastName = in.readString();
        loyaltyId = in.readString();
        msisdn = in.readString();
        nameday = in.readString();
        nickname = in.readString();
        // The optin flags are restored individually, while the optin JSONObject itself stays at
        // its empty initializer.
        newsletter = in.readByte() != 0;
        sms = in.readByte() != 0;
        segmentation = in.readByte() != 0;
        sms_segmentation = in.readByte() != 0;
        passwordSet = in.readByte() != 0;
        redeemedPoints = in.readDouble();
        retrievedPoints = in.readDouble();
        salutation = in.readString();
        subscribe = in.readByte() != 0;
        taxId = in.readString();
        userPoints = in.readDouble();
        uuid = in.readString();
        verified = in.readByte() != 0;
        billingInfo = JsonModel.parseJson(in.readString());
        consumerMetadata = JsonModel.parseJson(in.readString());
        optin = JsonModel.parseJson(in.readString());
        profileMetadata = JsonModel.parseJson(in.readString());
        tags = JsonModel.parseJson(in.readString());
    }

    // region Constructors
    /**
     * {@link Consumer} constructor
     *
     * @param data a JSON object from which the {@link Consumer} will be populated
     */
    public Consumer(JSONObject data) {
        // A null object leaves every field at its initializer: false, 0.0, "" and empty
        // JSONObjects.
        if (data != null) {
            this.ackOptin = data.optBoolean(ACK_OPTIN);
            // optJSONObject gives null for a missing key or a non-object value, so getBillingInfo
            // may return null.
            this.billingInfo = data.optJSONObject(BILLING_INFO);
            this.birthday = data.optString(BIRTHDAY);
            // A missing or non-numeric value gives 0.0, as for the other point fields.
            this.burntPoints = data.optDouble(BURNT_POINTS, 0.0);
            this.companyName = data.optString(COMPANY_NAME);
            this.consumerMetadata = data.optJSONObject(CONSUMER_METADATA);
            this.displayName = data.optString(DISPLAY_NAME);
            this.email = data.optString(EMAIL);
            this.firstName = data.optString(FIRST_NAME);
            this.gender = data.optString(GENDER);
            this.imageUrl = data.optString(IMAGE_URL);
            this.language = data.optString(LANGUAGE);
            this.lastName = data.optString(LAST_NAME);
            this.loyaltyId = data.optString(LOYALTY_ID);
            this.msisdn = data.optString(MSISDN);
            this.nameday = data.optString(NAMEDAY);
            this.nickname = data.optString(NICKNAME);
            // The optin object supplies the four flags below. When it is missing, optin becomes
            // null and all four flags stay false.
            this.optin = data.optJSONObject(OPTIN);
            if(this.optin != null){
                this.newsletter = optin.optBoolean(KEY_NEWSLETTER);
                this.sms = optin.optBoolean(KEY_SMS);
                // The JSON key "segmentation" feeds the field segmentation, and "sms_segmentation"
                // feeds sms_segmentation.
                this.segmentation = optin.optBoolean(KEY_PERSON_NEWSLETTER);
                this.sms_segmentation = optin.optBoolean(KEY_PERSON_SMS);
            }

            // optBoolean treats a missing key, or a value that is not a boolean or "true"/"false"
            // text, as false.
            this.passwordSet = data.optBoolean(PASSWORD_SET);
            this.profileMetadata = data.optJSONObject(PROFILE_METADATA);
            this.redeemedPoints = data.optDouble(REDEEMED_POINTS, 0.0);
            this.retrievedPoints = data.optDouble(RETRIEVED_POINTS, 0.0);
            this.salutation = data.optString(SALUTATION);
            this.subscribe = data.optBoolean(SUBSCRIBE);
            this.tags = data.optJSONObject(TAGS);
            this.taxId = data.optString(TAX_ID);
            this.userPoints = data.optDouble(USER_POINTS, 0.0);
            this.uuid = data.optString(UUID);
            this.verified = data.optBoolean(VERIFIED);
        }
    }

    /**
     * {@link Consumer} constructor
     *
     * @param data a string JSONObject from which the {@link Consumer} will be populated
     * @throws JSONException if the string provided is not a valid JSON object string
     */
    public Consumer(String data) throws JSONException {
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
        // Booleans travel as one byte: 1 or 0. The order here defines what the Parcel constructor
        // must read.
        out.writeByte((byte) (this.ackOptin ? 1 : 0));
        out.writeString(this.birthday);
        out.writeDouble(this.burntPoints);
        out.writeString(this.companyName);
        out.writeString(this.displayName);
        out.writeString(this.email);
        out.writeString(this.firstName);
        out.writeString(this.gender);
        out.writeString(this.imageUrl);
        out.writeString(this.language);
        out.writeString(this.lastName);
        out.writeString(this.loyaltyId);
        out.writeString(this.msisdn);
        out.writeString(this.nameday);
        out.writeString(this.nickname);
        // The four optin flags go out as separate bytes, not as the optin JSONObject.
        out.writeByte((byte) (this.newsletter ? 1 : 0));
        out.writeByte((byte) (this.sms ? 1 : 0));
        out.writeByte((byte) (this.segmentation ? 1 : 0));
        out.writeByte((byte) (this.sms_segmentation ? 1 : 0));
        out.writeByte((byte) (this.passwordSet ? 1 : 0));
        out.writeDouble(this.redeemedPoints);
        out.writeDouble(this.retrievedPoints);
        out.writeString(this.salutation);
        out.writeByte((byte) (this.subscribe ? 1 : 0));
        out.writeString(this.taxId);
        out.writeDouble(this.userPoints);
        out.writeString(this.uuid);
        out.writeByte((byte) (this.verified ? 1 : 0));
        out.writeString(JsonModel.jsonString(this.billingInfo));
        out.writeString(JsonModel.jsonString(this.consumerMetadata));
        out.writeString(JsonModel.jsonString(this.optin));
        out.writeString(JsonModel.jsonString(this.profileMetadata));
        out.writeString(JsonModel.jsonString(this.tags));
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(JsonModel.jsonString(this.billingInfo));
        out.writeObject(JsonModel.jsonString(this.consumerMetadata));
        out.writeObject(JsonModel.jsonString(this.optin));
        out.writeObject(JsonModel.jsonString(this.profileMetadata));
        out.writeObject(JsonModel.jsonString(this.tags));
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        this.billingInfo = JsonModel.parseJson((String) in.readObject());
        this.consumerMetadata = JsonModel.parseJson((String) in.readObject());
        this.optin = JsonModel.parseJson((String) in.readObject());
        this.profileMetadata = JsonModel.parseJson((String) in.readObject());
        this.tags = JsonModel.parseJson((String) in.readObject());
    }

    /**
     * Returns a {@link JSONObject} representation of the current object.
     *
     * @return {@link JSONObject}
     */
    @SuppressWarnings("ConstantConditions")
    public JSONObject toJSONObject() {
        // The output leaves out billing_info, consumer_metadata, profile_metadata and tags. A
        // Consumer rebuilt from this JSON has those as null.
        JSONObject json = new JSONObject();

        try {
            json.putOpt(ACK_OPTIN, this.ackOptin);
            json.putOpt(BIRTHDAY, this.birthday);
            if (!Double.isNaN(this.burntPoints)) json.putOpt(BURNT_POINTS, this.burntPoints);
            json.putOpt(COMPANY_NAME, this.companyName);
            json.putOpt(DISPLAY_NAME, this.displayName);
            json.putOpt(EMAIL, this.email);
            json.putOpt(FIRST_NAME, this.firstName);
            json.putOpt(GENDER, this.gender);
            json.putOpt(IMAGE_URL, this.imageUrl);
            json.putOpt(LANGUAGE, this.language);
            json.putOpt(LAST_NAME, this.lastName);
            json.putOpt(LOYALTY_ID, this.loyaltyId);
            json.putOpt(MSISDN, this.msisdn);
            json.putOpt(NAMEDAY, this.nameday);
            json.putOpt(NICKNAME, this.nickname);

            // Optin is rebuilt from the four stored flags, not taken from the optin field. Any
            // other keys the source optin object had are dropped here.
            JSONObject optin = new JSONObject();
            optin.putOpt(KEY_NEWSLETTER, this.newsletter);
            optin.putOpt(KEY_SMS, this.sms);
            optin.putOpt(KEY_PERSON_NEWSLETTER, this.segmentation);
            optin.putOpt(KEY_PERSON_SMS, this.sms_segmentation);
            json.putOpt(OPTIN, optin);

            json.putOpt(PASSWORD_SET, this.passwordSet);
            if (!Double.isNaN(this.redeemedPoints)) json.putOpt(REDEEMED_POINTS, this.redeemedPoints);
            if (!Double.isNaN(this.retrievedPoints)) json.putOpt(RETRIEVED_POINTS, this.retrievedPoints);
            json.putOpt(SALUTATION, this.salutation);
            json.putOpt(SUBSCRIBE, this.subscribe);
            json.putOpt(TAX_ID, this.taxId);
            if (!Double.isNaN(this.userPoints)) json.putOpt(USER_POINTS, this.userPoints);
            json.putOpt(UUID, this.uuid);
            json.putOpt(VERIFIED, this.verified);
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
            WarpUtils.warn("Failed converting Consumer JSON object to String", e);
        }

        return output;
    }

    public boolean isAckOptin() {
        return ackOptin;
    }

    /**
     * May be null when the source JSON lacked the object, or carried it as a non-object value.
     * Returns the stored instance, not a copy.
     */
    public JSONObject getBillingInfo() {
        return billingInfo;
    }

    public String getBirthday() {
        return birthday;
    }

    public double getBurntPoints() {
        return burntPoints;
    }

    public String getCompanyName() {
        return companyName;
    }

    public JSONObject getConsumerMetadata() {
        return consumerMetadata;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getGender() {
        return gender;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLanguage() {
        return language;
    }

    public String getLastName() {
        return lastName;
    }

    public String getLoyaltyId() {
        return loyaltyId;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public String getNameday() {
        return nameday;
    }

    public String getNickname() {
        return nickname;
    }

    /**
     * Holds the raw optin object from the source JSON. It is null when absent.
     */
    public JSONObject getOptin() {
        return optin;
    }

    public boolean isPasswordSet() {
        return passwordSet;
    }

    public JSONObject getProfileMetadata() {
        return profileMetadata;
    }

    public double getRedeemedPoints() {
        return redeemedPoints;
    }

    public double getRetrievedPoints() {
        return retrievedPoints;
    }

    public String getSalutation() {
        return salutation;
    }

    public boolean isSubscribe() {
        return subscribe;
    }

    public JSONObject getTags() {
        return tags;
    }

    public String getTaxId() {
        return taxId;
    }

    public double getUserPoints() {
        return userPoints;
    }

    public String getUuid() {
        return uuid;
    }

    public boolean isVerified() {
        return verified;
    }

    public boolean isNewsletter() {
        return newsletter;
    }

    public boolean isSms() {
        return sms;
    }

    public boolean isSegmentation() {
        return segmentation;
    }

    /**
     * Underscored getter name follows the field name sms_segmentation.
     */
    public boolean isSms_segmentation() {
        return sms_segmentation;
    }
    //endregion
}
