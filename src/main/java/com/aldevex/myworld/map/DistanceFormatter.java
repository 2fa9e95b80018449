/*
 * Turns a distance in metres into display text, in two styles.
 */
package com.aldevex.myworld.map;

interface DistanceFormatter {
    String formatMajor(double metres);
    String format(double metres);
}
