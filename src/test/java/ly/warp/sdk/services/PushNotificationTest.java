/*
 * Builds notifications from push data, given as a Bundle or as JSON, and checks their texts,
 * style, colour, icons and tap intent. The static showCampaignNotification path posts under the
 * campaign's session uuid with id 0. showNotification takes an explicit id and the intent to open.
 * showDefaultNotification loads images from a local HTTP server and picks a random id, which the
 * test reads back from the debug log. getPayload parses the "payload" entry, or gives null if it
 * is missing.
 */
package ly.warp.sdk.services;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Base64;

import ly.warp.sdk.R;
import ly.warp.sdk.activities.WarpViewActivity;
import ly.warp.sdk.io.models.PushCampaign;
import ly.warp.sdk.utils.constants.WarpConstants;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    /**
     * Image bytes that the local server returns for every path.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Gives an instance with an empty handler, so the helper methods can be called without running
     * the service.
     */
    private final WarpBaseIntentService service = new WarpBaseIntentService() {
        @Override
        protected void onHandleIntent(Intent intent) {
        }
    };

    @Test
    public void campaignPushBecomesNotificationWithItsTextsStyleAndTapIntent() {
        Bundle push = new Bundle();
        push.putString("session_uuid", "s1");
        push.putString("alert", "Sale");
        push.putString("subtitle", "Today only");
        push.putString("message", "Half price");
        push.putString("style", "big_text");
        push.putString("big_text", "Everything at half price");
        push.putString("color", "#FF0000");

        // Posted with the session uuid "s1" as its tag and id 0.
        WarpBaseIntentService.showCampaignNotification(app, new PushCampaign(push));

        Notification n = notification("s1", 0);
        assertEquals("warply_channel", n.getChannelId());
        assertEquals("Sale", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Today only", n.extras.getString(Notification.EXTRA_TEXT));
        // "subtitle" fills the notification's text, and "message" becomes its sub text.
        assertEquals("Half price", n.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals("Everything at half price", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // "#FF0000" parses to exactly Color.RED.
        assertEquals(Color.RED, n.color);
        assertEquals(R.drawable.ic_default_campaign, n.getSmallIcon().getResId());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(new ComponentName(app, WarpViewActivity.class), tap.getComponent());
        assertEquals("s1", tap.getStringExtra("session_uuid"));
    }

    @Test
    public void inboxStyleFromJsonAndUnparsableColourAndImageUrlFallBack() throws Exception {
        // "red1" cannot be parsed as a colour and is expected to fall back to #1565C0; the
        // unusable image url must not stop the notification.
        PushCampaign campaign = new PushCampaign(new JSONObject().put("session_uuid", "s2").put("alert", "News")
                .put("style", "inbox_style").put("inbox_lines", new JSONArray().put("one").put("two"))
                .put("color", "red1").put("image_url", "not a uri"));
        Intent dismiss = new Intent(app, WarpViewActivity.class);

        // The intent passed here is expected as the tap target, and 7 as the notification id.
        service.showNotification(app, campaign, dismiss, null, null, null, 7);

        Notification n = notification("s2", 7);
        assertEquals("News", n.extras.getString(Notification.EXTRA_TITLE));
        CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertArrayEquals(new String[]{"one", "two"}, new String[]{lines[0].toString(), lines[1].toString()});
        assertEquals(Color.parseColor("#1565C0"), n.color);
        assertEquals(dismiss.getComponent(), shadowOf(n.contentIntent).getSavedIntent().getComponent());
    }

    @Test
    public void defaultNotificationLoadsBigPictureAndOpensTheApp() throws Exception {
        ComponentName launcher = new ComponentName(app, "ly.warp.sdk.Launcher");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        // Port 0 lets the system pick a free port, which is read back when the url is built.
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, PNG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(PNG);
            }
        });
        images.start();
        try {
            String url = "http://127.0.0.1:" + images.getAddress().getPort() + "/img.png";
            Bundle push = new Bundle();
            push.putString("session_uuid", "s3");
            push.putString("alert", "Look");
            push.putString("style", "big_picture");
            push.putString("big_picture", url);
            push.putString("image_url", url);

            // Debug logging is turned on so the chosen id is logged. The finally block turns it
            // off and stops the server even if the call throws.
            WarpConstants.DEBUG = true;
            service.showDefaultNotification(app, push);
        } finally {
            WarpConstants.DEBUG = false;
            images.stop(0);
        }

        // The log names the random id that was posted.
        String logged = ShadowLog.getLogs().stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("Showing notification")).findFirst().get();
        // The id is the last space-separated token of the log line: for "Showing notification 42"
        // it is 42.
        Notification n = notification("s3", Integer.parseInt(logged.substring(logged.lastIndexOf(' ') + 1)));
        // Both the big picture and the large icon must have been loaded from the local server.
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertNotNull(n.getLargeIcon());
        assertEquals(launcher, shadowOf(n.contentIntent).getSavedIntent().getComponent());
    }

    @Test
    public void payloadIsParsedOrNullWhenMissing() throws Exception {
        Bundle push = new Bundle();
        // Without a "payload" entry the result is null; otherwise the JSON string is parsed.
        assertNull(service.getPayload(push));
        push.putString("payload", "{\"k\":1}");
        assertEquals(1, service.getPayload(push).getInt("k"));
    }

    private NotificationManager nm() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification notification(String tag, int id) {
        Notification n = shadowOf(nm()).getNotification(tag, id);
        // Fails at once if nothing was posted under that tag and id.
        assertNotNull(n);
        return n;
    }
}
