/*
 * Holds one couponset record and moves it between JSON, Android Parcels and Java serialization.
 * The JSONObject constructor, also reached from a raw JSON string, copies each key into a field.
 * toJSONObject writes the same keys back, and toString and toHumanReadableString render that
 * object as text. writeToParcel and the Parcel constructor must agree on field order, and so must
 * writeObject and readObject, because img and limits travel as strings produced by
 * JsonModel.jsonString and parsed by JsonModel.parseJson.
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

public class Couponset implements Parcelable, Serializable {

	private static final long serialVersionUID = -4754964462459705285L;

	private static final String UUID = "uuid";
	private static final String ADMIN_NAME = "admin_name";
	private static final String CREATED = "created";
	private static final String UPDATED = "updated";
	private static final String APP_UUID = "app_uuid";
	private static final String IMG = "img";
	private static final String IMG_PREVIEW = "img_preview";
	private static final String SORTING = "sorting";
	private static final String ACTIVE = "active";
	private static final String VISIBLE = "visible";
	private static final String BUYABLE = "buyable";
	private static final String USER_GENERATED = "user_generated";
	private static final String LIMITS = "limits";
	private static final String POINTS = "points";
	private static final String POINTS_CAUSE = "points_cause";
	private static final String EXPIRATION = "expiration";
	private static final String THIRD_PARTY_SERVICE = "third_party_service";
	private static final String NAME = "name";
	private static final String DESCRIPTION = "description";
	private static final String SHORT_DESCRIPTION = "short_description";
	private static final String DISCOUNT = "discount";
	private static final String CATEGORY = "category";
	private static final String TERMS = "terms";
	private static final String AVAILABILITY = "availability";

	/**
	 * Android uses this creator to rebuild instances from a Parcel through the Parcel constructor,
	 * and to allocate typed arrays of the requested size.
	 */
	public static final Parcelable.Creator<Couponset> CREATOR = new Creator<Couponset>() {

		@Override
		public Couponset createFromParcel(Parcel source) {
			return new Couponset(source);
		}

		@Override
		public Couponset[] newArray(int size) {
			return new Couponset[size];
		}
	};

	private String uuid;
	private String admin_name;
	private String created;
	private String updated;
	private String app_uuid;
	// JSONArray and JSONObject are not Serializable, so writeObject writes img and limits as strings.
	private transient JSONArray img;
	private String img_preview;
	private int sorting;
	private boolean active;
	private boolean visible;
	private boolean buyable;
	private boolean user_generated;
	private transient JSONObject limits;
	private int points;
	private String points_cause;
	private String expiration;
	private boolean third_party_service;
	private String name;
	private String description;
	private String short_description;
	private String discount;
	private String category;
	private String terms;
	private int availability;

	/**
	 * Rebuilds an instance from data written by writeToParcel. Every default set first is replaced
	 * by the reads below, which consume strings, ints and bytes in one fixed sequence.
	 */
	public Couponset(Parcel parcel) {
		uuid = "";
		admin_name = "";
		created = "";
		updated = "";
		app_uuid = "";
		img = new JSONArray();
		img_preview = "";
		sorting = 0;
		active = false;
		visible = false;
		buyable = false;
		user_generated = false;
		limits = new JSONObject();
		points = 0;
		points_cause = "";
		expiration = "";
		third_party_service = false;
		name = "";
		description = "";
		short_description = "";
		discount = "";
		category = "";
		terms = "";
		availability = 0;

		// Reads must follow exactly the order and types of writeToParcel.
		uuid = parcel.readString();
		admin_name = parcel.readString();
		created = parcel.readString();
		updated = parcel.readString();
		app_uuid = parcel.readString();
		img_preview = parcel.readString();

		sorting = parcel.readInt();

		// Each boolean was written as one byte, 1 for true and 0 for false, so any non-zero byte
		// reads as true.
		active = parcel.readByte() != 0;
		visible = parcel.readByte() != 0;
		buyable = parcel.readByte() != 0;
		user_generated = parcel.readByte() != 0;

		points = parcel.readInt();

		points_cause = parcel.readString();
		expiration = parcel.readString();

		third_party_service = parcel.readByte() != 0;

		name = parcel.readString();
		description = parcel.readString();
		short_description = parcel.readString();
		discount = parcel.readString();
		category = parcel.readString();
		terms = parcel.readString();

		availability = parcel.readInt();
		// img and limits come last, as the strings that JsonModel.jsonString wrote, and
		// JsonModel.parseJson turns them back into JSON.
		img = JsonModel.parseJson(parcel.readString());
		limits = JsonModel.parseJson(parcel.readString());
	}

	/**
	 * Starts every field at an empty or zero default, which stays in place only when jsonObject is
	 * null. Otherwise optString, optInt and optBoolean give "", 0 and false for a missing key.
	 * optJSONArray and optJSONObject give null instead, so an object without "img" or "limits"
	 * leaves those fields null rather than empty.
	 */
	public Couponset(JSONObject jsonObject) {
		uuid = "";
		admin_name = "";
		created = "";
		updated = "";
		app_uuid = "";
		img = new JSONArray();
		img_preview = "";
		sorting = 0;
		active = false;
		visible = false;
		buyable = false;
		user_generated = false;
		limits = new JSONObject();
		points = 0;
		points_cause = "";
		expiration = "";
		third_party_service = false;
		name = "";
		description = "";
		short_description = "";
		discount = "";
		category = "";
		terms = "";
		availability = 0;

		if (jsonObject == null) {
			return;
		}

		uuid = jsonObject.optString(UUID);
		admin_name = jsonObject.optString(ADMIN_NAME);
		created = jsonObject.optString(CREATED);
		updated = jsonObject.optString(UPDATED);
		app_uuid = jsonObject.optString(APP_UUID);
		img = jsonObject.optJSONArray(IMG);
		img_preview = jsonObject.optString(IMG_PREVIEW);
		// optInt also coerces numeric strings, so {"sorting":"3"} yields 3, while a non-numeric
		// value yields 0.
		sorting = jsonObject.optInt(SORTING);
		active = jsonObject.optBoolean(ACTIVE);
		visible = jsonObject.optBoolean(VISIBLE);
		buyable = jsonObject.optBoolean(BUYABLE);
		user_generated = jsonObject.optBoolean(USER_GENERATED);
		limits = jsonObject.optJSONObject(LIMITS);
		points = jsonObject.optInt(POINTS);
		points_cause = jsonObject.optString(POINTS_CAUSE);
		expiration = jsonObject.optString(EXPIRATION);
		third_party_service = jsonObject.optBoolean(THIRD_PARTY_SERVICE);
		name = jsonObject.optString(NAME);
		description = jsonObject.optString(DESCRIPTION);
		short_description = jsonObject.optString(SHORT_DESCRIPTION);
		discount = jsonObject.optString(DISCOUNT);
		category = jsonObject.optString(CATEGORY);
		terms = jsonObject.optString(TERMS);
		availability = jsonObject.optInt(AVAILABILITY);

	}

	/**
	 * Parses the text with new JSONObject, which throws JSONException when the text is not a valid
	 * JSON object, then delegates to the JSONObject constructor.
	 */
	public Couponset(final String jsonString) throws JSONException {
		this(new JSONObject(jsonString));
	}

	/**
	 * Returns 0 because the parcel holds no file descriptors or other special objects.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes fields in the exact order the Parcel constructor reads them, so moving, adding or
	 * retyping any write without the matching read shifts every later value. Booleans go out as
	 * single bytes, and img and limits go last as JSON text.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(uuid);
		dest.writeString(admin_name);
		dest.writeString(created);
		dest.writeString(updated);
		dest.writeString(app_uuid);
		dest.writeString(img_preview);

		dest.writeInt(sorting);

		dest.writeByte((byte) (active ? 1 : 0));
		dest.writeByte((byte) (visible ? 1 : 0));
		dest.writeByte((byte) (buyable ? 1 : 0));
		dest.writeByte((byte) (user_generated ? 1 : 0));

		dest.writeInt(points);

		dest.writeString(points_cause);
		dest.writeString(expiration);

		dest.writeByte((byte) (third_party_service ? 1 : 0));

		dest.writeString(name);
		dest.writeString(description);
		dest.writeString(short_description);
		dest.writeString(discount);
		dest.writeString(category);
		dest.writeString(terms);

		dest.writeInt(availability);
		dest.writeString(JsonModel.jsonString(img));
		dest.writeString(JsonModel.jsonString(limits));
	}

	/**
	 * Java serialization writes the non-transient fields by default, then appends img and limits
	 * as two strings, which readObject must take back in this same order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeObject(JsonModel.jsonString(img));
		out.writeObject(JsonModel.jsonString(limits));
	}

	/**
	 * Restores the transient img and limits after the default fields, reading the two strings in
	 * the order writeObject wrote them.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		img = JsonModel.parseJson((String) in.readObject());
		limits = JsonModel.parseJson((String) in.readObject());
	}

	/**
	 * Builds a new JSONObject from the current field values under the same keys the JSONObject
	 * constructor reads. putOpt skips a null value, so a null img, null limits or null string
	 * field is left out of the result instead of being written as JSON null.
	 */
	public JSONObject toJSONObject() {
		final JSONObject couponset = new JSONObject();

		try {
			couponset.putOpt(UUID, uuid);
			couponset.putOpt(ADMIN_NAME, admin_name);
			couponset.putOpt(CREATED, created);
			couponset.putOpt(UPDATED, updated);
			couponset.putOpt(APP_UUID, app_uuid);
			couponset.putOpt(IMG, img);
			couponset.putOpt(IMG_PREVIEW, img_preview);
			couponset.putOpt(SORTING, sorting);
			couponset.putOpt(ACTIVE, active);
			couponset.putOpt(VISIBLE, visible);
			couponset.putOpt(BUYABLE, buyable);
			couponset.putOpt(USER_GENERATED, user_generated);
			couponset.putOpt(LIMITS, limits);
			couponset.putOpt(POINTS, points);
			couponset.putOpt(POINTS_CAUSE, points_cause);
			couponset.putOpt(EXPIRATION, expiration);
			couponset.putOpt(THIRD_PARTY_SERVICE, third_party_service);
			couponset.putOpt(NAME, name);
			couponset.putOpt(DESCRIPTION, description);
			couponset.putOpt(SHORT_DESCRIPTION, short_description);
			couponset.putOpt(DISCOUNT, discount);
			couponset.putOpt(CATEGORY, category);
			couponset.putOpt(TERMS, terms);
			couponset.putOpt(AVAILABILITY, availability);
		} catch (JSONException e) {
			// A failure is printed only when WarpConstants.DEBUG is set, and the object filled so
			// far is still returned.
			if (WarpConstants.DEBUG) {
				e.printStackTrace();
			}
		}

		return couponset;
	}

	/**
	 * Rebuilds the JSON object from the current fields and returns it as compact single-line text.
	 */
	@Override
	public String toString() {
		if (toJSONObject() != null) {
			return toJSONObject().toString();
		}
		return null;
	}

	/**
	 * Indents nested values by two spaces. If toString(2) throws JSONException, the failure is
	 * logged through WarpUtils.warn and null is returned.
	 */
	public String toHumanReadableString() {
		String output = null;
		try {
			output = toJSONObject().toString(2);
		} catch (final JSONException e) {
			WarpUtils.warn("Failed converting Couponset JSON object to String", e);
		}
		return output;
	}

	// Getters
	public String getUuid() {
		return this.uuid;
	}

	public String getAdminName() {
		return this.admin_name;
	}

	public String getCreated() {
		return this.created;
	}

	public String getUpdated() {
		return this.updated;
	}

	public String getAppUuid() {
		return this.app_uuid;
	}

	/**
	 * May return null when the couponset was built from JSON without an "img" array.
	 */
	public JSONArray getImg() {
		return this.img;
	}

	public String getImgPreview() {
		return this.img_preview;
	}

	public int getSorting() {
		return this.sorting;
	}

	public boolean isActive() {
		return this.active;
	}

	public boolean isVisible() {
		return this.visible;
	}

	public boolean isBuyable() {
		return this.buyable;
	}

	public boolean isUserGenerated() {
		return this.user_generated;
	}

	/**
	 * May return null when the couponset was built from JSON without a "limits" object.
	 */
	public JSONObject getLimits() {
		return this.limits;
	}

	public int getPoints() {
		return this.points;
	}

	public String getPointsCause() {
		return this.points_cause;
	}

	public String getExpiration() {
		return this.expiration;
	}

	public boolean isThirdPartyService() {
		return this.third_party_service;
	}

	public String getName() {
		return this.name;
	}

	public String getDescription() {
		return this.description;
	}

	public String getShortDescription() {
		return this.short_description;
	}

	public String getDiscount() {
		return this.discount;
	}

	public String getCategory() {
		return this.category;
	}

	public String getTerms() {
		return this.terms;
	}

	public int getAvailability() {
		return this.availability;
	}
}
