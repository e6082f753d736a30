/*
 * Scans for nearby beacons with the AltBeacon library, reports the nearest one to the Warply
 * server and shows any campaign the server returns. onCreate binds the BeaconManager, and once it
 * connects, onBeaconServiceConnect ranges every beacon. Each ranging callback takes the closest
 * beacon, drops it if it is beyond the configured distance, and posts a SendMessageRunnable to one
 * handler thread. That thread waits on a CountDownLatch so each server post finishes before the
 * next begins. mSentBeacons keeps the last successful send time per beacon signature, so repeats
 * within the configured interval are skipped.
 */
package ly.warp.sdk.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import ly.warp.sdk.Warply;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.BeaconMessage;
import ly.warp.sdk.io.models.PushCampaign;
import ly.warp.sdk.receivers.WarplyBeaconsApplication;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONException;
import org.json.JSONObject;

public class WarplyBeaconsRangingService extends Service implements BeaconConsumer {

	private static final String KEY_MAPP_BEACON = "MAPP_BEACON";
	private static final String KEY_STATUS = "status";
	private static final String KEY_CONTEXT = "context";
	/**
	 * Reply status that showNotification treats as success.
	 */
	private static final int mResponseStatusOk = 1;
	private final IBinder mBinder = new BeaconsRangingServiceBinder();
	private BeaconManager mBeaconManager;
	/**
	 * Counts down when the current server post finishes; lock replaces it for each new post.
	 */
	private CountDownLatch mSendMessageLatch;
	private Handler mSendMessageHandler;
	/**
	 * Maps a beacon signature to the System.nanoTime of its last successful post. It is written in
	 * the server callback and read in the runnable, hence the synchronized map.
	 */
	private Map<String, Long> mSentBeacons = Collections.synchronizedMap(new HashMap<String, Long>());
	/**
	 * Distance limit, compared with Beacon.getDistance, and minimum resend gap in milliseconds;
	 * both stay 0 until onCreate reads the configuration.
	 */
	private int mMaxDistanceToSend = 0;
	private long mMinTimeToSend = 0L;

