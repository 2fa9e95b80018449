/*
 * Stand-in for Google Play services (maps Marker): a marker on a GoogleMap stand-in. It lives in
 * its map's marker list until removed. Its info window is made by the map's InfoWindowAdapter
 * (getInfoWindow, else getInfoContents) when shown; at most one marker of a map shows one. Nothing
 * is drawn.
 */
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

import java.util.Collection;

public final class Marker {
    private final Collection<Marker> owner;
    private final GoogleMap.InfoWindowAdapter infoWindows;
    private final LatLng position;
    private final String title;
    private final String snippet;
    final BitmapDescriptor icon;
    private Object tag;
    View infoWindow;
    private boolean infoWindowShown;

    /** Made by GoogleMap.addMarker, which passes the collection it keeps it in and its info window source. */
    public Marker(MarkerOptions options, Collection<Marker> owner, GoogleMap.InfoWindowAdapter infoWindows) {
        this.owner = owner;
        this.infoWindows = infoWindows;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void showInfoWindow() {
        if (!owner.contains(this))
            return;
        for (Marker marker : owner)
            marker.hideInfoWindow();
        infoWindowShown = true;
        infoWindow = infoWindows.getInfoWindow(this);
        // When there is no adapter, or both of its calls give null, the window stays null here,
        // while the real marker shows its default window with the title and snippet.
        if (infoWindow == null)
            infoWindow = infoWindows.getInfoContents(this);
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        infoWindow = null;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        hideInfoWindow();
        owner.remove(this);
    }
}
