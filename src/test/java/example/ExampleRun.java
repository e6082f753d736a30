/*
 * Runs the example host activity end to end. It puts one inbox campaign on the test backend,
 * starts the activity through its lifecycle, waits for registration, then calls useTheLibrary and
 * checks what that produced. Each step finishes asynchronously, so await pumps the main looper
 * until three things hold in turn: the backend stored the tag, the tag was read back, and the
 * campaign fragment has a view. The shown WarpView is then found among that view's direct
 * children, and its last session UUID must match the seeded campaign.
 */
package example;

import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicReference;

import ly.warp.sdk.WarplyTestBase;
import ly.warp.sdk.io.callbacks.SimpleCallbackReceiver;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.managers.WarplyUserManager;
import ly.warp.sdk.views.WarpView;

import static org.junit.Assert.assertEquals;

/**
 * Runs the example host activity under Robolectric against the backend stand-in and prints what
 * came back: mvn -B -q test -Dtest=ExampleRun
 */
public class ExampleRun extends WarplyTestBase {

    @Test
    public void run() throws Exception {
        backend.addInboxCampaign(new JSONObject().put("session_uuid", "welcome-offer")
                .put("title", "Welcome offer").put("subtitle", "Two coffees for one"));

        // setup() drives create, start and resume, so onCreate starts the library and registration
        // begins before the wait below.
        ActivityController<ExampleHostActivity> controller = Robolectric.buildActivity(ExampleHostActivity.class).setup();
        ExampleHostActivity activity = controller.get();
        await(() -> WarpUtils.isRegisteredWarply(app));
        System.out.println("registered web id: " + WarpUtils.getWebId(app));

        activity.useTheLibrary();
        AtomicReference<String[]> tags = new AtomicReference<>();
        // Waits until the backend holds exactly the one tag sent, so the read below sees it rather
        // than an empty set.
        await(() -> device().tags.size() == 1);
        WarplyUserManager.getTags(new SimpleCallbackReceiver<String[]>() {
            @Override
            public void onSuccess(String[] result) {
                tags.set(result);
            }

            @Override
            public void onFailure(int errorCode) {
                System.out.println("tags failed: " + errorCode);
            }
        });
        await(() -> tags.get() != null);
        System.out.println("tag read back from the backend: " + String.join(", ", tags.get()));

        // Both checks are needed because a fragment can be found by tag before its view has been
        // created.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("WarpViewFragment") != null
                && activity.getSupportFragmentManager().findFragmentByTag("WarpViewFragment").getView() != null);
        WarpView warpView = findWarpView((ViewGroup) activity.getSupportFragmentManager()
                .findFragmentByTag("WarpViewFragment").getView());
        System.out.println("campaign shown: " + warpView.getLastSessionUUID() + " from " + warpView.getUrl());
        assertEquals("welcome-offer", warpView.getLastSessionUUID());
        // Walks the remaining lifecycle so onStop reaches the session manager as it would in an
        // app.
        controller.pause().stop().destroy();
    }

    /**
     * Searches one level only and returns null when no direct child is a WarpView.
     */
    private static WarpView findWarpView(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof WarpView) {
                return (WarpView) group.getChildAt(i);
            }
        }
        return null;
    }
}
