/*
 * Runs one network action per thread, chosen by the flag string. It first shows a waiting alert
 * with a moving gauge. It then reads the code from record 1 of rs and, for most actions, the last
 * latitude and longitude from records 1 and 2 of rs3. Most actions build a comma-separated message
 * that starts with "*EX" and ends with '#', and send it as one UDP datagram. 'start' and 'sig'
 * also put a periodic MonitorThread on the shared MonitorMidlet.timers and swap the form's
 * commands, and 'ex' cancels that timer through close().
 */
package cn.lantaria.monitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Timer;

import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;
import javax.microedition.io.UDPDatagramConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

public class SendThread extends Thread {

	/**
	 * UDPDatagramConnection
	 */
	public UDPDatagramConnection udp = null;

	/**
	 * Settings store: record 1 holds the code, or "0" when there is none, and record 4 holds the
	 * upload interval in minutes.
	 */
	private RecordStore rs = null;
	
	/**
	 * Position store: records 1 and 2 hold latitude and longitude as decimal strings, which
	 * Double.parseDouble reads.
	 */
	private RecordStore rs3 = null;

	private Form form = null;

	private Display display = null;

	/**
	 * Selects the branch in run(): start, sig, ex, mark, msg, lu or log; any other value only
	 * shows the waiting alert.
	 */
	private String flag;

	/**
	 * Payload for mark, msg and log; only the second constructor sets it, and those branches call
	 * text.getBytes on it.
	 */
	private String text;
	
	/**
	 * The five command fields are set only by the first constructor; start, sig and close() add or
	 * remove them on the form.
	 */
	private Command startBtn;
	
	private Command setBtn;
	
	private Command pauseBtn;
	
	private Command sigBtn;
	
	private Command exBtn;

	public SendThread(RecordStore rs3,String flag, UDPDatagramConnection udp, Display display,
			RecordStore rs, Form form, Command startBtn,Command setBtn,Command pauseBtn,Command sigBtn,Command exBtn) {
		this.flag = flag;
		this.display = display;
		this.rs = rs;
		this.form = form;
		this.startBtn = startBtn;
		this.setBtn = setBtn;
		this.pauseBtn = pauseBtn;
		this.sigBtn = sigBtn;
		this.exBtn = exBtn;
		this.udp = udp;
		this.rs3 = rs3;
	}

	public SendThread(RecordStore rs3,String flag, UDPDatagramConnection udp, Display display,
			RecordStore rs, Form form, String text) {
		this.flag = flag;
		this.display = display;
		this.rs = rs;
		this.form = form;
		this.text = text;
		this.udp = udp;
		this.rs3 = rs3;
	}

	public SendThread(RecordStore rs3,String flag, UDPDatagramConnection udp, Display display,
			RecordStore rs, Form form) {
		this.flag = flag;
		this.display = display;
		this.form = form;
		this.rs3 = rs3;
		this.udp = udp;
		this.rs = rs;
	}

