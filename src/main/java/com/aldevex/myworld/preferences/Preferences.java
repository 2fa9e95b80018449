/*
 * Main settings screen: it hides sections that cannot apply, links to device settings and
 * sub-screens, and mirrors the device's GPS, mobile data and roaming state in summaries and
 * warning icons. onCreate prunes the map and account groups and attaches click handlers. onResume
 * registers a preference listener and a location-provider receiver, then refreshes the GPS and
 * data rows, and onPause removes both. The updateServer flag records changes worth reporting.
 * onDestroy either forces some data defaults when user or auth is empty or starts CallHome, and
 * always sends GET_NET_STATUS.
 */
package com.aldevex.myworld.preferences;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.provider.Settings;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.aldevex.myworld.R;
import com.aldevex.myworld.service.GPSService;
import com.aldevex.myworld.snackbar.Snack;
import com.aldevex.myworld.util.AppCommonHelper;
import com.aldevex.myworld.util.CallHome;
import com.aldevex.myworld.util.Constants;
import com.aldevex.myworld.util.Login;
import com.aldevex.myworld.util.WiFi;

import java.lang.reflect.Method;

public class Preferences extends PreferenceActivityCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

	private Drawable warn_icon;
	private PreferenceScreen screen;
	SharedPreferences sharedPrefs;
	
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.preferences);
		
		setContentView(R.layout.preferences);
		
		// These are cached because every later click handler and both update helpers use them.
		screen = getPreferenceScreen();
		sharedPrefs = screen.getSharedPreferences();
		warn_icon = getResources().getDrawable(R.drawable.ic_alert);
		
		// Check for Map stuff
		if(!AppCommonHelper.checkMapRequirements(getApplicationContext()) || !Constants.hasPlayServices(getApplicationContext()))
		{
			PreferenceGroup p = (PreferenceGroup) findPreference("catBehavior");
			p.removeAll();
			screen.removePreference(p);
			
			p = (PreferenceGroup) findPreference("catMap");
			p.removeAll();
			screen.removePreference(p);
		}
		else
		{
			findPreference("btnMapSettings").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Opening the map or advanced screen sets updateServer in advance, because
					// changes made there never reach this screen's listener.
					updateServer = true;
					startActivity(new Intent(getApplicationContext(), MapPreferences.class));
					return true;
				}
			});
		}
		
		// Account / Login
		if (sharedPrefs.getString("user", "").length() == 0)
		{
			PreferenceGroup p = (PreferenceGroup) findPreference("catAccount");
			p.removeAll();
			screen.removePreference(p);
		}
		else
		{
			Preference logoutBtn = findPreference("btnLogout");
			logoutBtn.setTitle("Logged in as " + sharedPrefs.getString("user", ""));
			logoutBtn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					new MaterialDialog.Builder(Preferences.this)
						.title("Log Out")
						.content("Do you wish to log out?\n\nThis is only useful "
								+ "if you want to log in using a different account.\n\n"
								+ "ALL SETTINGS WILL BE RESET TO DEFAULT.")
						.positiveText(R.string.word_yes)
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(MaterialDialog dialog, DialogAction which) {
								// Reset all settings
								sharedPrefs.edit().clear().commit();
								WiFi.map.clear();
								// Logout
								Login.idkey = "";
								finish();
							}
						})
						.negativeText(R.string.word_no).show();
					return true;
				}
			});
		}
		
		findPreference("btnGPSSettings").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The exception is swallowed, so on a device without this settings screen the
				// click is still handled but does nothing.
				try {
					startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
				} catch(ActivityNotFoundException e) {}
				return true;
			}
		});
		
		Preference.OnPreferenceClickListener openRoamingSettings = new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// This first tries the standard roaming settings action. If no activity handles
				// it, it retries with the explicit com.android.phone Settings component, and if
				// that also fails nothing happens. The data and roaming buttons share this
				// handler.
				try {
					startActivityForResult(new Intent(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS), 0);
				} catch(ActivityNotFoundException e1) {
					try {
						startActivityForResult(new Intent(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS).setComponent(new ComponentName("com.android.phone","com.android.phone.Settings")), 0);
					} catch(ActivityNotFoundException e) {}
				}
				return true;
			}
		};
		
		findPreference("btnDataSettings").setOnPreferenceClickListener(openRoamingSettings);
		findPreference("btnRoamSettings").setOnPreferenceClickListener(openRoamingSettings);
		
		findPreference("btnWifiSettings").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				startActivity(new Intent(getApplicationContext(), WiFiPreferences.class));
				return true;
			}
		});
		
		findPreference("btnTrackAdvanced").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				updateServer = true;
				startActivity(new Intent(getApplicationContext(), AdvancedPreferences.class));
				return true;
			}
		});
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// With an empty user or auth, nm and nw are forced true and te false. CallHome runs only
		// otherwise, and only when finishing with updateServer set. GET_NET_STATUS is sent in
		// every case.
		if(sharedPrefs.getString("user", "").length() == 0 || sharedPrefs.getString("auth", "").length() == 0)
			sharedPrefs.edit().putBoolean("nm", true).putBoolean("nw", true).putBoolean("te", false).commit();
		else if(updateServer && isFinishing())
			new CallHome(getApplicationContext(), "Preferences Modified");
		sendBroadcast(new Intent("com.aldevex.myworld.GPSService.action.GET_NET_STATUS"));
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
	    // The receiver is registered in onResume, so each resume/pause pair registers and
	    // unregisters it exactly once.
	    unregisterReceiver(receiver);
	}
	
	@Override
	@SuppressLint({ "InlinedApi", "NewApi" })
	protected void onResume() {
	    super.onResume();
	    sharedPrefs.registerOnSharedPreferenceChangeListener(this);
	       
	    registerReceiver(receiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
	    
	    updateGpsSummaries();
	    updateDataSettings(false);
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onSharedPreferenceChanged(SharedPreferences p, String key) {
	    // Network keys refresh the data rows with the no-connection snack enabled and mark
	    // updateServer. Every other key sends GET_NET_STATUS. For "te", the GPS rows refresh
	    // first, and updateServer is cleared while GPSService.MAY_CONNECT is true.
	    if(key.equals("nm") || key.equals("nw") || key.equals("nr"))
	    {
	    	updateDataSettings(true);
	    	updateServer = true;
	    }
	    else
	    {
	    	if(key.equals("te"))
	    	{
	    		updateGpsSummaries();
	    		if (GPSService.MAY_CONNECT)
	    			updateServer = false;
	    	}
	    	sendBroadcast(new Intent("com.aldevex.myworld.GPSService.action.GET_NET_STATUS"));
	    }
	}
	
	/**
	 * Package-private so the anonymous click listeners can set it. It starts false for each
	 * activity instance.
	 */
	boolean updateServer = false;
	
	/**
	 * Refreshes the GPS rows whenever location providers are switched on or off while the screen
	 * is resumed.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
		    if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(i.getAction()))
		    	updateGpsSummaries();
		}  
	};
	
	@SuppressLint("NewApi")
	void updateGpsSummaries()
	{
		LocationManager locationManager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
		boolean activeGPS = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER);
		// Network location counts as active when the device has no such provider at all, so
		// missing hardware alone does not trigger a warning.
		boolean activeNET = locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER) || !locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER);
		boolean enabled = sharedPrefs.getBoolean("te", false);
		String sum = "For better accuracy, select 'High accuracy' mode.";
		// Below KitKat, with network location off, the hint names the two older toggles instead of
		// the "High accuracy" mode.
		if(!activeNET && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			sum = "For better accuracy, switch on both \"Use GPS satellites\" and \"Use wireless networks\".";
		PreferenceCompat btnGPS = ((PreferenceCompat)screen.findPreference("btnGPSSettings"));
		btnGPS.setSummary(activeGPS ? 
				activeNET ? "App can use GPS when needed."
							: sum
						: "App can not use GPS!");
		CheckBoxPreferenceCompat te = (CheckBoxPreferenceCompat) screen.findPreference("te");
		// The checkbox is re-synced from the stored value. Example: with te true and GPS off, the
		// summary is "Tracking impossible…" with the warning icon. With te false and GPS off, the
		// text is the same but there is no icon.
		te.setChecked(enabled);
		te.setSummary(enabled?
						activeGPS ? "Tracking is active."
									: "Tracking impossible;\nSee 'Device GPS Setting'"
					:
						activeGPS ? "Tracking is not active." 
									: "Tracking impossible;\nSee 'Device GPS Setting'");
		te.setIcon(enabled && !activeGPS ? warn_icon : null);
		// The GPS button warns unless both GPS and network location are active.
		btnGPS.setIcon(activeGPS && activeNET ? null : warn_icon);
	}
	
	@SuppressLint("NewApi")
	private void updateDataSettings(boolean warnIfNoConnection)
	{
		// The defaults for nm and nw match the values onDestroy forces when no one is logged in.
		boolean mobileAllowed = sharedPrefs.getBoolean("nm", true);
		boolean roamingAllowed = sharedPrefs.getBoolean("nr", false);
		boolean wifi = sharedPrefs.getBoolean("nw", true);
		
		CheckBoxPreferenceCompat cb;
		PreferenceCompat p;
		boolean systemDataEnabled = true;
		boolean systemDataRoaming = false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Calls the hidden getMobileDataEnabled by reflection. Any failure leaves
		// systemDataEnabled true, so an unknown state shows no warning.
		try {
			Method dataMtd = cm.getClass().getDeclaredMethod("getMobileDataEnabled");
		    dataMtd.setAccessible(true);
		    systemDataEnabled = (Boolean) dataMtd.invoke(cm);
		} catch (Exception ex) {}
		// Roaming is read only while mobile data is on; otherwise systemDataRoaming stays false.
		// Below Jelly Bean MR1 it comes from Settings.Secure, later from Settings.Global. A value
		// of 1 means on, and any exception leaves it false.
		if(systemDataEnabled)
		{
			try {
				int rVal =
						Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ? 
							Settings.Secure.getInt(getContentResolver(), Settings.Secure.DATA_ROAMING)
						:
						Settings.Global.getInt(getContentResolver(), Settings.Global.DATA_ROAMING);
				systemDataRoaming = rVal == 1;
			} catch (Exception e) { }
		}
		
		CheckBoxPreferenceCompat wifiCb = (CheckBoxPreferenceCompat) screen.findPreference("nw");
		wifiCb.setChecked(wifi);
		
		cb = (CheckBoxPreferenceCompat) screen.findPreference("nm");
		cb.setChecked(mobileAllowed);
		cb.setSummary(mobileAllowed?
				systemDataEnabled ? "App may use the Mobile Network." : "Change 'Device Mobile Setting'"
				: "App will not use the Mobile Network.");
		
		p = (PreferenceCompat) screen.findPreference("btnDataSettings");
		p.setSummary(systemDataEnabled?
				"App can use the Mobile Network."
				: "App can not use the Mobile Network!");
		// The data button and nm box warn only when the app allows mobile data but the device has
		// it off.
		if(mobileAllowed && !systemDataEnabled)
		{
			p.setIcon(warn_icon);
			cb.setIcon(warn_icon);
		}
		else
		{
			p.setIcon(null);
			cb.setIcon(null);
		}
		
		// Reads as (mobileAllowed && systemDataEnabled) || wifi, so the warning shows only when no
		// connection path is left.
		if (mobileAllowed && systemDataEnabled || wifi)
		{
			wifiCb.setIcon(null);
		}
		else
		{
			// This branch overrides the nm icon set above. Example: with nm and nw both false,
			// both boxes warn, and the snack appears only when this call came from the change
			// listener.
			if(warnIfNoConnection)
				Snack.snack(this, "All internet connections are disallowed! The app will never publish tracks until internet connection settings are changed!");
			cb.setIcon(warn_icon);
			wifiCb.setIcon(warn_icon);
		}
		
		// cb now refers to the "nr" box. Roaming warnings also require nm: nm true, nr true and
		// device roaming off give warnings, while nm false clears both icons whatever the roaming
		// state.
		cb = (CheckBoxPreferenceCompat) screen.findPreference("nr");
		cb.setChecked(roamingAllowed);
		cb.setSummary(roamingAllowed?
				systemDataRoaming ? "App may use the Mobile Network when Roaming." : "Change 'Device Roaming Setting'"
				: "App will not use the Mobile Network when Roaming.");
		
		p = (PreferenceCompat) screen.findPreference("btnRoamSettings");
		p.setSummary(systemDataRoaming?
				"App can use the Mobile Network when Roaming."
				: "App can not use the Mobile Network when Roaming!");
		if(mobileAllowed && roamingAllowed && !systemDataRoaming)
		{
			p.setIcon(warn_icon);
			cb.setIcon(warn_icon);
		}
		else
		{
			p.setIcon(null);
			cb.setIcon(null);
		}
	}
	
}
