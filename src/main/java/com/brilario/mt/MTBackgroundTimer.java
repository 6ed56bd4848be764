/*
 * Runs background work each time it receives a broadcast, which comes from the alarm set in
 * MTServiceStarter or from start() and stop(). Each run either cancels a running sync, or starts a
 * sync when documents are waiting or the sync interval has passed and the user is not busy in the
 * app. It also turns on GPS updates when documents need a location. It checks for a new app
 * version at most once an hour. The static flags and the two static listeners keep state across
 * broadcasts, because Android creates a new receiver instance for each one.
 */
package com.brilario.mt;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.brilario.android.activity.BaseActivity;
import com.brilario.android.activity.ProgressListener;
import com.brilario.android.activity.service.CurrentActivityManager;
import com.brilario.mt.activity.MainActivity;
import com.brilario.mt.activity.PermissionRequestActivity;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.controller.MTListener;
import com.brilario.mt.controller.NotificationHelper;
import com.brilario.mt.controller.NotificationHelper.MessageType;

import java.util.List;

public class MTBackgroundTimer extends BroadcastReceiver {

	private static String lastInfoMessage;
	/**
	 * Time in milliseconds when the last update check ended. It starts at 0, so the first
	 * broadcast after the process starts always runs a check.
	 */
	private static long lastCheckUpdate;
	private static int lastProgress;

	public final static int CMD_STOP = 0;
	public final static int CMD_START = 1;

	/**
	 * True while locationListener is registered, so later broadcasts do not register it a second
	 * time. The listener clears it when a fix arrives.
	 */
	private static boolean locationRequestEnabled;

