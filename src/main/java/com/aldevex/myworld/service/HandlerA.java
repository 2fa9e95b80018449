/*
 * Handles the first fix: it derives the clock offsets, installs HandlerB as MainListener's handler
 * and passes the same fix on to it.
 */
package com.aldevex.myworld.service;

import android.location.Location;

class HandlerA implements LocationHandler {
	//Handler for initializing time variables 
	@Override
	public void handle(Location location) {
		if(location == null) return;
		long now = System.currentTimeMillis(), fixTime = location.getTime();
		
		if(fixTime < 1000000000000l) fixTime = now;
		
		//check for brokenness
		if(Math.round((fixTime - now) / (24*60*60*1000.0)) == 1) {
			fixTime = fixTime - 24*60*60*1000; //24h
			GPSService.gpsBugOffset = 24*60*60; //24h
		} else {
			GPSService.gpsBugOffset = 0;
		}
		GPSService.gpsTimeOffset = fixTime-now;

		MainListener.locationHandler = new HandlerB();
		
		MainListener.locationHandler.handle(location);
	}
}
