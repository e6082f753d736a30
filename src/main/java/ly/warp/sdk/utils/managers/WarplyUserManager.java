package ly.warp.sdk.utils.managers;

import ly.warp.sdk.Warply;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.callbacks.SimpleCallbackReceiver;
import ly.warp.sdk.utils.WarpJSONParser;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.constants.WarpConstants.MicroApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for managing consumer data and user tagging for the user of the SDK.
 */
public class WarplyUserManager {

	/* Constants data */
	private static final String ACTION = "action";
	private static final String ACTION_ADD_TAGS = "add_tags";
	private static final String ACTION_REMOVE_TAGS = "remove_tags";
	private static final String ACTION_REWRITE_TAGS = "rewrite_tags";
	private static final String ACTION_REMOVE_ALL_TAGS = "remove_all_tags";
	private static final String TAGS = "tags";

	/**
	 * Sends the user's name.
	 * 
	 * @param name
	 *            the user's name.
	 */
	public static void sendName(String name) {
		// Every sender checks its micro-app flag first. When the flag is off, the data is dropped
		// and only logged, with no queuing for later.
		if (WarplyServerPreferencesManager.isMicroAppActive(MicroApp.CONSUMER)) {
			sendLoginData("user_name", name);
		} else {
			WarpUtils.log("consumer data micro-app is not active");
		}
	}

	/**
	 * Sends the user's e-mail address.
	 * 
	 * @param email
	 *            the user's e-mail address.
	 */
	public static void sendEmail(String email) {
		if (WarplyServerPreferencesManager.isMicroAppActive(MicroApp.CONSUMER)) {
			sendLoginData("user_email", email);
		} else {
			WarpUtils.log("consumer data micro-app is not active");
		}
	}

	/**
	 * Sends the user's phone number.
	 * 
	 * @param msisdn
	 *            the user's phone number.
	 */
	public static void sendMsisdn(String msisdn) {
		if (WarplyServerPreferencesManager.isMicroAppActive(MicroApp.CONSUMER)) {
			sendLoginData("msisdn", msisdn);
		} else {
			WarpUtils.log("consumer data micro-app is not active");
		}
	}

	/**
	 * Sends custom data to the server as a JSON Object.
	 * 
	 * @param customData
	 *            JSON Object representing the data to be sent to the Warply Backend.
	 */
	public static void sendCustomData(JSONObject customData) {
		if (WarplyServerPreferencesManager.isMicroAppActive(MicroApp.CONSUMER)) {
			sendConsumerDataWithJSON("custom_data", customData);
		} else {
			WarpUtils.log("consumer data micro-app is not active");
		}
	}

	/**
	 * Gets the custom data associated to the consumer.
	 * 
	 * @param receiver
	 *            callback receiver to get the data as a JSONObject or error code if unsuccessful.
	 */
	public static void getCustomData(final CallbackReceiver<JSONObject> receiver) {
		if (WarplyServerPreferencesManager.isMicroAppActive(MicroApp.CONSUMER)) {
			Warply.getMicroappData("consumer_data",
					new CallbackReceiver<JSONObject>() {
						@Override
						public void onSuccess(JSONObject response) {
							JSONObject context = WarpJSONParser.getJObjectFromJSON(response,
									"context");
							JSONObject consumerObject = null, customDataObject = null;
							// Missing "context" or "consumer_data" is not an error. It falls
							// through to onSuccess(null), the same result as an absent
							// "custom_data".
							if (context != null
									&& context.has("consumer_data")) {
								consumerObject = WarpJSONParser.getJObjectFromJSON(context,
										"consumer_data");
							}
							if (consumerObject != null
									&& consumerObject.has("custom_data")) {
								customDataObject = WarpJSONParser.getJObjectFromJSON(consumerObject,
										"custom_data");
								// Passes null if "custom_data" is present but is not a JSON
								// object.
								receiver.onSuccess(customDataObject);
							} else {
								receiver.onSuccess(null);
							}
						}

						@Override
						public void onFailure(int errorCode) {
							receiver.onFailure(errorCode);
							WarpUtils.log("get data from WarplyUserManager returned error: "
									+ errorCode);
						}
					});
		} else {
			WarpUtils.log("consumer data micro-app is not active");
			receiver.onFailure(2);
		}
	}