	@Override
	public void onCreate() {
		super.onCreate();
		// The SDK is initialised before its beacon settings are read.
		Warply.getInitializer(this).init();
		mMaxDistanceToSend = WarplyBeaconsApplication.getBeaconDistanceToSendWarply();
		mMinTimeToSend = WarplyBeaconsApplication.getBeaconTimeIntervalToSendWarply();
		mBeaconManager = BeaconManager.getInstanceForApplication(getApplicationContext());
		startBeaconListener();
		// One worker thread runs the queued sends one at a time, in order.
		HandlerThread handlerThread = new HandlerThread("WarplyBeaconsRangingServiceThread");
		handlerThread.start();
		mSendMessageHandler = new Handler(handlerThread.getLooper());
		WarpUtils.log("WarplyBeacons: RangingService : onCreate");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopBeaconListener();
		// Quitting the looper drops any sends still queued.
		mSendMessageHandler.getLooper().quit();
		WarpUtils.log("WarplyBeacons: RangingService : onDestroy");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Leaving background mode only takes effect once the manager is bound.
		mBeaconManager.setForegroundScanPeriod(WarplyBeaconsApplication.getBeaconScanPeriod());
		if (mBeaconManager.isBound(this))
			mBeaconManager.setBackgroundMode(false);
		WarpUtils.log("WarplyBeacons: RangingService : onStartCommand");
		// The system does not recreate the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Lets a client in the same process reach the running service instance.
	 */
	public class BeaconsRangingServiceBinder extends Binder {
		public WarplyBeaconsRangingService getService() {
			return WarplyBeaconsRangingService.this;
		}
	}

	@Override
	public void onBeaconServiceConnect() {
		mBeaconManager.setRangeNotifier(new RangeNotifier() {
			@Override
			public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
				// Only the nearest beacon is handled in each ranging callback.
				if (beacons.size() > 0) {
					WarpUtils.log("WarplyBeacons: RangingService : didRangeBeaconsInRegion");
					// Example: beacons at 2.5 m, 0.8 m and 4.0 m yield the 0.8 m one.
					sendBeaconMessageToWarplyServer(Collections.min(beacons,
							(a, b) -> Double.compare(a.getDistance(), b.getDistance())));
				}
			}
		});
		try {
			// A region with null identifiers matches every beacon.
			mBeaconManager.startRangingBeaconsInRegion(new Region("RangingRegion", null, null, null));
		} catch (RemoteException e) {
			if (WarpConstants.DEBUG) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Hands the beacon to the handler thread, which waits there until the previous send has
	 * finished, so only one post is pending at any time.
	 */
	private synchronized void sendBeaconMessageToWarplyServer(Beacon beacon) {
		// Example: with a limit of 1, a beacon at 0.8 m is queued and one at 2.5 m is dropped.
		if (beacon != null &&
				beacon.getDistance() <= mMaxDistanceToSend) {
			mSendMessageHandler.post(new SendMessageRunnable(beacon));
		}
	}

	private class SendMessageRunnable implements Runnable {
		private Beacon mSendBeacon;

		public SendMessageRunnable(Beacon mSendBeacon) {
			this.mSendBeacon = mSendBeacon;
		}

		@Override
		public void run() {
			await();
			final BeaconMessage beaconsMessage = new BeaconMessage(mSendBeacon);
			final String messageSignatureFinal = beaconsMessage.getSignature();
			Long lastSent = mSentBeacons.get(messageSignatureFinal);
			// Elapsed time in milliseconds. A beacon never sent is always sent.
			long diff = lastSent == null ? Long.MAX_VALUE : (System.nanoTime() - lastSent) / 1000000L;
			// Example: with a 60000 ms gap and the last success 30 s ago, diff is 30000 and the
			// beacon is skipped. Only successful posts record a time, so after a failure the next
			// ranging tries again.
			if (diff > mMinTimeToSend) {
				WarpUtils.log("WarplyBeacons: RangingService : post beacon: " + messageSignatureFinal + " " + mSendBeacon.getDistance());
				// The latch is made before the async call starts, so its callback always finds it.
				lock();
				Warply.postReceiveMicroappData("beacon", beaconsMessage.toJson(), new CallbackReceiver<JSONObject>() {
					@Override
					public void onSuccess(JSONObject data) {
						showNotification(data);
						mSentBeacons.put(messageSignatureFinal, System.nanoTime());
						WarpUtils.log("WarplyBeacons: RangingService : post beacon: " + messageSignatureFinal + " (success)");
						unlock();
					}

					@Override
					public void onFailure(int code) {
						WarpUtils.log("WarplyBeacons: RangingService : post beacon: " + messageSignatureFinal + " (failure)=" + code);
						unlock();
					}
				});
			}
		}
	}

	/**
	 * Blocks the handler thread until the previous post's callback runs. It returns at once when
	 * no post has been made yet or the last one already finished.
	 */
	private void await() {
		if (mSendMessageLatch != null) {
			try {
				mSendMessageLatch.await();
			} catch (InterruptedException e) {
				if (WarpConstants.DEBUG) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Makes a fresh latch only when none exists or the old one is spent, so an unfinished latch is
	 * never dropped.
	 */
	private void lock() {
		if (mSendMessageLatch == null || mSendMessageLatch.getCount() == 0L) {
			mSendMessageLatch = new CountDownLatch(1);
		}

	}

	private void unlock() {
		if (mSendMessageLatch != null) {
			mSendMessageLatch.countDown();
		}
	}

	private void showNotification(JSONObject data) {
		// A campaign is shown only for a non-null reply with status 1, a context object and a
		// non-empty MAPP_BEACON string; anything else shows nothing.
		if (data == null || data.optInt(KEY_STATUS) != mResponseStatusOk) {
			return;
		}
		JSONObject context = data.optJSONObject(KEY_CONTEXT);
		if (context == null) {
			return;
		}
		String mappBeaconString = context.optString(KEY_MAPP_BEACON);
		if (TextUtils.isEmpty(mappBeaconString)) {
			return;
		}
		try {
			// strip the first and last character (enclosing quotes)
			mappBeaconString = mappBeaconString.substring(1, mappBeaconString.length() - 1);
			JSONObject mappBeaconJson = new JSONObject(mappBeaconString);
			// Only a campaign whose isFilled returns true is shown; a JSONException skips the
			// notification and prints only in debug builds.
			final PushCampaign campaign = new PushCampaign(mappBeaconJson);
			if (campaign.isFilled()) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						WarpBaseIntentService.showCampaignNotification(WarplyBeaconsRangingService.this, campaign);
					}
				}).start();

			}
		} catch (JSONException jsone) {
			if (WarpConstants.DEBUG) {
				jsone.printStackTrace();
			}
		}
	}

	public void startBeaconListener() {
		WarpUtils.log("WarplyBeacons: RangingService : startBeaconListener");
		// Binding is asynchronous, and ranging starts later in onBeaconServiceConnect.
		mBeaconManager.bind(this);
	}

	public void stopBeaconListener() {
		WarpUtils.log("WarplyBeacons: RangingService : stopBeaconListener");
		mBeaconManager.unbind(this);
	}

}
