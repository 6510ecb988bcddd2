package cn.lantaria.monitor;

import java.util.TimerTask;

import javax.microedition.io.Datagram;
import javax.microedition.io.UDPDatagramConnection;
import javax.microedition.rms.RecordStore;

public class MonitorThread extends TimerTask {
	
	private UDPDatagramConnection udp ;
	private String code ;
	private RecordStore rs;
	
	public MonitorThread(RecordStore rs,UDPDatagramConnection udp,String code){
		this.udp = udp;
		this.code = code;
		this.rs = rs;
	}

	@Override
	public void run() {
		try {
			
			double lats = Double.parseDouble(new String(rs.getRecord(1)));
			double lngs = Double.parseDouble(new String(rs.getRecord(2)));
			
			int az = (int)lats;
			double ax = lats - az;
			String lat = new StringBuffer().append(az).append(ax*60<10?"0":"").append(ax*60).toString();
			int nz = (int)lngs;
			double nx = lngs - nz;
			String lng = new StringBuffer().append(nz).append(nx*60<10?"0":"").append(nx*60).toString();
			
			String data = new StringBuffer().append("*EX,").append(code).append(",MOVE,053651,")
					.append("A,").append(subNum(lat)).append(",")
					.append("N,").append(subNum(lng)).append(",")
					.append("E,0.00,000,180510,FBFFFFFF").append("#").toString();
			Datagram dg = udp.newDatagram(data.getBytes(), data.getBytes().length);
			udp.send(dg);
		} catch (Exception e) {
		}
	}
	
	// Keeps at most three digits after the decimal point.
	public String subNum(String num){
		if(num.length()>6){
			int dex = num.indexOf(".");
			return num.substring(0, Math.min(dex+4, num.length()));
		}
		return num;
	}

}
