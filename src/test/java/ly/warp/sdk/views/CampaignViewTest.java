/*
 * Tests how campaigns are shown in web views. CampaignViewLoader puts a WarpView into a container,
 * either for a given session or for the inbox's first campaign. An empty inbox adds no fragment
 * but still reaches the listener. WarpViewFragment shows or hides its progress image and close
 * button, WarpViewActivity loads a session, and WarpView passes the links its url handler accepts
 * to that handler. The static helpers build an AppCompat host activity, inbox campaign JSON, a
 * depth-first view search and a recording listener, and CampaignsMixTest reuses them. Which
 * session a WarpView loads is checked through its last session UUID and the url the shadow WebView
 * last loaded.
 */
package ly.warp.sdk.views;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import ly.warp.sdk.WarplyTestBase;
import ly.warp.sdk.activities.WarpViewActivity;
import ly.warp.sdk.fragments.WarpViewFragment;
import ly.warp.sdk.io.callbacks.SimpleCallbackReceiver;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.request.WarplyInboxRequest;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.WarplyUrlHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CampaignViewTest extends WarplyTestBase {

    /**
     * Id given to the host's container. Fragments and campaign views are placed under this id.
     */
    static final int CONTAINER = 4242;

    /** An app activity with an AppCompat theme and a container view. */
    static AppCompatActivity host() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup because AppCompatActivity needs an AppCompat theme when it
        // is created.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        AppCompatActivity activity = controller.setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(CONTAINER);
        // The container replaces the activity's content, so searches find only what the code under
        // test adds.
        activity.setContentView(container);
        return activity;
    }

    static JSONObject campaign(String uuid, String title, String event, boolean isNew) throws Exception {
        // Subtitle and logo url are built from the title and uuid. For example, ("s-first",
        // "First") gives the subtitle "First sub" and a logo path ending in s-first.png.
        return new JSONObject().put("session_uuid", uuid).put("title", title).put("subtitle", title + " sub")
                .put("logo_url", "http://127.0.0.1:1/" + uuid + ".png").put("event", event).put("is_new", isNew);
    }

    /** The views of a type under root, depth first. */
    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The root itself counts, so a search starting at a WarpView finds that WarpView.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        // The instanceof check in the loop condition stops the walk at leaf views.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(find(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** A campaigns listener that keeps each answer. */
    static SimpleCallbackReceiver<CampaignList> recorder(List<CampaignList> answers) {
        // onFailure ignores the error, so a failed inbox load leaves the list empty and any await
        // on it keeps waiting.
        return new SimpleCallbackReceiver<CampaignList>() {
            @Override
            public void onSuccess(CampaignList result) {
                answers.add(result);
            }

            @Override
            public void onFailure(int errorCode) {
            }
        };
    }

    private void assertShows(View root, String uuid) {
        List<WarpView> views = find(root, WarpView.class);
        // Exactly one WarpView, so a second display replaced the first instead of adding another.
        assertEquals(1, views.size());
        assertEquals(uuid, views.get(0).getLastSessionUUID());
        // The WarpView loads the session under the base url at /api/session/<uuid>.
        assertEquals(WarplyProperty.getBaseUrl(app) + "/api/session/" + uuid,
                shadowOf(views.get(0)).getLastLoadedUrl());
    }

    @Test
    public void displaysGivenSessionThenInboxFirstCampaign() throws Exception {
        backend.addInboxCampaign(campaign("s-first", "First", "e1", true));
        backend.addInboxCampaign(campaign("s-second", "Second", "e2", true));
        initWarply();
        AppCompatActivity activity = host();
        View container = activity.findViewById(CONTAINER);
        CampaignViewLoader loader = new CampaignViewLoader(activity);

        // A session UUID is displayed directly. Idling the main looper lets the fragment
        // transaction run.
        loader.DisplayBuilder().display(activity, CONTAINER, "s-given");
        shadowOf(Looper.getMainLooper()).idle();
        assertShows(container, "s-given");

        // An inbox request needs a backend round trip, so the test waits until the WarpView shows
        // the first campaign.
        loader.DisplayBuilder().display(activity, CONTAINER, new WarplyInboxRequest());
        await(() -> find(container, WarpView.class).size() == 1
                && "s-first".equals(find(container, WarpView.class).get(0).getLastSessionUUID()));
        // s-first is the first of the two campaigns added.
        assertShows(container, "s-first");
    }

    @Test
    public void emptyInboxShowsNothingButTellsTheListener() {
        initWarply();
        AppCompatActivity activity = host();
        CampaignViewLoader loader = new CampaignViewLoader(activity);
        List<CampaignList> answers = new ArrayList<>();
        loader.setCampaignsListener(recorder(answers));
        loader.DisplayBuilder().display(activity, CONTAINER, new WarplyInboxRequest());
        // The listener hears first. The looper is then idled so that any fragment transaction
        // would already have run before the check that there are none.
        await(() -> !answers.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answers.get(0).isEmpty());
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void fragmentProgressAndCloseButtonAndActivity() {
        AppCompatActivity activity = host();
        // With ("s-1", false, true) the fragment shows its own progress image and a close button.
        // With ("s-2", true, false) it shows neither, as the checks below show.
        activity.getSupportFragmentManager().beginTransaction()
                .add(CONTAINER, WarpViewFragment.newInstance("s-1", false, true)).commitNow();
        ViewGroup container = activity.findViewById(CONTAINER);
        assertShows(container, "s-1");
        // The first ImageView under the container is the progress image.
        ImageView progress = find(container, ImageView.class).get(0);
        assertNotNull(progress.getDrawable());
        WarpView warpView = find(container, WarpView.class).get(0);
        // Progress below 100 keeps the image visible, and 100 hides it.
        shadowOf(warpView).getWebChromeClient().onProgressChanged(warpView, 60);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(warpView).getWebChromeClient().onProgressChanged(warpView, 100);
        assertEquals(View.GONE, progress.getVisibility());
        Button close = find(container, Button.class).get(0);
        assertEquals("Close", close.getText().toString());
        // Clicking close removes the fragment. The looper is idled so the removal runs before the
        // child count is read.
        close.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, container.getChildCount());

        // The app's own progress and no close button.
        activity.getSupportFragmentManager().beginTransaction()
                .add(CONTAINER, WarpViewFragment.newInstance("s-2", true, false)).commitNow();
        assertShows(container, "s-2");
        assertTrue(find(container, ImageView.class).isEmpty());
        assertTrue(find(container, Button.class).isEmpty());

        WarpViewActivity shown = Robolectric.buildActivity(WarpViewActivity.class,
                WarpViewActivity.createIntentFromSessionUUID(app, "s-3")).setup().get();
        // The activity puts its WarpView in its window, so the search starts at the decor view.
        assertShows(shown.getWindow().getDecorView(), "s-3");
    }

    @Test
    public void warpViewHandsAcceptedLinksToItsHandler() {
        WarpView warpView = new WarpView(app);
        List<String> handled = new ArrayList<>();
        warpView.setWarplyUrlHandler(new WarplyUrlHandler() {
            @Override
            public boolean canHandleUrl(String url) {
                return url.startsWith("app:");
            }

            @Override
            public void handleUrl(Context context, String url) {
                handled.add(url);
            }
        });
        // An accepted link returns true and goes to handleUrl. Any other link returns false and is
        // left to the WebView.
        assertTrue(shadowOf(warpView).getWebViewClient().shouldOverrideUrlLoading(warpView, "app://offer"));
        assertFalse(shadowOf(warpView).getWebViewClient().shouldOverrideUrlLoading(warpView, "http://127.0.0.1/x"));
        // Only the accepted link reached the handler.
        assertEquals(List.of("app://offer"), handled);
    }
}
