/*
 * Loads avatar and map-marker bitmaps from the app's private files directory. The getRemote
 * variants download into that directory when no usable file exists. Every lookup goes through
 * fromDisk, which treats files older than a fixed modification-time cutoff, or files that fail to
 * decode, as missing. Coloured variants are stored under the name filename_color, for example
 * "abc_66BD29". Only bitmaps for DEFAULT_AVATAR_FILENAME are kept in memory, so any other name is
 * decoded from disk on every call.
 */
package com.aldevex.myworld.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.aldevex.myworld.network.PostRequest;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.internal.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.HashMap;

import okio.BufferedSink;
import okio.Okio;

class MapMarkerLoader {

    static final String DEFAULT_AVATAR_FILENAME = "_def_";
    /**
     * Hex colour strings picked by the colorId overloads; colorId must be 0 to 4, and any other
     * value throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] COLORS = {
            "83B2FC", "66BD29", "FFD300", "AFAFAF", "800080" };

    private final Context context;
    private final File filesDir;
    /**
     * Cache keyed by on-disk file name, filled only by fromDisk and only for the default avatar;
     * nothing here removes entries, so a cached default outlives later changes to its file.
     */
    private final HashMap<String,Bitmap> markerMap;
    /**
     * Sent as the d query parameter of each download, rendered by Float.toString, for example
     * "2.0".
     */
    private final float density;

    MapMarkerLoader(Context context) {
        this.context = context;
        this.filesDir = context.getFilesDir();
        this.markerMap = new HashMap<>();
        this.density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Returns the bitmap without network access, or null when the file is missing, older than the
     * cutoff or undecodable.
     */
    Bitmap getLocal(String filename) {
        Bitmap b;
        if(filename.equals(DEFAULT_AVATAR_FILENAME)) {
            b = markerMap.get(filename);
            if(b != null) return b;
        }
        return fromDisk(new File(filesDir, filename), filename);
    }

    Bitmap getLocal(String filename, int colorId) {
        return getLocal(filename, COLORS[colorId]);
    }

    Bitmap getLocal(String filename, String colorValue) {
        Bitmap b;
        if(filename.equals(DEFAULT_AVATAR_FILENAME)) {
            b = markerMap.get(filename + "_" + colorValue);
            if(b != null) return b;
        }
        // The colour suffix goes into the file name, but the plain filename is passed so fromDisk
        // can decide whether to cache the result.
        return fromDisk(new File(filesDir, filename + "_" + colorValue), filename);
    }

    Bitmap getRemote(String filename) {
        Bitmap b;
        if(filename.equals(DEFAULT_AVATAR_FILENAME)) {
            b = markerMap.get(filename);
            if(b != null) return b;
        }
        File f = new File(filesDir, filename);
        b = fromDisk(f, filename);
        // On a miss, the image is downloaded into the same file, because openFileOutput writes
        // into filesDir under f's name. It is then decoded again, and this second fromDisk also
        // deletes a partial or broken download.
        if(b == null) {
            try {
                // The "%" is replaced to give the query av=<filename>&d=<density>.
                download("http://cdn01.mapsite.example/avatars/mobile.php?av=%"
                                .replace("%", filename + "&d=" + Float.toString(density)),
                        context.openFileOutput(f.getName(), Context.MODE_PRIVATE));
            } catch(FileNotFoundException ignored) {}
            b = fromDisk(f, filename);
        }
        return b;
    }

    Bitmap getRemote(String filename, int colorId) {
        return getRemote(filename, COLORS[colorId]);
    }

    Bitmap getRemote(String filename, String colorValue) {
        Bitmap b;
        if(filename.equals(DEFAULT_AVATAR_FILENAME)) {
            b = markerMap.get(filename + "_" + colorValue);
            if(b != null) return b;
        }
        File f = new File(filesDir, filename + "_" + colorValue);
        b = fromDisk(f, filename);
        if(b == null) {
            try {
                // Only av is filled in through replace; c and d are appended, giving
                // av=<filename>&c=<color>&d=<density>.
                download("http://cdn01.mapsite.example/avatars/marker.php?av=%"
                                .replace("%", filename) + "&c=" + colorValue + "&d=" + Float.toString(density),
                        context.openFileOutput(f.getName(), Context.MODE_PRIVATE));
            } catch(FileNotFoundException ignored) {}
            b = fromDisk(f, filename);
        }
        return b;
    }

    private Bitmap fromDisk(File f, String filename) {
        // Files last modified before the hard-coded epoch-millisecond cutoff are deleted and
        // treated as absent, so getRemote fetches a fresh copy.
        if(f.exists() && f.lastModified() < 1481042876000L)
            f.delete();
        if(f.exists()) {
            // A file that exists but does not decode is deleted, so a later getRemote downloads it
            // again.
            Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath());
            if(b != null) {
                // The key is the on-disk name, which matches the filename or filename_color keys
                // the public methods read.
                if(filename.equals(DEFAULT_AVATAR_FILENAME))
                    markerMap.put(f.getName(), b);
                return b;
            }
            else f.delete();
        }
        return null;
    }

    /**
     * Streams the response body for url into os and closes both streams; any failure is swallowed,
     * leaving whatever bytes were written for fromDisk to judge.
     */
    private static void download(String url, OutputStream os) {
        BufferedSink sink = null;
        try {
            sink = Okio.buffer(Okio.sink(os));
            // The request carries MapActivity.username as its User-Agent header.
            sink.writeAll(PostRequest.postAndReturnSource(new Request.Builder()
                    .url(url)
                    .addHeader("User-Agent", MapActivity.username)
                    .build()));
        } catch(Exception ignored) {
        } finally {
            if(sink != null) Util.closeQuietly(sink);
            if(os != null) Util.closeQuietly(os);
        }
    }

}
