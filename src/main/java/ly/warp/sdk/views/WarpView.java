package ly.warp.sdk.views;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.WarplyUrlHandler;

/**
 * Web view that shows the page of a campaign session.
 */
public class WarpView extends WebView {

    /**
     * Listener told about every page load progress change.
     */
    public interface ProgressChangeListener {
        void onProgressChanged(WebView view, int progress);
    }

    private String mLastSessionUUID;

    public WarpView(Context context) {
        super(context);
        // JavaScript is switched on before any page is loaded, so even the first session page runs
        // with it.
        getSettings().setJavaScriptEnabled(true);
    }

    /**
     * Forwards the page load progress to the given listener.
     *
     * @param listener listener to notify
     */
    public void setProgressChangeListener(final ProgressChangeListener listener) {
        // A web view keeps one chrome client, so each call replaces the earlier listener. The
        // listener must not be null, because it is called on every progress change.
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                listener.onProgressChanged(view, newProgress);
            }
        });
    }

    /**
     * Hands every link the handler can handle to it instead of loading it in this view.
     *
     * @param handler handler for links
     */
    public void setWarplyUrlHandler(final WarplyUrlHandler handler) {
        // This replaces any earlier web view client. Returning false lets the view load links the
        // handler refuses.
        setWebViewClient(new WebViewClient() {
            // Also reached on API 24+, where the request variant delegates to this one by default.
            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (handler.canHandleUrl(url)) {
                    handler.handleUrl(view.getContext(), url);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Loads the page of a campaign session and remembers its UUID.
     *
     * @param sessionUUID session UUID of the campaign
     */
    public void loadWarpSessionUUID(String sessionUUID) {
        // The UUID is stored before the load starts. The URL is the base URL, then
        // "/api/session/", then the UUID; "welcome-offer" gives ".../api/session/welcome-offer".
        mLastSessionUUID = sessionUUID;
        loadUrl(WarplyProperty.getBaseUrl(getContext()) + "/api/session/" + sessionUUID);
    }

    /**
     * @return the session UUID last given to {@link #loadWarpSessionUUID(String)}, null before
     * the first load
     */
    public String getLastSessionUUID() {
        return mLastSessionUUID;
    }
}
