package ly.warp.sdk.receivers;

import ly.warp.sdk.Warply;
import ly.warp.sdk.utils.WarplyPreferences;

/**
 * Beacon settings for WarplyBeaconsRangingService, read from the values that
 * WarplyServerPreferencesManager stores from the server.
 */
public class WarplyBeaconsApplication {

    private static final String KEY_BEACON_TIME_INTERVAL = "BEACON_TIME_INTERVAL";
    private static final String KEY_BEACON_MAX_DISTANCE = "BEACON_MAX_DISTANCE";
    private static final String KEY_BEACON_TIME_INTERVAL_TO_RESEND = "BEACON_TIME_INTERVAL_TO_RESEND";

    /**
     * @return the beacon scan period in milliseconds, 5000 by default
     */
    public static long getBeaconScanPeriod() {
        // Each call reads the stored value again, so a value stored later takes effect on the next
        // call.
        return new WarplyPreferences(Warply.getWarplyContext())
                .getLong(KEY_BEACON_TIME_INTERVAL, 5000L);
    }

    /**
     * @return the largest distance, in metres, at which a beacon is sent, 20 by default
     */
    public static int getBeaconDistanceToSendWarply() {
        // The default applies only while no value is stored under the key.
        return new WarplyPreferences(Warply.getWarplyContext())
                .getInt(KEY_BEACON_MAX_DISTANCE, 20);
    }

    /**
     * @return the least time in milliseconds between two sends of one beacon, 30000 by default
     */
    public static long getBeaconTimeIntervalToSendWarply() {
        // The default applies only while no value is stored under the key.
        return new WarplyPreferences(Warply.getWarplyContext())
                .getLong(KEY_BEACON_TIME_INTERVAL_TO_RESEND, 30000L);
    }
}
