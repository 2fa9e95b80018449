/*
 * Keeps a static map of known Wi-Fi access points, from BSSID to trimmed SSID, stored as a JSON
 * array under the "wi" preference. pause matches the active Wi-Fi BSSID against the map; on a
 * match it holds a full Wi-Fi lock, refreshes the stored name and returns true, and release drops
 * that lock. setWiFiPauseTime and cancelPauseTime open or close a five-minute window that ends
 * with a GET_NET_STATUS broadcast. load must fill the map before pause can match anything.
 */
package com.aldevex.myworld.util;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import com.aldevex.myworld.service.Helpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WiFi {
	public static LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
	public static long mayWiFiPauseTime = 0;
	private static WifiManager.WifiLock lock;
	
	
	@SuppressLint("NewApi")
	public static final void setWiFiPauseTime(Context context) {
		// 5 * 60 * 1000 = 300000 ms past elapsed realtime, which keeps counting through sleep,
		// matching the ELAPSED_REALTIME_WAKEUP alarm below.
		mayWiFiPauseTime = SystemClock.elapsedRealtime() + 5 * 60 * 1000;
		// FLAG_CANCEL_CURRENT with request code 0 replaces any earlier pending intent for this
		// action, so only one alarm stays armed.
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, new Intent(
				"com.aldevex.myworld.GPSService.action.GET_NET_STATUS"), PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		// From KitKat on, plain set may be deferred and batched, so setExact keeps the firing
		// time.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
		  // only for kitkat and newer versions
			am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, (mayWiFiPauseTime + 1000), pending);
		} else {
			// Fires one second after the window ends, so the receiver sees mayWiFiPauseTime as
			// already passed.
			am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, (mayWiFiPauseTime + 1000), pending);
		}
	}
	
	public static final void cancelPauseTime(Context context) {
		mayWiFiPauseTime = 0;
		Intent intent = new Intent("com.aldevex.myworld.GPSService.action.GET_NET_STATUS");
        AlarmManager am = ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE));
        // Matches the alarm set above by action and request code 0.
        am.cancel(PendingIntent.getBroadcast(context,
                0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        // Sends the status broadcast now instead of waiting for the cancelled alarm.
        context.sendBroadcast(intent);
	}

	public static final boolean pause(Context context, SharedPreferences prefs) {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = connManager.getActiveNetworkInfo();
		if ((net != null) && (net.getType() == ConnectivityManager.TYPE_WIFI) && net.isConnectedOrConnecting()) {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifiManager.getConnectionInfo();
			String curr = info.getBSSID();
			// An unknown or null BSSID returns false without touching the lock.
			if (map.containsKey(curr)) {
				if (lock == null) {
					lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "sleep");
					// Without reference counting, one release undoes any number of acquires.
					lock.setReferenceCounted(false);
				}
				lock.acquire();
				String ssid = Helpers.trimSSID(info.getSSID());
				// Writes to preferences only when the network's name has changed.
				if ((ssid != null) && !map.get(curr).equals(ssid)) {
					map.put(curr, ssid);
					save(prefs);
				}
				return true;
			}
		}
		return false;
	}

	public static final void release() {
		if (lock != null) lock.release();
	}

	public static final void save(SharedPreferences prefs) {
		List<Map.Entry<String, String>> list = new ArrayList<Map.Entry<String, String>>(map.entrySet());
		// Rebuilding the map from the sorted list makes its insertion order follow SSID order,
		// e.g. {x:"Zed", y:"Alpha"} becomes y then x.
		Collections.sort(list, new Comparator<Map.Entry<String, String>>() {
			public int compare(Map.Entry<String, String> e1, Map.Entry<String, String> e2) {
				return (e1.getValue()).compareTo(e2.getValue());
			}
		});
		map.clear();
		ArrayList<JSONObject> entries = new ArrayList<JSONObject>();
		for (Map.Entry<String, String> entry : list) {
			String addr = entry.getKey();
			String ssid = entry.getValue();
			map.put(addr, ssid);
			try {
				JSONObject obj = new JSONObject();
				obj.put("s", addr);
				obj.put("n", ssid);
				entries.add(obj);
			} catch (Exception e) {}
		}
		prefs.edit().putString("wi", new JSONArray(entries).toString()).commit();
	}

	public static final void load(SharedPreferences prefs) {
		try {
			// A missing key reads as an empty array; a bad entry ends loading there, keeping
			// entries already added, and existing map entries are never cleared.
			JSONArray obj = new JSONArray(prefs.getString("wi", "[]"));
			int len = obj.length();
			if (len != 0) {
				for (int i = 0; i < len; i++) {
					JSONObject net = obj.getJSONObject(i);
					map.put(net.getString("s"), net.getString("n"));
				}
			}
		} catch (Exception e) {}
	}
}