	public void run() {
		try {
			// GaugeRunnable drives the gauge on its own thread; the alert has no timeout, so it
			// stays until another screen replaces it.
			Gauge g1 = new Gauge(null, false, 100, 0);
			GaugeRunnable gr = new GaugeRunnable(g1);
			new Thread(gr).start();
			Alert ag = new Alert(null, "数据已发送,等待回应中", null,
					null);
			ag.setTimeout(Alert.FOREVER);
			try { ag.setIndicator(g1); } catch (IllegalArgumentException e) {} // MicroEmulator 2.0.4拒绝一切Gauge作指示器
			display.setCurrent(ag, form);
			
			// A stored "0" means no code. Otherwise the code is the text before the first '|', so
			// "ABC|x" gives "ABC"; with no '|' the code stays empty.
			String cp = new String(rs.getRecord(1));
			String code = "";
			if(!cp.equals("0")){
				int dex = cp.indexOf("|");
				if(dex >-1){
					code = cp.substring(0, dex);
				}
			}
			
			if (flag.equals("start")) {
				MonitorMidlet.timers = new Timer();
				
				// Interval in minutes, clamped to 1..10 and turned into milliseconds: 0 gives
				// 60000, 3 gives 180000 and 25 gives 600000; a non-numeric record throws and ends
				// in the catch alert.
				int ti = Integer.parseInt(new String(rs.getRecord(4)));
				int time = 0;
				if (ti < 1) {
					time = 1000 * 60;
				} else if (ti > 10) {
					time = 1000 * 60 * 10;
				} else {
					time = 1000 * 60 * ti;
				}
				
				// First run is immediate, then it repeats every time ms; the static timer is
				// reassigned, so close() cancels only the latest one.
				MonitorMidlet.timers.schedule(new MonitorThread(rs3,udp,code),
						new Date(), time);

				// Running state: only pause and exit are offered while uploads are scheduled.
				form.removeCommand(sigBtn);
				form.removeCommand(startBtn);
				form.removeCommand(setBtn);
				form.addCommand(pauseBtn);
				form.addCommand(exBtn);
			}
			
			//签收功能
			if (flag.equals("sig")) {
				double lats = Double.parseDouble(new String(rs3.getRecord(1)));
				double lngs = Double.parseDouble(new String(rs3.getRecord(2)));
				// Converts decimal degrees to degrees followed by minutes: 31.5 gives 31 and 30.0,
				// so "3130.0". Minutes below 10 get a leading zero, so 31.1 gives about "3106.0…",
				// which subNum cuts to three decimals.
				int az = (int)lats;
				double ax = lats -az;
				String lat = new StringBuffer().append(az).append(ax*60<10?"0":"").append(ax*60).toString();
				int nz = (int)lngs;
				double nx = lngs -nz;
				String lng = new StringBuffer().append(nz).append(nx*60<10?"0":"").append(nx*60).toString();
				// Latitude and longitude are tagged N and E, and every other field after SIGNIN is
				// sent exactly as written here.
				String data = new StringBuffer("*EX").append(',').append(code).append(',').append("SIGNIN").append(',')
				.append("053651").append(',').append("A").append(',').append(subNum(lat)).append(',').append("N").append(',')
				.append(subNum(lng)).append(',').append("E").append(',')
				.append("0.00").append(',').append("000").append(',').append("180510").append(',')
				.append("FBFFFFFF").append('#').toString();

				Datagram dg = udp.newDatagram(data.getBytes(), data
						.getBytes().length);
				udp.send(dg);
				
				// Same scheduling as start, but done only after the sign-in datagram is sent; a
				// send failure jumps to the catch and skips it.
				MonitorMidlet.timers = new Timer();
				
				int ti = Integer.parseInt(new String(rs.getRecord(4)));
				int time = 0;
				if (ti < 1) {
					time = 1000 * 60;
				} else if (ti > 10) {
					time = 1000 * 60 * 10;
				} else {
					time = 1000 * 60 * ti;
				}
				MonitorMidlet.timers.schedule(new MonitorThread(rs3,udp,code),
						new Date(), time);
				form.removeCommand(sigBtn);
				form.removeCommand(startBtn);
				form.removeCommand(setBtn);
				form.addCommand(pauseBtn);
				form.addCommand(exBtn);
			}
			
			//签退并停止定时上传
			if (flag.equals("ex")) {
				double lats = Double.parseDouble(new String(rs3.getRecord(1)));
				double lngs = Double.parseDouble(new String(rs3.getRecord(2)));
				int az = (int)lats;
				double ax = lats -az;
				String lat = new StringBuffer().append(az).append(ax*60<10?"0":"").append(ax*60).toString();
				int nz = (int)lngs;
				double nx = lngs -nz;
				String lng = new StringBuffer().append(nz).append(nx*60<10?"0":"").append(nx*60).toString();
				String data = new StringBuffer("*EX").append(',').append(code).append(',').append("SIGNOUT").append(',')
				.append("053651").append(',').append("A").append(',').append(subNum(lat)).append(',').append("N").append(',')
				.append(subNum(lng)).append(',').append("E").append(',')
				.append("0.00").append(',').append("000").append(',').append("180510").append(',')
				.append("FBFFFFFF").append('#').toString();

				Datagram dg = udp.newDatagram(data.getBytes(), data
						.getBytes().length);
				udp.send(dg);
				
				// After the sign-out is sent, stops the periodic upload and brings back the start
				// and settings commands.
				close();
			}
			
			//标注当前位置
			if (flag.equals("mark")) {
				double lats = Double.parseDouble(new String(rs3.getRecord(1)));
				double lngs = Double.parseDouble(new String(rs3.getRecord(2)));
				int az = (int)lats;
				double ax = lats -az;
				String lat = new StringBuffer().append(az).append(ax*60<10?"0":"").append(ax*60).toString();
				int nz = (int)lngs;
				double nx = lngs -nz;
				String lng = new StringBuffer().append(nz).append(nx*60<10?"0":"").append(nx*60).toString();
				// After the fixed fields come the UTF-8 byte length of text and its Base64 form;
				// two characters of 3 bytes each give a length of 6.
				String data = new StringBuffer("*EX").append(',').append(code).append(',').append("MARK").append(',')
				.append("053651").append(',').append("A").append(',').append(subNum(lat)).append(',').append("N").append(',')
				.append(subNum(lng)).append(',').append("E").append(',')
				.append("0.00").append(',').append("000").append(',').append("180510").append(',')
				.append("FBFFFFFF").append(',').append(text.getBytes("UTF-8").length).append(',')
				.append(Base64.encode(text.getBytes("UTF-8"))).append('#').toString();

				Datagram dg = udp.newDatagram(data.getBytes(), data
						.getBytes().length);
				udp.send(dg);
			}
			
			
			//发送文字信息
			if (flag.equals("msg")) {
				double lats = Double.parseDouble(new String(rs3.getRecord(1)));
				double lngs = Double.parseDouble(new String(rs3.getRecord(2)));
				int az = (int)lats;
				double ax = lats -az;
				String lat = new StringBuffer().append(az).append(ax*60<10?"0":"").append(ax*60).toString();
				int nz = (int)lngs;
				double nx = lngs -nz;
				String lng = new StringBuffer().append(nz).append(nx*60<10?"0":"").append(nx*60).toString();
				
				// The timestamped message is stored in rs4 and shown at index 1 of the form before
				// sending, so it is kept locally even if the send then fails.
				StringItem si = new StringItem("",
						FormatDate.formatDateTime(new Date())+"\n"+text+"\n\n");
				MonitorMidlet.rs4.addRecord(si.getText().getBytes("UTF-8"), 0,
	                    si.getText().getBytes("UTF-8").length);
				form.insert(1, si);

				String data = new StringBuffer("*EX").append(',').append(code).append(',').append("MSG").append(',')
				.append("053651").append(',').append("A").append(',').append(subNum(lat)).append(',').append("N").append(',')
				.append(subNum(lng)).append(',').append("E").append(',')
				.append("0.00").append(',').append("000").append(',').append("180510").append(',')
				.append("FBFFFFFF").append(',').append(text.getBytes("UTF-8").length).append(',')
				.append(Base64.encode(text.getBytes("UTF-8"))).append('#').toString();

				Datagram dg = udp.newDatagram(data.getBytes(), data
						.getBytes().length);
				udp.send(dg);
			}
			
			//位置上传
			if (flag.equals("lu")) {
				double lats = Double.parseDouble(new String(rs3.getRecord(1)));
				// The form's first three items must be StringItems; they show time, longitude and
				// latitude, with subNum cutting the raw decimals.
				double lngs = Double.parseDouble(new String(rs3.getRecord(2)));

				((StringItem)form.get(0)).setText("时间:"+FormatDate.formatDateTime(new Date())+"\n");
				
				((StringItem)form.get(1)).setText("经度:"+subNum(new StringBuffer().append(lngs).toString())+"\n");
				
				((StringItem)form.get(2)).setText("纬度:"+subNum(new StringBuffer().append(lats).toString())+"\n");
				
				int az = (int)lats;
				double ax = lats -az;
				String lat = new StringBuffer().append(az).append(ax*60<10?"0":"").append(ax*60).toString();
				int nz = (int)lngs;
				double nx = lngs -nz;
				String lng = new StringBuffer().append(nz).append(nx*60<10?"0":"").append(nx*60).toString();
				
				String data = new StringBuffer("*EX").append(',').append(code).append(',').append("LOC").append(',')
				.append("053651").append(',').append("A").append(',').append(subNum(lat)).append(',').append("N").append(',')
				.append(subNum(lng)).append(',').append("E").append(',')
				.append("0.00").append(',').append("000").append(',').append("180510").append(',')
				.append("FBFFFFFF").append('#').toString();

				Datagram dg = udp.newDatagram(data.getBytes(), data
						.getBytes().length);
				udp.send(dg);
			}
			
			//发送BIGMSG消息
			if (flag.equals("log")) {
				// BIGMSG carries only the code, the byte length and the Base64 text, with no
				// position fields, so rs3 is not read.
				String data = new StringBuffer("*EX").append(',').append(code).append(',').append("BIGMSG").append(',')
				.append(text.getBytes("UTF-8").length).append(',')
				.append(Base64.encode(text.getBytes("UTF-8"))).append('#').toString();

				Datagram dg = udp.newDatagram(data.getBytes(), data
						.getBytes().length);
				udp.send(dg);
			}
		} catch (Exception e) {
			// Any failure in a branch, including parse errors and a ClassCastException on the
			// form, ends the thread with this alert; steps already done, such as a stored message,
			// stay in place.
			display.setCurrent(new Alert("", "连接失败,请检查连接地址是否正确", null, null), form);
			e.printStackTrace();
		}
	}
	
