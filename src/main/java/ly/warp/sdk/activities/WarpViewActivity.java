package ly.warp.sdk.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import ly.warp.sdk.fragments.WarpViewFragment;

/**
 * Activity that shows the page of one campaign session in a {@link WarpViewFragment}.
 */
public class WarpViewActivity extends AppCompatActivity {

    private static final String EXTRA_SESSION_UUID = "session_uuid";
    private static final String EXTRA_SOURCE = "source";
    private static final String STATE_CONTAINER_ID = "container_id";

    private int mContainerId;

    /**
     * @param context     context to start the activity from
     * @param sessionUUID session UUID of the campaign to show
     * @return intent that starts this activity
     */
    public static Intent createIntentFromSessionUUID(Context context, String sessionUUID) {
        return createIntentFromSessionUUID(context, sessionUUID, null);
    }

    /**
     * @param context     context to start the activity from
     * @param sessionUUID session UUID of the campaign to show
     * @param source      where the request comes from, e.g. "from_notification_status"
     * @return intent that starts this activity
     */
    public static Intent createIntentFromSessionUUID(Context context, String sessionUUID, String source) {
        Intent intent = new Intent(context, WarpViewActivity.class)
                .putExtra(EXTRA_SESSION_UUID, sessionUUID)
                .putExtra(EXTRA_SOURCE, source);
        // Only an activity can start another one in its own task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id is kept across recreation, so the restored fragment finds its container again.
        mContainerId = savedInstanceState == null
                ? View.generateViewId() : savedInstanceState.getInt(STATE_CONTAINER_ID);
        FrameLayout container = new FrameLayout(this);
        container.setId(mContainerId);
        setContentView(container);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(mContainerId, WarpViewFragment.newInstance(
                            getIntent().getStringExtra(EXTRA_SESSION_UUID), false, false))
                    .commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_CONTAINER_ID, mContainerId);
    }
}
