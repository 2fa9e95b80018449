/*
 * Stand-in for Google Play services (maps TileOverlay): a tile layer on a GoogleMap stand-in, kept
 * by its map until removed. The map loads its tiles; nothing is drawn.
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class TileOverlay {
    private final Collection<TileOverlay> owner;

    /** Made by GoogleMap.addTileOverlay, which passes the collection it keeps it in. */
    public TileOverlay(Collection<TileOverlay> owner) {
        this.owner = owner;
    }

    public void remove() {
        owner.remove(this);
    }
}
