/*
 * Builds one geo-tag (a short message, a location and an optional photo), stores it through the
 * tracking service's database and asks that service to submit it. onCreate either refuses to
 * start, when tracking is off, paused or has no new location fix, or copies the service's current
 * location into fields that survive rotation through onSaveInstanceState. imageTake launches a
 * camera app into a private temporary file, and onActivityResult turns that file into a
 * timestamp-named large/small JPEG pair plus a preview bitmap. setPreviewImage, saveLocalCopy and
 * imageDelete all locate those files through the shared fImage base name, which is empty whenever
 * no photo is attached.
 */
package com.aldevex.myworld;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.aldevex.myworld.service.Database;
import com.aldevex.myworld.service.GPSService;
import com.aldevex.myworld.service.Helpers;
import com.aldevex.myworld.snackbar.Snack;
import com.aldevex.myworld.util.FastDateFormat;
import com.aldevex.myworld.util.MenuToast;
import com.aldevex.myworld.util.Typefaces;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * A single instance owns the captured image files in getFilesDir() until the tag is submitted or
 * discarded; every helper locates them only through fImage.
 */
public class GeoTagActivity extends AppCompatActivity
{
    private static final int REQ_CODE  = 2;     // Request code for Camera activity

    /**
     * Milliseconds in server time (device clock plus GPSService.gpsTimeOffset), fixed when the
     * screen first opens; it is sent divided by 1000.
     */
    long           fTime;                   // Geo-tag field/column variable
    private double geotagLat;               // Geo-tag field/column variable
    private double geotagLng;               // Geo-tag field/column variable
    /**
     * Copied once from the service on a fresh start, so later fixes never change an open tag.
     */
    private int    geotagAcc;               // Geo-tag field/column variable
    /**
     * Sent with the tag and, on submit, written back to GPSService.lastGeoTagTime, which blocks a
     * new tag until a newer fix arrives.
     */
    private int	   geotagTimeLoc;           // Geo-tag field/column variable
    private EditText geotagText;            // Widget providing the Geo-tag message text
    String	fImage;                         // Base name of the attached image files, empty if there is no image
    /**
     * Seconds, server time, taken from the photo file's modification time; sent only when an image
     * is attached.
     */
    private int	   geotagTimeImg;           // Geo-tag field/column variable
    /**
     * Always one of 0, 90, 180 or 270, as produced by the EXIF mapping and the rotate button; only
     * the preview is rotated and the value is sent with the tag.
     */
    int            fImageOrient;            // The orientation of the image (the: current displayed one)
    int            fImageOrientOriginal;    // The orientation of the image (the: saved on disk one)
    /**
     * Kept unrotated, so every preview starts again from the same pixels and rotations do not add
     * up.
     */
    private Bitmap fBitmap;                 // The bitmap for the displayed image (if any)
    /**
     * A bare file name resolved against getFilesDir(); it is saved in the state bundle so a
     * pending capture survives the activity being recreated.
     */
    private String tmpFile;                 // Temporary file for the camera activity, empty when none is pending
    private boolean imageTakeStarted;       // Whether the camera was already started for a start from the notification


