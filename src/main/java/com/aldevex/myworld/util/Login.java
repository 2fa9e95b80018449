/*
 * Keeps a server session key in the static idkey and logs in lazily to get it. check() posts the
 * saved "user" and "auth" preferences together with the device fields from getBasicPostData to the
 * login URL, then passes the reply to handleLoginResponse. That method parses the JSON reply: if
 * "lv" is above 87 it starts an update path, it maps an "error" string to one of the LOGIN_*
 * codes, and on success it writes the returned account values to the default SharedPreferences and
 * sets idkey. All callers share one idkey, and an empty value means there is no session yet.
 */
package com.aldevex.myworld.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.aldevex.myworld.R;
import com.aldevex.myworld.gcm.GcmHelper;
import com.aldevex.myworld.network.PostRequest;
import com.aldevex.myworld.network.UpdateService;
import com.aldevex.myworld.service.GPSService;
import com.aldevex.myworld.service.Helpers;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;

import java.util.Locale;

import org.json.JSONObject;

public final class Login
{
    /**
     * Result codes from handleLoginResponse: the "error" strings "mtn", "icr", "tkn" and "eiv" map
     * to LOGIN_MTN, LOGIN_ICR, LOGIN_TKN and LOGIN_EIV, and any other error or failure maps to
     * LOGIN_ERR.
     */
    public static final int LOGIN_OK  = 1;
    public static final int LOGIN_ERR = 2;
    public static final int LOGIN_MTN = 3;
    public static final int LOGIN_ICR = 4;
    public static final int LOGIN_TKN = 5;
    public static final int LOGIN_EIV = 6;

    /**
     * Empty means not logged in; check() and handleLoginResponse test and set it.
     */
    public static String idkey = "";

    public static final FormEncodingBuilder getBasicPostData(final Context context)
    {
        // Called before GPSService.battery_level and battery_temp are read below; its return value
        // is ignored.
        Helpers.getBatteryLevels(context);

        // One-letter form keys: "z" is the current Unix time in seconds narrowed to int, and "v"
        // is 87, the same number handleLoginResponse compares "lv" against.
        return new FormEncodingBuilder()
                .add("b", Build.MANUFACTURER.toUpperCase(Locale.US).trim())
                .add("m", Build.MODEL.trim())
                .add("a", Integer.toString(Build.VERSION.SDK_INT))
                .add("t", Helpers.getTimezoneOffset())
                .add("z", Integer.toString((int) (System.currentTimeMillis() / 1000L)))
                .add("g", GcmHelper.getRegistrationToken(context))
                .add("l", Integer.toString(GPSService.battery_level))
                .add("bt", Integer.toString(GPSService.battery_temp))
                .add("v", Integer.toString(87))
                .add("o", Helpers.isAppStoreVersion(context) ? "1" : "0");
    }

    /**
     * Double-checked: the first test skips the lock when a key is already held, and the second
     * test inside the lock stops a waiting thread from logging in again after another thread
     * succeeded. With no saved user or auth, no request is sent and the method returns false.
     */
    public static boolean check(final Context context)
    {
        if(idkey.length() <= 0)
        {
            synchronized(Login.class)
            {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                // If no other thread logged in meanwhile and we have both a login and an auth-key, go login!
                if(idkey.length() <= 0 && prefs.getString("user", "").length() > 0 && prefs.getString("auth", "").length() > 0)
                    handleLoginResponse(context, PostRequest.post(new Request.Builder().url(Constants.LOCOF_LOG_URL).post(getBasicPostData(context).add("u", prefs.getString("user", "")).add("k", prefs.getString("auth", "")).build()).build()));
            }

            // Still empty if credentials were missing or the server answered with an error or no
            // "ok" field.
            if(idkey.length() <= 0)
                return false;
        }

        return true;
    }

