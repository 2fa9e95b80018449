/*
 * Stand-in for Google Play services (LocationSettingsRequest): the location requests a settings
 * check must satisfy. setAlwaysShow has no effect: the stand-in has no dialog to suppress.
 */
package com.google.android.gms.location;

import java.util.ArrayList;

public final class LocationSettingsRequest {
    final ArrayList<LocationRequest> requests;

    private LocationSettingsRequest(ArrayList<LocationRequest> requests) {
        this.requests = requests;
    }

    public static final class Builder {
        private final ArrayList<LocationRequest> requests = new ArrayList<>();

        public Builder addLocationRequest(LocationRequest request) {
            requests.add(request);
            return this;
        }

        public Builder setAlwaysShow(boolean show) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(new ArrayList<>(requests));
        }
    }
}
