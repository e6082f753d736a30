/*
 * Robolectric tests for the in-app campaign dialog, run against the local backend stub that
 * WarplyTestBase provides. The first test shows the dialog directly and checks its title, subtitle
 * and default image. It then checks that the View button starts WarpViewActivity for the
 * campaign's session uuid, closes the dialog and clears the dialog's static fields. The second
 * test stores in-app and inbox campaigns in the stub and logs analytics events. It checks that
 * only the in-app campaign whose event matches is shown and that each logged event reaches the
 * backend in order.
 */
package ly.warp.sdk.views;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import backend.BackendStub;

import ly.warp.sdk.R;
import ly.warp.sdk.Warply;
import ly.warp.sdk.WarplyTestBase;
import ly.warp.sdk.activities.WarpViewActivity;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.utils.managers.WarplyAnalyticsManager;
import ly.warp.sdk.views.dialogs.InAppDialog;

import static ly.warp.sdk.views.CampaignViewTest.campaign;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InAppDialogTest extends WarplyTestBase {

    /** The library keeps its dialog in a static field: none may stay shown for the next test. */
    @After
    public void dismissDialog() {
        // Only tests that showed a dialog leave one, so the null check keeps the other tests from
        // failing here.
        if (ShadowDialog.getLatestDialog() != null) {
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    /** The analytics events the device posted, as "page/event" or "event". */
    static List<String> events(BackendStub.Device device) {
        // A post {page_id: "home", event_id: "evt_open"} gives "home/evt_open", and one without
        // page_id gives just its event_id, in the order the stub kept the posts.
        List<String> events = new ArrayList<>();
        for (JSONObject post : device.posts("data", "inapp_analytics")) {
            events.add((post.has("page_id") ? post.optString("page_id") + "/" : "") + post.optString("event_id"));
        }
        return events;
    }

    private static String text(Dialog dialog, int id) {
        // A missing view id gives null here, so the test fails with an exception rather than an
        // assertion.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void dialogShowsCampaignAndViewOpensIt() throws Exception {
        AppCompatActivity activity = CampaignViewTest.host();
        InAppDialog.showDefaultInAppDialog(activity, new Campaign(campaign("s-in", "Hello", "e", true)), true, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Hello", text(dialog, R.id.tv_inapp_title));
        assertEquals("Hello sub", text(dialog, R.id.tv_inapp_subtitle));
        ImageView image = dialog.findViewById(R.id.iv_inapp_image);
        // getCreatedFromResId shows the image view holds the bundled default campaign drawable.
        assertEquals(R.drawable.ic_default_campaign, shadowOf(image.getDrawable()).getCreatedFromResId());

        // The button is found by its tag inside the custom buttons container, not by a view id.
        TextView view = dialog.findViewById(R.id.ll_custom_buttons_view).findViewWithTag("View");
        assertEquals("View", view.getText().toString());
        view.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(WarpViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("s-in", opened.getStringExtra("session_uuid"));
        assertFalse(dialog.isShowing());
        // The dismissed dialog keeps neither itself nor the activity.
        shadowOf(Looper.getMainLooper()).idle();
        for (String name : new String[]{"mInAppDialog", "mContext"}) {
            Field field = InAppDialog.class.getDeclaredField(name);
            field.setAccessible(true);
            // get(null) works only because both fields are static.
            assertNull(name, field.get(null));
        }

        // Without a coupon the dialog shows too, only without the View button.
        InAppDialog.showDefaultInAppDialog(activity, new Campaign(campaign("s-in2", "Muffin", "e", true)), false, 0);
        assertEquals("Muffin", text(ShadowDialog.getLatestDialog(), R.id.tv_inapp_title));
    }

    @Test
    public void eventShowsOnlyItsInAppCampaign() throws Exception {
        backend.addInAppCampaign(campaign("s-other", "Other", "evt_other", true));
        backend.addInAppCampaign(campaign("s-open", "Welcome", "evt_open", true));
        // This campaign has no event field at all.
        backend.addInAppCampaign(new JSONObject().put("session_uuid", "s-none").put("title", "No event"));
        // An inbox campaign is never an in-app one, even with the event.
        backend.addInboxCampaign(campaign("s-inbox", "Inbox", "evt_inbox", true));
        // The campaigns are added before initialisation so the stub already serves them when the
        // library first asks.
        initWarply();
        AppCompatActivity activity = CampaignViewTest.host();

        WarplyAnalyticsManager.logEventInApp(activity, "home", "evt_inbox", null, true);
        // Logging an event that only an inbox campaign carries still makes the library fetch the
        // in-app list, which the wait proves, yet no dialog follows.
        await(() -> Warply.INSTANCE.mInAppCampaigns != null);
        // An empty event shows nothing, not the campaign without an event.
        Warply.showInAppCampaign(activity, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());

        WarplyAnalyticsManager.logEventInApp(activity, "home", "evt_open", null, true);
        // Showing after a logged event is asynchronous, so the test waits instead of idling the
        // looper once.
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Welcome", text(dialog, R.id.tv_inapp_title));

        await(() -> events(device()).size() == 2);
        // Only the two logged events are posted: showInAppCampaign with an empty event adds none.
        assertEquals(List.of("home/evt_inbox", "home/evt_open"), events(device()));
    }
}
