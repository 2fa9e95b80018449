/*
 * Public mutable carrier of a username, a latitude and longitude, a marker drawable, an avatar
 * file name and a static map bitmap.
 */
package com.aldevex.myworld.map;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class RelationRequest {
    public String username;
    public double lat;
    public double lng;
    public BitmapDrawable marker;
    public String avatar_file;
    public Bitmap staticmap;
}
