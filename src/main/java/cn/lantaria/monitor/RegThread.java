package cn.lantaria.monitor;

import javax.microedition.io.Datagram;
import javax.microedition.io.UDPDatagramConnection;
import javax.microedition.rms.RecordStore;

/**
 * 注册线程
 */
public class RegThread extends Thread{
	
	private UDPDatagramConnection udp;
	
	private String code;	
	
	private RecordStore rs3;
	
	public RegThread(String code,UDPDatagramConnection udp,RecordStore rs3){
		this.udp=udp;
		this.code=code;
		this.rs3=rs3;
	}

	@Override
	public void run() {
		try {
			double lats = Double.parseDouble(new String(rs3.getRecord(1)));
			double lngs = Double.parseDouble(new String(rs3.getRecord(2)));
			
			int az = (int)lats;
			double ax = lats - az;
			String lat = new StringBuffer().append(az).append(ax*60<10?"0":"").append(ax*60).toString();
			int nz = (int)lngs;
			double nx = lngs - nz;
			String lng = new StringBuffer().append(nz).append(nx*60<10?"0":"").append(nx*60).toString();
			
			String data = new StringBuffer().append("*EX,").append(code).append(",REG,NAME,PASS,")
					.append(subNum(lat)).append(",").append(subNum(lng)).append("#").toString();
			Datagram dg = udp.newDatagram(data.getBytes(), data.getBytes().length);
			udp.send(dg);
		} catch (Exception e) {
			e.printStackTrace();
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
