/*
 * Checks the map screen against tracks posted directly to Backend: each test signs in, uploads
 * location blocks in the app's upload format, opens the map through the splash or the status menu
 * and reads the GoogleMap through MapContents (polylines, markers, tiles). As the tests' own
 * comments show, the first entry carries an absolute time and each later entry ends with the
 * seconds since the one before (2400 is 40 minutes). Times are counted back from now, taken once
 * per test. loaded waits until the distance field has text, which marks the map data as drawn,
 * before any assertion.
 */
package com.aldevex.myworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.aldevex.myworld.map.MapActivity;
import com.aldevex.myworld.network.PostRequest;
import com.aldevex.myworld.preferences.MapPreferences;
import com.aldevex.myworld.service.GPSService;
import com.aldevex.myworld.util.Constants;
import com.aldevex.myworld.util.Login;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapContents;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.TileProvider;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import backend.Backend;

/** The map screen (issue 6). */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
	private Backend backend;
	/**
	 * Seconds since the epoch, fixed when the test instance is created; the uploads count back
	 * from it.
	 */
	private final int now = (int) (System.currentTimeMillis() / 1000);

	@Before public void setUp() throws Exception { backend = Host.start(); }
	@After public void tearDown() { Host.stop(); }

	@Test
	public void trackedPlacesAndGeoTagShowOnTheMapOpenedFromStatus() throws Exception {
		Host.signIn("walker");
		// The track starts three hours before now.
		int t0 = now - 3 * 3600;
		// Three fixes at one place, 40 minutes still, three fixes 2 km north.
		upload("52.0/4.3/a/" + t0, "52.0003/4.3//30", "52.0006/4.3//30", "52.018/4.3//2400", "52.0183/4.3//30", "52.0186/4.3//30");
		// With su set to "1", the splash leads to the screen used here as the status screen rather
		// than to the map.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("su", "1").commit();
		Robolectric.buildActivity(SplashActivity.class).setup();
		Activity status = Host.next();
		// The tag is added straight to the service's database with a time 60 s after t0, at the
		// stop place, and the FLAG_SUBMIT broadcast uploads it.
		GPSService.db.addGeotag((t0 + 60) + "|52.0006/4.3/10/" + (t0 + 60) + "|Lunch in the park", null);
		status.sendBroadcast(new Intent("com.aldevex.myworld.GPSService.action.FLAG_SUBMIT"));
		Host.waitFor(new Callable<Boolean>() { public Boolean call() { return backend.geotags("walker").isEmpty() ? null : true; } });

		Login.idkey = ""; // no session: the Map item logs in first
		shadowOf(status).clickMenuItem(R.id.menuitem_map);
		GoogleMap map = loaded(Host.next());
		List<Polyline> track = MapContents.polylines(map);
		// The 2400 s gap splits the track into two segments of three fixes each; get(1).get(2) is
		// the last fix.
		assertEquals(2, track.size());
		assertEquals(new LatLng(52.0186, 4.3), track.get(1).getPoints().get(2));
		Marker stop = marker(map, "Stop-over 1");
		// The 2400 s stay shows as "40 minutes", placed at the last fix before the gap.
		assertEquals("40 minutes", stop.getSnippet());
		assertEquals(new LatLng(52.0006, 4.3), stop.getPosition());
		Marker tag = marker(map, "Lunch in the park");
		tag.showInfoWindow();
		assertEquals("Lunch in the park", ((TextView) MapContents.infoWindow(tag).findViewById(R.id.geotagText)).getText().toString());
	}

	@Test
	public void farHopsAndLongGapsBreakTheTrackAndStillTimesAreStopOvers() throws Exception {
		Host.signIn("walker");
		upload("52.0/4.3/a/" + (now - 7200), "52.0009/4.3//30", // 100 m
				"52.0129/4.3//30", // 1334 m in 30 s: new segment, no stop-over
				"52.0129/4.3//300", "52.0129/4.3001//300", // 10 minutes still: a stop-over within the segment
				"52.0138/4.3001//30", "52.0147/4.3001//1900", // 100 m after 31 min 40 s: new segment and stop-over
				"52.0151/4.3001//30");
		GoogleMap map = loaded(openMap());
		String sizes = "";
		for (Polyline line : MapContents.polylines(map)) sizes += line.getPoints().size();
		// Segment sizes in order: the first two fixes; the jump of 1334 m opens a second with the
		// three still fixes and the short hop after them (4); the 1900 s gap opens a third of two
		// (2), giving "242".
		assertEquals("242", sizes);
		assertEquals("10 minutes", marker(map, "Stop-over 1").getSnippet());
		// 1900 s is 31 minutes 40 seconds; a gap of that length is both a segment break and a
		// stop-over.
		assertEquals("31 minutes 40 seconds", marker(map, "Stop-over 2").getSnippet());
		assertNull(marker(map, "Stop-over 3"));
	}

	@Test
	public void turningTheDialMovesTheShownTimeWithinTheLoadedSpan() throws Exception {
		Host.signIn("walker");
		// The second fix comes 1200 s after the first, so it is 300 s old when the map opens.
		upload("52.0/4.3/a/" + (now - 1500), "52.018/4.3//1200");
		MapActivity activity = openMap();
		GoogleMap map = loaded(activity);
		// The marker titled with the account name starts at the newest fix.
		Marker me = marker(map, "walker");
		assertEquals(new LatLng(52.018, 4.3), me.getPosition());
		View dial = ((ViewGroup) activity.findViewById(R.id.dialerHolder)).getChildAt(0);
		turn(dial, false, 10); // ten minutes back
		Marker back = marker(map, "walker");
		assertEquals(new LatLng(52.0, 4.3), back.getPosition());
		assertNotEquals(me.getSnippet(), back.getSnippet());
		// Thirty steps forward cannot go past the newest fix, so the snippet is back to what it
		// was when the map opened.
		turn(dial, true, 30); // stops at the end of the span
		assertEquals(me.getSnippet(), marker(map, "walker").getSnippet());
	}

	@Test
	public void relationDistanceFollowsTheUnitChosenInMapSettings() throws Exception {
		Host.signIn("friend");
		// Kept because signing in the second account overwrites Login.idkey.
		String friendKey = Login.idkey;
		upload("52.018/4.3/a/" + (now - 600));
		Host.signIn("walker");
		upload("52.0/4.3/a/" + (now - 900));
		relate("walker", Login.idkey, "friend");
		// Both sides must ask before the two accounts are related.
		relate("friend", friendKey, "walker");
		MapActivity activity = openMap();
		loaded(activity);
		// The two fixes lie 0.018 degrees of latitude apart, about 2.0 km.
		assertEquals("2.0 km", relationDistance(activity));

		activity.onMenuItemClick(new RoboMenuItem(R.id.map_menuitem_settings));
		ActivityController<MapPreferences> settings = Robolectric.buildActivity(MapPreferences.class, shadowOf(activity).getNextStartedActivity()).setup();
		((ListPreference) settings.get().findPreference("du")).setValue("mi");
		// Finishing and pausing the settings screen brings up a new map activity, which Host.next
		// picks up.
		settings.get().finish();
		settings.pause();
		activity = (MapActivity) Host.next();
		loaded(activity);
		// 2.0 km shown in miles is 1.24.
		assertEquals("1.24 mi", relationDistance(activity));
		// A single uploaded fix gives a track of zero length.
		assertEquals("Track: 0.00 mi", ((TextView) activity.findViewById(R.id.fillDistance)).getText().toString());
	}

	@Test
	public void menuSwitchesToOpenStreetMapTilesAndTrackDownloadIsRefused() throws Exception {
		Host.signIn("walker");
		upload("52.0/4.3/a/" + (now - 900));
		MapActivity activity = openMap();
		final GoogleMap map = loaded(activity);
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
		chooseMapType(activity, "Satellite");
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
		chooseMapType(activity, "OpenStreetMap");
		// OpenStreetMap turns off the map's own tiles, and the wait below needs tiles from the
		// app's provider.
		assertEquals(GoogleMap.MAP_TYPE_NONE, map.getMapType());
		Host.waitFor(new Callable<Boolean>() { public Boolean call() { return MapContents.tiles(map) > 0 ? true : null; } });

		activity.onMenuItemClick(new RoboMenuItem(R.id.map_menuitem_download));
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
				return dialog != null && dialog.getTitleView().getText().toString().equals("Download failed") ? true : null;
			}
		});
		String[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).list();
		// list returns null when the directory does not exist, which also counts as no files.
		assertEquals(0, files == null ? 0 : files.length);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void tileAnswerThatIsNoImageGivesNoTile() throws Exception {
		// The constructor is looked up by its (float, int, int, String) signature and opened by
		// reflection.
		Constructor<?> provider = Class.forName("com.aldevex.myworld.map.CustomUrlTileProvider").getDeclaredConstructor(float.class, int.class, int.class, String.class);
		provider.setAccessible(true);
		// Density 1 asks for the tile itself, density 3 for its four quarters; each answer here is JSON.
		for (float density : new float[] {1, 3})
			assertNull(((TileProvider) provider.newInstance(density, 256, 256, "http://m.mapsite.example/map.php?d=")).getTile(1, 1, 2));
	}

	private static void chooseMapType(MapActivity activity, String type) {
		activity.onMenuItemClick(new RoboMenuItem(R.id.map_menuitem_type));
		MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
		RecyclerView items = dialog.getRecyclerView();
		// The list is measured and laid out so that view holders exist to click.
		items.measure(0, 0);
		items.layout(0, 0, 500, 1000);
		// Position is the type's index in map_type_entries; an unknown name gives -1, no view
		// holder, and a NullPointerException.
		int position = Arrays.asList(activity.getResources().getStringArray(R.array.map_type_entries)).indexOf(type);
		items.findViewHolderForAdapterPosition(position).itemView.performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Drags a finger around the dial from the top, 10 degrees per move. */
	private static void turn(View dial, boolean clockwise, int steps) {
		// Uses half the width as both centre coordinates, so the finger moves on a circle of
		// radius c around (c, c).
		float c = dial.getWidth() / 2f;
		dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, c, 0, 0));
		for (int i = 1; i <= steps; i++) {
			double angle = Math.toRadians((clockwise ? 10 : -10) * i);
			// Positive angles move clockwise from the top: for example, the ninth clockwise step,
			// at 90 degrees, lands at (2c, c) on the right edge.
			dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, c + (float) (c * Math.sin(angle)), c - (float) (c * Math.cos(angle)), 0));
		}
		dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, c, 0, 0));
	}

	private static String relationDistance(MapActivity activity) {
		ListView list = (ListView) activity.findViewById(R.id.relationList);
		// Exactly one relation row is expected; the row view is built through the adapter so it
		// need not be on screen.
		assertEquals(1, list.getCount());
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.relationDistance)).getText().toString();
	}

	/**
	 * From the splash screen (start screen su defaults to the map), online on mobile data with the
	 * connectivity broadcast sticky as on a device; its wait ends only after its service has started.
	 */
	private static MapActivity openMap() throws Exception {
		// Sent sticky, so receivers registered later still get the connectivity state.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		synchronized (splash) {
			Host.runServices();
		}
		return (MapActivity) Host.next();
	}

	/** The activity's map, once the map data is drawn. */
	private static GoogleMap loaded(Activity activity) throws Exception {
		final GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) ((MapActivity) activity).getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
			// The map is kept when the ready callback runs.
			public void onMapReady(GoogleMap googleMap) { map[0] = googleMap; }
		});
		final TextView distance = (TextView) activity.findViewById(R.id.fillDistance);
		// Text in the distance field marks the map data as drawn.
		Host.waitFor(new Callable<Boolean>() { public Boolean call() { return distance.getText().length() > 0 ? true : null; } });
		return map[0];
	}

	private static Marker marker(GoogleMap map, String title) {
		// Returns the first marker with this title, or null when none matches.
		for (Marker marker : MapContents.markers(map)) if (title.equals(marker.getTitle())) return marker;
		return null;
	}

	/** Posts a block of locations as PostCurrent does. */
	private static void upload(String... entries) {
		// The block starts with the current session key, so it belongs to the account signed in
		// last.
		StringBuilder block = new StringBuilder("i=").append(Login.idkey).append("&z=0");
		for (int i = 0; i < entries.length; i++) block.append("&l[").append(i).append("]=").append(entries[i]);
		// The backend must answer exactly "ok".
		assertEquals("ok", PostRequest.post(new Request.Builder().url(Constants.LOCOF_LOC_URL)
				.post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), block.toString())).build()));
	}

	/** Asks for a relation as relations/Manager does (both sides asking relates them). */
	private static void relate(String user, String key, String other) {
		// The User-Agent header carries the user name, and the answer only has to contain "ok".
		assertTrue(PostRequest.post(new Request.Builder().url(Constants.LOCOF_MRL_URL).header("User-Agent", user)
				.post(new FormEncodingBuilder().add("u", user).add("k", key).add("n", other).add("add", "1").build()).build()).contains("ok"));
	}
}
