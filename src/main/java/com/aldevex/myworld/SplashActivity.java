/*
 * Shows a splash screen on first start until the GPS service has set GPSService.lm, then picks and
 * opens the next screen. onCreate starts the service and a thread that checks lm every 2.5
 * seconds, or sooner when onUserInteraction wakes it, and calls finish() once lm is set. finish()
 * reads stored preferences to choose the activity that follows.
 */
package com.aldevex.myworld;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.aldevex.myworld.map.MapActivity;
import com.aldevex.myworld.service.GPSService;
import com.aldevex.myworld.util.AppCommonHelper;
import com.aldevex.myworld.util.Constants;

/**
 * This is the class for the Splash screen of the app.
 */
public class SplashActivity extends Activity {
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// If lm is already set, the next screen opens at once.
		if (GPSService.lm == null) {
			// First run
			setContentView(R.layout.splashactivity);
			this.startService(new Intent(this.getApplicationContext(), GPSService.class));
		
			Thread thread = new Thread() {
				@Override
				public void run() {
					// Wait for GPS service
					while (true) {
						try {
							synchronized(SplashActivity.this) {
								// Waits on the activity's own monitor, so notifyAll in
								// onUserInteraction ends the wait early; waking up only brings the
								// next check of lm forward.
								SplashActivity.this.wait(2500);
							}
						}
						catch (InterruptedException ex) {}
						if (GPSService.lm != null) {
							break;
						}
					}
					SplashActivity.this.finish();
				}
			};
			thread.start();
		} else {
			this.finish();
		}
    }
	
	@Override
	public void onUserInteraction() {
		synchronized(this) {
			this.notifyAll();
		}
	}
	
	/**
	 * The first call that finishes this screen also chooses and starts the next one; a later call,
	 * such as the waiting thread's after a Back press, does nothing.
	 */
	@Override
	public synchronized void finish() {
		if (isFinishing()) return;
		super.finish();
		Context context = this.getApplicationContext();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		
		Class<?> activity = StatusActivity.class;
		// A missing user name or auth value sends the user to WelcomeActivity.
		if (pref.getString("user", "").length() == 0 || pref.getString("auth", "").length() == 0) {
			activity = WelcomeActivity.class;
		} else {
			// su "1" keeps StatusActivity; any value other than "1" or "2" is rewritten to "2"
			// and, because default has no break, falls through into the "2" case.
			switch (pref.getString("su", "2")) {
				case "1" : break;
				default : {
					pref.edit().putString("su", "2").commit();
				}
				case "2" : {
					if (AppCommonHelper.checkMapRequirements(context) && Constants.hasPlayServices(context)) {
						if (GPSService.MAY_CONNECT && (pref.getBoolean("mr", false) || noRoamCheck(context))) {
							activity = MapActivity.class; 
						}
					} else {
						// Storing "1" makes later launches skip the map check and open
						// StatusActivity.
						pref.edit().putString("su", "1").commit();
					}
				}
			}
		}
		
		this.startActivity(new Intent(context, activity));
		super.overridePendingTransition(0, 0);
	}
	
	private boolean noRoamCheck(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// True only when there is an active network and it is not roaming.
		return ni != null && ni.isRoaming() == false;
	}
}
