/*
 * Holds one campaign record made of string fields, an int sort key and a boolean flag. It is built
 * from a JSON object or string and passed on as a Parcel or by Java serialization. The JSON
 * constructor and toJSONObject use the same key constants, so JSON written by toJSONObject can be
 * read back by the JSON constructor. The Parcel constructor and writeToParcel are linked only by
 * the order of their reads and writes. toString and toHumanReadableString both start from
 * toJSONObject, so a field left out there never shows in either text.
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
 * The Campaign data structure.
 *
 */
public class NewCampaign implements Parcelable, Serializable {

	private static final long serialVersionUID = -4754964462459705285L;

	/**
	 * Necessary to make it {@link Parcelable}.
	 */
	public static final Parcelable.Creator<NewCampaign> CREATOR = new Parcelable.Creator<NewCampaign>() {

		// Delegates to the Parcel constructor, which reads the values in the sequence
		// writeToParcel wrote them.
		@Override
		public NewCampaign createFromParcel(final Parcel in) {
			return new NewCampaign(in);
		}

		// Returns an array of the requested size with every slot null, for the Parcel framework to
		// fill.
		@Override
		public NewCampaign[] newArray(final int size) {
			return new NewCampaign[size];
		}
	};

	/**
	 * JSON keys.
	 */
	private static final String CAMPAIGN_TYPE = "campaign_type";
	/**
	 * These keys are used both by the JSON constructor and by toJSONObject, so renaming one
	 * changes both reading and writing.
	 */
	private static final String COMMUNICATION_CATEGORY = "communication_category";
	private static final String COMMUNICATION_NAME = "communication_name";
	private static final String COMMUNICATION_UUID = "communication_uuid";
	private static final String DELIVERY_METHOD = "delivery_method";
	private static final String DESCRIPTION = "description";
	private static final String DISPLAY_TYPE = "display_type";
	private static final String END_DATE = "end_date";
	private static final String EXTRA_FIELDS = "extra_fields";
	private static final String INDEX_URL = "index_url";
	private static final String IS_NEW = "is_new";
	private static final String LOGO_URL = "logo_url";
	private static final String MESSAGE = "message";
	private static final String SETTINGS = "settings";
	private static final String SORTING = "sorting";
	private static final String START_DATE = "start_date";
	private static final String SUBTITLE = "subtitle";
	private static final String TITLE = "title";
	private static final String CATEGORY = "category";
	private static final String AUDIENCE = "audience";
	private static final String WORKFLOW_SETTINGS = "workflow_settings";

	/**
	 * Data vars.
	 */
	private final String indexUrl;
	private final String message;
	private final String communicationUUID;
	private final String subtitle;
	private final String title;
	/**
	 * Set from optInt, so it is 0 when the JSON key is missing or not numeric.
	 */
	private final int sorting;
	/**
	 * The only non-final data field; both constructors overwrite this false initializer.
	 */
	private boolean isNew = false;
	private final String logoUrl;
	private final String extraFields;
	private final String deliveryMethod;
	private final String displayType;
	private final String settings;
	private final String audience;
	private final String workflowSettings;
	private final String description;
	private final String startDate;
	private final String endDate;
	private final String communicationName;
	private final String communicationCategory;
	private final String category;
	private final String campaignType;

	/**
	 * {@link Parcelable} constructor.
	 *
	 * @param in
	 */
	public NewCampaign(final Parcel in) {
		// Each read must match writeToParcel in position and type; moving one read shifts every
		// later field onto the wrong value.
		this.indexUrl = in.readString();
		this.message = in.readString();
		this.communicationUUID = in.readString();
		this.subtitle = in.readString();
		this.title = in.readString();
		this.sorting = in.readInt();
		this.isNew = in.readByte() == 0 ? false : true;
		this.logoUrl = in.readString();
		this.extraFields = in.readString();
		this.deliveryMethod = in.readString();
		this.displayType = in.readString();
		this.settings = in.readString();
		this.audience = in.readString();
		this.workflowSettings = in.readString();
		this.description = in.readString();
		this.startDate = in.readString();
		this.endDate = in.readString();
		this.communicationName = in.readString();
		this.communicationCategory = in.readString();
		this.category = in.readString();
		this.campaignType = in.readString();
	}

