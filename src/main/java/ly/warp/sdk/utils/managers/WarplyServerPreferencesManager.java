/*
 * Keeps a static map of which micro apps the backend has enabled, and refreshes it, along with
 * location, beacon and app-update settings, from the server's micro-app response.
 * checkServerPreferences fetches that response. On success it builds the statuses with
 * getMicroAppStatuses and hands them to saveMicroAppStatusesAtPreferences, which replaces the
 * in-memory map and persists each flag. It then writes the other settings and notifies the
 * listener. isMicroAppActive reads the map, and if nothing has been loaded yet it first fills the
 * map from the persisted flags through initiateMicroAppStatusesMap.
 */
package ly.warp.sdk.utils.managers;

import java.util.HashMap;
import java.util.Map;

import ly.warp.sdk.Warply;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.utils.WarpJSONParser;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyPreferences;
import ly.warp.sdk.utils.constants.WarpConstants;
import ly.warp.sdk.utils.constants.WarpConstants.LocationSetting;
import ly.warp.sdk.utils.constants.WarpConstants.MicroApp;

import org.json.JSONArray;
import org.json.JSONObject;

public class WarplyServerPreferencesManager {

    /**
     * Null until initiateMicroAppStatusesMap or a successful server check assigns it; both build a
     * complete map locally and then assign it in one step instead of editing the shared one.
     */
    private static Map<WarpConstants.MicroApp, Boolean> MICRO_APP_STATUSES_MAP;

    /**
     * Reads the ten flags last written by saveMicroAppStatusesAtPreferences back into a fresh map,
     * so this must use the same ten MicroApp keys as that method; it needs the Warply context to
     * be available.
     */
    public static void initiateMicroAppStatusesMap() {
        Map<WarpConstants.MicroApp, Boolean> _microAppStatusesMap = new HashMap<>();

        WarplyPreferences preferences = new WarplyPreferences(ly.warp.sdk.Warply.getWarplyContext());

        _microAppStatusesMap.put(MicroApp.CONSUMER, preferences.getConsumerAppStatus());
        _microAppStatusesMap.put(MicroApp.APPLICATION_DATA, preferences.getAppDataStatus());
        _microAppStatusesMap.put(MicroApp.OFFERS, preferences.getOffersStatus());
        _microAppStatusesMap.put(MicroApp.LIFECYCLE_ANALYTICS, preferences.getLifeCycleAnalyticsStatus());
        _microAppStatusesMap.put(MicroApp.CUSTOM_ANALYTICS, preferences.getCustomAnalyticsStatus());
        _microAppStatusesMap.put(MicroApp.USER_TAGGING, preferences.getUserTaggingStatus());
        _microAppStatusesMap.put(MicroApp.DEVICE_INFO, preferences.getDeviceInfoStatus());
        _microAppStatusesMap.put(MicroApp.USER_SESSION, preferences.getUserSessionStatus());
        _microAppStatusesMap.put(MicroApp.BEACONS, preferences.getBeaconsStatus());
        _microAppStatusesMap.put(MicroApp.RADIO_SILENT, preferences.getRadioSilentStatus());

        MICRO_APP_STATUSES_MAP = _microAppStatusesMap;
    }

    /**
     * Loads the map lazily on the first call, so the first read after startup costs a preferences
     * read and later reads are plain map lookups.
     */
    public static boolean isMicroAppActive(MicroApp microApp) {
        if (MICRO_APP_STATUSES_MAP == null) {
            initiateMicroAppStatusesMap();
        }
        return MICRO_APP_STATUSES_MAP.get(microApp);
    }

    /**
     * Fired after a successful response has been fully processed and its settings stored.
     */
    public interface ServerPreferencesReceivedListener {
        void onServerPreferencesReceived();
    }

