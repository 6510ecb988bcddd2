package cn.lantaria.monitor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GpsServer extends MIDlet implements CommandListener,Runnable {
	
	private ServerSocketConnection ssc = null;
	private Display display;
	private Command sureBtn = null;
	private Vector vec = new Vector();
	protected void startApp() throws MIDletStateChangeException {
		display = Display.getDisplay(this);
		Form form = new Form("GPS\ufffd\ufffd\u03bb");
		TextField msgTf = new TextField("\ufffd\ufffd\u03e2\ufffd\ufffd","",20,TextField.ANY);
		sureBtn = new Command("\ufffd\ufffd\ufffd\ufffd",Command.SCREEN,1);
		form.append(msgTf);
		form.addCommand(sureBtn);
		form.setCommandListener(this);
		try {
			ssc = (ServerSocketConnection)Connector.open("socket://:9999");
			new Thread(this).start();						
		} catch (IOException e) {
			e.printStackTrace();
		}
		display.setCurrent(form);
	}

	public void run(){
		while(true){
			try {
				SocketConnection sc = (SocketConnection)ssc.acceptAndOpen();
				System.out.println(sc.getAddress()+":"+sc.getPort());
				ReceiveThread rt = new ReceiveThread(sc);	
				vec.addElement(rt);				
				rt.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void pauseApp() {
		
	}
	
	class ReceiveThread extends Thread{
		
		private SocketConnection sc = null;
		private DataInputStream dis = null;
		private DataOutputStream dos = null;
		private boolean flag = true;
		public ReceiveThread(SocketConnection sc){
			this.sc = sc;
			try{
				dis = sc.openDataInputStream();
				dos = sc.openDataOutputStream();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
		
		public void run() {
			while(flag){
				try {
					byte[] b = new byte[dis.available()];
					dis.read(b);
					if(b.length>0){
						System.out.println("======");
						System.out.println(new String(b,"UTF-8"));
					}
				} catch (IOException e) {
					close();
					flag = false;
				}
			}
		}
		
		public void close(){
			try {
				dis.close();
				dos.close();
				sc.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void destroyApp(boolean arg0) throws MIDletStateChangeException {
		
	}

	public void commandAction(Command cmd, Displayable display) {
		if(cmd == sureBtn){
			String data = "*EX,2100508124, MSG,16,\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u3e6b\u02fe\ufffd\ufffd\ufffd\ufffd#";
			for(int i=0;i<vec.size();i++){
				ReceiveThread rt = (ReceiveThread)vec.elementAt(i);
				try {
					rt.dos.writeUTF(data);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
