package com.aldevex.myworld.gcm;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Plain stand-in: push messaging can't be had here, so no registration takes place. The token is
 * the one stored under "gt" in the preferences, or "" when there is none.
 */
public final class GcmHelper
{
    public static String getRegistrationToken(final Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("gt", "");
    }
}
