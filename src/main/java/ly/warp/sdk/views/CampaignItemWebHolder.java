/*
 * Builds its own item view: a white RelativeLayout with a pulsing logo and, above it, a WarpView
 * that loads a campaign by session UUID. bindData reloads only when the session changes, hiding
 * the web view behind the logo until the progress listener sees 100. Links to other hosts open in
 * an external activity, drag scrolling is blocked, and item clicks do nothing.
 */
package ly.warp.sdk.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyDeviceInfoCollector;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.WarplyUrlHandler;

/**
 * Campaign Item Holder for Horizontal Recyclers
 */
public class CampaignItemWebHolder extends CampaignItemViewHolder {

    private WarpView mWarpView;
    private View mProgress;

    public CampaignItemWebHolder(ViewGroup container, int width, int height) {
        super(getWebItem(container.getContext(),
                width, height));
        // The base constructor registered this holder as the click listener; clearing it means
        // taps on the item root are not handled here.
        itemView.setOnClickListener(null);

        // getWebItem adds the logo first and the WarpView last, so counting from the end gives the
        // logo at count-2 and the web view at count-1; changing that order breaks both casts.
        mProgress = ((ViewGroup) itemView).getChildAt(((ViewGroup) itemView).getChildCount() - 2);
        mProgress.setVisibility(View.VISIBLE);

        mWarpView =
                (WarpView) ((ViewGroup) itemView).getChildAt(((ViewGroup) itemView).getChildCount() - 1);
        mWarpView.setVisibility(View.INVISIBLE);
    }

    private static ViewGroup getWebItem(final Context context, int width, int height) {
        final RelativeLayout root = new RelativeLayout(context);
        root.setBackgroundColor(Color.WHITE);

        // Widths below WRAP_CONTENT (-2), or exactly 0, fall back to MATCH_PARENT; for example, 0
        // becomes MATCH_PARENT, while -2 and -1 are kept.
        if (width < ViewGroup.LayoutParams.WRAP_CONTENT || width == 0) {
            width = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        if (height < ViewGroup.LayoutParams.WRAP_CONTENT || height == 0) {
            // The fallback height is a fifth of the display, for example 1920 / 5 = 384 pixels.
            height = new WarplyDeviceInfoCollector(root.getContext()).getDisplayHeight() / 5;
        }

        root.setLayoutParams(new AbsListView.LayoutParams(width, height));

        // add logo
        final ImageView ivLogo = new ImageView(context);
        RelativeLayout.LayoutParams layoutParamsLogo =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ivLogo.setPadding(10, 10, 10, 10);
        layoutParamsLogo.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.addView(ivLogo, layoutParamsLogo);

        // start logo animation
        ivLogo.setImageDrawable(WarplyProperty.getProgressDrawable(context));
        ivLogo.startAnimation(WarpUtils.getPulseAnimation());

        // add webView
        final WarpView warpView = new WarpView(context);
        RelativeLayout.LayoutParams layoutParamsWarpView =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        warpView.setProgressChangeListener(new WarpView.ProgressChangeListener() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The swap waits for full progress, so partial loads keep the logo visible.
                if (view.getProgress() == 100) {
                    WarpUtils.animateVisibility(view, View.VISIBLE);
                    WarpUtils.animateVisibility(ivLogo, View.INVISIBLE);
                }
            }
        });
        warpView.setWarplyUrlHandler(new WarplyUrlHandler() {
            @Override
            public boolean canHandleUrl(String url) {
                // Returns true only for a non-empty URL whose authority matches neither the
                // configured base URL nor the assets host; those URLs go to handleUrl, and all
                // others return false.
                if (!TextUtils.isEmpty(url)
                        && !Uri.parse(WarplyProperty.getBaseUrl(root.getContext())).getAuthority().equals(Uri.parse(url).getAuthority())
                        && !Uri.parse("https://assets.example").getAuthority().equals(Uri.parse(url).getAuthority())) {
                    return true;
                }
                return false;
            }

            @Override
            public void handleUrl(Context context, String url) {
                try {
                    // If no activity can open the URL, the exception is swallowed and the tap does
                    // nothing.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                }
            }
        });
        warpView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // disable manual scroll, do not remove it
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });
        warpView.setVerticalScrollBarEnabled(false);
        warpView.setHorizontalScrollBarEnabled(false);
        warpView.setScrollContainer(false);
        root.addView(warpView, layoutParamsWarpView);

        return root;
    }

    @Override
    public void bindData(Campaign campaign, int position) {
        // The reload is skipped when the view already holds this session, so rebinding the same
        // campaign keeps the loaded page instead of flashing the logo again.
        if (TextUtils.isEmpty(mWarpView.getLastSessionUUID())
                || !mWarpView.getLastSessionUUID().equals(campaign.getSessionUUID())) {
            mWarpView.setVisibility(View.INVISIBLE);
            mProgress.setVisibility(View.VISIBLE);
            mWarpView.loadWarpSessionUUID(campaign.getSessionUUID());
        }
    }

    @Override
    public void onClick(View v) {
        // item clicks are intentionally ignored
    }

    /**
     * Left empty because bindData is overridden without calling super, so this is never reached
     * from it.
     */
    @Override
    protected void setData(Campaign campaign, int position) {
        // implemented into bindData method
    }
}