	/**
	 * Works on the shared MonitorMidlet.timers; if it was never set, the NullPointerException is
	 * caught and printed, and the command swap is skipped.
	 */
	public void close(){
		try{
			MonitorMidlet.timers.cancel();
			form.removeCommand(pauseBtn);
			form.removeCommand(exBtn);
			form.addCommand(startBtn);
			form.addCommand(setBtn);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Strings of up to 6 characters pass through unchanged; longer ones are cut three digits after
	 * the '.', so "3130.123456" becomes "3130.123". With no '.', dex is -1 and the first three
	 * characters remain.
	 */
	public String subNum(String num){
		if(num.length()>6){
			int dex = num.indexOf(".");
			return num.substring(0, Math.min(dex+4, num.length()));
		}else{
			return num;
		}
	}
	
	/**
	 * Reads a string written by DataOutputStream.writeUTF: a two-byte length and then modified
	 * UTF-8 within b[offset, offset+len). Returns null when the bytes are too short or malformed.
	 */
	public static String byte2string(byte[] b,int offset,int len) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(b,offset,len);
            DataInputStream inputstream = new DataInputStream(bais);
            return inputstream.readUTF();
        } catch (IOException e) {
            return null;
        }  
    }
 
    /**
     * Counterpart of byte2string for the trimmed s; writeUTF throws when the encoding exceeds
     * 65535 bytes, and the method then returns null.
     */
    public static byte[] string2byte(String s) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream outputstream = new DataOutputStream(baos);
            outputstream.writeUTF(s.trim());
            return  baos.toByteArray();
        } catch (IOException e) {
            return null;
        }      
    }

}
