/*
 * Offers to install an update package kept as a file in the app's private files folder, and shows
 * that file's modification time as the release date. The button sends an install intent for the
 * file, first to one named installer component and, if that is not found, to whatever activity the
 * system resolves.
 */
package com.aldevex.myworld;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.aldevex.myworld.service.Helpers;
import com.aldevex.myworld.util.Typefaces;

import java.io.File;

/**
 * This is the activity for when there is an update ready to be installed.
 */
public class UpdateActivity extends AppCompatActivity implements View.OnClickListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is the same path that onClick hands to the installer.
		File	f = new File(this.getFilesDir(), "LocOf.apk");
		if (!f.exists()) {
			finish();
		}
		setContentView(R.layout.updateactivity);
		
		((TextView) findViewById(R.id.versionCode)).setText("Version #"+Integer.toString(87));
		((TextView) findViewById(R.id.textUpdate)).setText("\n\nAn update for LocOf GPS Tracker is ready to be installed.\n\nRelease Date: "+Helpers.getFastDateFormat(getApplicationContext()).format(f.lastModified())+"\n");
		Button	btn = (Button) findViewById(R.id.btnUpdate);
		btn.setCompoundDrawablesWithIntrinsicBounds(this.getResources().getDrawable(R.drawable.nt_update), null, null, null);
		btn.setTypeface(Typefaces.get(this.getApplicationContext(), "Delicious-Bold"));
		btn.setOnClickListener(this);
	}
	
	@SuppressLint("InlinedApi")
	@Override
	public void onClick(View v) {
		// Uses ACTION_INSTALL_PACKAGE from API 14 and ACTION_VIEW below it; NEW_TASK starts the
		// installer in its own task.
		Intent	i = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? Intent.ACTION_INSTALL_PACKAGE : Intent.ACTION_VIEW)
			.setDataAndType(
				Uri.fromFile(new File(this.getFilesDir(), "LocOf.apk")),
				"application/vnd.android.package-archive"
			).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			.setComponent(
				new ComponentName(
					"com.android.packageinstaller",
					"com.android.packageinstaller.PackageInstallerActivity"
				)
			);
		try {
			startActivity(i);
		} catch (ActivityNotFoundException e) {
			// Clearing the component lets the system pick any activity for the intent; a second
			// failure here is not caught.
			startActivity(i.setComponent(null));
		}
	}
}
