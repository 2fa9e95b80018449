/*
 * Stand-in for Google Play services (maps LatLngBounds): a latitude/longitude rectangle. A bounds
 * whose west edge lies east of its east edge crosses the 180th meridian. The Builder grows the
 * rectangle by the smaller of the two ways round the globe, as the real one does.
 */
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (northeast.latitude < southwest.latitude)
            throw new IllegalArgumentException("southern latitude exceeds northern latitude");
        this.southwest = southwest;
        this.northeast = northeast;
    }

    private static boolean containsLongitude(double west, double east, double longitude) {
        return (west <= east) ? (west <= longitude && longitude <= east) : (west <= longitude || longitude <= east);
    }

    public LatLng getCenter() {
        double west = southwest.longitude;
        double east = northeast.longitude;
        return new LatLng((southwest.latitude + northeast.latitude) / 2, (west <= east) ? (west + east) / 2 : (west + east + 360) / 2);
    }


    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.NaN;
        private double east = Double.NaN;

        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            double longitude = point.longitude;
            if (Double.isNaN(west)) {
                west = longitude;
                east = longitude;
            } else if (!containsLongitude(west, east, longitude)) {
                // Extend towards whichever edge is nearer going round the globe.
                if (((west - longitude) + 360) % 360 < ((longitude - east) + 360) % 360)
                    west = longitude;
                else
                    east = longitude;
            }
            return this;
        }

        public LatLngBounds build() {
            if (Double.isNaN(west))
                throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
