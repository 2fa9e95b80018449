/*
 * Stand-in for Google Play services (maps GoogleMap). It holds what is added to it (markers,
 * polylines, circles, tile overlays: the package-private collections below, which a test in this
 * package can read), the map type, the camera and the info window adapter. It draws nothing and
 * has no touch handling. Camera moves happen at once
 * (animateCamera does not animate); zoom is kept within 2..21. Each tile overlay's provider is
 * asked, on a background thread, for the tiles covering the view at the camera's whole zoom level
 * whenever the overlay is added or the camera moves; the tiles are kept, not drawn.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    final View view;
    final ArrayList<Marker> markers = new ArrayList<>();
    final ArrayList<Polyline> polylines = new ArrayList<>();
    final ArrayList<Circle> circles = new ArrayList<>();
    final LinkedHashMap<TileOverlay, Tiles> tileOverlays = new LinkedHashMap<>();
    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private InfoWindowAdapter infoWindowAdapter;

    /** Markers get their info windows from the current adapter; without one they have none. */
    private final InfoWindowAdapter infoWindows = new InfoWindowAdapter() {
        @Override
        public View getInfoWindow(Marker marker) {
            return infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        }

        @Override
        public View getInfoContents(Marker marker) {
            return infoWindowAdapter == null ? null : infoWindowAdapter.getInfoContents(marker);
        }
    };

    /** A tile overlay's provider and the tiles loaded from it, by "zoom/x/y". */
    static final class Tiles {
        final TileProvider provider;
        final Map<String, Tile> loaded = new ConcurrentHashMap<>();

        Tiles(TileProvider provider) {
            this.provider = provider;
        }
    }

    GoogleMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, infoWindows);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles);
        circles.add(circle);
        return circle;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(tileOverlays.keySet());
        tileOverlays.put(overlay, new Tiles(options.getTileProvider()));
        loadTiles();
        return overlay;
    }

    public void clear() {
        for (Marker marker : markers)
            marker.hideInfoWindow();
        markers.clear();
        polylines.clear();
        circles.clear();
        tileOverlays.clear();
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        LatLng target = update.target != null ? update.target : camera.target;
        float zoom = Float.isNaN(update.zoom) ? camera.zoom : update.zoom;
        if (update.bounds != null) {
            target = update.bounds.getCenter();
            // Largest zoom at which the bounds fit the view less padding; 256 dp is the world's
            // width at zoom 0. A view not yet laid out keeps the zoom.
            float tilePx = 256 * view.getResources().getDisplayMetrics().density;
            double width = view.getWidth() - 2 * update.padding;
            double height = view.getHeight() - 2 * update.padding;
            // A view of zero size keeps the old zoom here, while the real map throws
            // IllegalStateException for newLatLngBounds with padding when the map has not been
            // laid out yet.
            if (width > 0 && height > 0) {
                double west = update.bounds.southwest.longitude;
                double east = update.bounds.northeast.longitude;
                double lngFraction = ((east - west) + 360) % 360 / 360;
                double latFraction = (mercator(update.bounds.northeast.latitude) - mercator(update.bounds.southwest.latitude)) / (2 * Math.PI);
                double fit = Math.min(width / (tilePx * lngFraction), height / (tilePx * latFraction));
                zoom = (float) (Math.log(fit) / Math.log(2));
            }
        }
        camera = new CameraPosition(target, Math.max(2, Math.min(21, zoom)));
        loadTiles();
    }

    private void loadTiles() {
        if (tileOverlays.isEmpty())
            return;
        final int zoom = (int) camera.zoom;
        final int count = 1 << zoom;
        // Tile coordinates of the camera's target, and half the view's size in tiles.
        double tilePx = 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom - zoom);
        double centerX = (camera.target.longitude + 180) / 360 * count;
        double centerY = (0.5 - mercator(camera.target.latitude) / (2 * Math.PI)) * count;
        double halfX = view.getWidth() / tilePx / 2;
        double halfY = view.getHeight() / tilePx / 2;
        final ArrayList<int[]> wanted = new ArrayList<>();
        for (int y = Math.max(0, (int) Math.floor(centerY - halfY)); y <= Math.min(count - 1, (int) Math.floor(centerY + halfY)); y++)
            for (int x = (int) Math.floor(centerX - halfX); x <= (int) Math.floor(centerX + halfX); x++)
                wanted.add(new int[] {(x % count + count) % count, y});
        final ArrayList<Tiles> overlays = new ArrayList<>(tileOverlays.values());
        Thread loader = new Thread(new Runnable() {
            @Override
            public void run() {
                for (Tiles tiles : overlays)
                    for (int[] xy : wanted) {
                        String key = zoom + "/" + xy[0] + "/" + xy[1];
                        if (!tiles.loaded.containsKey(key)) {
                            Tile tile = tiles.provider.getTile(xy[0], xy[1], zoom);
                            if (tile != null)
                                tiles.loaded.put(key, tile);
                        }
                    }
            }
        });
        loader.setDaemon(true);
        loader.start();
    }

    private static double mercator(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
        return 0.5 * Math.log((1 + sin) / (1 - sin));
    }

    /**
     * This jumps to the end state at once, while the real animateCamera moves over time and
     * reaches its end state only later.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }
}
