package com.digilinx.location;

import javax.microedition.location.Location;
import javax.microedition.location.LocationProvider;

/**
 * 通过JSR-179定位接口按固定间隔读取手机位置
 */
public class GPSManager implements Runnable {
	private int interval;
	private boolean run = false;
	private GPSReadListener listener;

	public GPSManager(int interval) {
		this.interval = interval;
	}

	public void setGPSReadListener(GPSReadListener listener) {
		this.listener = listener;
	}

	public boolean isRun() {
		return run;
	}

	public void run() {
		run = true;
		while (run) {
			try {
				Location l = LocationProvider.getInstance(null).getLocation(interval);
				if (l.isValid() && listener != null) {
					listener.gpsRead(l.getQualifiedCoordinates().getLatitude(), l.getQualifiedCoordinates().getLongitude());
				}
			} catch (Exception e) {
				e.printStackTrace(); // 本次未定位, 下次再读
			}
			try {
				Thread.sleep(interval * 1000L);
			} catch (InterruptedException e) {
				run = false;
			}
		}
	}
}
