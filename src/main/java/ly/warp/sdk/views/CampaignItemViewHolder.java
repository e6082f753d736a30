package ly.warp.sdk.views;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import ly.warp.sdk.activities.WarpViewActivity;
import ly.warp.sdk.io.models.Campaign;

/**
 * SDK helper holder list
 */
public abstract class CampaignItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

    /**
     * Null until bindData runs, so a click before the first bind starts nothing.
     */
    protected Campaign mCampaign;

    /**
     * constructor witch View used as the item root
     *
     * @param container parent view to initial root of child layout
     */
    public CampaignItemViewHolder(ViewGroup container) {
        super(container);
        // The whole item is clickable; a subclass may detach this listener again.
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Ignore clicks on an unbound holder instead of opening a view with no session.
        if (mCampaign != null) {
            v.getContext().startActivity(
                    WarpViewActivity.createIntentFromSessionUUID(v.getContext(), mCampaign.getSessionUUID()));
        }
    }

    /**
     * Call unique method to bind data to the holder in the correct order
     *
     * @param campaign provided object to bind from
     * @param position the item position
     */
    public void bindData(Campaign campaign, int position) {
        // Stored before setData so subclasses can read mCampaign and clicks already use the new
        // item.
        mCampaign = campaign;
        setData(campaign, position);
    }

    /**
     * Set data is last step of bindData we give it for last implementation.
     *
     * @param campaign provided object that hold data
     * @param position position of item
     */
    protected abstract void setData(Campaign campaign, int position);

    public Campaign getCampaign() {
        return mCampaign;
    }
}
