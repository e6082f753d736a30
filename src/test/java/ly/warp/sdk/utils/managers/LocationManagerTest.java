/*
 * Robolectric tests of WarplyLocationManager and of sending data once the network returns. They
 * start and stop location reporting with and without location permissions, and count the update
 * requests that the shadow LocationManager holds as pending intents. A simulated fix must reach
 * the backend as a device_location data post carrying its latitude and longitude. Before each
 * test, WorkManager is initialized once per JVM with an inline executor, and the shadow
 * LocationManager is fetched again. When a permission is missing, reporting opens Dexter's
 * activity, and denyWhatDexterAsks answers that activity as the user.
 */
package ly.warp.sdk.utils.managers;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.karumi.dexter.DexterActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.List;

import ly.warp.sdk.Warply;
import ly.warp.sdk.WarplyTestBase;
import ly.warp.sdk.receivers.LocationChangedReceiver;

import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocationManagerTest extends WarplyTestBase {

    /**
     * Static so that it survives across the instances JUnit creates for each test. It is read and
     * set only under the class lock.
     */
    private static boolean workManagerStarted;
    /**
     * Shadow of the app's LocationManager. Its pending-intent lists show which update requests are
     * currently registered.
     */
    private ShadowLocationManager locations;

    @Before
    public void startWorkManager() {
        // The host's part: Robolectric runs no startup provider. Once per JVM.
        synchronized (LocationManagerTest.class) {
            if (!workManagerStarted) {
                try {
                    // Runnable::run runs each WorkManager task inline on the thread that
                    // dispatches it, instead of on a background pool.
                    WorkManager.initialize(app, new Configuration.Builder().setExecutor(Runnable::run).build());
                } catch (IllegalStateException alreadyStarted) {
                    // Another test class of this JVM started it.
                }
                // Set even when initialize threw, because WorkManager is then already running and
                // a second attempt would throw again.
                workManagerStarted = true;
            }
        }
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    @Test
    public void grantedReportingSendsFixesUntilTurnedOff() throws Exception {
        // Both permissions are granted up front, so the reporting calls below register updates
        // directly.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        initWarply();
        // Reporting started with a provider stops too.
        WarplyLocationManager.regulateLocationWithNewSettings(app, LocationManager.NETWORK_PROVIDER, 60000, 100);
        // Exactly one request, counted across all providers.
        assertEquals(1, locations.getLocationUpdatePendingIntents().size());
        // The provider "off" removes the registered request and leaves none.
        WarplyLocationManager.regulateLocationWithNewSettings(app, "off", 0, 0);
        assertEquals(0, locations.getLocationUpdatePendingIntents().size());

        WarplyLocationManager.startDefaultReportingLocation(app);
        // Default reporting registers its single request on the passive provider.
        assertEquals(1, locations.getLocationUpdatePendingIntents(LocationManager.PASSIVE_PROVIDER).size());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.98);
        fix.setLongitude(23.73);
        // The fix carries an explicit time so that the sent data is complete. Latitude and
        // longitude are checked below within 1e-9 because they come back as JSON doubles.
        fix.setTime(1700000000000L);
        locations.simulateLocation(fix);
        // The post is produced asynchronously, so the test waits for exactly one device_location
        // post before reading it.
        await(() -> device().posts("data", "device_location").size() == 1);
        JSONObject sent = device().posts("data", "device_location").get(0);
        assertEquals(37.98, sent.getDouble("lat"), 1e-9);
        assertEquals(23.73, sent.getDouble("lon"), 1e-9);

        // Turning reporting off again removes the passive request.
        WarplyLocationManager.regulateLocationWithNewSettings(app, "off", 0, 0);
        // A null context is ignored.
        WarplyLocationManager.startReportingLocation(null, "gps", 30000, 50);
        // Still zero: the start with a null context registered nothing.
        assertEquals(0, locations.getLocationUpdatePendingIntents().size());
        // Turning reporting off also disables LocationChangedReceiver in the package manager.
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, LocationChangedReceiver.class)));
    }

    @Test
    public void oneGrantedPermissionIsEnoughToRequestUpdates() {
        // No permission is granted, so this start opens Dexter instead of registering updates.
        initWarply();
        WarplyLocationManager.startDefaultReportingLocation(app);
        // Denying everything leaves no request registered.
        denyWhatDexterAsks();
        assertEquals(0, locations.getLocationUpdatePendingIntents().size());

        // Only the coarse permission is granted. The start still opens Dexter, but one request is
        // registered even with the rest denied.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        WarplyLocationManager.startDefaultReportingLocation(app);
        denyWhatDexterAsks();
        assertEquals(1, locations.getLocationUpdatePendingIntents().size());
        // Unregisters the request so that the reporting does not outlive the test.
        WarplyLocationManager.stopReportingLocation(app);
    }

    /** The user's part: denies all that Dexter asks from its own activity, which then closes. */
    private void denyWhatDexterAsks() {
        // Reporting starts Dexter's activity from the app context, and the shadow app records it
        // as the next started activity.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), started.getComponent().getClassName());
        // setup drives the activity through create, start and resume, and the permission request
        // is made during these steps.
        ActivityController<DexterActivity> dexter = Robolectric.buildActivity(DexterActivity.class, started).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(dexter.get()).getLastRequestedPermission();
        // One PERMISSION_DENIED per requested permission, matching the order and length of the
        // request.
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        dexter.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        // The main looper is drained so Dexter can handle the results before the test checks that
        // the activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dexter.get().isFinishing());
        // Destroyed so that a later start in the same test builds a fresh DexterActivity.
        dexter.destroy();
    }

    @Test
    public void connectivityBackSendsWaitingData() throws Exception {
        initWarply();
        // The test expects this post to go out once the connectivity broadcast below arrives.
        Warply.postMicroappData("custom_microapp", new JSONObject().put("k", 1));
        // Wifi is marked connected before the broadcast, so anything that reads the active network
        // on receipt sees it connected.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> device().posts("data", "custom_microapp").size() == 1);
        List<JSONObject> sent = device().posts("data", "custom_microapp");
        // The payload's k field arrives unchanged.
        assertEquals(1, sent.get(0).getInt("k"));
    }
}
