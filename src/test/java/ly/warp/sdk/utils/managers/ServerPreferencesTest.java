/*
 * Tests WarplyServerPreferencesManager.checkServerPreferences against application data that the
 * test backend serves. They check the microapp statuses it derives, the location settings it puts
 * into Warply.LOCATION_SETTINGS_MAP, the beacon and update values it stores in WarplyPreferences,
 * and the device status it fills in on the backend. A second test turns Warply off and checks that
 * each user and analytics sender then reports failure or posts nothing. Every check waits for its
 * completion callback. An @After method resets the preferences, the statuses and the location map,
 * which outlive a single test.
 */
package ly.warp.sdk.utils.managers;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import ly.warp.sdk.Warply;
import ly.warp.sdk.WarplyTestBase;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.utils.WarplyPreferences;
import ly.warp.sdk.utils.constants.WarpConstants.LocationSetting;
import ly.warp.sdk.utils.constants.WarpConstants.MicroApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ServerPreferencesTest extends WarplyTestBase {

    /**
     * The callback sets the flag, so await returns only after the preferences have been applied.
     */
    private void checkServerPreferences(JSONObject applicationData) {
        backend.setApplicationData(applicationData);
        AtomicBoolean received = new AtomicBoolean();
        WarplyServerPreferencesManager.checkServerPreferences(() -> received.set(true));
        await(received::get);
    }

    /** Leaves the statuses and location settings as a fresh install has them, for other classes. */
    @After
    public void forgetSettings() {
        // commit writes synchronously, so the clear is finished before the next line reads the
        // statuses back.
        app.getSharedPreferences("warply_preferences", 0).edit().clear().commit();
        // Rebuilt from the now-empty preferences, which gives the statuses a fresh install has.
        WarplyServerPreferencesManager.initiateMicroAppStatusesMap();
        Warply.LOCATION_SETTINGS_MAP = new HashMap<>();
    }

    @Test
    public void settingsAreStoredAndDeviceStatusIsFilledIn() throws Exception {
        initWarply();
        // CONSUMER is absent, FOREGROUND_MIN_DISTANCE is a non-numeric string and
        // BEACON_TIME_INTERVAL is a small number. The checks below show how each is converted.
        checkServerPreferences(new JSONObject().put("WARPLY_ENABLED", true).put("USER_TAGGING", false)
                .put("LOCATION_FOREGROUND_MODE", 2).put("FOREGROUND_MIN_DISTANCE", "far")
                .put("BEACON_TIME_INTERVAL", 7).put("BEACON_LAYOUTS", new JSONArray().put("a").put("b"))
                .put("ANDROID_NEW_VERSION", 5).put("ANDROID_FORCE_UPDATE", true));

        assertFalse(WarplyServerPreferencesManager.isMicroAppActive(MicroApp.USER_TAGGING));
        // CONSUMER was not in the data, yet it reads active.
        assertTrue(WarplyServerPreferencesManager.isMicroAppActive(MicroApp.CONSUMER));
        assertEquals(2, (int) Warply.LOCATION_SETTINGS_MAP.get(LocationSetting.LOCATION_FOREGROUND_MODE));
        // The unparseable "far" is stored as 100.
        assertEquals(100, (int) Warply.LOCATION_SETTINGS_MAP.get(LocationSetting.FOREGROUND_MIN_DISTANCE));
        WarplyPreferences preferences = new WarplyPreferences(app);
        // A BEACON_TIME_INTERVAL of 7 is stored as 7000.
        assertEquals(7000, preferences.getLong("BEACON_TIME_INTERVAL", 0));
        // BEACON_TIME_INTERVAL_TO_RESEND was not in the data and is stored as 30000.
        assertEquals(30000, preferences.getLong("BEACON_TIME_INTERVAL_TO_RESEND", 0));
        assertArrayEquals(new String[]{"a", "b"}, preferences.getStringArray("BEACON_LAYOUTS"));
        assertEquals(5, preferences.getInt("ANDROID_NEW_VERSION", 0));
        assertTrue(preferences.getBoolean("ANDROID_FORCE_UPDATE", false));
        // A cold start reads the statuses back from the preferences.
        assertFalse(preferences.getUserTaggingStatus());
        WarplyServerPreferencesManager.initiateMicroAppStatusesMap();
        assertFalse(WarplyServerPreferencesManager.isMicroAppActive(MicroApp.USER_TAGGING));

        // The new device lacked all three, so the check sent each; a second read shows them.
        Received<JSONObject> context = new Received<>();
        // Waits until the backend's device status holds three entries, one for each flag sent.
        await(() -> device().deviceStatus.length() == 3);
        Warply.getContext(context);
        await(() -> context.done);
        // The flags are nested under context, then device_status.
        JSONObject status = context.value.getJSONObject("context").getJSONObject("device_status");
        assertTrue(status.getBoolean("has_application_info"));
        assertTrue(status.getBoolean("has_device_info"));
        assertTrue(status.getBoolean("is_warped"));
    }

    @Test
    public void warplyDisabledStopsEverySender() throws Exception {
        initWarply();
        // WARPLY_ENABLED false overrides USER_TAGGING true: every microapp, user tagging included,
        // reads inactive.
        checkServerPreferences(new JSONObject().put("WARPLY_ENABLED", false).put("USER_TAGGING", true));
        for (MicroApp microApp : MicroApp.values()) {
            assertFalse(microApp.name(), WarplyServerPreferencesManager.isMicroAppActive(microApp));
        }

        // Each sender is called while Warply is disabled. The checks at the end find none of their
        // posts.
        WarplyUserManager.sendName("Ann");
        WarplyUserManager.addTags(new String[]{"a", "b"});
        WarplyUserManager.sessionLogin("token");
        WarplyAnalyticsManager.logEvent("page", "event", null);
        Received<String[]> tags = new Received<>();
        WarplyUserManager.getTags(tags);
        // Asserted without waiting, so the failure with error code 2 is delivered before getTags
        // returns. The same holds for the local read.
        assertEquals(2, tags.error);
        Received<String[]> localTags = new Received<>();
        WarplyUserManager.getTagsLocal(localTags);
        assertEquals(2, localTags.error);
        Received<String> name = new Received<>();
        WarplyUserManager.getName(name);
        Received<JSONObject> custom = new Received<>();
        WarplyUserManager.getCustomData(custom);
        // Name and custom-data reads fail the same way, also before returning.
        assertEquals(2, name.error);
        assertEquals(2, custom.error);

        // An urgent post carries whatever waited; nothing of the senders did.
        Warply.postMicroappData("probe", new JSONObject(), true);
        // The urgent probe proves that a send happened, so the empty lists below do not come from
        // a send that is still pending.
        await(() -> device().posts("data", "probe").size() == 1);
        assertTrue(device().posts("data", "inapp_analytics").isEmpty());
        assertTrue(device().posts("data", "user_session").isEmpty());
        assertTrue(device().posts("data", "login_data").isEmpty());
        // addTags stored nothing in the local database either.
        assertNull(WarplyDBHelper.getInstance(app).getTags());
    }
}
