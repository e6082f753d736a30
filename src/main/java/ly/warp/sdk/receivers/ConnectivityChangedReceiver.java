/*
 * On each connectivity broadcast it looks at the active network, and only when one is connected
 * runs the SDK initializer and then the pending micro-app send, in that order.
 */
package ly.warp.sdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ly.warp.sdk.Warply;

/**
 * Sends the micro-app data that still waits as soon as the device is connected again.
 */
public class ConnectivityChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active, so that case sends nothing.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            Warply.getInitializer(context).init();
            Warply.sendPendingMicroappData();
        }
    }
}
