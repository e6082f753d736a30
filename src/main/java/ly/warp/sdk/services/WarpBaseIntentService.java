/*
 * Builds and posts system notifications from PushCampaign data, and reads push fields out of a
 * Bundle. The static campaign path and the instance path run the same steps. They pick an expanded
 * style from the campaign's style string and set ticker, title, texts, tap intent, icons, sound,
 * colour and actions. They then create the notification channel on Android O and later and post
 * under a tag and numeric id. showCampaignNotification ties tag and id to the session UUID and
 * opens WarpViewActivity on tap, while showNotification takes the tap intent, tag and id from its
 * caller. Image URLs are fetched synchronously by loadBitmap, so building a notification blocks
 * the calling thread.
 */
package ly.warp.sdk.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.List;

import ly.warp.sdk.activities.WarpViewActivity;
import ly.warp.sdk.io.models.PushCampaign;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyProperty;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract, so each subclass supplies onHandleIntent for the IntentService worker thread.
 */
public abstract class WarpBaseIntentService extends IntentService {

    /**
     * Title and ticker both read the "alert" key, so getNotificationTitle and
     * getNotificationTicker return the same value for any bundle.
     */
    private static final String KEY_TITLE = "alert";
    private static final String KEY_TICKER = "alert";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_SUBTITLE = "subtitle";
    /**
     * Holds a JSON string that getPayload parses into an object.
     */
    private static final String KEY_PAYLOAD = "payload";

    /**
     * IntentService uses this name for its worker thread.
     */
    public WarpBaseIntentService() {
        super("WarpBaseIntentService");
    }

    /**
     * Shows the campaign with no action buttons and no custom layout.
     */
    public static void showCampaignNotification(Context context, PushCampaign campaign) {
        showCampaignNotification(context, campaign, null);
    }

    /**
     * Adds the given action buttons but no custom layout.
     */
    public static void showCampaignNotification(Context context, PushCampaign campaign,
                                                List<NotificationCompat.Action> actionList) {
        showCampaignNotification(context, campaign, actionList, null);
    }

    /**
     * Does network I/O through loadBitmap for the big picture and the large icon, so it must run
     * off the main thread; the beacon service calls it from a new Thread for this reason.
     */
    public static void showCampaignNotification(Context context, PushCampaign campaign,
                                                List<NotificationCompat.Action> actionList,
                                                RemoteViews remoteViews) {
        WarpUtils.log("Showing campaign with session UUID: " + campaign.getSessionUUID());
        // Campaigns without a session UUID get a random id in 0..999. With a UUID the id is 0 and
        // the UUID becomes the tag, so showing the same campaign again replaces its notification
        // instead of stacking a second one.
        int notificationId = new SecureRandom().nextInt(1000);
        if (!TextUtils.isEmpty(campaign.getSessionUUID())) {
            notificationId = 0;
        }
        // A tap opens WarpViewActivity for this session UUID, labelled as coming from the
        // notification status.
        Intent dismissIntent = WarpViewActivity.createIntentFromSessionUUID(context,
                campaign.getSessionUUID(), "from_notification_status");
        // A unique action per call makes the Intent differ under Intent.filterEquals, so
        // PendingIntent.getActivity builds a fresh PendingIntent instead of matching an earlier
        // one with the same request code. Example: two UUID campaigns both use request code 0 but
        // get distinct actions, so each tap carries its own extras.
        dismissIntent.setAction(Long.toString(System.currentTimeMillis()));

        // The channel id must match the channel created just before posting at the end of this
        // method.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "warply_channel");

        //Style
        if (campaign.getNotificationStyle().equalsIgnoreCase("big_picture")
                && !TextUtils.isEmpty(campaign.getBigPictureUrl())) {
            // Style comes from the first matching branch, and getNotificationStyle must not return
            // null since equalsIgnoreCase is called on it. Example: style "big_picture" with an
            // empty picture URL matches no branch, and the notification gets no expanded style.
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            // loadBitmap returns null on any failure, so the expanded view may have no picture.
            bigPictureStyle.bigPicture(loadBitmap(campaign.getBigPictureUrl()));
            if (!TextUtils.isEmpty(campaign.getSubtitle())){
                // In the expanded picture view the subtitle doubles as summary text.
                bigPictureStyle.setSummaryText(campaign.getSubtitle());
            }
            builder.setStyle(bigPictureStyle);
        } else if (campaign.getNotificationStyle().equalsIgnoreCase("big_text")
                && !TextUtils.isEmpty(campaign.getBigText())) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(campaign.getBigText());
            if (!TextUtils.isEmpty(campaign.getSummaryText())) {
                bigTextStyle.setSummaryText(campaign.getSummaryText());
            }
            builder.setStyle(bigTextStyle);
        } else if (campaign.getNotificationStyle().equalsIgnoreCase("inbox_style")) {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            // Lines are added in list order; an empty list adds none, and the list must not be
            // null because size() is called on it.
            for (int i = 0; i < campaign.getInboxLines().size(); i++) {
                inboxStyle.addLine(campaign.getInboxLines().get(i));
            }
            if (!TextUtils.isEmpty(campaign.getSummaryText())) {
                inboxStyle.setSummaryText(campaign.getSummaryText());
            }
            builder.setStyle(inboxStyle);
        }

