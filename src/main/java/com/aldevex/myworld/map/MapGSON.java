/*
 * Parses compact JSON arrays into map data with Gson's streaming reader. readPlot reads [lat, lon]
 * pairs into a point list and a bounds builder. readMultiPlot reads [lat, lon, time, ...] entries,
 * newest first, into track segments split at long or distant gaps, and can collect stop-overs on
 * the way. readGeotags reads objects with one-letter keys into GeoTag instances. distanceTo is the
 * haversine distance in metres that the segment and stop-over rules are measured with.
 */
package com.aldevex.myworld.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.ArrayList;

class MapGSON {
    static void readPlot(JsonReader reader, ArrayList<LatLng> points, LatLngBounds.Builder bounds) throws IOException {
        double a1 = 0;
        double o1 = 0;
        LatLng point;

        reader.beginArray();
        while (reader.hasNext()) {
            reader.beginArray();
            double value = reader.nextDouble();
            // A zero coordinate repeats the previous one: [52.1, 4.3] then [0, 4.4] gives (52.1,
            // 4.4); a zero on the first entry stays 0.
            double a = (value == 0) ? a1 : (a1 = value);
            value = reader.nextDouble();
            double o = (value == 0) ? o1 : (o1 = value);
            point = new LatLng(a, o);
            points.add(point);
            bounds.include(point);
            reader.endArray();
        }
        reader.endArray();
    }

