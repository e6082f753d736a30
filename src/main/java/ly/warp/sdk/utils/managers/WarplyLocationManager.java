/*
 * Starts and stops location updates that the system delivers as broadcasts to
 * LocationChangedReceiver through a PendingIntent with request code 0. It also enables or disables
 * that receiver and the connectivity receiver in the package manager. Static fields hold the
 * LocationManager, the provider and the Warply context; instantiateLocationManager sets them and
 * must run before the default start path or stop. Both start paths ask for coarse and fine
 * location through PermissionsUtil and register for updates from its callback.
 * regulateLocationWithNewSettings picks between stopping and the configurable start, and
 * WarplyPreferences records the receiver status as "on" or "off".
 */
package ly.warp.sdk.utils.managers;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.Build;

import androidx.work.WorkManager;

import java.util.List;

import ly.warp.sdk.Warply;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import ly.warp.sdk.receivers.ConnectivityChangedReceiver;
import ly.warp.sdk.receivers.LocationChangedReceiver;
import ly.warp.sdk.services.UpdateUserLocationService;
import ly.warp.sdk.utils.PermissionsUtil;
import ly.warp.sdk.utils.WarplyPreferences;

public class WarplyLocationManager {

    /**
     * Null until instantiateLocationManager runs; startReportingLocation uses its own local
     * LocationManager instead.
     */
    private static LocationManager locationManager;
    private static String locationProvider;
    /**
     * enableConnectivityChangedReceiver reads this, so instantiateLocationManager must have set it
     * first.
     */
    public static Context waprplyContext;

    public static void instantiateLocationManager() {
        
        waprplyContext = Warply.getWarplyContext();
        locationManager = (LocationManager) Warply.getWarplyContext().getSystemService(Context.LOCATION_SERVICE);
        // The passive provider only receives fixes that other requesters cause, so this provider
        // does not start GPS by itself.
        locationProvider = LocationManager.PASSIVE_PROVIDER;
    }

