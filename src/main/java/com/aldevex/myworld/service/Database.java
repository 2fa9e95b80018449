/*
 * Holds batches of recorded locations and pending geo-tags in SQLite and keeps the counters in
 * GPSService in step with the stored rows. addBlock stores location batches. getBlock packs up to
 * 25 of the oldest batches into one form body and records the rows it used in static fields;
 * delBlock later deletes exactly those rows, so each delBlock depends on a preceding getBlock.
 * addGeotag stores geo-tags and submitGeoTags uploads them: text-only ones in batches, image ones
 * one at a time, first a small image and then a large one. Every database access is synchronized
 * on the instance and opens and closes its own connection.
 */
package com.aldevex.myworld.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.aldevex.myworld.network.PostRequest;
import com.aldevex.myworld.network.ProgressFileRequestBody;
import com.aldevex.myworld.util.Login;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.File;

public class Database extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 2;

    private static final String DATABASE_NAME = "MyWorldDS";

    private static final String TABLE_LOCATIONS = "l";
    private static final String TABLE_GEOTAGS = "f";

    private static final String KEY_ID = "i";
    private static final String KEY_NUM = "c";
    private static final String KEY_DATA = "d";

    private static final String KEY_GEOTAG_STATE = "s";
    private static final String KEY_GEOTAG_IMG = "f";

    /**
     * These hold the number of locations and the comma-separated row ids taken by the last
     * getBlock, and delBlock consumes and resets them. Being static, they are shared by all
     * instances.
     */
    private static int history_amount;
    private static StringBuilder history_keys = new StringBuilder();

    /**
     * Stays true while submitGeoTags runs, so a call that starts in the meantime returns at once.
     */
    private static boolean submittingFlags = false;

    /**
     * Besides opening the helper, seeds GPSService's counters from the stored rows. savedLocs
     * becomes the sum of all location counts, savedGeoTags the geo-tag rows in state 0, and
     * savedGeoTagImages those in state 1.
     */
    public Database(Context context) {

        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor locCursor = db.rawQuery("SELECT SUM("+KEY_NUM+") FROM "+TABLE_LOCATIONS, null);
        GPSService.savedLocs = (locCursor.moveToFirst()) ? locCursor.getInt(0) : 0;
        locCursor.close();

        locCursor = db.rawQuery("SELECT COUNT("+KEY_ID+") FROM "+TABLE_GEOTAGS+" WHERE "+KEY_GEOTAG_STATE+"=0", null);
        GPSService.savedGeoTags = (locCursor.moveToFirst()) ? locCursor.getInt(0) : 0;
        locCursor.close();

        locCursor = db.rawQuery("SELECT COUNT("+KEY_ID+") FROM "+TABLE_GEOTAGS+" WHERE "+KEY_GEOTAG_STATE+"=1", null);
        GPSService.savedGeoTagImages = (locCursor.moveToFirst()) ? locCursor.getInt(0) : 0;
        locCursor.close();

        db.close();

    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE "+TABLE_LOCATIONS+"("+KEY_ID+" INTEGER PRIMARY KEY,"+KEY_NUM+" INTEGER,"+KEY_DATA+" TEXT)");
        // Column s records how far a geo-tag has got: 0 for text-only rows and for image rows
        // whose small image is not yet sent, 1 for image rows still waiting for the large image. A
        // NULL in column f marks a geo-tag as text-only.
        db.execSQL("CREATE TABLE "+TABLE_GEOTAGS+"("+KEY_ID+" INTEGER PRIMARY KEY,"+KEY_DATA+" TEXT,"+KEY_GEOTAG_STATE+" INTEGER DEFAULT 0,"+KEY_GEOTAG_IMG+" TEXT)");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change throws away all unsent locations and geo-tags and recreates empty
        // tables.
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_LOCATIONS);
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_GEOTAGS);
        onCreate(db);
    }

    void addBlock(int amount, String data) {

        ContentValues values = new ContentValues();
        values.put(KEY_NUM, amount);
        values.put(KEY_DATA, data);

        synchronized (this) {

            SQLiteDatabase db = this.getWritableDatabase();
            if(db.insert(TABLE_LOCATIONS, null, values) != -1)
                GPSService.savedLocs+=amount;
            db.close();

        }

    }

    void delBlock() {

        synchronized (this) {
            SQLiteDatabase db = this.getWritableDatabase();
            // Builds "DELETE FROM l WHERE i IN (" + the ids recorded by getBlock + ")" by
            // prepending to history_keys. For recorded ids 3,4,7 the statement removes exactly
            // those three rows.
            db.execSQL(history_keys.append(')').insert(0, " IN (").insert(0, KEY_ID).insert(0, " WHERE ").insert(0, TABLE_LOCATIONS).insert(0, "DELETE FROM ").toString());
            db.close();
        }

        GPSService.savedLocs-=history_amount;

        history_amount = 0;
        history_keys.setLength(0);

    }

    RequestBody getBlock() {

        // Cleared first, so with an empty table the body holds only the i= field and no row is
        // recorded.
        history_amount = 0;
        history_keys.setLength(0);
        StringBuilder formData = new StringBuilder("i=").append(Login.idkey);

        synchronized (this) {

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT "+KEY_ID+","+KEY_NUM+","+KEY_DATA+" FROM "+TABLE_LOCATIONS+" ORDER BY "+KEY_ID+" LIMIT 25", null);
            if(cursor.moveToNext()) {

                //Process the history cursor
                if(!cursor.isLast()) {

                    //Loop through the history and append to our query, at most 300 locations per request
                    int blockNum = 0;
                    StringBuilder blockId = new StringBuilder();
                    do {
                        // Prefixes each row's fields with its index: with blockNum 0, a stored
                        // "z=A&l=B&v=C" becomes "&b[0][z]=A&b[0][l]=B&b[0][v]=C". blockId is
                        // cleared after each row, so the next row starts again from "&b[1]".
                        formData.append(cursor.getString(2).replace("z=", blockId.append("&b[").append(blockNum++).append(']').toString() + "[z]=").replace("&l", blockId+"[l]").replace("&v", blockId+"[v]"));
                        // blockNum has already been incremented in the line above, so a comma goes
                        // before every id except the first, giving for example "3,4,7".
                        if(blockNum>1)
                            history_keys.append(',');
                        history_keys.append(cursor.getString(0));
                        history_amount+=cursor.getInt(1);

                        blockId.setLength(0);
                    } while(cursor.moveToNext() && (history_amount+cursor.getInt(1) <= 300));

                } else {

                    formData.append('&').append(cursor.getString(2));
                    history_keys.append(cursor.getString(0));
                    history_amount = cursor.getInt(1);

                }

            }

            cursor.close();
            db.close();

        }

        return RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), formData.toString());

    }

    /**
     * A null path stores NULL in the image column, which submitGeoTags treats as a text-only
     * geo-tag. Every new row starts in state 0 and so counts towards savedGeoTags.
     */
    public void addGeotag(String data, String path) {
        ContentValues values = new ContentValues();
        values.put(KEY_DATA, data);
        if(path==null)
            values.putNull(KEY_GEOTAG_IMG);
        else
            values.put(KEY_GEOTAG_IMG, path);

        synchronized (this) {
            SQLiteDatabase db = this.getWritableDatabase();
            if(db.insert(TABLE_GEOTAGS, null, values) != -1)
                GPSService.savedGeoTags++;
            db.close();
        }
    }

    void submitGeoTags(Context context) {

        if(submittingFlags||(GPSService.savedGeoTags==0&&GPSService.savedGeoTagImages==0))
            return;

        submittingFlags = true;

        Cursor cursor;
        SQLiteDatabase db;
        Request r;
        int c, imageState;
        FormEncodingBuilder formData;
        MultipartBuilder imageFormData;
        StringBuilder keys = new StringBuilder();

        // Read from the default shared preferences; when true, large images may be sent even when
        // CONNECTION_MODE is not 1.
        boolean submitMobile = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("fm", false);

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        Intent flagStatusIntent = new Intent("com.aldevex.myworld.GPSService.action.FLAG_STATUS");

        //Submit text-only geo-tags in batches of up to 40
        while(GPSService.savedGeoTags>0) {

            c = 0;
            formData = new FormEncodingBuilder();
            keys.setLength(0);

            synchronized (this) {
                db = this.getWritableDatabase();
                cursor = db.rawQuery("SELECT "+KEY_ID+","+KEY_DATA+" FROM "+TABLE_GEOTAGS+" WHERE "+KEY_GEOTAG_IMG+" IS NULL ORDER BY "+KEY_ID+" LIMIT 40", null);

                if(cursor.moveToNext()) {

                    formData.add("i", Login.idkey);
                    do {
                        formData.add("b["+c++ +"]", cursor.getString(1));
                        keys.append(',').append(cursor.getInt(0));
                    } while(cursor.moveToNext());

                }

                cursor.close();
                db.close();
            }

            // savedGeoTags also counts image rows in state 0, so it can stay above zero after the
            // text-only rows run out. Stopping on an empty batch keeps this loop from spinning
            // forever.
            if(c>0) {

                r = new Request.Builder().url(HttpUrl.parse("http://m.locof.com/flag.php")).post(formData.build()).build();
                // Any reply other than "ok" ends the text phase and leaves the batch in the table
                // for a later call.
                if(PostRequest.post(r).equals("ok")) {

                    synchronized (this) {
                        db = this.getWritableDatabase();
                        // keys is built as ",5,6,9", so the leading comma is dropped before it
                        // goes into the IN list.
                        db.execSQL("DELETE FROM "+TABLE_GEOTAGS+" WHERE "+KEY_ID+" IN ("+keys.deleteCharAt(0).toString()+")");
                        db.close();
                    }

                    GPSService.savedGeoTags-=c;

                    lbm.sendBroadcast(flagStatusIntent);

                } else
                    break;

            } else
                break;

        }

        File file, dir = context.getFilesDir();
        String filePath = dir.getAbsolutePath();

        //Submit image geo-tags one at a time
        while((GPSService.savedGeoTags>0 || GPSService.savedGeoTagImages>0) && GPSService.MAY_CONNECT) {

            file = null;
            imageState = -1;
            imageFormData = new MultipartBuilder().type(MultipartBuilder.FORM);
            keys.setLength(0);

            synchronized (this) {
                db = this.getWritableDatabase();
                //Large images are only included on an unmetered connection or when the user allows it, and only once all text geo-tags are submitted.
                cursor = db.rawQuery("SELECT "+KEY_ID+","+KEY_DATA+","+KEY_GEOTAG_STATE+","+KEY_GEOTAG_IMG+" FROM "+TABLE_GEOTAGS+" WHERE "+KEY_GEOTAG_IMG+" IS NOT NULL AND "+KEY_GEOTAG_STATE+"<="+Integer.toString((GPSService.CONNECTION_MODE==1||submitMobile)&&GPSService.savedGeoTags==0 ? 1 : 0)+" ORDER BY "+KEY_ID+" LIMIT 1", null);

                if(cursor.moveToNext()) {

                    // A state 0 row sends its "_small.jpg" file and a state 1 row its "_large.jpg"
                    // file. Both files are named from column f inside the app's files directory.
                    file = new File(filePath + "/" + cursor.getString(3) + (cursor.getInt(2) == 1 ? "_large.jpg" : "_small.jpg"));
                    if(!file.exists()) { //The image file is missing, so skip to the next state.

                        if(cursor.getInt(2)==1) {
                            // A missing large image finishes the geo-tag by deleting its row. A
                            // missing small image moves the row to state 1 so the large image is
                            // tried next, and the counters move to match.
                            db.execSQL("DELETE FROM " + TABLE_GEOTAGS + " WHERE " + KEY_ID + "=" + Integer.toString(cursor.getInt(0)));
                            GPSService.savedGeoTagImages--;
                        } else {
                            db.execSQL("UPDATE " + TABLE_GEOTAGS + " SET " + KEY_GEOTAG_STATE + "=1 WHERE " + KEY_ID + "=" + Integer.toString(cursor.getInt(0)));
                            GPSService.savedGeoTags--;
                            GPSService.savedGeoTagImages++;
                        }
                        lbm.sendBroadcast(flagStatusIntent);
                        cursor.close();
                        db.close();
                        // Closed here because continue jumps past the closing lines at the end of
                        // the block.
                        continue;

                    }

                    imageFormData.addFormDataPart("i", Login.idkey);
                    imageFormData.addFormDataPart("d", cursor.getString(1));
                    keys.append(cursor.getInt(0));
                    imageState = cursor.getInt(2);

                }

                cursor.close();
                db.close();

            }

            if(imageState>=0) {

                imageFormData.addFormDataPart("image", file.getName(), new ProgressFileRequestBody(file, LocalBroadcastManager.getInstance(context)));
                r = new Request.Builder().url(HttpUrl.parse("http://m.locof.com/flagimage.php")).post(imageFormData.build()).build();
                if(PostRequest.post(r).equals("ok")) {

                    // Only the file just sent is deleted; for a state 0 row the large file stays
                    // on disk for the next step.
                    file.delete(); //Delete the photo immediately

                    // A sent large image finishes the geo-tag. A sent small image advances the row
                    // to state 1 and moves it from savedGeoTags to savedGeoTagImages.
                    if(imageState==1) {

                        synchronized (this) {
                            db = this.getWritableDatabase();
                            db.execSQL("DELETE FROM "+TABLE_GEOTAGS+" WHERE "+KEY_ID+"="+keys.toString());
                            db.close();
                        }

                        GPSService.savedGeoTagImages--;

                    } else {

                        synchronized (this) {
                            db = this.getWritableDatabase();
                            db.execSQL("UPDATE "+TABLE_GEOTAGS+" SET "+KEY_GEOTAG_STATE+"=1 WHERE "+KEY_ID+"="+keys.toString());
                            db.close();
                        }

                        GPSService.savedGeoTags--;
                        GPSService.savedGeoTagImages++;

                    }

                    lbm.sendBroadcast(flagStatusIntent);

                } else {
                    lbm.sendBroadcast(flagStatusIntent);
                    break;
                }

            } else {
                lbm.sendBroadcast(flagStatusIntent);
                break;
            }

        }

        // Cleared after both phases; every exit above is a break out of a loop, so each run that
        // gets past the guard reaches this line unless something throws.
        submittingFlags = false;

    }

}
