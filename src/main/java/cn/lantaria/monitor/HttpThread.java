package cn.lantaria.monitor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Gauge;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordStore;

public class HttpThread extends Thread {
	byte[] data;
	VideoControl vc;
	String code;
	String ip;
	RecordStore rs3;
	Display display;
	Alert alert;
	CatchScreen cs;
	
	public void setData(VideoControl vc, String code, String ip,
			RecordStore rs3, Display display, Alert alert, CatchScreen cs) {
		this.vc = vc;
		this.code = code;
		this.ip = ip;
		this.rs3 = rs3;
		this.alert = alert;
		this.display = display;
		this.cs = cs;
	}
	
	@Override
	public void run() {
		try {
			data = vc.getSnapshot(null);
		} catch (MediaException ex) {
			ex.printStackTrace();
		}
		HttpConnection conn = null;
		DataOutputStream out = null;
		DataInputStream dis = null;
		try {
			Gauge g1 = new Gauge(null,
					false, 100, 0);
			GaugeRunnable gr = new GaugeRunnable(g1);
			new Thread(gr).start();
			Alert ag = new Alert(null, "照片正在发送中,请稍候", null,
					null);
			ag.setTimeout(Alert.FOREVER);
			try { ag.setIndicator(g1); } catch (IllegalArgumentException e) {} // MicroEmulator 2.0.4拒绝一切Gauge作指示器
			display.setCurrent(ag, cs);
			String lat = new String(rs3.getRecord(1));
			String lng = new String(rs3.getRecord(2));
			String url = new StringBuffer().append("http://").append(ip)
					.append(":89/pergps/pos/empPhotoAction_userUploadImg.action?mobileId=")
					.append(code).append("&lat=").append(lat).append("&lng=")
					.append(lng).toString();
			conn = (HttpConnection) Connector.open(url);
			conn.setRequestMethod(HttpConnection.POST);
			out = conn.openDataOutputStream();
			out.write(data, 0, data.length);
			out.flush();
			
			dis = conn.openDataInputStream();
			int length = (int)conn.getLength();
			byte[] b = new byte[length < 0 ? 0 : length]; // 无Content-Length时为-1
			dis.read(b);
			out.close();
			dis.close();
			display.setCurrent(alert);
		} catch (Exception ex) {
			display.setCurrent(new Alert("", "照片发送失败", null, null), cs);
			ex.printStackTrace();
		} finally {
			try {
				if (out != null) out.close();
				if (dis != null) dis.close();
				if (conn != null) conn.close();
			} catch (IOException e) {
			}
		}
	}

}
