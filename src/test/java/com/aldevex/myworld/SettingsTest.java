/*
 * Drives the settings screens as a user reaches them from the status menu. It checks their rows,
 * summaries, warning icons and dialogs, and checks that choices reach the GPSService statics and
 * the WiFi list. settings() goes through SplashActivity and StatusActivity, and open() picks up
 * each started activity after running the host's services. The row helpers click, row, sum, warned
 * and longPress work on the PreferenceActivity list view. The WiFi tests fake the current
 * connection with the ConnectivityManager and WifiManager shadows and probe the pause by
 * broadcasting GET_NET_STATUS to the service.
 */
package com.aldevex.myworld;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.ConfigurationInfo;
import android.location.*;
import android.net.*;
import android.net.wifi.*;
import android.os.SystemClock;
import android.preference.*;
import android.provider.Settings;
import android.view.*;
import android.widget.*;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.aldevex.myworld.preferences.*;
import com.aldevex.myworld.service.GPSService;
import com.aldevex.myworld.util.*;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

/** Issue 8: the settings screens, the rules behind their rows, and the WiFi pause they set in the service. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {
	/**
	 * BSSID is used both as the key in WiFi.map and as the faked connection's BSSID, so a listed
	 * network and the current one match.
	 */
	private static final String BSSID = "00:11:22:33:44:55";
	private Application app;
	private SharedPreferences sp;
	/**
	 * Set by settings(), so a test can restart the status screen after the settings screens close.
	 */
	private ActivityController<StatusActivity> status;

	@Before public void setUp() throws Exception {
		Host.start();
		app = RuntimeEnvironment.getApplication();
		sp = PreferenceManager.getDefaultSharedPreferences(app);
		Host.signIn("tester");
		// su is stored before any screen starts, so the screens read it on their first build.
		sp.edit().putString("su", "1").commit();
	}

	@After public void tearDown() { Host.stop(); }

	@Test
	public void screensOpenWithRowsShortcutsAndReportOnClose() throws Exception {
		ActivityController<Preferences> settings = settings();
		Preferences p = shot(settings.get(), "");
		rows(p, "te btnGPSSettings lf nm nr nw fm kf su mr btnMapSettings btnLogout");
		// Clicking a navigation row starts another activity, which open() then builds from the
		// started intent.
		click(p, "btnTrackAdvanced");
		rows(shot(open(AdvancedPreferences.class).get(), ""), "pf uf ma mm og ob");
		click(p, "btnWifiSettings");
		WiFiPreferences w = shot(open(WiFiPreferences.class).get(), "");
		// The WiFi screen's help menu item opens a dialog titled WiFi Pause.
		shadowOf(w).clickMenuItem(R.id.menuitem_help);
		assertEquals("WiFi Pause", dialog().getTitleView().getText().toString());
		click(p, "btnMapSettings");
		rows(shot(open(MapPreferences.class).get(), ""), "mt du");
		click(p, "btnGPSSettings");
		// These rows open system settings through intents started on the application.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		click(p, "btnRoamSettings");
		assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

		// Closing the settings screen sends a report event to the backend asynchronously; the loop
		// polls for it every 50 ms, up to about 5 seconds.
		p.finish();
		settings.pause().stop().destroy();
		String event = "tester: Preferences Modified";
		for (int i = 0; i < 100 && !Host.backend.events().contains(event); i++) Thread.sleep(50);
		assertTrue(Host.backend.events().contains(event));
	}

	@Test
	public void summariesAndIconsFollowDeviceStateAndChoicesReachService() throws Exception {
		ActivityController<Preferences> settings = settings();
		Preferences p = settings.get();
		// te starts tracking, and the row's summary and icon follow the service state.
		click(p, "te");
		assertEquals("Tracking is active.", sum(p, "te"));
		assertFalse(warned(p, "te"));
		assertTrue(GPSService.tracking_enabled);
		// Switching off the GPS provider after start must turn both te and btnGPSSettings into
		// warnings once the looper runs.
		shadowOf(GPSService.lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ShadowLooper.idleMainLooper();
		assertEquals("Tracking impossible;\nSee 'Device GPS Setting'", sum(p, "te"));
		assertEquals("App can not use GPS!", sum(p, "btnGPSSettings"));
		assertTrue(warned(p, "te") && warned(p, "btnGPSSettings"));

		click(p, "nr");
		assertEquals("Change 'Device Roaming Setting'", sum(p, "nr"));
		assertTrue(warned(p, "nr"));
		// With mobile data off, the roaming warning is gone but WiFi still allows connections, so
		// no all-disallowed notice appears and MAY_CONNECT stays true.
		click(p, "nm");
		assertEquals("App will not use the Mobile Network.", sum(p, "nm"));
		assertFalse(warned(p, "nr") || Host.text(p).contains("All internet connections are disallowed!"));
		assertTrue(GPSService.MAY_CONNECT);
		// Turning off WiFi as well leaves no way to connect, which the screen reports on top.
		click(p, "nw");
		assertTrue(Host.text(p).contains("All internet connections are disallowed!"));
		assertTrue(warned(p, "nm") && warned(p, "nw"));
		p.finish();
		settings.pause().stop().destroy();
		ShadowLooper.idleMainLooper();
		// MAY_CONNECT becomes false only after the settings screen is destroyed and the looper
		// runs.
		assertFalse(GPSService.MAY_CONNECT);
	}

	@Test
	public void withoutMapSupportBehaviourAndMapGroupsAreGone() {
		// With this reqGlEsVersion the device does not qualify for map support, so the su row and
		// the map settings row are left out.
		ConfigurationInfo gl = new ConfigurationInfo();
		gl.reqGlEsVersion = 0x10000;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
		Preferences p = Robolectric.buildActivity(Preferences.class).setup().get();
		assertNull(p.findPreference("su"));
		assertNull(p.findPreference("btnMapSettings"));
	}

	@Test
	public void pollingEveryTenSecondsDisablesUpdateFrequencyAndRunsTimed() throws Exception {
		ActivityController<Preferences> settings = settings();
		click(settings.get(), "btnTrackAdvanced");
		AdvancedPreferences a = open(AdvancedPreferences.class).get();
		click(a, "pf");
		// Seek positions are not seconds: progress 7 shows every 5 seconds and progress 9 shows
		// every 10 seconds.
		assertEquals("Every 5 seconds.", seek(dialog(), 7));
		assertEquals("Every 10 seconds.", seek(dialog(), 9));
		yes();
		assertEquals("Every 10 seconds. Much lower track quality compared to 'Every second' default.", sum(a, "pf"));
		// At 10-second polling the uf row is disabled.
		assertFalse(a.findPreference("uf").isEnabled());

		// After tracking starts and two fixes arrive two seconds apart, the service has scheduled
		// a timed next location.
		click(settings.get(), "te");
		fix();
		fix();
		assertTrue(GPSService.nextLocationAlarm > 0);
	}

	@Test
	public void accuracyTopIsUnlimitedLongPressResetsAndKeepAliveGatesButtons() throws Exception {
		AdvancedPreferences a = Robolectric.buildActivity(AdvancedPreferences.class).setup().get();
		click(a, "ma");
		// The top of the accuracy bar, progress 2990, means unlimited, which gets a warning icon
		// once confirmed.
		assertEquals("Unlimited.", seek(dialog(), 2990));
		yes();
		assertEquals("Unlimited. Not recommended.", sum(a, "ma"));
		assertTrue(warned(a, "ma"));

		// A long press on the changed ma row is handled and offers a reset to the default.
		assertTrue(longPress(a, "ma"));
		assertEquals("Reset to default value?", dialog().getContentView().getText().toString());
		yes();
		assertEquals("140 metres. Default, recommended.", sum(a, "ma"));
		// After the reset ma shows 140 metres without a warning, and a long press on og is not
		// handled.
		assertFalse(warned(a, "ma") || longPress(a, "og"));

		// Toggling og disables the ob row and marks og with a warning.
		click(a, "og");
		assertFalse(a.findPreference("ob").isEnabled());
		assertTrue(warned(a, "og"));
	}

	@Test
	public void addingCurrentWifiPausesTrackingThereAndStatusSaysSo() throws Exception {
		// The device is put on WiFi Home before any screen starts, so the WiFi screen lists it as
		// the current network.
		wifi("Home", BSSID);
		ActivityController<Preferences> settings = settings();
		click(settings.get(), "te");
		click(settings.get(), "btnWifiSettings");
		ActivityController<WiFiPreferences> wifi = open(WiFiPreferences.class);
		// The current network appears as a row titled by its SSID.
		assertTrue(click(wifi.get(), "Home"));
		MaterialDialog d = dialog();
		assertEquals("Add to list", d.getItems().get(0).toString());
		// The list dialog's first item is selected directly through its item callback.
		d.onItemSelected(d, new View(app), 0, d.getItems().get(0), false);
		ShadowLooper.idleMainLooper();
		assertEquals("Home", WiFi.map.get(BSSID));
		assertTrue(GPSService.wifi_pause);
		shot(wifi.get(), "-added");

		wifi.pause().stop().destroy();
		settings.get().finish();
		settings.pause().stop().destroy();
		// Restarting the status screen after the settings screens close makes it show the new
		// pause state.
		status.restart().resume();
		ShadowLooper.idleMainLooper();
		assertTrue(Host.text(status.get()).contains("Tracking is paused while connected to WiFi network \"Home\"."));
	}

	@Test
	public void wifiListSavesSortedLoadsAndDecidesPause() throws Exception {
		WiFi.map.put("b2", "Work");
		WiFi.map.put(BSSID, "Home");
		WiFi.save(sp);
		WiFi.map.clear();
		WiFi.load(sp);
		// After a save and load, the map's toString lists BSSID before b2: the keys come back in
		// sorted order.
		assertEquals("{" + BSSID + "=Home, b2=Work}", WiFi.map.toString());

		// Tracking is stored as on before the splash screen starts the service, so the service
		// begins tracking.
		sp.edit().putBoolean("te", true).commit();
		// Cafe is not in the list, so connecting to it does not pause.
		wifi("Cafe", "66:77:88:99:aa:bb");
		Robolectric.buildActivity(SplashActivity.class).setup();
		Host.runServices();
		assertTrue(GPSService.tracking_enabled && !GPSService.wifi_pause);
		WiFiPreferences w = Robolectric.buildActivity(WiFiPreferences.class).setup().get();
		// Clicking ws pauses tracking even on the unlisted Cafe; the second click switches it back
		// before the next case.
		click(w, "ws");
		assertTrue(GPSService.wifi_pause);
		click(w, "ws");
		wifi("Home", BSSID);
		// Home is listed, yet a mayWiFiPauseTime one minute ahead of elapsedRealtime blocks the
		// pause; at 0 the pause applies.
		WiFi.mayWiFiPauseTime = SystemClock.elapsedRealtime() + 60000;
		assertFalse(netStatusPaused());
		WiFi.mayWiFiPauseTime = 0;
		assertTrue(netStatusPaused());
	}

	@Test
	public void wifiLockIsHeldOnlyWhilePaused() throws Exception {
		WiFi.map.put(BSSID, "Home");
		sp.edit().putBoolean("te", true).commit();
		wifi("Home", BSSID);
		Robolectric.buildActivity(SplashActivity.class).setup();
		Host.runServices();
		// lock is a private static field of WiFi, read through reflection.
		java.lang.reflect.Field lock = WiFi.class.getDeclaredField("lock");
		lock.setAccessible(true);
		assertTrue(GPSService.wifi_pause && ((WifiManager.WifiLock) lock.get(null)).isHeld());
		// Dropping the active network ends the pause and must also release the lock.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(netStatusPaused() || ((WifiManager.WifiLock) lock.get(null)).isHeld());
	}

	private static void rows(PreferenceActivity a, String keys) {
		// The key doubles as the assertion message, so a failure names the missing row.
		for (String key : keys.split(" ")) assertNotNull(key, a.findPreference(key));
	}

	private boolean netStatusPaused() {
		// The service recomputes its network state on this broadcast; wifi_pause is read after the
		// looper has run.
		app.sendBroadcast(new Intent("com.aldevex.myworld.GPSService.action.GET_NET_STATUS"));
		ShadowLooper.idleMainLooper();
		return GPSService.wifi_pause;
	}

	/** The status screen, then the settings screen from its menu. */
	private ActivityController<Preferences> settings() throws Exception {
		// The splash screen starts the service and then the status screen. Its settings menu item
		// starts Preferences, and pausing and stopping status mirrors it going to the background.
		Robolectric.buildActivity(SplashActivity.class).setup();
		status = open(StatusActivity.class);
		shadowOf(status.get()).clickMenuItem(R.id.menuitem_settings);
		status.pause().stop();
		return open(Preferences.class);
	}

	private <T extends Activity> ActivityController<T> open(Class<T> cls) throws Exception {
		Intent intent = null;
		// Up to 100 rounds of running host services and waiting 50 ms, until some activity has
		// been started on the application.
		for (int i = 0; i < 100 && intent == null; i++) {
			Host.runServices();
			if ((intent = shadowOf(app).getNextStartedActivity()) == null) Thread.sleep(50);
		}
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// The activity is built from the started intent, so it gets the same extras the app
		// passed.
		return Robolectric.buildActivity(cls, intent).setup();
	}

	private void wifi(String ssid, String bssid) {
		// Both the active network, connected WiFi, and the WiFi connection info are faked, because
		// the app reads the SSID and BSSID from the latter.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID(bssid);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/** A GPS fix two seconds after the last one. */
	private static void fix() {
		// Advancing the main looper's clock two seconds first is what makes this fix two seconds
		// after the previous one.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(GPSService.lm).simulateLocation(l);
		ShadowLooper.idleMainLooper();
	}

	/** Clicks the enabled row with this key or title; false when there is none. */
	private static boolean click(PreferenceActivity a, String keyOrTitle) {
		int i = row(a, keyOrTitle);
		// When no row matches, nothing is clicked but the looper still runs, and false is
		// returned.
		if (i >= 0) a.getListView().performItemClick(null, i, i);
		ShadowLooper.idleMainLooper();
		return i >= 0;
	}

	private static int row(PreferenceActivity a, String keyOrTitle) {
		for (int i = 0; i < a.getListView().getCount(); i++) {
			Preference p = (Preference) a.getListView().getItemAtPosition(i);
			// Only enabled rows match, so a disabled row counts as absent; a row matches by title
			// or by key.
			if (p.isEnabled() && (Objects.equals(keyOrTitle, p.getTitle()) || keyOrTitle != null && keyOrTitle.equals(p.getKey()))) return i;
		}
		return -1;
	}

	private static boolean longPress(PreferenceActivity a, String key) {
		int i = row(a, key);
		// The list's long-click listener is called directly, so the result is whether the screen
		// handled it.
		return a.getListView().getOnItemLongClickListener().onItemLongClick(a.getListView(), null, i, i);
	}

	private static String sum(PreferenceActivity a, String key) {
		return a.findPreference(key).getSummary().toString();
	}

	private static void yes() {
		dialog().getActionButton(DialogAction.POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static boolean warned(PreferenceActivity a, String key) {
		// A row counts as warned when its preferenceIcon view has a drawable; the row view is
		// built fresh for the check.
		return ((ImageView) a.findPreference(key).getView(null, a.getListView()).findViewById(R.id.preferenceIcon)).getDrawable() != null;
	}

	private static MaterialDialog dialog() {
		return (MaterialDialog) ShadowDialog.getLatestDialog();
	}

	/** Moves the dialog's seek bar; gives the value text it then shows. */
	private static String seek(MaterialDialog d, int progress) {
		// The custom view's child 1 is the value text and child 2 is the seek bar; setting
		// progress updates the text at once.
		ViewGroup view = (ViewGroup) d.getCustomView();
		((SeekBar) view.getChildAt(2)).setProgress(progress);
		return ((TextView) view.getChildAt(1)).getText().toString();
	}

	private static <T extends Activity> T shot(T activity, String suffix) throws Exception {
		// Screenshots go under target/settings, named after the activity class plus the suffix.
		Host.screenshot(activity, new File("target/settings/" + activity.getClass().getSimpleName() + suffix + ".png"));
		return activity;
	}
}
