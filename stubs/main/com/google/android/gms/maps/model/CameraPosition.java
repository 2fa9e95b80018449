/*
 * Stand-in for Google Play services (maps CameraPosition): where the map's camera looks (no tilt or bearing:
 * the stand-in map is always seen from straight above, north up).
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    /**
     * A null target is kept here, while the real constructor rejects it.
     */
    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
