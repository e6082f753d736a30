package ly.warp.sdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONException;
import org.json.JSONObject;

import ly.warp.sdk.Warply;
import ly.warp.sdk.utils.WarpUtils;

/**
 * Receives the location updates that WarplyLocationManager requests and sends each fix to the
 * "device_location" micro-app at once.
 */
public class LocationChangedReceiver extends BroadcastReceiver {

    private static final String MICROAPP_DEVICE_LOCATION = "device_location";
    private static final String KEY_LAT = "lat";
    private static final String KEY_LON = "lon";
    private static final String KEY_ACCURACY = "accuracy";
    private static final String KEY_PROVIDER = "provider";
    private static final String KEY_TIME = "time";

    @Override
    public void onReceive(Context context, Intent intent) {
        // LocationManager puts the fix under this key when it delivers updates to a PendingIntent.
        Location location = (Location) intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        if (location == null) {
            // Provider status broadcasts come without a fix.
            return;
        }
        // The receiver may run in a fresh process, before the app has started the SDK.
        Warply.getInitializer(context).init();
        JSONObject data = new JSONObject();
        try {
            // put(double) throws for NaN or infinite values, which ends this broadcast in the
            // catch below without sending.
            data.put(KEY_LAT, location.getLatitude());
            data.put(KEY_LON, location.getLongitude());
            data.put(KEY_ACCURACY, location.getAccuracy());
            // putOpt leaves the key out when the provider is null.
            data.putOpt(KEY_PROVIDER, location.getProvider());
            // Milliseconds since the epoch, as Location.getTime gives them.
            data.put(KEY_TIME, location.getTime());
        } catch (JSONException e) {
            WarpUtils.warn("Could not build the device location", e);
            return;
        }
        Warply.postMicroappData(MICROAPP_DEVICE_LOCATION, data, true);
    }
}
