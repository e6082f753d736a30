/*
 * Holds one tag category, made of a uuid, an admin name, a count and a name. It is read from JSON
 * or a Parcel and can be written back to either form. The JSON constructor and toJSONObject use
 * the same four keys. writeToParcel and the Parcel constructor must keep the same sequence: uuid,
 * admin_name, count, name. toString and toHumanReadableString both render the object built by
 * toJSONObject.
 */
package ly.warp.sdk.io.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class TagCategory implements Parcelable, Serializable {

	private static final long serialVersionUID = -4754964462459705285L;

	/**
	 * Necessary to make it {@link Parcelable}.
	 */
	public static final Parcelable.Creator<TagCategory> CREATOR = new Parcelable.Creator<TagCategory>() {

		@Override
		public TagCategory createFromParcel(final Parcel in) {
			return new TagCategory(in);
		}

		@Override
		public TagCategory[] newArray(final int size) {
			return new TagCategory[size];
		}
	};

	/**
	 * JSON keys.
	 */
	private static final String UUID = "uuid";
	private static final String ADMIN_NAME = "admin_name";
	private static final String NAME = "name";
	private static final String COUNT = "count";

	/**
	 * Data vars.
	 */
	private String uuid = "";
	private String admin_name = "";
	private int count = 0;
	private String name = "";

	/**
	 * {@link Parcelable} constructor.
	 *
	 * @param in
	 */
	public TagCategory(final Parcel in) {
		this.uuid = in.readString();
		this.admin_name = in.readString();
		// The count sits between the two strings in the Parcel, so it must be read third, with
		// readInt.
		this.count = in.readInt();
		this.name = in.readString();
	}

	/**
	 * Constructor from {@link JSONObject}.
	 *
	 * @param jsonObject
	 */
	public TagCategory(final JSONObject jsonObject) {
		// A null object leaves the defaults in place: empty strings and a count of 0.
		if (jsonObject != null) {
			this.uuid = jsonObject.optString(UUID);
			this.admin_name = jsonObject.optString(ADMIN_NAME);
			// optInt gives 0 for a missing key and converts numeric strings, so "12" becomes 12.
			this.count = jsonObject.optInt(COUNT);
			this.name = jsonObject.optString(NAME);
		}
	}

	/**
	 * Constructor from JSON {@link String}.
	 *
	 * @param jsonString
	 * @throws JSONException
	 */
	public TagCategory(final String jsonString) throws JSONException {

		// Malformed text throws JSONException while parsing, before any field is assigned.
		this(new JSONObject(jsonString));

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {

		dest.writeString(this.uuid);
		dest.writeString(this.admin_name);
		// Kept third, between the admin name and the name, to match the read order.
		dest.writeInt(this.count);
		dest.writeString(this.name);
	}

	/**
	 * Get a {@link JSONObject} representing the current object state.
	 *
	 * @return
	 */
	public JSONObject toJSONObject() {

		final JSONObject jsonObject = new JSONObject();

		try {

			jsonObject.putOpt(UUID, this.uuid);
			jsonObject.putOpt(ADMIN_NAME, this.admin_name);
			// The boxed int is never null, so "count" is always written, even when it is 0.
			jsonObject.putOpt(COUNT, this.count);
			jsonObject.putOpt(NAME, this.name);

		} catch (final JSONException e) {

			// When WarpConstants.DEBUG is false, the error is dropped without trace and the keys
			// already set are returned.
			if (WarpConstants.DEBUG) {
				e.printStackTrace();
			}

		}

		return jsonObject;

	}

	@Override
	public String toString() {

		if (this.toJSONObject() != null) {
			return this.toJSONObject().toString();
		} else {
			return null;
		}

	}

	public String toHumanReadableString() {

		String sz = null;

		try {
			// Indents each nesting level by two spaces. If it throws, a warning is logged and null
			// is returned.
			sz = this.toJSONObject().toString(2);
		} catch (final JSONException ex) {
			WarpUtils.warn("Failed converting TagCategory JSON object to String", ex);
		}

		return sz;
	}

	public String getUuid()
	{
		return this.uuid;
	}
	public String getAdminName()
	{
		return this.admin_name;
	}
	public int getCount()
	{
		return this.count;
	}
	public String getName()
	{
		return this.name;
	}

}
