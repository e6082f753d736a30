package ly.warp.sdk.views.adapters.mix;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ly.warp.sdk.io.callbacks.SimpleCallbackReceiver;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.request.WarplyInboxRequest;
import ly.warp.sdk.utils.constants.WarpConstants;
import ly.warp.sdk.views.CampaignItemViewHolder;
import ly.warp.sdk.views.CampaignItemWebHolder;

/**
 * <p>
 *     Adapter that decorates the base adapter given in the Builder with mixed campaigns.
 *
 *     Every time that new data is available, call the {@link #updateCampaigns(WarplyInboxRequest)}
 *     method to get the campaigns mixed into the base adapter content that is provided in the
 *     class builder.
 * </p>
 * <p>
 *     All a publisher needs is a RecyclerView, a Builder, and a CampaignItemViewHolder class
 *     implementation to provide its own template.
 * </p>
 */
public class CampaignsMixRecyclerAdapter<VH extends CampaignItemViewHolder> extends RecyclerView.Adapter implements CampaignsMixController.MixControllerListener {

    private RecyclerView mRecycler;
    private RecyclerView.Adapter mUserAdapter;
    private CampaignsMixController mMixController;
    private Class<VH> mViewHolderClass;
    private int mWebItemWidth = 0;
    private int mWebItemHeight = 0;

