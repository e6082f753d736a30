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
 * JSON object wrapper for card objects
 */
public class Card implements Parcelable, Serializable {

    /**
     * "active : true"
     */
    private static final String ACTIVE = "active";

    /**
     * "card_issuer: "
     */
    private static final String CARD_ISSUER = "card_issuer";

    /**
     * "card_number: "
     */
    private static final String CARD_NUMBER = "card_number";

    /**
     * "cardholder_name: "
     */
    private static final String CARD_HOLDER = "cardholder_name";

    /**
     * "extra_fields: "
     */
    private static final String CARD_EXTRA_FIELDS = "extra_fields";

    /**
     * "last_used: "
     */
    private static final String CARD_LAST_USED = "last_used";

    /**
     * "token: "
     */
    private static final String CARD_TOKEN = "token";

    /**
     * Serialization version
     */
    private static final long serialVersionUID = -4754964462459705285L;

    /**
     * {@link Creator} to create model instances from {@link Parcel}
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Card> CREATOR = new Parcelable.Creator<Card>() {
        // Parcel entry point. It delegates to the Parcel constructor, which must read fields in
        // the order writeToParcel writes them.
        @Override
        public Card createFromParcel(Parcel in) {
            return new Card(in);
        }

        @Override
        public Card[] newArray(int size) {
            return new Card[size];
        }
    };

    // region Internal properties
    /**
     * Indicates whether or not the card is active
     */
    private boolean active = false;

    /**
     * The card issuer
     */
    private String cardIssuer = "";

    /**
     * The card number
     */
    private String cardNumber = "";

    /**
     * The card holder
     */
    private String cardHolder = "";

    /**
     * Extra fields for the card. JSONObject is not Serializable, so writeObject writes it as its
     * string.
     */
    private transient JSONObject cardExtraFields = new JSONObject();

    /**
     * Describes that last time the card was used.
     */
    private String cardLastUsed = "";

    /**
     * The token of the stored card.
     */
    private String cardToken = "";
    // endregion

    /**
     * {@link Card} constructor
     *
     * @param in passed {@link Parcel}
     */
    public Card(Parcel in) {
        // Reads must follow writeToParcel exactly: active byte, issuer, number, holder, last used,
        // token, extra fields. Any other order shifts every later value.
        active = in.readByte() != 0;
        // readString may yield null if a null was written. That can happen only when these fields
        // were set to null elsewhere, because the JSON constructor's optString never returns null.
        cardIssuer = in.readString();
        cardNumber = in.readString();
        cardHolder = in.readString();
        cardLastUsed = in.readString();
        cardToken = in.readString();
        cardExtraFields = JsonModel.parseJson(in.readString());
    }

// region Constructors
    /**
     * {@link Card} constructor
     *
     * @param data a JSON object from which the {@link Card} will be populated
     */
    public Card(JSONObject data) {
        // A null object leaves every field at its initializer: inactive, empty strings and an
        // empty extra fields object.
        if (data != null) {
            // optBoolean gives false for a missing key or a value it cannot read as a boolean.
            // optString gives "" for a missing key, so the string fields are never null after this
            // constructor.
            this.active = data.optBoolean(ACTIVE);
            this.cardIssuer = data.optString(CARD_ISSUER);
            this.cardNumber = data.optString(CARD_NUMBER);
            this.cardHolder = data.optString(CARD_HOLDER);
            // optJSONObject returns null when the key is missing or is not an object. That
            // replaces the empty default, so getCardExtraFields can return null.
            this.cardExtraFields = data.optJSONObject(CARD_EXTRA_FIELDS);
            this.cardLastUsed = data.optString(CARD_LAST_USED);
            this.cardToken = data.optString(CARD_TOKEN);
        }
    }

    /**
     * {@link Card} constructor
     *
     * @param data a string JSONObject from which the {@link Card} will be populated
     * @throws JSONException if the string provided is not a valid JSON object string
     */
    public Card(String data) throws JSONException {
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
        // Booleans travel as one byte: 1 for true, 0 for false. The Parcel constructor reads any
        // non-zero byte as true.
        out.writeByte((byte) (active ? 1 : 0));
        out.writeString(cardIssuer);
        out.writeString(cardNumber);
        out.writeString(cardHolder);
        out.writeString(cardLastUsed);
        out.writeString(cardToken);
        out.writeString(JsonModel.jsonString(cardExtraFields));
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(JsonModel.jsonString(cardExtraFields));
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        cardExtraFields = JsonModel.parseJson((String) in.readObject());
    }

    /**
     * Returns a {@link JSONObject} representation of the current object.
     *
     * @return {@link JSONObject}
     */
    @SuppressWarnings("ConstantConditions")
    public JSONObject toJSONObject() {
        // Keys use the same names the JSON constructor reads, so passing the output back in gives
        // equal field values.
        JSONObject json = new JSONObject();

        try {
            // putOpt skips a null value. A null cardExtraFields therefore leaves out the
            // extra_fields key instead of writing a JSON null.
            json.putOpt(ACTIVE, this.active);
            json.putOpt(CARD_ISSUER, this.cardIssuer);
            json.putOpt(CARD_NUMBER, this.cardNumber);
            json.putOpt(CARD_HOLDER, this.cardHolder);
            json.putOpt(CARD_EXTRA_FIELDS, this.cardExtraFields);
            json.putOpt(CARD_LAST_USED, this.cardLastUsed);
            json.putOpt(CARD_TOKEN, this.cardToken);
        } catch (JSONException e) {
            // Keys already put before the failure stay in the returned object, so the caller gets
            // a partial result rather than null.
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
        // toJSONObject always returns a new object and never null, so this builds the JSON twice
        // and returns the second result.
        return (toJSONObject() != null) ? toJSONObject().toString() : null;
    }

    public String toHumanReadableString() {
        String output = null;

        try {
            // Pretty-prints with two spaces of indent per nesting level. Returns null only if the
            // conversion throws.
            output = toJSONObject().toString(2);
        } catch (JSONException e) {
            WarpUtils.warn("Failed converting Card JSON object to String", e);
        }

        return output;
    }

    /**
     * Indicates whether or not the card is active
     *
     * @return boolean
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Return's the card's issuer
     * @return {@link String}
     */
    public String getCardIssuer() {
        return cardIssuer;
    }

    /**
     * Return's the card number
     * @return {@link String}
     */
    public String getCardNumber() {
        return cardNumber;
    }

    /**
     * Return's the card's holder
     * @return {@link String}
     */
    public String getCardHolder() {
        return cardHolder;
    }

    /**
     * Return's the extra fields if any
     * @return {@link JSONObject}
     */
    public JSONObject getCardExtraFields() {
        // May be null when the source JSON had no extra_fields object. Callers get the stored
        // instance itself, so changes made through it are seen by this card.
        return cardExtraFields;
    }

    /**
     * Return's the card last use time
     * @return {@link String}
     */
    public String getCardLastUsed() {
        return cardLastUsed;
    }

    /**
     * Return's the card token
     * @return {@link String}
     */
    public String getCardToken() {
        return cardToken;
    }
    //endregion
}
