/*
 * A location listener for both GPS and network requests. Every fix goes to the static
 * locationHandler. A provider being switched on or off refreshes the timezone and broadcasts the
 * GPS_STATUS action. Status changes are ignored.
 */
package com.aldevex.myworld.service;

import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

class MainListener implements LocationListener {
	// HandlerA sets the time offsets on the first fix and then swaps in HandlerB.
	static LocationHandler locationHandler = new HandlerA();

	@Override
	public void onLocationChanged(Location location) {
		// Static, so replacing the handler, here or in ServiceBroadcastReceiver, takes effect for
		// every MainListener at once.
		locationHandler.handle(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	public void onProviderEnabled(String provider) {
		providerChanged();
	}

	@Override
	public void onProviderDisabled(String provider) {
		providerChanged();
	}

	// The tracking notification follows the provider state, and the status screen rechecks its warnings.
	private static void providerChanged() {
		GPSService.getTimezone();
		// Sent through lb, GPSService's broadcaster, to receivers of the GPS_STATUS action.
		GPSService.lb.sendBroadcast(new Intent("com.aldevex.myworld.GPSService.action.GPS_STATUS"));
	}
}