    public static void startDefaultReportingLocation(Context context) {
        // This must come first because enableConnectivityChangedReceiver reads the context that
        // this call stores.
        instantiateLocationManager();
        enableConnectivityChangedReceiver();
        enableLocationChangedReceiver();
        if (locationProvider != null) {
            final Intent i = new Intent(waprplyContext, LocationChangedReceiver.class);
            // From Android 12 (S), a PendingIntent must state its mutability; it is mutable so the
            // location manager can attach the fix to the broadcast.
            final PendingIntent pi = PendingIntent.getBroadcast(waprplyContext, 0, i, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
            PermissionsUtil.PermissionCallback callback = new PermissionsUtil.PermissionCallback() {
                @Override
                public void onError(DexterError error) {
                    onPermissionDenied(null);
                }
                @Override
                public void onPermissionDenied(List<PermissionDeniedResponse> deniedPermissionResponses) {
                    // With two permissions requested, fewer than two denials means at least one
                    // was granted, for example coarse granted and fine denied, so updates are
                    // still requested. onError passes null, which registers nothing.
                    if (deniedPermissionResponses != null && deniedPermissionResponses.size() < 2)
                        onPermissionsGranted();
                }

                @Override
                public void onPermissionsGranted() {
                    try {
                        // Updates come at most every 60000 ms (one minute) and after at least 100
                        // m of movement; a SecurityException is swallowed.
                        locationManager.requestLocationUpdates(locationProvider,60000,100,pi);
                    } catch (SecurityException ignored) {
                    }
                }
            };
            try {
                // Any failure while requesting permissions is swallowed, leaving location
                // reporting off.
                new PermissionsUtil(context,callback ,Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION).requestPermissions();
            }catch (Exception ignored){}
        }
    }

    public static void stopReportingLocation(Context context) {
        // Reporting started by startReportingLocation leaves the static manager unset.
        instantiateLocationManager();
        // Null only if the system returned no location service, in which case only the receiver
        // and service are switched off.
        if (locationManager != null) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The same target, request code 0 and flags rebuild a PendingIntent equal to the
                // one registered, which is what lets removeUpdates find and cancel it.
                locationManager.removeUpdates(PendingIntent.getBroadcast(Warply.getWarplyContext(), 0,
                        new Intent(Warply.getWarplyContext(), LocationChangedReceiver.class),
                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            } else {
                locationManager.removeUpdates(PendingIntent.getBroadcast(Warply.getWarplyContext(), 0, new Intent(Warply.getWarplyContext(), LocationChangedReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }

        // This marks the receiver "off" in preferences and cancels work tagged LOCATION_KEY, after
        // which the location service is stopped.
        disableLocationChangedReceiver(context);
        disableUpdateLocationService(context);
    }

    public static void startReportingLocation(Context context, final String newProvider, final long minTime, final float minDistance) {
        if (context != null) {
            // The receiver is re-enabled only when it was turned off.
            if (new WarplyPreferences(context).getLocationChangedReceiverStatus().equals("off")) {
                enableLocationChangedReceiver();
            }
            final PendingIntent locationListenerPendingIntent;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                locationListenerPendingIntent = PendingIntent.getBroadcast(context, 0,
                        new Intent(context, LocationChangedReceiver.class),
                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                locationListenerPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, LocationChangedReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
            }

            final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) {
                // Removing the earlier registration first means new settings replace the old
                // request instead of adding a second one.
                lm.removeUpdates(locationListenerPendingIntent);
                try {
                    PermissionsUtil.PermissionCallback callback = new PermissionsUtil.PermissionCallback() {
                        @Override
                        public void onError(DexterError error) {
                            onPermissionDenied(null);
                        }
                        @Override
                        public void onPermissionDenied(List<PermissionDeniedResponse> deniedPermissionResponses) {
                            if (deniedPermissionResponses != null && deniedPermissionResponses.size() < 2)
                                onPermissionsGranted();
                        }

                        @Override
                        public void onPermissionsGranted() {
                            try {

                                // An enabled requested provider is used directly; otherwise a best
                                // provider is picked by accuracy.
                                if (lm.isProviderEnabled(newProvider))
                                    lm.requestLocationUpdates(newProvider, minTime, minDistance, locationListenerPendingIntent);
                                else {
                                    Criteria criteria = new Criteria();
                                    criteria.setAltitudeRequired(false);
                                    criteria.setBearingRequired(false);
                                    criteria.setSpeedRequired(false);
                                    // A GPS request asks for fine accuracy; any other provider
                                    // asks for coarse accuracy.
                                    if (newProvider.equals(LocationManager.GPS_PROVIDER))
                                        criteria.setAccuracy(Criteria.ACCURACY_FINE);
                                    else
                                        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                                    // Passing true limits the choice to providers that are
                                    // currently enabled.
                                    String newBestProvider = lm.getBestProvider(criteria, true);
                                    // GPS is not accepted for a coarse request. For example, if
                                    // "network" is disabled and the best enabled provider is
                                    // "gps", updates come from the passive provider.
                                    if (newBestProvider != null &&
                                            ((criteria.getAccuracy() == Criteria.ACCURACY_COARSE && newBestProvider.equals(LocationManager.GPS_PROVIDER)) == false)) {
                                        lm.requestLocationUpdates(newBestProvider, minTime, minDistance, locationListenerPendingIntent);
                                    } else
                                        lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, minTime, minDistance, locationListenerPendingIntent);
                                }
                            } catch (SecurityException ignored) {
                            }
                        }
                    };
                    // Only a SecurityException is caught here, unlike the default path, which
                    // catches every exception.
                    new PermissionsUtil(context, callback, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION).requestPermissions();
                } catch (SecurityException ignored) {
                }
            }
        }
    }

    /**
     * provider is either "off" or a provider name; a null provider throws.
     */
    public static void regulateLocationWithNewSettings(Context context, String provider, long time, float distance) {
        // A null context does nothing; otherwise "off" stops reporting and any other value is used
        // as a provider name.
        if (context != null) {
            if (provider.equals("off"))
                stopReportingLocation(context);
            else
                startReportingLocation(context, provider, time, distance);
        }
    }

    private static void enableLocationChangedReceiver() {
        // This uses the Warply context rather than a caller context, so Warply's context must be
        // available.
        ComponentName receiver = new ComponentName(Warply.getWarplyContext(), LocationChangedReceiver.class);
        Warply.getWarplyContext().getPackageManager().setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        new WarplyPreferences(Warply.getWarplyContext()).saveLocationChangedReceiverStatus("on");
    }

    private static void disableLocationChangedReceiver(Context context) {
        ComponentName receiver = new ComponentName(context, LocationChangedReceiver.class);
        context.getPackageManager().setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        new WarplyPreferences(context).saveLocationChangedReceiverStatus("off");
        // Background work tagged LOCATION_KEY is cancelled through the Warply context, even though
        // the receiver was disabled using the caller's context.
        WorkManager.getInstance(Warply.getWarplyContext())
                .cancelAllWorkByTag("LOCATION_KEY");
    }

    private static void enableConnectivityChangedReceiver() {
        // This relies on waprplyContext having been set by instantiateLocationManager.
        ComponentName receiver = new ComponentName(waprplyContext, ConnectivityChangedReceiver.class);
        waprplyContext.getPackageManager().setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Unlike the location receiver, no status is saved to preferences for this receiver.
     */
    public static void disableConnectivityChangedReceiver(Context context) {
        ComponentName receiver = new ComponentName(context, ConnectivityChangedReceiver.class);
        context.getPackageManager().setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    private static void disableUpdateLocationService(Context context) {
        context.stopService(new Intent(context, UpdateUserLocationService.class));
        // The service status is stored as "off" after the service is asked to stop.
        new WarplyPreferences(context).saveUpdateLocationServiceStatus("off");
    }

    public static LocationManager getLocationManager() {
        // Returns null until instantiateLocationManager has run.
        return locationManager;
    }
}
