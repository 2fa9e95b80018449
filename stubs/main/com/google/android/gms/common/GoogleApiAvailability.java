/*
 * Stand-in for Google Play services (GoogleApiAvailability): the stand-in is always present, so
 * the check always answers ConnectionResult.SUCCESS. It shows no error dialogs.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /**
     * Always returns SUCCESS, whatever the context, unlike Play services, which reports a code
     * such as SERVICE_MISSING when the services are missing or outdated.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
