/*
 * Receives one location fix; MainListener passes each fix to the implementation it currently
 * holds.
 */
package com.aldevex.myworld.service;

import android.location.Location;

interface LocationHandler {
	void handle(Location location);
}
