/*
 * Fetches the push token for the configured sender id through InstanceID, so the backend can
 * address this device's messages. A failed fetch yields "" instead of an exception.
 */
package com.aldevex.myworld.gcm;

import android.content.Context;

import com.aldevex.myworld.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Push messaging registration: the token that the backend sends this device's messages to.
 */
public final class GcmHelper
{
    /**
     * Blocks while the token is fetched; "" when it can't be had.
     */
    public static String getRegistrationToken(final Context context)
    {
        try
        {
            // Only IOException is caught. The sender id comes from the gcm_sender_id string
            // resource.
            return InstanceID.getInstance(context).getToken(context.getString(R.string.gcm_sender_id), GoogleCloudMessaging.INSTANCE_ID_SCOPE);
        }
        catch(IOException e)
        {
            return "";
        }
    }
}
