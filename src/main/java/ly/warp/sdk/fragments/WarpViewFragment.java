package ly.warp.sdk.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.views.WarpView;

/**
 * Fragment that shows the page of one campaign session.
 */
public class WarpViewFragment extends Fragment {

    private static final String ARG_SESSION_UUID = "session_uuid";
    private static final String ARG_USE_PROGRESS = "use_progress";
    private static final String ARG_SHOW_CLOSE_BTN = "show_close_btn";

    /**
     * @param sessionUUID    session UUID of the campaign to show
     * @param isUseProgress  true when the app uses its own progress bar, so the library shows none
     * @param isShowCloseBtn true to show a button that removes this fragment
     * @return a new fragment
     */
    public static WarpViewFragment newInstance(String sessionUUID, boolean isUseProgress, boolean isShowCloseBtn) {
        Bundle args = new Bundle();
        args.putString(ARG_SESSION_UUID, sessionUUID);
        args.putBoolean(ARG_USE_PROGRESS, isUseProgress);
        args.putBoolean(ARG_SHOW_CLOSE_BTN, isShowCloseBtn);
        WarpViewFragment fragment = new WarpViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // Throws if the fragment was made without newInstance, which sets the arguments.
        Bundle args = requireArguments();
        // Opaque, because the fragment may be placed over the app's own content.
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.WHITE);

        WarpView warpView = new WarpView(context);
        root.addView(warpView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The library's progress image shows only when the app does not use its own progress bar.
        if (!args.getBoolean(ARG_USE_PROGRESS)) {
            final ImageView progress = new ImageView(context);
            progress.setImageDrawable(WarplyProperty.getProgressDrawable(context));
            // Added after the WarpView so it is drawn on top of it.
            root.addView(progress, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            // The image is hidden only when the value reaches 100 and is never shown again for
            // later loads.
            warpView.setProgressChangeListener((view, value) -> {
                if (value == 100) {
                    progress.setVisibility(View.GONE);
                }
            });
        }

        if (args.getBoolean(ARG_SHOW_CLOSE_BTN)) {
            Button close = new Button(context);
            close.setText("Close");
            close.setTextColor(Color.WHITE);
            close.setBackgroundColor(Color.DKGRAY);
            close.setOnClickListener(v ->
                    getParentFragmentManager().beginTransaction().remove(this).commit());
            // Added last, so it sits above both the page and the progress image.
            root.addView(close, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }

        // Loaded last, after the progress listener is set, so the first progress reports reach it.
        warpView.loadWarpSessionUUID(args.getString(ARG_SESSION_UUID));
        return root;
    }
}
