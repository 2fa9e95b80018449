/*
 * Runs a long-lived Android service that turns GPS tracking on or off from shared preferences, and
 * keeps the tracking state in static fields that the location handlers and the satellite status
 * listener read and update. onCreate loads preferences, the clock offset and the connection mode,
 * and then getTrackingPreference starts or stops GPS updates, the wake lock, an optional wake-up
 * alarm and the foreground notification. HandlerB appends accepted fixes to a shared text cache.
 * submitQueue then either posts that cache through PostCurrent or stores it in the database, and
 * clears it. The static helpers need onCreate to have set applicationContext, sp, lm, lb and
 * service first.
 */
package com.aldevex.myworld.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.aldevex.myworld.GeoTagActivity;
import com.aldevex.myworld.R;
import com.aldevex.myworld.SplashActivity;
import com.aldevex.myworld.util.CallHome;
import com.aldevex.myworld.util.SatelliteCompass;
import com.aldevex.myworld.util.WiFi;

public class GPSService extends Service {
	static final String WAKELOCK_KEY = "LOCOF_SRV";
	
	static Context applicationContext;
	static Service service;
	static PowerManager.WakeLock sWakeLock;
	private ServiceBroadcastReceiver receiver;
	static LocalBroadcastManager lb;
	static final Intent gpsupdateintent = new Intent("com.aldevex.myworld.GPSService.action.GPS_UPDATE"); 
	static SharedPreferences sp;
	static AlarmManager alarm;
	private static PendingIntent alarmOperation;
	/**
	 * The class object serves as the monitor for creating and releasing sWakeLock, so it is the
	 * same lock as any static synchronized method of this class.
	 */
	static final Object LOCK = GPSService.class;
	
	static final LocationListener mainListener = new MainListener();
	static final GpsStatusListener gpsStatusListener = new GpsStatusListener();
	static LocationListener networkListener;
	
	/**
	 * gpsTimeOffset is fix time minus wall clock in milliseconds, and HandlerA sets it.
	 * gpsBugOffset is in seconds and is either 0 or 86400; HandlerB subtracts it from every fix
	 * time.
	 */
	public static long gpsTimeOffset;
	public static int gpsBugOffset;
	public static long realtimeToTime;
	public static long nextLocationAlarm;
	
	public static int locationCacheSize;
	public static int savedLocs;
	
	/**
	 * lastTime is the time, in seconds, of the last cached fix. GpsStatusListener marks satellites
	 * as used only once lastTime is past canBeUsedTime.
	 */
	public static int lastTime;
	public static int canBeUsedTime;
	public static double lastLat;
	public static double lastLng; 
	public static int lastAcc;
	
	public static boolean MAY_CONNECT; 
	public static int CONNECTION_MODE; //0 == network, 1 == wifi
	
	public static int battery_level;
	public static int battery_temp;
	public static boolean battery_okay;
	
	public static double geotagLat;
	public static double geotagLng;
	public static int geotagAcc;
	public static int lastGeoTagTime;
	public static int geotagLocTime;
	
	/**
	 * Starts true and is set again whenever getUpdateInterval changes submitLimit.
	 */
	static boolean must_resync = true;
	private static String timeZone;
	public static int submitLimit;
	
	public static boolean wifi_pause;
	public static boolean tracking_enabled;
	static boolean statuslistener_enabled; 
	public static boolean WALLCHECKED;
	
	public static int savedGeoTags;
	public static int savedGeoTagImages;
	public static Database db;
	
	public static LocationManager lm;
	
	static boolean postingData;
	
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Adding elapsedRealtime() to this offset later gives an approximate wall-clock time. For
		// example, a wall clock of 1,700,000,000,000 ms with 50,000 ms since boot stores
		// 1,699,999,950,000.
		realtimeToTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
		applicationContext = this.getApplicationContext();
		db = new Database(applicationContext);
		sp = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		lb = LocalBroadcastManager.getInstance(applicationContext);
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// service must be assigned before getTimezone and getTrackingPreference run, because both
		// call stopForeground or startForeground on it.
		service = this;
		
		WiFi.load(sp);
		getTimezone();
		
		Helpers.getBatteryLevels(applicationContext);
		// Reads MAY_CONNECT as it stands at this point; when it is false, submitLimit becomes 15.
		getUpdateInterval();
		NetworkInfo ni = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// CONNECTION_MODE is only raised to 1 here, never cleared. It must be set before
		// getTrackingPreference, whose WiFi pause check depends on it.
		if(ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI) {
			CONNECTION_MODE = 1;
		}
		
