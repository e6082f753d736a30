/*
 * Drives WarplySessionManager's activity hooks for two activities and checks what it posts. When
 * an activity starts, the server preferences are checked and one session event is logged. When the
 * last activity stops, the connectivity usage is posted. The manager's clock is Robolectric's, so
 * idling the main looper for five seconds adds five seconds of wifi time to that usage.
 */
package ly.warp.sdk.utils.managers;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.List;

import ly.warp.sdk.WarplyTestBase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The session manager is instrumented so that its clock is Robolectric's, which the test moves. */
@Config(instrumentedPackages = "ly.warp.sdk.utils.managers.WarplySessionManager")
public class SessionManagerTest extends WarplyTestBase {

    @Test
    public void activitiesGiveOneStartAndPostConnectivityUsageInTheBackground() throws Exception {
        // Wifi is connected before initWarply, so usage is tracked as wifi from the start.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));
        initWarply();
        Activity first = Robolectric.buildActivity(Activity.class).get();
        Activity second = Robolectric.buildActivity(Activity.class).get();

        // Two activities are created and started back to back. The second start must not log
        // another session event.
        WarplySessionManager.onCreateActivity(first);
        WarplySessionManager.onStartActivity(first);
        WarplySessionManager.onCreateActivity(second);
        WarplySessionManager.onStartActivity(second);
        // Five seconds on wifi.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The app counts as background only after both activities have stopped.
        WarplySessionManager.onStopActivity(first);
        WarplySessionManager.onStopActivity(second);

        // Started: the server preferences are checked (the backend lacks the application info,
        // so it is sent) and one session event is logged. Background: the usage tracked since
        // the foreground is sent.
        await(() -> usage(device().posts("data", "device_info")) != null
                && device().posts("data", "application_data").size() == 1
                && device().posts("data", "inapp_analytics").size() > 0);
        List<JSONObject> events = device().posts("data", "inapp_analytics");
        // Exactly one event, so the second activity's start logged no session of its own.
        assertEquals(1, events.size());
        assertEquals("session", events.get(0).getString("event_id"));
        JSONObject usage = usage(device().posts("data", "device_info"));
        // All of the usage share is on wifi and none is on wwan.
        assertEquals(1.0, usage.getJSONObject("usage").getDouble("wifi"), 0);
        assertEquals(0.0, usage.getJSONObject("usage").getDouble("wwan"), 0);
        // Wifi time in seconds, matching the five seconds the looper was idled.
        assertEquals(5, usage.getJSONObject("time").getLong("wifi"));
    }

    /**
     * Picks the device_info post that carries a usage object, because other device_info posts can
     * arrive first. Until that post arrives it returns null, which keeps the await condition
     * false.
     */
    private static JSONObject usage(List<JSONObject> deviceInfo) {
        for (JSONObject item : deviceInfo) {
            if (item.has("usage")) {
                return item;
            }
        }
        return null;
    }
}
