/*
 * Carries every backend call of the library through one Volley queue and holds it back until the
 * device is registered. Calls go through send and enqueue. A call goes straight into the queue
 * when the device is registered; otherwise it waits in sWaitingForRegistration while register()
 * runs, and onRegistrationDone then sends or fails all that waited. Micro-app posts build up per
 * path in sPendingData and leave as one batch when urgent, on backgrounding or through
 * sendPendingMicroappData. Inbox answers may be cached by path and signature. Most calls read
 * sContext and add to sRequestQueue, so init() has to run first.
 */
package ly.warp.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.NoCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.request.WarplyInboxRequest;
import ly.warp.sdk.io.request.WarplyJsonObjectRequest;
import ly.warp.sdk.io.volley.toolbox.HttpClientStack;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyDeviceInfoCollector;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.constants.WarpConstants;
import ly.warp.sdk.utils.managers.WarplyAnalyticsManager;
import ly.warp.sdk.utils.managers.WarplyServerPreferencesManager;
import ly.warp.sdk.views.dialogs.InAppDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's core: keeps the host's application context, registers the device with the
 * backend once and carries every micro-app request to it through one Volley queue.
 */
public class Warply {

    /**
     * The only instance. Its only instance state is mInAppCampaigns, which init() clears for a new
     * context.
     */
    public static final Warply INSTANCE = new Warply();

    /**
     * Location settings from the server's application data, filled by
     * {@link WarplyServerPreferencesManager#checkServerPreferences}.
     */
    public static Map<WarpConstants.LocationSetting, Integer> LOCATION_SETTINGS_MAP = new HashMap<>();

    /**
     * The in-app campaigns last fetched, which {@link #showInAppCampaign} looks through.
     */
    public CampaignList mInAppCampaigns;

    /* Paths of the backend, after the base URL */
    private static final String PATH_REGISTER = "/api/async/register/";
    /**
     * Every request appends the app UUID and a slash to its path. The three async paths each keep
     * their own pending batch in sPendingData.
     */
    private static final String PATH_DATA = "/api/async/";
    private static final String PATH_PUSH = "/api/async/push/";
    private static final String PATH_PUSH_ACK = "/api/async/push_ack/";
    private static final String PATH_CONTEXT = "/api/context/";
    private static final String PATH_INBOX = "/api/campaigns/inbox/";
    private static final String PATH_INBOX_IN_APP = "/api/campaigns/inapp/";

    /* Error code given to onFailure when no answer came back */
    private static final int ERROR_NO_RESPONSE = -1;

    /**
     * Guarded by the Warply.class lock. The reference of sContext tells whether init() got a new
     * application.
     */
    private static Context sContext;
    private static RequestQueue sRequestQueue;
    /**
     * Set while a registration request is in flight, so that later calls do not send a second one.
     */
    private static boolean sRegistering;
    /* Requests held until the device is registered, since they must be signed */
    private static final List<Request<?>> sWaitingForRegistration = new ArrayList<>();
    /* Micro-app data still waiting to be sent: path -> {micro-app name: [data, ...]} */
    private static final Map<String, JSONObject> sPendingData = new HashMap<>();
    /* Inbox answers of requests that use the cache: signature -> time and list */
    private static final Map<String, Object[]> sInboxCache = new HashMap<>();

    private Warply() {
    }

    /**
     * Null until init() has run.
     */
    public static Context getWarplyContext() {
        return sContext;
    }

    public static WarplyInitializer getInitializer(Context context) {
        return new WarplyInitializer(context);
    }

    /**
     * The queue is created only in init(), so a non-null queue means init() has run.
     */
    public static synchronized boolean isInitialized() {
        return sRequestQueue != null;
    }

    /**
     * Starts the library for the application of the given context.
     */
    public static class WarplyInitializer {

        private final Context mContext;

        private WarplyInitializer(Context context) {
            // Keeping the application context lets the reference check in init() match across
            // calls made from different activities.
            mContext = context.getApplicationContext();
        }

