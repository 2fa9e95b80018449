/*
 * Filters each GPS fix and appends the ones it keeps to the shared locationCache as l[n]= entries,
 * deciding when GPSService.submitQueue flushes them. All work runs under the cache lock and
 * updates GPSService's lastLat, lastLng, lastTime, lastAcc and locationCacheSize.
 */
package com.aldevex.myworld.service;

import android.location.Location;

import com.aldevex.myworld.util.WiFi;

class HandlerB implements LocationHandler {
	//Handler for processing location list
	
	static int minMovement;
	static int maxAcc;
	static int timedNum;
	static final StringBuilder locationCache = new StringBuilder();
	
	private static int deltaTime;
	private static int acc;
	private static int notMovingCount;
	private static double lat;
	private static double lng;
	private static int locationTime;
	
	@Override
	public void handle(Location location) {
		if(location == null) return;
		synchronized(locationCache) {
			
			locationTime = (int) (location.getTime() / 1000) - GPSService.gpsBugOffset;
			
			if(locationTime < 1000000000) locationTime = (int)(System.currentTimeMillis() / 1000);
			
			deltaTime = locationTime - GPSService.lastTime;
			
			// A fix in the same or an earlier second flushes the cache and is dropped. A gap of
			// more than 5 seconds flushes first, so each batch stays continuous.
			if(deltaTime < 1) {
				if(GPSService.locationCacheSize > 0) GPSService.submitQueue(GPSService.statuslistener_enabled);
				return;
			} else if(deltaTime > 5 && GPSService.locationCacheSize > 0) {
				GPSService.submitQueue(GPSService.statuslistener_enabled);
			}
			
			// A maxAcc of 3000 turns the accuracy filter off.
			if((acc = (int)location.getAccuracy()) > maxAcc && maxAcc != 3000) {
				return;
			}

			//timedNum check
			if(GPSService.alarm != null && timedNum < 1) {
				timedNum++;
				return;
			}
			
			// Truncates to 7 decimals; for example, 48.12345678 becomes 481234567 and then
			// 48.1234567.
			lat = ((int)(location.getLatitude() * 10000000))/10000000.0d;
			lng = ((int)(location.getLongitude() * 10000000))/10000000.0d;
			
			if(lat == GPSService.lastLat && lng == GPSService.lastLng) {
				if(GPSService.alarm != null) GPSService.stopTimed();
				return;
			}
			
			if(acc > 140) acc = 140;
			
			
			GPSService.geotagLat = lat;
			GPSService.geotagLng = lng;
			GPSService.geotagAcc = acc;
			GPSService.geotagLocTime = locationTime;
			
			if(minMovement > 0) {
				if(distanceTo() < minMovement) {
					if(GPSService.alarm != null) GPSService.stopTimed();
					return;
				}
			} else {
				// After more than 7 fixes under 3 m in a row, further fixes that stay that close
				// are dropped unless their accuracy value is smaller.
				if(distanceTo() < 3) {
					//skip standing still once enough samples agree, unless accuracy improved
					if(notMovingCount > 7) {
						if(acc >= GPSService.lastAcc) {
							if(GPSService.alarm != null) GPSService.stopTimed(); 
							return;
						}
					} else notMovingCount++;
				} else if(notMovingCount > 0) {
					notMovingCount--;
				}
			}
			
			locationCache.append("&l[").append(GPSService.locationCacheSize).append("]=").append(lat).append('/').append(lng);
			// The first entry carries the accuracy in hex and the absolute time. Later entries add
			// the accuracy only when it changes, and the gap only when it is above 1. For example,
			// "&l[0]=lat/lng/1e/<time>", then "&l[1]=lat/lng//3".
			if(GPSService.locationCacheSize == 0) {
				locationCache.append('/').append(Integer.toHexString(acc)).append('/').append(locationTime);
				GPSService.lastAcc = acc;
			} else if(GPSService.lastAcc != acc) {
				locationCache.append('/').append(Integer.toHexString(acc));
				GPSService.lastAcc = acc;
				if(deltaTime > 1) locationCache.append('/').append(deltaTime);
			} else if(deltaTime > 1) {
				locationCache.append('/').append('/').append(deltaTime);
			}
			if(location.hasAltitude()) {
				locationCache.append('|').append((int)location.getAltitude());
			}
			
			
			GPSService.lastLat = lat;
			GPSService.lastLng = lng;
			GPSService.lastTime = locationTime;
			GPSService.locationCacheSize++;
		
			// Timed mode stops and submits after every accepted fix. Otherwise the cache is
			// submitted when full, or when posting is allowed and the fix second is divisible by
			// 15.
			if(GPSService.alarm != null) {
				GPSService.stopTimed();
				GPSService.submitQueue(GPSService.statuslistener_enabled);
			} else if(GPSService.locationCacheSize >= GPSService.submitLimit || (GPSService.MAY_CONNECT && !GPSService.postingData && (GPSService.CONNECTION_MODE != 1 || WiFi.mayWiFiPauseTime == 0) && locationTime % 15 == 0)) {
				GPSService.submitQueue(GPSService.statuslistener_enabled);
			} else if(GPSService.statuslistener_enabled) GPSService.lb.sendBroadcast(GPSService.gpsupdateintent);
		}

	}
	
	/**
	 * Haversine distance in metres from the current lat/lng to GPSService.lastLat/lastLng; the
	 * constant is π/180.
	 */
	final static double distanceTo() { 
		//calculate distance angle *r(pi)/180
		double φ1 = lat * 0.017453292519943295; 
		double φ2 = GPSService.lastLat * 0.017453292519943295; 
		double Δλ = (GPSService.lastLng * 0.017453292519943295) - (lng * 0.017453292519943295); 

		//calculate distance in angle (haversine)
		double a = Math.sin((φ2 - φ1)/2) * Math.sin((φ2 - φ1)/2) +
		        Math.cos(φ1) * Math.cos(φ2) *
		        Math.sin(Δλ/2) * Math.sin(Δλ/2);
		//central angle times earth radius in meters
		return (2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a))) * 6372797;
	}

}
