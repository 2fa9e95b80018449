/*
 * Shows the advanced tracking settings screen and keeps each entry's summary and warning icon in
 * step with the stored values. onCreate loads the screen, adds a long-press reset for seek bar
 * entries, and caches the screen, the shared preferences and the warning icon that the update
 * helpers depend on. While the activity is resumed, it listens for preference changes, refreshes
 * the matching summary and sends a broadcast action. Each helper reads its value with its own
 * default, so a removed key shows the default text.
 */
package com.aldevex.myworld.preferences;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.AdapterView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.aldevex.myworld.R;
import com.aldevex.myworld.service.Helpers;

public class AdvancedPreferences extends PreferenceActivityCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

	private Drawable warn_icon;
	private PreferenceScreen screen;
	private SharedPreferences sharedPrefs;
	
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.advancedpreferences);
		
		setContentView(R.layout.preferences);
		
		// Only enabled seek bar entries get the reset dialog. Returning true consumes the long
		// press; returning false leaves every other item to its normal handling.
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Offer to reset seek bar preferences to their default value
				final Preference p = (Preference) parent.getItemAtPosition(position);
				if (p instanceof SeekBarPreferenceCompat && p.isEnabled())
				{
					new MaterialDialog.Builder(AdvancedPreferences.this)
						.title(p.getTitle())
						.content("Reset to default value?")
						.positiveText(R.string.word_yes)
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(MaterialDialog dialog, DialogAction which) {
								// Removing the key, rather than writing a value, makes later reads
								// fall back to the defaults used in the update helpers. Removal
								// also notifies the registered change listener with this key, so
								// the summary refreshes at once.
								sharedPrefs.edit().remove(p.getKey()).commit();
							}
						})
						.negativeText(R.string.word_no)
						.show();
					return true;
				}
				return false;
			}
		});
		
		// These fields must be set before keepAliveButtonUpdate below and before onResume, because
		// both dereference screen and sharedPrefs.
		screen = getPreferenceScreen();
		sharedPrefs = screen.getSharedPreferences();
		warn_icon = getResources().getDrawable(R.drawable.ic_alert);
		
		// Below Jelly Bean the "ob" entry is removed. keepAliveButtonUpdate repeats the same
		// version check, so it never looks up "ob" after it is gone.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			screen.removePreference(findPreference("ob"));
		
		keepAliveButtonUpdate();
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    // The listener is active only between onResume and onPause. Changes made while paused are
	    // picked up by the refresh calls in onResume instead.
	    sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	@SuppressLint({ "InlinedApi", "NewApi" })
	protected void onResume() {
	    super.onResume();
	    sharedPrefs.registerOnSharedPreferenceChangeListener(this);
	    
	    updateMinAccuracy();
	    updateMinMovement();
	    updateFrequencySummaries();
	}
	
	@Override
	@SuppressLint("NewApi")
	public void onSharedPreferenceChanged(SharedPreferences p, String key) {
	    // "pf" and "uf" only refresh summaries. "ma", "mm" and "og" refresh their row and send
	    // MAXACC_CHANGED. Any other key only sends GET_NET_STATUS.
	    if(key.equals("uf") || key.equals("pf"))
	    	updateFrequencySummaries();
	    else if(key.equals("ma"))
	    {
	    	updateMinAccuracy();
	    	sendBroadcast(new Intent("com.aldevex.myworld.GPSService.action.MAXACC_CHANGED"));
	    }
	    else if(key.equals("mm"))
	    {
	    	updateMinMovement();
	    	sendBroadcast(new Intent("com.aldevex.myworld.GPSService.action.MAXACC_CHANGED"));
	    }
	    else if(key.equals("og"))
	    {
	    	keepAliveButtonUpdate();
	    	sendBroadcast(new Intent("com.aldevex.myworld.GPSService.action.MAXACC_CHANGED"));
	    }
	    else
	    	sendBroadcast(new Intent("com.aldevex.myworld.GPSService.action.GET_NET_STATUS"));
	}
	
	@SuppressLint("NewApi")
	private void keepAliveButtonUpdate()
	{
		// The default is true, so the icon stays cleared and "ob" stays enabled until the box is
		// unchecked. Unchecking it shows the warning and disables "ob".
		boolean setting = sharedPrefs.getBoolean("og", true);
		CheckBoxPreferenceCompat cb = (CheckBoxPreferenceCompat) screen.findPreference("og");
		cb.setIcon(setting? null : warn_icon);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			screen.findPreference("ob").setEnabled(setting);
	}
	
	@SuppressLint("NewApi")
	private void updateFrequencySummaries()
	{
		// With "pf" at 1 (the default), the summary is the recommended text. At 3 it is the
		// secondToTime text plus "Lower track quality…". At 10 the val > 5 test switches the
		// prefix to "Much lower…", and "uf" is disabled.
		int val = sharedPrefs.getInt("pf", 1);
		Preference p = screen.findPreference("pf");
		p.setSummary(val == 1? "Every second. Default, recommended." : Helpers.secondToTime(val) + " "+(val > 5?"Much l":"L")+"ower track quality compared to 'Every second' default.");
		
		p = screen.findPreference("uf");
		if(val > 1)
		{
			p.setEnabled(false);
			p.setSummary("This setting is ignored when Polling Frequency is set to non-default value.");
		}
		else
		{
			p.setEnabled(true);
			// val is reused for "uf" with default 15. 15 reads "Default", 10 gets the
			// more-data-and-power note, and 30 gets the less-data note.
			val = sharedPrefs.getInt("uf", 15);
			p.setSummary("Every "+Integer.toString(val)+" locations. "+(val == 15?"Default":(val < 15?"Uses slightly more data and power than default of 15; Use a car-kit to stay charged":"Uses slightly less data than default of 15"))+".");
		}
	}
	
	@SuppressLint("NewApi")
	private void updateMinAccuracy()
	{
		// 3000 is shown as "Unlimited". Only 140 is called recommended, and only values above 140
		// get the warning icon. For example, 100 reads "100 metres. Not recommended." with no
		// icon.
		int val = sharedPrefs.getInt("ma", 140);
		SeekBarPreferenceCompat p = (SeekBarPreferenceCompat) screen.findPreference("ma");
		p.setSummary((val == 3000? "Unlimited. " : Integer.toString(val)+" metres. ") + (val == 140? "Default, recommended." : "Not recommended."));
		p.setIcon(val > 140? warn_icon : null);
	}
	
	@SuppressLint("NewApi")
	private void updateMinMovement()
	{
		// Any value other than the default 0, for example 20, reads "20 metres. Recommended value
		// is 0."
		int val = sharedPrefs.getInt("mm", 0);
		Preference p = screen.findPreference("mm");
		p.setSummary((Integer.toString(val))+" metres. "+(val == 0? "Default, recommended." : "Recommended value is 0."));
	}
	
}
