/*
 * Public mutable fields only, with no checks, so any range is set by whoever fills it.
 */
package com.aldevex.myworld.service;

/**
 * One satellite of a GPS status update, as drawn by util/SatelliteCompass.
 */
public class Satellite {
	public int azi;
	public int elv;
	public int prn;
	public float snr;
	public boolean used;
}
