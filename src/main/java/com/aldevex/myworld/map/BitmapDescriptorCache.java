/*
 * Memoises marker descriptors per bitmap: cache builds one the first time a bitmap is seen and
 * returns that same one afterwards, or null for a null bitmap; clear empties the shared map.
 */
package com.aldevex.myworld.map;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.WeakHashMap;

class BitmapDescriptorCache {
    /**
     * Weak keys let an entry go once nothing else holds its bitmap.
     */
    private static WeakHashMap<Bitmap,BitmapDescriptor> cache = new WeakHashMap<>();
    static BitmapDescriptor cache(Bitmap source) {
        BitmapDescriptor result = null;
        if (source != null) {
            if (! cache.containsKey(source))
                cache.put(source, BitmapDescriptorFactory.fromBitmap(source));
            result = cache.get(source);
        }
        return result;
    }
    static void clear() {
        cache.clear();
    }
}
