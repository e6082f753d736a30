/*
 * Posts simple title-and-subtitle notifications for in-app messages and schedules them through
 * AlarmManager. createInAppNotificationAlarm sets a repeating alarm that broadcasts to
 * WarplyInAppNotificationReceiver with uid, title, subtitle and heads-up extras. onHandleIntent
 * reads those same keys to build and post the notification. The uid is both the PendingIntent
 * request code and the notification id, so it links the alarm, its cancel and check, and the
 * notification shown.
 */
package ly.warp.sdk.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import ly.warp.sdk.receivers.WarplyInAppNotificationReceiver;
import ly.warp.sdk.utils.WarplyProperty;

public class WarpInAppNotificationService extends WarpBaseIntentService {

    /**
     * These extra keys are shared by the alarm Intent, the Intent this service handles and the app
     * launch Intent.
     */
    public static final String KEY_UID = "uid";
    public static final String KEY_TITLE = "title";
    public static final String KEY_SUBTITLE = "subtitle";
    public static final String KEY_BUTTON = "button";
    public static final String KEY_HEADS_UP = "heads_up";
    /**
     * With the uid this fixed tag identifies each posted notification, so a repeat with the same
     * uid replaces the earlier one.
     */
    private final String TAG_NOTIFICATION = "notification";

    /**
     * Calls the base constructor implicitly, which names the worker thread.
     */
    public WarpInAppNotificationService() {
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // A missing uid defaults to 0 and a missing heads-up flag to false.
        int uid = intent.getIntExtra(KEY_UID, 0);
        String title = intent.getStringExtra(KEY_TITLE);
        String subtitle = intent.getStringExtra(KEY_SUBTITLE);
        boolean headsUp = intent.getBooleanExtra(KEY_HEADS_UP, false);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "warply_channel");

        PackageManager pm = getPackageManager();

        builder.setContentTitle(title);
        builder.setContentText(subtitle);

        builder.setSmallIcon(WarplyProperty.getPushIconResId(this));

        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_ALL);

        // Priority controls heads-up display only before Android O; from O on the channel's
        // default importance applies instead.
        if (headsUp)
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        else
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // The launch Intent carries uid, title and subtitle so the opened activity can read them.
        Intent launchIntent = pm.getLaunchIntentForPackage(getPackageName());
        launchIntent.putExtra(KEY_UID, uid)
                .putExtra(KEY_TITLE, title)
                .putExtra(KEY_SUBTITLE, subtitle);

        // FLAG_UPDATE_CURRENT keeps one PendingIntent per uid and refreshes its extras with this
        // call's values.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // A tap starts the app through its launch intent.
            builder.setContentIntent(PendingIntent.getActivity(this, uid,
                    launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } else {
            builder.setContentIntent(PendingIntent.getActivity(this, uid,
                    launchIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must exist before notify on Android O and later, and its id matches the
        // builder's.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel("warply_channel",
                    "notification_channel", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(TAG_NOTIFICATION, uid, notification);
    }

    /**
     * timeToShow is the repeat interval in milliseconds, not a trigger time, and the first alarm
     * fires at once. Example: 3600000 fires now and then about every hour until cancelled.
     */
    public static void createInAppNotificationAlarm(Context context,
                                                    int uid,
                                                    long timeToShow,
                                                    String title,
                                                    String subtitle,
                                                    boolean headsUp) {
        Intent intent = new Intent(context, WarplyInAppNotificationReceiver.class);
        intent.putExtra(KEY_UID, uid)
                .putExtra(KEY_TITLE, title)
                .putExtra(KEY_SUBTITLE, subtitle)
                .putExtra(KEY_HEADS_UP, headsUp);
        PendingIntent pendingIntent;
        // Extras are not compared when matching PendingIntents, so this receiver plus request code
        // uid always maps to one PendingIntent. Scheduling the same uid again therefore swaps in
        // the new extras and replaces the earlier alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(context, uid, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, uid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), timeToShow, pendingIntent);
    }

    /**
     * Rebuilds the PendingIntent matching the alarm to remove it, then cancels the PendingIntent
     * itself so checkIfAlarmIsActive returns false afterwards.
     */
    public static void cancelInAppNotificationAlarm(Context context,
                                                    int uid) {
        Intent intent = new Intent(context, WarplyInAppNotificationReceiver.class);
        intent.putExtra(KEY_UID, uid);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(context, uid, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, uid, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    /**
     * FLAG_NO_CREATE returns null when no PendingIntent for this receiver and uid exists, and any
     * non-null result is taken as an active alarm.
     */
    public static boolean checkIfAlarmIsActive(Context context, int uid) {
        Intent intent = new Intent(context, WarplyInAppNotificationReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, uid, intent.putExtra(KEY_UID, uid),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_NO_CREATE);
        return (pendingIntent != null);
    }
}
