/*
 * Holds one tag made of six strings: uuid, admin name, name, creation text, language and category.
 * It is built from JSON or a Parcel and converted back to either form. Each field starts as an
 * empty string and keeps that value when the JSON object is null or lacks the key. writeToParcel
 * and the Parcel constructor pass the six strings in one fixed order. toJSONObject writes each
 * field under the key the JSON constructor reads, and both text outputs come from that object.
 */
package ly.warp.sdk.io.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class Tags implements Parcelable, Serializable {

	private static final long serialVersionUID = -4754964462459705285L;

	/**
	 * Necessary to make it {@link Parcelable}.
	 */
	public static final Parcelable.Creator<Tags> CREATOR = new Parcelable.Creator<Tags>() {

		@Override
		public Tags createFromParcel(final Parcel in) {
			return new Tags(in);
		}

		@Override
		public Tags[] newArray(final int size) {
			return new Tags[size];
		}
	};

	/**
	 * JSON keys.
	 */
	private static final String UUID = "uuid";
	private static final String ADMIN_NAME = "admin_name";
	private static final String NAME = "name";
	private static final String CREATED = "created";
	private static final String LANGUAGE = "language";
	private static final String CATEGORY = "category";

	/**
	 * Data vars.
	 */
	private String uuid = "";
	private String admin_name = "";
	private String name = "";
	private String created = "";
	private String language = "";
	private String category = "";

	/**
	 * {@link Parcelable} constructor.
	 *
	 * @param in
	 */
	public Tags(final Parcel in) {
		// The reads follow writeToParcel exactly: uuid, admin_name, name, created, language,
		// category. A string is null here only where null was written.
		this.uuid = in.readString();
		this.admin_name = in.readString();
		this.name = in.readString();
		this.created = in.readString();
		this.language = in.readString();
		this.category = in.readString();
	}

	/**
	 * Constructor from {@link JSONObject}.
	 *
	 * @param jsonObject
	 */
	public Tags(final JSONObject jsonObject) {
		// A null object leaves all six fields as empty strings instead of throwing.
		if (jsonObject != null) {
			this.uuid = jsonObject.optString(UUID);
			this.admin_name = jsonObject.optString(ADMIN_NAME);
			this.name = jsonObject.optString(NAME);
			this.created = jsonObject.optString(CREATED);
			this.language = jsonObject.optString(LANGUAGE);
			// The category is stored as a plain string. If the key holds a nested JSON object,
			// optString stores that object's JSON text.
			this.category = jsonObject.optString(CATEGORY);
		}
	}

	/**
	 * Constructor from JSON {@link String}.
	 *
	 * @param jsonString
	 * @throws JSONException
	 */
	public Tags(final String jsonString) throws JSONException {

		// Malformed text throws JSONException while parsing, before any field is assigned.
		this(new JSONObject(jsonString));

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {

		// Adding a field means adding a write here and a read in the Parcel constructor at the
		// same position.
		dest.writeString(this.uuid);
		dest.writeString(this.admin_name);
		dest.writeString(this.name);
		dest.writeString(this.created);
		dest.writeString(this.language);
		dest.writeString(this.category);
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
			jsonObject.putOpt(UUID, this.uuid);
			jsonObject.putOpt(ADMIN_NAME, this.admin_name);
			jsonObject.putOpt(NAME, this.name);
			jsonObject.putOpt(CREATED, this.created);
			jsonObject.putOpt(LANGUAGE, this.language);
			jsonObject.putOpt(CATEGORY, this.category);

		} catch (final JSONException e) {

			// When WarpConstants.DEBUG is false, the error is dropped without trace and the partly
			// filled object is returned.
			if (WarpConstants.DEBUG) {
				e.printStackTrace();
			}

		}

		return jsonObject;

	}

	@Override
	public String toString() {

		if (this.toJSONObject() != null) {
			// Produces compact JSON with no indentation or line breaks.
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
			WarpUtils.warn("Failed converting Tags JSON object to String", ex);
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
	public String getName()
	{
		return this.name;
	}
	public String getCreated()
	{
		return this.created;
	}
	public String getLanguage()
	{
		return this.language;
	}
	public String getCategory()
	{
		return this.category;
	}

}
