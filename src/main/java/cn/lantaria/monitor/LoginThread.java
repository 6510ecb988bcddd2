package cn.lantaria.monitor;

import java.io.IOException;

import javax.microedition.io.Datagram;
import javax.microedition.io.UDPDatagramConnection;

public class LoginThread extends Thread{

	private UDPDatagramConnection udp;
	
	private String code;
	
	private String pwd;
	
	public LoginThread(UDPDatagramConnection udp,String code,String pwd){
		this.udp=udp;
		this.code=code;
		this.pwd=pwd;
	}
	
	public void run() {
		Datagram dg;
		String data = new StringBuffer().append("*EX,")			
			.append(code).append(",LOGIN,").append(code).append(",")
			.append(pwd).append("#").toString();
		try {
			dg = udp.newDatagram(data.getBytes(), data.getBytes().length);
			udp.send(dg);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
