/*
 * Drives the map screen. onCreate sets the shown span to the last 24 hours and builds the dial,
 * the relation list and the overflow menu. Once the map is ready, load posts a request on a worker
 * thread, streams the JSON reply into fresh lists, and hands them to draw on the main thread,
 * which clears and rebuilds every overlay. Between loads, GPS_UPDATE broadcasts append fixes to
 * the static LocalPoly and redraw only the live line. The dial and the live fixes share from, to
 * and shownTime, and moveTimeMarker places the own marker using both the segments and LocalPoly.
 */
package com.aldevex.myworld.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.aldevex.myworld.R;
import com.aldevex.myworld.ShareMapActivity;
import com.aldevex.myworld.network.PostRequest;
import com.aldevex.myworld.preferences.MapPreferences;
import com.aldevex.myworld.relations.Manager;
import com.aldevex.myworld.relations.RelationRequestPrompt;
import com.aldevex.myworld.relations.onAddFriendListener;
import com.aldevex.myworld.relations.onFriendRequestCompletedListener;
import com.aldevex.myworld.relations.onRemoveFriendListener;
import com.aldevex.myworld.service.GPSService;
import com.aldevex.myworld.service.Helpers;
import com.aldevex.myworld.snackbar.Snack;
import com.aldevex.myworld.util.Constants;
import com.aldevex.myworld.util.Login;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.stream.JsonReader;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * The map screen: the own track of the last day with its stop-overs, geo-tags and live fixes, the
 * relations with their tracks in a list, and a dial that moves the shown time along the own track.
 */
public class MapActivity extends AppCompatActivity implements OnMapReadyCallback, OnDialerChangeListener, PopupMenu.OnMenuItemClickListener, onAddFriendListener, onRemoveFriendListener, onFriendRequestCompletedListener {
	/**
	 * The account name; MapMarkerLoader sends it as the User-Agent.
	 */
	public static String username;