        /**
         * Keeps the application context, starts the request queue for a new application and
         * registers the device while it is not registered. Calling it again is cheap.
         */
        public void init() {
            synchronized (Warply.class) {
                // A repeated call with the same application skips the reset and only checks the
                // registration.
                if (sContext != mContext) {
                    if (sRequestQueue != null) {
                        // Stops the old queue's dispatchers before the state is replaced.
                        sRequestQueue.stop();
                    }
                    sContext = mContext;
                    // Cleared so that register() runs for the new context; any answer still coming
                    // for the old context is dropped by the context check in onRegistrationDone.
                    sRegistering = false;
                    sWaitingForRegistration.clear();
                    sPendingData.clear();
                    sInboxCache.clear();
                    INSTANCE.mInAppCampaigns = null;
                    // Volley keeps no responses here; inbox answers are cached in sInboxCache
                    // instead.
                    sRequestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HttpClientStack(mContext)));
                    sRequestQueue.start();
                }
                // enqueue also calls register(), and sRegistering keeps the two from overlapping.
                if (!WarpUtils.isRegisteredWarply(sContext)) {
                    register();
                }
            }
        }
    }

    /* Lifecycle, as WarplySessionManager reports it */

    public static void onApplicationStarted() {
        // The callback only logs; the preferences themselves land in LOCATION_SETTINGS_MAP.
        WarplyServerPreferencesManager.checkServerPreferences(() -> WarpUtils.log("server preferences received"));
        WarplyAnalyticsManager.logAppLifeCycleEvent();
    }

    public static void onApplicationEnterForeground() {
        WarpUtils.log("application entered the foreground");
    }

    public static void onApplicationEnterBackground() {
        // Flushes all three pending batches, so queued posts leave when the app goes to the
        // background.
        sendPendingMicroappData();
    }

    /* Reading from the backend */

    /**
     * Gets the device's whole context.
     */
    public static void getContext(CallbackReceiver<JSONObject> receiver) {
        getMicroappData(null, receiver);
    }

    /**
     * Gets the context of one micro-app, or the whole context when microappName is null.
     */
    public static void getMicroappData(String microappName, CallbackReceiver<JSONObject> receiver) {
        // For example, "beacon" gives /api/context/ plus the UUID plus "/?microapp=beacon", and
        // null gives the path with nothing after the slash.
        String path = PATH_CONTEXT + appUuid() + "/" + (microappName != null ? "?microapp=" + microappName : "");
        send(Request.Method.GET, path, null, receiver);
    }

    public static void getInbox(WarplyInboxRequest request, CallbackReceiver<CampaignList> receiver) {
        getCampaigns(PATH_INBOX, request, receiver);
    }

    public static void getInboxInApp(WarplyInboxRequest request, CallbackReceiver<CampaignList> receiver) {
        getCampaigns(PATH_INBOX_IN_APP, request, receiver);
    }

    private static void getCampaigns(String path, final WarplyInboxRequest request,
                                     final CallbackReceiver<CampaignList> receiver) {
        // The key includes the path, so the same request sent to the inbox and to the in-app inbox
        // is cached separately.
        final String key = path + request.getSignature();
        synchronized (sInboxCache) {
            Object[] cached = sInboxCache.get(key);
            // With an interval of 60000 ms and an entry stored at time t, a call at t+30000 is
            // answered from the cache on the caller's thread. A call at t+60000 is not below the
            // interval, so it fetches again.
            if (request.isUseCache() && cached != null
                    && System.currentTimeMillis() - (Long) cached[0] < request.getCacheUpdateInterval()) {
                receiver.onSuccess((CampaignList) cached[1]);
                return;
            }
        }
        send(Request.Method.POST, path + appUuid() + "/", request.toJson(), new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                CampaignList campaigns = new CampaignList(result, request.getSignature());
                if (request.isUseCache()) {
                    synchronized (sInboxCache) {
                        // Stored only when the request asks for caching, replacing any older entry
                        // under the same key.
                        sInboxCache.put(key, new Object[]{System.currentTimeMillis(), campaigns});
                    }
                }
                receiver.onSuccess(campaigns);
            }

            @Override
            public void onFailure(int errorCode) {
                receiver.onFailure(errorCode);
            }
        });
    }

    /**
     * Shows, in an {@link InAppDialog}, the first in-app campaign fetched whose event is eventId.
     */
    public static void showInAppCampaign(Context context, String eventId) {
        // Returns silently when no in-app campaigns are held or the event id is null or empty.
        if (INSTANCE.mInAppCampaigns == null || TextUtils.isEmpty(eventId)) {
            return;
        }
        // Only the first campaign whose event matches is shown.
        for (Campaign campaign : INSTANCE.mInAppCampaigns) {
            if (eventId.equals(campaign.getEvent())) {
                InAppDialog.showDefaultInAppDialog(context, campaign, true, 0);
                return;
            }
        }
    }

    /* Posting to the backend */

    public static void postMicroappData(String microappName, JSONObject data) {
        postMicroappData(microappName, data, false);
    }

    /**
     * Adds the data to what waits for the next send; urgent data sends all that waits at once.
     */
    public static void postMicroappData(String microappName, JSONObject data, boolean isUrgent) {
        postPending(PATH_DATA, microappName, data, isUrgent);
    }

    public static void postMicroappPush(String microappName, JSONObject data, boolean isUrgent) {
        postPending(PATH_PUSH, microappName, data, isUrgent);
    }

    public static void postMicroappPushAck(String microappName, JSONObject data, boolean isUrgent) {
        postPending(PATH_PUSH_ACK, microappName, data, isUrgent);
    }

    /**
     * Posts the data at once, on its own, and hands the backend's answer to the receiver.
     */
    public static void postReceiveMicroappData(String microappName, JSONObject data,
                                               CallbackReceiver<JSONObject> receiver) {
        JSONObject body = new JSONObject();
        try {
            // The body has the same shape as a pending batch, {name: [data]}. If the put fails, an
            // empty object is still posted.
            body.put(microappName, new JSONArray().put(data));
        } catch (JSONException e) {
            WarpUtils.log("Could not build the micro-app data", e);
        }
        send(Request.Method.POST, PATH_DATA + appUuid() + "/", body, receiver);
    }

    /**
     * Sends all micro-app data that still waits.
     */
    public static void sendPendingMicroappData() {
        for (String path : new String[]{PATH_DATA, PATH_PUSH, PATH_PUSH_ACK}) {
            sendPending(path);
        }
    }

    /**
     * For example, posting d1 and then d2 for "a" on PATH_DATA gives {"a": [d1, d2]}. An urgent
     * post sends the whole batch of its path, including earlier non-urgent data.
     */
    private static void postPending(String path, String microappName, JSONObject data, boolean isUrgent) {
        synchronized (sPendingData) {
            JSONObject pending = sPendingData.get(path);
            if (pending == null) {
                pending = new JSONObject();
                sPendingData.put(path, pending);
            }
            // Null when the name is absent, so the first post for a micro-app creates its array.
            JSONArray items = pending.optJSONArray(microappName);
            if (items == null) {
                items = new JSONArray();
                try {
                    pending.put(microappName, items);
                } catch (JSONException e) {
                    WarpUtils.log("Could not queue the micro-app data", e);
                }
            }
            items.put(data);
        }
        if (isUrgent) {
            // Sent outside the lock, since sendPending takes the same lock itself.
            sendPending(path);
        }
    }

    private static void sendPending(final String path) {
        final JSONObject batch;
        synchronized (sPendingData) {
            // Removing the batch under the lock makes posts that arrive during the send start a
            // new batch instead of changing the one in flight.
            batch = sPendingData.remove(path);
        }
        if (batch == null) {
            return;
        }
        // On success the batch is simply dropped.
        send(Request.Method.POST, path + appUuid() + "/", batch, new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
            }

            // Only a missing answer (-1) requeues the batch. An HTTP error status or a backend
            // status other than 1 drops it.
            @Override
            public void onFailure(int errorCode) {
                // With no answer the data waits again, ahead of what came meanwhile.
                if (errorCode == ERROR_NO_RESPONSE) {
                    requeue(path, batch);
                }
            }
        });
    }

    /**
     * Puts newer items after the old ones for each name. For example, batch {"a": [x]} and newer
     * {"a": [y], "b": [z]} give {"a": [x, y], "b": [z]}, which becomes the path's pending batch.
     */
    private static void requeue(String path, JSONObject batch) {
        synchronized (sPendingData) {
            JSONObject newer = sPendingData.get(path);
            if (newer != null) {
                for (Iterator<String> keys = newer.keys(); keys.hasNext(); ) {
                    String name = keys.next();
                    JSONArray older = batch.optJSONArray(name);
                    if (older == null) {
                        older = new JSONArray();
                    }
                    JSONArray items = newer.optJSONArray(name);
                    // Every value in a pending batch is an array, because postPending builds it
                    // that way.
                    for (int i = 0; i < items.length(); i++) {
                        older.put(items.opt(i));
                    }
                    try {
                        batch.put(name, older);
                    } catch (JSONException e) {
                        WarpUtils.log("Could not queue the micro-app data", e);
                    }
                }
            }
            sPendingData.put(path, batch);
        }
    }

    /* What the backend lacks, as its device status tells */

    public static void resetApplicationInfo() {
        JSONObject info = new JSONObject();
        try {
            // If the package lookup fails, whatever was already put is still posted.
            PackageInfo packageInfo = sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0);
            info.put("package_name", sContext.getPackageName());
            // putOpt leaves out a null version name.
            info.putOpt("app_version", packageInfo.versionName);
            info.put("app_version_code", packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException | JSONException e) {
            WarpUtils.log("Could not read the application info", e);
        }
        // All three reset methods post urgently, so the data goes out at once with anything else
        // pending on PATH_DATA.
        postMicroappData("application_data", info, true);
    }

    public static void resetDeviceInfo() {
        postMicroappData("device_info", new WarplyDeviceInfoCollector(sContext).getDeviceInfo(), true);
    }

    public static void resetIsWarped() {
        JSONObject status = new JSONObject();
        try {
            status.put("is_warped", true);
        } catch (JSONException e) {
            WarpUtils.log("Could not build the device status", e);
        }
        postMicroappData("device_status", status, true);
    }

    /* Transport */

    private static String appUuid() {
        return WarplyProperty.getAppUuid(sContext);
    }

    /**
     * Sends a signed request; an answer whose status is not 1 and any error reach onFailure.
     */
    private static void send(int method, String path, JSONObject body, final CallbackReceiver<JSONObject> receiver) {
        enqueue(new WarplyJsonObjectRequest(method, WarplyProperty.getBaseUrl(sContext) + path, body,
                response -> {
                    // optInt gives 0 when "status" is missing, so such an answer reaches
                    // onFailure(0); {"status": 2} gives onFailure(2).
                    if (response.optInt("status") == 1) {
                        receiver.onSuccess(response);
                    } else {
                        receiver.onFailure(response.optInt("status"));
                    }
                },
                error -> receiver.onFailure(errorCode(error))));
    }

    private static int errorCode(VolleyError error) {
        // An HTTP answer gives its status code, for example 500. A timeout or no connection has no
        // network response and gives -1.
        return error.networkResponse != null ? error.networkResponse.statusCode : ERROR_NO_RESPONSE;
    }

    private static void enqueue(Request<?> request) {
        synchronized (Warply.class) {
            // Requests need the web id and api key, so until registration stores them each request
            // waits and registration is started.
            if (WarpUtils.isRegisteredWarply(sContext)) {
                sRequestQueue.add(request);
            } else {
                sWaitingForRegistration.add(request);
                register();
            }
        }
    }

    /**
     * Registers the device; the backend answers with the web id and the api key that sign every
     * later request.
     */
    private static void register() {
        // Both callers hold the Warply.class lock, so checking and setting the flag cannot
        // interleave.
        if (sRegistering) {
            return;
        }
        sRegistering = true;
        // Captured so that onRegistrationDone can tell an answer for an older context.
        final Context context = sContext;
        JSONObject device = new WarplyDeviceInfoCollector(context).getDeviceInfo();
        // Added straight to the queue, not through enqueue, because the registration must not wait
        // for itself.
        sRequestQueue.add(new WarplyJsonObjectRequest(Request.Method.POST,
                WarplyProperty.getBaseUrl(context) + PATH_REGISTER + appUuid() + "/", device,
                response -> {
                    JSONObject registration = response.optJSONObject("context");
                    // Without status 1 and a "context" object nothing is stored, and
                    // onRegistrationDone fails the waiting requests.
                    if (response.optInt("status") == 1 && registration != null) {
                        WarpUtils.setWebId(context, registration.optString("web_id"));
                        WarpUtils.setApiKey(context, registration.optString("api_key"));
                        WarpUtils.log("registered with web id " + WarpUtils.getWebId(context));
                    }
                    onRegistrationDone(context, null);
                },
                error -> onRegistrationDone(context, error)));
    }

    /**
     * Sends what waited for the registration, or fails it when the device is still unregistered.
     */
    private static void onRegistrationDone(Context context, VolleyError error) {
        List<Request<?>> waiting;
        synchronized (Warply.class) {
            // An answer for a context that init() has since replaced changes nothing.
            if (context != sContext) {
                return;
            }
            sRegistering = false;
            // Copied and cleared under the lock, so requests that arrive later wait for the next
            // registration.
            waiting = new ArrayList<>(sWaitingForRegistration);
            sWaitingForRegistration.clear();
            if (WarpUtils.isRegisteredWarply(context)) {
                for (Request<?> request : waiting) {
                    sRequestQueue.add(request);
                }
                return;
            }
        }
        // A refused registration has no error of its own, so one is made. It carries no network
        // response, so send reports -1, and a pending batch goes back into sPendingData.
        VolleyError failure = error != null ? error : new VolleyError("registration refused");
        for (Request<?> request : waiting) {
            // Outside the lock; each request's error listener runs here, in send's onFailure path.
            request.deliverError(failure);
        }
    }
}