		getTrackingPreference();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction("com.aldevex.myworld.GPSService.action.GET_NET_STATUS");
		filter.addAction("com.aldevex.myworld.GPSService.action.GET_NETWORK_LOCATION");
		filter.addAction("com.aldevex.myworld.GPSService.action.FLAG_SUBMIT");
		filter.addAction("com.aldevex.myworld.GPSService.action.MAXACC_CHANGED");
		filter.addAction("com.aldevex.myworld.GPSService.action.START_UPDATES");
		filter.addAction("com.aldevex.myworld.GPSService.action.RESYNC_BATTERY");
		// The receiver is kept in a field so that onDestroy can unregister the same instance.
		registerReceiver(receiver = new ServiceBroadcastReceiver(), filter);
		
	}


	

	

	@Override public IBinder onBind(Intent intent) { return null; }
	/**
	 * The start intent is ignored. START_STICKY asks the system to recreate the service if it is
	 * killed.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) { return START_STICKY; }
	@Override public void onDestroy() {
		lm.removeUpdates(mainListener);
		lm.unregisterGnssStatusCallback(gpsStatusListener);
		unregisterReceiver(receiver);
		synchronized(LOCK) {
			if(sWakeLock != null) sWakeLock.release();
		}
		if(alarm != null) alarm.cancel(alarmOperation);
		WiFi.release();
	}

	
	//timed operation-mode
	@SuppressLint("NewApi") 
	static void stopTimed() {
		
		lm.removeUpdates(mainListener);
		GpsStatusListener.gpsStatusUpdate();
		// Schedules the next wake-up "pf" seconds from now; for example, pf 30 gives
		// elapsedRealtime + 30,000 ms.
		nextLocationAlarm = SystemClock.elapsedRealtime() + (sp.getInt("pf", 1)*1000);
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			// From KitKat on, set() may be batched and deferred, so setExact keeps the timed
			// interval.
			alarm.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextLocationAlarm, alarmOperation);
		} else {
			alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextLocationAlarm, alarmOperation);
		}
		
		// With timedNum back at 0, HandlerB discards the first fix after the next wake-up.
		HandlerB.timedNum = 0;
		
		synchronized(LOCK) {
			// Releasing the lock lets the device sleep until the alarm broadcasts START_UPDATES.
			if(sWakeLock != null) sWakeLock.release();
		}
		
	}
	
	
	//submit all queued locations
	static void submitQueue(boolean broadcast) {

		synchronized(HandlerB.locationCache) {
			// Puts the time zone parameters in front of the entries HandlerB appended, so a batch
			// reads like "z=...&l[0]=...&l[1]=...".
			HandlerB.locationCache.insert(0, timeZone);
			
			// Only one post runs at a time. While a post runs, or when connecting is not allowed,
			// the batch and its count go to the database instead.
			if(MAY_CONNECT && !postingData) {
				new PostCurrent().execute(locationCacheSize, HandlerB.locationCache.toString());
			} else {
				db.addBlock(locationCacheSize, HandlerB.locationCache.toString());
			}
			// The counter and the cache are reset together, so the next entry is l[0] again and
			// carries its full accuracy and time.
			locationCacheSize = 0;
			HandlerB.locationCache.setLength(0);
		}
		
		// When a WiFi pause time is pending, it is cancelled and no update broadcast is sent.
		if(WiFi.mayWiFiPauseTime != 0) {
			WiFi.cancelPauseTime(applicationContext);
		} else if(broadcast) lb.sendBroadcast(gpsupdateintent);
	}
	
	
	
	
	/**
	 * Acts only when the tracking or pause state changes, so the receiver can call it repeatedly
	 * at little cost.
	 */
	static void getTrackingPreference() {
		boolean track = sp.getBoolean("te", false);
		// Because of short-circuiting, WiFi.pause runs only when tracking is on, WiFi is
		// connected, mayWiFiPauseTime has passed and "ws" is false.
		boolean pause = track && CONNECTION_MODE == 1 && SystemClock.elapsedRealtime() >= WiFi.mayWiFiPauseTime && (sp.getBoolean("ws", false) || WiFi.pause(applicationContext, sp));
		
		// The pause flag is compared only while tracking. For example, if tracking was already on
		// and pause is unchanged, nothing happens.
		if(tracking_enabled != track || (track && wifi_pause != pause)) {
			tracking_enabled = track;
			wifi_pause = pause;
			// The WiFi lock taken by WiFi.pause() is only needed while paused.
			if(!pause) WiFi.release();

			if(track && !pause) {
				
				// The wake lock is created lazily and is not reference counted, so a single
				// release undoes any number of acquires.
				synchronized(LOCK) {
					if(sWakeLock == null) {
						PowerManager powerman = (PowerManager) applicationContext.getSystemService(Context.POWER_SERVICE);
						sWakeLock = powerman.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
						sWakeLock.setReferenceCounted(false);
					} 
				}
				sWakeLock.acquire();
				// canBeUsedTime starts at the last geotag fix time, so satellites are not shown as
				// used until a newer fix raises lastTime past it.
				lastGeoTagTime = geotagLocTime;
				canBeUsedTime = geotagLocTime;
				
				// A "pf" above 1 selects timed mode. HandlerB tells the two modes apart by whether
				// alarm is null.
				if(sp.getInt("pf", 1) > 1) {
					alarmOperation = PendingIntent.getBroadcast(applicationContext, 0, new Intent("com.aldevex.myworld.GPSService.action.START_UPDATES"), 0);
					alarm = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
				} else {
					nextLocationAlarm = 0;
					alarm = null;
					alarmOperation = null;
				}
				
				// Asks for a GPS fix every 1000 ms with no minimum distance.
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mainListener);
				
				// The GNSS status callback is registered only after setGpsStatusListener(true).
				if(statuslistener_enabled) lm.registerGnssStatusCallback(gpsStatusListener);
				if(sp.getBoolean("og", true) && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					notifyEnabled();
				}
			} else {
				lm.removeUpdates(mainListener);

				synchronized(LOCK) {
					if(sWakeLock != null) sWakeLock.release();
				}
				
				nextLocationAlarm = 0;
				HandlerB.timedNum = 0;
				if(alarm != null) alarm.cancel(alarmOperation);
				
				lm.unregisterGnssStatusCallback(gpsStatusListener);
				SatelliteCompass.sats = null;
				SatelliteCompass.setGreen(-1);
				
				// Zeroing the last position stops the first fix after a restart from matching it
				// and being dropped as unchanged.
				lastLat = 0;
				lastLng = 0;
				
				// Flushes any leftover entries without an update broadcast.
				synchronized(HandlerB.locationCache) {
					if(locationCacheSize > 0) submitQueue(false);
				}
				service.stopForeground(true);
			}
			if(MAY_CONNECT) {
				new CallHome(applicationContext, "Tracking Active Changed (0)");
			}
		}
	}
	

	static void getUpdateInterval() {
		int oldSubmitLimit = submitLimit;
		// Caps the batch size at 15. For example, uf 30 gives 15 and uf 5 gives 5; when
		// MAY_CONNECT is false the value is always 15.
		submitLimit = Math.min(MAY_CONNECT ? sp.getInt("uf", 15) : 15, 15);
		
		if(oldSubmitLimit != submitLimit) {
			must_resync = true;
		}
	}


	static void getTimezone() {
		// Besides reloading the time zone, this refreshes the foreground notification so it
		// matches the current tracking state.
		if(tracking_enabled && !wifi_pause && sp.getBoolean("og", true) && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			notifyEnabled();
		} else {
			service.stopForeground(true);
		}
		
		HandlerB.minMovement = sp.getInt("mm", 0); //meters
		HandlerB.maxAcc = sp.getInt("ma", 140); //meters
		
		timeZone = "z="+Helpers.getTimezoneOffset();
		// HandlerB clamps accuracy to 140 in each entry, so "&v=" is appended to every batch
		// prefix whenever the accuracy limit is set above 140.
		if(HandlerB.maxAcc > 140) timeZone+=("&v=");
		
	}
	
	/**
	 * Shows the ongoing tracking notification. The photo action uses request code 1001 because
	 * extras alone do not make PendingIntents distinct.
	 */
	static void notifyEnabled() {
		NotificationCompat.Builder n = new NotificationCompat.Builder(service);

		n.setContentTitle(applicationContext.getString(R.string.keepalive_tracking_active));
		n.setSmallIcon(R.drawable.nt_location);
		
		n.setContentIntent(PendingIntent.getActivity(applicationContext, 1000, new Intent(applicationContext, SplashActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_CANCEL_CURRENT));
		n.setOngoing(true); n.setPriority(NotificationCompat.PRIORITY_MAX); n.setWhen(0);
		
		if(sp.getBoolean("ob", true)) {
			n.addAction(R.drawable.ic_geotag, "Geo-Tag", PendingIntent.getActivity(applicationContext, 1000, new Intent(applicationContext, GeoTagActivity.class).putExtra("startfrom", "notification").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_CANCEL_CURRENT));
			n.addAction(R.drawable.ic_image, "Photo", PendingIntent.getActivity(applicationContext, 1001, new Intent(applicationContext, GeoTagActivity.class).putExtra("startfrom", "notification").putExtra("photo", true).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_CANCEL_CURRENT));
		}
		// Calling startForeground again with id 2 replaces the notification that is already shown.
		service.startForeground(2, n.build());

	}

	



	/**
	 * Returns before onCreate has set lm. When enabling, it registers the callback only while
	 * tracking is on and not paused.
	 */
	public static void setGpsStatusListener(boolean active) {
		if(lm == null) return;
		statuslistener_enabled = active;
		if(statuslistener_enabled) {
			if(tracking_enabled && !wifi_pause) lm.registerGnssStatusCallback(gpsStatusListener);
		} else lm.unregisterGnssStatusCallback(gpsStatusListener);
	}
	
	


	
	

	
	
}