    // Called when the camera activity started from the 'imageTake' method ends.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        // Test for the Camera activity
        if (requestCode == REQ_CODE)
        {

            // tmpFile is resolved now because it is cleared just below; both outcomes need this
            // File, to rename it or to delete it.
            File picture_temp = new File(getFilesDir(), tmpFile);

            // Clearing it marks that no capture is pending any more, whatever the result.
            tmpFile = "";

            // If the camera activity result was OK (the capture was accepted by the user) proceed, otherwise bail ...
            if (resultCode == RESULT_OK)
            {

                // Remove any existing image, else the renaming in the next step will fail!
                imageDelete();

                // The file's modification time is shifted by the same offset as fTime, so image
                // and tag times are comparable; the name below comes from it, e.g. a capture at
                // 14:03:07 on some day gives "yyyyMMdd_140307" style names.
                long lastModTime = picture_temp.lastModified() + GPSService.gpsTimeOffset;
                // The image base name is the capture time in server time
                FastDateFormat df = FastDateFormat.getInstance("yyyyMMdd_HHmmss", Locale.US);

                // The image resulting from the photo ...
                fImage = df.format(lastModTime);

                // Rename the resulting temporary file to timestamp + "_large.jpg" and prepare a smaller version for display
                File picture_large = new File(getFilesDir(), fImage + "_large.jpg");
                // The short-circuit means the preview bitmap is decoded only after the rename
                // worked; a failed rename or an undecodable file both fall into the cleanup
                // branch.
                if (picture_temp.renameTo(picture_large)
                        && (fBitmap = resizeBitmap(picture_large.getAbsolutePath(), 160, 160)) != null)
                {

                    // Store the server time as modification time of the _large image ...
                    picture_large.setLastModified(lastModTime);

                    // Copy to the public pictures directory if the setting asks for it
                    saveLocalCopy(false);

                    // The capture time of the image in server time, in seconds
                    geotagTimeImg = (int)(lastModTime / 1000L);

                    // Read the orientation from the EXIF metadata
                    fImageOrient = 0;
                    // EXIF orientation values other than the three rotations (normal, flips,
                    // transposes, missing) leave fImageOrient at 0.
                    try {
                        // The default ORIENTATION_NORMAL is returned when the tag is absent, which
                        // maps to 0.
                        int rot = new ExifInterface(picture_large.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        switch (rot)
                        {
                            case ExifInterface.ORIENTATION_ROTATE_90:   { fImageOrient =  90; break; }
                            case ExifInterface.ORIENTATION_ROTATE_180:  { fImageOrient = 180; break; }
                            case ExifInterface.ORIENTATION_ROTATE_270:  { fImageOrient = 270; break; }
                        }
                    } catch (IOException e) {
                        // Do nothing significant
                    }
                    // A fresh image starts with the displayed and stored orientation equal, so the
                    // reset button has nothing to undo.
                    fImageOrientOriginal = fImageOrient;

                    // Disabled directly because the rotate/reset handlers, which otherwise keep
                    // this in sync, are not involved here.
                    findViewById(R.id.btnReset).setEnabled(false);

                    // Create the smaller version for uploading over mobile data
                    resizeBitmap(picture_large.getAbsolutePath(), fImage + "_small.jpg", 320, 320);

                    // Called after the _small file is written so the preview can print both file
                    // sizes.
                    setPreviewImage();

                    // The holder was hidden by imageDelete at the start of this branch and is
                    // shown again only on success.
                    findViewById(R.id.flagImageHolder).setVisibility(View.VISIBLE);

                } else {
                    // Something went wrong !?
                    picture_temp.delete();
                    // The rename may have half-worked, so both names are removed.
                    picture_large.delete(); // failsafe
                    // Resetting the base name keeps every fImage.length() check treating the tag
                    // as having no photo.
                    fImage = "";
                }

            } else {
                // Remove the unused temporary file ...
                picture_temp.delete();
            }
        }
    }

