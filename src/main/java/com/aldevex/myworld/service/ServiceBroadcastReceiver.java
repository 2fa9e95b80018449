/*
 * Dispatches the service's broadcast actions. Connectivity changes and GET_NET_STATUS recompute
 * whether uploads may run, and clock changes reset the time bookkeeping. The remaining actions
 * start a single network fix, a geo-tag upload, the timed-mode GPS restart or a battery read. On
 * an unchecked WiFi connection, netStatus starts checkWifi on a thread, and MAY_CONNECT stays
 * false meanwhile. The thread records the result and broadcasts GET_NET_STATUS, so netStatus runs
 * again with wifiChecked set.
 */
package com.aldevex.myworld.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import com.aldevex.myworld.util.Constants;
import com.aldevex.myworld.util.Login;

import java.net.HttpURLConnection;
import java.net.URL;

class ServiceBroadcastReceiver extends BroadcastReceiver {

	// Set once the current WiFi connection has been checked; GPSService.WALLCHECKED holds whether it failed.
	private static volatile boolean wifiChecked;
	private static volatile boolean wifiChecking;

	@Override
	public void onReceive(final Context context, Intent intent) {
		String action = intent.getAction();

		if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action) || "com.aldevex.myworld.GPSService.action.GET_NET_STATUS".equals(action)) {
			// Only a real connectivity change voids the WiFi check. The GET_NET_STATUS sent by
			// checkWifi must keep it, or each check would start another.
			if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) wifiChecked = false;
			netStatus(context);
		} else if(Intent.ACTION_TIMEZONE_CHANGED.equals(action) || Intent.ACTION_TIME_CHANGED.equals(action)) {
			// Offset between the wall clock and elapsed realtime, taken again because the wall
			// clock has just moved.
			GPSService.realtimeToTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
			// The next fix works out the GPS time offset again.
			MainListener.locationHandler = new HandlerA();
			GPSService.getTimezone();
		} else if("com.aldevex.myworld.GPSService.action.GET_NETWORK_LOCATION".equals(action)) {
			if(GPSService.tracking_enabled && !GPSService.wifi_pause && GPSService.lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				if(GPSService.networkListener == null) GPSService.networkListener = new MainListener();
				// One fix only. The listener is made once and reused, and the null Looper delivers
				// the callback on the calling thread's looper.
				GPSService.lm.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, GPSService.networkListener, null);
			}
		} else if("com.aldevex.myworld.GPSService.action.FLAG_SUBMIT".equals(action)) {
			if(GPSService.MAY_CONNECT) submitGeoTags(context);
		} else if("com.aldevex.myworld.GPSService.action.MAXACC_CHANGED".equals(action)) {
			GPSService.getTimezone();
		} else if("com.aldevex.myworld.GPSService.action.START_UPDATES".equals(action)) {
			// Timed mode: the alarm set by stopTimed resumes GPS updates for the next location.
			if(GPSService.tracking_enabled && !GPSService.wifi_pause && GPSService.alarm != null) {
				synchronized(GPSService.LOCK) {
					// Keeps the CPU awake while GPS searches. It is taken under LOCK and skipped
					// when there is no wake lock.
					if(GPSService.sWakeLock != null) GPSService.sWakeLock.acquire();
				}
				// Cleared because the alarm that sent this action has fired.
				GPSService.nextLocationAlarm = 0;
				// GPS updates every 1000 ms with no minimum distance, delivered to the shared
				// mainListener.
				GPSService.lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, GPSService.mainListener);
				if(GPSService.statuslistener_enabled) GPSService.lb.sendBroadcast(GPSService.gpsupdateintent);
			}
		} else if("com.aldevex.myworld.GPSService.action.RESYNC_BATTERY".equals(action)) {
			Helpers.getBatteryLevels(context);
		}
	}

	private static void netStatus(final Context context) {
		NetworkInfo ni = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		String name = "None";
		boolean mayConnect = false;
		// Reset first, so every path below starts at 0; only WiFi sets 1.
		GPSService.CONNECTION_MODE = 0;

		if(ni != null && ni.isConnected()) {
			if(ni.getType() == ConnectivityManager.TYPE_WIFI) {
				name = "WiFi";
				GPSService.CONNECTION_MODE = 1;
				// nw defaults to true; with it off, WiFi never allows uploads.
				if(GPSService.sp.getBoolean("nw", true)) {
					if(wifiChecked) {
						mayConnect = !GPSService.WALLCHECKED;
					} else if(!wifiChecking) {
						checkWifi(context);
					}
				}
			} else {
				name = ni.isRoaming() ? "Mobile (Roaming)" : "Mobile";
				// Mobile needs nm (default true), and roaming also needs nr (default false).
				// Roaming with nm on and nr off gives false.
				mayConnect = GPSService.sp.getBoolean("nm", true) && (!ni.isRoaming() || GPSService.sp.getBoolean("nr", false));
			}
		}
		// Any other connection, or a WiFi connection not yet checked, is not walled in.
		if(GPSService.CONNECTION_MODE != 1) wifiChecked = false;
		if(!wifiChecked) GPSService.WALLCHECKED = false;

		GPSService.MAY_CONNECT = mayConnect;
		GPSService.getTrackingPreference();
		GPSService.getUpdateInterval();
		GPSService.lb.sendBroadcast(new Intent("com.aldevex.myworld.GPSService.action.NET_STATUS").putExtra("EXTRA", name));

		if(mayConnect) {
			// Skipped while a round is running, so saved blocks are not posted twice at once.
			if(GPSService.savedLocs > 0 && !GPSService.postingData) new PostCurrent().execute(0, null);
			submitGeoTags(context);
		}
	}

	// Asks the backend for its empty answer over the WiFi connection, then has the status worked out again.
	private static void checkWifi(final Context context) {
		// Set before the thread starts, so a netStatus call arriving meanwhile starts no second
		// check.
		wifiChecking = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean reached = false;
				try {
					HttpURLConnection c = (HttpURLConnection) new URL(Constants.LOCOF_NET_URL).openConnection();
					// A redirect is returned as a 3xx code instead of being followed, so it counts
					// as not reached.
					c.setInstanceFollowRedirects(false);
					c.setConnectTimeout(10000);
					c.setReadTimeout(10000);
					// Only exactly 204 counts as reached. Any other code, a timeout or an
					// exception leaves reached false, which sets WALLCHECKED.
					reached = c.getResponseCode() == 204;
					c.disconnect();
				} catch(Exception e) { }
				GPSService.WALLCHECKED = !reached;
				wifiChecked = true;
				wifiChecking = false;
				// Runs netStatus again, which now takes the wifiChecked branch.
				context.sendBroadcast(new Intent("com.aldevex.myworld.GPSService.action.GET_NET_STATUS"));
			}
		}).start();
	}

	private static void submitGeoTags(final Context context) {
		// Nothing saved, so no thread is started.
		if(GPSService.savedGeoTags + GPSService.savedGeoTagImages == 0) return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(Login.check(context)) GPSService.db.submitGeoTags(context);
			}
		}).start();
	}
}
