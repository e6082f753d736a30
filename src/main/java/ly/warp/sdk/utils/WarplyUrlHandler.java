package ly.warp.sdk.utils;

import android.content.Context;

/**
 * Decides which links of a campaign page the app opens itself instead of the page's web view.
 */
public interface WarplyUrlHandler {

    /**
     * @param url the link the page is about to load
     * @return true when {@link #handleUrl(Context, String)} should take the link instead of the
     * web view
     */
    boolean canHandleUrl(String url);

    /**
     * Opens a link for which {@link #canHandleUrl(String)} returned true.
     *
     * @param context the web view's context
     * @param url     the link
     */
    void handleUrl(Context context, String url);
}
