/*
 * Checks that high-accuracy location is switched on and, if it isn't, asks the user to turn it on.
 * When Constants.hasPlayServices reports true, the constructor connects a Google API client,
 * onConnected sends a location settings check, and onResult starts the system resolution dialog if
 * the check needs one. Otherwise the constructor shows a hint dialog whose OK button opens the
 * system location settings screen. The client and the showing flag are static and shared by every
 * instance, so the newest instance replaces the client, and clean() tears down whichever one is
 * current.
 */
package com.aldevex.myworld.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

public final class EnableGPS implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<LocationSettingsResult>
{
    /**
     * Request code for the resolution dialog, so the activity's onActivityResult can pick out this
     * reply; the hint dialog's settings screen uses 0 instead.
     */
    public static final int REQUEST_CHECK_SETTINGS = 1;
    /**
     * Set only in the Play-services branch, where onResult needs it to start the resolution
     * dialog.
     */
    private Activity activity;

    /**
     * Static, so clean() and isShowing() work on whichever instance was created last. Each new
     * instance disconnects and replaces this client.
     */
    private static GoogleApiClient mGoogleApiClient;
    /**
     * True from the moment the resolution dialog is started until clean() runs or the start
     * throws; nothing else here resets it.
     */
    private static boolean showing = false;

    public static final String TAG = "MW";

    public EnableGPS(final Activity activity)
    {
        if(Constants.hasPlayServices(activity))
        {
            this.activity = activity;

            // Disconnecting the previous client first means an older instance gets no further
            // callbacks and only one client stays connected.
            if(mGoogleApiClient != null)
                mGoogleApiClient.disconnect();
            mGoogleApiClient = new GoogleApiClient.Builder(activity).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
            // Connecting is asynchronous; the result arrives later through onConnected or
            // onConnectionFailed.
            mGoogleApiClient.connect();
        }
        else
        {
            String hintText = "In the following screen, switch on \"Location\" and select \"High accuracy\" mode.";
            // Before KitKat the settings screen has separate GPS and network toggles, so the hint
            // names those two switches instead of the mode selector.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                hintText = "In the following screen, switch on both \"Use GPS satellites\" and \"Use wireless networks\".";

            new MaterialDialog.Builder(activity)
                .content(hintText)
                .positiveText(com.aldevex.myworld.R.string.word_ok)
                .onPositive(new MaterialDialog.SingleButtonCallback()
                {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which)
                    {
                        try
                        {
                            Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            activity.startActivityForResult(gpsOptionsIntent, 0);
                        }
                        catch(ActivityNotFoundException e)
                        {
                            // Ignore if cannot start activity
                        }
                    }
                }).show();
        }
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        // clean() may have nulled the shared client between connect() and this callback, so the
        // check is skipped in that case.
        if(mGoogleApiClient != null)
        {
            // This request is only passed to the settings check to state the accuracy needed; no
            // location updates are requested with it.
            LocationRequest mLocationRequestHighAccuracy = new LocationRequest()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(1000)
                    .setFastestInterval(1000);

            // setAlwaysShow(true) makes the settings dialog appear without the option to dismiss
            // it permanently.
            LocationSettingsRequest mLocationSettingsRequest = new LocationSettingsRequest.Builder()
                    .addLocationRequest(mLocationRequestHighAccuracy)
                    .setAlwaysShow(true)
                    .build();

            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, mLocationSettingsRequest);
            result.setResultCallback(this);
        }
    }

    @Override
    public void onConnectionSuspended(int i)
    {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {

    }

    @Override
    public void onResult(LocationSettingsResult locationSettingsResult)
    {
        final Status status = locationSettingsResult.getStatus();
        // Only RESOLUTION_REQUIRED is handled; on success or when settings can't be changed,
        // nothing happens and showing is left as it was.
        switch(status.getStatusCode())
        {
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
            {
                try
                {
                    // The flag is raised before the dialog starts so isShowing() is already true
                    // while it is up, and it is lowered again if the intent can't be sent.
                    showing = true;
                    status.startResolutionForResult(activity, REQUEST_CHECK_SETTINGS);
                }
                catch(IntentSender.SendIntentException ex)
                {
                    showing = false;
                }
                break;
            }
        }
    }

    public static boolean isShowing()
    {
        return showing;
    }

    /**
     * Lowers the flag and disconnects and drops the shared client; a later EnableGPS must be
     * created to check again.
     */
    public static void clean()
    {
        showing = false;

        if(mGoogleApiClient != null)
        {
            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
        }
    }
}
