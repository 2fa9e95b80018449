/*
 * Stand-in for Google Play services (maps OnMapReadyCallback): receives the GoogleMap stand-in
 * once the map's fragment has made its view.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
