package ly.warp.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The SDK's persistent settings, kept in the SharedPreferences file "warply_preferences".
 * Micro-app statuses default to true until the server says otherwise.
 */
public class WarplyPreferences {

    /**
     * Changing this name starts an empty store, losing the registration, the generated device id
     * and every status.
     */
    private static final String PREFERENCES_NAME = "warply_preferences";

    private static final String KEY_CONSUMER_APP_STATUS = "CONSUMER_APP_STATUS";
    private static final String KEY_APP_DATA_STATUS = "APP_DATA_STATUS";
    private static final String KEY_OFFERS_STATUS = "OFFERS_STATUS";
    private static final String KEY_LIFECYCLE_ANALYTICS_STATUS = "LIFECYCLE_ANALYTICS_STATUS";
    private static final String KEY_CUSTOM_ANALYTICS_STATUS = "CUSTOM_ANALYTICS_STATUS";
    private static final String KEY_USER_TAGGING_STATUS = "USER_TAGGING_STATUS";
    private static final String KEY_DEVICE_INFO_STATUS = "DEVICE_INFO_STATUS";
    private static final String KEY_USER_SESSION_STATUS = "USER_SESSION_STATUS";
    private static final String KEY_BEACONS_STATUS = "BEACONS_STATUS";
    private static final String KEY_RADIO_SILENT_STATUS = "RADIO_SILENT_STATUS";
    private static final String KEY_LOCATION_CHANGED_RECEIVER_STATUS = "LocationChangedReceiverStatus";
    private static final String KEY_UPDATE_LOCATION_SERVICE_STATUS = "UpdateLocationServiceStatus";
    private static final String KEY_WEB_ID = "WEB_ID";
    private static final String KEY_API_KEY = "API_KEY";
    private static final String KEY_DEVICE_ID = "DEVICE_ID";

    /**
     * Used as the default of the location receiver status, the opposite of the micro-app statuses,
     * which default to true.
     */
    private static final String STATUS_OFF = "off";

    private final SharedPreferences mPreferences;

