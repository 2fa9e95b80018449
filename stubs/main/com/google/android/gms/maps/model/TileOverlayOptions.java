/*
 * Stand-in for Google Play services (maps TileOverlayOptions): the tile provider of a new tile
 * overlay. The z-index is not kept: the stand-in draws no layers.
 */
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    private TileProvider tileProvider;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

    public TileOverlayOptions zIndex(float zIndex) {
        return this;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }
}
