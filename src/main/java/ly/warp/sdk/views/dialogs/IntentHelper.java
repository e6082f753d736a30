/*
 * Builds an intent that opens this app's own details page in the Play Store.
 */
package ly.warp.sdk.views.dialogs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

final class IntentHelper {
    private static final String GOOGLE_PLAY_PACKAGE_NAME = "com.android.vending";

    private IntentHelper() {
    }

    /**
     * Returns null for a null id, otherwise a market details URI for that package.
     */
    static Uri getGooglePlay(String applicationId) {
        return applicationId == null ? null : Uri.parse("market://details?id=" + applicationId);
    }

    static Intent createIntentForGooglePlay(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, getGooglePlay(context.getPackageName()));
        // Setting the package limits the intent to the Play Store app instead of any handler of
        // market links.
        intent.setPackage(GOOGLE_PLAY_PACKAGE_NAME);
        return intent;
    }
}
