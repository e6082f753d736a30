/*
 * Logs analytics events and checks when and where they reach the backend stub, among the posts
 * under the "inapp_analytics" key. A normal event waits, even through a full backend round trip,
 * until an urgent event sends it along with itself. Lifecycle and push-received events go to the
 * "data" path. A campaign receipt and an engagement go to "push" and "push_ack" after the pending
 * data is sent.
 */
package ly.warp.sdk.utils.managers;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import ly.warp.sdk.Warply;
import ly.warp.sdk.WarplyTestBase;
import ly.warp.sdk.io.models.PushCampaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AnalyticsManagerTest extends WarplyTestBase {

    /**
     * The path is "data", "push" or "push_ack" in these checks.
     */
    private List<JSONObject> events(String path) {
        return device().posts(path, "inapp_analytics");
    }

    /** Waits for the n-th event on the "data" path and gives it. */
    private JSONObject awaitEvent(int n) {
        await(() -> events("data").size() >= n);
        // Checks the exact count after the wait, so an unexpected extra event also fails.
        assertEquals(n, events("data").size());
        return events("data").get(n - 1);
    }

    @Test
    public void eventsReachTheBackendUrgentAtOnceOthersWithTheNextSend() throws Exception {
        initWarply();
        WarplyAnalyticsManager.logEvent("home", "opened", new JSONObject().put("k", 1));
        // A full round trip to the backend does not carry the waiting event.
        Received<JSONObject> context = new Received<>();
        Warply.getContext(context);
        await(() -> context.done);
        assertTrue(events("data").isEmpty());

        WarplyAnalyticsManager.logUrgentEvent("home", "bought", null);
        // The urgent event takes the held one with it; the held one comes first.
        JSONObject bought = awaitEvent(2);
        JSONObject opened = events("data").get(0);
        assertEquals("opened", opened.getString("event_id"));
        assertEquals(1, opened.getJSONObject("action_metadata").getInt("k"));
        assertEquals("bought", bought.getString("event_id"));
        // With null metadata, the action_metadata key is left out entirely.
        assertFalse(bought.has("action_metadata"));

        WarplyAnalyticsManager.logAppLifeCycleEvent();
        assertEquals("session", awaitEvent(3).getString("event_id"));
        WarplyAnalyticsManager.logUserReceivedPush("s1");
        assertEquals("s1", awaitEvent(4).getJSONObject("action_metadata").getString("session_uuid"));
        WarplyAnalyticsManager.logUserReceivedPush(new JSONObject().put("session_uuid", "s2"));
        JSONObject received = awaitEvent(5);
        assertEquals("NB_PushReceived", received.getString("event_id"));
        assertEquals("s2", received.getJSONObject("action_metadata").getString("session_uuid"));

        WarplyAnalyticsManager.logUserReceivedPush(new PushCampaign(new JSONObject().put("session_uuid", "s3")));
        WarplyAnalyticsManager.logUserEngagedPush(new JSONObject().put("session_uuid", "s4"));
        Warply.sendPendingMicroappData();
        // A received campaign goes to "push" and an engagement to "push_ack", both sent by
        // sendPendingMicroappData.
        await(() -> events("push").size() == 1 && events("push_ack").size() == 1);
        assertEquals("s3", events("push").get(0).getJSONObject("action_metadata").getString("session_uuid"));
        assertEquals("NB_PushAck", events("push_ack").get(0).getString("event_id"));
        // Neither push event was added to the "data" path.
        assertEquals(5, events("data").size());
    }
}
