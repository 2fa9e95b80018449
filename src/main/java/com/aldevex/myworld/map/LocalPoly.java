/*
 * Static track buffer shared through the class: times and points are parallel lists that are
 * trimmed and cleared together, with acc reset on clear.
 */
package com.aldevex.myworld.map;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

class LocalPoly {
    static final ArrayList<Integer> times = new ArrayList<>();
    static final ArrayList<LatLng> points = new ArrayList<>();
    static int acc;
    /**
     * Treats times as ascending: it finds the last entry older than the cutoff and removes it and
     * every entry before it, so times 5, 8, 12 with cutoff 10 leave only 12.
     */
    static void dropPointsBelowTimestamp(int timestamp) {
        for (int i = times.size() - 1; i >= 0; i--) {
            if (times.get(i) < timestamp) {
                times.subList(0, i + 1).clear();
                points.subList(0, i + 1).clear();
                break;
            }
        }
    }
    static void clear() {
        times.clear();
        points.clear();
        acc = 0;
    }
}
