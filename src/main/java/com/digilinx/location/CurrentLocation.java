package com.digilinx.location;

import java.util.Date;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import cn.lantaria.monitor.FormatDate;

/**
 * 保存当前位置: RS3记录1为纬度, 记录2为经度; 轨迹以"时间|经度|纬度"记入内存
 */
public class CurrentLocation implements GPSReadListener {
	private RecordStore rs3;
	private Vector vec;

	public CurrentLocation(RecordStore rs3, Vector vec) {
		this.rs3 = rs3;
		this.vec = vec;
	}

	public void gpsRead(double latitude, double longitude) {
		try {
			byte[] lat = String.valueOf(latitude).getBytes();
			byte[] lng = String.valueOf(longitude).getBytes();
			rs3.setRecord(1, lat, 0, lat.length);
			rs3.setRecord(2, lng, 0, lng.length);
			// Longitude comes before latitude here, the reverse of the record order.
			vec.addElement(FormatDate.formatDateTime(new Date()) + "|" + longitude + "|" + latitude);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