    /**
     * @param context any context of the application
     */
    public WarplyPreferences(Context context) {
        // The platform keeps one shared store per file name, so every instance sees the others'
        // writes at once.
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private boolean getStatus(String key) {
        // A key never saved reads as true: a micro-app counts as on until a false is stored for
        // it.
        return mPreferences.getBoolean(key, true);
    }

    private void saveStatus(String key, boolean active) {
        // apply updates memory at once and writes to disk in the background. A following read
        // therefore sees the value, but nothing reports a failed disk write.
        mPreferences.edit().putBoolean(key, active).apply();
    }

    // ===== Micro-app statuses =====

    /**
     * @return the stored status of the consumer data micro-app, true by default
     */
    public boolean getConsumerAppStatus() {
        // Each status has its own key string, and that string is what sits on disk. Renaming a key
        // resets that status to true.
        return getStatus(KEY_CONSUMER_APP_STATUS);
    }

    /**
     * @param active the status of the consumer data micro-app
     */
    public void saveConsumerAppStatus(boolean active) {
        saveStatus(KEY_CONSUMER_APP_STATUS, active);
    }

    /**
     * @return the stored status of the application data micro-app, true by default
     */
    public boolean getAppDataStatus() {
        return getStatus(KEY_APP_DATA_STATUS);
    }

    /**
     * @param active the status of the application data micro-app
     */
    public void saveAppDataStatus(boolean active) {
        saveStatus(KEY_APP_DATA_STATUS, active);
    }

    /**
     * @return the stored status of the offers micro-app, true by default
     */
    public boolean getOffersStatus() {
        return getStatus(KEY_OFFERS_STATUS);
    }

    /**
     * @param active the status of the offers micro-app
     */
    public void saveOffersStatus(boolean active) {
        saveStatus(KEY_OFFERS_STATUS, active);
    }

    /**
     * @return the stored status of the lifecycle analytics micro-app, true by default
     */
    public boolean getLifeCycleAnalyticsStatus() {
        return getStatus(KEY_LIFECYCLE_ANALYTICS_STATUS);
    }

    /**
     * @param active the status of the lifecycle analytics micro-app
     */
    public void saveLifeCycleAnalyticsStatus(boolean active) {
        saveStatus(KEY_LIFECYCLE_ANALYTICS_STATUS, active);
    }

    /**
     * @return the stored status of the custom analytics micro-app, true by default
     */
    public boolean getCustomAnalyticsStatus() {
        return getStatus(KEY_CUSTOM_ANALYTICS_STATUS);
    }

    /**
     * @param active the status of the custom analytics micro-app
     */
    public void saveCustomAnalyticsStatus(boolean active) {
        saveStatus(KEY_CUSTOM_ANALYTICS_STATUS, active);
    }

    /**
     * @return the stored status of the user tagging micro-app, true by default
     */
    public boolean getUserTaggingStatus() {
        return getStatus(KEY_USER_TAGGING_STATUS);
    }

    /**
     * @param active the status of the user tagging micro-app
     */
    public void saveUserTaggingStatus(boolean active) {
        saveStatus(KEY_USER_TAGGING_STATUS, active);
    }

    /**
     * @return the stored status of the device info micro-app, true by default
     */
    public boolean getDeviceInfoStatus() {
        return getStatus(KEY_DEVICE_INFO_STATUS);
    }

    /**
     * @param active the status of the device info micro-app
     */
    public void saveDeviceInfoStatus(boolean active) {
        saveStatus(KEY_DEVICE_INFO_STATUS, active);
    }

    /**
     * @return the stored status of the user session micro-app, true by default
     */
    public boolean getUserSessionStatus() {
        return getStatus(KEY_USER_SESSION_STATUS);
    }

    /**
     * @param active the status of the user session micro-app
     */
    public void saveUserSessionStatus(boolean active) {
        saveStatus(KEY_USER_SESSION_STATUS, active);
    }

    /**
     * @return the stored status of the beacons micro-app, true by default
     */
    public boolean getBeaconsStatus() {
        return getStatus(KEY_BEACONS_STATUS);
    }

    /**
     * @param active the status of the beacons micro-app
     */
    public void saveBeaconsStatus(boolean active) {
        saveStatus(KEY_BEACONS_STATUS, active);
    }

    /**
     * @return the stored status of the radio silent micro-app, true by default
     */
    public boolean getRadioSilentStatus() {
        return getStatus(KEY_RADIO_SILENT_STATUS);
    }

    /**
     * @param active the status of the radio silent micro-app
     */
    public void saveRadioSilentStatus(boolean active) {
        saveStatus(KEY_RADIO_SILENT_STATUS, active);
    }

    // ===== Generic values =====

    /**
     * @param key   the preference key
     * @param value the value to store
     */
    public void saveInt(String key, int value) {
        // The generic values share one namespace with the SDK's own keys. Reading a key with a
        // getter of another type throws ClassCastException.
        mPreferences.edit().putInt(key, value).apply();
    }

    /**
     * @param key          the preference key
     * @param defaultValue returned when nothing is stored under key
     * @return the stored value or defaultValue
     */
    public int getInt(String key, int defaultValue) {
        return mPreferences.getInt(key, defaultValue);
    }

    /**
     * @param key   the preference key
     * @param value the value to store
     */
    public void saveLong(String key, long value) {
        mPreferences.edit().putLong(key, value).apply();
    }

    /**
     * @param key          the preference key
     * @param defaultValue returned when nothing is stored under key
     * @return the stored value or defaultValue
     */
    public long getLong(String key, long defaultValue) {
        return mPreferences.getLong(key, defaultValue);
    }

    /**
     * @param key   the preference key
     * @param value the value to store
     */
    public void saveBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    /**
     * @param key          the preference key
     * @param defaultValue returned when nothing is stored under key
     * @return the stored value or defaultValue
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        return mPreferences.getBoolean(key, defaultValue);
    }

    /**
     * Stores an array, kept in order as a JSON array. A null array removes the key.
     *
     * @param key    the preference key
     * @param values the array to store, may be null; null elements are kept
     */
    public void saveStringArray(String key, String[] values) {
        if (values == null) {
            // Removing the key, rather than storing something, is what makes getStringArray return
            // null afterwards. An empty array is stored as "[]" and read back with length 0.
            mPreferences.edit().remove(key).apply();
            return;
        }
        JSONArray array = new JSONArray();
        for (String value : values) {
            // A null element is written as JSON null and read back as null, not as the text
            // "null".
            array.put(value);
        }
        mPreferences.edit().putString(key, array.toString()).apply();
    }

    /**
     * @param key the preference key
     * @return the stored array, or null when none (or a null one) was stored
     */
    public String[] getStringArray(String key) {
        // A key written by another setter holds a non-string and throws ClassCastException here.
        String stored = mPreferences.getString(key, null);
        if (stored == null) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(stored);
            String[] values = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                // isNull is checked first because optString turns JSON null into the text "null".
                values[i] = array.isNull(i) ? null : array.optString(i);
            }
            return values;
        } catch (JSONException e) {
            WarpUtils.warn("Stored array " + key + " is not readable", e);
            // Unreadable data reads as null, the same as absent; the stored text is left in place.
            return null;
        }
    }

    // ===== Location =====

    /**
     * @return "on" or "off", the stored state of the location changed receiver; "off" by default
     */
    public String getLocationChangedReceiverStatus() {
        // Any string saved is returned as it is; only the default is fixed to "off".
        return mPreferences.getString(KEY_LOCATION_CHANGED_RECEIVER_STATUS, STATUS_OFF);
    }

    /**
     * @param status "on" or "off"
     */
    public void saveLocationChangedReceiverStatus(String status) {
        mPreferences.edit().putString(KEY_LOCATION_CHANGED_RECEIVER_STATUS, status).apply();
    }

    /**
     * @param status "on" or "off", the state of the update user location service
     */
    public void saveUpdateLocationServiceStatus(String status) {
        mPreferences.edit().putString(KEY_UPDATE_LOCATION_SERVICE_STATUS, status).apply();
    }

    // ===== Identity =====

    /**
     * @return the web id given at registration, or "" before it
     */
    public String getWebId() {
        // The default is "" rather than null, which isRegisteredWarply treats as not registered.
        return mPreferences.getString(KEY_WEB_ID, "");
    }

    /**
     * @param webId the web id given at registration
     */
    public void saveWebId(String webId) {
        mPreferences.edit().putString(KEY_WEB_ID, webId).apply();
    }

    /**
     * @return the api key given at registration, or "" before it
     */
    public String getApiKey() {
        return mPreferences.getString(KEY_API_KEY, "");
    }

    /**
     * @param apiKey the api key given at registration
     */
    public void saveApiKey(String apiKey) {
        mPreferences.edit().putString(KEY_API_KEY, apiKey).apply();
    }

    /**
     * @return the device id the SDK generated when the platform gave none, or null
     */
    public String getDeviceId() {
        // The default is null, unlike the web id, because getUniqueDeviceId checks for null to
        // decide when to generate an id.
        return mPreferences.getString(KEY_DEVICE_ID, null);
    }

    /**
     * @param deviceId the device id the SDK generated
     */
    public void saveDeviceId(String deviceId) {
        mPreferences.edit().putString(KEY_DEVICE_ID, deviceId).apply();
    }
}
