/*
 * Starts the GPS service and asks for network status by broadcast, then offers login and
 * registration when the device has a GPS provider. When the user comes back from LoginActivity or
 * RegisterActivity, onResume checks for a cached id key, and once there is one it replaces this
 * screen with GetStartedActivity.
 */
package com.aldevex.myworld;

import android.content.Intent;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.aldevex.myworld.service.GPSService;
import com.aldevex.myworld.util.Login;
import com.aldevex.myworld.util.Typefaces;

import java.util.Locale;

public class WelcomeActivity extends AppCompatActivity implements View.OnClickListener {
	@Override
	public void onBackPressed() {
		this.finish();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle save) {
		super.onSaveInstanceState(save);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcomeactivity);		
		this.startService(new Intent(this, GPSService.class));
		this.sendBroadcast(new Intent("com.aldevex.myworld.GPSService.action.GET_NET_STATUS"));
		
		// Without a GPS provider, the welcome view is hidden, the no-GPS notice is shown and the
		// buttons get no click listener.
		if (((LocationManager) this.getSystemService(LOCATION_SERVICE)).getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
		    final Typeface faceBold = Typefaces.get(this.getApplicationContext(), "Delicious-Bold");
		    Button btnRegister = (Button) findViewById(R.id.btnRegister);
		    btnRegister.setTypeface(faceBold);
		    btnRegister.setOnClickListener(this);
		    Button btnLogin = (Button) findViewById(R.id.btnLogin);
		    btnLogin.setTypeface(faceBold);
		    btnLogin.setOnClickListener(this);
			// The wl preference reveals the was_logged_in view.
			if (PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getBoolean("wl", false)) {
				findViewById(R.id.was_logged_in).setVisibility(View.VISIBLE);
			}
			// The manufacturer string is trimmed and upper-cased in the US locale before the
			// match, so case and surrounding spaces don't matter.
			if (Build.MANUFACTURER.toUpperCase(Locale.US).trim().equals("RIM")) {
				findViewById(R.id.blackberry_warning).setVisibility(View.VISIBLE);
			}
		} else {
			findViewById(R.id.welcome).setVisibility(View.GONE);
			findViewById(R.id.no_gps).setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onClick(View view) {
		Class<?> cls = null;
		// Any other view id leaves cls null, so nothing starts; the last case needs no break.
		switch (view.getId()) {
			case R.id.btnLogin : cls = LoginActivity.class; break;
			case R.id.btnRegister : cls = RegisterActivity.class;
		}
		if (cls != null) {
			this.startActivity(new Intent(this.getApplicationContext(), cls));
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A non-empty key means a login has succeeded, so this screen closes and
		// GetStartedActivity opens.
		if (Login.idkey.length() > 0) {
			this.finish();
			this.startActivity(new Intent(this.getApplicationContext(), GetStartedActivity.class));
		}
	}
}