	/**
	 * Constructor from {@link JSONObject}.
	 *
	 * @param jsonObject
	 */
	public NewCampaign(final JSONObject jsonObject) {

		// A null jsonObject throws NullPointerException at this first dereference. optString gives
		// an empty string for a missing key, so strings built here are never null. Strings read
		// from a Parcel are null only where null was written.
		this.indexUrl = jsonObject.optString(INDEX_URL);
		this.logoUrl = jsonObject.optString(LOGO_URL);
		this.communicationUUID = jsonObject.optString(COMMUNICATION_UUID);
		this.subtitle = jsonObject.optString(SUBTITLE);
		this.message = jsonObject.optString(MESSAGE);
		this.category = jsonObject.optString(CATEGORY);
		this.title = jsonObject.optString(TITLE);
		// optInt converts a numeric string, so {"sorting":"3"} yields 3, and a missing key yields
		// 0.
		this.sorting = jsonObject.optInt(SORTING);
		this.extraFields = jsonObject.optString(EXTRA_FIELDS);
		this.campaignType = jsonObject.optString(CAMPAIGN_TYPE);
		this.deliveryMethod = jsonObject.optString(DELIVERY_METHOD);
		this.displayType = jsonObject.optString(DISPLAY_TYPE);
		this.settings = jsonObject.optString(SETTINGS);
		this.audience = jsonObject.optString(AUDIENCE);
		this.workflowSettings = jsonObject.optString(WORKFLOW_SETTINGS);
		this.description = jsonObject.optString(DESCRIPTION);
		this.startDate = jsonObject.optString(START_DATE);
		this.endDate = jsonObject.optString(END_DATE);
		this.communicationName = jsonObject.optString(COMMUNICATION_NAME);
		this.communicationCategory = jsonObject.optString(COMMUNICATION_CATEGORY);
		// optBoolean gives false for a missing key and also accepts the strings "true" or "false"
		// in any letter case.
		this.isNew = jsonObject.optBoolean(IS_NEW);

	}

	/**
	 * Constructor from JSON {@link String}.
	 *
	 * @param jsonString
	 * @throws JSONException
	 */
	public NewCampaign(final String jsonString) throws JSONException {

		// Malformed text throws JSONException while the JSONObject is being parsed, before any
		// field is assigned.
		this(new JSONObject(jsonString));

	}

	@Override
	public int describeContents() {
		// Nothing written holds a file descriptor, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {

		// A new field must be added at the same position here and in the Parcel constructor, with
		// the matching read and write methods.
		dest.writeString(this.indexUrl);
		dest.writeString(this.message);
		dest.writeString(this.communicationUUID);
		dest.writeString(this.subtitle);
		dest.writeString(this.title);
		dest.writeInt(this.sorting);
		dest.writeInt(this.isNew ? 1 : 0);
		dest.writeString(this.logoUrl);
		dest.writeString(this.extraFields);
		dest.writeString(this.deliveryMethod);
		dest.writeString(this.displayType);
		dest.writeString(this.settings);
		dest.writeString(this.audience);
		dest.writeString(this.workflowSettings);
		dest.writeString(this.description);
		dest.writeString(this.startDate);
		dest.writeString(this.endDate);
		dest.writeString(this.communicationName);
		dest.writeString(this.communicationCategory);
		dest.writeString(this.category);
		dest.writeString(this.campaignType);
	}