	/**
	 * Gets the user's name associated to the account.
	 * 
	 * @param receiver
	 *            callback receiver to get the data as a String or error code if unsuccessful.
	 */
	public static void getName(final CallbackReceiver<String> receiver) {
		// The key is passed after the receiver. The wrapper forwards both callbacks unchanged.
		getLoginData(new CallbackReceiver<String>() {
			@Override
			public void onSuccess(String response) {
				receiver.onSuccess(response);
			}

			@Override
			public void onFailure(int errorCode) {
				receiver.onFailure(errorCode);
			}
		}, "user_name");
	}

	/**
	 * Gets the user's email associated to the account.
	 * 
	 * @param receiver
	 *            callback receiver to get the data as a String or error code if unsuccessful.
	 */
	public static void getEmail(final CallbackReceiver<String> receiver) {
		getLoginData(new CallbackReceiver<String>() {
			@Override
			public void onSuccess(String response) {
				receiver.onSuccess(response);
			}

			@Override
			public void onFailure(int errorCode) {
				receiver.onFailure(errorCode);
			}
		}, "user_email");
	}

	/**
	 * Helper function to get the data value from the consumer data micro-app.
	 * 
	 * @param receiver
	 *            callback receiver to get the data as a String or error code if unsuccessful.
	 * @param key
	 *            key to get the value for.
	 */
	private static void getLoginData(final CallbackReceiver<String> receiver, final String key) {
		// The activation check happens here, so getName, getEmail and getMsisdn share it.
		if (WarplyServerPreferencesManager.isMicroAppActive(MicroApp.CONSUMER)) {
			Warply.getMicroappData("consumer_data",
					new CallbackReceiver<JSONObject>() {
						@Override
						public void onSuccess(JSONObject response) {
							JSONObject context = WarpJSONParser.getJObjectFromJSON(response,
									"context");
							JSONObject consumerObject = null;
							if (context != null
									&& context.has("consumer_data")) {
								consumerObject = WarpJSONParser.getJObjectFromJSON(context,
										"consumer_data");
							}
							// Absent data and a non-string value both yield onSuccess(null).
							// onFailure is used only for request errors.
							if (consumerObject != null && consumerObject.has(key)) {
								String value = WarpJSONParser.getStringFromJSON(consumerObject, key,
										null);
								receiver.onSuccess(value);
							} else {
								receiver.onSuccess(null);
							}
						}

						@Override
						public void onFailure(int errorCode) {
							receiver.onFailure(errorCode);
							WarpUtils.log("get data from WarplyUserManager returned error: "
									+ errorCode);
						}
					});
		} else {
			WarpUtils.log("consumer data micro-app is not active");
			receiver.onFailure(2);
		}
	}

	/**
	 * Gets the user's phone number associated to the account.
	 * 
	 * @param receiver
	 *            callback receiver to get the data as a String or error code if unsuccessful.
	 */
	public static void getMsisdn(final CallbackReceiver<String> receiver) {
		getLoginData(new CallbackReceiver<String>() {
			@Override
			public void onSuccess(String response) {
				receiver.onSuccess(response);
			}

			@Override
			public void onFailure(int errorCode) {
				receiver.onFailure(errorCode);
			}
		}, "msisdn");
	}

	/**
	 * Sends the login data for the user.
	 * 
	 * @param dataType
	 *            the type of data to send.
	 * @param data
	 *            the data to send.
	 */
	private static void sendLoginData(String dataType, String data) {
		JSONObject jsonToSend = new JSONObject();
		try {
			// putOpt adds nothing when the value is null. A null name, email or msisdn therefore
			// posts an empty object under "login_data" rather than clearing the field.
			jsonToSend.putOpt(dataType, data);
		} catch (JSONException e) {
			WarpUtils.log(
					"JSON Exception thrown while creating the object in sendData at WarplyUserManager",
					e);
		}
		// Login fields go to the "login_data" micro-app, while reads in getLoginData come from
		// "consumer_data". A value sent here is read back only if the backend reflects it there.
		Warply.postMicroappData("login_data", jsonToSend, true);
	}

