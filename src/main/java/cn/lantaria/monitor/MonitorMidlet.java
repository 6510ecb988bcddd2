/*
 * Runs a phone client for field staff. It logs in to a server over UDP, handles sign-in and
 * sign-out, sends marks, messages, logs and photos, and keeps a GPS trace that can be exported as
 * KML. startApp opens five record stores, starts a clock timer and a GPS reader, and, when a
 * server address is already saved, starts the listener thread. That thread's receive loop parses
 * each server datagram and updates the forms and stores to match. commandAction answers the
 * commands of all screens and passes network work to worker threads that share the one UDP
 * connection, the display and the stores. Login completes only when the listener receives the
 * LOGIN reply, so the listener must be connected first.
 */
package cn.lantaria.monitor;

import com.digilinx.location.CurrentLocation;
import com.digilinx.location.GPSManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.UDPDatagramConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.MediaException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Serves as the command listener of every screen and as the Runnable of the listener thread td,
 * whose run opens the UDP connection and then stays in receive.
 */
public class MonitorMidlet extends MIDlet implements CommandListener,Runnable{
	
	private Display dis;
	
	/**
	 * Set to true only by a LOGIN TRUE reply and back to false when settings are saved; backBtn
	 * uses it to choose between homeForm and loginForm.
	 */
	private boolean state=false;
	
	/**
	 * Keeps the receive loop going; a failed receive clears it, and receive sets it back before
	 * starting a replacement thread.
	 */
	private boolean listening=true;
	
	/**
	 * The current listener thread; sureBtn checks isAlive to decide whether to start a new one or
	 * let the running one restart itself.
	 */
	private Thread td;
		
	/**
	 * Set while the photo screen is open; backBtn shuts it down and clears it, so each picBtn
	 * builds a fresh CatchScreen.
	 */
	private CatchScreen cs;
	/**
	 * Export target; write creates the file or truncates it, so each export replaces the previous
	 * file.
	 */
	private String filePath="file:///e:/GPS.kml";
	private Canvas wcmCanvas=new WelcomeCanvas();
	private Form homeForm=new Form("业务通");
	private Form gpsForm=new Form("当前位置");
	private Form loginForm=new Form("业务通");
	private Form gpsSetForm=new Form("定位设置");
	private Form markForm=new Form("添加标注");
	private Form msgForm=new Form("发送信息");
	private Form rmsgForm=new Form("接收信息");
	private Form traceMgrForm=new Form("轨迹管理");
	private Command sigBtn=new Command("员工签到",Command.SCREEN,1);
	private Command startBtn=new Command("启动",Command.SCREEN,2);
	private Command setBtn=new Command("设置",Command.SCREEN,3);
	private Command pauseBtn=new Command("终止",Command.SCREEN,4);
	private Command exBtn=new Command("员工签退",Command.SCREEN,5);
	private Command markBtn=new Command("增加标注",Command.SCREEN,6);
	private Command msgBtn=new Command("发送信息",Command.SCREEN,7);
	private Command rmsgBtn=new Command("接收信息",Command.SCREEN,8);
	private Command clmsgBtn=new Command("清除信息",Command.SCREEN,9);
	private Command lookupgpsBtn=new Command("当前位置",Command.SCREEN,10);
	private Command logBtn=new Command("发送日志",Command.SCREEN,7);
	private Command continueAdd=new Command("继续添加",Command.SCREEN,11);
	private Command clSendMsgBtn=new Command("清除信息",Command.SCREEN,12);
	private Command continuePicBtn=new Command("继续拍照",Command.SCREEN,15);
	private Command catchBtn=new Command("拍照",Command.SCREEN,1);
	private Command exitBtn=new Command("退出",Command.EXIT, 1);
	private Command sureBtn=new Command("确定",Command.SCREEN, 1);
	private Command sureMkBtn=new Command("添加标注",Command.SCREEN, 1);
	private Command sureMSGBtn=new Command("发送",Command.SCREEN, 1);
	private Command sureLogBtn=new Command("发送",Command.SCREEN, 1);
	private Command backBtn=new Command("返回",Command.BACK, 1);
	private Command sureExBtn=new Command("确定",Command.SCREEN, 1);
	private Command cancelExBtn=new Command("取消",Command.BACK, 1);
	private Command loginBtn=new Command("登录",Command.SCREEN, 1);
	private Command aboutBtn=new Command("关于",Command.SCREEN, 15);
	private Command picBtn=new Command("拍照",Command.SCREEN, 13);
 