        //Defaults
        builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);

        //Ticker
        builder.setTicker(campaign.getTicker());

        //Content
        builder.setContentTitle(campaign.getTitle());
        // The subtitle is the main line under the title, and the content field goes to the smaller
        // sub-text slot.
        builder.setContentText(campaign.getSubtitle());
        builder.setSubText(campaign.getContent());

        // Android 12 and later require each PendingIntent to declare its mutability; FLAG_ONE_SHOT
        // lets the tap intent fire only once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
            builder.setContentIntent(PendingIntent.getActivity(context, notificationId,
                    dismissIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
        } else {
            builder.setContentIntent(PendingIntent.getActivity(context, notificationId,
                    dismissIntent, PendingIntent.FLAG_ONE_SHOT));
        }

        //Auto Cancel
        builder.setAutoCancel(true);

        //Always On
        builder.setOngoing(true);

        //Auto Cancel
        builder.setAutoCancel(true);

        //Small Icon
        builder.setSmallIcon(WarplyProperty.getPushIconResId(context));

        //Large Icon
        builder.setLargeIcon(loadBitmap(campaign.getImageUrl()));

        //Custom Remote View
        if (remoteViews != null) {
            // A custom RemoteViews replaces the standard collapsed layout built from the fields
            // above.
            builder.setContent(remoteViews);
        }

        //Sound
        if (campaign.getSoundUri(context) == null) {
            // Lights and vibration come from the defaults set above, while sound is set here. It
            // falls back to the system notification tone when the campaign gives no sound URI.
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        } else {
            builder.setSound(campaign.getSoundUri(context));
        }

        // Example: "#FF8800" parses and replaces the configured push colour, while "orange1" makes
        // Color.parseColor throw IllegalArgumentException and the configured colour stays.
        int color = WarplyProperty.getPushColor(context);
        if (!TextUtils.isEmpty(campaign.getColor())) {
            try {
                color = Color.parseColor(campaign.getColor());
            } catch (IllegalArgumentException e) {
                // invalid color string, keep the default push color
            }
        }

        //Color and actions
        builder.setColor(color);
        // A null or empty list adds no buttons; otherwise buttons appear in list order.
        if (actionList != null) {
            if (actionList.size() > 0) {
                for (NotificationCompat.Action action : actionList) {
                    builder.addAction(action);
                }
            }
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a notification shows only in a registered channel, so the channel with
        // the builder's id is created before posting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            NotificationChannel mChannel = new NotificationChannel("warply_channel", "notification_channel", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(mChannel);

            Notification notification = builder.build();
            // Auto-cancel is also set directly on the built notification's flags, so a tap removes
            // it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // Tag plus id identify the notification, and posting again with the same pair replaces
            // the one shown.
            notificationManager.notify(campaign.getSessionUUID(), notificationId, notification);
        } else {
            Notification notification = builder.build();
            notification = builder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(campaign.getSessionUUID(), notificationId, notification);
        }
    }

    /**
     * Shows a notification built from a raw push Bundle whose tap opens the app's launcher
     * activity. The tag is null and the id is 0, so showNotification tags it with the session UUID
     * and picks a random id.
     */
    public void showDefaultNotification(Context context, Bundle bundle){
        getNotificationTitle(bundle);
        getNotificationTicker(bundle);
        getNotificationMessage(bundle);
        // PushCampaign reads the display fields straight from the Bundle.
        PushCampaign pushCampaign = new PushCampaign(bundle);
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        showNotification(context, pushCampaign, launchIntent, null, null,
                null, 0);
    }

    /**
     * dismissIntent is the tap target and must not be null, since its action is set further down.
     * A non-null tag and a positive notificationId let the caller replace its own notification
     * later.
     */
    public void showNotification(Context context, PushCampaign campaign, Intent dismissIntent,
                                 List<NotificationCompat.Action> actionList,
                                 RemoteViews remoteViews, String tag, int notificationId) {

        // Example: a notificationId of 0 or below gives a random id in 0..999, while 25 gives 25.
        int uid = new SecureRandom().nextInt(1000);
        if(notificationId > 0){
            uid = notificationId;
        }
        WarpUtils.log("Showing notification with tag: " + tag + " and id: " + uid);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "warply_channel");

        //Style
        if (campaign.getNotificationStyle().equalsIgnoreCase("big_picture")
                && !TextUtils.isEmpty(campaign.getBigPictureUrl())) {
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            bigPictureStyle.bigPicture(loadBitmap(campaign.getBigPictureUrl()));
            if (!TextUtils.isEmpty(campaign.getSubtitle())){
                bigPictureStyle.setSummaryText(campaign.getSubtitle());
            }
            builder.setStyle(bigPictureStyle);
        } else if (campaign.getNotificationStyle().equalsIgnoreCase("big_text")
                && !TextUtils.isEmpty(campaign.getBigText())) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(campaign.getBigText());
            if (!TextUtils.isEmpty(campaign.getSummaryText())) {
                bigTextStyle.setSummaryText(campaign.getSummaryText());
            }
            builder.setStyle(bigTextStyle);
        } else if (campaign.getNotificationStyle().equalsIgnoreCase("inbox_style")) {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            for (int i = 0; i < campaign.getInboxLines().size(); i++) {
                inboxStyle.addLine(campaign.getInboxLines().get(i));
            }
            if (!TextUtils.isEmpty(campaign.getSummaryText())) {
                inboxStyle.setSummaryText(campaign.getSummaryText());
            }
            builder.setStyle(inboxStyle);
        }

        //Defaults
        builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);

        //Ticker
        builder.setTicker(campaign.getTicker());

        //Content
        builder.setContentTitle(campaign.getTitle());
        builder.setContentText(campaign.getSubtitle());
        builder.setSubText(campaign.getContent());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
            builder.setContentIntent(PendingIntent.getActivity(context, uid,
                    dismissIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
        } else {
            builder.setContentIntent(PendingIntent.getActivity(context, uid,
                    dismissIntent, PendingIntent.FLAG_ONE_SHOT));
        }

        //Auto Cancel
        builder.setAutoCancel(true);

        //Always On
        builder.setOngoing(true);

        //Auto Cancel
        builder.setAutoCancel(true);

        //Small Icon
        builder.setSmallIcon(WarplyProperty.getPushIconResId(context));

        //Large Icon
        builder.setLargeIcon(loadBitmap(campaign.getImageUrl()));

        //Custom Remote View
        if (remoteViews != null) {
            builder.setContent(remoteViews);
        }

        //Sound
        if (campaign.getSoundUri(context) == null) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        } else {
            builder.setSound(campaign.getSoundUri(context));
        }

        int color = WarplyProperty.getPushColor(context);
        if (!TextUtils.isEmpty(campaign.getColor())) {
            try {
                color = Color.parseColor(campaign.getColor());
            } catch (IllegalArgumentException e) {
                // invalid color string, keep the default push color
            }
        }

        //Color and actions
        builder.setColor(color);
        if (actionList != null) {
            if (actionList.size() > 0) {
                for (NotificationCompat.Action action : actionList) {
                    builder.addAction(action);
                }
            }
        }
        // The unique action makes a fresh PendingIntent for this uid. This content intent replaces
        // the one set earlier, so a tap fires this one.
        dismissIntent.setAction(Long.toString(System.currentTimeMillis()));
        builder.setContentIntent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.getActivity(context, uid, dismissIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.getActivity(context, uid, dismissIntent, PendingIntent.FLAG_ONE_SHOT));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            NotificationChannel mChannel = new NotificationChannel("warply_channel", "notification_channel", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(mChannel);

            Notification notification = builder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // A null tag falls back to the campaign's session UUID.
            notificationManager.notify(tag != null ? tag : campaign.getSessionUUID(), uid, notification);
        } else {
            Notification notification = builder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(tag != null ? tag : campaign.getSessionUUID(), uid, notification);
        }
    }

    /**
     * Returns the parsed payload, or null when the key is absent or the string is not valid JSON;
     * the parse error is logged.
     */
    public JSONObject getPayload(Bundle bundle) {
        String payloadString = bundle.getString(KEY_PAYLOAD);
        JSONObject payload = null;
        if (payloadString == null) {
            return null;
        }
        try {
            payload = new JSONObject(payloadString);
        } catch (JSONException e) {
            WarpUtils.log("Error with payload", e);
        }
        return payload;
    }

    /**
     * Null when the bundle has no such key; the same holds for the other getters below.
     */
    public String getNotificationTitle(Bundle bundle) {
        return bundle.getString(KEY_TITLE);
    }

    public String getNotificationMessage(Bundle bundle) {
        return bundle.getString(KEY_MESSAGE);
    }

    public String getNotificationTicker(Bundle bundle) {
        return bundle.getString(KEY_TICKER);
    }

    public String getNotificationSubtitle(Bundle bundle) {
        return bundle.getString(KEY_SUBTITLE);
    }

    private void getSmallIcon(Context context, PushCampaign pushData) {
    }

    /**
     * Blocking HTTP GET that decodes the body as a bitmap. It returns null on an empty or invalid
     * URL, a status other than 200, no entity, a body that cannot be decoded, or an IOException.
     */
    private static Bitmap loadBitmap(String url) {
        if (url != null && !TextUtils.isEmpty(url)) {
            Bitmap bitmapReturn = null;
            // Each call makes its own client, so downloads share no connection state.
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try {
                // A URL that is not a valid URI throws IllegalArgumentException here.
                HttpGet httpGet = new HttpGet(url);
                HttpResponse response = httpClient.execute(httpGet);
                // Only status 200 yields a bitmap; any other status skips the body and returns
                // null.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        InputStream in = entity.getContent();
                        if (in == null) {
                            // consumeContent releases the entity's resources when there is no
                            // stream to read.
                            entity.consumeContent();
                        } else {
                            // decodeStream gives null when the bytes are not a decodable image,
                            // and that null is returned as is.
                            Bitmap bitmap = BitmapFactory.decodeStream(in);
                            in.close();
                            entity.consumeContent();
                            bitmapReturn = bitmap;
                            WarpUtils.log("Notification Large Icon Loading: " + "success" + url);
                        }
                    }
                }
            } catch (IOException | IllegalArgumentException e) {
                // Failures are logged and swallowed, so the caller only ever sees null.
                WarpUtils.log("Notification Large Icon Loading: ", e);
            }

            return bitmapReturn;

        } else {
            return null;
        }
    }
}
