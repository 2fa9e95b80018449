/*
 * Translates the app's own map-type codes into GoogleMap map types and applies them to a map.
 * setMapType stores the code and returns the matching GoogleMap constant. updateMap applies that
 * type after removing any overlay left by the previous call. For the OpenStreetMap code the base
 * map is turned off and a custom 256×256 tile overlay is added, with zoom capped at 18.
 */
package com.aldevex.myworld.map;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

class MapTypeHandler {

    /**
     * These are app codes, not GoogleMap constants; getGoogleMapType maps each one to a GoogleMap
     * type.
     */
    static final int MAP_TYPE_ROADMAP = 1;
    private static final int MAP_TYPE_HYBRID = 2;
    private static final int MAP_TYPE_SATELLITE = 3;
    private static final int MAP_TYPE_TERRAIN = 4;
    private static final int MAP_TYPE_OPENSTREETMAP = 10;

    private float density;

    MapTypeHandler(float density) {
        this.density = density;
    }

    private int mapType;
    private TileOverlay overlay;

    int setMapType(int mapType) {
        this.mapType = mapType;
        return getGoogleMapType();
    }

    private int getGoogleMapType() {
        switch(mapType) {
            // Unknown codes, including the field's initial 0, are rewritten to MAP_TYPE_ROADMAP
            // and fall through to its case, so setMapType(7) stores 1 and returns MAP_TYPE_NORMAL.
            default:
                mapType = MAP_TYPE_ROADMAP;
            case MAP_TYPE_ROADMAP:
                return GoogleMap.MAP_TYPE_NORMAL;
            case MAP_TYPE_HYBRID:
                return GoogleMap.MAP_TYPE_HYBRID;
            case MAP_TYPE_TERRAIN:
                return GoogleMap.MAP_TYPE_TERRAIN;
            case MAP_TYPE_SATELLITE:
                return GoogleMap.MAP_TYPE_SATELLITE;
            case MAP_TYPE_OPENSTREETMAP:
                return GoogleMap.MAP_TYPE_NONE;
        }
    }

    void updateMap(final GoogleMap map) {
        // Removing the previous overlay first keeps overlays from stacking up over repeated calls.
        if(overlay != null) {
        	overlay.remove();
        }
        try {
            // setMapType is called only when the type differs from the map's current one.
            if(map.getMapType() != getGoogleMapType()) map.setMapType(getGoogleMapType());
            if(mapType == MAP_TYPE_OPENSTREETMAP) {
                // zIndex -1 draws these tiles below overlays left at the default zIndex of 0.
                overlay = map.addTileOverlay(new TileOverlayOptions()
                        .tileProvider(new CustomUrlTileProvider(density, 256, 256,
                            "http://cdn0%.mapsite.example/osm.php?d=")).zIndex(-1));
                // Zoom levels above 18 are pulled back to 18 when these tiles are in use.
                if(map.getCameraPosition().zoom > 18) {
                    map.moveCamera(CameraUpdateFactory.zoomTo(18));
                }
            }
        } catch (NullPointerException e) {
        }
	}

}
