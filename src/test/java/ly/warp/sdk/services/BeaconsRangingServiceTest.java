/*
 * Feeds hand-built beacons to the ranging service and checks which beacons it posts to the backend
 * and which campaigns become notifications. The beacon library's distance calculator is swapped so
 * that a beacon's RSSI sets its distance in metres. range passes beacons, one per call, to the
 * first registered range notifier. posted and notifications read what reached the backend stub and
 * the notification manager. A second test shows the maximum distance and resend interval read from
 * preferences, with the service bound rather than started.
 */
package ly.warp.sdk.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.DistanceCalculator;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ly.warp.sdk.WarplyTestBase;
import ly.warp.sdk.utils.WarplyPreferences;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

// Instrumented so the service's System.nanoTime() follows Robolectric's clock, which the test moves.
@Config(instrumentedPackages = "ly.warp.sdk.services.WarplyBeaconsRangingService")
public class BeaconsRangingServiceTest extends WarplyTestBase {

    /**
     * The three uuids share everything but their last character. NEAR and OTHER are placed at 5 m,
     * FAR at 25 m.
     */
    private static final String NEAR = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
    private static final String FAR = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa7";
    private static final String OTHER = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa8";

    /**
     * The calculator is global to the beacon library, so it is saved here and restored after each
     * test.
     */
    private DistanceCalculator previousCalculator;
    private ServiceController<WarplyBeaconsRangingService> service;

    @Before
    public void prepareBeaconLibrary() {
        // The beacon library's part: distances come from its calculator, here metres = -rssi.
        previousCalculator = Beacon.getDistanceCalculator();
        // txPower is ignored: beacon(uuid, 5) has an RSSI of -5, which gives a distance of 5 m.
        Beacon.setDistanceCalculator((txPower, rssi) -> -rssi);
        // Bluetooth LE is reported as present before the SDK starts.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        initWarply();
    }

    @After
    public void stopService() {
        // Stays null if the test failed before creating the service.
        if (service != null) {
            service.destroy();
        }
        Beacon.setDistanceCalculator(previousCalculator);
    }

    @Test
    public void beaconInRangeIsPostedOnceAndItsCampaignBecomesNotification() throws Exception {
        // Ids "1" and "2" match the id2 and id3 that beacon() gives every beacon.
        backend.setBeaconCampaign(NEAR, "1", "2", new JSONObject().put("session_uuid", "b1").put("alert", "Welcome"));
        start();

        range(beacon(NEAR, 5));
        // Callbacks while that post is pending must not wait on the main thread, where its answer comes.
        for (int i = 0; posted().isEmpty() && i < 1000; i++) {
            Thread.sleep(10);
        }
        // NEAR is seen again while its earlier post is known, FAR is 25 m away, and OTHER is new.
        // Only OTHER adds a post, and NEAR's campaign gives the single notification.
        range(beacon(NEAR, 5), beacon(FAR, 25), beacon(OTHER, 5));
        await(() -> notifications().size() == 1 && posted().size() == 2);

        // The order of posts matters: NEAR from the first pass comes before OTHER.
        assertEquals(List.of(NEAR, OTHER), posted());
        Notification n = notifications().get(0);
        assertEquals("Welcome", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("b1", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("session_uuid"));
    }

    @Test
    public void distanceAndResendSettingsComeFromPreferences() throws Exception {
        WarplyPreferences preferences = new WarplyPreferences(app);
        // A 3 m maximum distance and a 1000 ms resend interval, saved before the service is
        // created.
        preferences.saveInt("BEACON_MAX_DISTANCE", 3);
        preferences.saveLong("BEACON_TIME_INTERVAL_TO_RESEND", 1000L);
        backend.setBeaconCampaign(NEAR, "1", "2", new JSONObject().put("session_uuid", "b2"));
        // Bound by the app, not started.
        service = Robolectric.buildService(WarplyBeaconsRangingService.class).create().bind();

        // At 2 m, inside the 3 m limit, so NEAR is posted and its campaign is shown.
        range(beacon(NEAR, 2));
        await(() -> notifications().size() == 1);
        // Moves the clock 1001 ms, just past the resend interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        // FAR at 5 m is beyond 3 m and is not posted; NEAR is posted again because the interval
        // has passed.
        range(beacon(FAR, 5), beacon(NEAR, 2));
        await(() -> posted().size() == 2);

        assertEquals(List.of(NEAR, NEAR), posted());
    }

    private void start() {
        // Start flags 0, start id 1.
        service = Robolectric.buildService(WarplyBeaconsRangingService.class).create().startCommand(0, 1);
    }

    private static Beacon beacon(String uuid, int metres) {
        // The RSSI is minus the distance, so the replaced calculator gives back exactly metres.
        return new Beacon.Builder().setId1(uuid).setId2("1").setId3("2").setTxPower(-59).setRssi(-metres).build();
    }

    /** Hands each beacon to the service's range notifier on the main thread, as the beacon library does. */
    private void range(Beacon... beacons) {
        // Relies on the service having registered its notifier, and takes the first one.
        RangeNotifier notifier = BeaconManager.getInstanceForApplication(app).getRangingNotifiers().iterator().next();
        for (Beacon beacon : beacons) {
            // The region has no ids; each beacon arrives in a call of its own.
            notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon), new Region("r", null, null, null));
        }
    }

    private List<String> posted() {
        List<String> uuids = new ArrayList<>();
        // Beacon posts are those on the "data" path under the "beacon" key. A post with no uuid
        // gives "".
        for (JSONObject post : device().posts("data", "beacon")) {
            uuids.add(post.optString("uuid"));
        }
        return uuids;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