    private Command traceMgrBtn = new Command("轨迹管理", Command.SCREEN,14);
	private Command exportBtn=new Command("导出轨迹",Command.SCREEN,14);
	private Command traceClrBtn=new Command("清除轨迹",Command.SCREEN,14);
    /**
     * linkTimers gets a one-shot link task after a successful login, and sendThread holds the
     * latest reporting SendThread so that close can stop it.
     */
    public static Timer timers = null;//数据发送定时器
    public static Timer linkTimers=null;//连接测试
    public static  SendThread sendThread=null;
    /**
     * Counts MSG datagrams stored since the received-message list was last opened; rmsgBtn resets
     * it and restores the title.
     */
    public static int newsNum = 0; //未读消息数
    public static String title="业务通"; //首页标题
    private TextField ip=new TextField("IP地址：","",15,TextField.ANY);
    private TextField port=new TextField("端口：","",4,TextField.NUMERIC);
    private TextField interval=new TextField("回报间隔：","",4,TextField.NUMERIC);
    private TextField markTf=new TextField("名称：","",20,TextField.ANY);
    private TextField markSm=new TextField("说明：","",100,TextField.ANY);
    private TextField msgTf=new TextField("消息：","",20,TextField.ANY);
    private TextBox tb =new TextBox("内容：","",200,TextField.ANY);
    private TextField code=new TextField("手机编号：","",20,TextField.ANY);
    private TextField pwd=new TextField("密码：","",20,TextField.PASSWORD);
    /**
     * Layout of RS1 as the code uses it: record 1 is "code|password", or "0" when none is saved; 2
     * is the server IP; 3 the port; 4 the report interval; 5 the sign-in date; 6 the work brief; 7
     * the sign-out status. Records are only appended or overwritten, or the whole store is
     * deleted, so IDs stay 1..n and the loops up to getNumRecords line up.
     */
    private RecordStore rs=null;//Main Data
    public static RecordStore rs2=null;//Receieve Msgs
    /**
     * startApp seeds it with two "0.0" records, and it is passed to CurrentLocation and every
     * worker thread.
     */
    public static RecordStore rs3=null;//GPS Saves
    public static RecordStore rs4=null;//Local Send MSG
    /**
     * Holds trace points as "date|lng|lat" strings; it is filled from vec when the trace manager
     * opens and read back by the KML export.
     */
    public static RecordStore rs5=null;//Local Trace Data
    /**
     * Passed to CurrentLocation in startApp; the trace-manager flush locks it while it copies the
     * points into rs5.
     */
    public static Vector vec=new Vector();//内存轨迹记录
    UDPDatagramConnection udp;
    Alert eag=new Alert("提示","您确定要退出吗?",null,AlertType.CONFIRMATION);
    /**
     * Computed once when the MIDlet is constructed, so sign-in checks compare against the start
     * day and do not roll over while the app keeps running.
     */
    String date=FormatDate.formatDate(new Date()); //Current Date
    StringItem gpsTimeSi=new StringItem("",new StringBuffer().append("时间:").append(FormatDate.formatDateTime(new Date())).toString());
    StringItem lngSi=new StringItem("","经度:0.0");
    StringItem latSi=new StringItem("","纬度:0.0");
    StringItem addrSi=new StringItem("","位置:无位置");
    /**
     * Clock line of homeForm, refreshed every second by the CurTime task that startApp schedules.
     */
    StringItem timeSi=new StringItem("",new StringBuffer().append("时间:").append(FormatDate.formatDateTime(new Date())).append("\n").toString());
    StringItem nameSi=new StringItem("","");
    StringItem deptSi=new StringItem("","");
    /**
     * Rewritten by the SIGNIN, SIGNOUT and LOGIN replies in receive.
     */
    StringItem stateSi=new StringItem("","状态:未签到\n");
    StringItem briefSi=new StringItem("","");
    /**
     * Only attaches commands, items and listeners; no store or connection is opened until
     * startApp.
     */
    public MonitorMidlet()
    {
        homeForm.addCommand(sigBtn);
        homeForm.addCommand(startBtn);
        homeForm.addCommand(setBtn);
        homeForm.addCommand(exitBtn);
        homeForm.addCommand(markBtn);
        homeForm.addCommand(msgBtn);
        homeForm.addCommand(rmsgBtn);
        homeForm.addCommand(lookupgpsBtn);
        homeForm.addCommand(logBtn);
        homeForm.addCommand(picBtn);
        homeForm.addCommand(traceMgrBtn);
        homeForm.addCommand(aboutBtn);
        gpsForm.append(gpsTimeSi);
        gpsForm.append(lngSi);
        gpsForm.append(latSi);
        gpsForm.append(addrSi);
        homeForm.append(timeSi);
        homeForm.append(nameSi);
        homeForm.append(deptSi);
        homeForm.append(stateSi);
        homeForm.append(briefSi);//工作简报将显示在此处
        homeForm.setCommandListener(this);
        gpsSetForm.append(ip);
        gpsSetForm.append(port);
        gpsSetForm.append(interval);
        gpsSetForm.append("1-10(分钟)");
        gpsSetForm.addCommand(sureBtn);
        gpsSetForm.addCommand(backBtn);
        gpsSetForm.setCommandListener(this);
        markForm.append(markTf);
        markForm.append(markSm);
        markForm.addCommand(sureMkBtn);
        markForm.addCommand(backBtn);
        markForm.setCommandListener(this);
        msgForm.append(msgTf);
        msgForm.addCommand(sureMSGBtn);
        msgForm.addCommand(backBtn);
        msgForm.addCommand(clSendMsgBtn);
        msgForm.setCommandListener(this);
        rmsgForm.addCommand(backBtn);
        rmsgForm.addCommand(rmsgBtn);
        rmsgForm.addCommand(clmsgBtn);
        rmsgForm.setCommandListener(this);
        eag.addCommand(sureExBtn);
        eag.addCommand(cancelExBtn);
        eag.setCommandListener(this);
        gpsForm.addCommand(backBtn);
        gpsForm.addCommand(lookupgpsBtn);
        gpsForm.setCommandListener(this);
        tb.addCommand(backBtn);
        tb.addCommand(sureLogBtn);
        tb.setCommandListener(this);
        wcmCanvas.addCommand(exitBtn);
        wcmCanvas.addCommand(setBtn);
        wcmCanvas.setCommandListener(this);
        loginForm.append(code);
        loginForm.append(pwd);
        loginForm.addCommand(loginBtn);
        loginForm.addCommand(exitBtn);
        loginForm.addCommand(setBtn);
        loginForm.setCommandListener(this);
        traceMgrForm.addCommand(backBtn);
        traceMgrForm.addCommand(exportBtn);
        traceMgrForm.addCommand(traceClrBtn);
        traceMgrForm.setCommandListener(this);
    }

