/*
 * Copies four extras from the alarm intent into a new explicit intent for
 * WarpInAppNotificationService and starts that service with it.
 */
package ly.warp.sdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ly.warp.sdk.services.WarpInAppNotificationService;

/**
 * Receives the alarms that WarpInAppNotificationService.createInAppNotificationAlarm sets and
 * hands their extras to that service, which shows the notification.
 */
public class WarplyInAppNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, WarpInAppNotificationService.class);
        // Each value keeps a default when the alarm carries none: the uid becomes 0 and heads-up
        // false, while a missing title or subtitle is passed on as null.
        serviceIntent.putExtra(WarpInAppNotificationService.KEY_UID,
                        intent.getIntExtra(WarpInAppNotificationService.KEY_UID, 0))
                .putExtra(WarpInAppNotificationService.KEY_TITLE,
                        intent.getStringExtra(WarpInAppNotificationService.KEY_TITLE))
                .putExtra(WarpInAppNotificationService.KEY_SUBTITLE,
                        intent.getStringExtra(WarpInAppNotificationService.KEY_SUBTITLE))
                .putExtra(WarpInAppNotificationService.KEY_HEADS_UP,
                        intent.getBooleanExtra(WarpInAppNotificationService.KEY_HEADS_UP, false));
        // Only these four keys reach the service; any other extra on the alarm intent is dropped.
        context.startService(serviceIntent);
    }
}
