/*
 * Fills the about screen once, when it is created: the app name in the bold font, a fixed version
 * number, and the account name stored in the default shared preferences.
 */
package com.aldevex.myworld;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.aldevex.myworld.util.Typefaces;

/**
 * Shows the app's name, its version (87, the value every request sends as "v") and the signed-in
 * account.
 */
public class AboutActivity extends AppCompatActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutactivity);
		
		TextView name = (TextView) findViewById(R.id.aboutName);
		name.setText(R.string.app_name);
		name.setTypeface(Typefaces.get(getApplicationContext(), "Delicious-Bold"));
		((TextView) findViewById(R.id.aboutVersion)).setText("Version #"+Integer.toString(87));
		
		// An empty "user" means no account is stored.
		String user = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("user", "");
		((TextView) findViewById(R.id.aboutAccount)).setText(user.length() > 0 ? "Signed in as "+user : "Not signed in");
	}
}