    /**
     * Any exception while parsing or handling the reply, such as a response that isn't JSON, ends
     * in LOGIN_ERR.
     */
    public static final int handleLoginResponse(final Context context, final String response)
    {
        try
        {
            final JSONObject login = new JSONObject(response);

            // A server version above 87 means a newer build exists; for example, with "lv" 88 an
            // app-store build gets notification id 1, which opens the store page.
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 1000.
            if(login.optInt("lv", 0) > 87 && Helpers.isAppStoreVersion(context))
            {
                final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setSmallIcon(R.drawable.nt_update);
                builder.setContentTitle(context.getString(R.string.update_notification_title));
                builder.setContentText(context.getString(R.string.update_notification_message));
                builder.setContentIntent(PendingIntent.getActivity(context, 1000, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.aldevex.myworld")).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_CANCEL_CURRENT));
                builder.setAutoCancel(true);

                final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(1, builder.build());
            }
            // Other builds fetch the update file named by the server ("uu", md5 "um") themselves.
            else if(login.optInt("lv", 0) > 87)
                context.startService(new Intent(context, UpdateService.class).putExtra("url", login.optString("uu")).putExtra("md5", login.optString("um")));

            // The update check above runs even when the reply carries an error.
            String tmpStr = login.optString("error");
            if(tmpStr.length() > 0)
            {
                // "icr" removes the saved credentials, so later check() calls send no request,
                // resets "te", "pf" and "uf", and broadcasts a status request. commit() writes
                // synchronously, so the prefs are cleared before the broadcast goes out.
                if(tmpStr.equals("icr"))
                {
                    final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        editor.remove("user");
                        editor.remove("auth");
                        editor.putBoolean("te", false);
                        editor.putInt("pf", 1);
                        editor.putInt("uf", 15);
                    editor.commit();

                    context.sendBroadcast(new Intent("com.aldevex.myworld.GPSService.action.GET_NET_STATUS"));

                    return LOGIN_ICR;
                }
                else
                {
                    // For example, "tkn" gives LOGIN_TKN, while an unknown string such as "xyz"
                    // gives LOGIN_ERR.
                    return tmpStr.equals("mtn") ? LOGIN_MTN : (tmpStr.equals("eiv") ? LOGIN_EIV : (tmpStr.equals("tkn") ? LOGIN_TKN : LOGIN_ERR));
                }
            }
            else
            {
                final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                final SharedPreferences.Editor editor = sharedPref.edit();
                // Set whenever any value differs from what is stored, so that commit() runs only
                // when something changed.
                boolean save = false;

                // Non-empty string fields overwrite their pref only when they differ: "ul" goes to
                // "lt", "un" to "user" and "k" to "auth". An empty or missing field leaves the
                // stored value alone.
                tmpStr = login.optString("ul");
                if(tmpStr.length() > 0)
                {
                    final String tmpStr2 = sharedPref.getString("lt", "");
                    if(!tmpStr2.equals(tmpStr))
                    {
                        editor.putString("lt", tmpStr);
                        save = true;
                    }
                }

                int tmpInt = sharedPref.getInt("ll", 0);
                // Unlike the string fields, a missing "ll" reads as 0 and removes the stored
                // value, so an absent field clears it.
                int tmpInt2 = login.optInt("ll");
                if(tmpInt != tmpInt2)
                {
                    if(tmpInt2 == 0)
                        editor.remove("ll");
                    else
                        editor.putInt("ll", tmpInt2);

                    save = true;
                }

                tmpStr = login.optString("un");
                if(tmpStr.length() > 0)
                {
                    final String tmpStr2 = sharedPref.getString("user", "");
                    if(!tmpStr2.equals(tmpStr))
                    {
                        editor.putString("user", tmpStr);
                        save = true;
                    }
                }

                tmpStr = login.optString("k");
                if(tmpStr.length() > 0)
                {
                    final String tmpStr2 = sharedPref.getString("auth", "");
                    if(!tmpStr2.equals(tmpStr))
                    {
                        editor.putString("auth", tmpStr);
                        save = true;
                    }
                }

                // A missing "ok" gives an empty string, so check() still reports failure even
                // though this method returns LOGIN_OK.
                Login.idkey = login.optString("ok");

                // The "wl" flag marks the first successful login; its commit() also writes any
                // other pending edits, whatever save holds.
                if(!sharedPref.getBoolean("wl", false))
                {
                    editor.putBoolean("wl", true);
                    editor.commit();

                    // First-time-login!
                    new CallHome(context, "First Login");
                }
                else if(save)
                    editor.commit();

                return LOGIN_OK;
            }
        }
        catch(Exception e)
        {
            // Do nothing
        }

        return LOGIN_ERR;
    }
}