	private SharedPreferences sharedPrefs;
	private float density;
	private Handler handler;
	/**
	 * Runs load's network and parsing work off the main thread. It is quit in onDestroy.
	 */
	private WorkerThread worker;
	private MapMarkerLoader loader;
	private MapTypeHandler mapTypeHandler;
	private DistanceFormatter formatter;
	private DialerClock dialer;
	private ArrayAdapter<String> adapter;
	private GoogleMap map;
	/**
	 * The own track from the last load. draw replaces it as a whole, and moveTimeMarker reads it.
	 */
	private ArrayList<Segment> segments = new ArrayList<>();
	/**
	 * Relations keyed by name, in reply order. The previous load's entries let readRelation reuse
	 * bitmaps that are already loaded.
	 */
	private LinkedHashMap<String, Relation> relations = new LinkedHashMap<>();
	/**
	 * Created lazily by drawLive together with liveCircle, and set back to null by draw, because
	 * map.clear removes them.
	 */
	private Polyline livePoly;
	private Circle liveCircle;
	private Marker timeMarker;
	/**
	 * Becomes true after the first load with anything to show, so later reloads keep the user's
	 * camera.
	 */
	private boolean zoomed = false;
	/**
	 * The loaded span and the time shown by the dial, in unix seconds.
	 */
	private int from, to, shownTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mapactivity);

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		username = sharedPrefs.getString("user", "");
		density = getResources().getDisplayMetrics().density;
		loader = new MapMarkerLoader(getApplicationContext());
		mapTypeHandler = new MapTypeHandler(density);
		// The map type is stored as a string preference and defaults to the roadmap code.
		mapTypeHandler.setMapType(Integer.parseInt(sharedPrefs.getString("mt", Integer.toString(MapTypeHandler.MAP_TYPE_ROADMAP))));
		switch (sharedPrefs.getString("du", "km")) {
			case "mi":
				formatter = new MileDistanceFormatter();
				break;
			case "nm":
				formatter = new NauticalDistanceFormatter();
				break;
			default:
				formatter = new KilometerDistanceFormatter();
		}
		// Posts worker results back to the main thread, where the map and views may be touched.
		handler = new Handler(Looper.getMainLooper());
		worker = new WorkerThread("MapActivity");

		// The span is the last day; the dial starts at its end.
		to = (int) (System.currentTimeMillis() / 1000);
		// 86400 seconds is one day, so from lies 24 hours before now.
		from = to - 86400;
		shownTime = to;
		dialer = new DialerClock(this);
		((ViewGroup) findViewById(R.id.dialerHolder)).addView(dialer);
		// The map does not exist yet, so this only sets the dial; moveTimeMarker returns early
		// while map is null.
		moveTimeMarker();

		// Passes this activity, which implements PopupMenu.OnMenuItemClickListener and handles the
		// items in onMenuItemClick.
		new OverflowClass(this, findViewById(R.id.btnOverflow), R.menu.map_menu);

		adapter = new ArrayAdapter<String>(this, R.layout.mapactivity_relation) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are recycled: the view holder is created once per inflated row, and
				// afterwards only its contents are set.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.mapactivity_relation, parent, false);
					convertView.setTag(new RelationListViewHolder((ImageView) convertView.findViewById(R.id.relationMark),
							(TextView) convertView.findViewById(R.id.relationName), (TextView) convertView.findViewById(R.id.relationTime),
							(TextView) convertView.findViewById(R.id.relationDistance), (TextView) convertView.findViewById(R.id.relationLicense)));
				}
				RelationListViewHolder holder = (RelationListViewHolder) convertView.getTag();
				// The items are relation names, which are the keys into relations, so each row
				// reads its data from that map.
				Relation r = relations.get(getItem(position));
				holder.mark.setImageBitmap(r.avatarBitmap);
				holder.name.setText(getItem(position));
				// Zero means the value is not known, and the column stays blank. For example, a
				// relation with no last position keeps distance 0.
				holder.time.setText(r.timestamp_max > 0 ? time(r.timestamp_max) : "");
				holder.dist.setText(r.distance > 0 ? formatter.format(r.distance) : "");
				holder.lics.setText(r.license > 0 ? "Premium" : "Free");
				return convertView;
			}
		};
		ListView list = (ListView) findViewById(R.id.relationList);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Relation r = relations.get(adapter.getItem(position));
				// A relation without a last position has no marker, so a click on it does nothing.
				if (r.marker != null) {
					// With a track, the camera fits the track's bounds with 48dp padding.
					// Otherwise it centres on the last position.
					map.animateCamera(r.relationbounds != null ? CameraUpdateFactory.newLatLngBounds(r.relationbounds, (int) (48 * density)) : CameraUpdateFactory.newLatLng(r.marker.getPosition()));
					r.marker.showInfoWindow();
				}
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// A long press offers removal of the relation and consumes the event, so no click
				// follows.
				Manager.promptRemove(MapActivity.this, adapter.getItem(position));
				return true;
			}
		});

		((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// map stays null until this runs, which is why drawLive and moveTimeMarker check it.
		map = googleMap;
		map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			@Override
			public View getInfoWindow(Marker marker) {
				// Returning null here keeps the default window frame and leaves the inside to
				// getInfoContents.
				return null;
			}

			@Override
			public View getInfoContents(Marker marker) {
				// Markers other than geo-tags get the default window with title and snippet.
				if (!(marker.getTag() instanceof GeoTag))
					return null;
				GeoTag tag = (GeoTag) marker.getTag();
				View v = getLayoutInflater().inflate(R.layout.mapactivity_geotag, null);
				((TextView) v.findViewById(R.id.geotagText)).setText(tag.text);
				if (tag.hasImage())
					((ImageView) v.findViewById(R.id.geotagImage)).setImageBitmap(tag.getImage((int) (160 * density), marker));
				return v;
			}
		});
		mapTypeHandler.updateMap(map);
		// The first load waits for the map, because draw adds overlays directly to it.
		load();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is registered only while the screen is in front. Fixes broadcast while it
		// is paused are not added to LocalPoly here.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.aldevex.myworld.GPSService.action.GPS_UPDATE"));
		// GPSService sends GPS_UPDATE only while a screen listens to its status.
		GPSService.setGpsStatusListener(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		GPSService.setGpsStatusListener(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// BitmapDescriptorCache and LocalPoly are static and outlive the activity, so they are
		// cleared here.
		worker.quit();
		BitmapDescriptorCache.clear();
		LocalPoly.clear();
	}

	/**
	 * Each new fix of GPSService extends the own track until the backend has it.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a fix newer than the last stored time is added, so repeated broadcasts of the
			// same fix add nothing. For example, with the last stored time at 1000, a broadcast
			// with lastTime 1000 is ignored and one with 1060 is added.
			if (GPSService.lastTime > (LocalPoly.times.isEmpty() ? 0 : LocalPoly.times.get(LocalPoly.times.size() - 1))) {
				LocalPoly.times.add(GPSService.lastTime);
				LocalPoly.points.add(new LatLng(GPSService.lastLat, GPSService.lastLng));
				LocalPoly.acc = GPSService.lastAcc;
				// to grows with live fixes so the dial can reach the newest one, while from stays
				// fixed.
				to = Math.max(to, GPSService.lastTime);
				drawLive();
			}
		}
	};

	/**
	 * The form of the shown span: i (session key), f and t (unix seconds).
	 */
	private FormEncodingBuilder span() {
		// Every request for the span sends these three fields; the GPX download adds d to this
		// form.
		return new FormEncodingBuilder().add("i", Login.idkey).add("f", Integer.toString(from)).add("t", Integer.toString(to));
	}

	private String time(int timestamp) {
		// The seconds are widened to long before multiplying, so large times do not overflow int,
		// e.g. 60 becomes 60000 ms.
		return Helpers.getFastDateFormat(this).format(timestamp * 1000L);
	}

	/**
	 * Loads the map data of the shown span on the worker thread, then draws it on the main thread.
	 * The reply is one object: p the own track (MapGSON.readMultiPlot), g the own geo-tags, r the
	 * relations, q the pending relation requests, w the names of those watching.
	 */
	void load() {
		// This Runnable runs on the worker thread and leaves the map alone. Its results are
		// collected into local lists first.
		worker.handler.post(new Runnable() {
			@Override
			public void run() {
				Reader rdr = null;
				JsonReader json = null;
				final ArrayList<Segment> track = new ArrayList<>();
				final ArrayList<StopOver> stopovers = new ArrayList<>();
				final ArrayList<GeoTag> tags = new ArrayList<>();
				final LinkedHashMap<String, Relation> fresh = new LinkedHashMap<>();
				final ArrayList<Runnable> plots = new ArrayList<>();
				final ArrayList<RelationRequest> requests = new ArrayList<>();
				try {
					// With no session and a failed Login.check, the load stops through the catch,
					// which shows the failure snack.
					if (Login.idkey.length() == 0 && !Login.check(getApplicationContext()))
						throw new IOException("no session");
					rdr = PostRequest.postAndReturnCharStream(new Request.Builder().url(Constants.LOCOF_MAP_URL).post(span().build()).build());
					json = new JsonReader(rdr);
					// The watching list is static and emptied before parsing, so a reply without w
					// leaves zero watchers.
					Watching.watching.clear();
					Watching.number_watching = 0;
					json.beginObject();
					while (json.hasNext()) {
						switch (json.nextName()) {
							case "p":
								// Fills track and stopovers from the own track.
								MapGSON.readMultiPlot(json, track, true, stopovers);
								break;
							case "g":
								MapGSON.readGeotags(json, tags);
								break;
							case "r":
								json.beginArray();
								while (json.hasNext())
									readRelation(json, fresh, plots);
								json.endArray();
								break;
							case "q":
								json.beginArray();
								while (json.hasNext())
									requests.add(readRequest(json));
								json.endArray();
								break;
							case "w":
								json.beginArray();
								while (json.hasNext())
									Watching.watching.add(json.nextString());
								json.endArray();
								Watching.number_watching = Watching.watching.size();
								break;
							case "error":
								// A stale session is dropped, so that the next load logs in again.
								if (json.nextString().equals("icr")) Login.idkey = "";
								// Any error reply aborts the parse. The catch turns it into the
								// failure snack, and nothing is redrawn.
								throw new IOException("error");
							default:
								// Unknown keys are skipped whole, so extra fields in the reply do
								// not break parsing.
								json.skipValue();
						}
					}
					json.endObject();
					// draw is posted only after the whole object has parsed, so a partial reply
					// never replaces what is shown.
					handler.post(new Runnable() {
						@Override
						public void run() {
							draw(track, stopovers, tags, fresh, plots, requests);
						}
					});
				} catch (Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Snack.snack(MapActivity.this, getString(R.string.map_load_failed));
						}
					});
				} finally {
					// Runs after success and failure alike. rdr and json are still null if the
					// request or the reader was never made.
					Consumer.consumeAndClose(rdr);
					Consumer.consumeAndClose(json);
				}
			}
		});
	}

	/**
	 * Reads one relation: u name, y avatar file, k marker colour (0..4), l licence, a and o its last
	 * position, c that position's accuracy in metres and z its time, p its track (MapGSON.readPlot),
	 * g its geo-tags. Its bitmaps are loaded unless an earlier load has them; what draws it goes to
	 * plots.
	 */
	private void readRelation(JsonReader json, LinkedHashMap<String, Relation> fresh, ArrayList<Runnable> plots) throws IOException {
		String name = "";
		// NaN marks a missing latitude, so a relation without a gets no marker or circle.
		double lat = Double.NaN, lng = 0;
		int accuracy = 0;
		final Relation r = new Relation();
		final ArrayList<LatLng> points = new ArrayList<>();
		final LatLngBounds.Builder bounds = new LatLngBounds.Builder();
		r.avatar_file = MapMarkerLoader.DEFAULT_AVATAR_FILENAME;
		r.geotags = new ArrayList<>();
		json.beginObject();
		while (json.hasNext()) {
			switch (json.nextName()) {
				case "u":
					name = json.nextString();
					break;
				case "y":
					r.avatar_file = json.nextString();
					break;
				case "k":
					r.avatar_color = json.nextInt();
					break;
				case "l":
					r.license = json.nextInt();
					break;
				case "a":
					lat = json.nextDouble();
					break;
				case "o":
					lng = json.nextDouble();
					break;
				case "c":
					accuracy = json.nextInt();
					break;
				case "z":
					r.timestamp_max = json.nextInt();
					break;
				case "p":
					MapGSON.readPlot(json, points, bounds);
					break;
				case "g":
					MapGSON.readGeotags(json, r.geotags);
					break;
				default:
					json.skipValue();
			}
		}
		json.endObject();
		// Bitmaps carry over from the previous load by name, so an unchanged avatar is not fetched
		// again.
		Relation old = relations.get(name);
		if (old != null) {
			r.avatar_file_loaded = old.avatar_file_loaded;
			r.markerBitmap = old.markerBitmap;
			r.avatarBitmap = old.avatarBitmap;
		}
		// A changed avatar file, or a relation that is new and has no loaded file yet, fetches
		// both the coloured marker and the plain avatar. For example, an old y of a.png and a new
		// one of b.png reload both.
		if (!r.avatar_file.equals(r.avatar_file_loaded)) {
			r.markerBitmap = loader.getRemote(r.avatar_file, r.avatar_color);
			r.avatarBitmap = loader.getRemote(r.avatar_file);
			r.avatar_file_loaded = r.avatar_file;
		}
		// LatLngBounds.Builder.build throws when no point was included, so bounds are built only
		// for a non-empty track.
		if (!points.isEmpty())
			r.relationbounds = bounds.build();
		fresh.put(name, r);
		// Copied into finals for the Runnable, which runs later on the main thread.
		final String relationName = name;
		final int radius = accuracy;
		final LatLng position = Double.isNaN(lat) ? null : new LatLng(lat, lng);
		plots.add(new Runnable() {
			@Override
			public void run() {
				plotTags(r.geotags);
				if (!points.isEmpty())
					r.poly = map.addPolyline(new PolylineOptions().addAll(points).color(0xa0008000));
				if (position != null) {
					r.circle = map.addCircle(new CircleOptions().center(position).radius(radius));
					// The snippet shows the time of the last position, taken from z.
					r.marker = map.addMarker(new MarkerOptions().position(position).title(relationName).snippet(time(r.timestamp_max)).icon(BitmapDescriptorCache.cache(r.markerBitmap)));
				}
			}
		});
	}

	/**
	 * Reads one pending relation request: u name, y avatar file.
	 */
	private RelationRequest readRequest(JsonReader json) throws IOException {
		RelationRequest q = new RelationRequest();
		q.avatar_file = MapMarkerLoader.DEFAULT_AVATAR_FILENAME;
		json.beginObject();
		while (json.hasNext()) {
			switch (json.nextName()) {
				case "u":
					q.username = json.nextString();
					break;
				case "y":
					q.avatar_file = json.nextString();
					break;
				default:
					json.skipValue();
			}
		}
		json.endObject();
		// Called on the worker thread during load, so the avatar fetch stays off the main thread.
		// A null bitmap leaves marker unset.
		Bitmap avatar = loader.getRemote(q.avatar_file);
		if (avatar != null)
			q.marker = new BitmapDrawable(getResources(), avatar);
		return q;
	}

	/**
	 * Replaces everything on the map with the loaded data, fits the camera to it on the first load,
	 * measures the relations' distances from the newest own point, and shows the first pending
	 * relation request.
	 */
	private void draw(ArrayList<Segment> track, ArrayList<StopOver> stopovers, ArrayList<GeoTag> tags, LinkedHashMap<String, Relation> fresh, ArrayList<Runnable> plots, ArrayList<RelationRequest> requests) {
		// map.clear removes every overlay, the live line among them, so livePoly is reset and the
		// map type is applied again.
		map.clear();
		livePoly = null;
		mapTypeHandler.updateMap(map);
		segments = track;
		relations = fresh;
		LatLngBounds.Builder all = new LatLngBounds.Builder();
		boolean any = false;
		double distance = 0;
		for (Segment s : track) {
			map.addPolyline(new PolylineOptions().addAll(s.points).color(0xa00000ff));
			// The track length is the sum of the segments' own distances, shown below in the major
			// unit.
			distance += s.distance;
			for (LatLng point : s.points)
				all.include(point);
			any = true;
		}
		for (StopOver s : stopovers)
			map.addMarker(new MarkerOptions().position(s.point).title("Stop-over " + s.number).snippet(s.getDuration()));
		plotTags(tags);
		for (Runnable plot : plots)
			plot.run();
		if (!track.isEmpty())
			LocalPoly.dropPointsBelowTimestamp(track.get(track.size() - 1).blockmaxtime);
		// Distances are measured from the newest own point: the last live fix if there is one,
		// else the last point of the last segment. With neither, no distances are computed.
		ArrayList<LatLng> newest = LocalPoly.points.isEmpty() ? (track.isEmpty() ? null : track.get(track.size() - 1).points) : LocalPoly.points;
		for (Relation r : fresh.values()) {
			if (r.relationbounds != null) {
				all.include(r.relationbounds.southwest).include(r.relationbounds.northeast);
				any = true;
			}
			if (newest != null && r.marker != null) {
				LatLng me = newest.get(newest.size() - 1);
				r.distance = MapGSON.distanceTo(me.latitude, me.longitude, r.marker.getPosition().latitude, r.marker.getPosition().longitude);
			}
		}
		adapter.clear();
		adapter.addAll(fresh.keySet());
		((TextView) findViewById(R.id.fillDistance)).setText("Track: " + formatter.formatMajor(distance));
		TextView watching = (TextView) findViewById(R.id.fillWatching);
		watching.setText(Watching.number_watching + " watching" + (Watching.watching.isEmpty() ? "" : ": " + TextUtils.join(", ", Watching.watching)));
		watching.setVisibility(Watching.number_watching > 0 ? View.VISIBLE : View.GONE);
		drawLive();
		moveTimeMarker();
		// Only the first load with data moves the camera, and without animation, so a reload never
		// pulls the view away from where the user has panned.
		if (!zoomed && any) {
			zoomed = true;
			map.moveCamera(CameraUpdateFactory.newLatLngBounds(all.build(), (int) (48 * density)));
		}
		// One relation request prompt at a time; the next shows after the next load.
		if (!requests.isEmpty() && !getSupportFragmentManager().isStateSaved() && getSupportFragmentManager().findFragmentByTag("relationdialog") == null)
			RelationRequestPrompt.show(this, requests.get(0));
	}

	private void plotTags(ArrayList<GeoTag> tags) {
		for (GeoTag tag : tags)
			map.addMarker(new MarkerOptions().position(tag.point).title(tag.text).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_geotag))).setTag(tag);
	}

	/**
	 * Draws the live fixes the backend did not have at the last load, and the newest one's accuracy.
	 */
	private void drawLive() {
		if (map == null || LocalPoly.points.isEmpty())
			return;
		LatLng last = LocalPoly.points.get(LocalPoly.points.size() - 1);
		// The live line and circle are created once after each draw and afterwards only updated,
		// so a new fix adds no new overlays.
		if (livePoly == null) {
			livePoly = map.addPolyline(new PolylineOptions().color(0xa0ff0000));
			liveCircle = map.addCircle(new CircleOptions());
		}
		livePoly.setPoints(LocalPoly.points);
		liveCircle.setCenter(last);
		// The circle radius is in metres, as the Maps API takes it.
		liveCircle.setRadius(LocalPoly.acc);
	}

	/**
	 * Sets the dial to the shown time and puts the own marker on the last point at or before it.
	 */
	private void moveTimeMarker() {
		// The dial takes milliseconds.
		dialer.setTimestamp(shownTime * 1000L);
		if (map == null)
			return;
		LatLng point = null;
		// Keeps the latest point whose time is at or before shownTime, assuming times ascend.
		// LocalPoly is then scanned the same way, and its points win. For example, times 100, 160
		// and 220 with shownTime 200 pick the second point.
		for (Segment s : segments)
			for (int i = 0; i < s.size && s.times.get(i) <= shownTime; i++)
				point = s.points.get(i);
		for (int i = 0; i < LocalPoly.times.size() && LocalPoly.times.get(i) <= shownTime; i++)
			point = LocalPoly.points.get(i);
		if (timeMarker != null)
			timeMarker.remove();
		// With no point at or before the shown time there is no marker, e.g. when the dial sits
		// before the first fix.
		timeMarker = (point == null) ? null : map.addMarker(new MarkerOptions().position(point).title(username).snippet(time(shownTime)));
	}

	/**
	 * Each step of the dial moves the shown time by a minute, within the loaded span.
	 */
	@Override
	public void onDialerChanged(boolean clockwise) {
		// Clamped to [from, to]. For example, with to at 5000 and shownTime at 4980, a clockwise
		// step gives 5000, not 5040.
		shownTime = Math.max(from, Math.min(to, shownTime + (clockwise ? 60 : -60)));
		moveTimeMarker();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.map_menuitem_type:
				final String[] codes = getResources().getStringArray(R.array.map_type_values);
				new MaterialDialog.Builder(this)
						.title(R.string.map_menu_type)
						.items(R.array.map_type_entries)
						.itemsCallbackSingleChoice(Arrays.asList(codes).indexOf(sharedPrefs.getString("mt", Integer.toString(MapTypeHandler.MAP_TYPE_ROADMAP))), new MaterialDialog.ListCallbackSingleChoice() {
							@Override
							public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
								// commit writes synchronously, so the choice is stored before the
								// map changes.
								sharedPrefs.edit().putString("mt", codes[which]).commit();
								mapTypeHandler.setMapType(Integer.parseInt(codes[which]));
								mapTypeHandler.updateMap(map);
								return true;
							}
						})
						.show();
				return true;
			case R.id.map_menuitem_add:
				Manager.promptAdd(this);
				return true;
			case R.id.map_menuitem_settings:
				// MapPreferences opens the map again when it closes.
				startActivity(new Intent(getApplicationContext(), MapPreferences.class).putExtra("fromMap", true));
				// Finishing means the next map screen reads the changed type and unit preferences
				// in its onCreate.
				finish();
				return true;
			case R.id.map_menuitem_download:
				File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				// Creates the Downloads folder if it is missing before the file is written.
				directory.mkdirs();
				// Posts the span form with d set to 1, and names the file track- plus the span's
				// end in unix seconds, e.g. track-5000.gpx.
				new TrackDownloader(this, directory, "track-" + to, ".gpx", new Request.Builder().url(Constants.LOCOF_MAP_URL).post(span().add("d", "1").build()).build());
				return true;
			case R.id.map_menuitem_share:
				startActivity(new Intent(getApplicationContext(), ShareMapActivity.class));
				return true;
		}
		return false;
	}

	@Override
	public void onFriendAdded(String user) {
		// Adding or removing a relation, or completing a request, reloads everything, since the
		// relation list and the pending requests come from the same reply.
		load();
	}

	@Override
	public void onFriendRemoved(String user) {
		load();
	}

	@Override
	public void friendRequestCompleted(String username) {
		load();
	}
}