	private static final LocationListener locationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		// Takes one fix per request: it unregisters itself and clears the flag, so the next
		// broadcast that still needs a location registers it again.
		@Override
		public void onLocationChanged(Location location) {
			BaseActivity.showToast(MT.getContext().getString(R.string.get_gps), Toast.LENGTH_SHORT);
			LocationManager locationManager = (LocationManager) MT.getContext().getSystemService(
					Context.LOCATION_SERVICE);
			locationManager.removeUpdates(locationListener);
			locationRequestEnabled = false;

			MTController.getInst().updateDocumentsLocation(location);
		}

	};

	/**
	 * Both start() and stop() lock on the class and send a broadcast only when the sync state
	 * differs from the one asked for. The command then runs in onReceive, not in the caller's
	 * thread.
	 */
	public static void start() {
		synchronized (MTBackgroundTimer.class) {
			if (!MTController.getInst().isSyncStarted()) {
				Intent intent = new Intent(MT.getContext(), MTBackgroundTimer.class);
				intent.putExtra("cmd", CMD_START);
				MT.getContext().sendBroadcast(intent);
			}
		}
	}

	public static void stop() {
		synchronized (MTBackgroundTimer.class) {
			if (MTController.getInst().isSyncStarted()) {
				Intent intent = new Intent(MT.getContext(), MTBackgroundTimer.class);
				intent.putExtra("cmd", CMD_STOP);
				MT.getContext().sendBroadcast(intent);
			}
		}
	}

	/**
	 * Walks every running task and refuses as soon as a task of this app shows any activity other
	 * than MainActivity on top. Otherwise it reports ready only when CurrentActivityManager has no
	 * active activity.
	 */
	public boolean isReadyForBackgroundSync(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);

		// not ready while any activity of this app other than the main one is on top
		for (int i = 0; i < tasks.size(); i++) {
			if (tasks.get(i).topActivity.getClassName().startsWith(MT.class.getPackage().getName())
					&& !tasks.get(i).topActivity.getClassName().equals(MainActivity.class.getName())) {
				return false;
			}
		}

		return !CurrentActivityManager.getInstance().haveActiveActivity();
	}

	/**
	 * Added just before each sync call. It removes itself when the sync ends by error, completion
	 * or cancel, so listeners do not pile up over repeated alarms. Error and cancel reset the
	 * notification to the normal state.
	 */
	private static final MTListener syncListener = new MTListener() {

		@Override
		public void onSyncError(Throwable e) {
			MTController.getInst().removeListener(this);
			NotificationHelper.getInst().notify(MessageType.NORMAL_NO_ACTION);
		}

		@Override
		public void onSyncComplete() {
			MTController.getInst().removeListener(this);
		}

		@Override
		public void onSyncCanceled() {
			MTController.getInst().removeListener(this);
			NotificationHelper.getInst().notify(MessageType.NORMAL_NO_ACTION);
		}

		@Override
		public void onStartSync() {
			NotificationHelper.getInst().notify(MessageType.SYNC_PROGRESS);
		}
	};

	@Override
	public void onReceive(Context context, Intent _intent) {
		Log.d("MOBTRADE", "Enter to MTBackgroundTimer.onReceive()");
		Log.d("MOBTRADE", "MT.isReady " + MT.isReady());
		Log.v("MOBTRADE", "isReadyForBackgroundSync=" + isReadyForBackgroundSync(context));
		// getIntExtra falls back to CMD_START, so an intent without "cmd", such as the alarm's,
		// never cancels here.
		if (MT.isReady() && MTController.getInst().isSyncStarted()
				&& _intent.getIntExtra("cmd", CMD_START) == CMD_STOP) {
			MTController.getInst().cancelSync();
		} else if (MT.isReady() && !MTController.getInst().isSyncStarted()) {
			NotificationHelper.getInst().notify(MessageType.NORMAL_NO_ACTION);

			boolean isLocatingEnabled = MTController.getInst().haveDocumentsForAcquireLocation();
			boolean haveNewDocsForLocating = MTController.getInst().haveNewDocumentForLocation();

			// A scheduled sync needs the app to be idle or the screen to be off, no documents
			// waiting for a location, the user preference (on by default) and no sync block from
			// the controller.
			if ((isReadyForBackgroundSync(context) || !ScreenReceiver.isScreenOn()) && !isLocatingEnabled
					&& PreferenceManager.getDefaultSharedPreferences(context).getBoolean("allowBackgroundSync", true)
					&& !MTController.getInst().isForbidSync()) {

				Log.v("MOBTRADE", "MTBackgroundTimer.onReceive");
				int cmd = _intent.getExtras() != null && _intent.getExtras().get("cmd") != null ? _intent.getExtras()
						.getInt("cmd") : CMD_START;
				Log.d("MOBTRADE", "cmd=" + cmd);
				// The interval is stored as a string number of minutes. A value that is not a
				// number makes parseInt throw.
				int interval = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(
						"backgroundSyncInterval", "60"));

				Log.d("MOBTRADE", "interval=" + interval);
				if (cmd != CMD_STOP && !MTController.getInst().isSyncStarted()) {
					Long lastSyncTime = MT.properties().getAsLong(MTProperties.LAST_SYNC);
					// With the default of 60 minutes the gap is 60*60*1000 = 3,600,000 ms. The
					// idle check is required again here, so when the screen is merely off only
					// undelivered documents are sent.
					boolean needSync = (lastSyncTime == null ? true : System.currentTimeMillis() > lastSyncTime
							+ interval * 60 * 1000) && isReadyForBackgroundSync(context);

					boolean needSendDocs = MTController.getInst().haveUndeliveredDocuments();
					if (needSync || needSendDocs) {
						// sync mode: 1 - only undelivered documents, 2 - only scheduled sync, 0 - both
						int syncCmd = 0;
						if (needSendDocs && !needSync) {
							syncCmd = 1;
						} else if (!needSendDocs && needSync) {
							syncCmd = 2;
						} else {
							syncCmd = 0;
						}
						Log.v("MOBTRADE", "Start sync " + syncCmd);
						// The listener is registered before sync() so that it also receives
						// onStartSync for this run.
						MTController.getInst().addListener(syncListener);
						MTController.getInst().sync(syncCmd);
					}
				} else if (cmd == CMD_STOP && MTController.getInst().isSyncStarted()) {
					MTController.getInst().cancelSync();
				}
			}

			if (isLocatingEnabled || haveNewDocsForLocating) {
				// Only NOT_DEFINED moves to LOCATING; any other status is kept.
				if (MTController.getInst().getLocationStatus() != null
						&& MTController.getInst().getLocationStatus().equals(MTController.LocationStatus.NOT_DEFINED)) {
					MTController.getInst().setLocationStatus(MTController.LocationStatus.LOCATING);
				}
				// acquire a reference to the system Location Manager
				LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				try {
					if (!locationRequestEnabled) {

						// Removes a test provider that may be registered under "gps" before real
						// updates are requested. Any error, including no such provider, is
						// ignored.
						try {
							String locationProvider = "gps";
							locationManager.removeTestProvider(locationProvider);
						} catch (Throwable t) {
						}

						if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
							// Asks for updates at most every 2 minutes (120,000 ms) or after 30
							// metres of movement. The flag is set only when a GPS provider exists.
							locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2 * 60 * 1000, 30,
									locationListener);
							locationRequestEnabled = true;
						}
					}
				} catch (SecurityException e) {
					// Without location permission, this opens the permission screen.
					// FLAG_ACTIVITY_NEW_TASK is required because the start comes from the
					// application context, not from an activity.
					Intent dialogIntent = new Intent(MT.getContext(), PermissionRequestActivity.class);
					dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Intent[] intentArray = { dialogIntent };
					ContextCompat.startActivities(MT.getContext(), intentArray);

				}
			}
		}

		// check for a new version at most once an hour
		if (System.currentTimeMillis() - lastCheckUpdate > 60 * 60 * 1000L) {
			// Runs on every broadcast whether or not MT is ready. Because lastCheckUpdate is set
			// only in onEnd, checks keep starting on each broadcast until one reaches onEnd.
			MTController.getInst().checkUpdate(new ProgressListener<Void>() {

				@Override
				public void onException(Void result, Throwable e) {
					Log.e("MOBTRADE", e.getMessage(), e);
				}

				@Override
				public void onEnd(Void result) {
					lastCheckUpdate = System.currentTimeMillis();
					if (MTController.getInst().haveNewVersion()) {
						NotificationHelper.getInst().notify(MessageType.NEW_VERSION);
					}
				}
			});
		}
	}

}
