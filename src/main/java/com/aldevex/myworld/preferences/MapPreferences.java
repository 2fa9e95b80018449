/*
 * Shows the map settings screen, with the same long-press reset for enabled seek bar entries as
 * the other settings screens. When opened with a "fromMap" extra, it starts MapActivity again as
 * the screen finishes, so leaving these settings returns the user to the map.
 */
package com.aldevex.myworld.preferences;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;
import android.widget.AdapterView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.aldevex.myworld.R;
import com.aldevex.myworld.map.MapActivity;

public class MapPreferences extends PreferenceActivityCompat {

	private SharedPreferences sharedPrefs;
	private boolean restartMapActivityWhenDone;
	
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Only the presence of the extra is checked; its value is never read.
		restartMapActivityWhenDone = getIntent().hasExtra("fromMap");
		addPreferencesFromResource(R.xml.mappreferences);
		
		setContentView(R.layout.preferences);
		
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Offer to reset seek bar preferences to their default value
				final Preference p = (Preference) parent.getItemAtPosition(position);
				if (p instanceof SeekBarPreferenceCompat && p.isEnabled())
				{
					new MaterialDialog.Builder(MapPreferences.this)
						.title(p.getTitle())
						.content("Reset to default value?")
						.positiveText(R.string.word_yes)
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(MaterialDialog dialog, DialogAction which) {
								// Removing the key lets every reader fall back to its own default.
								// sharedPrefs is assigned at the end of onCreate, before any long
								// press can arrive.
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
		
		sharedPrefs = getPreferenceScreen().getSharedPreferences();
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    // isFinishing separates leaving this screen from merely being covered by another activity,
	    // so a plain pause does not restart the map.
	    if(isFinishing() && restartMapActivityWhenDone)
	    	startActivity(new Intent(getApplicationContext(), MapActivity.class));
	}

}