	/**
	 * Sends Consumer Data to the micro-app as a JSON Object.
	 * 
	 * @param dataType
	 *            the data type acting as the key for the value in the JSONObject.
	 * @param data
	 *            the JSON Object with the data to send.
	 */
	private static void sendConsumerDataWithJSON(String dataType, JSONObject data) {
		JSONObject jsonToSend = new JSONObject();
		try {
			// A null customData posts an empty object, because putOpt skips null values.
			jsonToSend.putOpt(dataType, data);
		} catch (JSONException e) {
			WarpUtils.log(
					"JSON Exception thrown while creating the object in sendData at WarplyUserManager",
					e);
		}
		Warply.postMicroappData("consumer_data", jsonToSend, true);
	}

	/**
	 * Adds a new tag for the user.
	 * 
	 * @param tagToAdd
	 *            the tag to add.
	 */
	public static void addTag(String tagToAdd) {
		// Wraps the single tag so that the activation check and the empty-input check in addTags
		// apply to it too. A null tag is still sent as an element.
		String[] tagsMiniArray = new String[1];
		tagsMiniArray[0] = tagToAdd;
		addTags(tagsMiniArray);
	}

	/**
	 * Adds a list of tags for the user.
	 * 
	 * @param tagsToAdd
	 *            an array with the tags to add.
	 */
	public static void addTags(String[] tagsToAdd) {
		if (WarplyServerPreferencesManager.isMicroAppActive(MicroApp.USER_TAGGING)) {
			// A null or empty array is silently ignored. Nothing is stored locally or posted.
			if (tagsToAdd != null && tagsToAdd.length > 0) {
				try {
					JSONObject jsonToSend = new JSONObject();
					JSONArray tagsJsonArray = new JSONArray();
					jsonToSend.putOpt(ACTION, ACTION_ADD_TAGS);
					for (String tag : tagsToAdd) {
						tagsJsonArray.put(tag);
					}
					jsonToSend.putOpt(TAGS, tagsJsonArray);
					// Local list of tags
					WarplyDBHelper.getInstance(Warply.getWarplyContext()).saveTags(tagsToAdd);
					Warply.postMicroappData("tags", jsonToSend, true);
				} catch (JSONException e) {
					WarpUtils.log(
							"JSON Exception thrown while creating the object in addTags at WarplyUserManager",
							e);
				}
			}
		} else {
			WarpUtils.log("user tagging micro-app is not active");
		}
	}

	/**
	 * Removes a tag for the user.
	 * 
	 * @param tag
	 *            the tag to remove.
	 */
	public static void removeTag(String tag) {
		String[] tags = new String[1];
		tags[0] = tag;
		removeTags(tags);
	}

	/**
	 * Removes a list of tags from the user's list.
	 * 
	 * @param tagsToRemove
	 *            an array with the list of tags to remove.
	 */
	public static void removeTags(String[] tagsToRemove) {
		if (WarplyServerPreferencesManager.isMicroAppActive(MicroApp.USER_TAGGING)) {
			// A null or empty array is ignored, with no local change and no post.
			if (tagsToRemove != null && tagsToRemove.length > 0) {
				try {
					JSONObject jsonToSend = new JSONObject();
					JSONArray tagsJsonArray = new JSONArray();
					jsonToSend.putOpt(ACTION, ACTION_REMOVE_TAGS);
					for (String tag : tagsToRemove) {
						tagsJsonArray.put(tag);
					}
					jsonToSend.putOpt(TAGS, tagsJsonArray);
					// Local list
					WarplyDBHelper.getInstance(Warply.getWarplyContext()).removeTags(tagsToRemove);
					Warply.postMicroappData("tags", jsonToSend, true);
				} catch (JSONException e) {
					WarpUtils
							.log("JSON Exception thrown while creating the object for in removeTags at WarplyUserManager",
									e);
				}
			}
		} else {
			WarpUtils.log("user tagging micro-app is not active");
		}
	}

	/**
	 * Removes all tags from the user.
	 * 
	 */
	public static void removeAllTags() {
		if (WarplyServerPreferencesManager.isMicroAppActive(MicroApp.USER_TAGGING)) {
			try {
				// Local removal
				WarplyDBHelper.getInstance(Warply.getWarplyContext()).removeAllTags();

				// Remote removal
				JSONObject jsonToSend = new JSONObject();
				jsonToSend.putOpt(ACTION, ACTION_REMOVE_ALL_TAGS);
				Warply.postMicroappData("tags", jsonToSend, true);
			} catch (JSONException e) {
				WarpUtils
						.log("JSON Exception thrown while creating the object for removeAllTags at WarplyUserManager",
								e);
			}
		} else {
			WarpUtils.log("user tagging micro-app is not active");
		}
	}

