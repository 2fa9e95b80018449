/*
 * Stateless formatting and device helpers used around the service. The one exception is
 * getBatteryLevels, which writes GPSService's static battery fields instead of returning a value.
 * The only shared object is trimFormat, which is locked around each use.
 */
package com.aldevex.myworld.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.text.format.DateFormat;

import com.aldevex.myworld.util.FastDateFormat;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.TimeZone;

public class Helpers {
	/**
	 * The US symbols make the decimal separator always a point, whatever the device locale.
	 */
	private static final DecimalFormat trimFormat = new DecimalFormat("0.#######", new DecimalFormatSymbols(Locale.US));

	// Date and time in the device's 12/24 hour style.
	public static FastDateFormat getFastDateFormat(Context context) {
		return FastDateFormat.getInstance(DateFormat.is24HourFormat(context) ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd h:mm a", Locale.US);
	}

	// At most 7 decimals and no trailing zeros: 52.1234500 gives "52.12345".
	public static String doubletrim(double d) {
		// DecimalFormat keeps internal state while formatting, so concurrent callers take turns on
		// the one shared instance.
		synchronized(trimFormat) {
			return trimFormat.format(d);
		}
	}

	public static String humanReadableByteCount(long bytes) {
		if(bytes < 1024) return bytes + " B";
		// The exponent picks the unit. For 1536 bytes it is 1, giving "1.5 KB", and charAt(exp -
		// 1) maps 1 to K and 2 to M.
		int exp = (int) (Math.log(bytes) / Math.log(1024));
		return String.format(Locale.US, "%.1f %cB", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1));
	}

	// Strips the quotes Android puts around an SSID; null when the SSID is unknown.
	public static String trimSSID(String ssid) {
		if(ssid == null || ssid.equals("<unknown ssid>")) return null;
		// The length check keeps a lone quote character from being treated as both opening and
		// closing.
		if(ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) return ssid.substring(1, ssid.length() - 1);
		return ssid;
	}

	// Degrees, minutes and seconds to a tenth of a second with the hemisphere: 52.5, false gives 52°30'0.0"N.
	public static String convertDDToDMS(double dd, boolean longitude) {
		char hemisphere = longitude ? (dd < 0 ? 'W' : 'E') : (dd < 0 ? 'S' : 'N');
		// Rounds once to tenths of an arcsecond before splitting, so a carry moves into the next
		// unit. For 52.5, tenths is 1890000: 52 degrees, 3150 % 60 = 30 minutes, 0.0 seconds.
		long tenths = Math.round(Math.abs(dd) * 36000);
		return (tenths / 36000) + "°" + (tenths / 600 % 60) + "'" + (tenths % 600 / 10) + "." + (tenths % 10) + "\"" + hemisphere;
	}

	// Level in percent, temperature in tenths of a degree Celsius, okay unless the system reports a low battery.
	public static void getBatteryLevels(Context context) {
		Intent battery = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if(battery == null) return;
		int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		// Scaled to percent, e.g. level 150 of scale 200 gives 75; a scale of 0 or less falls back
		// to 100.
		GPSService.battery_level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / (scale > 0 ? scale : 100);
		GPSService.battery_temp = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
		GPSService.battery_okay = !battery.getBooleanExtra(BatteryManager.EXTRA_BATTERY_LOW, false);
	}

	// Current offset from UTC in minutes, e.g. "120" for UTC+2 or "-300" for UTC-5.
	public static String getTimezoneOffset() {
		// getOffset includes daylight saving at the current instant, in milliseconds; dividing by
		// 60000 gives minutes.
		return Integer.toString(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000);
	}

	// Seek bar summary for an interval in seconds: 1 gives "Every second.", 90 "Every 1 minute 30 seconds."
	public static String secondToTime(int seconds) {
		if(seconds == 1) return "Every second.";
		StringBuilder s = new StringBuilder("Every");
		// 3725 seconds splits into 1 hour, 2 minutes, 5 seconds, giving "Every 1 hour 2 minutes 5
		// seconds."
		int hours = seconds / 3600, minutes = seconds / 60 % 60;
		seconds %= 60;
		if(hours > 0) s.append(' ').append(hours).append(hours == 1 ? " hour" : " hours");
		if(minutes > 0) s.append(' ').append(minutes).append(minutes == 1 ? " minute" : " minutes");
		// Length 5 means nothing was appended after "Every", so 0 gives "Every 0 seconds." and 60
		// gives just "Every 1 minute."
		if(seconds > 0 || s.length() == 5) s.append(' ').append(seconds).append(seconds == 1 ? " second" : " seconds");
		return s.append('.').toString();
	}

	// Installed from the Play Store.
	public static boolean isAppStoreVersion(Context context) {
		return "com.android.vending".equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
	}
}
