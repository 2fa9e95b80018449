/*
 * Formats a distance in metres as miles, or as feet below one mile, using 1609.344 m per mile and
 * 3.2808399 ft per metre.
 */
package com.aldevex.myworld.map;

import java.util.Formatter;
import java.util.Locale;

class MileDistanceFormatter implements DistanceFormatter {

    public String format(double distance) {
        double value = distance/1609.344;
        String retval;
        // Feet are floored, so 1000 m gives "3280 ft". Above 10 miles whole miles are floored, so
        // 20000 m gives "12 mi". Otherwise the value is floored to hundredths and Double.toString
        // drops trailing zeros, so 5000 m gives "3.1 mi".
        if(distance < 1609.344) {
            retval = Integer.toString((int)Math.floor(distance * 3.28083990)) + " ft";
        }
        else if(value > 10) {
            retval = Integer.toString((int)Math.floor(value)) + " mi";
        }
        else {
            retval = Double.toString(Math.floor(value*100)/100) + " mi";
        }
        return retval;
    }

    /**
     * Rounds instead of flooring and always prints two decimals with a dot, so 5000 m gives "3.11
     * mi".
     */
    public String formatMajor(double distance) {
        double retval = Math.round(distance/1609.344 * 100);
        retval /= 100;
        StringBuilder sb = new StringBuilder();
        Formatter f = new Formatter(sb, Locale.US);
        return f.format("%.2f", retval) + " mi";
    }

}
