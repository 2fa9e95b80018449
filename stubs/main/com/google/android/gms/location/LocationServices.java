/*
 * Stand-in for Google Play services (LocationServices): the location API name and a settings
 * check that answers from the device's real LocationManager state. A high-accuracy request needs
 * the GPS and network providers, any other request GPS or network. When unmet, the resolution opens the system
 * location settings screen (the real one shows a Play services dialog). No fused location
 * provider is offered.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public final class LocationServices {
    public static final Api API = new Api();

    public static final SettingsApi SettingsApi = new SettingsApi() {
        @Override
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
            LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean met = gps || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            for (LocationRequest locationRequest : request.requests)
                if (locationRequest.priority == LocationRequest.PRIORITY_HIGH_ACCURACY)
                    met = gps && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            final LocationSettingsResult result = new LocationSettingsResult(met
                    ? new Status(LocationSettingsStatusCodes.SUCCESS, null)
                    : new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
            return new PendingResult<LocationSettingsResult>() {
                @Override
                public void setResultCallback(ResultCallback<? super LocationSettingsResult> callback) {
                    callback.onResult(result);
                }
            };
        }
    };
}
