/*
 * Builds in code a settings screen with a "ws" checkbox, the current Wi-Fi network and the
 * networks stored in WiFi.map, which maps BSSID to SSID. A connectivity receiver refreshes the
 * current-network row. Tapping a network row adds it to the map or removes it, saves the map,
 * broadcasts GET_NET_STATUS and rebuilds the list. A change to "ws" while the activity is resumed
 * sends the same broadcast.
 */
package com.aldevex.myworld.preferences;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.aldevex.myworld.R;
import com.aldevex.myworld.service.Helpers;
import com.aldevex.myworld.snackbar.Snack;
import com.aldevex.myworld.util.WiFi;

import java.util.Map;

public class WiFiPreferences extends PreferenceActivityCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Registered in onCreate and unregistered in onDestroy. Each connectivity change refreshes the
	 * current-network row.
	 */
	private BroadcastReceiver intentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			currentNetwork();
		}
	};
	private PreferenceCategoryCompat networkList;
	private WiFiPreference currentNetwork;
	SharedPreferences sharedPrefs;

	/**
	 * Row whose title is an SSID and whose summary is a BSSID. Both the current-network row and
	 * each listed network use it.
	 */
	private class WiFiPreference extends PreferenceCompat
	{
		public WiFiPreference(Context context) {
			super(context);
		}

		public WiFiPreference(Context context, String title, String summary) {
			super(context);
			setTitle(title);
			setSummary(summary);
		}

		@Override
		protected void onClick()
		{
			if (isEnabled())
			{
				// The summary holds the BSSID used as the map key, so rows showing no BSSID are
				// created disabled and never reach this point.
				final String ssid = (String) getTitle(), bssid = (String) getSummary();
				final boolean inList = WiFi.map.containsKey(bssid);
				CharSequence[] menuItems = new CharSequence[1];
				// The single menu item toggles: "remove" if the BSSID is already in the map,
				// otherwise "add".
				menuItems[0] = inList? getString(R.string.remove_from_list) : getString(R.string.add_to_list);
				new MaterialDialog.Builder(WiFiPreferences.this)
						.title(ssid)
						.items(menuItems)
						.itemsCallback(new MaterialDialog.ListCallback()
						{
							@Override
							public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text)
							{
								if (which == 0)
								{
									if (inList)
									{
										WiFi.map.remove(bssid);
										Snack.snack(WiFiPreferences.this, getString(R.string.tracking_will_no_longer_be_paused_when_connected_to_network) + " '" + ssid + "'");
									}
									else
									{
										WiFi.map.put(bssid, ssid);
										Snack.snack(WiFiPreferences.this, getString(R.string.tracking_will_be_paused_when_connected_to_network) + " '" + ssid + "'");
									}
									// The map is saved first and then GET_NET_STATUS is broadcast,
									// so listeners read the updated list; updateList then redraws
									// it.
									WiFi.save(sharedPrefs);
									sendBroadcast(new Intent("com.aldevex.myworld.GPSService.action.GET_NET_STATUS"));
									updateList();
								}
							}
						})
						.negativeText(R.string.word_cancel)
						.show();
			}
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Only the "ws" key matters here; other keys are ignored.
		if (key.equals("ws")) sendBroadcast(new Intent("com.aldevex.myworld.GPSService.action.GET_NET_STATUS"));
	}

	void currentNetwork()
	{
		ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.
				CONNECTIVITY_SERVICE);
		NetworkInfo ni = connManager.getActiveNetworkInfo();
		// Only an active Wi-Fi connection, connected or still connecting, fills the row; any other
		// network type, or none, shows the disabled placeholder.
		if(ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI && ni.isConnectedOrConnecting())
		{
			WifiInfo info = ((WifiManager)this.getApplicationContext().getSystemService(Context.
					WIFI_SERVICE)).getConnectionInfo();
			currentNetwork.setTitle(Helpers.trimSSID(info.getSSID()));
			currentNetwork.setSummary(info.getBSSID());
			currentNetwork.setEnabled(true);
		}
		else
		{
			// Disabling the row stops onClick from acting on a row with no BSSID.
			currentNetwork.setEnabled(false);
			currentNetwork.setTitle(getString(R.string.no_wifi_connection));
			currentNetwork.setSummary(null);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		CheckBoxPreferenceCompat fullWifiPause = new CheckBoxPreferenceCompat(this);
		fullWifiPause.setTitle(getString(R.string.pause_at_any_network));
		fullWifiPause.setKey("ws");
		fullWifiPause.setSummaryOn(getString(R.string.preferences_summaryon_fullwifipause));
		fullWifiPause.setSummaryOff(getString(R.string.preferences_summaryoff_fullwifipause));
		root.addPreference(fullWifiPause);

		PreferenceCategoryCompat cat = new PreferenceCategoryCompat(this);
		cat.setTitle(getString(R.string.current_wifi_network));
		root.addPreference(cat);

		// The receiver and currentNetwork() both dereference this row, so it must exist before the
		// receiver is registered below.
		currentNetwork = new WiFiPreference(this);
		cat.addPreference(currentNetwork);

		networkList = new PreferenceCategoryCompat(this);
		networkList.setTitle(getString(R.string.wifi_networks));
		root.addPreference(networkList);

		// Used by the click handler and by onResume/onPause, all of which run after onCreate.
		sharedPrefs = root.getSharedPreferences();
		setPreferenceScreen(root);
		setContentView(R.layout.preferences);

		registerReceiver(intentReceiver, new IntentFilter(ConnectivityManager.
				CONNECTIVITY_ACTION));
		currentNetwork();
		updateList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.help_menu, menu);
		return true;
	}

	@Override
	public void onDestroy()
	{
		unregisterReceiver(intentReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.menuitem_help:
				new MaterialDialog.Builder(this)
						.title(getString(R.string.screen_wifi_pause))
						.content(getString(R.string.wifi_preferences_help_dialog))
						.positiveText(R.string.word_ok)
					.show();
			return true;
		}
		return false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The listener is active only between onResume and onPause, so changes made while the
		// screen is hidden send no broadcast.
		sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		sharedPrefs.registerOnSharedPreferenceChangeListener(this);
	}

	void updateList()
	{
		// Rebuilt from scratch on each call: for every map entry the SSID becomes the title and
		// the BSSID the summary.
		networkList.removeAll();
		boolean empty = true;
		for (Map.Entry<String, String> e : WiFi.map.entrySet())
		{
			networkList.addPreference(new WiFiPreference(this, e.getValue(), e.getKey()));
			empty = false;
		}

		if (empty)
		{
			// With an empty map a disabled placeholder is shown. It has no summary, so clicking it
			// does nothing.
			WiFiPreference pref = new WiFiPreference(this, "No WiFi Networks configured", null);
			pref.setEnabled(false);
			networkList.addPreference(pref);
		}
	}
}
