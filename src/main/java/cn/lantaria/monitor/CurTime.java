package cn.lantaria.monitor;

import java.util.Date;
import java.util.TimerTask;

import javax.microedition.lcdui.StringItem;

public class CurTime extends TimerTask {
	private StringItem s;
	
	public CurTime(StringItem s){
		this.s=s;
	}
	@Override
	public void run() {
		s.setText(new StringBuffer().append("时间:").append(FormatDate.formatDateTime(new Date())).append("\n").toString());
	}

}
