package cn.lantaria.monitor;

import java.util.TimerTask;

import javax.microedition.io.Datagram;
import javax.microedition.io.UDPDatagramConnection;
import javax.microedition.rms.RecordStore;

public class LinkThread extends TimerTask {
	
	UDPDatagramConnection udp;
	RecordStore rs;
	
	public LinkThread(UDPDatagramConnection udp,RecordStore rs) {
		this.udp=udp;
		this.rs=rs;
	}
	
	@Override
	public void run() {
		Datagram dg;
		try {
			String data = new StringBuffer().append("*EX,")			
					.append(new String(rs.getRecord(1))).append(",LINK#").toString();
			dg = udp.newDatagram(data.getBytes(), data.getBytes().length);
			udp.send(dg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
