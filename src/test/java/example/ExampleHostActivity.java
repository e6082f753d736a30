package example;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import ly.warp.sdk.io.request.WarplyInboxRequest;
import ly.warp.sdk.utils.managers.WarplyAnalyticsManager;
import ly.warp.sdk.utils.managers.WarplySessionManager;
import ly.warp.sdk.utils.managers.WarplyUserManager;
import ly.warp.sdk.views.CampaignViewLoader;

/**
 * The app's part: an activity of a host app that embeds the library.
 */
public class ExampleHostActivity extends AppCompatActivity {

    /**
     * This is the id of the container the campaign view goes into; the same value is passed to
     * display().
     */
    public static final int CONTAINER_ID = 0x7f0a0001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to the AppCompat activity.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        // The container must be in the content view before display() can place a fragment in it.
        setContentView(container);
        // Starts the library and tells it the app started.
        WarplySessionManager.onCreateActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        WarplySessionManager.onStartActivity(this);
    }

    @Override
    protected void onStop() {
        // The library hears of the stop before super.onStop, which is the reverse of the onStart
        // order.
        WarplySessionManager.onStopActivity(this);
        super.onStop();
    }

    /** Sends consumer data and a tag, logs an event and shows the inbox's first campaign. */
    public void useTheLibrary() {
        WarplyUserManager.sendName("Ada Lovelace");
        // ExampleRun waits for the backend to hold exactly this one tag.
        WarplyUserManager.addTag("coffee-lover");
        WarplyAnalyticsManager.logUrgentEvent("home", "opened_offers", null);
        // The campaign view is shown in the container set up in onCreate.
        new CampaignViewLoader(this).DisplayBuilder().display(this, CONTAINER_ID, new WarplyInboxRequest());
    }
}
