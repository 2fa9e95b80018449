/*
 * Displays the live state of location tracking: last fix, accuracy, cached and saved counts,
 * connection, pending geotags, and a status line with hints, plus buttons to enable GPS or add a
 * WiFi pause network. Views sit in static fields so the static statusUpdate can redraw them from
 * GPSService's static state each time a broadcast arrives. onCreate binds the views and reads
 * preferences, onResume registers the receiver and triggers a first refresh plus a GET_NET_STATUS
 * request, onPause unregisters, and onDestroy clears the statics. checkWarnings also drives a
 * one-time ShowcaseView walkthrough until tracking runs with GPS on.
 */
package com.aldevex.myworld;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ToolbarActionItemTarget;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.aldevex.myworld.map.MapActivity;
import com.aldevex.myworld.network.LoginTask;
import com.aldevex.myworld.preferences.Preferences;
import com.aldevex.myworld.service.GPSService;
import com.aldevex.myworld.service.GpsStatusListener;
import com.aldevex.myworld.service.Helpers;
import com.aldevex.myworld.snackbar.Snack;
import com.aldevex.myworld.util.AppCommonHelper;
import com.aldevex.myworld.util.Constants;
import com.aldevex.myworld.util.EnableGPS;
import com.aldevex.myworld.util.FastDateFormat;
import com.aldevex.myworld.util.Login;
import com.aldevex.myworld.util.SatelliteCompass;
import com.aldevex.myworld.util.ScrollViewPlus;
import com.aldevex.myworld.util.Typefaces;
import com.aldevex.myworld.util.UploadView;
import com.aldevex.myworld.util.WiFi;

import java.util.Locale;

@SuppressWarnings("deprecation")
public class StatusActivity extends AppCompatActivity implements OnClickListener {
    /**
     * Static view references shared with the static statusUpdate and the receiver; they are valid
     * only between onCreate and onDestroy, which nulls most of them.
     */
    static class ViewHolder {
        static SatelliteCompass satCompass;
        static TextView fillLatLon, fillTimestamp, fillAccuracy, fillCacheSavedLocs, fillConnection, fillStatus, fillStatusSub;
        static Button btnAddWifi, btnGPSSettings;
    }

    /**
     * Set in onCreate and nulled in onDestroy; onResume treats null as a sign that the activity
     * must restart through SplashActivity.
     */
    static SharedPreferences sharedPrefs;

    private static FastDateFormat sdf;
    /**
     * Chooses the coordinate format in statusUpdate: true gives degrees-minutes-seconds via
     * Helpers.convertDDToDMS, false gives trimmed decimal degrees separated by " / ".
     */
    private static boolean dms;
    /**
     * Lowercased user name used to build the map link shown in the status hotlink.
     */
    private static String username;
    /**
     * Span attached to the URL part of the status hotlink; tapping it opens ShareMapActivity.
     */
    private static ClickableSpan clickableSpan;
    /**
     * True while the walkthrough is still pending; it starts from the "sc" preference and is
     * cleared for good once tracking runs with GPS on.
     */
    boolean doShowcase;
    /**
     * Currently shown walkthrough view, or null; its view id holds the step code that
     * checkWarnings compares against.
     */
    ShowcaseView scv;
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
        final Context context=getApplicationContext();
        // Without GPSService's LocationManager the status cannot be read, so the activity closes
        // and restarts from SplashActivity before any view is bound.
        if (GPSService.lm==null) {
            finish();
            startActivity(new Intent(context, SplashActivity.class));
            return;
        }
        
        sharedPrefs=PreferenceManager.getDefaultSharedPreferences(context);
        setContentView(R.layout.statusactivity);

