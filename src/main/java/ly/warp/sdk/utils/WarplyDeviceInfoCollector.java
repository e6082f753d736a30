package ly.warp.sdk.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Collects the device facts the SDK sends: identifiers for request headers and a short
 * description of the device.
 */
public class WarplyDeviceInfoCollector {

    private static final String KEY_MANUFACTURER = "manufacturer";
    private static final String KEY_MODEL = "model";
    private static final String KEY_OS_VERSION = "os_version";
    private static final String KEY_DISPLAY_WIDTH = "display_width";
    private static final String KEY_DISPLAY_HEIGHT = "display_height";

    private final Context mContext;

    /**
     * @param context any context of the application
     */
    public WarplyDeviceInfoCollector(Context context) {
        mContext = context;
    }

    /**
     * @return the display height in pixels
     */
    public int getDisplayHeight() {
        // Read on every call, so the value follows the current orientation.
        return mContext.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * @return the platform's ANDROID_ID, or, when the platform gives none, a random UUID made
     * once and kept in {@link WarplyPreferences}
     */
    public String getUniqueDeviceId() {
        String androidId = Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Only null triggers the fallback; any other value the platform gives is returned as it
        // is.
        if (androidId != null) {
            return androidId;
        }
        // Locked so that two threads never store two different ids.
        synchronized (WarplyDeviceInfoCollector.class) {
            // The lock is on the class, so it also covers collectors built from different
            // contexts.
            WarplyPreferences preferences = new WarplyPreferences(mContext);
            String deviceId = preferences.getDeviceId();
            // Inside the lock, the first caller stores the id and later callers read it back.
            // After that the id stays the same for the life of the preferences file.
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
                preferences.saveDeviceId(deviceId);
            }
            return deviceId;
        }
    }

    /**
     * @return "": this build has no advertising-id service to ask
     */
    public String getAdvertisementId() {
        return "";
    }

    /**
     * @return {"manufacturer", "model", "os_version", "display_width", "display_height"} of this
     * device, sizes in pixels
     */
    public JSONObject getDeviceInfo() {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        JSONObject deviceInfo = new JSONObject();
        try {
            // putOpt skips a null value, so a missing Build field leaves its key out instead of
            // storing JSON null.
            deviceInfo.putOpt(KEY_MANUFACTURER, Build.MANUFACTURER);
            deviceInfo.putOpt(KEY_MODEL, Build.MODEL);
            deviceInfo.putOpt(KEY_OS_VERSION, Build.VERSION.RELEASE);
            deviceInfo.put(KEY_DISPLAY_WIDTH, metrics.widthPixels);
            deviceInfo.put(KEY_DISPLAY_HEIGHT, metrics.heightPixels);
        } catch (JSONException e) {
            // The object is still returned, holding whatever keys were put before the failure.
            WarpUtils.warn("Could not build the device info", e);
        }
        return deviceInfo;
    }
}
