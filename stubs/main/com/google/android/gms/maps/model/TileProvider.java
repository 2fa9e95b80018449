/*
 * Stand-in for Google Play services (maps TileProvider): gives the tile at x, y and zoom, or null
 * when there is none. The map stand-in asks for no tiles by itself.
 */
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile getTile(int x, int y, int zoom);
}