    protected CampaignsMixRecyclerAdapter(Builder<VH> builder) {
        this.mRecycler = builder.recycler;
        // The mix controller is created before the user adapter is stored, so anything it calls
        // back during construction cannot yet reach mUserAdapter.
        this.mMixController = new CampaignsMixController(this.mRecycler.getContext(), builder.campaignsRequest, this);
        this.mMixController.setRepeatableSet(builder.isRepeatableSet);
        this.mMixController.setMixBounds(builder.startPosition, builder.frequency);
        this.mWebItemHeight = builder.webItemHeight;
        this.mWebItemWidth = builder.webItemWidth;
        this.mViewHolderClass = builder.viewHolderClass;
        this.mUserAdapter = builder.userAdapter;
        // Any change in the base adapter, full or of a range, drops the computed campaign slots
        // and redraws everything, because base positions no longer map to the same mixed positions.
        this.mUserAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                mMixController.resetCampaignsPositions();
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                onChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                onChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                onChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                onChanged();
            }
        });

        // View tracking only runs for LinearLayoutManager; other layout managers never report
        // visible campaigns.
        this.mRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                trackVisibleCampaigns();
            }
        });

        // At this point we need to set this adapter to the recycler
        // in order to really execute the mix adaptation
        this.start();
    }

    @Override
    public int getItemCount() {
        return this.mMixController.getCount();
    }

    @Override
    public int getItemViewType(int position) {
        return this.mMixController.getItemViewType(position);
    }

    /**
     * Implementation of the MixControllerListener interface
     */
    @Override
    public void onMixControllerUpdate() {
        this.notifyDataSetChanged();
        // Campaigns already on screen are checked once the redraw is laid out, without scrolling.
        this.mRecycler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                trackVisibleCampaigns();
            }
        });
    }

    private void trackVisibleCampaigns() {
        RecyclerView.LayoutManager lm = mRecycler.getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            LinearLayoutManager llm = (LinearLayoutManager) lm;
            int firstVisibleItem = llm.findFirstVisibleItemPosition();
            int lastVisibleItem = llm.findLastVisibleItemPosition();
            mMixController.trackCampaignsView(firstVisibleItem, lastVisibleItem);
        }
    }

    @Override
    public int getUserAdapterViewTypeCount() {
        // Reports the largest usable count of base view types, leaving a value above it free for
        // the campaign item type.
        return Integer.MAX_VALUE - 1;
    }

    @Override
    public int getUserAdapterCount() {
        return this.mUserAdapter.getItemCount();
    }

    @Override
    public long getUserAdapterItemId(int position) {
        return this.mUserAdapter.getItemId(position);
    }

    @Override
    public int getUserAdapterItemViewType(int position) {
        return this.mUserAdapter.getItemViewType(position);
    }

    /**
     * Implementation of the RecyclerView.Adapter methods
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A base view type that equals the campaign type would be built as a campaign holder,
        // which is why the base type range is reported as nearly unlimited.
        if (viewType == this.mMixController.getCampaignItemViewType()) {
            return createCampaignViewHolder(parent);
        } else {
            return this.mUserAdapter.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatch goes by holder class, not by view type, so a base adapter whose holders extend
        // CampaignItemViewHolder would be bound as campaigns.
        if (holder instanceof CampaignItemViewHolder) {
            bindCampaignViewHolder((CampaignItemViewHolder) holder, position);
        } else {
            // Mixed positions count campaign slots, so the position is translated back before
            // reaching the base adapter.
            this.mUserAdapter.onBindViewHolder(holder, this.mMixController.getUserAdapterPosition(position));
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Set this adapter into the RecyclerView
     */
    protected void start() {
        // Setting the adapter from inside the constructor means the recycler starts querying
        // counts and view types before the caller gets the instance back.
        this.mRecycler.setAdapter(this);
    }

    private VH createCampaignViewHolder(ViewGroup parent) {
        VH itemViewHolder = null;
        try {
            // Only the exact web holder class gets the width and height constructor; subclasses of
            // it must offer a single ViewGroup constructor.
            if (mViewHolderClass == CampaignItemWebHolder.class) {
                itemViewHolder = mViewHolderClass.getDeclaredConstructor(ViewGroup.class, int.class, int.class).newInstance(parent, mWebItemWidth, mWebItemHeight);
            } else {
                itemViewHolder = mViewHolderClass.getDeclaredConstructor(ViewGroup.class).newInstance(parent);
            }
        } catch (Exception e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
            // A null holder would only fail later inside the RecyclerView, without the cause.
            throw new IllegalStateException("Cannot create " + mViewHolderClass.getName(), e);
        }
        return itemViewHolder;
    }

    private void bindCampaignViewHolder(CampaignItemViewHolder holder, int position) {
        Campaign campaignItem = this.mMixController.getCampaignItem(position);
        // A slot whose campaign cannot be resolved is left unbound and keeps no click listener.
        if (holder != null && campaignItem != null) {
            holder.bindData(campaignItem, position);
            // set the campaign item click action
            holder.itemView.setOnClickListener(this.mMixController.getTrackCampaignClickListener(holder));
        }
    }

    /********************************************************************
     * Public API methods
     ********************************************************************/
    /**
     * Get the campaigns list loaded so far.
     *
     * @return CampaignList the list of campaigns read so far.
     */
    public CampaignList getCampaigns() {
        return this.mMixController.getCampaigns();
    }

    /**
     * Get the current number of unread campaigns messages.
     *
     * @return int the current unread messages count.
     */
    public int getCurrentUnreadMessages() {
        return this.mMixController.getCurrentUnreadMessages();
    }

    /**
     * Set a listener to notify when new messages are received
     * @param campaignsListener
     */
    public void setCampaignsListener(SimpleCallbackReceiver<CampaignList> campaignsListener) {
        this.mMixController.setCampaignsListener(campaignsListener);
    }

    /**
     * Sends a campaigns list request with the given {@link WarplyInboxRequest}.
     *
     * @param request WarplyInboxRequest used to request the campaigns
     */
    public void updateCampaigns(WarplyInboxRequest request) {
        this.mMixController.updateCampaigns(request);
    }

    public static class Builder<VH extends CampaignItemViewHolder> {
        private RecyclerView recycler;
        private RecyclerView.Adapter userAdapter;
        private WarplyInboxRequest campaignsRequest;
        private Class<VH> viewHolderClass;

        private int webItemWidth = 0;
        private int webItemHeight = 0;

        private boolean isRepeatableSet = false;
        /**
         * Defaults place the first campaign at base position 1 and repeat every 5 base positions.
         */
        private int startPosition = 1;
        private int frequency = 5;

        /**
         * Constructor to be used along with web view campaign item view.
         *
         * @see {@link #Builder(RecyclerView, WarplyInboxRequest, Class, RecyclerView.Adapter)}
         *
         * @param recycler The RecyclerView to be used. Required.
         * @param campaignsRequest The WarplyInboxRequest object. Required.
         * @param userAdapter The base RecyclerView.Adapter to be mixed in. Required.
         */
        public Builder(RecyclerView recycler, WarplyInboxRequest campaignsRequest, RecyclerView.Adapter userAdapter) {
            // The raw cast lets the web holder stand for any VH; the widths stay 0 unless the
            // five-argument constructor is used.
            this(recycler, campaignsRequest, (Class<VH>) (Class) CampaignItemWebHolder.class, userAdapter);
        }

        /**
         * Constructor to be used along with web view campaign item view.
         *
         * @see {@link #Builder(RecyclerView, WarplyInboxRequest, Class, RecyclerView.Adapter)}
         *
         * @param recycler The RecyclerView to be used. Required.
         * @param campaignsRequest The WarplyInboxRequest object. Required.
         * @param userAdapter The base RecyclerView.Adapter to be mixed in. Required.
         * @param webItemWidth Required only if using web view item.
         * @param webItemHeight Required only if using web view item.
         */
        public Builder(RecyclerView recycler, WarplyInboxRequest campaignsRequest, RecyclerView.Adapter userAdapter, int webItemWidth, int webItemHeight) {
            this(recycler, campaignsRequest, userAdapter);
            this.webItemWidth = webItemWidth;
            this.webItemHeight = webItemHeight;
        }

        /**
         * Constructor to be used along with a custom campaign item view holder.
         *
         * @see {@link CampaignsMixRecyclerAdapter#setCampaignsListener(SimpleCallbackReceiver)}
         *
         * @param recycler The RecyclerView to be used. Required.
         * @param campaignsRequest The WarplyInboxRequest object. Required.
         * @param viewHolderClass CampaignItemViewHolder class used to bind the view used to display
         *                        the campaign with the campaign data.
         * @param userAdapter The base RecyclerView.Adapter to be mixed in. Required.
         */
        public Builder(RecyclerView recycler, WarplyInboxRequest campaignsRequest, Class<VH> viewHolderClass, RecyclerView.Adapter userAdapter) {
            this.recycler = recycler;
            this.campaignsRequest = campaignsRequest;
            this.viewHolderClass = viewHolderClass;
            this.userAdapter = userAdapter;
        }

        /**
         * Sets the range for base adapter entries to be mixed.
         *
         * @param startPosition First base adapter position where the first campaign can be shown.
         * @param frequency Number of positions between consecutive sets of campaigns.
         */
        public Builder setMixBounds(int startPosition, int frequency){
            this.startPosition = startPosition;
            this.frequency = frequency;
            return this;
        }

        /**
         * Allow for campaigns sets to be repeated, default is false.
         *
         * @param isRepeatableSet true to enable, false to disable(Default)
         */
        public Builder setRepeatableSet(boolean isRepeatableSet){
            this.isRepeatableSet = isRepeatableSet;
            return this;
        }

        /**
         * Gets a new CampaignsMixRecyclerAdapter object.
         *
         * @return A CampaignsMixRecyclerAdapter object.
         */
        @SuppressWarnings("unchecked")
        public CampaignsMixRecyclerAdapter adapt() {
            return new CampaignsMixRecyclerAdapter(this);
        }
    }
}
