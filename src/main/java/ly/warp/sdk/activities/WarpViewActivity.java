package ly.warp.sdk.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ly.warp.sdk.fragments.WarpViewFragment;

/**
 * Activity that shows the page of one campaign session in a {@link WarpViewFragment}.
 */
public class WarpViewActivity extends AppCompatActivity {

    private static final String EXTRA_SESSION_UUID = "session_uuid";
    private static final String EXTRA_SOURCE = "source";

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
        // The source extra may be null.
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
        // Only on first creation; after a recreation the fragment manager restores the fragment,
        // and adding it again would stack a second one.
        if (savedInstanceState == null) {
            // Shows the library's progress image and no close button.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, WarpViewFragment.newInstance(
                            getIntent().getStringExtra(EXTRA_SESSION_UUID), false, false))
                    .commit();
        }
    }
}