    public static void checkServerPreferences(final ServerPreferencesReceivedListener receiveListener) {
        Warply.getMicroappData(null, new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                // A null result or one without a "context" object skips every update below but
                // still reaches the listener call.
                if (result != null) {
                    JSONObject contextObject = result.optJSONObject("context");
                    if (contextObject != null) {

                        // getMicroAppStatuses reads "context" from the full result again, so it is
                        // given result rather than contextObject.
                        saveMicroAppStatusesAtPreferences(getMicroAppStatuses(result));

                        JSONObject applicationDataJSONObject = contextObject.optJSONObject("application_data");
                        if (applicationDataJSONObject != null) {
                            //load location settings
                            Warply.LOCATION_SETTINGS_MAP = new HashMap<LocationSetting, Integer>();
                            // Each setting takes the integer under the enum's JSON key, or the
                            // given default when the key is absent; for example, a missing
                            // foreground min time is stored as 60000.
                            Warply.LOCATION_SETTINGS_MAP.put(LocationSetting.LOCATION_FOREGROUND_MODE,
                                    WarpJSONParser.getIntFromJSONObject(applicationDataJSONObject, LocationSetting.LOCATION_FOREGROUND_MODE.getJsonKey(),
                                            0));
                            Warply.LOCATION_SETTINGS_MAP.put(LocationSetting.FOREGROUND_MIN_TIME,
                                    WarpJSONParser.getIntFromJSONObject(applicationDataJSONObject, LocationSetting.FOREGROUND_MIN_TIME.getJsonKey(),
                                            60000));
                            Warply.LOCATION_SETTINGS_MAP.put(LocationSetting.FOREGROUND_MIN_DISTANCE,
                                    WarpJSONParser.getIntFromJSONObject(applicationDataJSONObject, LocationSetting.FOREGROUND_MIN_DISTANCE.getJsonKey(),
                                            100));
                            Warply.LOCATION_SETTINGS_MAP.put(LocationSetting.LOCATION_BACKGROUND_MODE,
                                    WarpJSONParser.getIntFromJSONObject(applicationDataJSONObject, LocationSetting.LOCATION_BACKGROUND_MODE.getJsonKey(),
                                            0));
                            Warply.LOCATION_SETTINGS_MAP.put(LocationSetting.BACKGROUND_MIN_TIME,
                                    WarpJSONParser.getIntFromJSONObject(applicationDataJSONObject, LocationSetting.BACKGROUND_MIN_TIME.getJsonKey(),
                                            60000));
                            Warply.LOCATION_SETTINGS_MAP.put(LocationSetting.BACKGROUND_MIN_DISTANCE,
                                    WarpJSONParser.getIntFromJSONObject(applicationDataJSONObject, LocationSetting.BACKGROUND_MIN_DISTANCE.getJsonKey(),
                                            100));
                            Warply.LOCATION_SETTINGS_MAP.put(LocationSetting.FEATURES_CHECK_INTERVAL,
                                    WarpJSONParser.getIntFromJSONObject(applicationDataJSONObject, LocationSetting.FEATURES_CHECK_INTERVAL.getJsonKey(),
                                            86400));

                            //beacons
                            WarplyPreferences preferences = new WarplyPreferences(Warply.getWarplyContext());
                            // Beacon values go to persisted preferences rather than to a static
                            // map, so code that reads them later sees them through
                            // WarplyPreferences.
                            int beaconMaxDistance = WarpJSONParser.getIntFromJSONObject(applicationDataJSONObject, "BEACON_MAX_DISTANCE", 20);
                            preferences.saveInt("BEACON_MAX_DISTANCE", beaconMaxDistance);
                            long beaconTimeInterval = WarpJSONParser.getLongFromJSONObject(applicationDataJSONObject, "BEACON_TIME_INTERVAL", 5000);
                            // Any value other than the default is multiplied by 1000: a server
                            // value of 10 is stored as 10000, while an absent key or exactly 5000
                            // is stored as 5000.
                            preferences.saveLong("BEACON_TIME_INTERVAL", beaconTimeInterval != 5000 ? beaconTimeInterval * 1000 : beaconTimeInterval);
                            long beaconTimeIntervalToResend = WarpJSONParser.getLongFromJSONObject(applicationDataJSONObject, "BEACON_TIME_INTERVAL_TO_RESEND", 30000);
                            // Same rule with a default of 30000: a server value of 45 becomes
                            // 45000, and an absent key stays 30000.
                            preferences.saveLong("BEACON_TIME_INTERVAL_TO_RESEND", beaconTimeIntervalToResend != 30000 ? beaconTimeIntervalToResend * 1000 : beaconTimeIntervalToResend);
                            JSONArray beaconLayoutsJSONArray = applicationDataJSONObject.optJSONArray("BEACON_LAYOUTS");
                            // Stays null when the array is absent or empty, so a null array is
                            // saved in those cases.
                            String[] beaconLayouts = null;
                            if (beaconLayoutsJSONArray != null && beaconLayoutsJSONArray.length() > 0) {
                                beaconLayouts = new String[beaconLayoutsJSONArray.length()];
                                for (int i = 0; i < beaconLayoutsJSONArray.length(); ++i) {
                                    // optString gives the string form of each entry, so non-string
                                    // items are stored as text.
                                    beaconLayouts[i] = beaconLayoutsJSONArray.optString(i);
                                }
                            }
                            preferences.saveStringArray("BEACON_LAYOUTS", beaconLayouts);

                            //android version
                            int androidVersion = WarpJSONParser.getIntFromJSONObject(applicationDataJSONObject, "ANDROID_NEW_VERSION", 0);
                            preferences.saveInt("ANDROID_NEW_VERSION", androidVersion);
                            boolean hasUpdate = WarpJSONParser.getBooleanFromJSONObject(applicationDataJSONObject, "ANDROID_HAS_UPDATE", false);
                            preferences.saveBoolean("ANDROID_HAS_UPDATE", hasUpdate);
                            boolean forceToUpdate = WarpJSONParser.getBooleanFromJSONObject(applicationDataJSONObject, "ANDROID_FORCE_UPDATE", false);
                            preferences.saveBoolean("ANDROID_FORCE_UPDATE", forceToUpdate);
                        }

                        JSONObject deviceStatusJSONObject = contextObject.optJSONObject("device_status");
                        if (deviceStatusJSONObject != null) {
                            // Each check acts when the backend lacks what it names.
                            if (!deviceStatusJSONObject.optBoolean("has_application_info")) {
                                ly.warp.sdk.Warply.resetApplicationInfo();
                            }
                            if (!deviceStatusJSONObject.optBoolean("has_device_info")) {
                                ly.warp.sdk.Warply.resetDeviceInfo();
                            }
                            if (!deviceStatusJSONObject.optBoolean("is_warped")) {
                                ly.warp.sdk.Warply.resetIsWarped();
                            }
                        }
                    }
                }
                // Reached on every successful response, whatever its content; the failure path
                // never calls the listener.
                receiveListener.onServerPreferencesReceived();
            }

            @Override
            public void onFailure(int errorResponseCode) {
                // On failure only a log line is written; the status map, the location map and the
                // stored preferences keep their previous values.
                WarpUtils.log("Error with code " + errorResponseCode + " while checking app statuses");
            }
        });
    }

    /**
     * Resolves the statuses case by case. With no context, no application_data, or no
     * WARPLY_ENABLED key, every micro app is true. If WARPLY_ENABLED is true, each micro app takes
     * the boolean under its own JSON key and defaults to true; for example,
     * {"WARPLY_ENABLED":true,"<offers key>":false} turns only OFFERS off. If WARPLY_ENABLED is
     * false, every micro app is false.
     */
    private static Map<MicroApp, Boolean> getMicroAppStatuses(JSONObject result) {
        //by default all micro apps are active
        Map<MicroApp, Boolean> _microAppStatusesMap = new HashMap<>(MicroApp.values().length);
        // Every MicroApp value gets an entry here, so each lookup on the returned map finds a
        // value.
        for (int i = 0; i < MicroApp.values().length; ++i) {
            _microAppStatusesMap.put(MicroApp.values()[i], true);
        }
        JSONObject applicationDataJSONObject = null;
        JSONObject contextObject = result.optJSONObject("context");
        if (contextObject != null) {
            applicationDataJSONObject = contextObject.optJSONObject("application_data");
            // Having no WARPLY_ENABLED key is treated differently from having it set to false: a
            // missing key leaves all micro apps on.
            if (applicationDataJSONObject == null || !applicationDataJSONObject.has("WARPLY_ENABLED")) {
                return _microAppStatusesMap;
            } else {
                if (applicationDataJSONObject.optBoolean("WARPLY_ENABLED")) {
                    for (int i = 0; i < MicroApp.values().length; ++i) {
                        _microAppStatusesMap.put(MicroApp.values()[i], WarpJSONParser.getBooleanFromJSONObject(applicationDataJSONObject, MicroApp.values()[i].getJsonKey(), true));
                    }

                } else {
                    // The master switch overrides the per-app keys, so individual true values are
                    // ignored here.
                    for (int i = 0; i < MicroApp.values().length; ++i) {
                        _microAppStatusesMap.put(MicroApp.values()[i], false);
                    }
                }
            }
        }
        return _microAppStatusesMap;
    }

    private static void saveMicroAppStatusesAtPreferences(Map<MicroApp, Boolean> _microAppStatusesMap) {
        //save it at memory to be able to check always at isMicroAppActive() function without any I/O
        MICRO_APP_STATUSES_MAP = _microAppStatusesMap;

        //but also make it persistent for next SDK power-ups
        WarplyPreferences sdkPreferences = new WarplyPreferences(Warply.getWarplyContext());

        // The map comes from getMicroAppStatuses and holds every MicroApp, so each get here finds
        // a value to unbox.
        sdkPreferences.saveConsumerAppStatus(_microAppStatusesMap.get(MicroApp.CONSUMER));
        sdkPreferences.saveAppDataStatus(_microAppStatusesMap.get(MicroApp.APPLICATION_DATA));
        sdkPreferences.saveOffersStatus(_microAppStatusesMap.get(MicroApp.OFFERS));
        sdkPreferences.saveLifeCycleAnalyticsStatus(_microAppStatusesMap.get(MicroApp.LIFECYCLE_ANALYTICS));
        sdkPreferences.saveCustomAnalyticsStatus(_microAppStatusesMap.get(MicroApp.CUSTOM_ANALYTICS));
        sdkPreferences.saveUserTaggingStatus(_microAppStatusesMap.get(MicroApp.USER_TAGGING));
        sdkPreferences.saveDeviceInfoStatus(_microAppStatusesMap.get(MicroApp.DEVICE_INFO));
        sdkPreferences.saveUserSessionStatus(_microAppStatusesMap.get(MicroApp.USER_SESSION));
        sdkPreferences.saveBeaconsStatus(_microAppStatusesMap.get(MicroApp.BEACONS));
        sdkPreferences.saveRadioSilentStatus(_microAppStatusesMap.get(MicroApp.RADIO_SILENT));
    }
}
