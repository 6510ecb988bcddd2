package com.digilinx.location;

/**
 * GPSManager每次读到有效定位时回调
 */
public interface GPSReadListener {
	public void gpsRead(double latitude, double longitude);
}