    protected void startApp() throws MIDletStateChangeException {
        // dis is assigned only below, so it marks a first start; without this return a resume
        // would reopen the stores and start a second clock timer and GPS thread.
        if(dis!=null) return; // 从暂停恢复：定时器与线程仍在运行
        try
        {

        	Timer timer = new Timer();
        	// Fires immediately and then every 1000 ms.
        	timer.schedule(new CurTime(timeSi), new Date(), 1000);
        	dis=Display.getDisplay(this);
        	rs=RecordStore.openRecordStore("RS1", true);
        	rs2=RecordStore.openRecordStore("RS2", true);
            rs3=RecordStore.openRecordStore("RS3", true); //保存坐标用
            rs4=RecordStore.openRecordStore("RS4", true);
            rs5=RecordStore.openRecordStore("RS5", true);
        	// A non-empty RS1 means settings were saved, so the saved login is loaded and the
        	// listener started; otherwise the welcome canvas offers only settings and exit, and no
        	// listener runs until sureBtn starts one.
        	if(rs.getNumRecords()>0)
        	{
        		// 载入保存的手机编号与密码
                String cp=new String(rs.getRecord(1));
                // "0" is what the first settings save writes as record 1, meaning no login is
                // stored; a value without "|" is also ignored.
                if(!cp.equals("0"))
                {
                    int dex = cp.indexOf("|");
                    if(dex > -1){
                    	code.setString(cp.substring(0, dex));
                    	pwd.setString(cp.substring(dex+1, cp.length()));
                    }
                }
        		dis.setCurrent(loginForm);
            	td=new Thread(this);
            	td.start();
        	}
        	else
        		dis.setCurrent(wcmCanvas);
           
        	// On a fresh store this creates records 1 and 2 before CurrentLocation and the worker
        	// threads read them.
        	if(rs3.getNumRecords()<2)
        	{
        		rs3.addRecord("0.0".getBytes(),0,"0.0".getBytes().length);
        		rs3.addRecord("0.0".getBytes(),0,"0.0".getBytes().length);
        	}
        	
        	// The GPS manager gets its own thread only if it reports that it is not already
        	// running; its readings go to CurrentLocation together with rs3 and vec.
        	GPSManager gps = new GPSManager(30);
            CurrentLocation l = new CurrentLocation(rs3, vec);
            gps.setGPSReadListener(l);
            if(!gps.isRun()) new Thread(gps).start();
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        	// Any start-up failure, such as a store that cannot be opened, ends the MIDlet.
        	this.exitApp();
        }
    }

    protected void pauseApp() {
    	
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }
    
    /**
     * Calls destroyApp itself, because under MIDP notifyDestroyed does not invoke it.
     */
    public void exitApp()
    {
    	try {
			this.destroyApp(true);
		} catch (MIDletStateChangeException e) {
			e.printStackTrace();
		}
    	this.notifyDestroyed();
    }

