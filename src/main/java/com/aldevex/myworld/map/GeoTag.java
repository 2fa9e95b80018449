/*
 * Holds one geotag read from JSON and fetches its image lazily at a requested width. getImage
 * returns the stored bitmap when the width matches; otherwise it starts one background download
 * and returns null. When the download ends, the bitmap is stored, and if the last marker passed in
 * has its info window open, that window is shown again so it can fetch the image.
 */
package com.aldevex.myworld.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.InputStream;
import java.net.URL;

class GeoTag {
    public LatLng point;
    public int timestamp;
    public int accuracy;
    public String text;
    public String imagefile;
    private Bitmap image = null;
    private int imageWidth = 0;
    private boolean imageBeingRetrieved = false;
    private Marker marker;

    public boolean hasImage() {
        return (imagefile != null && !imagefile.equals(""));
    }
    /**
     * Records the marker on every call so the latest one is refreshed after loading; a call made
     * while a download is running returns null without starting another, even for a new width.
     */
    public Bitmap getImage(int width, Marker marker) {
        this.marker = marker;
        if (image != null && imageWidth == width) {
            return image;
        } else {
            if (!imageBeingRetrieved) {
                // Start background loading image
                imageBeingRetrieved = true;
                imageWidth = width;
                new DownloadImageTask().execute("http://cdn01.mapservice.example/geotags/flag.php?f=" + imagefile + "&w=" + Integer.toString(width) + "&h=" + Integer.toString(width));
            }
            return null;
        }
    }
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... urls) {
            Bitmap bitmap = null;
            // Any failure, including a bad URL or a body that does not decode, yields a null
            // bitmap.
            try (InputStream in = new URL(urls[0]).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception ignored) {
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // apply and update marker
            image = result;
            // The flag is cleared even on failure, so the next getImage call retries.
            imageBeingRetrieved = false;
            if (image != null && marker != null && marker.isInfoWindowShown())
                marker.showInfoWindow();
        }
    }
}
