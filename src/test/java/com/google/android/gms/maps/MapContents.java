/*
 * Exposes what a GoogleMap and a Marker hold so tests can check them: the marker and polyline
 * lists as the map keeps them, a tile count, and a marker's info window.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.lang.reflect.Field;
import java.util.List;

/** For tests: what a map stand-in holds, and the info window a marker shows. */
public final class MapContents {
	public static List<Marker> markers(GoogleMap map) { return map.markers; }

	public static List<Polyline> polylines(GoogleMap map) { return map.polylines; }

	public static int tiles(GoogleMap map) {
		int count = 0;
		// Adds up the loaded entries of every tile overlay, so overlays holding 3 and 5 loaded
		// tiles give 8.
		for (GoogleMap.Tiles tiles : map.tileOverlays.values()) count += tiles.loaded.size();
		return count;
	}

	public static View infoWindow(Marker marker) throws Exception {
		// getDeclaredField finds the field whatever its access, and throws NoSuchFieldException if
		// Marker declares none by that name.
		Field field = Marker.class.getDeclaredField("infoWindow");
		field.setAccessible(true);
		return (View) field.get(marker);
	}
}
