/*
 * Sets up each test's world: start puts the app's static state back to that of a new process,
 * starts Backend and points http.proxyHost/Port at it, grants location permissions and enables the
 * GPS provider. signIn registers an account through the app's own request, and runServices and
 * next do the system's job of creating the services and activities the app asked for. A test calls
 * start, then signIn (which reads backend's events), and stop at the end. The static backend and
 * services map are shared by these calls.
 */
package com.aldevex.myworld;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.compat.Compatibility;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevex.myworld.network.PostRequest;
import com.aldevex.myworld.service.GPSService;
import com.aldevex.myworld.service.GpsStatusListener;
import com.aldevex.myworld.util.Constants;
import com.aldevex.myworld.util.EnableGPS;
import com.aldevex.myworld.util.Login;
import com.aldevex.myworld.util.WiFi;
import com.squareup.okhttp.Request;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import backend.Backend;

/**
 * The host's part for the tests and the start example: it runs the backend stand-in behind an HTTP
 * proxy setting, gives the device a GPS provider, creates the services and activities the app starts
 * and shows what a screen holds.
 */
final class Host {
	/**
	 * The change id that start disables through the compatibility overrides and stop clears again.
	 */
	private static final long CALLBACK_ON_CLEAR_CHANGE = 119147584L;
	/**
	 * Set by start; signIn's wait and stop read it, and stop allows for null in case start never
	 * got this far.
	 */
	static Backend backend;
	/**
	 * Maps a class name to its one created service; later start intents for that class are
	 * dropped, and stop destroys every entry.
	 */
	private static final Map<String, Service> services = new HashMap<>();

	/** Starts the backend stand-in; the app reaches it through the http.proxy settings. */
	static Backend start() throws Exception {
		// A new app process: nothing of an earlier test's session or tracking state.
		Login.idkey = "";
		// Static fields outlive a test in the same JVM, so each one a test can change is reset
		// here.
		GPSService.lm = null;
		GPSService.tracking_enabled = GPSService.wifi_pause = GPSService.MAY_CONNECT = false;
		GPSService.CONNECTION_MODE = GPSService.locationCacheSize = GPSService.lastTime = GPSService.lastGeoTagTime = GPSService.geotagLocTime = GPSService.gpsBugOffset = GpsStatusListener.gps_used = 0;
		GPSService.lastLat = GPSService.lastLng = 0;
		WiFi.map.clear();
		WiFi.mayWiFiPauseTime = 0;
		EnableGPS.clean();
		// HandlerB and the fields below are not accessible from here, so they are reached by name
		// and reflection.
		Class<?> handler = Class.forName("com.aldevex.myworld.service.HandlerB");
		((StringBuilder) field(handler, "locationCache").get(null)).setLength(0);
		field(handler, "notMovingCount").set(null, 0);
		field(GPSService.class, "postingData").set(null, false);
		field(GpsStatusListener.class, "status").set(null, null);
		((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear(); // its roots are the last test's folders
		services.clear();
		// As on the app's target SDK 22, clearing the settings calls no listener (the host turns that
		// SDK 30 change on whatever the target).
		Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.<Long>emptySet(), Collections.singleton(CALLBACK_ON_CLEAR_CHANGE)));
		backend = Backend.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		// The port is known only once the backend has started, so the proxy is set after it.
		System.setProperty("http.proxyPort", Integer.toString(backend.port()));
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// Location permissions and an enabled GPS provider come before any screen asks for them.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		return backend;
	}

	private static Field field(Class<?> owner, String name) throws Exception {
		// getDeclaredField finds only fields declared on owner itself, and throws if the field is
		// missing.
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Registers the account at the stand-in with the app's own request and keeps it as a login does. */
	static void signIn(String user) {
		Context context = RuntimeEnvironment.getApplication();
		// True until the "wl" preference has been set true.
		boolean first = !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("wl", false);
		Login.idkey = "";
		Login.handleLoginResponse(context, PostRequest.post(new Request.Builder().url(Constants.LOCOF_REG_URL)
				.post(Login.getBasicPostData(context).add("u", user).add("p", "secret1").add("e", user + "@mail.example").build()).build()));
		// The first login's call-home runs in the background: let it finish before another account signs in.
		for (int i = 0; first && i < 100 && !backend.events().contains(user + ": First Login"); i++) LockSupport.parkNanos(50000000L);
	}

	static void stop() {
		// Clears the override set in start before the services are destroyed and the backend
		// stops.
		Compatibility.clearOverrides();
		for (Service s : services.values()) s.onDestroy();
		if (backend != null) backend.stop();
	}

	/** Creates each service the app asked for, once, and hands it the start intent. */
	static void runServices() throws Exception {
		Intent intent;
		// Drains every queued start request, including any that a service started while this loop
		// ran.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (!services.containsKey(name)) {
				@SuppressWarnings("unchecked")
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
				// Each service is created and then gets one start command with flags 0 and start
				// id 1.
				services.put(name, Robolectric.buildService(cls, intent).create().startCommand(0, 1).get());
			}
		}
		// Lets work the services posted to the main looper run before the caller continues.
		ShadowLooper.idleMainLooper();
	}

	/** Shows the next activity the app started (waiting up to twenty seconds for it), or null. */
	static Activity next() throws Exception {
		// 400 rounds of 50 ms make the twenty seconds; services run on every round because an
		// activity may be started only after a service has done its work.
		for (int i = 0; i < 400; i++) {
			runServices();
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (intent != null) {
				@SuppressWarnings("unchecked")
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
				Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
				// The new activity may start services of its own, so they are run before it is
				// returned.
				runServices();
				return activity;
			}
			Thread.sleep(50);
		}
		return null;
	}

	/** Runs the main looper until check gives a value (waiting up to twenty seconds), and returns it. */
	static <T> T waitFor(Callable<T> check) throws Exception {
		for (int i = 0; i < 400; i++) {
			ShadowLooper.idleMainLooper();
			T value = check.call();
			if (value != null) return value;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** The text of every shown TextView (buttons included), one per line. */
	static String text(Activity activity) {
		StringBuilder out = new StringBuilder();
		collect(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// A view that is not shown prunes its whole subtree; the remaining text comes out depth
		// first, in child order.
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
		}
	}

	/** Writes the activity's window as a 720x1280 PNG. */
	static void screenshot(Activity activity, File png) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The root is measured and laid out at exactly 720x1280 before drawing, whatever size it
		// had before.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// png must have a parent directory, and any missing one is created.
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
