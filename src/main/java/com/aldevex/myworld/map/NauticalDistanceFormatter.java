/*
 * Formats a distance in metres as nautical miles at 1852 m each, with a short form and a major
 * form but no smaller unit.
 */
package com.aldevex.myworld.map;

import java.util.Formatter;
import java.util.Locale;

class NauticalDistanceFormatter implements DistanceFormatter {

    public String format(double distance) {
        distance /= 1852;
        String retval;
        // Above 10 nm the int cast truncates, so 20000 m gives "10 nm". Otherwise the value is
        // floored to hundredths, so 3704 m gives "2.0 nm".
        if(distance > 10) {
            retval = Integer.toString((int)distance) + " nm";
        }
        else {
            retval = Double.toString(Math.floor(distance*100)/100) + " nm";
        }
        return retval;
    }

    /**
     * Rounds to hundredths and always prints two decimals, so 3704 m gives "2.00 nm".
     */
    public String formatMajor(double distance) {
        double retval = Math.round(distance/1852 * 100);
        retval /= 100;
        StringBuilder sb = new StringBuilder();
        Formatter f = new Formatter(sb, Locale.US);
        return f.format("%.2f", retval) + " nm";
    }

}
