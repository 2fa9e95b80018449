/*
 * Formats metres as kilometre or metre text.
 */
package com.aldevex.myworld.map;

import java.util.Locale;

class KilometerDistanceFormatter implements DistanceFormatter {
    public String formatMajor(double metres) {
        // Rounds to hundredths and always prints two decimals: 1234.5 m gives 1.23 km.
        return String.format(Locale.US, "%.2f", Math.round((metres / 1000) * 100.0) / 100.0) + " km";
    }
    public String format(double metres) {
        String result;
        if (metres < 1000) {
            result = Integer.toString((int)metres) + " m";
        } else {
            double km = metres / 1000;
            // Up to 10 km the value is floored to hundredths (2567 m gives 2.56 km); above it only
            // whole kilometres are shown, and below 1000 m whole metres.
            if (km > 10) {
                result = Integer.toString((int)Math.floor(km)) + " km";
            } else {
                result = Double.toString(Math.floor(km * 100) / 100.0) + " km";
            }
        }
        return result;
    }
}
