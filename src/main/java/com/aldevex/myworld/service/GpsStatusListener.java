/*
 * Receives GNSS satellite status and, on each update, rebuilds the satellite list, the GPS and
 * GLONASS counts and a green colour level for SatelliteCompass, then broadcasts GPS_UPDATE. The
 * latest status is kept in a static field, so GPSService.stopTimed can recompute without a new
 * callback.
 */
package com.aldevex.myworld.service;

import android.location.GnssStatus;

import com.aldevex.myworld.util.SatelliteCompass;

import java.util.ArrayList;

public class GpsStatusListener extends GnssStatus.Callback {
	public static int gps_seen;
	public static int gps_used;
	public static int glonass_seen;
	public static int glonass_used;
	
	private static GnssStatus status;

	//first fix and satellite status events
	@Override
	public void onFirstFix(int ttffMillis) {
		// A first fix before any status has arrived does nothing.
		if(status != null) gpsStatusUpdate();
	}

	@Override
	public void onSatelliteStatusChanged(GnssStatus gnssStatus) {
		status = gnssStatus;
		gpsStatusUpdate();
	}
	
	static void gpsStatusUpdate() {
		int gps_use = 0; int gps_see = 0; int glonass_use = 0; int glonass_see = 0; float snr2;
		Satellite satellite = null;
		boolean positioned = false;
		
		ArrayList<Satellite> satsGot = new ArrayList<Satellite>();
		
		
		// For example, with lastTime 1005 and canBeUsedTime 1000, used flags are kept; at 1000
		// every satellite shows as unused.
		boolean canBeUsed = GPSService.lastTime > GPSService.canBeUsedTime;
		float maxSNR = 0;
		
		for(int sat = 0; status != null && sat < status.getSatelliteCount(); sat++) {
			satellite = new Satellite();
			// Keeps only satellites with a non-negative azimuth and elevation that are not both
			// zero. Taking the azimuth mod 360 keeps azi/90 in the range 0 to 3.
			if((satellite.azi = (int)(status.getAzimuthDegrees(sat) % 360)) >= 0 && (satellite.elv = (int)status.getElevationDegrees(sat)) >= 0
					&& (satellite.azi != 0 || satellite.elv != 0)) {

				positioned = true;
				satellite.used = canBeUsed && status.usedInFix(sat);
				// GLONASS satellites are numbered from 65 and other systems from 201, as the old GPS status PRNs.
				satellite.prn = status.getSvid(sat) + (status.getConstellationType(sat) == GnssStatus.CONSTELLATION_GPS ? 0 : status.getConstellationType(sat) == GnssStatus.CONSTELLATION_GLONASS ? 64 : 200);
				satellite.snr = status.getCn0DbHz(sat);
				
				if(maxSNR < satellite.snr) maxSNR = satellite.snr;
				
				// Svids shifted to 64 or more count as GLONASS only up to 96; anything higher is
				// left out of both the list and the counts.
				if(satellite.prn < 64) {
					// Used satellites are appended and unused ones inserted at the front, so
					// unused satellites come first in the list.
					if(satellite.used) {
						gps_use++;
						satsGot.add(satellite);
					} else {
						satsGot.add(0, satellite);
					}
					gps_see++;
				} else if(satellite.prn >= 64 && satellite.prn <= 96) {
					if(satellite.used) {
						glonass_use++; 
						satsGot.add(satellite);
					} else {
						satsGot.add(0, satellite);
					}
					glonass_see++;
				}
			}
		}
		
		
		// Each quadrant starts at 90, which marks it as empty.
		int[] windrose = {90,90,90,90};
		int colorlevel = 0;
		int elevation;
		
		snr2 = maxSNR/2;
		
		//lowest elevation of a strong used satellite per quadrant
		for(Satellite sat1 : satsGot) {
			if(sat1.used && sat1.snr > snr2) {
				// For example, a strong used satellite at azimuth 135 and elevation 20 sets
				// quadrant 1 to 20.
				windrose[sat1.azi/90] = Math.min(windrose[sat1.azi/90], sat1.elv);
			}
		}
		
		// Each empty quadrant subtracts 85. Elevations 0 to 89 give 0 under integer division, so
		// each filled quadrant adds 63.75, truncated at every step; all four filled gives 63, 126,
		// 189, then 252.
		for(int i : windrose) {
			if(i == 90) {
				colorlevel -= 85;
			} else {
				elevation = Math.max(0, (i-30)/90);
				colorlevel = (int)(colorlevel + (63.75 - elevation * 63.75));
			}
		}
		SatelliteCompass.sats = satsGot;
		SatelliteCompass.maxSNR = maxSNR;
		// With 4 or fewer used satellites the level is scaled by 0.7, so 252 becomes 176, and it
		// is clamped to 0 to 255.
		SatelliteCompass.setGreen((int)Math.max(0, Math.min((gps_use+glonass_use > 4 ? 1 : 0.7)*colorlevel, 255)));
		
		// Counts are kept from the last update that had a positioned satellite.
		if(positioned) {
			GpsStatusListener.gps_seen = gps_see;
			GpsStatusListener.gps_used = gps_use;
			GpsStatusListener.glonass_seen = glonass_see;
			GpsStatusListener.glonass_used = glonass_use;
		}

		GPSService.lb.sendBroadcast(GPSService.gpsupdateintent);
	}

}
