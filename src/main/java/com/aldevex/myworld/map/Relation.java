/*
 * Mutable per-relation state in package-visible fields. It holds the license, avatar file names
 * and bitmaps, distance, and geotags with a timestamp range and bounds. It also holds an int
 * avatar colour and the marker, polyline and circle drawn for the relation.
 */
package com.aldevex.myworld.map;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;

class Relation {
    int license;
    String avatar_file_loaded;
    String avatar_file;
    double distance;
    ArrayList<GeoTag> geotags;
    int timestamp_min;
    int timestamp_max;
    LatLngBounds relationbounds;
    int avatar_color;
    Bitmap markerBitmap;
    Bitmap avatarBitmap;

    Marker marker;
    Polyline poly;
    Circle circle;

    long geotags_plotted_hash = 0;
}