        Toolbar t=(Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(t);
        
        // Formatter for every time shown on this screen; statusUpdate uses it for the fix time and
        // the predicted polling and WiFi pause times.
        sdf=FastDateFormat.getInstance("HH:mm:ss", Locale.US);


        ViewHolder.satCompass=(SatelliteCompass)findViewById(R.id.satelliteCompass);
        ViewHolder.btnAddWifi=(Button)findViewById(R.id.btnAddWifi);
        ViewHolder.btnGPSSettings=(Button)findViewById(R.id.btnGPSSettings);        
        ViewHolder.fillStatus=(TextView)findViewById(R.id.fillStatus);
        ViewHolder.fillStatusSub=(TextView)findViewById(R.id.fillStatusSub);
        ViewHolder.fillLatLon=(TextView)findViewById(R.id.fillLatLon);
        ViewHolder.fillAccuracy=(TextView)findViewById(R.id.fillAccuracy);
        ViewHolder.fillTimestamp=(TextView)findViewById(R.id.fillTimestamp);
        ViewHolder.fillConnection=(TextView)findViewById(R.id.fillConnection);
        ViewHolder.fillCacheSavedLocs=(TextView)findViewById(R.id.fillCacheSavedLocs);
            
        
        // Built here because it needs the activity for startActivity; statusUpdate reuses this
        // single instance each time it draws the hotlink.
        clickableSpan=new ClickableSpan() {
            @Override
            public void onClick(final View widget) {
                startActivity(new Intent(getApplicationContext(), ShareMapActivity.class));
            }
        };
        
        // The raw "user" value is shown beside "lt", while the lowercased copy goes into the
        // displayed link so it matches the link built in statusUpdate.
        username=sharedPrefs.getString("user", "").toLowerCase(Locale.US);
        ((TextView)findViewById(R.id.fillUserLicense)).setText(sharedPrefs.getString("user", "")+" / "+sharedPrefs.getString("lt", ""));
        ((TextView)findViewById(R.id.fillLink)).setText("http://mapsite.example/"+username+"/map/");

        // Each info box routes to onClick, which shows a short explanation snack for it.
        findViewById(R.id.latlngBox).setOnClickListener(this);
        findViewById(R.id.timestampBox).setOnClickListener(this);
        findViewById(R.id.linkBox).setOnClickListener(this);
        findViewById(R.id.accuracyBox).setOnClickListener(this);
        findViewById(R.id.cachedsavedBox).setOnClickListener(this);
        findViewById(R.id.savedGeoTagsBox).setOnClickListener(this);
        findViewById(R.id.connectionBox).setOnClickListener(this);
        findViewById(R.id.licenseBox).setOnClickListener(this);

        final Typeface font=Typefaces.get(context, "Delicious-Bold");
        ViewHolder.btnAddWifi.setTypeface(font);
        ViewHolder.btnAddWifi.setOnClickListener(this);
        ViewHolder.btnGPSSettings.setTypeface(font);
        ViewHolder.btnGPSSettings.setOnClickListener(this);
        
        // Defaults to true, so the walkthrough runs until checkWarnings stores false under "sc".
        doShowcase=sharedPrefs.getBoolean("sc", true);
    }
    

    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.statusactivity_menu, menu);
        
        final MenuItem startStopItem=menu.findItem(R.id.menuitem_startstop);
        // The start/stop item always stays in the toolbar; onPrepareOptionsMenu switches its
        // title.
        MenuItemCompat.setShowAsAction(startStopItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS|MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        
        // Map and chat need Play Services; with them, the map item is still removed when
        // AppCommonHelper.checkMapRequirements fails, and without them both items go.
        if (Constants.hasPlayServices(this)) {
            if (AppCommonHelper.checkMapRequirements(this))
                MenuItemCompat.setShowAsAction(menu.findItem(R.id.menuitem_map), MenuItemCompat.SHOW_AS_ACTION_ALWAYS|MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
            else
                menu.removeItem(R.id.menuitem_map);
        }
        else {
            menu.removeItem(R.id.menuitem_map);
            menu.removeItem(R.id.menuitem_chat);
        }
        
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menuitem_settings), MenuItemCompat.SHOW_AS_ACTION_ALWAYS|MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem startStopItem=menu.findItem(R.id.menuitem_startstop);
        // Runs again whenever checkWarnings calls supportInvalidateOptionsMenu, so the title
        // follows the service's tracking flag rather than the stored "te" value.
        if (GPSService.tracking_enabled) {
            startStopItem.setTitle(R.string.word_stop);
        }
        else {
            startStopItem.setTitle(R.string.word_start);
        }
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Stays false for unknown items and for the map item, letting the framework handle them.
        boolean handled=false;
        switch (item.getItemId()) {
            case R.id.menuitem_geotag:
                handled=AppCommonHelper.startGeoTagActivity(this);                
            break;
            case R.id.menuitem_startstop:
                final SharedPreferences sharedPrefs=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // Reads the stored "te" flag, which this item flips, rather than the service's
                // in-memory flag.
                final boolean tracking_enabled=sharedPrefs.getBoolean("te", false);
                
                // When stopping with CONNECTION_MODE 1, no active WiFi pause and "ws" false,
                // AppCommonHelper.addWifi is offered first; if it returns true the toggle is
                // skipped and tracking stays on.
                if (tracking_enabled && GPSService.CONNECTION_MODE==1 && !GPSService.wifi_pause) {
                    if (!sharedPrefs.getBoolean("ws", false)) {
                        if (AppCommonHelper.addWifi(this, true)) {
                            handled=true;
                            break;
                        }
                    }
                }
                // The pause time is reset before the flag flips; commit writes synchronously, so
                // the new "te" value is stored before the GET_NET_STATUS broadcast goes out.
                WiFi.setWiFiPauseTime(getApplicationContext());
                sharedPrefs.edit().putBoolean("te", !tracking_enabled).commit();
                sendBroadcast(new Intent("com.aldevex.myworld.GPSService.action.GET_NET_STATUS"));

                handled=true;
                
                // Only on a start (the old value was false) with GPS off and Play Services present
                // is the settings prompt opened, and only if no prompt is already showing.
                if (!tracking_enabled && !GPSService.lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && Constants.hasPlayServices(this) && !EnableGPS.isShowing()) {
                    new EnableGPS(this);
                }
            break;
            case R.id.menuitem_map:
                // When the app may not use the network, a snack explains why instead of opening
                // the map.
                if (GPSService.MAY_CONNECT) {
                    // Opening the map ends the walkthrough's final step, which points at this
                    // item.
                    if (scv!=null && scv.getId()==3) {
                        scv.hide();
                        scv=null;
                    }
                    
                    // An empty Login.idkey means there is no session yet, so LoginTask logs in
                    // first and then opens MapActivity.
                    if (Login.idkey.length()>0) {
                        startActivity(new Intent(getApplicationContext(), MapActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } else {
                        new LoginTask(this, MapActivity.class, "An active internet connection is required to show the map.");
                    }
                }
                else {
                    // Only the mobile-data case gets a "Settings" action; both WiFi cases and the
                    // no-network case show the message alone because l stays null.
                    String snackactiontext=null, snackmsg="";
                    OnClickListener l=null;
                    final ConnectivityManager cm=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                    final NetworkInfo ni=cm.getActiveNetworkInfo();
                    if (ni!=null && ni.isConnected()) {
                        if (ni.getType()==ConnectivityManager.TYPE_WIFI) {
                            // On WiFi, GPSService.WALLCHECKED selects the no-internet message,
                            // otherwise the settings message.
                            if (GPSService.WALLCHECKED)
                                snackmsg="The current WiFi connection does not provide access to the internet.";
                            else
                                snackmsg="The active internet connection may not be used according to settings.";
                        }
                        else {
                            snackmsg="The active internet connection may not be used according to settings.";
                            snackactiontext="Settings";
                            l=new OnClickListener() {
                                public void onClick(final View v) {
                                    startActivity(new Intent(getApplicationContext(), Preferences.class));
                                }
                            };
                        }                        
                    }
                    else
                        snackmsg="An active internet connection is required to show the map.";
                    // snackactiontext and l are both null except in the mobile-data case.
                    Snack.snack(this, null, snackmsg, snackactiontext, l);
                }
            break;

            case R.id.menuitem_chat:
                startActivity(new Intent(getApplicationContext(), ChatActivity.class));
                handled=true;
            break;
            case R.id.menuitem_settings:
                startActivity(new Intent(getApplicationContext(), Preferences.class));
                handled=true;
            break;
            case R.id.menuitem_share:
                startActivity(new Intent(getApplicationContext(), ShareMapActivity.class));
                handled=true;
            break;
            case R.id.menuitem_getstarted:
                startActivity(new Intent(getApplicationContext(), GetStartedActivity.class).putExtra("mayGoBack", true));
                handled=true;
            break;
            case R.id.menuitem_about:
                startActivity(new Intent(getApplicationContext(), AboutActivity.class));
                handled=true;
            break;
        }
        return handled;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // onResume can return before registering (splash or welcome redirect), so either
        // unregister may meet an unregistered receiver; the IllegalArgumentException catches
        // tolerate that.
        try { LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver); } catch (IllegalArgumentException e) { }
        try { unregisterReceiver(receiver); } catch (IllegalArgumentException e) { }

        // Satellite status updates are needed only while the screen is visible; onResume switches
        // them back on.
        GPSService.setGpsStatusListener(false);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        final Context context=getApplicationContext();
        
        // sharedPrefs is null after onDestroy or when onCreate returned early; SplashActivity is
        // started only if this is the task root, so a back stack beneath is not duplicated.
        if (sharedPrefs==null || GPSService.lm==null) {
            finish();
            if (isTaskRoot())
                startActivity(new Intent(context, SplashActivity.class));
            return;
        }
        
        // A missing "user" or "auth" value means no account, so the welcome flow replaces this
        // screen.
        if (sharedPrefs.getString("user", "").length()==0 || sharedPrefs.getString("auth", "").length()==0) {
            finish();
            startActivity(new Intent(context, WelcomeActivity.class));
            return;
        }

        // Read on every resume so a format change made in settings appears when returning; "1" is
        // also the default when "lf" is unset.
        dms=sharedPrefs.getString("lf", "1").equals("1");
        
        final IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction("com.aldevex.myworld.GPSService.action.GPS_UPDATE");
        intentFilter.addAction("com.aldevex.myworld.GPSService.action.NET_STATUS");
        intentFilter.addAction("com.aldevex.myworld.GPSService.action.FLAG_STATUS");
        intentFilter.addAction("com.aldevex.myworld.GPSService.action.GPS_STATUS");
        // The service actions arrive through LocalBroadcastManager, while provider changes are a
        // system broadcast and need the global registration below.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
        receiverActive=true;   
        registerReceiver(receiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
                
        // Warnings and the walkthrough are evaluated before the first redraw so buttons match the
        // current GPS and WiFi state.
        checkWarnings();
        
        statusUpdate(context);

        // -1 hides the upload progress bar until a FLAG_STATUS broadcast reports a percentage.
        geotagStatus(-1);

        // fillConnection is filled only from the NET_STATUS reply, so this request makes the
        // connection line appear on each resume.
        sendBroadcast(new Intent("com.aldevex.myworld.GPSService.action.GET_NET_STATUS"));
        
        // Re-enables the satellite status updates that onPause switched off.
        GPSService.setGpsStatusListener(true);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // The statics outlive the instance, so they are cleared to drop references to this
        // activity's views and to make onResume on a later instance restart through the splash
        // check.
        sdf=null;
        sharedPrefs=null;
        username=null;
        clickableSpan=null;
        receiverActive=false;

        ViewHolder.satCompass=null;
        ViewHolder.fillLatLon=null;
        ViewHolder.fillTimestamp=null;
        ViewHolder.fillAccuracy=null;
        ViewHolder.fillCacheSavedLocs=null;
        ViewHolder.fillStatus=null;
        ViewHolder.fillStatusSub=null;
        ViewHolder.fillConnection=null;
    }
    
    /**
     * Redraws every status field from GPSService's static state; it needs the ViewHolder views,
     * sdf, dms, username, clickableSpan and sharedPrefs set in onCreate and onResume, so it is
     * called only from onResume and the receiver.
     */
    static void statusUpdate(final Context context) {
        // A fix counts only while tracking, with a nonzero time and not both coordinates zero;
        // otherwise the three fields show the "none" string.
        if (GPSService.tracking_enabled && GPSService.lastTime!=0 && (GPSService.lastLat!=0 || GPSService.lastLng!=0)) {
            ViewHolder.fillLatLon.setText((dms ? (Helpers.convertDDToDMS(GPSService.lastLat, false)+" "+Helpers.convertDDToDMS(GPSService.lastLng, true)) :  Helpers.doubletrim(GPSService.lastLat)+" / "+Helpers.doubletrim(GPSService.lastLng)));
            // lastTime is multiplied by 1000 before formatting, so it is held in seconds; a value
            // of 3600 seconds past midnight UTC formats as the local time of that instant.
            ViewHolder.fillTimestamp.setText(sdf.format(GPSService.lastTime * 1000L));
            // Example: lastAcc 10 gives 10 × 3.2808399 = 32.8, truncated by the int cast, so the
            // text reads "~10 m / ~32 ft".
            ViewHolder.fillAccuracy.setText("~"+ Integer.toString(GPSService.lastAcc) +" m / ~"+ Integer.toString((int)(GPSService.lastAcc * 3.2808399)) +" ft");
        }
        else {
            ViewHolder.fillLatLon.setText(R.string.word_none);
            ViewHolder.fillTimestamp.setText(R.string.word_none);
            ViewHolder.fillAccuracy.setText(R.string.word_none);
        }
            
        // Shown as "cache / saved", e.g. 3 cached and 12 saved gives "3 / 12".
        ViewHolder.fillCacheSavedLocs.setText(Integer.toString(GPSService.locationCacheSize)+" / "+Integer.toString(GPSService.savedLocs));
        
        boolean showHotlink=false;
        String statustext=null;
        
        // Tracking counts as actively fixing only when some GPS or GLONASS satellite is in use, no
        // polling alarm is pending, and the compass has at least one satellite.
        if ((GpsStatusListener.gps_used+GpsStatusListener.glonass_used)!=0 && GPSService.nextLocationAlarm<=0 && SatelliteCompass.sats!=null && SatelliteCompass.sats.iterator().hasNext()) {
            if (GPSService.MAY_CONNECT) {
                ViewHolder.fillStatus.setText("Real-Time Tracking is active.");
                showHotlink=true;
                // The WiFi pause note is added when CONNECTION_MODE is 1 and a pause time is set,
                // either for any WiFi when "ws" is true or only when the connected BSSID is in
                // WiFi.map.
                if (GPSService.CONNECTION_MODE==1 && WiFi.mayWiFiPauseTime!=0) {
                    if (!sharedPrefs.getBoolean("ws", false)) {
                        final NetworkInfo ni=((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                        if (ni!=null && ni.getType()==ConnectivityManager.TYPE_WIFI && ni.isConnectedOrConnecting()) {
                            final WifiInfo wifi_inf=((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                            if (WiFi.map.containsKey(wifi_inf.getBSSID()))
                                statustext="\nWiFi Pause after submitting location.";
                        }
                    }
                    else
                        statustext="\nWiFi Pause after submitting location.";
                }
            }
            else {    
                ViewHolder.fillStatus.setText("Tracking is active but offline.");
                // The saved-tracks message applies when CONNECTION_MODE is 0, or is 1 with "nw"
                // true; e.g. savedLocs 5 gives "5 locations are saved until an internet connection
                // is available."
                if (GPSService.CONNECTION_MODE==0 || (GPSService.CONNECTION_MODE==1 && sharedPrefs.getBoolean("nw", true)))
                    statustext=(GPSService.savedLocs>0 ? Integer.toString(GPSService.savedLocs)+" locations are saved until an internet connection is available." : "Tracks are saved until an internet connection is available.");
                else
                    statustext="The active internet connection is disallowed for use by the app. See 'Internet Connections' in settings.";
                
                // statustext is always non-null here from the branch above, so appending with +=
                // never produces "null".
                if (GPSService.CONNECTION_MODE==1 && WiFi.mayWiFiPauseTime!=0) {
                    if (!sharedPrefs.getBoolean("ws", false)) {
                        final NetworkInfo ni=((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                        if (ni!=null && ni.getType()==ConnectivityManager.TYPE_WIFI && ni.isConnectedOrConnecting()) {
                            final WifiInfo wifi_inf=((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                            if (WiFi.map.containsKey(wifi_inf.getBSSID()))
                                statustext+="\nWiFi Pause after saving location.";
                        }
                    }
                    else
                        statustext+="\nWiFi Pause after saving location.";
                }
            }
        }
        else {
            // No active fix: the branches below report why, from tracking off through GPS off and
            // WiFi pause to waiting for polling or a fix.
            if (GPSService.tracking_enabled) {
                if (GPSService.lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // The pause message names the SSID only when "ws" is false and a WiFi
                    // connection is active; otherwise it uses a generic wording.
                    if (GPSService.wifi_pause) {
                        if (!sharedPrefs.getBoolean("ws", false)) {
                            final NetworkInfo ni=((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                            if (ni!=null && ni.getType()==ConnectivityManager.TYPE_WIFI && ni.isConnectedOrConnecting()) {
                                final WifiInfo wifi_inf=((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                                ViewHolder.fillStatus.setText("Tracking is paused while connected to WiFi network \""+ Helpers.trimSSID(wifi_inf.getSSID()) +"\".");
                            } 
                            else
                                ViewHolder.fillStatus.setText("Tracking is paused while connected to this WiFi network.");
                        }
                        else
                            ViewHolder.fillStatus.setText("Tracking is paused while connected to WiFi networks.");
                        
                        statustext="See 'WiFi Pause' in settings.";
                    }
                    else {
                        if (GPSService.nextLocationAlarm>0) {
                            // nextLocationAlarm is on the elapsed-realtime clock, so its distance
                            // from now is added to wall-clock time; an alarm 60,000 ms ahead at
                            // 12:00:00 shows 12:01:00.
                            ViewHolder.fillStatus.setText("Waiting for Polling Frequency. Getting next location at "+ sdf.format(System.currentTimeMillis()+(GPSService.nextLocationAlarm-SystemClock.elapsedRealtime())));                    
                        }
                        else
                            ViewHolder.fillStatus.setText("Looking for GPS location...");
                        // The predicted pause time uses the same conversion as the polling time,
                        // applying to any WiFi when "ws" is true or only to a BSSID listed in
                        // WiFi.map.
                        if (WiFi.mayWiFiPauseTime!=0 && GPSService.CONNECTION_MODE==1) {
                            if (!sharedPrefs.getBoolean("ws", false)) {
                                final NetworkInfo ni=((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                                if (ni!=null && ni.getType()==ConnectivityManager.TYPE_WIFI && ni.isConnectedOrConnecting()) {
                                    final WifiInfo wifi_inf=((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                                    // The extra 1000 ms moves the shown pause time one second
                                    // later than the converted mayWiFiPauseTime.
                                    if (WiFi.map.containsKey(wifi_inf.getBSSID()))
                                        statustext="WiFi Pause at "+ sdf.format(System.currentTimeMillis()+(WiFi.mayWiFiPauseTime-SystemClock.elapsedRealtime())+1000L) +" or after finding location.";
                                }
                            }
                            else 
                                statustext="WiFi Pause at "+ sdf.format(System.currentTimeMillis()+(WiFi.mayWiFiPauseTime-SystemClock.elapsedRealtime())+1000L) +" or after finding location.";
                        }
                    }
                }
                else
                    ViewHolder.fillStatus.setText("To make tracking possible, GPS must be enabled!");
            }
            else
                ViewHolder.fillStatus.setText("To start tracking, press the 'Start' button.");                
        }
        
        // Three outcomes: the hotlink with any extra lines, plain text, or a hidden sub-line when
        // nothing is to be said.
        if (showHotlink) {
            final String line1="Your location is live at http://mapsite.example/"+username+"/map/";
            // link span starts right after "Your location is live at "
            final int linkStart=25;
            final int linkEnd=line1.length();
            // The link span indices stay valid only because line1 is always the start of the final
            // text, and any extra status lines are appended after it. With the prefix at 25
            // characters and linkEnd at line1.length(), the span covers exactly the URL.
            if (statustext==null)
                statustext=line1;
            else
                statustext=line1+statustext;
            // LinkMovementMethod is what lets the TextView dispatch taps to clickableSpan; setText
            // with BufferType.SPANNABLE makes getText castable to Spannable for setSpan.
            ViewHolder.fillStatusSub.setMovementMethod(LinkMovementMethod.getInstance());
            ViewHolder.fillStatusSub.setText(statustext, TextView.BufferType.SPANNABLE);
            ((Spannable)ViewHolder.fillStatusSub.getText()).setSpan(clickableSpan, linkStart, linkEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ViewHolder.fillStatusSub.setVisibility(View.VISIBLE);
        }
        else if (statustext==null)
            ViewHolder.fillStatusSub.setVisibility(View.GONE);
        else {
            // Plain setText replaces any earlier spannable text, so a stale link from a previous
            // hotlink is not kept.
            ViewHolder.fillStatusSub.setText(statustext);
            ViewHolder.fillStatusSub.setVisibility(View.VISIBLE);
        }
            
        // The compass reads SatelliteCompass.sats, so it is redrawn on each update even though its
        // view is not changed here.
        ViewHolder.satCompass.invalidate();
    }
        
    static boolean receiverActive=false;
    
    private final BroadcastReceiver receiver=new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Broadcasts act only while receiverActive is true. onResume sets it after
            // registering, and onDestroy clears it, so broadcasts arriving after the views were
            // released are ignored.
            if (receiverActive) {                
                final String action=intent.getAction();
                // GPS_UPDATE only redraws; NET_STATUS and GPS_STATUS or provider changes also
                // rerun checkWarnings, because buttons and the walkthrough depend on connection
                // and provider state.
                if ("com.aldevex.myworld.GPSService.action.GPS_UPDATE".equals(action))
                    statusUpdate(getApplicationContext());                                 
                else if ("com.aldevex.myworld.GPSService.action.NET_STATUS".equals(action)) {
                    checkWarnings();
                    statusUpdate(getApplicationContext());
                    // The EXTRA string names the connection type, followed by online or offline
                    // from GPSService.MAY_CONNECT, e.g. "WiFi, online".
                    ViewHolder.fillConnection.setText(intent.getStringExtra("EXTRA")+", "+getString((GPSService.MAY_CONNECT ? R.string.word_online : R.string.word_offline)));
                }    
                else if ("com.aldevex.myworld.GPSService.action.GPS_STATUS".equals(action) || LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
                    checkWarnings();
                    statusUpdate(getApplicationContext());
                }
                else if ("com.aldevex.myworld.GPSService.action.FLAG_STATUS".equals(action)) {
                    // The EXTRA upload percentage defaults to -1, which geotagStatus treats as
                    // "hide the progress bar".
                    geotagStatus(intent.getIntExtra("EXTRA", -1));
                }
            }
       }
    };
    
    /**
     * Refreshes the menu, the two action buttons and the walkthrough; it needs ViewHolder and
     * sharedPrefs set, so it runs only from onResume and the receiver.
     */
    void checkWarnings() {
        supportInvalidateOptionsMenu();
        
        // With GPS on, the settings button appears only to suggest enabling the network provider,
        // and only on devices that actually list that provider.
        if (GPSService.lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (!GPSService.lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && GPSService.lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)==true) {
                ViewHolder.btnGPSSettings.setText("Improve GPS Accuracy");
                ViewHolder.btnGPSSettings.setVisibility(View.VISIBLE);
            }
            else 
                ViewHolder.btnGPSSettings.setVisibility(View.GONE);
            // The add-WiFi button needs CONNECTION_MODE 1, tracking on, no active pause, "ws"
            // false, and an active WiFi connection whose BSSID is not yet in WiFi.map.
            if (GPSService.CONNECTION_MODE==1 && !GPSService.wifi_pause && GPSService.tracking_enabled) {
                if (sharedPrefs.getBoolean("ws", false)) 
                    ViewHolder.btnAddWifi.setVisibility(View.GONE);
                else {
                    final NetworkInfo ni=((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                    if (ni!=null && ni.getType()==ConnectivityManager.TYPE_WIFI && ni.isConnectedOrConnecting()) {
                        final WifiInfo wifi_inf=((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                        if (!WiFi.map.containsKey(wifi_inf.getBSSID())) {
                            ViewHolder.btnAddWifi.setText("Pause at \""+ Helpers.trimSSID(wifi_inf.getSSID()) +"\"");
                            ViewHolder.btnAddWifi.setVisibility(View.VISIBLE);
                        }
                        else
                            ViewHolder.btnAddWifi.setVisibility(View.GONE);
                    }
                    else
                        ViewHolder.btnAddWifi.setVisibility(View.GONE);
                }
            }
            else
                ViewHolder.btnAddWifi.setVisibility(View.GONE);
        }
        else {
            // With GPS off, the settings button always shows and the add-WiFi button is hidden,
            // since no pause applies without tracking.
            ViewHolder.btnGPSSettings.setText("Switch on GPS");
            ViewHolder.btnAddWifi.setVisibility(View.GONE);
            ViewHolder.btnGPSSettings.setVisibility(View.VISIBLE);
        }

    
        // Step codes: 1 points at Start, 2 at the GPS button, 3 at the map item; -2 means finished
        // with nothing to show, and -1 stands for no view currently shown.
        if (doShowcase) {
            int currentShowcaseCode=-1;
            if (scv!=null) {
                currentShowcaseCode=scv.getId();
            }

            // Steps follow setup order: tracking must start before GPS is checked, and reaching
            // the final branch stores "sc" as false so the walkthrough never returns.
            int wantedShowcaseCode;
            if (!GPSService.tracking_enabled)
                wantedShowcaseCode=1;
            else if (!GPSService.lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
                wantedShowcaseCode=2;
            else {
                sharedPrefs.edit().putBoolean("sc", false).commit();
                doShowcase=false;
                // Step 3 is shown only when the map item exists and can be used; otherwise -2 ends
                // the flow with no view.
                if (GPSService.MAY_CONNECT && AppCommonHelper.checkMapRequirements(this) && Constants.hasPlayServices(this))
                    wantedShowcaseCode=3; 
                else
                    wantedShowcaseCode=-2;
            }
                                
            
            // A view is rebuilt only when the wanted step changes; a step dismissed by its own
            // click keeps its id, so it is not shown again while the state stays the same.
            if (wantedShowcaseCode!=currentShowcaseCode) {                
                if (scv!=null) {
                    // Step 2 locks scrolling, so leaving it must unlock the scroll view before the
                    // view goes.
                    if (currentShowcaseCode==2) {
                        ((ScrollViewPlus) findViewById(R.id.parent)).setScrollingEnabled(true);
                    }
                    
                    scv.hide();
                    scv=null;
                }                           
                                
                switch (wantedShowcaseCode) {
                case 1:
                    // Step 1 has no dismiss action; it goes away only when checkWarnings moves to
                    // another step once tracking starts.
                    scv=new ShowcaseView.Builder(this)
                    .setTarget(new ToolbarActionItemTarget((Toolbar)findViewById(R.id.toolbar), R.id.menuitem_startstop))
                    .setContentTitle("Press the Start button to start")
                    .setContentText("Here you can activate and de-activate the basic functionality of the application.\n\nThe app will not do anything if not started by pressing this button.")
                    .build();
                    scv.hideButton();
                    break;
                case 2:
                    // Scrolling to the top and locking it keeps the highlighted GPS button in
                    // place under the overlay.
                    final ScrollViewPlus parent=((ScrollViewPlus) findViewById(R.id.parent));
                    parent.scrollTo(0, 0);
                    parent.setScrollingEnabled(false);
                    scv=new ShowcaseView.Builder(this)
                    .setTarget(new ViewTarget(findViewById(R.id.btnGPSSettings)))
                    .setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Dismissing step 2 must also unlock scrolling, which was locked when
                            // the step was built.
                            scv.hide();
                            parent.setScrollingEnabled(true);
                        }
                    })
                    .setContentTitle("This app needs GPS switched on.")
                    .setContentText("GPS will be used to find this device's location. The app will not work when GPS is switched off.")
                    .build();
                    scv.hideButton();
                    break;
                case 3:
                    scv=new ShowcaseView.Builder(this)
                    .setTarget(new ToolbarActionItemTarget((Toolbar)findViewById(R.id.toolbar), R.id.menuitem_map))
                    .setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Step 3 closes on click or when the map item is chosen in
                            // onOptionsItemSelected.
                            scv.hide();
                        }
                    })
                    .setContentTitle("Ready!")
                    .setContentText("Your first track will be recorded when you go outdoors.\n\nYou can now access the map to view your recorded tracks!\n\nRemember, you can have someone else watch your tracks on your webpage in real-time while you're out, or by installing this application themselves!")
                    .build();
                    break;
                }
                // The view id carries the step code, read back above and in the map menu item.
                if (scv!=null) scv.setId(wantedShowcaseCode);
            }
        }
    }
    
    
    
    /**
     * pct is an upload percentage shown on the progress view; any negative value hides that view.
     */
    void geotagStatus(final int pct) {        
        // With nothing pending the whole block is hidden; e.g. 2 geotags and 3 images show "2
        // WiFi: 3" unless "fm" is true, which shows the total, 5.
        if (GPSService.savedGeoTags+GPSService.savedGeoTagImages>0) {
            ((TextView)findViewById(R.id.fillSavedGeoTags)).setText(
                    (sharedPrefs.getBoolean("fm", false)) ? Integer.toString(GPSService.savedGeoTags+GPSService.savedGeoTagImages) :
                    ((GPSService.savedGeoTags > 0 ? Integer.toString(GPSService.savedGeoTags) : "") +
                    (GPSService.savedGeoTagImages > 0 ? " WiFi: "+ Integer.toString(GPSService.savedGeoTagImages) : "")));
            final UploadView uploadView=(UploadView)findViewById(R.id.uploadPct);
            // The container must be visible for the progress view to show, so it is made visible
            // after the progress state is set.
            if (pct>=0) {
                uploadView.setValue(pct);
                uploadView.setVisibility(View.VISIBLE);
            }
            else
                uploadView.setVisibility(View.GONE);
            findViewById(R.id.savedGeoTagsContainer).setVisibility(View.VISIBLE);
        }
        else
            findViewById(R.id.savedGeoTagsContainer).setVisibility(View.GONE);
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
        // The GPS settings prompt. Its state is cleaned up whatever the user chose.
        case EnableGPS.REQUEST_CHECK_SETTINGS:
            EnableGPS.clean();
            // The result is only logged; tracking state is refreshed by the provider-change
            // broadcast, not here.
            switch (resultCode) {
            case Activity.RESULT_OK:
                Log.i("MW", "User agreed to make required location settings changes.");
                break;
            case Activity.RESULT_CANCELED:
                Log.i("MW", "User chose not to make required location settings changes.");
                break;
            }
            break;
        }
    }



    /**
     * The two buttons act at once and return, while info boxes set a title and message for the
     * single snack at the end.
     */
    @Override
    public void onClick(final View v) {
        int title=0;
        String msg="Undefined message.";
        // msg starts as a placeholder but every box case sets its own text, and unknown views
        // return before the snack.
        switch (v.getId()) {
        case R.id.btnAddWifi:
            // false marks the call as coming from the button, unlike the true passed when stopping
            // from the menu.
            AppCommonHelper.addWifi(this, false);
        return;
        case R.id.btnGPSSettings:
            // Guarding on EnableGPS.isShowing keeps repeated taps from opening a second settings
            // prompt.
            if (!EnableGPS.isShowing()) 
                new EnableGPS(this);
        return;
        case R.id.licenseBox:
            title=R.string.statusactivity_label_userlicense;
            msg="Licenses for extra storage space and additional functionality can be purchased on the website.";
        break;
        case R.id.linkBox:
            title=R.string.statusactivity_label_link;
            msg="View your map and tracks at this address on your desktop computer.";
        break;
        case R.id.connectionBox:
            title=R.string.statusactivity_label_connection;
            msg="Current internet connection type and indication of the app using this connection (online/offline).";
        break;
        case R.id.cachedsavedBox:
            title=R.string.statusactivity_label_cachesavedlocs;
            msg="Cached\nAmount of locations in memory.\n\nSaved\nAmount of locations stored on the device until an internet connection is available.";
        break;
        case R.id.savedGeoTagsBox:
            title=R.string.statusactivity_label_savedgeotags;
            msg="Amount of geo-tags saved on the device, waiting for submission to the server.";
            // The WiFi-only image note is left out when "fm" is true.
            msg+=sharedPrefs.getBoolean("fm", false) ? "" : "\nGeo-tags with images will only be submitted over a WiFi connection.";
        break;
        case R.id.latlngBox:
            title=R.string.statusactivity_label_latlng;
            msg="Last measured geographical coordinates.";
        break;
        case R.id.timestampBox:
            title=R.string.statusactivity_label_lastloc;
            msg="Time of last coordinates.";
        break;
        case R.id.accuracyBox:
            title=R.string.statusactivity_label_accuracy;
            msg="Estimated maximum deviation from the real location in metres. Lower is better.";
        break;
        default:
        return;
        }
        // title is always a string resource here, since every case that reaches this line set it.
        Snack.snack(this, getString(title), msg);
    }
}
