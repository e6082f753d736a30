package ly.warp.sdk.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that WarplyLocationManager stops when location reporting ends. It does no work of its
 * own.
 */
public class UpdateUserLocationService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered.
        return null;
    }
}