    // Entry point of the class
    @Override
    public void onCreate(Bundle icicle)
    {
        // Must run before finish() or setContentView so the activity is in a valid state either
        // way.
        super.onCreate(icicle);

        // Only a start carrying the "notification" extra counts; any other or missing value reads
        // as a normal start.
        boolean fromNotification = "notification".equals(getIntent().getStringExtra("startfrom"));
        // A photo is auto-started only for notification starts that carry a "photo" extra; its
        // value is not read.
        boolean startPhoto       = fromNotification && getIntent().hasExtra("photo");

        // Don't run without tracking, wifi_pause or without the Location being valid !!
        if ((icicle == null) && ((GPSService.tracking_enabled == false) || (GPSService.wifi_pause == true) || (GPSService.lastGeoTagTime >= GPSService.geotagLocTime)))
        {
            // The checks run only on a fresh start, since a restored state already holds its
            // location; the last check means there is no fix newer than the one used by the last
            // submitted tag, because submit stores that fix time in lastGeoTagTime.
            if (GPSService.tracking_enabled == false)
            {
                MenuToast.makeText(getApplicationContext(), "Geo-tagging is not available while tracking is disabled.", Toast.LENGTH_LONG).show();
            } else if (GPSService.wifi_pause == true) {
                MenuToast.makeText(getApplicationContext(), "Geo-tagging is not available while in WiFi Pause.", Toast.LENGTH_LONG).show();
            } else if (GPSService.lastGeoTagTime >= GPSService.geotagLocTime)
            {
                MenuToast.makeText(getApplicationContext(), "Geo-tagging will be available as soon as your location can be determined by GPS.", Toast.LENGTH_LONG).show();
            }
            // finish() runs with geotagText still null, which is why the finish override checks
            // it.
            finish();
            // Notification starts simply close; other starts are sent on to StatusActivity so the
            // user does not land on an empty screen.
            if (!fromNotification) startActivity(new Intent(getApplicationContext(), StatusActivity.class));
        }
        else
        {
            // Everything below uses views from this layout, so it must stay the first step of the
            // accepted branch.
            setContentView(R.layout.geotagactivity);

            // Get geo-tag/flag text view from UI XML layout and set the font for the text
            geotagText = (EditText)findViewById(R.id.flagText);
            geotagText.setTypeface(Typefaces.get(getApplicationContext(), "Delicious-Roman"));

            // A non-null bundle means the activity was recreated, so the saved tag replaces the
            // live service values.
            if (icicle != null)
            {
                fTime  = icicle.getLong  ("fTime");
                geotagLat = icicle.getDouble("geotagLat");
                geotagLng = icicle.getDouble("geotagLng");
                geotagAcc = icicle.getInt("geotagAcc");
                geotagTimeLoc = icicle.getInt("geotagTimeLoc");

                fImage = icicle.getString("fImage");
                geotagTimeImg = icicle.getInt("geotagTimeImg");

                fImageOrient = icicle.getInt("fImageOrient");
                fImageOrientOriginal = icicle.getInt("fImageOrientOriginal");

                // The cursor is placed at the end of the restored text so typing continues where
                // it stopped.
                final String txt = icicle.getString("geotagText");
                geotagText.setText(txt);
                geotagText.setSelection(txt.length());

                // Restoring these keeps a pending camera result matchable in onActivityResult and
                // stops a notification start from reopening the camera after rotation.
                tmpFile = icicle.getString("tmpFile");
                imageTakeStarted = icicle.getBoolean("imageTakeStarted");

                // The preview bitmap was saved only when an image existed, so it is read back
                // under the same condition.
                if (fImage.length() > 0) {
                    fBitmap = icicle.getParcelable("fBitmap");
                    setPreviewImage();
                    findViewById(R.id.flagImageHolder).setVisibility(View.VISIBLE);
                    // Called with false so it copies only if the setting asks for it; it also
                    // refreshes the save button's enabled state and label, which the layout does
                    // not know.
                    saveLocalCopy(false);
                }
            }
            else
            {
                // Take over the current Location for the Geo-Tag ...
                fTime    = System.currentTimeMillis() + GPSService.gpsTimeOffset; // <-- Server time
                // These service fields are read once; the tag keeps this snapshot even if the
                // service gets newer fixes while the user types.
                geotagLat=GPSService.geotagLat;
                geotagLng=GPSService.geotagLng;
                geotagAcc=GPSService.geotagAcc;
                geotagTimeLoc = GPSService.geotagLocTime;

                fImageOrient = 0;
                fImageOrientOriginal = 0;
                geotagTimeImg = 0;

                fImage   = "";
                tmpFile  = "";

                imageTakeStarted = false;
            }

            // One bold typeface is fetched once and shared by all buttons.
            Typeface faceBold = Typefaces.get(getApplicationContext(), "Delicious-Bold");

            // Compute whether the resolution width is small and compact enough to do something about certain button widths ...
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Width in dp, e.g. 720 px at density 2.0 is 360 dp, which is under 372 and sets
            // tooWide to true.
            boolean tooWide = (metrics.widthPixels / metrics.density) < 372f;

            // Cancel button and action ...
            Button cancelButton = (Button)findViewById(R.id.btnCancel);
            cancelButton.setTypeface(faceBold);

            cancelButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onBackPressed();
                }
            });
            // On narrow screens the cancel button is shrunk to its content so the fixed-width
            // buttons to its right still fit.
            if (tooWide) {
                cancelButton.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            // Submit button and its action: queue to DB and notify the service
            Button btnSubmit = (Button)findViewById(R.id.btnSubmit);
            btnSubmit.setTypeface(faceBold);
            // The label says submit or save depending on GPSService.MAY_CONNECT; the click action
            // is the same either way.
            btnSubmit.setText((GPSService.MAY_CONNECT == true) ? getString(R.string.word_submit) : getString(R.string.word_save));

            btnSubmit.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // At least three characters are needed; e.g. "Hi" (2) is refused, "Hey" (3) is
                    // stored.
                    if (geotagText.length() > 2)
                    {
                        // Set before storing so a new tag cannot be opened until the service has a
                        // fix newer than this one.
                        GPSService.lastGeoTagTime = geotagTimeLoc;
                        // When the service is not running there is no shared database, so the
                        // service is started and a Database is created here so the tag can be
                        // stored right away.
                        if (GPSService.db == null)
                        {
                            getApplicationContext().startService(new Intent(getApplicationContext(), GPSService.class));
                            // The service opens its own when it starts; the tag is stored now
                            GPSService.db = new Database(getApplicationContext());
                        }
                        // Two record formats: "seconds|lat/lng/acc/locTime|text" without a photo,
                        // and with a photo the location part gains "/imgTime/orient" and the base
                        // name goes as the second argument.
                        if (fImage.length() == 0)
                        {
                            // E.g. fTime 1234567890123 ms gives "1234567890|", followed by the
                            // trimmed coordinates, accuracy, location time and the message.
                            GPSService.db.addGeotag(Integer.toString((int)(fTime/1000L)) + '|' + Helpers.doubletrim(geotagLat) + '/' + Helpers.doubletrim(geotagLng) + '/' + Integer.toString(geotagAcc) + '/' + Integer.toString(geotagTimeLoc) + '|' + geotagText.getText(), null);
                        } else {
                            // fImageOrient is the possibly user-rotated value, so the receiver
                            // learns the rotation without the JPEG itself being rewritten.
                            GPSService.db.addGeotag(Integer.toString((int)(fTime/1000L)) + '|' + Helpers.doubletrim(geotagLat) + '/' + Helpers.doubletrim(geotagLng) + '/' + Integer.toString(geotagAcc) + '/' + Integer.toString(geotagTimeLoc) + '/' + Integer.toString(geotagTimeImg) + '/' + Integer.toString(fImageOrient) + '|' + geotagText.getText(), fImage);
                        }
                        // The broadcast tells the service a new tag is queued; the record is
                        // already stored, so nothing is lost if it is not received at once.
                        sendBroadcast(new Intent("com.aldevex.myworld.GPSService.action.FLAG_SUBMIT"));
                        // The image files stay in getFilesDir() because the stored record refers
                        // to them by fImage.
                        finish();
                    } else if ((geotagText.length() == 0) && (fImage.length() == 0)) {
                        // An untouched form (no text, no photo) closes without storing anything.
                        finish();
                    } else {
                        // Reached with one or two characters, or with a photo but an empty
                        // message.
                        Snack.snack(GeoTagActivity.this, "The message is too short.");
                    }
                }
            });
            if (tooWide) {
                // 100 dp converted to pixels with rounding, e.g. density 2.625 gives (int)(262.5 +
                // 0.5) = 263 px.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)(100f * metrics.density + 0.5f), ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                btnSubmit.setLayoutParams(layoutParams);
            }

            // Image button: take a photo, asking first when an existing one would be overwritten
            Button btnImage  = (Button)findViewById(R.id.btnImage);
            btnImage.setTypeface(faceBold);

            btnImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Only one photo per tag: an existing one must be confirmed before imageTake
                    // replaces it.
                    if (fImage.length() == 0)
                    {
                        imageTake();
                    } else {
                        // Declining leaves the current photo and files untouched; accepting only
                        // starts the camera, and the old files are removed in onActivityResult
                        // once a new capture is accepted.
                        new MaterialDialog.Builder(GeoTagActivity.this)
                                .title("Overwrite Photo?")
                                .content("You can add only one photo per Geo-Tag.\n\nYour current photo will be overwritten if you take a new one.\n\nContinue?")
                                .positiveText(R.string.word_yes)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        imageTake();
                                    }
                                })
                                .negativeText(R.string.word_no)
                                .show();
                    }
                }
            });
            if (tooWide) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)(100f * metrics.density + 0.5f), ViewGroup.LayoutParams.WRAP_CONTENT);
                // Placed left of the submit button, whose own params were set just above, so both
                // stay in a row at the right edge.
                layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.btnSubmit);
                btnImage.setLayoutParams(layoutParams);
            }

            // Rotate button: set the current orientation to be saved for the image
            Button btnRotate = (Button)findViewById(R.id.btnRotate);
            btnRotate.setTypeface(faceBold);

            btnRotate.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Cycles 0, 90, 180, 270 and back to 0; e.g. 270 + 90 = 360 % 360 = 0.
                    fImageOrient = (fImageOrient + 90) % 360;
                    // Reset is usable only when the shown orientation differs from the EXIF one,
                    // e.g. four rotations bring it back and disable it.
                    findViewById(R.id.btnReset).setEnabled(fImageOrient != fImageOrientOriginal);
                    setPreviewImage();
                }
            });


            // Reset button: set the current orientation back to the orientation in the original
            Button btnReset  = (Button)findViewById(R.id.btnReset);
            btnReset.setTypeface(faceBold);

            btnReset.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Restores the value read from EXIF at capture, not 0.
                    fImageOrient = fImageOrientOriginal;
                    v.setEnabled(false);
                    setPreviewImage();
                }
            });
            // Sets the initial reset state, which matters after a restore where a rotated
            // orientation was saved.
            findViewById(R.id.btnReset).setEnabled(fImageOrient != fImageOrientOriginal);


            // Save button: save the image locally
            Button btnSave   = (Button)findViewById(R.id.btnSave);
            btnSave.setTypeface(faceBold);

            btnSave.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // True bypasses the "kf" setting; the method still does nothing if the copy
                    // already exists.
                    saveLocalCopy(true);
                }
            });


            // The imageview to display the compressed Flag image.
            ImageView flagImageView = (ImageView)findViewById(R.id.flagImage);

            // A long press on the preview offers to remove the photo, the only way to detach it
            // without taking a new one.
            flagImageView.setOnLongClickListener(new View.OnLongClickListener()
            {
                public boolean onLongClick(View v)
                {
                    new MaterialDialog.Builder(GeoTagActivity.this)
                            .title("Remove Photo")
                            .content("Do you wish to remove this photo from your Geo-Tag?")
                            .positiveText(R.string.word_yes)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    imageDelete();
                                }
                            })
                            .negativeText(R.string.word_no)
                            .show();

                    // The blue shading set by the onTouch listener ought to be removed
                    ((ImageView)v).getDrawable().clearColorFilter();
                    // The highlight from ACTION_DOWN would otherwise stay while the dialog is
                    // open, since no ACTION_UP follows right away.
                    v.invalidate();
                    // Returning true consumes the long press so no click follows it.
                    return true;
                }
            });


            // Gives the preview pressed feedback by tinting it while the finger stays on it.
            flagImageView.setOnTouchListener(new View.OnTouchListener()
            {
                // The view's bounds in its parent's coordinates, captured at ACTION_DOWN and used
                // to test later moves.
                Rect rect;

                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View v, MotionEvent event)
                {
                    switch(event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                        {
                            ((ImageView)v).getDrawable().setColorFilter(0x6633B5E5, PorterDuff.Mode.SRC_ATOP); // Set semi-transparent blue
                            v.invalidate();
                            // Stored in parent coordinates, so move positions are turned into the
                            // same coordinates by adding the view's left and top.
                            rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        } break;
                        // Once the finger leaves the bounds the tint is cleared, but it is not set
                        // again if the finger comes back.
                        case MotionEvent.ACTION_MOVE:
                        {
                            // Remove the highlight once the finger leaves the image
                            if (!rect.contains(v.getLeft()+(int)event.getX(), v.getTop()+(int)event.getY()))
                            {
                                ((ImageView)v).getDrawable().clearColorFilter();
                                v.invalidate();
                            }
                        } break;
                        case MotionEvent.ACTION_UP :
                        case MotionEvent.ACTION_CANCEL :
                        {
                            ((ImageView)v).getDrawable().clearColorFilter();
                            v.invalidate();
                        } break;
                    }
                    // Returning false leaves the events to the view's own handling, which is what
                    // still detects the long press.
                    return false;
                }
            });


            // The flag, kept in the saved state, stops the camera from being started again when
            // the activity is recreated.
            if (startPhoto && !imageTakeStarted) {
                imageTakeStarted = true;
                imageTake();
            }

        }
    }


    /*
     *  Finish the current Activity: hide the keyboard first
     */
    @Override
    public void finish()
    {
        // geotagText is null when onCreate refused to start before the layout was set.
        if (geotagText != null)
        {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(geotagText.getWindowToken(), 0);
        }
        super.finish();
    }


    /*
     *  Ask before discarding a Geo-Tag that has a message or a photo
     */
    @Override
    public void onBackPressed()
    {
        // Uses the same three-character threshold as submit, so a form that could be stored, or
        // any photo, needs confirmation.
        if ((geotagText.length() > 2) || (fImage.length() > 0))
        {
            new MaterialDialog.Builder(GeoTagActivity.this)
                    .title("Cancel Geo-Tag?")
                    .content("Do you wish to discard this Geo-Tag?")
                    .positiveText(R.string.word_yes)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Discarding removes the private _large and _small files; a copy
                            // already saved to the pictures directory stays.
                            imageDelete();
                            finish();
                        }
                    })
                    .negativeText(R.string.word_no)
                    .show();
        } else {
            finish();
        }
    }


    /**
     * Inflate the help menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Only the help item is inflated, so it is the only item handled below.
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.help_menu, menu);
        return true;
    }


    /* Menu handler
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // False for any other item lets the framework handle it.
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.menuitem_help:
                new MaterialDialog.Builder(this)
                        .title(getString(R.string.screen_geotag))
                        .content(getString(R.string.geotagactivity_text_help))
                        .positiveText(R.string.word_ok)
                        .show();
                result = true;
                break;
        }
        return result;
    }


    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Calling super first keeps the framework's own view state, to which the fields below are
        // added.
        super.onSaveInstanceState(outState);
        outState.putLong("fTime", fTime);
        outState.putDouble("geotagLat", geotagLat);
        outState.putDouble("geotagLng", geotagLng);
        outState.putInt("geotagAcc", geotagAcc);
        outState.putInt("geotagTimeLoc", geotagTimeLoc);

        outState.putString("fImage", fImage);
        outState.putInt("geotagTimeImg", geotagTimeImg);

        outState.putInt("fImageOrient", fImageOrient);
        outState.putInt("fImageOrientOriginal", fImageOrientOriginal);
        // Saved as a String so onCreate can restore the text and place the cursor by its length.
        outState.putString("geotagText", geotagText.getText().toString());

        outState.putString("tmpFile", tmpFile);
        outState.putBoolean("imageTakeStarted", imageTakeStarted);

        // The bitmap is saved only with an image, matching the same check when it is read back in
        // onCreate.
        if (fImage.length() > 0) {
            outState.putParcelable("fBitmap", fBitmap);
        }
    }


    /* Resize a bitmap and preserve aspect ratio.
     *
     * @param srcFilePath       A filename for decoding the input jpeg
     * @param pixWidth          Maximum width in dp
     * @param pixHeight         Maximum height in dp
     * @return                  The decoded, resized bitmap, or null if the file could not be decoded
    */

    private Bitmap resizeBitmap(String srcFilePath, int pixWidth, int pixHeight)
    {
        // Stays null when the file cannot be read, which onActivityResult treats as a failed
        // capture.
        Bitmap result = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcFilePath, options);
        // A bounds-only decode that fails reports -1 sizes, so both must be valid before decoding
        // pixels.
        if ((options.outWidth != -1) && (options.outHeight != -1))
        {
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inSampleSize = 1;

            // The limits are in dp, e.g. 160 dp at density 2.0 allows 320 x 320 pixels.
            float factorX = getResources().getDisplayMetrics().density;
            float factorY = factorX;
            int scaledMaxWidth  = (int)(pixWidth * factorX);
            int scaledMaxHeight = (int)(pixHeight * factorY);

            // An image already inside the limits is decoded at full size and never scaled up.
            if ((options.outWidth <= scaledMaxWidth) && (options.outHeight <= scaledMaxHeight))
            {
                result = BitmapFactory.decodeFile(srcFilePath, options);
            } else {

                // Scale down to fit the bounds, keeping aspect ratio ...
                float scale = Math.min(((float)scaledMaxWidth / options.outWidth), ((float)scaledMaxHeight / options.outHeight));
                // Only the width is computed, since one factor scales both sides alike.
                int scaledWidth = Math.round(options.outWidth * scale);

                // Subsample while decoding, keeping the decoded size at least equal to the destination ...
                options.inSampleSize = options.outWidth / scaledWidth;

                // The decoder may round the sample size down to a power of two, so the decoded
                // image can be larger than the target; e.g. 4000 x 3000 with a 320 px limit gives
                // sample 12, decodes at 8 to 500 x 375.
                Bitmap scaledBitmap = BitmapFactory.decodeFile(srcFilePath, options);

                // Construct (and apply) the transformation to the intermediate image ...
                Matrix srcToDest = new Matrix();
                // After the decode, outWidth holds the decoded width, so this factor takes it
                // exactly to scaledWidth, e.g. 320 / 500 = 0.64 giving 320 x 240.
                srcToDest.postScale(((float)scaledWidth / options.outWidth), ((float)scaledWidth / options.outWidth));
                // The true flag filters the bitmap while it is scaled.
                result = Bitmap.createBitmap(scaledBitmap, 0, 0, options.outWidth, options.outHeight, srcToDest, true);
            }
        }
        return result;
    }


    /* Save a copy of the large image to the public pictures directory as timestamp + ".jpg"
     *
     * @param overrideSetting   Save regardless of the "save locally" setting
    */

    private void saveLocalCopy(boolean overrideSetting)
    {
        // A public folder shared with the gallery, separate from the private files the tag uses.
        File picture_dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "LocOf GPS Tracker");

        // Named by the base name alone, so each photo gets one public copy and a second call finds
        // it.
        File picture_real = new File(picture_dir, fImage + ".jpg");

        if (!picture_real.exists())
        {
            // Without the override the copy happens only if the "kf" preference is true; it counts
            // as false when missing.
            if (overrideSetting || PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("kf", false))
            {

                // .. First check if the local picture directory exists already - if not, try to create it
                picture_dir.mkdirs();


                // Then copy the tagged "large" image to the pictures directory
                File picture_large = new File(getFilesDir(), fImage + "_large.jpg");

                // Both streams close automatically, which must happen before the modification time
                // is set and before the existence check below.
                try (InputStream  in  = new FileInputStream(picture_large);
                     OutputStream out = new FileOutputStream(picture_real))
                {
                    // Copied in 1 KB blocks until read returns -1 at end of file.
                    byte buf[] = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0)
                    {
                        out.write(buf, 0, len);
                    }


                    // To match the last modification time from the created file ...
                    picture_real.setLastModified(picture_large.lastModified());
                } catch(IOException e) {
                    // A failed copy removes the partial file, so the existence check below reports
                    // it as not saved.
                    picture_real.delete();  // it's an illegal and/or truncated file: delete it
                }
                // Existence is the only success signal, covering both a copy that failed to open
                // and one that stopped midway.
                if (picture_real.exists())
                {
                    // Make the new file visible in the gallery
                    MediaScannerConnection.scanFile(getApplicationContext(), new String[]{picture_real.getPath()}, null, null);
                    // Success is announced only for a manual save; failures are always reported.
                    if (overrideSetting) Snack.snack(GeoTagActivity.this, "The image has been saved and has been added to the gallery.");
                } else {
                    Snack.snack(GeoTagActivity.this, "The image could not be saved.");
                }
            }
        }

        // The button is disabled once the image has been saved to the pictures directory
        Button btnSave   = (Button)findViewById(R.id.btnSave);
        // The button reflects the file on disk, so it shows saved after any earlier copy, even
        // from an automatic one.
        boolean saved = picture_real.exists();
        btnSave.setEnabled(!saved);
        btnSave.setText(getString(saved ? R.string.word_saved : R.string.word_save));
    }


    /* Resize a bitmap and preserve aspect ratio, saving it to a private file. Images within the bounds are left alone.
     *
     * @param srcFilePath       A filename for decoding the input jpeg
     * @param dstFileName       A filename for saving the output jpeg
     * @param pixWidth          Maximum pixels width
     * @param pixHeight         Maximum pixels height
    */

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void resizeBitmap(String srcFilePath, String dstFileName, int pixWidth, int pixHeight)
    {
        // Limits here are raw pixels, not dp, so the result size does not depend on the screen.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcFilePath, options);
        // Images already within both limits are left alone and no file is written, so the _small
        // file may not exist and the preview then shows only the large size.
        if ((options.outWidth != -1) && (options.outHeight != -1)
                && ((options.outWidth > pixWidth) || (options.outHeight > pixHeight)))
        {
            // E.g. 4000 x 3000 into 320 x 320: min(0.08, 0.1067) = 0.08, so scaledWidth = 320.
            float scale = Math.min(((float)pixWidth / options.outWidth), ((float)pixHeight / options.outHeight));

            int scaledWidth = Math.round(options.outWidth * scale);

            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // Integer division keeps the sample at or below the true ratio so the decoded image is
            // never smaller than the target, e.g. 4000 / 320 = 12.
            options.inSampleSize = options.outWidth / scaledWidth;

            Bitmap scaledBitmap = BitmapFactory.decodeFile(srcFilePath, options);

            Matrix srcToDest = new Matrix();
            // outWidth now holds the decoded width, so this factor brings it exactly to
            // scaledWidth.
            srcToDest.postScale(((float)scaledWidth / options.outWidth), ((float)scaledWidth / options.outWidth));
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, options.outWidth, options.outHeight, srcToDest, true);

            try
            {
                FileOutputStream outputFile = openFileOutput(dstFileName, MODE_PRIVATE);
                // Written at JPEG quality 94 into the private files directory under the name
                // given.
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 94, outputFile);
                outputFile.flush();
                outputFile.close();
            } catch (Exception e) {
                // Do nothing significant
            }
            // The bitmap is recycled after being written, since only the file is kept.
            scaledBitmap.recycle();
            System.gc();
        }
    }


    /*
     * Set the image to display together with the file sizes in the right corner of the image view
     */

    private void setPreviewImage()
    {
        // Starts from the unrotated fBitmap so repeated calls never add rotation on top of
        // rotation.
        Bitmap copy = fBitmap;
        if (fImageOrient != 0)
        {
            // Rotate bitmap for preview only
            Matrix rotation = new Matrix();
            rotation.postRotate(fImageOrient);
            // The true flag filters the result; for 90 or 270 the preview's width and height swap.
            copy =  Bitmap.createBitmap(copy, 0, 0, copy.getWidth(), copy.getHeight(), rotation, true);
        }
        File picture_small = new File(getFilesDir(), fImage + "_small.jpg");
        File picture_large = new File(getFilesDir(), fImage + "_large.jpg");
        if (picture_small.exists() || picture_large.exists())
        {

            // A mutable copy is needed because a Canvas can only draw on a mutable bitmap, and it
            // keeps fBitmap itself free of the labels.
            copy = copy.copy(Bitmap.Config.ARGB_8888, true);

            Canvas  canvas  = new Canvas(copy);
            Paint   paint   = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTypeface(Typefaces.get(getApplicationContext(), "Delicious-Roman"));
            paint.setTextAlign(Paint.Align.LEFT);

            // y is the running baseline; the labels are stacked from the top edge down.
            int     y       = 0;
            int     x       = 0;
            String  str;
            int     textSize= 16;
            Rect    bounds  = new Rect();

            if (picture_small.exists()) {
                str = "Mobile: " + Helpers.humanReadableByteCount(picture_small.length());
                // The size starts at 16 dp and shrinks one step at a time until the label fits
                // with at least one pixel to spare or the size reaches 1.
                do {
                    paint.setTextSize(textSize * getResources().getDisplayMetrics().density);
                    paint.getTextBounds(str, 0, str.length(), bounds);
                    // Right-aligns the text one pixel from the edge, with bounds.left as the
                    // glyphs' offset from the drawing origin.
                    x   = canvas.getWidth() - (bounds.width() + bounds.left) - 1;
                } while ((x < 1) && (--textSize > 1));
                // height minus bottom equals -top, so this baseline puts the top of the glyphs one
                // pixel below the image's edge.
                y += bounds.height() - bounds.bottom + 1;

                paint.setColor(Color.BLACK);
                // Black is drawn one pixel lower and white one pixel left, so the white text has a
                // dark shadow on any photo.
                canvas.drawText(str, x, y+1, paint);
                paint.setColor(Color.WHITE);
                canvas.drawText(str, x-1, y, paint);

                // A 4 dp gap before the second label.
                y += 4 * getResources().getDisplayMetrics().density;
            }

            if (picture_large.exists()) {
                str = "WiFi: " + Helpers.humanReadableByteCount(picture_large.length());
                // The paint keeps the text size last set, so the WiFi label matches the Mobile one
                // when both exist; without a small file it stays at 16 dp.
                paint.getTextBounds(str, 0, str.length(), bounds);
                x   = canvas.getWidth() - (bounds.width() + bounds.left) - 1;
                y += bounds.height() - bounds.bottom + 1;

                paint.setColor(Color.BLACK);
                canvas.drawText(str, x, y+1, paint);
                paint.setColor(Color.WHITE);
                canvas.drawText(str, x-1, y, paint);
            }
        }

        ((ImageView)findViewById(R.id.flagImage)).setImageBitmap(copy);
    }




    /* Take an image by starting a Camera app that writes into a temporary file, preferring a system camera app.
     */
    private void imageTake()
     {
        // A millisecond timestamp name keeps each capture's temporary file distinct.
        this.tmpFile = Long.toString(System.currentTimeMillis()) + ".jpg";
        try
         {
            // The camera app writes through a content URI for the private file, and the flag
            // grants it write access to that URI.
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.aldevex.myworld.files", new File(getFilesDir(), this.tmpFile)))
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            PackageManager packageManager = getPackageManager();
            // Resolving the intent first avoids starting an activity that nothing can handle.
            List activities = packageManager.queryIntentActivities(cameraIntent, 0);
            if (activities.size() > 0)
             {
                // The empty file is created before the camera starts so the target already exists
                // when the camera opens the URI.
                getApplicationContext().openFileOutput(this.tmpFile, Context.MODE_PRIVATE).close();

                ResolveInfo appInfo;

                Iterator i = activities.iterator();
                // The first system or updated-system camera in the list is chosen; if there is
                // none the component stays unset and the system resolves the intent as usual.
                while (i.hasNext())
                 {
                    appInfo = (ResolveInfo)i.next();
                    if (
                            (((appInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)) ||
                            (((appInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)))
                     {
                        cameraIntent.setComponent(new ComponentName(appInfo.activityInfo.applicationInfo.packageName, appInfo.activityInfo.name));
                        break;
                    }
                }
                // The result returns to onActivityResult with REQ_CODE, which matches it to the
                // tmpFile set above.
                startActivityForResult(cameraIntent, REQ_CODE);
            } else {
                Snack.snack(GeoTagActivity.this, "No compatible Camera application was found installed.");
                // Nothing was created on this branch, so only the pending name is cleared.
                this.tmpFile = "";
            }
        } catch (Exception e) {
            // Any failure, including from the file provider or the launch, removes the temporary
            // file and clears the name.
            new File(getFilesDir(), this.tmpFile).delete();
            this.tmpFile = "";
            Snack.snack(GeoTagActivity.this, "The camera could not be started.");
        }
    }


    /*
     * Delete a prior image, including any its scaled JPEG copies and free its displayed bitmap
     */

    private void imageDelete()
    {
        // The holder is hidden even when no image is attached, so calling this is harmless without
        // a photo.
        findViewById(R.id.flagImageHolder).setVisibility(View.GONE);

        if (fImage.length() > 0)
        {
            (new File(getFilesDir(), fImage + "_large.jpg")).delete();
            (new File(getFilesDir(), fImage + "_small.jpg")).delete();
            // Cleared before the view and bitmap are released so every fImage check afterwards
            // treats the tag as having no photo.
            fImage = "";
            // Clear the image view ...
            ((ImageView)findViewById(R.id.flagImage)).setImageDrawable(null);
            // Clear and free the image buffer ...
            if (fBitmap != null) fBitmap.recycle();
        }
    }


}
