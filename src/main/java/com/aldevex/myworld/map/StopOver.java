/*
 * Describes one stopover at a point between a start and an end time, with a stop count starting at
 * 1, a diameter and a number. It renders the stopover's length as readable text.
 */
package com.aldevex.myworld.map;

import com.google.android.gms.maps.model.LatLng;

class StopOver {

    LatLng point;
    long startTime;
    long endTime;
    int stopCount = 1;
    double diameter = 0;
    int number = 0;

    StopOver(LatLng point, long startTime, long endTime) {
        this.point = point;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Passes endTime - startTime, which the formatter reads as seconds.
     */
    String getDuration() {
        return getDuration(endTime - startTime);
    }

    /**
     * Builds up to three parts, skipping any that are zero and adding a plural "s" for counts
     * above 1. For example, 3725 gives "1 hour 2 minutes 5 seconds" and 3660 gives "1 hour 1
     * minute". Zero or negative input gives an empty string.
     */
    private static String getDuration(long sec) {
        StringBuilder formattedText = new StringBuilder();

        // sec / 3600 is long division, so the value is already whole before it becomes a double.
        double fract = sec / 3600;
        if(fract > 0) {
            fract = Math.floor(fract);
            formattedText.append((int) fract);
            formattedText.append(" hour");
            if(fract > 1) formattedText.append('s');
        }

        fract = (sec % 3600) / 60;
        if(fract > 0) {
            if(formattedText.length() > 0) formattedText.append(' ');
            fract = Math.floor(fract);
            formattedText.append((int) fract);
            formattedText.append(" minute");
            if(fract > 1) formattedText.append('s');
        }

        if((sec % 60) > 0) {
            if(formattedText.length() > 0) formattedText.append(' ');
            formattedText.append((int) (sec % 60));
            formattedText.append(" second");
            if((sec % 60) > 1) formattedText.append('s');
        }

        return formattedText.toString();
    }
}
