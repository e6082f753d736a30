package ly.warp.sdk.views;

import android.content.Context;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ly.warp.sdk.Warply;
import ly.warp.sdk.fragments.WarpViewFragment;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.callbacks.SimpleCallbackReceiver;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.request.WarplyInboxRequest;

/**
 * View loader with builder to display each Warp with Campaigns
 */
public class CampaignViewLoader implements CallbackReceiver<CampaignList> {

    /**
     * Kept so the async inbox result knows where to show; a newer inbox request overwrites it.
     */
    private DisplayBuilder mLastDisplayBuilder;

    private SimpleCallbackReceiver<CampaignList> mExternalListener;

    /**
     * Constructor witch may be private
     * but we need access it from outside,
     * because in view we implement loader pattern
     *
     * @param context to handle initialization of SDK
     */
    public CampaignViewLoader(Context context) {
        // trigger the init of warply here
        // to ensure external apps to work on
        // first ad view
        Warply.getInitializer(context).init();
    }

    /**
     * Only the first campaign of the list is displayed; the listener still gets the full list,
     * even when empty or null.
     */
    @Override
    public void onSuccess(CampaignList campaignList) {
        // all good, display my campaign list
        if (campaignList != null && campaignList.size() > 0) {
            showWarplyFragment(mLastDisplayBuilder, campaignList.get(0).getSessionUUID());
        }
        notifySuccessExternalListener(campaignList);
    }

    @Override
    public void onFailure(int errorCode) {
        // something goes wrong in loading of inbox, only notify the listener
        notifyFailureExternalListener(errorCode);
    }

    /**
     * An inbox request is used only when no session UUID is given; a UUID always wins. If both are
     * missing nothing happens and no listener is called.
     */
    private void requestCampaignsIfNeed(
            DisplayBuilder displayBuilder,
            WarplyInboxRequest inboxRequest,
            String sessionUUID) {
        // display SDK resources and add campaigns

        // check if request object is not null and sessionUUID is empty
        // in that case we have inbox
        if (inboxRequest != null && TextUtils.isEmpty(sessionUUID)) {
            // Must be set before getInbox, because onSuccess reads it when the callback arrives.
            mLastDisplayBuilder = displayBuilder;
            Warply.getInbox(inboxRequest, this);
        } else if (!TextUtils.isEmpty(sessionUUID)) {
            // in that case we have only sessionUUID and show fragment only
            showWarplyFragment(displayBuilder, sessionUUID);
            // on success return null
            notifySuccessExternalListener(null);
        }
    }

    /**
     * Displays nothing if the builder or its fragment manager is missing, such as a success
     * callback without a stored builder.
     */
    private void showWarplyFragment(
            DisplayBuilder displayBuilder,
            String sessionUUID) {
        // check if fragmentManager is null
        // in that case we have nothing to do
        if (displayBuilder == null
                || displayBuilder.fragmentManager == null) {
            return;
        }

        WarpViewFragment warpViewFragment = WarpViewFragment.newInstance(
                sessionUUID,
                displayBuilder.isUseProgress,
                displayBuilder.isShowCloseBtn);
        // replace removes any fragment already in the container, so only one campaign view shows
        // at a time.
        FragmentTransaction fragmentTransaction =
                displayBuilder.fragmentManager
                        .beginTransaction()
                        .replace(
                                displayBuilder.containerId,
                                warpViewFragment,
                                "WarpViewFragment")
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        if (displayBuilder.isAddToBackStack) {
            fragmentTransaction.addToBackStack(null);
        }
        // this is the only reason to catch
        // exception in activity is finishing or detached
        // from parent's fragment manager
        try {
            // Commit throws IllegalStateException after the host saved its state; the display is
            // skipped then.
            fragmentTransaction.commit();
        } catch (IllegalStateException ignore) {
            // do nothing
        }
    }

    private void notifySuccessExternalListener(CampaignList campaignList) {
        if (mExternalListener != null) {
            mExternalListener.onSuccess(campaignList);
        }
    }

    private void notifyFailureExternalListener(int code) {
        if (mExternalListener != null) {
            mExternalListener.onFailure(code);
        }
    }

    /**
     * Set campaigns listener witch implements SimpleCallbackReceiver interface
     *
     * @param listener campaigns listener
     */
    public void setCampaignsListener(SimpleCallbackReceiver<CampaignList> listener) {
        mExternalListener = listener;
    }