	/**
	 * Get a {@link JSONObject} representing the current object state.
	 *
	 * @return
	 */
	public JSONObject toJSONObject() {

		// A new object is built on every call, so changes made to the returned JSON do not reach
		// this campaign.
		final JSONObject jsonObject = new JSONObject();

		try {

			// putOpt skips null values, so a field that came back null from a Parcel is left out
			// instead of being written as JSON null.
			jsonObject.putOpt(INDEX_URL, this.indexUrl);
			jsonObject.putOpt(LOGO_URL, this.logoUrl);
			jsonObject.putOpt(MESSAGE, this.message);
			jsonObject.putOpt(COMMUNICATION_UUID, this.communicationUUID);
			jsonObject.putOpt(SUBTITLE, this.subtitle);
			jsonObject.putOpt(TITLE, this.title);
			// The int and the boolean are boxed and never null, so "sorting" and "is_new" always
			// appear, even at 0 and false.
			jsonObject.putOpt(SORTING, this.sorting);
			jsonObject.putOpt(IS_NEW, this.isNew);
			jsonObject.putOpt(EXTRA_FIELDS, this.extraFields);
			jsonObject.putOpt(DELIVERY_METHOD, this.deliveryMethod);
			jsonObject.putOpt(DISPLAY_TYPE, this.displayType);
			jsonObject.putOpt(SETTINGS, this.settings);
			jsonObject.putOpt(AUDIENCE, this.audience);
			jsonObject.putOpt(WORKFLOW_SETTINGS, this.workflowSettings);
			jsonObject.putOpt(DESCRIPTION, this.description);
			jsonObject.putOpt(START_DATE, this.startDate);
			jsonObject.putOpt(END_DATE, this.endDate);
			jsonObject.putOpt(COMMUNICATION_NAME, this.communicationName);
			jsonObject.putOpt(COMMUNICATION_CATEGORY, this.communicationCategory);
			jsonObject.putOpt(CATEGORY, this.category);
			jsonObject.putOpt(CAMPAIGN_TYPE, this.campaignType);

		} catch (final JSONException e) {

			// When WarpConstants.DEBUG is false, the error is dropped without trace and the keys
			// set before the failure are still returned.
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
			// toString(2) puts each key on its own line, indented two spaces per nesting level. If
			// it throws, a warning is logged and null is returned.
			sz = this.toJSONObject().toString(2);
		} catch (final JSONException ex) {
			WarpUtils.warn("Failed converting Campaign JSON object to String", ex);
		}

		return sz;
	}

	public String getMessage()
	{
		return this.message;
	}

	public String getSubtitle()
	{
		return this.subtitle;
	}

	public String getTitle()
	{
		return this.title;
	}

	public int getSorting()
	{
		return this.sorting;
	}

	public boolean getIsNew()
	{
		return this.isNew;
	}


	public String getLogoUrl()
	{
		return this.logoUrl;
	}

	public String getIndexUrl()
	{
		return this.indexUrl;
	}

	public String getExtraFields()
	{
		return this.extraFields;
	}

	public String getDeliveryMethod()
	{
		return this.deliveryMethod;
	}

	public String getDisplayType()
	{
		return this.displayType;
	}

	public String getCampaignType()
	{
		return this.campaignType;
	}

	public String getSettings()
	{
		return this.settings;
	}

	public String getAudience()
	{
		return this.audience;
	}

	public String getWorkflowSettings()
	{
		return this.workflowSettings;
	}

	public String getCategory() { return this.category; }

	public String getDescription()
	{
		return this.description;
	}

	public String getCommunicationUUID()
	{
		return this.communicationUUID;
	}

	public String getStartDate()
	{
		return this.startDate;
	}

	public String getEndDate(){ return this.endDate; }

	public String getCommunicationName(){ return this.communicationName; }

	public String getCommunicationCategory(){ return this.communicationCategory; }

	/**
	 * Returns the same field as getIsNew.
	 */
	public boolean isNew()
	{
		return this.isNew;
	}

}
