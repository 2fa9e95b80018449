/*
 * Stand-in for Google Play services (maps Circle): a circle on a GoogleMap stand-in, kept in its
 * map's circle list until removed. Nothing is drawn.
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Circle {
    private final Collection<Circle> owner;
    private LatLng center;
    private double radius;

    /** Made by GoogleMap.addCircle, which passes the collection it keeps it in. */
    public Circle(CircleOptions options, Collection<Circle> owner) {
        this.owner = owner;
        center = options.center;
        radius = options.radius;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void remove() {
        owner.remove(this);
    }
}