    /**
     * Initial builder to handle Warp View display
     *
     * @return builder object
     */
    public DisplayBuilder DisplayBuilder() {
        return new DisplayBuilder();
    }

    /**
     * Inner class, so each builder reports to the loader that created it and shares its listener.
     */
    public class DisplayBuilder {

        private int containerId;
        private FragmentManager fragmentManager;

        /**
         * Defaults are no custom progress, close button shown and back stack entry added.
         */
        private boolean isUseProgress = false;
        private boolean isShowCloseBtn = true;
        private boolean isAddToBackStack = true;

        /**
         * For passed activity display only the first campaign on top of android.R.id.content
         *
         * @param activity to display
         * @param wpr      request for inbox
         */
        public void display(FragmentActivity activity, WarplyInboxRequest wpr) {
            // Finishing activities are skipped because a commit there would fail or show nothing.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            display(activity, android.R.id.content, wpr);
        }

        /**
         * For passed activity display only the first campaign container id provided
         *
         * @param activity    display
         * @param containerId container whose content is replaced
         * @param wpr         request for inbox
         */
        public void display(FragmentActivity activity, int containerId, WarplyInboxRequest wpr) {
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // The activity manager puts the fragment in the activity layout, so containerId must
            // exist there.
            fragmentManager = activity.getSupportFragmentManager();
            this.containerId = containerId;
            requestCampaignsIfNeed(this, wpr, null);
        }

        /**
         * For passed fragment display only the first campaign
         * Note that containerId must part of XML.
         *
         * @param fragment    to display
         * @param containerId must be part of XML
         * @param wpr         request for inbox
         */
        public void display(Fragment fragment, int containerId, WarplyInboxRequest wpr) {
            if (fragment == null ||
                    fragment.getActivity() == null ||
                    fragment.getActivity().isFinishing()) {
                return;
            }
            // The child manager keeps the campaign inside the host fragment and removes it with
            // that fragment.
            fragmentManager = fragment.getChildFragmentManager();
            this.containerId = containerId;
            requestCampaignsIfNeed(this, wpr, null);
        }

        /**
         * For passed activity display only one on top of android.R.id.content
         *
         * @param activity    to display
         * @param sessionUUID session id of campaign to display
         */
        public void display(FragmentActivity activity, String sessionUUID) {
            if (activity == null || activity.isFinishing()) {
                return;
            }
            display(activity, android.R.id.content, sessionUUID);
        }

        /**
         * For passed activity display only one
         * Note that containerId must exist in the activity layout.
         *
         * @param activity    to display
         * @param containerId must be part of the activity layout
         * @param sessionUUID session id of campaigns to display
         */
        public void display(FragmentActivity activity, int containerId, String sessionUUID) {
            if (activity == null || activity.isFinishing()) {
                return;
            }
            fragmentManager = activity.getSupportFragmentManager();
            this.containerId = containerId;
            requestCampaignsIfNeed(this, null, sessionUUID);
        }

        /**
         * For passed fragment display only one
         * Note that containerId must exist in fragment as part of its XML.
         *
         * @param fragment    to display
         * @param containerId must be part of fragment XML
         * @param sessionUUID id of campaign
         */
        public void display(Fragment fragment, int containerId, String sessionUUID) {
            if (fragment == null ||
                    fragment.getActivity() == null ||
                    fragment.getActivity().isFinishing()) {
                return;
            }
            fragmentManager = fragment.getChildFragmentManager();
            this.containerId = containerId;
            // A null or empty sessionUUID leads to no display and no listener call.
            requestCampaignsIfNeed(this, null, sessionUUID);
        }

        /**
         * Use progress bar to display campaign progress
         *
         * @param isUseProgress use app progress bar if not default from warply
         * @return display builder for chain creation
         */
        public DisplayBuilder setUseProgress(boolean isUseProgress) {
            this.isUseProgress = isUseProgress;
            return this;
        }

        /**
         * Use to set on show x button in case of All Campaign layout
         *
         * @param showCloseBtn show close button on view
         * @return display builder for chain creation
         */
        public DisplayBuilder setShowCloseBtn(boolean showCloseBtn) {
            this.isShowCloseBtn = showCloseBtn;
            return this;
        }

        /**
         * Use when you need to avoid adding campaigns to backstack
         * Note that it true by default
         *
         * @param addToBackStack true in case of add
         * @return display builder for chain creation
         */
        public DisplayBuilder setAddToBackStack(boolean addToBackStack) {
            isAddToBackStack = addToBackStack;
            return this;
        }
    }
}