	public void run() {
		try {
			String url="datagram://"+new String(rs.getRecord(2))+":"+new String(rs.getRecord(3));
			udp=(UDPDatagramConnection) Connector.open(url);
			receive();
		}
		catch(Exception e)
		{
			Alert a=new Alert("","连接失败,请检查连接地址是否正确",null,null);
			dis.setCurrent(a);
			
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Blocks on one datagram at a time and acts on each. Any exception, whether a closed socket or
	 * a malformed reply, ends the loop; the code after the loop then starts a fresh thread that
	 * reconnects from the saved address.
	 */
	public void receive()
	{
		while(listening)
		{
			try
			{
				// Replies are limited to 255 bytes per datagram.
				Datagram dg=udp.newDatagram(255);
				udp.receive(dg);
				String msg=new String(dg.getData(),0,dg.getLength());
				// Non-empty texts are matched by keyword in a fixed order: RECVED acknowledgements
				// first, then MSG, CONTINUE, USERINFO, PROFILE, LOC and LOGIN. The order matters
				// because indexOf matches a keyword anywhere in the text.
				if(msg!=null&&!msg.equals(""))
				{
					// 服务器对本机请求的回执
					if(msg.indexOf("RECVED")>-1)
					{
						// BIGMSG is excluded here because "BIGMSG" also contains "MSG"; a BIGMSG
						// acknowledgement falls through to its own branch below.
						if(msg.indexOf("MSG") > -1 && msg.indexOf("BIGMSG") == -1)
						{
							dis.setCurrent(msgForm);
						}
						else if(msg.indexOf("MARK")>-1)
						{
							//标注成功
							Alert a=new Alert("","添加标注成功",null,null);
							a.setTimeout(Alert.FOREVER);
							a.addCommand(continueAdd);
							a.addCommand(backBtn);
							a.setCommandListener(this);
							dis.setCurrent(a,markForm);
						}
						else if(msg.indexOf("SIGNIN")>-1)
						{
							//签到
							stateSi.setText("状态:已签到\n");
							// Keeps today's date in record 5. It is overwritten when it differs,
							// appended when exactly records 1-4 exist, and left alone when it
							// already matches.
							if(rs.getNumRecords()>=5&&!date.equals(new String(rs.getRecord(5))))
				            {
				                rs.setRecord(5, date.getBytes(), 0, date.getBytes().length);
				            }
				            else if(rs.getNumRecords()==4)
				                rs.addRecord(date.getBytes(), 0, date.getBytes().length);
							
							dis.setCurrent(homeForm);
						}
						else if(msg.indexOf("BIGMSG")>-1)
						{
							Alert a=new Alert("","发送日志成功",null,null);
							dis.setCurrent(a,homeForm);
						}
						else if(msg.indexOf("SIGNOUT")>-1)
						{
							//签退
							Alert a=new Alert("","签退成功",null,null);
							String str="状态:已签退";
							// Pads with placeholders so the status always lands in record 7. With
							// four records, "0" becomes 5, " " becomes 6 and the status is
							// appended as 7; with seven or more, record 7 is overwritten.
							if(rs.getNumRecords()==4) rs.addRecord("0".getBytes(),0,1); // 记录5留给签到日期
							if(rs.getNumRecords()==5) rs.addRecord(" ".getBytes(),0,1); // 记录6留给工作简报
							if(rs.getNumRecords()>=7)
								rs.setRecord(7, str.getBytes(), 0, str.getBytes().length);
							else if(rs.getNumRecords()==6)
								rs.addRecord(str.getBytes(),0,str.getBytes().length);
			                // Once startBtn is removed, the home menu can no longer start
			                // reporting after sign-out.
			                homeForm.removeCommand(startBtn); // 移除启动 
			                stateSi.setText("状态:已签退");
							dis.setCurrent(a,homeForm);
						}
						else if(msg.indexOf("MOVE")>-1)
						{
							dis.setCurrent(homeForm);
						}
					}
					else if(msg.indexOf("MSG")>-1)
					{
						//收到新消息 保存并提示未读数
						msg=msg.substring(msg.indexOf("MSG"), msg.indexOf("#"));
						// For a text like "MSG,a,<payload>#", the part up to the first "#" is
						// kept, two comma fields are skipped, and the rest is Base64-decoded as
						// UTF-8. A text without "#" makes substring throw, which restarts the
						// listener.
						msg=msg.substring(msg.indexOf(",")+1,msg.length());
						msg=msg.substring(msg.indexOf(",")+1,msg.length());
						msg = new String(Base64.decode(msg),"UTF-8");
						msg=msg.trim();
						// Prefixes the arrival time and stores the message in RS2 as UTF-8; the
						// received list later shows these newest first.
						msg=new StringBuffer().append(FormatDate.formatDateTime(new Date())).append("\n").append(msg).append("\n").toString();
						rs2.addRecord(msg.getBytes("UTF-8"),0,msg.getBytes("UTF-8").length);
						newsNum++;
						this.homeForm.setTitle(new StringBuffer().append("有").append(newsNum).append("条新消息未读").toString());
					}
					else if(msg.indexOf("CONTINUE")>-1)
					{
						//继续发送 启动线程
						msg=msg.substring(msg.indexOf("CONTINUE"), msg.indexOf("#"));
						// "CONTINUE,300,x#" yields "300", which integer division turns into 5 (90
						// would give 1); that value is stored as record 4. The running SendThread
						// is closed before a new "start" thread replaces the static reference.
						msg = msg.substring(msg.indexOf(",")+1,msg.length());
						msg=msg.substring(0,msg.indexOf(","));
						msg = (Integer.parseInt(msg)/60)+"";
						rs.setRecord(4, msg.getBytes(), 0, msg.getBytes().length);
						close();
						sendThread=new SendThread(rs3,"start",udp,dis,rs,homeForm,startBtn,setBtn,pauseBtn,sigBtn, exBtn);
						sendThread.start();
					}
					else if(msg.indexOf("USERINFO")>-1)
					{
						//解析标题
						msg=msg.substring(msg.indexOf("USERINFO"), msg.indexOf("#"));
						// The decoded payload is "title,name,dept", for example "Team,Staff,East".
						// Only the first two commas are split on, so the department keeps any
						// further commas.
						msg=msg.substring(msg.indexOf(",")+1,msg.length());
						msg=msg.substring(msg.indexOf(",")+1,msg.length());
						msg = new String(Base64.decode(msg),"UTF-8");
						msg=msg.trim();
						title = msg.substring(0,msg.indexOf(","));
						this.homeForm.setTitle(title);
						msg=msg.substring(msg.indexOf(",")+1, msg.length());
						//解析姓名
						String name= msg.substring(0,msg.indexOf(","));
						nameSi.setText(new StringBuffer().append("员工:").append(name).append("\n").toString());
						//解析部门
						msg=msg.substring(msg.indexOf(",")+1, msg.length());
						String dept=msg;
						deptSi.setText(new StringBuffer().append("部门:").append(dept).append("\n").toString());
						dis.setCurrent(homeForm);
					}
					else if(msg.indexOf("PROFILE")>-1)
					{
						// Uses the same framing as MSG. Record 5 is padded with "0" when only four
						// records exist, so the brief becomes record 6, and later briefs overwrite
						// it.
						msg=msg.substring(msg.indexOf("PROFILE"), msg.indexOf("#"));
						msg=msg.substring(msg.indexOf(",")+1,msg.length());
						msg=msg.substring(msg.indexOf(",")+1,msg.length());
						String content=new String(Base64.decode(msg),"UTF-8");
						content=content.trim();
						if(rs.getNumRecords()==4) rs.addRecord("0".getBytes(),0,1); // 记录5留给签到日期
						if(rs.getNumRecords()>=6)
							rs.setRecord(6,content.getBytes( "UTF-8"),0,content.getBytes("UTF-8").length);
						else
							rs.addRecord(content.getBytes("UTF-8"),0,content.getBytes("UTF-8").length);
						briefSi.setText(new StringBuffer().append("工作简报:").append(content).toString());
					}
					else if(msg.indexOf("LOC")>-1)
					{
						// Answer to a lookupgpsBtn request: the decoded address goes into addrSi
						// and gpsForm is brought forward.
						msg=msg.substring(msg.indexOf("LOC"), msg.indexOf("#"));
						msg=msg.substring(msg.indexOf(",")+1,msg.length());
						msg=msg.substring(msg.indexOf(",")+1,msg.length());
						String content=new String(Base64.decode(msg),"UTF-8");
						content=content.trim();
						addrSi.setText(new StringBuffer().append("位置:").append(content).toString());
						dis.setCurrent(gpsForm);						
					}
					else if(msg.indexOf("LOGIN")>-1)
					{
						//解析是否可，若可，保存帐号信息(手机编号、密码)
						msg=msg.substring(msg.indexOf("LOGIN"), msg.indexOf("#"));
						// "LOGIN,TRUE#" leaves "TRUE" and means success; any other trimmed value
						// after the first comma counts as failure.
						msg=msg.substring(msg.indexOf(",")+1,msg.length());
						if(msg.trim().equals("TRUE"))
						{
							//登录成功
							state=true; 
							// Refills the settings fields from the saved records so that a later
							// sureBtn keeps them; an empty record 4 gives an empty interval.
							ip.setString(new String(rs.getRecord(2)));
				    		port.setString(new String(rs.getRecord(3)));
				    		interval.setString(rs.getRecordSize(4)>0?new String(rs.getRecord(4)):"");
				        	
		                	// 检查手机编号是否与上次保存的一致
		                	String cpp=new String(rs.getRecord(1));
		                	String savedCode="";
		                	if(!cpp.equals("0"))
		                	{
		                		savedCode = cpp.substring(0,cpp.indexOf("|"));
		                	}
		                	// A phone number that differs from the saved one wipes RS1, RS2, RS4
		                	// and RS5, but not RS3, and rewrites records 1-4 from the fields. The
		                	// new user then starts without the earlier messages, brief, sign-in
		                	// state or trace.
		                	if(!code.getString().equals(savedCode))
		                	{
		                		//清空所有的数据并刷新表
		                		rs.closeRecordStore();
		                    	RecordStore.deleteRecordStore("RS1");
		            			rs2.closeRecordStore();
		                    	RecordStore.deleteRecordStore("RS2");
		                        rs4.closeRecordStore();
		                    	RecordStore.deleteRecordStore("RS4");
		            			rs5.closeRecordStore();
		                    	RecordStore.deleteRecordStore("RS5");
		            			rs=RecordStore.openRecordStore("RS1", true);
		            			rs2=RecordStore.openRecordStore("RS2", true);
		    			    	rs4=RecordStore.openRecordStore("RS4", true);
		    			    	rs5=RecordStore.openRecordStore("RS5", true);
		    			    	// 保存新的手机编号与IP 端口等
		    			    	String cp = this.code.getString()+"|"+this.pwd.getString();
		    			    	rs.addRecord(cp.getBytes(), 0, cp.getBytes().length);
		    			    	rs.addRecord(ip.getString().getBytes(),0,ip.getString().getBytes().length);
		    			    	rs.addRecord(port.getString().getBytes(),0,port.getString().getBytes().length);
		    			    	rs.addRecord(interval.getString().getBytes(),0,interval.getString().getBytes().length);
		                	}
		                	else
		                	{
		            			// For the same user, a record 5 holding today's date hides the
		            			// sign-in command. If record 7 also exists, the day is shown as
		            			// signed out.
		            			if(rs.getNumRecords()>=5&&date.equals(new String(rs.getRecord(5))))
		            			{
		            				// 若已签到 刷新状态
		            				homeForm.removeCommand(sigBtn);
		            				stateSi.setText("状态:已签到\n");
		            			}
		                		if(rs.getNumRecords()>=7&&date.equals(new String(rs.getRecord(5))))
		                		{
		                			homeForm.removeCommand(exBtn);
		                			homeForm.removeCommand(startBtn);
		                			stateSi.setText("状态:已签退\n");
		                		}
		        				// 若保存的有工作简报，载入 刷新
		        				if(rs.getNumRecords()>=6)
		        				{
		        					briefSi.setText(new String(rs.getRecord(6),"UTF-8"));
		        				}
		                	}
		    				dis.setCurrent(homeForm);
		    				// RegThread gets the phone number and the shared connection.
		    				RegThread rt=new RegThread(code.getString(), udp, rs3);
							rt.start();
							//启动链路保持定时器
							linkTimers=new Timer();
							// java.util.Timer.schedule with only a delay runs the task once, 60 ms
							// from now.
							linkTimers.schedule(new LinkThread(udp,rs), 60);
						}
						else
						{
							Alert a=new Alert("","手机编号或密码错误",null,null);
							dis.setCurrent(a, loginForm);
						}
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				// Clearing the flag here lets the code after the loop start a replacement thread;
				// sureBtn relies on this after it closes udp to switch address.
				listening=false;
			}
		}
		//中断线程，等待重连
		listening=true;
		// The new thread reconnects through run; listening was reset first, otherwise its loop
		// would exit at once.
		td=new Thread(this);
        td.start();
	}

	/**
	 * Commands are compared by identity, so each Command instance leads to one branch. This runs
	 * on the UI event thread, which is why network and file work is handed to separate threads.
	 */
	public void commandAction(Command cmd, Displayable d) {
		if(cmd==setBtn)
		{
			//设置
    		dis.setCurrent(gpsSetForm);
		}
		else if(cmd==backBtn)
		{
			// backBtn is shared by many screens; the return target depends only on state, and any
			// open photo screen is shut down as well.
			if(state)
				dis.setCurrent(homeForm);
			else
				dis.setCurrent(loginForm);
			if(cs != null){
				try {
					cs.p.stop();
					cs.p.close();
				} catch (MediaException e) {
					e.printStackTrace();
				}
				cs = null; // 播放器已关闭
			}
		}
		else if(cmd==startBtn)
		{
			//启动
			try
			{
				// The worker is started only when RS1 holds settings; otherwise an alert asks for
				// the address and port first.
				if(rs.getNumRecords()>0)
				{
					sendThread=new SendThread(rs3,"start",udp,dis,rs,homeForm,startBtn,setBtn,pauseBtn,sigBtn, exBtn);
					sendThread.start();
				}
				else
				{
					Alert a=new Alert("","启动失败,请先设置IP地址以及端口号",null,null);
					dis.setCurrent(a,homeForm);
				}
			}
			catch(RecordStoreNotOpenException e)
			{
				e.printStackTrace();
			}
		}
		else if(cmd==pauseBtn)
		{
			// Stops the current sendThread, then switches the menu back to offering start and
			// settings.
			close();
			//暂停
			homeForm.removeCommand(pauseBtn);
			homeForm.removeCommand(exBtn);
			homeForm.addCommand(startBtn);
			homeForm.addCommand(setBtn);
		}
		else if(cmd==sureBtn)
		{
			//确定
			try{
            	// The first save writes "0" as record 1, so startApp sees no stored login, then
            	// the IP, port and interval as records 2-4. Later saves overwrite records 2-4 and
            	// keep record 1.
            	if(rs.getNumRecords()==0)
            	{
            		rs.addRecord("0".getBytes(),0,"0".getBytes().length);
            		rs.addRecord(ip.getString().getBytes(),0,ip.getString().getBytes().length);
            		rs.addRecord(port.getString().getBytes(),0,port.getString().getBytes().length);
            		rs.addRecord(interval.getString().getBytes(),0,interval.getString().getBytes().length);
            	}
            	else
            	{
            		rs.setRecord(2, ip.getString().getBytes(), 0, ip.getString().getBytes().length);
            		rs.setRecord(3, port.getString().getBytes(), 0, port.getString().getBytes().length);
            		rs.setRecord(4, interval.getString().getBytes(), 0, interval.getString().getBytes().length);
            	}
            	Alert a=new Alert("","设置成功",null,null);
            	dis.setCurrent(a,loginForm);
    			//重新获取UDP
            	if(udp!=null)
            		udp.close();
            	//重新监听
            	if(td!=null&&td.isAlive())
            		listening=false;
				else{
					// With no live listener, as after a first save from the welcome canvas, one is
					// started here. A live one gets its receive broken by the udp.close above and
					// restarts itself against the new address.
					td=new Thread(this);
		        	td.start();
				}
            	// Forces a fresh login against the new address; until LOGIN succeeds, backBtn
            	// returns to loginForm.
            	state=false; //转去登录
			}
			catch(Exception e){e.printStackTrace();}
		}
		else if(cmd==exitBtn)
		{
			//退出
			dis.setCurrent(eag);
		}
		else if(cmd==sigBtn)
		{
			//员工签到
			try
			{
				if(rs.getNumRecords()>0)
				{
					// Same precondition as startBtn, but the worker runs in "sig" mode; the SIGNIN
					// acknowledgement then updates the state line and record 5.
					sendThread=new SendThread(rs3,"sig",udp,dis,rs,homeForm,startBtn,setBtn,pauseBtn,sigBtn, exBtn);
					sendThread.start();
				}
				else
				{
					Alert a=new Alert("","启动失败,请先设置IP地址以及端口号",null,null);
					dis.setCurrent(a,homeForm);
				}
			}
			catch(RecordStoreNotOpenException e)
			{
				e.printStackTrace();
			}
		}
		else if(cmd==this.exBtn)
		{
			//员工签退
			new SendThread(rs3,"ex",udp,dis,rs,homeForm, startBtn, setBtn, pauseBtn, sigBtn, exBtn).start();
		}
		else if(cmd==this.markBtn)
		{
			dis.setCurrent(markForm);
		}
		else if(cmd==this.sureMkBtn)
		{
			//在PROTOL中添加标注的类型 名称|说明
			new SendThread(rs3,"mark",udp,dis,rs,markForm,new StringBuffer().append(markTf.getString()).append("|").append(markSm.getString()).toString()).start();
			// The payload "name|note" was built before the fields are cleared, for example
			// "Depot|Gate 2".
			markTf.setString("");
			markSm.setString("");
		}
		else if(cmd==this.msgBtn)
		{
			// Rebuilt on each open: the input field first, then the RS4 entries from the highest
			// record ID down, so the newest comes first.
			msgForm.deleteAll();
			msgForm.append(msgTf);
			try{
			if(rs4!=null&&rs4.getNumRecords()>0)
			{
			    for(int i=rs4.getNumRecords();i>=1;i--)
				{
					msgForm.append(new StringBuffer().append(new String(rs4.getRecord(i),"UTF-8")).append("\n").toString());
				}
			}
			} catch (Exception e) {e.printStackTrace();}
			dis.setCurrent(msgForm);
		}
		else if(cmd==this.sureMSGBtn)
		{
			// The text is read before the field is cleared, so the worker keeps it.
			new SendThread(rs3,"msg",udp,dis,rs,msgForm,msgTf.getString()).start();
			msgTf.setString("");
		}
		else if(cmd==this.rmsgBtn)
		{
			rmsgForm.deleteAll();
			try{
			if(rs2!=null&&rs2.getNumRecords()>0)
			{
				for(int i=rs2.getNumRecords();i>=1;i--)
				{
					rmsgForm.append(new StringBuffer().append(new String(rs2.getRecord(i),"UTF-8")).append("\n").toString());
				}
			}
			} catch (Exception e) {e.printStackTrace();}

			dis.setCurrent(rmsgForm);
			// Opening the list counts every stored message as read.
			newsNum = 0;
			this.homeForm.setTitle(title);
		}
		else if(cmd==this.clmsgBtn)
		{
			rmsgForm.deleteAll();
			try
			{
			// The store is deleted and re-created rather than emptied record by record, which
			// restarts its record IDs at 1.
			rs2.closeRecordStore();
			RecordStore.deleteRecordStore("RS2");
			rs2=RecordStore.openRecordStore("RS2", true);
			}catch(Exception e){e.printStackTrace();}
			dis.setCurrent(rmsgForm);
		}
		else if(cmd==sureExBtn)
		{
			//退出
			exitApp();
		}
		else if(cmd==cancelExBtn)
		{
			//返回
			dis.setCurrent(homeForm);
		}
		else if(cmd==this.lookupgpsBtn)//发送MSG 、获取当前位置
		{
			// The server's LOC reply is handled in receive, which fills addrSi and shows gpsForm.
			new SendThread(rs3,"lu",udp,dis,rs,gpsForm).start();
		}
		else if(cmd==this.logBtn)
		{
			dis.setCurrent(tb);
		}
		else if(cmd==this.sureLogBtn)
		{
			//在PROTOL中添加标注的类型 BIGMSG
			new SendThread(rs3,"log",udp,dis,rs,msgForm,tb.getString()).start();
			// The worker gets the whole text box content; the server's BIGMSG acknowledgement
			// shows the success alert.
			tb.setString("");
		}
		else if(cmd==continueAdd)
		{
			//继续添加
			dis.setCurrent(markForm);
		}
		else if(cmd==this.clSendMsgBtn)
		{
			msgForm.deleteAll();
			try
			{
			rs4.closeRecordStore();
			RecordStore.deleteRecordStore("RS4");
			rs4=RecordStore.openRecordStore("RS4", true);
			}catch(Exception e){e.printStackTrace();}
			msgForm.append(msgTf);
			dis.setCurrent(msgForm);
		}
		else if(cmd==this.loginBtn)
		{
			// The alert never times out. It stays up until receive replaces it with homeForm or an
			// error alert when the LOGIN reply arrives, so a listener that is not connected leaves
			// it showing.
			Gauge g1 = new Gauge(null, false, 100, 0);
	   		GaugeRunnable gr = new GaugeRunnable(g1);
	   		(new Thread(gr)).start();
	   		Alert ag = new Alert(null, "数据已发送,等待回应中", null, null);
	   		ag.setTimeout(Alert.FOREVER);
	   		try { ag.setIndicator(g1); } catch (IllegalArgumentException e) {} // MicroEmulator 2.0.4拒绝一切Gauge作指示器
	   		dis.setCurrent(ag);
			// Sends the current code and password on the shared connection; the reply comes back
			// through receive, not through this thread.
			LoginThread lt=new LoginThread(udp,code.getString(),pwd.getString());
			lt.start();
		}
		else if(cmd==this.aboutBtn)//声明
		{
			Alert ag = new Alert("声明", "使用此软件的手机必须支持java\n目前使用平台：Symbian 60 （Nokia）\n" +
					"软件版本号：1.00\n" +
					"下载,了解相关更多详情可用手机或计算机直接访问 www.gpsvendor.example", null, null);
			// A fixed notice that stays until backBtn, which then returns according to state.
			ag.addCommand(backBtn);
			ag.setTimeout(Alert.FOREVER);
			dis.setCurrent(ag);
		}
		else if(cmd == this.picBtn) //拍照
		{
			try {
				// cs is kept in a field so that backBtn, catchBtn and continuePicBtn all reach the
				// same screen.
				cs = new CatchScreen();
				cs.addCommand(backBtn);
				cs.addCommand(catchBtn);
				cs.setCommandListener(this);
				cs.p.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
			dis.setCurrent(cs);
		}else if(cmd == this.catchBtn) //截屏
		{
			Alert a = new Alert("", "照片已发送", null, null);
			a.setTimeout(Alert.FOREVER);
			a.addCommand(continuePicBtn);
			a.addCommand(backBtn);
			a.setCommandListener(this);
			// The worker gets the phone number and the server IP from record 2 along with cs; if
			// reading the record fails, the error is only printed and the thread still starts.
			HttpThread thread = new HttpThread();
			try {
				//将手机编号  GPS加入 作日志发出 便与识别照片
				thread.setData(cs.vc, this.code.getString(), new String(rs.getRecord(2)),rs3,dis,a,cs);
			} catch (Exception e) {
				e.printStackTrace();
			}
			thread.start();
		}else if(cmd == this.continuePicBtn) // 继续拍照
		{
			dis.setCurrent(cs);
		}else if (cmd == this.exportBtn){ //导出轨迹
			// Builds the whole KML document as one string and writes each point as "lng,lat,0 " in
			// record order; for example "t|116.3|39.9" gives "116.3,39.9,0 ". Only points already
			// in RS5 are exported, and points still in vec move there when the trace manager
			// opens.
			String kml="<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
"<kml xmlns=\"http://www.opengis.net/kml/2.2\">"+
"<Document>"+
"  <name>LineStyle.kml</name>"+
"  <open>1</open>"+
"  <Style id=\"linestyleExample\">"+
"    <LineStyle>"+
"      <color>7f0000ff</color>"+
"      <width>4</width>"+
"    </LineStyle>"+
"  </Style>"+
"  <Placemark>"+
"    <name>LineStyle Example</name>"+
"    <styleUrl>#linestyleExample</styleUrl>"+
"    <LineString>"+
"      <extrude>1</extrude>"+
"      <tessellate>1</tessellate>"+
"      <coordinates>"+
"        ";
			 try {
				// A record without two "|" separators makes substring throw, which stops the loop
				// but keeps the points added so far.
				for(int i = 1;i<= rs5.getNumRecords();i++){
					String msg = new String(rs5.getRecord(i),"UTF-8");
					// 解析
					int dex = msg.indexOf("|");
					String lnglat = msg.substring(dex + 1, msg.length());
					int dex2 = lnglat.indexOf("|");
					String lng = lnglat.substring(0, dex2);
					String lat = lnglat.substring(dex2 + 1, lnglat.length());
			        kml += lng+","+lat+",0 ";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
          kml +="</coordinates>"+ 
 "    </LineString>"+
 "  </Placemark>"+
		"</Document>"+
		"</kml>";
        
    // 将XML写入
			Gauge g1 = new Gauge(null, false, 100, 0);
			Alert ag = new Alert(null, "文件路径：E://GPS.kml,位置数据正在导出中", null, null);
			ag.setTimeout(Alert.FOREVER);
			try { ag.setIndicator(g1); } catch (IllegalArgumentException e) {} // MicroEmulator 2.0.4拒绝一切Gauge作指示器
			dis.setCurrent(ag, homeForm);
			// The bytes are fixed before the thread starts, and final lets the anonymous thread
			// capture them.
			final byte[] b = kml.getBytes();
			// write shows its own result alert when it finishes.
			new Thread() { public void run() { write(filePath, b); } }.start(); // 文件读写不占用事件线程
			
			
		}else if(cmd == this.traceMgrBtn){ //轨迹管理
			this.traceMgrForm.deleteAll();
			try {
				 // 将vec中的数据存至rs5
				 synchronized(vec){ // GPS线程同时追加的点不丢失
				 // Points are moved, not copied: vec is emptied after the store writes, so opening
				 // the manager twice does not duplicate them.
				 for(int j = 0; j < vec.size(); j++){
					 String msglatlng = (String)vec.elementAt(j);
					 rs5.addRecord(msglatlng.getBytes(), 0, msglatlng.getBytes().length);
				 }
				 vec.removeAllElements(); // 清空vec
				 }
				 // Lists every stored point oldest first; the local date here hides the date
				 // field.
				 for(int i = 1;i<= rs5.getNumRecords();i++){
					String msg = new String(rs5.getRecord(i),"UTF-8");
					// 解析
					int dex = msg.indexOf("|");
					String date = msg.substring(0, dex);
					String lnglat = msg.substring(dex + 1, msg.length());
					int dex2 = lnglat.indexOf("|");
					String lng = lnglat.substring(0, dex2);
					String lat = lnglat.substring(dex2 + 1, lnglat.length());
				 // 将轨迹添加至form
				 this.traceMgrForm.append("时间："+date+" 经度："+lng+" 纬度："+lat);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.dis.setCurrent(this.traceMgrForm);
		}else if(cmd == this.traceClrBtn) // 轨迹清除
		{
			// Same delete-and-recreate approach as the message stores; vec is left untouched, so
			// unsaved points return at the next flush.
			this.traceMgrForm.deleteAll();
			try {
				rs5.closeRecordStore();
				RecordStore.deleteRecordStore("RS5");
				rs5 = RecordStore.openRecordStore("RS5", true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.dis.setCurrent(traceMgrForm);
		}

	}
	
	public void close()
	{

			// Reaches only the last thread stored in sendThread; workers started for ex, mark,
			// msg, lu and log are not kept, so this cannot stop them.
			if(sendThread!=null)
				sendThread.close();
	}
	
	/**
	 * Reads a value in DataOutputStream.writeUTF form: a two-byte big-endian length followed by
	 * modified UTF-8. Returns null when the bytes are too short or malformed, because readUTF then
	 * throws an IOException.
	 */
	public static String byte2string(byte[] b,int offset,int len)
	{
		try
		{
		 ByteArrayInputStream bais = new ByteArrayInputStream(b,offset,len);
	     DataInputStream inputstream = new DataInputStream(bais);
	     return inputstream.readUTF();
		}
		catch(IOException e)
		{
			return null;
		}
	}
	
	// 写入文件
	private void write(String path, byte[] b) {
		// Runs on its own thread. It opens path, makes sure the file exists and is empty, writes
		// all bytes, then reports success or failure in an alert.
		FileConnection fc = null;
		OutputStream os = null;
		String result = "位置数据导出已完成";

		try {
			fc = (FileConnection) Connector.open(path);

			if(!fc.exists()) {
				
				fc.create();
			}
			else {
				// Truncating to zero stops a shorter export from leaving the tail of a longer
				// earlier file.
				fc.truncate(0);
			}
			os = fc.openOutputStream();
			os.write(b);
			os.close();

			// Nulling after a normal close tells the finally block not to close again; after an
			// exception they are still set, and finally closes them.
			os = null;
			fc.close();

			fc = null;
		}

		catch (IOException e) {
			e.printStackTrace();
			result = "位置数据导出失败";
		}

		catch (SecurityException e) {
			// Raised when the platform denies access to the file; it is reported the same way as
			// an I/O failure.
			e.printStackTrace();
			result = "位置数据导出失败";
		}

		finally {
			// Close errors here are only printed, so an earlier failure message is not replaced.
			if (os != null) {
				try {
					os.close();
				}

				catch (IOException e) {
					e.printStackTrace();
				}

				os = null;
			}

			if (fc != null) {
				try {
					fc.close();
				}

				catch (IOException e) {
					e.printStackTrace();
				}

				fc = null;
			}
		}
		// The alert is shown in both cases and then returns to homeForm; setCurrent is called from
		// this worker thread.
		Alert a = new Alert(null, result, null, null);
		this.dis.setCurrent(a, homeForm);
	}
}
