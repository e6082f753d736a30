package ly.warp.sdk.utils.managers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashSet;

import ly.warp.sdk.Warply;
import ly.warp.sdk.utils.WarpUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a session manager that tracks the started activities and notifies
 * Warply when the application starts, enters the foreground or enters the background.
 * Activities must call both
 * {@link WarplySessionManager#onStartActivity(android.app.Activity)} and
 * {@link WarplySessionManager#onStopActivity(android.app.Activity)}
 * when they are started and stopped, respectively, and
 * {@link WarplySessionManager#onCreateActivity(android.app.Activity)}
 * when they are created.
 */
public class WarplySessionManager
{

    /**
     * The hash set of started activities
     */
    private static final HashSet<Activity> _activities = new HashSet<Activity>();

    /**
     * The connectivity receiver
     */
    private static ConnectivityReceiver _receiver;

    /**
     * Called when an activity is created
     */
    public static void onCreateActivity(Activity activity)
    {
        // Initialization and the counting step share one lock, so two activities created at once
        // cannot both count as the first.
        synchronized (_activities)
        {

            Warply.getInitializer(activity).init();

            // A HashSet ignores a duplicate add, so creating and then starting the same activity
            // still counts as one.
            _activities.add(activity);

            // If this is the first activity, then call onApplicationStart
            if (_activities.size() == 1)
            {
                // Runs only when the set goes from empty to one. Creating a second activity while
                // another is tracked does not signal a start.
                onApplicationStart();
            }
        }
    }

    /**
     * Called when an activity is started or resumed
     */
    public static void onStartActivity(Activity activity)
    {
        synchronized (_activities)
        {

            Warply.getInitializer(activity).init();
            // Add the new activity
            _activities.add(activity);
            // If this is the first activity, then resume, otherwise, just keep track of number of activities
            if (_activities.size() == 1)
            {
                // The start and create paths share the same set. The first of them to see size 1
                // sends its signal, and the other sees size 1 only if the set was emptied in
                // between.
                onApplicationEnterForeground();
            }
        }
    }

    /**
     * Called when an activity is stopped or paused
     */
    public static void onStopActivity(Activity activity)
    {
        synchronized (_activities)
        {

            // Remove the activity
            _activities.remove(activity);

            // Only if all activities are stopped enter the background
            if (_activities.size() == 0)
            {
                // Fires each time the last tracked activity is removed. Removing an activity that
                // is not tracked leaves the size unchanged, so an empty set stays empty and the
                // signal fires again.
                onApplicationEnterBackground();
            }
        }
    }

    private static void onApplicationStart()
    {
        ly.warp.sdk.Warply.onApplicationStarted();
    }

    private static void onApplicationEnterForeground()
    {
        ly.warp.sdk.Warply.onApplicationEnterForeground();
        if (_receiver == null)
        {
            _receiver = new ConnectivityReceiver();
            _receiver.startTracking();
        }
    }

    private static void onApplicationEnterBackground()
    {
        if (_receiver != null)
        {
            _receiver.stopTracking();
            _receiver = null;
        }
        ly.warp.sdk.Warply.onApplicationEnterBackground();
    }

    /**
     * This receiver is used to track connectivity. It tracks both the time spent when connected
     * and the type of connection spent on.
     */
    private static class ConnectivityReceiver extends BroadcastReceiver
    {

        /**
         * Connection statuses
         */
        private static final int TYPE_NOTHING = 0;
        /**
         * These are internal states, separate from the ConnectivityManager type constants.
         */
        private static final int TYPE_MOBILE  = 1;
        private static final int TYPE_WIFI    = 2;

        private int  mType  = TYPE_NOTHING;
        /**
         * This value is -1 until the first connection is sampled. saveState() reads it only when
         * mType is mobile or wifi, and those states always set it first.
         */
        private long mStart = -1;
        private long mWifi  = 0;
        private long mWWan  = 0;

        /**
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {

            // Whatever the broadcast says, time on the previous connection is closed off first,
            // and only then is the new type chosen.
            synchronized (this)
            {

                // Save state
                saveState();

                // Get the network state
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // The intent is never read; state comes from the active network, so a call with a
                // null intent works as a first sample.
                NetworkInfo networkInfo = manager.getActiveNetworkInfo();

                // Now check the active connection
                if (networkInfo == null)
                {
                    // Returning here leaves mType as nothing after saveState(), so time without a
                    // network is not counted.
                    return;
                }

                // Verify the connection type
                if (!networkInfo.isConnectedOrConnecting())
                {
                    return;
                }

                switch (networkInfo.getType())
                {

                    /* Found mobile connection */
                    case ConnectivityManager.TYPE_MOBILE:
                    case ConnectivityManager.TYPE_MOBILE_DUN:
                    case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    case ConnectivityManager.TYPE_MOBILE_MMS:
                    case ConnectivityManager.TYPE_MOBILE_SUPL:
                    {

                        onMobileConnectionChange();
                        break;
                    }

                    /* Found wifi connection */
                    case ConnectivityManager.TYPE_ETHERNET:
                    case ConnectivityManager.TYPE_WIFI:
                    case ConnectivityManager.TYPE_WIMAX:
                    {

                        onWifiConnectionChange();
                        break;
                    }

                    /* Default */
                    default:
                    {

                        // Other connection types are not timed.
                        mType = TYPE_NOTHING;
                        break;
                    }
                }
            }
        }

        /**
         * Count the time used so far and update the type of connection we are now using.
         */
        private void saveState()
        {

            long time = System.currentTimeMillis();

            // Add the time spent on the current connection type
            switch (mType)
            {

                case TYPE_MOBILE:
                {

                    // Adds the milliseconds since the last mobile start. A start at 1000 and a
                    // sample at 4000 adds 3000.
                    mWWan += (time - mStart);
                    break;
                }

                case TYPE_WIFI:
                {

                    // There is no break, but this is the last case, so control simply leaves the
                    // switch.
                    mWifi += (time - mStart);
                }
            }

            // Done with this type
            mType = TYPE_NOTHING;
        }

        /**
         * Prepare to track mobile data
         */
        private void onMobileConnectionChange()
        {

            mStart = System.currentTimeMillis();
            mType = TYPE_MOBILE;
        }

        /**
         * Prepare to track wifi
         */
        private void onWifiConnectionChange()
        {

            mStart = System.currentTimeMillis();
            mType = TYPE_WIFI;
        }

        /**
         * Start tracking connectivity
         */
        private void startTracking()
        {

            // Reset everything
            mStart = 0;
            // Totals are reset, so each tracking run reports only its own time.
            mWifi = 0;
            mWWan = 0;

            mType = TYPE_NOTHING;

            Context context = Warply.getWarplyContext();

            // Create a connectivity filter
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            // Register the receiver
            context.registerReceiver(this, filter);

            // Make the first sample
            onReceive(context, null);
        }

        /**
         * Stop tracking connectivity
         */
        private void stopTracking()
        {

            // Unregister the receiver
            Warply.getWarplyContext().unregisterReceiver(this);

            // Save the remaining state
            saveState();

            // Each share is that type's milliseconds over the total. For example, 3000 ms on wifi
            // and 1000 ms on mobile give 0.75 and 0.25.
            // Get the total tracked time
            long total = mWifi + mWWan;

            // Don't send anything if we have nothing to send
            if (total <= 0)
            {
                // This avoids dividing by zero when no connected time was recorded.
                return;
            }

            // Calculate the percentages
            double wifiPct = mWifi / (double) total;
            double mobilePct = mWWan / (double) total;

            try
            {

                // Create the objects
                JSONObject result = new JSONObject();
                JSONObject interfaces = new JSONObject();
                JSONObject time = new JSONObject();


                // Update the interfaces
                interfaces.putOpt("wifi", wifiPct);
                interfaces.putOpt("wwan", mobilePct);

                // Update the times
                time.putOpt("wifi", mWifi / 1000);
                time.putOpt("wwan", mWWan / 1000);

                // Assign to the global object
                result.putOpt("usage", interfaces);
                result.putOpt("time", time);

                // Post the data to session
                if (Warply.isInitialized()) {
                    Warply.postMicroappData("device_info", result);
                }
            }
            catch (JSONException e)
            {

                // Unlikely to happen
                WarpUtils.warn("Unexpected JSON Exception", e);
            }
        }
    }

}
