package ly.warp.sdk.views.adapters.mix;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ly.warp.sdk.Warply;
import ly.warp.sdk.activities.WarpViewActivity;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.callbacks.SimpleCallbackReceiver;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.request.WarplyInboxRequest;
import ly.warp.sdk.views.CampaignItemViewHolder;

/**
 * Mixes fetched campaigns into the rows of an app adapter.
 * <p>
 * Slot k (k = 0, 1, ...) goes right before base row {@code startPosition + k * frequency} and
 * shows campaign k, or campaign k modulo the campaign count when the set is repeatable; without
 * repetition there are at most as many slots as campaigns. A slot exists only while its base row
 * is at most the base row count, so a campaign may follow the last row but never lies beyond it.
 */
public class CampaignsMixController {

    /**
     * Link to the adapter that holds the app's rows.
     */
    public interface MixControllerListener {
        /** Called after new campaigns arrived. */
        void onMixControllerUpdate();

        /** @return the number of app view types; app types are 0..count-1 */
        int getUserAdapterViewTypeCount();

        /** @return the number of app rows */
        int getUserAdapterCount();

        /** @return the item id of an app row */
        long getUserAdapterItemId(int position);

        /** @return the view type of an app row */
        int getUserAdapterItemViewType(int position);
    }

    private final MixControllerListener mListener;
    private CampaignsMixTracker mTracker;
    private SimpleCallbackReceiver<CampaignList> mCampaignsListener;
    private CampaignList mCampaigns = new CampaignList();

    private int mStartPosition = 1;
    private int mFrequency = 5;
    private boolean mIsRepeatableSet = false;

    /**
     * Mixed positions of the campaign slots in ascending order; null until computed.
     */
    private List<Integer> mCampaignPositions;
    private int mPositionsUserCount;

    /**
     * Fetches the campaigns once with the given request.
     *
     * @param context  context of the list (not needed by the controller itself)
     * @param request  request for the campaigns
     * @param listener the mixing adapter
     */
    public CampaignsMixController(Context context, WarplyInboxRequest request, MixControllerListener listener) {
        mListener = listener;
        // The tracker exists before any answer arrives, so view tracking works while the campaign
        // list is still empty.
        mTracker = new CampaignsMixTracker(this);
        // The fetch answers later through the callback; until then there are no slots and getCount
        // equals the base row count.
        updateCampaigns(request);
    }

    /**
     * @param isRepeatableSet true to repeat the campaigns cyclically, false (default) to show
     *                        each once
     */
    public void setRepeatableSet(boolean isRepeatableSet) {
        mIsRepeatableSet = isRepeatableSet;
        resetCampaignsPositions();
    }

    /**
     * @param startPosition base row before which the first campaign goes (default 1, at least 0)
     * @param frequency     base rows between consecutive campaigns (default 5, at least 1)
     */
    public void setMixBounds(int startPosition, int frequency) {
        mStartPosition = startPosition;
        // A frequency below 1 would give endless slots in a repeatable set.
        mFrequency = Math.max(1, frequency);
        resetCampaignsPositions();
    }

    /**
     * Drops the computed slots, so they are computed again from the current base row count.
     */
    public void resetCampaignsPositions() {
        // Null marks the slots as stale; the next read rebuilds them.
        mCampaignPositions = null;
    }

    /**
     * Fires a view event for campaigns that newly became visible.
     */
    public void trackCampaignsView(int firstVisibleItem, int lastVisibleItem) {
        mTracker.trackCampaignsView(firstVisibleItem, lastVisibleItem);
    }

    /**
     * @return a listener that tracks a click on the holder's campaign and then opens it
     */
    public View.OnClickListener getTrackCampaignClickListener(final CampaignItemViewHolder holder) {
        return v -> {
            // Web holders never store their campaign, so it is looked up by position then.
            Campaign campaign = holder.getCampaign();
            if (campaign == null) {
                // When the holder is unbound its position is negative, the lookup finds no slot
                // and gives null, and the click does nothing.
                campaign = getCampaignItem(holder.getBindingAdapterPosition());
            }
            if (campaign != null) {
                mTracker.trackCampaignClick(campaign);
                v.getContext().startActivity(
                        WarpViewActivity.createIntentFromSessionUUID(v.getContext(), campaign.getSessionUUID()));
            }
        };
    }

    /**
     * @return number of mixed rows: base rows plus campaign slots
     */
    public int getCount() {
        // Example: 12 base rows, start 1, frequency 5, 3 campaigns give slot bases 1, 6, 11, mixed
        // positions 1, 7, 13, and a count of 15.
        return mListener.getUserAdapterCount() + getCampaignPositions().size();
    }