    /**
     * Times run backwards: the first entry holds an absolute time and each later one a gap, turned
     * into an absolute time with t1 minus gap. Example: [52.0, 4.0, 100000], [0, 4.001, 30],
     * [52.05, 0, 2000] gives 99970 about 68 m from the first point; the 2000-second gap then
     * closes that segment and opens one at 97970 at (52.05, 4.001).
     */
    static void readMultiPlot(JsonReader reader, ArrayList<Segment> multiPoly, boolean includeStopOvers, ArrayList<StopOver> stopovers) throws IOException {
        double a1 = 0;
        double o1 = 0;
        double sa = 0;
        double so = 0;
        double distance = 0;
        double blockDistance = 0;
        double stopDiameter = 0;
        int t1 = 0;
        int timestamp;
        int blockstart = 0;
        int stopcount = 0;
        LatLngBounds.Builder stopcircle = new LatLngBounds.Builder();

        ArrayList<Integer> times = new ArrayList<>();
        ArrayList<LatLng> points = new ArrayList<>();
        LatLng point;

        reader.beginArray();
        while (reader.hasNext()) {
            StopOver stopOver;
            reader.beginArray();
            double value = reader.nextDouble();
            // Same zero-means-unchanged rule as readPlot; a1 and o1 are updated further down.
            double a = (value == 0) ? a1 : value;
            value = reader.nextDouble();
            double o = (value == 0) ? o1 : value;
            // after the first point, the value is the number of seconds before the previous point
            timestamp = reader.nextInt();
            point = new LatLng(a, o);

            if (t1 != 0) {
                distance = distanceTo(a1, o1, a, o);
                // workin on stopovers...
                if (includeStopOvers) {
                    // A gap over 59 s within 48 m of the current stop's first point extends that
                    // stop; a gap of 144 to 1250 m within 1800 s is plain travel; anything else
                    // opens a new stop at this point.
                    if (timestamp > 59) {
                        // we've stood still which qualifies towards being a stop over.
                        if (stopcount > 0 && (stopDiameter = Math.max(stopDiameter, distanceTo(a, o, sa, so))) < 48) {
                            // stayed within boundaries of first initial stop over point, add one to the stop over count
                            stopOver = stopovers.get(0);
                            // The stop's point becomes the centre of the bounds of every point it
                            // has absorbed.
                            stopOver.point = stopcircle.include(point).build().getCenter();
                            stopOver.stopCount++;
                            // Since points go back in time, each absorbed point moves the stop's
                            // start earlier.
                            stopOver.startTime = t1 - timestamp;
                            stopOver.diameter = stopDiameter;
                        } else if(144 < distance && distance <= 1250 && timestamp <= 1800){
                            // count as succesfull regular poly segment (tracking has not broke)
                        } else {
                            // we'er out of the boundaries, create a new stop over
                            stopcount = 1;
                            stopDiameter = 0;
                            sa = a;
                            so = o;
                            stopcircle = new LatLngBounds.Builder();
                            stopcircle.include(point);
                            // Index 0 always holds the current stop, which is the one extended
                            // above.
                            stopovers.add(0, new StopOver(point, t1 - timestamp, t1));
                        }
                    } else {
                        // instant stop over, purely movement
                        if (stopcount > 0 && distanceTo(a, o, sa, so) < 48) {
                            // count as succesfull regular poly segment (tracking has not broke)
                        } else {
                            // we can't count a multi poly now as either it is not within the same location
                            // as the previous points or we stood still long enough, reset stop over check
                            stopcount = 0;
                        }
                    }
                }
                // Points up to 1250 m and 1800 s apart stay in one segment; a bigger jump closes
                // the current one.
                if (distance <= 1250 && timestamp <= 1800) {
                    // count as succesfull regular poly segment (tracking has not broke)
                    timestamp = t1 - timestamp;
                } else {
                    // Prepending, with each segment's lists filled at index 0, leaves segments and
                    // their points ordered oldest first; t1 is the closed block's oldest time and
                    // blockstart its newest.
                    multiPoly.add(0, new Segment(times, points, blockDistance, t1, blockstart));
                    times = new ArrayList<>();
                    points = new ArrayList<>();
                    timestamp = t1 - timestamp;
                    blockstart = timestamp;
                    // Zeroing distance keeps the jump between segments out of the new block's
                    // length.
                    distance = 0;
                    blockDistance = 0;
                }
                // up the block distance, then proceed
                blockDistance += distance;
            } else {
                blockstart = timestamp;
            }
            a1 = a;
            o1 = o;
            t1 = timestamp;
            times.add(0, timestamp);
            points.add(0, point);

            // Ignore optional values
            while (reader.hasNext()) {
                // Values after the third are skipped, so extra fields do not break the array
                // parsing.
                reader.skipValue();
            }
            reader.endArray();
        }
        reader.endArray();
        // The last open block is only added when it holds points, so an empty input adds no
        // segment.
        if (times.size() > 0) {
            multiPoly.add(0, new Segment(times, points, blockDistance, t1, blockstart));
        }
        // Numbers stop-overs by list position, 1 at the front, so with an empty starting list the
        // oldest stop found is 1.
        for (int i = stopovers.size(); i > 0; i--) {
            stopovers.get(i - 1).number = i;
        }
    }
    static void readGeotags(JsonReader reader, ArrayList<GeoTag> geoTags) throws IOException {
        GeoTag tag;
        double a;
        double o;

        // Keys a and o give the position, t the time, c the accuracy, v the text and y the image
        // file; unknown keys are skipped, and a missing position stays (0, 0).
        reader.beginArray();
        while (reader.hasNext()) {
            tag = new GeoTag();
            a = 0;
            o = 0;
            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "a":
                        a = reader.nextDouble();
                        break;
                    case "o":
                        o = reader.nextDouble();
                        break;
                    case "t":
                        tag.timestamp = reader.nextInt();
                        break;
                    case "c":
                        tag.accuracy = reader.nextInt();
                        break;
                    case "v":
                        tag.text = reader.nextString();
                        break;
                    case "y":
                        tag.imagefile = reader.nextString();
                        break;
                    default:
                        reader.skipValue();
                }
            }
            reader.endObject();
            tag.point = new LatLng(a, o);
            geoTags.add(tag);
        }
        reader.endArray();
    }
    /**
     * Takes degrees and returns metres on a sphere of radius 6372797 m: 0.001° of latitude comes
     * to about 111 m.
     */
    static double distanceTo(double a1, double o1, double a2, double o2) {
        double R = 6372797;
        double dLat = a2 * (Math.PI / 180) - a1 * (Math.PI / 180);
        double dLon = o2 * (Math.PI / 180) - o1 * (Math.PI / 180);
        a1 = a1 * (Math.PI / 180);
        a2 = a2 * (Math.PI / 180);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(a1) * Math.cos(a2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return R * c;
    }
}
