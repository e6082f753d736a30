/*
 * Builds analytics records with a page id, an event id, the submission time in whole seconds and
 * optional metadata, and posts them to Warply under the "inapp_analytics" key. Records are sent
 * only while server preferences mark the custom analytics micro-app active; otherwise the code
 * only logs. The public methods fix the event ids and urgency, then delegate to four private
 * senders that differ only in which Warply post call they use. The in-app sender also refetches
 * the inbox, stores the campaigns on the shared Warply instance and shows the campaign for the
 * event. Lifecycle events must also pass a separate lifecycle flag.
 */
package ly.warp.sdk.utils.managers;

import android.content.Context;

import ly.warp.sdk.Warply;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.models.PushCampaign;
import ly.warp.sdk.io.request.WarplyInboxRequest;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class WarplyAnalyticsManager {

    public static void logEvent(String pageId, String eventId, JSONObject actionMetaData) {
        // Non-urgent, so the record goes through postMicroappData with isUrgent false.
        sendEvent(pageId,eventId, actionMetaData,false );
    }

    public static void logEventInApp(final Context context, final String pageId, final String eventId, JSONObject actionMetaData, boolean urgent) {
        // Unlike the other senders, this path also triggers an inbox fetch and an in-app campaign
        // display for eventId.
        sendEventInApp(context,pageId,eventId, actionMetaData,urgent);
    }
    public static void logUrgentEvent(String pageId, String eventId, JSONObject actionMetaData) {
        // Same record as logEvent, but the urgent flag is passed through to postMicroappData.
        sendEvent(pageId,eventId, actionMetaData,true );
    }

    // life cycle event
    public static void logAppLifeCycleEvent() {
        sendLifecycleEvent("NB_APP", "session");
    }
    /**
     * The boolean argument is not read, so this behaves the same as the no-argument overload.
     */
    public static void logAppLifeCycleEvent(boolean a) {
        sendLifecycleEvent("NB_APP", "session");
    }


    // push event
    public static void logUserReceivedPush(String sessionUuid){
        JSONObject actionMetaData = new JSONObject();

        try {
            // putOpt skips a null value, so a null sessionUuid leaves the metadata empty rather
            // than holding a null entry.
            actionMetaData.putOpt("session_uuid",sessionUuid);
        } catch (JSONException e) {

            if (WarpConstants.DEBUG)e.printStackTrace();
        }
        // This overload sends urgently through postMicroappData, while the PushCampaign overload
        // sends non-urgently through postMicroappPush.
        sendEvent("NB_APP", "NB_PushReceived", actionMetaData, true);

    }
    public static void logUserReceivedPush(PushCampaign pushCampaign){
        JSONObject actionMetaData = new JSONObject();

        try {
            actionMetaData.putOpt("session_uuid",pushCampaign.getSessionUUID());
        } catch (JSONException e) {
            if (WarpConstants.DEBUG)e.printStackTrace();
        }
        // Only JSONException is caught, so a null pushCampaign throws before any record is built.
        sendPushReceivedEvent("NB_APP", "NB_PushReceived", actionMetaData, false);

    }
    public static void logUserEngagedPush(JSONObject actionMetaData){
        // The caller's metadata is sent as given, through postMicroappPushAck.
        sendPushAckEvent("NB_APP", "NB_PushAck", actionMetaData, false);
    }
    public static void logUserReceivedPush(JSONObject actionMetaData){
        sendEvent("NB_APP", "NB_PushReceived", actionMetaData, true);
    }
    // helper functions
    private static void sendEvent(String page, String event, JSONObject metaData, boolean isUrgent){

        // When this check fails, nothing is queued and only a log line is written.
        if (WarplyServerPreferencesManager.isMicroAppActive(WarpConstants.MicroApp.CUSTOM_ANALYTICS)) {
            try {

                JSONObject activity = new JSONObject();
                // page_id is left out when page is null, while event_id is always written.
                if (page != null)
                    activity.putOpt("page_id", page);
                activity.putOpt("event_id", event);
                // Milliseconds are divided down to whole seconds, so 12999 ms becomes 12.
                activity.putOpt("time_submitted", System.currentTimeMillis() / 1000);
                if (metaData != null)
                    activity.putOpt("action_metadata", metaData);

                Warply.postMicroappData("inapp_analytics", activity, isUrgent);



            } catch (JSONException e) {
                if (WarpConstants.DEBUG)e.printStackTrace();
            }
        } else {
            WarpUtils.log("analytics micro-app is not active");
        }    }

    private static void sendEventInApp(final Context context,String page, final String event, JSONObject metaData, boolean isUrgent){

        if (WarplyServerPreferencesManager.isMicroAppActive(WarpConstants.MicroApp.CUSTOM_ANALYTICS)) {
            try {

                JSONObject activity = new JSONObject();
                if (page != null)
                    activity.putOpt("page_id", page);
                activity.putOpt("event_id", event);
                activity.putOpt("time_submitted", System.currentTimeMillis() / 1000);
                if (metaData != null)
                    activity.putOpt("action_metadata", metaData);

                Warply.postMicroappData("inapp_analytics", activity, isUrgent);



            } catch (JSONException e) {
                if (WarpConstants.DEBUG)e.printStackTrace();
            }
        } else {
            WarpUtils.log("analytics micro-app is not active");
        }
        // This fetch runs even when the analytics micro-app is inactive, and setUseCache(false)
        // makes it ask for fresh campaigns.
        Warply.getInboxInApp(new WarplyInboxRequest().setUseCache(false), new CallbackReceiver<CampaignList>() {
            @Override
            public void onSuccess(CampaignList campaigns) {
                // The fetched list replaces mInAppCampaigns on the shared instance before
                // showInAppCampaign is called with the event id.
                Warply.INSTANCE.mInAppCampaigns = campaigns;
                Warply.showInAppCampaign(context,event);
            }

            // A failed fetch is ignored, so no campaign is shown and the earlier list stays in
            // place.
            @Override
            public void onFailure(int errorCode) {
            }

        });
    }

    private static void sendPushReceivedEvent(String page, String event, JSONObject metaData, boolean isUrgent){

        if (WarplyServerPreferencesManager.isMicroAppActive(WarpConstants.MicroApp.CUSTOM_ANALYTICS)) {
            try {

                JSONObject activity = new JSONObject();
                if (page != null)
                    activity.putOpt("page_id", page);
                activity.putOpt("event_id", event);
                activity.putOpt("time_submitted", System.currentTimeMillis() / 1000);
                if (metaData != null)
                    activity.putOpt("action_metadata", metaData);

                // The record matches sendEvent's, but it is posted through postMicroappPush.
                Warply.postMicroappPush("inapp_analytics", activity, isUrgent);



            } catch (JSONException e) {
                if (WarpConstants.DEBUG)e.printStackTrace();
            }
        } else {
            WarpUtils.log("analytics micro-app is not active");
        }    }
    private static void sendPushAckEvent(String page, String event, JSONObject metaData, boolean isUrgent){

        if (WarplyServerPreferencesManager.isMicroAppActive(WarpConstants.MicroApp.CUSTOM_ANALYTICS)) {
            try {

                JSONObject activity = new JSONObject();
                if (page != null)
                    activity.putOpt("page_id", page);
                activity.putOpt("event_id", event);
                activity.putOpt("time_submitted", System.currentTimeMillis() / 1000);
                if (metaData != null)
                    activity.putOpt("action_metadata", metaData);

                // The record matches sendEvent's, but it is posted through postMicroappPushAck.
                Warply.postMicroappPushAck("inapp_analytics", activity, isUrgent);



            } catch (JSONException e) {
                if (WarpConstants.DEBUG)e.printStackTrace();
            }
        } else {
            WarpUtils.log("analytics micro-app is not active");
        }    }

    private static void sendLifecycleEvent(String page, String event){
        // Both this lifecycle flag and the analytics micro-app check in sendEvent must pass, and
        // the event carries no action_metadata.
        if (WarpUtils.getIsLIFECYCLEANALYTICSENABLED(Warply.getWarplyContext())){
            sendEvent( page, event, null, true);
        } else {
            WarpUtils.log("session analytics micro-app is not active");

        }
    }

}
