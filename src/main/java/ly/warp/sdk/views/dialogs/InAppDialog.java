/*
 * Shows a campaign as an in-app alert with its logo, title and subtitle and, when asked, a View
 * button that opens the campaign in WarpViewActivity. One dialog and its context are kept in
 * static fields. Showing a new dialog closes a still-visible earlier one, and dismissing the
 * current dialog clears both fields.
 */
package ly.warp.sdk.views.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;

import ly.warp.sdk.R;
import ly.warp.sdk.activities.WarpViewActivity;
import ly.warp.sdk.io.models.Campaign;

public class InAppDialog {

    private static AlertDialog mInAppDialog = null;
    private static Context mContext = null;

    /**
     * Stores the context used by the View button's intent, then shows the dialog. couponCode is
     * not used.
     */
    public static void showDefaultInAppDialog(Context context, Campaign campaign, boolean applyCoupon, int couponCode) {
        mContext = context;
        showDefaultInAppDialog(context, campaign, applyCoupon);
    }

    private static void showDefaultInAppDialog(final Context context, final Campaign campaign, boolean applyCoupon) {
        // Only one dialog at a time: an earlier one that is still showing is closed before the new
        // one takes its place in the static field.
        if (mInAppDialog != null) {
            if (mInAppDialog.isShowing()) {
                mInAppDialog.dismiss();
            }
        }
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_inapp_alert_dialog_default, null);

        final LinearLayout ll_custom_buttons_view = (LinearLayout) view.findViewById(R.id.ll_custom_buttons_view);
        LinearLayout.LayoutParams viewButtonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Gravity END places the added button at the end of the button row.
        viewButtonLayoutParams.gravity = Gravity.END;
        ImageView iv_inapp_image = (ImageView) view.findViewById(R.id.iv_inapp_image);
        TextView tv_inapp_title = (TextView) view.findViewById(R.id.tv_inapp_title);
        TextView tv_inapp_subtitle = (TextView) view.findViewById(R.id.tv_inapp_subtitle);

        // Glide shows the default campaign drawable until the logo loads.
        Glide.with(context)
                .load(campaign.getLogoUrl())
                .placeholder(R.drawable.ic_default_campaign)
                .into(iv_inapp_image);

        tv_inapp_title.setText(campaign.getTitle());
        tv_inapp_subtitle.setText(campaign.getSubtitle());

        // Only the View button depends on applyCoupon.
        if (applyCoupon) {
            String[] buttonsText = new String[]{"View", "Close"};
            TextView customButton = new TextView(context);
            customButton.setId(0);
            customButton.setTag(buttonsText[0]);
            customButton.setText(buttonsText[0]);
            customButton.setTextAppearance(context, R.style.InAppButtonsStyle);

            customButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The intent is built from the stored mContext, which the public overload set
                    // to this same context. Dismissing afterwards also runs the dismiss listener
                    // below.
                    context.startActivity(WarpViewActivity.createIntentFromSessionUUID(mContext, campaign.getSessionUUID()));
                    mInAppDialog.dismiss();
                }
            });

            ll_custom_buttons_view.addView(customButton, viewButtonLayoutParams);
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context)
                .setView(view);
        mInAppDialog = alertDialogBuilder.create();
        // Once the shown dialog is dismissed, it and its context are let go, so they don't keep
        // the activity alive.
        mInAppDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // This identity check keeps a late dismiss callback from an earlier, replaced
                // dialog from clearing the newer dialog and its context.
                if (mInAppDialog == dialog) {
                    mInAppDialog = null;
                    mContext = null;
                }
            }
        });
        mInAppDialog.show();
    }
}
