/*
 * Holds the fixed server addresses that network calls post to, one per backend script, and a test
 * of whether Google Play services can be used on this device.
 */
package com.aldevex.myworld.util;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Addresses of the backend and the Play services check shared by the screens and the service.
 */
public final class Constants
{
    /**
     * All addresses share one host, so moving the server means changing every constant here.
     */
    public static final String LOCOF_LOG_URL = "http://m.mapsite.example/login.php";
    public static final String LOCOF_REG_URL = "http://m.mapsite.example/register.php";
    public static final String LOCOF_LOC_URL = "http://m.mapsite.example/locations.php";
    public static final String LOCOF_CHM_URL = "http://m.mapsite.example/callhome.php";
    public static final String LOCOF_FTC_URL = "http://m.mapsite.example/share.php";
    public static final String LOCOF_MRL_URL = "http://m.mapsite.example/relations.php";
    public static final String LOCOF_MAP_URL = "http://m.mapsite.example/map.php";
    public static final String LOCOF_CHT_URL = "http://m.mapsite.example/chat.php";
    // Answers 204 with no body; anything else means the WiFi network does not reach the internet.
    public static final String LOCOF_NET_URL = "http://m.mapsite.example/generate_204";

    public static boolean hasPlayServices(final Context context)
    {
        // Any result other than SUCCESS gives false, for example when services are missing,
        // disabled or need an update.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }
}
