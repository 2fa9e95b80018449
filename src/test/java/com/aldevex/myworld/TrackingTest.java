/*
 * Tests GPSService's recording of fixes for account alice and what the status screen shows about
 * it. Fixes and satellite status are injected through the LocationManager shadow, with time and
 * elapsed advanced one second per fix, and points() reads what the backend stored. settle() is
 * needed after every step because uploads and the WiFi check run on their own threads; it polls
 * their busy flags by reflection while running the main looper. open() signs in and goes from the
 * splash screen to the status screen, and startStop() toggles tracking through the status menu.
 */
package com.aldevex.myworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.aldevex.myworld.service.GPSService;
import com.aldevex.myworld.service.GpsStatusListener;
import com.aldevex.myworld.util.EnableGPS;
import com.aldevex.myworld.util.SatelliteCompass;
import com.aldevex.myworld.util.WiFi;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import backend.Backend;

/** Issue 4: the service records locations, uploads or keeps them, and the status screen shows it. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
	private Application app;
	private LocationManager lm;
	/**
	 * Wall-clock time of the last fix in ms, whole seconds only, so the backend's second-based
	 * times compare exactly.
	 */
	private long time;
	/**
	 * Elapsed-realtime of the last fix in ns, stepped by one second per fix.
	 */
	private long elapsed;
	private StatusActivity status;

	@Before
	public void setUp() throws Exception {
		Host.start();
		app = RuntimeEnvironment.getApplication();
		lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Rounded down to a whole second, so a point's time equals time / 1000 exactly.
		time = System.currentTimeMillis() / 1000 * 1000;
	}

	@After
	public void tearDown() { Host.stop(); }

	@Test
	public void fixesReachBackendAndStatusScreen() throws Exception {
		open();
		assertTrue(Host.text(status).contains("To start tracking, press the 'Start' button."));
		// scv's id reflects the status screen's state: 1 before tracking, 3 once fixes arrive, 2
		// when GPS must be switched on.
		assertEquals(1, status.scv.getId());
		startStop();
		for (int i = 0; i < 20; i++) fix(52.5 + i * 0.001, 8);
		satellites();
		String text = Host.text(status);
		assertTrue(text, text.contains("Real-Time Tracking is active.\nYour location is live at http://mapsite.example/alice/map/"));
		// The last fix, 52.519 by 13.4, is shown in degrees, minutes and seconds, with its time in
		// the device locale's format.
		assertTrue(text, text.contains("52°31'8.4\"N 13°24'0.0\"E\nLast Location\n" + new SimpleDateFormat("HH:mm:ss", Locale.US).format(time)));
		assertTrue(text, text.contains("~8 m / ~26 ft") && text.contains("Mobile, online"));
		assertEquals(3, status.scv.getId());
		assertEquals(6, ((List<?>) SatelliteCompass.sats).size());
		Notification tracking = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("Geo-Tag", tracking.actions[0].title);
		assertEquals("Photo", tracking.actions[1].title);

		startStop();
		assertTrue(Host.text(status).contains("To start tracking, press the 'Start' button.\n"));
		List<Backend.Point> points = points();
		// Twenty fixes at 8 m pass every filter, so all twenty reach the backend, with altitude 35
		// kept.
		assertEquals(20, points.size());
		assertEquals(52.5, points.get(0).lat(), 0);
		assertEquals(35, (int) points.get(0).altitude());
		assertEquals(time / 1000, points.get(19).time());
	}

	@Test
	public void handlerFiltersAccuracyRepeatsStandingStillAndMovement() throws Exception {
		// ma 50 drops fixes less accurate than 50 m.
		settings().putInt("ma", 50).commit();
		open();
		startStop();
		fix(52.5, 8);
		time -= 1000;
		fix(52.6, 8); // the same time again
		fix(52.6, 60); // less accurate than ma
		fix(52.5, 8); // the same place again
		for (int i = 1; i <= 10; i++) fix(52.5 + i * 0.000001, 8); // standing still: the 9th and 10th go
		fix(52.500011, 5); // still, but more accurate
		fix(52.51, 8);
		settings().putInt("mm", 50).putInt("ma", 3000).commit();
		app.sendBroadcast(new Intent("com.aldevex.myworld.GPSService.action.MAXACC_CHANGED"));
		fix(52.5102, 8); // 22 m: under mm
		fix(52.511, 500); // accuracy filter off: kept, capped and marked unfiltered
		startStop();
		// Kept are the first fix, eight of the ten standing-still fixes, the more accurate still
		// fix, the move and the uncapped fix; 52.5102 falls under mm 50.
		double[] kept = {52.5, 52.500001, 52.500002, 52.500003, 52.500004, 52.500005, 52.500006, 52.500007, 52.500008, 52.500011, 52.51, 52.511};
		List<Backend.Point> points = points();
		assertEquals(kept.length, points.size());
		for (int i = 0; i < kept.length; i++) assertEquals(kept[i], points.get(i).lat(), 2e-7);
		assertEquals(5, points.get(9).accuracy());
		// With the accuracy filter off, 500 m is stored as 140 and marked unfiltered.
		assertEquals(140, points.get(11).accuracy());
		assertTrue(points.get(11).unfiltered());
	}

	@Test
	public void offlineFixesAreSavedAndUploadedWhenConnected() throws Exception {
		// lf is stored as "0" before the service starts.
		settings().putString("lf", "0").commit();
		open();
		// With no network, fixes are kept on the device instead of uploaded.
		connect(-1);
		startStop();
		for (int i = 0; i < 20; i++) fix(52.5 + i * 0.001, 8);
		satellites();
		String text = Host.text(status);
		// Of 20 fixes, 15 are saved and 5 remain cached, as the 5 / 15 counts show.
		assertTrue(text, text.contains("Tracking is active but offline.\n15 locations are saved until an internet connection is available."));
		assertTrue(text, text.contains("52.519 / 13.4") && text.contains("5 / 15") && text.contains("None, offline"));
		// A 10-second gap, 9 s here plus the 1 s added in fix, makes the cached fixes be saved as
		// their own block, bringing the saved total to 20.
		time += 9000;
		fix(52.6, 8); // after a gap the cached fixes are saved as a second block
		assertTrue(Host.text(status).contains("20 locations are saved until"));
		assertEquals(0, points().size());

		connect(ConnectivityManager.TYPE_MOBILE);
		// Going online uploads all 20 saved fixes.
		assertEquals(20, points().size());
		text = Host.text(status);
		assertTrue(text, text.contains("Real-Time Tracking is active.") && text.contains("1 / 0"));
	}

	@Test
	public void stopOnWiFiOffersPauseThere() throws Exception {
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setBSSID("00:11:22:33:44:55");
		shadowOf(wifi).setSSID("Home");
		// The WiFi connection info must be set before the service starts, so it knows the
		// network's name when WiFi comes up.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		open();
		connect(ConnectivityManager.TYPE_WIFI);
		startStop();
		assertTrue(Host.text(status).contains("WiFi, online\n") && Host.text(status).contains("\nPause at \"Home\"\n"));

		// Stopping while on WiFi offers to pause there; accepting adds Home to WiFi.map.
		startStop();
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		settle();
		assertEquals("Home", WiFi.map.get("00:11:22:33:44:55"));
		assertTrue(Host.text(status).contains("WiFi Pause at "));
		for (int i = 0; i < 16; i++) fix(52.5 + i * 0.001, 8); // the first block goes up, then tracking pauses
		String text = Host.text(status);
		assertTrue(text, text.contains("Tracking is paused while connected to WiFi network \"Home\".\nSee 'WiFi Pause' in settings."));
		// Of 16 fixes only the first 15 are uploaded; after that block tracking pauses on Home.
		assertEquals(15, points().size());
		fix(52.7, 8);
		// While paused, a fix is ignored and lastLat stays 0.
		assertEquals(0, GPSService.lastLat, 0);

		// Leaving WiFi ends the pause, so the next fix is taken.
		connect(ConnectivityManager.TYPE_MOBILE);
		fix(52.8, 8);
		assertEquals(52.8, GPSService.lastLat, 0);
	}

	@Test
	public void firstFixADayAheadIsSetBackADay() throws Exception {
		open();
		startStop();
		// The broadcast makes the service work out the GPS time offset again from the next fix.
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED)); // the next fix works out the GPS time offset again
		settle();
		// After fix adds its 1 s, the first fix is one day less 1 s ahead; the second is a full
		// day ahead and must be stored a day earlier.
		time += 24 * 3600 * 1000 - 2000; // a day ahead, less the time the fix took to arrive
		fix(52.5, 8);
		fix(52.501, 8);
		startStop();
		assertEquals((time - 24 * 3600 * 1000) / 1000, points().get(1).time());
	}

	@Test
	public void satelliteCountsKeepTheOthersWhenTheLastHasNoPosition() throws Exception {
		open();
		startStop();
		GnssStatus.Builder builder = new GnssStatus.Builder();
		// Four satellites have elevation 20 and an azimuth; the fifth has elevation 0 and azimuth
		// 0, no position. The count must stay 4.
		for (int i = 1; i <= 4; i++) builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 20, i * 60, false, true, false, false, 0, false, 0);
		builder.addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 30, 0, 0, false, true, false, false, 0, false, 0);
		shadowOf(lm).simulateGnssStatus(builder.build());
		settle();
		assertEquals(4, GpsStatusListener.gps_seen);
	}

	@Test
	public void timedModeSendsOneFixPerAlarm() throws Exception {
		// pf 60 makes the service take one fix and then wait 60 seconds for the next.
		settings().putInt("pf", 60).commit();
		open();
		startStop();
		// Of three fixes only the second is sent before GPS rests.
		for (int i = 0; i < 3; i++) fix(52.5 + i * 0.001, 8); // the first is dropped, the second sent, then GPS rests
		assertTrue(Host.text(status).contains("Waiting for Polling Frequency. Getting next location at "));
		assertEquals(1, points().size());
		assertEquals(52.501, points().get(0).lat(), 0);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The next alarm is due about 60000 ms after now, within 1000 ms.
		assertEquals(60000, alarms.peekNextScheduledAlarm().getTriggerAtMs() - SystemClock.elapsedRealtime(), 1000);

		// Firing the alarm wakes GPS again, and another fix is sent.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		settle();
		assertTrue(Host.text(status).contains("Looking for GPS location..."));
		for (int i = 0; i < 2; i++) fix(52.6 + i * 0.001, 8);
		assertEquals(2, points().size());
	}

	@Test
	public void gpsPromptsTourAndInfoSnacks() throws Exception {
		// GPS is off before the status screen opens, so Start also asks for GPS.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		open();
		startStop(); // with GPS off, Start also prompts for it
		assertTrue(Host.text(status).contains("To make tracking possible, GPS must be enabled!\nSwitch on GPS"));
		assertEquals(2, status.scv.getId());
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(status).getNextStartedActivityForResult().intent.getAction());
		// Cancelling the GPS request returns control to the status screen, which keeps waiting for
		// GPS.
		status.onActivityResult(EnableGPS.REQUEST_CHECK_SETTINGS, android.app.Activity.RESULT_CANCELED, null);

		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		settle();
		// Once GPS is switched on, the screen waits for a fix and offers to improve accuracy.
		assertTrue(Host.text(status).contains("Looking for GPS location...\nImprove GPS Accuracy"));
		status.findViewById(R.id.btnGPSSettings).performClick();
		settle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(status).getNextStartedActivityForResult().intent.getAction());

		// Tapping the accuracy box shows its explanation.
		status.findViewById(R.id.accuracyBox).performClick();
		settle();
		assertTrue(Host.text(status).contains("Accuracy\nEstimated maximum deviation from the real location in metres. Lower is better."));
	}

	private static List<Backend.Point> points() {
		return Host.backend.points("alice");
	}

	private SharedPreferences.Editor settings() {
		return PreferenceManager.getDefaultSharedPreferences(app).edit();
	}

	private void open() throws Exception {
		Host.signIn("alice");
		// su is stored before the splash screen starts, so the status screen sees it on first
		// build.
		settings().putString("su", "1").commit();
		Robolectric.buildActivity(SplashActivity.class).setup();
		status = (StatusActivity) Host.next();
	}

	private void startStop() throws Exception {
		shadowOf(status).clickMenuItem(R.id.menuitem_startstop);
		settle();
	}

	/** A fix at lat/13.4 one second after the last one; the host delivers it as the GPS provider. */
	private void fix(double lat, int accuracy) throws Exception {
		time += 1000;
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(13.4);
		location.setAccuracy(accuracy);
		location.setAltitude(35);
		location.setTime(time);
		location.setElapsedRealtimeNanos(elapsed += 1000000000L); // the host rejects faster fixes
		shadowOf(lm).simulateLocation(location);
		settle();
	}

	/** Six GPS satellites, all used in the fix. */
	private void satellites() throws Exception {
		GnssStatus.Builder builder = new GnssStatus.Builder();
		for (int i = 1; i <= 6; i++) builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 20, i * 60, false, true, true, false, 0, false, 0);
		shadowOf(lm).simulateGnssStatus(builder.build());
		settle();
	}

	/** The device's connection changes to the given type (-1: none). */
	private void connect(int type) throws Exception {
		// A negative type means no active network; any other type is reported connected, and the
		// broadcast makes the service notice the change.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		settle();
	}

	/** Lets the service's uploads and WiFi check (own threads) finish and their answers arrive. */
	private static void settle() throws Exception {
		Field posting = field(GPSService.class, "postingData");
		Field checking = field(Class.forName("com.aldevex.myworld.service.ServiceBroadcastReceiver"), "wifiChecking");
		// Stops after three rounds in a row with both flags clear, or after 250 rounds of 20 ms,
		// about five seconds.
		for (int i = 0, quiet = 0; i < 250 && quiet < 3; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
			quiet = posting.getBoolean(null) || checking.getBoolean(null) ? 0 : quiet + 1;
		}
		ShadowLooper.idleMainLooper();
	}

	private static Field field(Class<?> owner, String name) throws Exception {
		// Private static fields are read through reflection, so the access check must be turned
		// off.
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
