/*
 * Supplies map tiles by downloading them over HTTP from a URL template. The constructor picks one
 * of two strategies by screen density, and getTile hands every request to it. LowDensity fetches
 * one tile and re-encodes it; HighDensity fetches the four next-zoom tiles covering the same area
 * and stitches them into one 512-pixel tile with mergeBitmaps. Both advance the shared serverIndex
 * through 1..4, put it in place of each '%' in baseUrl and append zoom, x and y separated by
 * commas. A null tile is returned when a download, URL or decode fails.
 */
package com.aldevex.myworld.map;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class CustomUrlTileProvider implements TileProvider {
    /**
     * Prefix of every request; the tile coordinates are appended directly after it.
     */
    String baseUrl;
    /**
     * Starts at 0, so the first request goes to server 1.
     */
    int serverIndex;
    /**
     * Strategy fixed once in the constructor.
     */
    private GetTiles getTiles;
    interface GetTiles {
        Tile getTile(int x, int y, int zoom);
    }

    /**
     * Draws the bitmaps row by row into a 512x512 canvas: index i goes to column i%2 and row i/2,
     * offset by that bitmap's own size, so with 256-pixel quarters index 3 lands at (256, 256).
     * Each array slot is nulled once drawn, and the canvas is encoded at quality 100 in the given
     * format.
     */
    static byte[] mergeBitmaps(Bitmap[] bitmaps, Bitmap.CompressFormat compressFormat) {
        Bitmap tileBitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        Canvas tileCanvas = new Canvas(tileBitmap);
        Paint p = new Paint();
        for (int i = 0; i < bitmaps.length; i++) {
            int x = (i % 2);
            int y = (i / 2);
            tileCanvas.drawBitmap(bitmaps[i], x * bitmaps[i].getWidth(), y * bitmaps[i].getHeight(), p);
            bitmaps[i] = null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        tileBitmap.compress(compressFormat, 100, stream);
        return stream.toByteArray();
    }

    /**
     * A density above 2 selects HighDensity, so at density 3 each tile is built from four
     * next-zoom tiles; at 2 or below one tile is fetched as is.
     */
    public CustomUrlTileProvider(float density , int width, int height, String url) {
        this.baseUrl = url;
        getTiles = (density > 2) ? new HighDensity() : new LowDensity();
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        return getTiles.getTile(x, y, zoom);
    }

    class LowDensity implements GetTiles {
        @Override
        @SuppressLint("NewApi")
        public Tile getTile(int x, int y, int zoom) {
            InputStream is = null;
            URL url;
            Tile result = null;

            // Keeps serverIndex in 1..4, also while tiles load on several threads: a 4 becomes 1, a
            // 1 becomes 2.
            serverIndex = serverIndex % 4 + 1;

            try {
                // With serverIndex 2, zoom 5, x 10 and y 12, a template "s%/" becomes
                // "s2/5,10,12".
                url = new URL(baseUrl.replace("%", Integer.toString(serverIndex)) + Integer.toString(zoom) + "," + Integer.toString(x) + "," + Integer.toString(y));
            } catch (MalformedURLException e) {
                return result;
            }

            try {
                // Init connection
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.connect();

                // Get InputStream.
                is = conn.getInputStream();

                // inScaled false keeps the decoded bitmap at its source pixel size instead of
                // scaling it for the screen density; the quality hint is only set where the API
                // level supports it.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
                    options.inPreferQualityOverSpeed = true;

                // Convert a bitmap to a byte array to be used with Tile
                Bitmap tileBitmap = BitmapFactory.decodeStream(is, null, options);
                if (tileBitmap == null)
                    return result;
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The image is re-encoded as JPEG at quality 100 and the tile is declared 256x256
                // whatever size the server sent.
                tileBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                result = new Tile(256, 256, stream.toByteArray());

            } catch (IOException e) {
                e.printStackTrace();

            } finally {
                // Closing in finally releases the stream on success and on failure alike.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Null when the URL is malformed, the download fails or its body is no image.
            return result;
        }
    }
    class HighDensity implements GetTiles {
        @Override
        @SuppressLint("NewApi")
        public Tile getTile(int x, int y, int zoom) {

            // The quarters come from zoom+1, so 17 is the highest zoom served at high density; at
            // 18 or above no tile is returned.
            if (zoom + 1 > 18)
                return null;

            InputStream is = null;
            URL[] urls = new URL[4];
            Bitmap[] bitmaps = new Bitmap[4];
            // Doubling gives the top-left child at the next zoom: tile (3,5) at zoom 10 is covered
            // by (6,10), (7,10), (6,11) and (7,11) at zoom 11.
            x *= 2;
            y *= 2;

            for (int i = 0; i < 4; i++) {
                // Each quarter advances serverIndex, so the four requests rotate through the
                // servers.
                serverIndex = serverIndex % 4 + 1;
                try {
                    // Case order matches the mergeBitmaps layout: 0 top-left, 1 top-right, 2
                    // bottom-left, 3 bottom-right.
                    switch (i) {
                        case 0:
                            urls[0] = new URL(baseUrl.replace("%", Integer.toString(serverIndex)) + Integer.toString(zoom+1) + "," + Integer.toString(x  ) + "," + Integer.toString(y  ));
                            break;
                        case 1:
                            urls[1] = new URL(baseUrl.replace("%", Integer.toString(serverIndex)) + Integer.toString(zoom+1) + "," + Integer.toString(x+1) + "," + Integer.toString(y  ));
                            break;
                        case 2:
                            urls[2] = new URL(baseUrl.replace("%", Integer.toString(serverIndex)) + Integer.toString(zoom+1) + "," + Integer.toString(x  ) + "," + Integer.toString(y+1));
                            break;
                        case 3:
                            urls[3] = new URL(baseUrl.replace("%", Integer.toString(serverIndex)) + Integer.toString(zoom+1) + "," + Integer.toString(x+1) + "," + Integer.toString(y+1));
                            break;
                    }
                } catch (MalformedURLException e) {
                    return null;
                }

                // Quarters are fetched one after another; an I/O error on any of them abandons the
                // whole tile.
                try {
                    // Init connection
                    HttpURLConnection conn = (HttpURLConnection) urls[i].openConnection();
                    conn.setDoInput(true);
                    conn.connect();

                    // Get InputStream.
                    is = conn.getInputStream();

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inScaled = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
                        options.inPreferQualityOverSpeed = true;

                    // Decode this quarter of the tile
                    bitmaps[i] = BitmapFactory.decodeStream(is, null, options);
                    // A quarter whose body is no image drops the whole tile too.
                    if (bitmaps[i] == null)
                        return null;

                } catch (IOException e) {
                    e.printStackTrace();
                    return null;

                } finally {
                    // Closes this quarter's stream before the next request or the return.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // images are ready
            return new Tile(512, 512, mergeBitmaps(bitmaps, Bitmap.CompressFormat.JPEG));
        }
    }
}
