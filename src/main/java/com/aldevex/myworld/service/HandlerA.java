package com.aldevex.myworld.service;

import android.location.Location;

class HandlerA implements LocationHandler {
	//Handler for initializing time variables 
	@Override
	public void handle(Location location) {
		if(location == null) return;
		long l = System.currentTimeMillis(), ln = location.getTime();
		
		// Times below 10^12 ms are taken as unset and replaced by the device clock.
		if(ln < 1000000000000l) ln = l;
		
		//check for brokenness
		if(Math.round((ln - l) / (24*60*60*1000.0)) == 1) {
			ln = ln - 24*60*60*1000; //24h
			GPSService.gpsBugOffset = 24*60*60; //24h
		} else {
			GPSService.gpsBugOffset = 0;
		}
		GPSService.gpsTimeOffset = ln-l;

		// Runs once; every later fix goes straight to HandlerB.
		MainListener.locationHandler = new HandlerB();
		
		MainListener.locationHandler.handle(location);
	}
}
