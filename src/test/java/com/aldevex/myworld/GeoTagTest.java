/*
 * Runs geo-tag submission end to end under Robolectric: each test starts a fresh Host backend,
 * signs an account in, reaches the status screen through the splash, starts tracking from the
 * menu, feeds a GPS fix and submits a message, optionally with a photo, from the geo-tag screen.
 * Camera, media scanner and network are simulated by a resolve entry for the capture intent, the
 * MediaScanner provider and shadowed connectivity. Uploads finish on another thread, so awaitTags
 * polls the backend's stored tags and GPSService's static pending counters until they agree.
 * startTracking must come before fix, because fix needs GPSService.lm, which Host.start resets to
 * null.
 */
package com.aldevex.myworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.aldevex.myworld.service.GPSService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Issue 5: geo-tags with message and photo, from the status screen and the tracking notification to the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GeoTagTest {
	/**
	 * The Backend returned by Host.start; tests read the tags it stored for the signed-in account.
	 */
	private Backend backend;
	/**
	 * The first activity the splash leads to; menu clicks, broadcasts and the pending-tag views
	 * are reached through it.
	 */
	private Activity status;

	@Before public void setUp() throws Exception {
		// Must run first: it resets the app's static state from earlier tests and sets the HTTP
		// proxy that every later request uses.
		backend = Host.start();
		// The host's camera app: a system app that takes ACTION_IMAGE_CAPTURE.
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.name = "Camera";
		camera.activityInfo.applicationInfo = new ApplicationInfo();
		// One chained assignment gives the activity and its application the same package name.
		camera.activityInfo.applicationInfo.packageName = camera.activityInfo.packageName = "camera.example";
		camera.activityInfo.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		// Registered under MediaStore.AUTHORITY, so the app's calls to the media store authority
		// reach MediaScanner.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		// Signing in before the splash is built gives the splash a session.
		Host.signIn("gina");
		Robolectric.buildActivity(SplashActivity.class).setup();
		status = Host.next();
	}

	/**
	 * Destroys the services Host created and stops the backend, so nothing carries over into the
	 * next test.
	 */
	@After public void tearDown() { Host.stop(); }

	@Test
	public void textTagFromMenuReachesBackendWithTheFix() throws Exception {
		startTracking();
		fix(48.1372, 11.5754);
		Activity geotag = openFromMenu();
		((EditText) geotag.findViewById(R.id.flagText)).setText("Lunch at the park");
		geotag.findViewById(R.id.btnSubmit).performClick();
		assertTrue(geotag.isFinishing());
		awaitNoPendingTags();
		Backend.GeoTag tag = backend.geotags("gina").get(0);
		assertEquals("Lunch at the park", tag.text());
		assertEquals(48.1372, tag.lat(), 1e-6);
		assertEquals(11.5754, tag.lng(), 1e-6);
		// The 8 is the accuracy that fix always sets.
		assertEquals(8, tag.accuracy());
		// No image, because no capture was made.
		assertNull(tag.image());
	}

	@Test
	public void photoTagFromNotificationPreviewsRotatesSavesAndUploads() throws Exception {
		// Committed before tracking starts; with fm set, this test expects the full 1600-wide
		// image to reach the backend.
		prefs().putBoolean("fm", true).commit();
		startTracking();
		fix(48.2082, 16.3738);
		// Takes the PendingIntent behind the second action of notification 2 and unwraps its
		// Intent, so the screen opens exactly as that action would open it.
		Intent photo = shadowOf(shadowOf((NotificationManager) status.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2).actions[1].actionIntent).getSavedIntent();
		Activity geotag = Robolectric.buildActivity(GeoTagActivity.class, photo).setup().get();
		// No btnImage click comes first: opened from this action, the screen has already asked for
		// a capture, which camera consumes.
		camera(geotag, 1600, 1200);
		assertEquals(View.VISIBLE, geotag.findViewById(R.id.flagImageHolder).getVisibility());
		Button reset = (Button) geotag.findViewById(R.id.btnReset), save = (Button) geotag.findViewById(R.id.btnSave);
		// Reset stays disabled until a rotation changes the preview.
		assertFalse(reset.isEnabled());
		geotag.findViewById(R.id.btnRotate).performClick();
		assertTrue(reset.isEnabled());
		save.performClick();
		assertEquals("Saved", save.getText().toString());
		// After one save the button reads "Saved" and disables itself, so exactly one album folder
		// holding one file is expected.
		assertFalse(save.isEnabled());
		File[] albums = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
		assertEquals(1, albums.length);
		assertEquals(1, albums[0].list().length);

		// Starts at -1 so that a missing progress broadcast fails the check against 100.
		final AtomicInteger progress = new AtomicInteger(-1);
		LocalBroadcastManager.getInstance(status).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps the highest EXTRA seen, so a late lower value cannot pull the result below
				// 100.
				progress.set(Math.max(progress.get(), intent.getIntExtra("EXTRA", -1)));
			}
		}, new IntentFilter("com.aldevex.myworld.GPSService.action.FLAG_STATUS"));
		((EditText) geotag.findViewById(R.id.flagText)).setText("View from the tower");
		geotag.findViewById(R.id.btnSubmit).performClick();
		awaitNoPendingTags();
		Backend.GeoTag tag = backend.geotags("gina").get(0);
		assertEquals("View from the tower", tag.text());
		// One rotate click shows up as orientation 90, while the uploaded pixels keep their 1600
		// width.
		assertEquals(90, tag.orientation());
		assertEquals(1600, imageWidth());
		assertEquals(100, progress.get());
	}

	@Test
	public void aTagIsStoredWhenTheServiceHasNoDatabaseYet() throws Exception {
		startTracking();
		fix(53.5511, 9.9937);
		Activity geotag = openFromMenu();
		GPSService.db = null; // as when this screen comes back in a new process before the service
		((EditText) geotag.findViewById(R.id.flagText)).setText("At the harbour");
		// Even without the service's database, the submit must still store and upload the tag.
		geotag.findViewById(R.id.btnSubmit).performClick();
		assertTrue(geotag.isFinishing());
		awaitNoPendingTags();
		assertEquals("At the harbour", backend.geotags("gina").get(0).text());
	}

	@Test
	public void tooShortMessageIsRefusedAndNothingIsStored() throws Exception {
		startTracking();
		fix(47.3769, 8.5417);
		Activity geotag = openFromMenu();
		((EditText) geotag.findViewById(R.id.flagText)).setText("ab");
		geotag.findViewById(R.id.btnSubmit).performClick();
		// A refused message keeps the screen open.
		assertFalse(geotag.isFinishing());
		assertTrue(Host.text(geotag).contains("The message is too short."));
		// A zero count of saved tags shows that nothing was queued for upload.
		assertEquals(0, GPSService.savedGeoTags);
	}

	@Test
	public void geoTaggingIsRefusedWithoutTrackingOrFix() throws Exception {
		// The return value is ignored here; the refusal shows only as a toast.
		openFromMenu();
		assertEquals("Geo-tagging is not available while tracking is disabled.", ShadowToast.getTextOfLatestToast());
		startTracking();
		// With tracking on but no fix yet, the menu starts no activity, so openFromMenu returns
		// null.
		assertNull(openFromMenu());
		assertEquals("Geo-tagging will be available as soon as your location can be determined by GPS.", ShadowToast.getTextOfLatestToast());
		// From the notification the screen closes without opening the status screen.
		Activity geotag = Robolectric.buildActivity(GeoTagActivity.class, new Intent().putExtra("startfrom", "notification")).setup().get();
		assertTrue(geotag.isFinishing());
		// Nothing was started, not even the status screen.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
	}

	@Test
	public void largeImageIsKeptForWifiWhenMobileUploadIsOff() throws Exception {
		// kf is set, and no Wi-Fi network is active yet.
		prefs().putBoolean("kf", true).commit();
		startTracking();
		fix(52.5200, 13.4050);
		Activity geotag = openFromMenu();
		geotag.findViewById(R.id.btnImage).performClick();
		camera(geotag, 1600, 1200);
		// Right after the capture the button already reads "Saved", without a click.
		assertEquals("Saved", ((Button) geotag.findViewById(R.id.btnSave)).getText().toString());
		((EditText) geotag.findViewById(R.id.flagText)).setText("Brandenburg Gate");
		geotag.findViewById(R.id.btnSubmit).performClick();
		// One tag at the backend, no pending text and one pending image: the backend has the
		// 320-wide copy while the full image waits.
		awaitTags(1, 0, 1);
		assertEquals(320, imageWidth());
		// The status screen reports the waiting image with the "WiFi: 1" label.
		assertEquals("WiFi: 1", ((TextView) status.findViewById(R.id.fillSavedGeoTags)).getText().toString().trim());

		shadowOf((ConnectivityManager) status.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Once Wi-Fi is active, the connectivity broadcast triggers the pending upload, which
		// replaces the image at the backend with the 1600-wide original.
		status.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		awaitNoPendingTags();
		assertEquals(1600, imageWidth());
	}

	@Test
	public void missingSmallImageIsSkippedForTheLargeOne() throws Exception {
		prefs().putBoolean("fm", true).commit();
		startTracking();
		fix(41.9028, 12.4964);
		Activity geotag = openFromMenu();
		geotag.findViewById(R.id.btnImage).performClick();
		// A photo within the small bounds gets no small copy.
		camera(geotag, 300, 200);
		((EditText) geotag.findViewById(R.id.flagText)).setText("Fountain");
		geotag.findViewById(R.id.btnSubmit).performClick();
		awaitNoPendingTags();
		// A photo that needs no small copy is sent at its own 300-pixel width.
		assertEquals(300, imageWidth());
	}

	private int imageWidth() throws Exception {
		// Reads only the first stored tag, so callers expect exactly one; ImageIO decodes the
		// bytes the backend received.
		return ImageIO.read(new ByteArrayInputStream(backend.geotags("gina").get(0).imageBytes())).getWidth();
	}

	/** The host's media scanner, asked for the camera's output file: an app's private file keeps its file URI. */
	public static class MediaScanner extends ContentProvider {
		@Override public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}
		/**
		 * Returning true lets the provider load; the remaining operations do nothing and return
		 * null or 0.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** The host's camera: writes a JPEG to the requested output, which the app grants it, and returns OK. */
	private void camera(Activity geotag, int width, int height) throws Exception {
		// Takes the pending capture request off the queue, so each call uses up one request; with
		// none pending, the .intent access throws.
		Intent capture = shadowOf(geotag).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The output must be a content URI; the JPEG is written through the app's resolver, which
		// the app has to grant for writing.
		assertEquals("content", output.getScheme()); // the photo file stays private to the app
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(40, 120, 200));
		try (OutputStream out = geotag.getContentResolver().openOutputStream(output)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The result carries no data, so the app must read the photo from the output URI it
		// passed.
		shadowOf(geotag).receiveResult(capture, Activity.RESULT_OK, null);
	}

	private void startTracking() {
		// The click posts its work, so the main looper is idled before the static flag is checked.
		shadowOf(status).clickMenuItem(R.id.menuitem_startstop);
		ShadowLooper.idleMainLooper();
		assertTrue(GPSService.tracking_enabled);
	}

	private void fix(double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		// Every fix has accuracy 8, and its wall-clock and elapsed-realtime stamps are both set to
		// now.
		location.setAccuracy(8);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// GPSService.lm is null until the service has run, which is why tracking has to be started
		// before this call.
		shadowOf(GPSService.lm).simulateLocation(location);
		ShadowLooper.idleMainLooper();
	}

	private Activity openFromMenu() throws Exception {
		shadowOf(status).clickMenuItem(R.id.menuitem_geotag);
		ShadowLooper.idleMainLooper();
		// Peeks rather than pops, so Host.next can take the same intent; when the menu started
		// nothing this returns null right away instead of letting Host.next wait twenty seconds.
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null ? null : Host.next();
	}

	private SharedPreferences.Editor prefs() {
		// Callers must commit the returned editor for the value to be stored.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}

	private void awaitNoPendingTags() throws Exception {
		awaitTags(1, 0, 0);
		// Besides the counts, the status screen must hide its saved-tags container once nothing is
		// pending.
		assertEquals(View.GONE, status.findViewById(R.id.savedGeoTagsContainer).getVisibility());
	}

	/** Waits for the upload thread until the backend and the service's counts match. */
	private void awaitTags(int atBackend, int texts, int images) throws Exception {
		// Polls at most 200 times at 50 ms, about ten seconds, idling the main looper each round
		// so posted updates to the counters run.
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			if (backend.geotags("gina").size() == atBackend && GPSService.savedGeoTags == texts && GPSService.savedGeoTagImages == images) break;
			Thread.sleep(50);
		}
		// After a match or a timeout, one more short wait and idle lets late work settle; the
		// asserts then fail with the real counts on a timeout.
		Thread.sleep(100);
		ShadowLooper.idleMainLooper();
		assertEquals(atBackend, backend.geotags("gina").size());
		assertEquals(texts, GPSService.savedGeoTags);
		assertEquals(images, GPSService.savedGeoTagImages);
	}
}
