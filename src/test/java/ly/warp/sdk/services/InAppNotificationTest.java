/*
 * Schedules a repeating in-app notification alarm, fires its PendingIntent, and runs the service
 * it starts, checking that a notification with the given title, text and tap intent is posted.
 * Alarms are kept per uid: creating one again with the same uid replaces it, and cancelling
 * removes only that uid's alarm.
 */
package ly.warp.sdk.services;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InAppNotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void alarmBroadcastEndsInPostedNotification() throws Exception {
        // A launcher activity with a MAIN/LAUNCHER filter is registered, which the tap intent is
        // later expected to open.
        ComponentName launcher = new ComponentName(app, "ly.warp.sdk.Launcher");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);

        // Uid 5, a 60000 ms interval, then title, text and a flag.
        WarpInAppNotificationService.createInAppNotificationAlarm(app, 5, 60000L, "Hello", "Come back", true);

        // Only one alarm is scheduled at this point, so the next one is this alarm.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(60000L, alarm.getIntervalMs());
        // Sending the operation and idling the main looper delivers its broadcast, which starts
        // the service.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, WarpInAppNotificationService.class), started.getComponent());
        // The controller only creates the service, so the started intent is passed to
        // onHandleIntent by hand.
        Robolectric.buildService(WarpInAppNotificationService.class, started).create().get().onHandleIntent(started);

        // The notification is posted under the tag "notification", with the uid as its id.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("notification", 5);
        assertEquals("warply_channel", n.getChannelId());
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notification.PRIORITY_HIGH, n.priority);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(launcher, tap.getComponent());
        // The uid travels in the tap intent; 0 is only the fallback if the extra were missing.
        assertEquals(5, tap.getIntExtra(WarpInAppNotificationService.KEY_UID, 0));

        assertTrue(WarpInAppNotificationService.checkIfAlarmIsActive(app, 5));
        WarpInAppNotificationService.cancelInAppNotificationAlarm(app, 5);
        assertFalse(WarpInAppNotificationService.checkIfAlarmIsActive(app, 5));
        // Cancelling removes the alarm from the alarm manager, not only from the active check.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void sameUidReplacesItsAlarmAndCancelLeavesOtherUids() {
        WarpInAppNotificationService.createInAppNotificationAlarm(app, 1, 1000L, "first", null, false);
        WarpInAppNotificationService.createInAppNotificationAlarm(app, 2, 1000L, "other", null, false);
        // Uid 1 a second time replaces the "first" alarm, so two alarms remain, not three.
        WarpInAppNotificationService.createInAppNotificationAlarm(app, 1, 1000L, "second", null, false);
        assertEquals(2, alarms().getScheduledAlarms().size());

        WarpInAppNotificationService.cancelInAppNotificationAlarm(app, 2);

        assertTrue(WarpInAppNotificationService.checkIfAlarmIsActive(app, 1));
        assertFalse(WarpInAppNotificationService.checkIfAlarmIsActive(app, 2));
        // After uid 2 is cancelled, the only alarm left is uid 1's, and it holds the newer title.
        Intent left = shadowOf(alarms().getScheduledAlarms().get(0).operation).getSavedIntent();
        assertEquals("second", left.getStringExtra(WarpInAppNotificationService.KEY_TITLE));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }
}
