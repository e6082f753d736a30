package ly.warp.sdk.utils.constants;

/**
 * Constants shared by the whole SDK.
 */
public class WarpConstants {

    /**
     * When true the SDK logs through {@link ly.warp.sdk.utils.WarpUtils#log(String)} and prints
     * stack traces of handled exceptions.
     */
    public static boolean DEBUG = false;

    /**
     * The micro-apps whose on/off status the server sends in "application_data". Every constant
     * needs its own status pair in {@link ly.warp.sdk.utils.WarplyPreferences}.
     */
    public enum MicroApp {
        /**
         * CONSUMER is the only constant whose name differs from its key ("CONSUMER_DATA"), so the
         * server's value must be read with getJsonKey, not name().
         */
        CONSUMER("CONSUMER_DATA"),
        APPLICATION_DATA("APPLICATION_DATA"),
        OFFERS("OFFERS"),
        LIFECYCLE_ANALYTICS("LIFECYCLE_ANALYTICS"),
        CUSTOM_ANALYTICS("CUSTOM_ANALYTICS"),
        USER_TAGGING("USER_TAGGING"),
        DEVICE_INFO("DEVICE_INFO"),
        USER_SESSION("USER_SESSION"),
        BEACONS("BEACONS"),
        RADIO_SILENT("RADIO_SILENT");

        /**
         * JSON keys are case-sensitive; this must match the server's spelling exactly, or the
         * value is not found.
         */
        private final String mJsonKey;

        MicroApp(String jsonKey) {
            mJsonKey = jsonKey;
        }

        /**
         * @return the key of this micro-app's boolean inside the server's "application_data"
         */
        public String getJsonKey() {
            return mJsonKey;
        }
    }

    /**
     * The location settings the server sends in "application_data".
     */
    public enum LocationSetting {
        LOCATION_FOREGROUND_MODE("LOCATION_FOREGROUND_MODE"),
        FOREGROUND_MIN_TIME("FOREGROUND_MIN_TIME"),
        FOREGROUND_MIN_DISTANCE("FOREGROUND_MIN_DISTANCE"),
        LOCATION_BACKGROUND_MODE("LOCATION_BACKGROUND_MODE"),
        BACKGROUND_MIN_TIME("BACKGROUND_MIN_TIME"),
        BACKGROUND_MIN_DISTANCE("BACKGROUND_MIN_DISTANCE"),
        FEATURES_CHECK_INTERVAL("FEATURES_CHECK_INTERVAL");

        /**
         * Same rule as for MicroApp: the key must match the server's spelling exactly.
         */
        private final String mJsonKey;

        LocationSetting(String jsonKey) {
            mJsonKey = jsonKey;
        }

        /**
         * @return the key of this setting's value inside the server's "application_data"
         */
        public String getJsonKey() {
            return mJsonKey;
        }
    }
}
