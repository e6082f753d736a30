/*
 * Logs analytics events for campaigns mixed into a list. The mix controller gives the item type
 * and campaign for each mixed position. The tracker remembers which campaign positions were on
 * screen at the last check, so a campaign is logged as viewed only when it newly appears. Clicks
 * are logged one campaign at a time. Each batch of events is written from an AsyncTask.
 */
package ly.warp.sdk.views.adapters.mix;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.managers.WarplyAnalyticsManager;

public class CampaignsMixTracker {

    private CampaignsMixController mMixController;
    /**
     * Campaign positions seen at the last accepted check. Each accepted call replaces them with
     * the positions on screen now, so a campaign that scrolls out and back in is logged again.
     */
    private HashSet<Integer> mVisibleCampaignIndexes;
    private Set<Integer> mNewCampaignIndexes;
    private Set<Integer> mUpdatedCampaignIndexes;
    /**
     * Starts at -1, so any first call with a real position passes the change check.
     */
    private int mOldFirstVisibleItem = -1;

    public CampaignsMixTracker(CampaignsMixController mixController) {
        mMixController = mixController;
        mVisibleCampaignIndexes = new HashSet<>();
        mNewCampaignIndexes = new HashSet<>();
        mUpdatedCampaignIndexes = new HashSet<>();
    }

    public void trackCampaignsView(int firstVisibleItem, int lastVisibleItem) {
        // Runs only for a non-empty range whose first position differs from the last accepted one.
        // A change of only the last visible position is ignored.
        if (lastVisibleItem >= firstVisibleItem && mOldFirstVisibleItem != firstVisibleItem) {
            mOldFirstVisibleItem = firstVisibleItem;
            mNewCampaignIndexes.clear();
            mUpdatedCampaignIndexes.clear();
            for (int i = firstVisibleItem; i < lastVisibleItem + 1; i++) {
                if (mMixController.getItemViewType(i) == mMixController.getCampaignItemViewType()) {
                    // add returns false for a position already in the set, which marks it as still
                    // visible rather than new. Example: seen {3, 9} and the new range is 5..12
                    // with campaigns at 9 and 11. Then 9 is updated, 11 is new, and only 11 is
                    // logged.
                    if (mVisibleCampaignIndexes.add(i)) {
                        mNewCampaignIndexes.add(i);
                    } else {
                        mUpdatedCampaignIndexes.add(i);
                    }
                }
            }
            // Clearing and then refilling keeps only the campaigns inside the current range. In
            // the example, 3 drops out here and the set becomes {9, 11}.
            mVisibleCampaignIndexes.clear();
            mVisibleCampaignIndexes.addAll(mUpdatedCampaignIndexes);
            mVisibleCampaignIndexes.addAll(mNewCampaignIndexes);
            if (mNewCampaignIndexes.size() > 0) {
                // The task reads the campaigns out of the set in its constructor, on the calling
                // thread, so clearing the set on a later call does not change what it logs.
                new TrackCampaignsTask(mNewCampaignIndexes, TrackEvent.CAMPAIGN_VIEW).execute();
            }
        }
    }

    public void trackCampaignClick(Campaign campaignItem) {
        if (campaignItem != null) {
            new TrackCampaignsTask(campaignItem, TrackEvent.CAMPAIGN_CLICK).execute();
        }
    }

    private class TrackCampaignsTask extends AsyncTask<Void, Void, Void> {

        private List<Campaign> mmTrackCampaigns;
        private TrackEvent mmTrackEvent;

        /**
         * Positions with no campaign from the controller are skipped. With a null or empty set the
         * list stays null and doInBackground logs nothing.
         */
        private TrackCampaignsTask(Set<Integer> campaignIndexes, TrackEvent event) {
            mmTrackEvent = event;
            if (campaignIndexes != null && campaignIndexes.size() > 0) {
                mmTrackCampaigns = new ArrayList<>(campaignIndexes.size());
                for (int index : campaignIndexes) {
                    Campaign campaignItem = mMixController.getCampaignItem(index);
                    if (campaignItem != null) {
                        mmTrackCampaigns.add(campaignItem);
                    }
                }
            }
        }

        private TrackCampaignsTask(Campaign campaignItem, TrackEvent event) {
            mmTrackEvent = event;
            if (campaignItem != null) {
                mmTrackCampaigns = new ArrayList<>(1);
                mmTrackCampaigns.add(campaignItem);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (mmTrackCampaigns != null) {
                for (Campaign campaignItem : mmTrackCampaigns) {
                    WarplyAnalyticsManager.logEvent(null, mmTrackEvent.getTrackMessage(campaignItem), null);
                    WarpUtils.log("track_campaigns - " + mmTrackEvent.getTrackMessage(campaignItem) + " - " + campaignItem.getTitle());
                }
            }
            return null;
        }
    }

    /**
     * Enumeration of the events we are tracking.
     */
    private enum TrackEvent {
        CAMPAIGN_VIEW("native_campaign_view"),
        CAMPAIGN_CLICK("native_campaign_click");

        private String type;

        TrackEvent(String type) {
            this.type = type;
        }

        /**
         * The message is the event type, a colon and the campaign's session UUID.
         */
        public String getTrackMessage(Campaign campaignItem) {
            return this.type + ":" + campaignItem.getSessionUUID();
        }
    }
}
