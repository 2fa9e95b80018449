/*
 * Immutable holder for a run of points with their times, a distance and a block time range.
 */
package com.aldevex.myworld.map;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

class Segment {
    final ArrayList<Integer> times;
    final ArrayList<LatLng> points;
    final int size;
    final double distance;
    final int blockmintime;
    final int blockmaxtime;

    Segment(ArrayList<Integer> times, ArrayList<LatLng> points, double distance, int blockmintime, int blockmaxtime) {
        this.times = times;
        this.points = points;
        // size is the length of times at construction. The lists are kept by reference, so later
        // changes to them are not reflected in size, and a null times list throws
        // NullPointerException.
        this.size = times.size();
        this.distance = distance;
        this.blockmintime = blockmintime;
        this.blockmaxtime = blockmaxtime;
    }
}
