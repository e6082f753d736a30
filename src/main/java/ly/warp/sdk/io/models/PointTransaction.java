/*
 * Holds one points transaction: cause, creation and expiry text, an expired flag, merchant and own
 * uuids, a type and a numeric value. It is parsed from JSON and passed on as a Parcel or by Java
 * serialization. Every field starts at an empty string, false or 0.0, and the JSON constructor
 * keeps those defaults when handed null. toJSONObject writes each field under the key the
 * constructor reads, and both text forms are built from that object. writeToParcel and the Parcel
 * constructor must list the fields in the same order and with the same types.
 */
package ly.warp.sdk.io.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The PointTransaction data structure.
 *
 */
public class PointTransaction implements Parcelable, Serializable {

	private static final long serialVersionUID = -4754964462459705285L;

	/**
	 * Necessary to make it {@link Parcelable}.
	 */
	public static final Parcelable.Creator<PointTransaction> CREATOR = new Parcelable.Creator<PointTransaction>() {

		@Override
		public PointTransaction createFromParcel(final Parcel in) {
			return new PointTransaction(in);
		}

		@Override
		public PointTransaction[] newArray(final int size) {
			return new PointTransaction[size];
		}
	};

	/**
	 * JSON keys.
	 */
	private static final String CAUSE = "cause";
	private static final String CREATED = "created";
	private static final String EXPIRE_DATE = "expire_date";
	private static final String EXPIRED = "expired";
	private static final String MERCHANT_UUID = "merchant_uuid";
	private static final String TYPE = "type";
	private static final String UUID = "uuid";
	private static final String VALUE = "value";

	/**
	 * Data vars.
	 */
	private String cause = "";
	private String created = "";
	private String expireDate = "";
	private boolean expired = false;
	private String merchantUuid = "";
	private String type = "";
	private String uuid = "";
	private double value = 0.0;

	/**
	 * {@link Parcelable} constructor.
	 *
	 * @param in
	 */
	public PointTransaction(final Parcel in) {
		this.cause = in.readString();
		this.created = in.readString();
		this.expireDate = in.readString();
		// The flag travels as one byte, and any non-zero byte reads as true.
		this.expired = in.readByte() != 0;
		this.merchantUuid = in.readString();
		this.type = in.readString();
		this.uuid = in.readString();
		this.value = in.readDouble();
	}

	/**
	 * Constructor from {@link JSONObject}.
	 *
	 * @param jsonObject
	 */
	public PointTransaction(final JSONObject jsonObject) {
		// With a null object every field keeps its initializer, giving a transaction with empty
		// strings, false and 0.0 instead of an exception.
		if (jsonObject != null) {
			this.cause = jsonObject.optString(CAUSE);
			this.created = jsonObject.optString(CREATED);
			this.expireDate = jsonObject.optString(EXPIRE_DATE);
			// A missing key gives false. The strings "true" and "false" are also accepted in any
			// letter case.
			this.expired = jsonObject.optBoolean(EXPIRED);
			this.merchantUuid = jsonObject.optString(MERCHANT_UUID);
			this.type = jsonObject.optString(TYPE);
			this.uuid = jsonObject.optString(UUID);
			// A missing or non-numeric "value" keeps the 0.0 default.
			this.value = jsonObject.optDouble(VALUE, 0.0);
		}
	}

	/**
	 * Constructor from JSON {@link String}.
	 *
	 * @param jsonString
	 * @throws JSONException
	 */
	public PointTransaction(final String jsonString) throws JSONException {

		// Malformed text throws JSONException while parsing, before the JSON constructor runs.
		this(new JSONObject(jsonString));

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {

		// The order is cause, created, expireDate, expired, merchantUuid, type, uuid, value, the
		// same order the Parcel constructor reads.
		dest.writeString(this.cause);
		dest.writeString(this.created);
		dest.writeString(this.expireDate);
		// Written as a single byte to match the readByte in the Parcel constructor.
		dest.writeByte((byte) (this.expired ? 1 : 0));
		dest.writeString(this.merchantUuid);
		dest.writeString(this.type);
		dest.writeString(this.uuid);
		dest.writeDouble(this.value);
	}

	/**
	 * Get a {@link JSONObject} representing the current object state.
	 *
	 * @return
	 */
	public JSONObject toJSONObject() {

		final JSONObject jsonObject = new JSONObject();

		try {

			// putOpt skips null values, so a string that came back null from a Parcel is left out
			// of the result.
			jsonObject.putOpt(CAUSE, this.cause);
			jsonObject.putOpt(CREATED, this.created);
			jsonObject.putOpt(EXPIRE_DATE, this.expireDate);
			jsonObject.putOpt(EXPIRED, this.expired);
			jsonObject.putOpt(MERCHANT_UUID, this.merchantUuid);
			jsonObject.putOpt(TYPE, this.type);
			jsonObject.putOpt(UUID, this.uuid);
			// A NaN value, which JSON cannot hold, is left out.
			if (!Double.isNaN(this.value)) jsonObject.putOpt(VALUE, this.value);

		} catch (final JSONException e) {

			// An infinite value still makes putOpt throw. Because value is put last, every other
			// key is already set when this catch runs.
			if (WarpConstants.DEBUG) {
				e.printStackTrace();
			}

		}

		return jsonObject;

	}

	@Override
	public String toString() {

		// Produces compact JSON with no indentation or line breaks.
		if (this.toJSONObject() != null) {
			return this.toJSONObject().toString();
		} else {
			return null;
		}

	}

	public String toHumanReadableString() {

		String sz = null;

		try {
			// Indents nested values by 2 spaces.
			sz = this.toJSONObject().toString(2);
		} catch (final JSONException ex) {
			// On failure the warning is logged and null is returned to the caller.
			WarpUtils.warn("Failed converting PointTransaction JSON object to String", ex);
		}

		return sz;
	}

	public String getCause()
	{
		return this.cause;
	}

	public String getCreated()
	{
		return this.created;
	}

	public String getExpireDate()
	{
		return this.expireDate;
	}

	public boolean isExpired()
	{
		return this.expired;
	}

	public String getMerchantUuid()
	{
		return this.merchantUuid;
	}

	public String getType()
	{
		return this.type;
	}

	public String getUuid()
	{
		return this.uuid;
	}

	public double getValue()
	{
		return this.value;
	}

}
