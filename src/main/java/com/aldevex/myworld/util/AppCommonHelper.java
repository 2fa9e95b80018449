/*
 * Static helpers the screens call: an OpenGL ES capability test, a gate in front of
 * GeoTagActivity, and adding the connected WiFi network to the pause list. The gate reads
 * GPSService's static state. The WiFi code writes WiFi.map, saves it to shared preferences and
 * broadcasts GET_NET_STATUS so the service works out its network state again.
 */
package com.aldevex.myworld.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.aldevex.myworld.GeoTagActivity;
import com.aldevex.myworld.R;
import com.aldevex.myworld.service.GPSService;
import com.aldevex.myworld.service.Helpers;
import com.aldevex.myworld.snackbar.Snack;

/**
 * Checks and actions shared by the status screen, the splash screen and the settings.
 */
public final class AppCommonHelper
{
    /**
     * The map needs OpenGL ES 2.0. Only a device that reports a lower version is ruled out; one
     * that reports none (GL_ES_VERSION_UNDEFINED) is not.
     */
    public static boolean checkMapRequirements(final Context context)
    {
        final ConfigurationInfo info = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo();
        // The major version is in the high 16 bits, so 0x20000 is 2.0. 3.0 (0x30000) passes and
        // 1.1 (0x10001) fails.
        return info.reqGlEsVersion == ConfigurationInfo.GL_ES_VERSION_UNDEFINED || info.reqGlEsVersion >= 0x20000;
    }

    /**
     * Opens GeoTagActivity when a geo-tag can be made, with the same conditions GeoTagActivity
     * checks. Otherwise tells why and returns false.
     */
    public static boolean startGeoTagActivity(final Activity activity)
    {
        final Context context = activity.getApplicationContext();
        // Checked in order, and the first failing check picks the message. With tracking off, the
        // WiFi Pause message never shows.
        if(!GPSService.tracking_enabled)
            MenuToast.makeText(context, "Geo-tagging is not available while tracking is disabled.", Toast.LENGTH_LONG).show();
        else if(GPSService.wifi_pause)
            MenuToast.makeText(context, "Geo-tagging is not available while in WiFi Pause.", Toast.LENGTH_LONG).show();
        else if(GPSService.lastGeoTagTime >= GPSService.geotagLocTime)
            MenuToast.makeText(context, "Geo-tagging will be available as soon as your location can be determined by GPS.", Toast.LENGTH_LONG).show();
        else
        {
            // The Intent is built with the application context but started from the activity, so
            // it joins the activity's task.
            activity.startActivity(new Intent(context, GeoTagActivity.class));
            return true;
        }
        return false;
    }

    /**
     * Adds the connected WiFi network to the WiFi Pause list (WiFi.map). With ask, the user is
     * asked first whether to pause there instead of stopping tracking; declining stops tracking
     * as the Stop button does. Returns false when there is no connected WiFi network that can be
     * added (none, SSID unknown, or already listed), so the caller goes on as without it.
     */
    public static boolean addWifi(final Activity activity, final boolean ask)
    {
        final NetworkInfo ni = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A network that is still connecting also counts.
        if(ni == null || ni.getType() != ConnectivityManager.TYPE_WIFI || !ni.isConnectedOrConnecting())
            return false;
        final WifiInfo info = ((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        final String bssid = info.getBSSID();
        // trimSSID gives null for an unknown SSID, which is then rejected below.
        final String ssid = Helpers.trimSSID(info.getSSID());
        // Keyed by BSSID, so a second access point with the same SSID is a separate entry.
        if(bssid == null || ssid == null || WiFi.map.containsKey(bssid))
            return false;

        if(!ask)
        {
            // Without ask, the network is added at once and the caller sees true.
            add(activity, bssid, ssid);
            return true;
        }

        new MaterialDialog.Builder(activity)
                .title("Stop Tracking?")
                .content("Instead of stopping, tracking can be paused while connected to WiFi network \"" + ssid + "\" and resume when you leave it.")
                .positiveText("Pause at \"" + ssid + "\"")
                .onPositive(new MaterialDialog.SingleButtonCallback()
                {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which)
                    {
                        add(activity, bssid, ssid);
                    }
                })
                .negativeText("Stop Tracking")
                .onNegative(new MaterialDialog.SingleButtonCallback()
                {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which)
                    {
                        final Context context = activity.getApplicationContext();
                        WiFi.setWiFiPauseTime(context);
                        // te goes false through commit, which writes before the broadcast below is
                        // sent.
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("te", false).commit();
                        context.sendBroadcast(new Intent("com.aldevex.myworld.GPSService.action.GET_NET_STATUS"));
                    }
                })
                .show();
        // True as soon as the dialog shows, before any answer, so true does not mean the network
        // was added.
        return true;
    }

    private static void add(final Activity activity, final String bssid, final String ssid)
    {
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        // Changed in memory, saved, then announced. The snack needs the Activity itself because it
        // attaches to its content view.
        WiFi.map.put(bssid, ssid);
        WiFi.save(sharedPrefs);
        activity.sendBroadcast(new Intent("com.aldevex.myworld.GPSService.action.GET_NET_STATUS"));
        Snack.snack(activity, activity.getString(R.string.tracking_will_be_paused_when_connected_to_network) + " '" + ssid + "'");
    }
}