	/**
	 * Rewrites the user tags, basically re syncs the local list with the Warply backend.
	 * 
	 */
	public static void rewriteTags() {
		if (WarplyServerPreferencesManager.isMicroAppActive(MicroApp.USER_TAGGING)) {
			// This sends the whole local list as the new remote set. When the local list is null
			// or empty, nothing is posted, so remote tags are left unchanged rather than cleared.
			// Use removeAllTags for that.
			String[] tags = WarplyDBHelper.getInstance(Warply.getWarplyContext()).getTags();
			if (tags != null && tags.length > 0) {
				try {
					JSONObject jsonToSend = new JSONObject();
					jsonToSend.putOpt(ACTION, ACTION_REWRITE_TAGS);
					JSONArray tagsJsonArray = new JSONArray();
					for (String tag : tags) {
						tagsJsonArray.put(tag);
					}
					jsonToSend.putOpt(TAGS, tagsJsonArray);
					Warply.postMicroappData("tags", jsonToSend, true);
				} catch (JSONException e) {
					WarpUtils
							.log("JSON Exception thrown while creating the object for rewriteTags at WarplyUserManager",
									e);
				}
			}
		} else {
			WarpUtils.log("user tagging micro-app is not active");
		}
	}

	/**
	 * Gets the list of tags for the user.
	 * 
	 * @param receiver
	 *            callback receiver to get the list of tags as a String array, if there is no tag
	 *            the value will be null or error code if unsuccessful.
	 */
	public static void getTags(final SimpleCallbackReceiver<String[]> receiver) {
		if (WarplyServerPreferencesManager.isMicroAppActive(MicroApp.USER_TAGGING)) {
			Warply.getContext(new CallbackReceiver<JSONObject>() {
				@Override
				public void onSuccess(JSONObject response) {
					String[] tagsList = null;
					JSONObject context = WarpJSONParser.getJObjectFromJSON(response,
							"context");
					if (context != null) {
						JSONArray tags = WarpJSONParser.getJSONArrayFromJson(context, TAGS);
						if (tags != null) {
							// The array keeps the server's order and length. An element that
							// cannot be read as a string becomes null at its index rather than
							// being dropped.
							tagsList = new String[tags.length()];
							for (int i = 0; i < tags.length(); i++) {
								String tag = WarpJSONParser.getStringFromJSONArray(tags, i, null);
								tagsList[i] = tag;
							}
						}
					}
					// The result is null when the response has no "context" or no "tags" array,
					// and a zero-length array when "tags" is empty.
					receiver.onSuccess(tagsList);
				}

				@Override
				public void onFailure(int errorCode) {
					receiver.onFailure(errorCode);
				}
			});
		} else {
			WarpUtils.log("user tagging micro-app is not active");
			// Error code 2 signals that the tagging micro-app is inactive, so callers always get a
			// callback.
			receiver.onFailure(2);
		}
	}

	/**
	 * Gets the list of tags of the user from the local database.
	 * 
	 * @param receiver
	 *            callback receiver to get the list of tags as a String array, if there is no tag
	 *            the value will be null or error code if unsuccessful.
	 */
	public static void getTagsLocal(final SimpleCallbackReceiver<String[]> receiver) {
		if (WarplyServerPreferencesManager.isMicroAppActive(MicroApp.USER_TAGGING)) {
			// This reads only the local database and makes no network request. It can therefore
			// differ from getTags after failed or pending posts.
			receiver.onSuccess(WarplyDBHelper.getInstance(Warply.getWarplyContext()).getTags());
		} else {
			WarpUtils.log("user tagging micro-app is not active");
			receiver.onFailure(2);
		}
	}

	/**
	 * Submits login to user session data with authentication token as parameter.
	 * 
	 * @param authToken
	 *            authentication token as a String.
	 */
	public static void sessionLogin(String authToken) {
		// Login and logout share one path and differ only in the action key of the body.
		if (WarplyServerPreferencesManager.isMicroAppActive(MicroApp.USER_SESSION)) {
			postUserSessionAction("login", authToken);
		} else {
			WarpUtils.log("user session micro-app is not active");
		}
	}