    /**
     * @return {@link #getCampaignItemViewType()} for a campaign slot, else the base row's type
     */
    public int getItemViewType(int position) {
        int userPosition = getUserAdapterPosition(position);
        return userPosition < 0 ? getCampaignItemViewType() : mListener.getUserAdapterItemViewType(userPosition);
    }

    /**
     * @return the view type of campaign slots, the first value above the app's types
     */
    public int getCampaignItemViewType() {
        return mListener.getUserAdapterViewTypeCount();
    }

    /**
     * @return the base row position of a mixed position, or -1 for a campaign slot
     */
    public int getUserAdapterPosition(int mixedPosition) {
        // Example: with slots at 1, 7 and 13, mixed position 9 is not found, the insertion point
        // is 2, and base row 7 results.
        int index = Collections.binarySearch(getCampaignPositions(), mixedPosition);
        // When not found, the insertion point is the number of slots before the position.
        return index >= 0 ? -1 : mixedPosition - (-index - 1);
    }

    /**
     * @return the campaign at a mixed position, or null when it is not a campaign slot
     */
    public Campaign getCampaignItem(int position) {
        int index = Collections.binarySearch(getCampaignPositions(), position);
        // A slot index can exceed the campaign count only in a repeatable set, hence the modulo. A
        // slot exists only when campaigns exist, so the size is never 0 here.
        return index >= 0 ? mCampaigns.get(index % mCampaigns.size()) : null;
    }

    /**
     * @return the campaigns fetched last, empty before the first answer
     */
    public CampaignList getCampaigns() {
        return mCampaigns;
    }

    /**
     * @return the number of fetched campaigns that are not read yet
     */
    public int getCurrentUnreadMessages() {
        // This counts every fetched campaign, including those no slot shows.
        int count = 0;
        for (Campaign campaign : mCampaigns) {
            if (campaign.isNew()) {
                count++;
            }
        }
        return count;
    }

    /**
     * @param campaignsListener told about each campaigns answer
     */
    public void setCampaignsListener(SimpleCallbackReceiver<CampaignList> campaignsListener) {
        mCampaignsListener = campaignsListener;
    }

    /**
     * Fetches the campaigns again; on success they replace the current ones and the adapter is
     * told to redraw.
     *
     * @param request request for the campaigns
     */
    public void updateCampaigns(WarplyInboxRequest request) {
        Warply.getInbox(request, new CallbackReceiver<CampaignList>() {
            @Override
            public void onSuccess(CampaignList result) {
                // A null answer becomes an empty list, so later size() calls and loops never see
                // null.
                mCampaigns = result != null ? result : new CampaignList();
                // Slots are dropped before the adapter is told, so its next getCount uses the new
                // campaigns.
                resetCampaignsPositions();
                // A fresh tracker logs every campaign on screen once for this answer.
                mTracker = new CampaignsMixTracker(CampaignsMixController.this);
                mListener.onMixControllerUpdate();
                if (mCampaignsListener != null) {
                    mCampaignsListener.onSuccess(mCampaigns);
                }
            }

            @Override
            public void onFailure(int errorCode) {
                // A failure keeps the current campaigns and slots.
                if (mCampaignsListener != null) {
                    mCampaignsListener.onFailure(errorCode);
                }
            }
        });
    }

    /**
     * Computed lazily, since the base adapter may not be reachable while the adapter is built;
     * computed again when the base row count changed.
     */
    private List<Integer> getCampaignPositions() {
        int userCount = mListener.getUserAdapterCount();
        // The slot limit depends on the base row count, so a changed count forces a rebuild.
        if (mCampaignPositions == null || mPositionsUserCount != userCount) {
            mPositionsUserCount = userCount;
            mCampaignPositions = new ArrayList<>();
            int size = mCampaigns.size();
            // Without campaigns there are no slots, and a repeatable set cannot loop forever; a
            // repeatable set stops only at the break below.
            for (int k = 0; size > 0 && (mIsRepeatableSet || k < size); k++) {
                // long, so large bounds cannot overflow into a bogus slot.
                long basePosition = mStartPosition + (long) k * mFrequency;
                // A base equal to the count is kept, so a campaign can follow the last row. With
                // 10 rows, start 0 and frequency 5, the bases 0, 5, 10 become slots 0, 6, 12.
                if (basePosition > userCount) {
                    break;
                }
                // k slots come before this one.
                mCampaignPositions.add((int) basePosition + k);
            }
        }
        return mCampaignPositions;
    }
}