	/**
	 * Submits logout to user session data with authentication token as parameter.
	 * 
	 * @param authToken
	 *            authentication token as a String.
	 */
	public static void sessionLogout(String authToken) {
		if (WarplyServerPreferencesManager.isMicroAppActive(MicroApp.USER_SESSION)) {
			postUserSessionAction("logout", authToken);
		} else {
			WarpUtils.log("user session micro-app is not active");
		}
	}

	/**
	 * Submits data object into user_session micro application adding auth token and action to
	 * request. A failed login is retried as a register action.
	 * 
	 * @param action
	 *            method to perform
	 * @param authToken
	 *            authentication token as a String.
	 */
	private static void postUserSessionAction(final String action, final String authToken) {

		// The response body is not read. Callers learn nothing back, and only the failure path
		// matters here.
		Warply.postReceiveMicroappData("user_session",
				createUserSessionJSON(action, authToken), new CallbackReceiver<JSONObject>() {
					@Override
					public void onSuccess(JSONObject response) {
						// ignore
					}

					@Override
					public void onFailure(int errorCode) {
						// A failed login is retried once as "register" with the same token. The
						// retry passes "register", so a failing register does not retry again.
						if (action.equals("login"))
							postUserSessionAction("register",
									authToken);
					}
				});
	}

	/**
	 * Creates a JSON with auth token and according action for the user session micro app.
	 * 
	 * @param action
	 *            method to perform.
	 * @param authToken
	 *            authentication token as a String.
	 */
	private static JSONObject createUserSessionJSON(String action, String authToken) {
		// The body has the form {action: {"auth_token": token}}, for example {"login":
		// {"auth_token": "abc"}}. With a null token, putOpt leaves out the key and the inner
		// object stays empty.
		JSONObject jsonToSend = new JSONObject();
		try {
			JSONObject authTokenJson = new JSONObject();
			authTokenJson.putOpt("auth_token", authToken);
			jsonToSend.putOpt(action, authTokenJson);
		} catch (JSONException e) {
			WarpUtils
					.log("JSON Exception thrown while creating the object in createUserSessionJSON at WarplyUserManager",
							e);
		}

		return jsonToSend;

	}

	/**
	 * <p>
	 * Enables the use of Warp Notifications.
	 * </p>
	 * 
	 * @param enabled
	 *            True will set Warp Notifications are enabled for the device. False won't.
	 * @param receiver
	 *            callback receiver to get the requested value on success or error code if
	 *            unsuccessful.
	 */
	public static void setWarplyNotificationsEnabled(final boolean enabled,
			final CallbackReceiver<Boolean> receiver) {
		JSONObject json = new JSONObject();

		try {
			// json.put with a boolean cannot fail for a non-null key. The catch exists only
			// because put declares JSONException.
			json.put("warp_enabled", enabled);

			Warply.postReceiveMicroappData("application_data", json,
					new CallbackReceiver<JSONObject>() {

						@Override
						public void onSuccess(JSONObject response) {
							// Echoes the requested value instead of anything in the response.
							// Success means the post was accepted, not that the value was reread.
							receiver.onSuccess(enabled);
						}

						@Override
						public void onFailure(int errorCode) {
							receiver.onFailure(errorCode);
						}
					});

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * <p>
	 * Verifies the status of Warp notifications for incoming Warp messages.
	 * </p>
	 * 
	 * @param receiver
	 *            callback receiver to get a Boolean value indicating the status of Warp
	 *            notifications or error code if unsuccessful.
	 */
	public static void getWarplyNotificationsEnabled(final CallbackReceiver<Boolean> receiver) {
		Warply.getMicroappData("device_status", new CallbackReceiver<JSONObject>() {

			@Override
			public void onSuccess(JSONObject response) {
				try {
					// getJSONObject and getBoolean throw when a key is missing or has the wrong
					// type. Any of "context", "device_status" or "warp_enabled" being absent ends
					// in the catch below.
					JSONObject context = response
							.getJSONObject("context");
					JSONObject deviceStatus = context
							.getJSONObject("device_status");
					boolean enabled = deviceStatus
							.getBoolean("warp_enabled");
					receiver.onSuccess(enabled);
				} catch (JSONException e) {
					// Error code 3 signals that no value is stored yet.
					receiver.onFailure(3);
				}

			}

			@Override
			public void onFailure(int errorCode) {
				receiver.onFailure(errorCode);
			}
		});
	}

}
