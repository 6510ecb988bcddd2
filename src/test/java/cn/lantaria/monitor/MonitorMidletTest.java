package cn.lantaria.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

/**
 * MonitorMidlet in MicroEmulator headless, driven through its own commands, one test a job in the order a
 * user goes; this test plays the dispatch platform on the loopback address set through 设置. The GPS stand-in
 * gives one fix, src/test/resources/fix.txt: 39.9042 N, 116.125 E (116° 7.5', minutes below ten).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MonitorMidletTest {
	static final String CODE = "13800000001";
	static DatagramSocket platform;
	static SocketAddress phone;
	static final File KML = new File(System.getProperty("user.home"), ".microemulator/filesystem/e:/GPS.kml");

	/**
	 * The tests share one MIDlet and its record stores, so each starts where the one before left
	 * off; NAME_ASCENDING keeps m01 to m16 in that order.
	 */
	@BeforeClass
	public static void start() throws Exception {
		// Creates the e: card folder. m14 renames it away to act as no card.
		KML.getParentFile().mkdirs();
		// Only BindException moves on to the next port; any other failure ends the setup.
		for (int port = 7000; platform == null; port++) // 端口 takes four digits
			try {
				platform = new DatagramSocket(port, InetAddress.getLoopbackAddress());
			} catch (java.net.BindException e) {
				// taken
			}
		// A silent phone makes recv fail after 10 s instead of hanging.
		platform.setSoTimeout(10000);
		// The FileSystem implementation lets the MIDlet write e:/GPS.kml under KML's folder.
		Headless.main(new String[] { "--impl", "org.microemu.cldc.file.FileSystem", "cn.lantaria.monitor.MonitorMidlet" });
	}

	@Test
	public void m01_firstStartShowsWelcomeAndReadsGps() throws Exception {
		await("welcome", () -> current().getClass().getSimpleName().equals("WelcomeCanvas"));
		assertEquals("[退出, 设置]", labels(current()).toString());
		// RS3 holds String.valueOf of the fix: record 1 is the latitude, record 2 the longitude.
		await("fix in RS3", () -> count("RS3") == 2 && record("RS3", 1).equals("39.9042") && record("RS3", 2).equals("116.125"));
		String fix = (String) ((Vector) midletField("vec")).elementAt(0);
		assertTrue(fix, fix.startsWith(FormatDate.formatDate(new Date())) && fix.endsWith("|116.125|39.9042"));
	}

	@Test
	public void m02_settingsSaveAndOpenTheLink() throws Exception {
		press("设置");
		type(0, "127.0.0.1");
		type(1, String.valueOf(platform.getLocalPort()));
		type(2, "1");
		press("确定");
		assertEquals("设置成功", dismiss());
		// Before login, RS1 record 1 is "0". Records 2 to 4 hold the address, port and interval as
		// typed.
		assertEquals("0|127.0.0.1|" + platform.getLocalPort() + "|1",
				record("RS1", 1) + "|" + record("RS1", 2) + "|" + record("RS1", 3) + "|" + record("RS1", 4));
		await("login form", () -> labels(current()).contains("登录"));
	}

	@Test
	public void m03a_wrongPasswordStaysOnLogin() throws Exception {
		type(0, CODE);
		type(1, "bad");
		press("登录");
		assertEquals("*EX," + CODE + ",LOGIN," + CODE + ",bad#", recv("LOGIN"));
		reply("LOGIN,FALSE");
		assertEquals("手机编号或密码错误", dismiss());
		assertEquals("0", record("RS1", 1));
	}

	@Test
	public void m03b_loginWithANewCodeClearsOldDataAndRegisters() throws Exception {
		byte[] old = "old".getBytes();
		// Seeds RS2 so the test can see that a login with a new code empties it.
		RecordStore.openRecordStore("RS2", true).addRecord(old, 0, old.length);
		await("login form", () -> labels(current()).contains("登录"));
		type(1, "123456");
		press("登录");
		assertEquals("*EX," + CODE + ",LOGIN," + CODE + ",123456#", recv("LOGIN"));
		reply("LOGIN,TRUE");
		// Degrees become degrees and minutes: 39.9042° is 39° 54.252', so 3954.252; 116.125° is
		// 116° 7.5', so 11607.5, with the minutes zero-padded to two digits.
		assertEquals("*EX," + CODE + ",REG,NAME,PASS,3954.252,11607.5#", recv("REG"));
		assertEquals("*EX," + CODE + "|123456,LINK#", recv("LINK"));
		await("home", () -> labels(current()).contains("员工签到"));
		assertEquals(CODE + "|123456", record("RS1", 1));
		assertEquals(0, count("RS2"));
		String clock = item(0);
		// The clock text changes, which shows a timer is updating the form.
		await("the clock ticks", () -> !clock.equals(item(0)) && item(0).startsWith("时间:" + FormatDate.formatDate(new Date())));
	}

	@Test
	public void m04_userInfoAndWorkBrief() throws Exception {
		// USERINFO's fields in order are the title, the staff name and the department.
		reply("USERINFO," + text("业务通,张伟,销售部"));
		await("user info", () -> item(1).equals("员工:张伟\n") && item(2).equals("部门:销售部\n"));
		assertEquals("业务通", current().getTitle());
		reply("PROFILE," + text("拜访三家客户"));
		await("brief", () -> item(4).equals("工作简报:拜访三家客户"));
		assertEquals("拜访三家客户", record("RS1", 6));
	}

	@Test
	public void m05_signInStartsReports() throws Exception {
		press("员工签到");
		// Signing in sends SIGNIN and then a MOVE at once. Only SIGNIN needs a reply to change the
		// state.
		assertEquals("*EX," + CODE + ",SIGNIN,053651,A,3954.252,N,11607.5,E,0.00,000,180510,FBFFFFFF#", recv("SIGNIN"));
		assertEquals("*EX," + CODE + ",MOVE,053651,A,3954.252,N,11607.5,E,0.00,000,180510,FBFFFFFF#", recv("MOVE"));
		reply("RECVED,SIGNIN");
		await("signed in", () -> item(3).equals("状态:已签到\n"));
		// RS1 record 5 keeps the day of sign-in.
		assertEquals(FormatDate.formatDate(new Date()), record("RS1", 5));
		assertTrue(labels(current()).contains("终止") && !labels(current()).contains("员工签到"));
	}

	@Test
	public void m06a_stopAndStartReports() throws Exception {
		press("终止");
		assertTrue(labels(current()).contains("启动") && !labels(current()).contains("终止"));
		press("启动");
		recv("MOVE");
		reply("RECVED,MOVE");
		await("reporting", () -> labels(current()).contains("终止"));
		assertEquals(60000L, reportPeriod());
	}

	@Test
	public void m06b_continueSetsTheIntervalWithinOneToTenMinutes() throws Exception {
		// Each CONTINUE triggers an immediate MOVE. RS1 record 4 becomes seconds / 60 with no
		// limit, while the period is clamped to 1 to 10 minutes: 30 s stores "0" but gives 60000
		// ms, and 1200 s stores "20" but gives 600000 ms.
		reply("CONTINUE,120,0");
		recv("MOVE");
		assertEquals("2", record("RS1", 4));
		assertEquals(120000L, reportPeriod());
		reply("CONTINUE,30,0");
		recv("MOVE");
		assertEquals("0", record("RS1", 4));
		assertEquals(60000L, reportPeriod());
		reply("CONTINUE,1200,0");
		recv("MOVE");
		assertEquals("20", record("RS1", 4));
		assertEquals(600000L, reportPeriod());
		reply("RECVED,MOVE");
	}

	@Test
	public void m06c_settingsAgainKeepTheDayAndAFailedStartIsShown() throws Exception {
		press("终止");
		press("设置");
		type(2, ""); // 回报间隔 left empty
		// Keeps the old link so the test can see that saving settings opens a new one.
		Object link = field(MIDletBridge.getCurrentMIDlet(), "udp");
		press("确定");
		assertEquals("设置成功", dismiss());
		await("the link opened again", () -> field(MIDletBridge.getCurrentMIDlet(), "udp") != link);
		press("登录");
		recv("LOGIN");
		reply("LOGIN,TRUE");
		await("home", () -> labels(current()).contains("启动"));
		// A login with the same code keeps the day and the brief, unlike m03b's new code.
		assertEquals(FormatDate.formatDate(new Date()) + "|拜访三家客户", record("RS1", 5) + "|" + record("RS1", 6));
		press("启动");
		// The first start after new settings shows a failure, yet a CONTINUE from the platform
		// still restarts reports.
		assertEquals("连接失败,请检查连接地址是否正确", dismiss());
		reply("CONTINUE,60,0");
		recv("MOVE");
		reply("RECVED,MOVE");
		assertEquals(60000L, reportPeriod());
	}

	@Test
	public void m07_signOutStopsReports() throws Exception {
		await("home", () -> labels(current()).contains("员工签退"));
		press("员工签退");
		assertTrue(recv("SIGNOUT").contains(",SIGNOUT,053651,A,3954.252,N,11607.5,E,"));
		reply("RECVED,SIGNOUT");
		assertEquals("签退成功", dismiss());
		// Right after sign-out the item has no trailing newline. After a restart, m16 shows it
		// with one.
		assertEquals("状态:已签退", record("RS1", 7));
		await("home", () -> item(3).equals("状态:已签退"));
		assertTrue(!labels(current()).contains("启动") && !labels(current()).contains("终止"));
	}

	@Test
	public void m08_addAMark() throws Exception {
		press("增加标注");
		type(0, "客户A");
		type(1, "二楼");
		press("添加标注");
		String mark = recv("MARK");
		// The mark's text joins the two fields with "|".
		assertTrue(mark, mark.contains(",MARK,053651,A,3954.252,N,11607.5,E,") && mark.endsWith(",FBFFFFFF," + text("客户A|二楼") + "#"));
		reply("RECVED,MARK");
		// alertText rather than dismiss: the alert stays up so 继续添加 can be pressed.
		assertEquals("添加标注成功", alertText());
		press("继续添加");
		await("mark form", () -> labels(current()).contains("添加标注"));
		press("返回");
	}

	@Test
	public void m09_sendMessagesListedNewestFirst() throws Exception {
		press("发送信息");
		for (String m : new String[] { "第一条", "第二条" }) {
			await("message form", () -> current() instanceof Form && labels(current()).contains("发送"));
			type(0, m);
			press("发送");
			String msg = recv("MSG");
			assertTrue(msg, msg.endsWith(",FBFFFFFF," + text(m) + "#"));
			reply("RECVED,MSG");
			await("message form", () -> labels(current()).contains("发送"));
		}
		assertEquals(2, count("RS4"));
		press("返回");
		press("发送信息");
		// Item 0 precedes the sent messages, and the newest is at index 1.
		await("the sent list", () -> current().getTitle().equals("发送信息") && ((Form) current()).size() == 3);
		Form f = (Form) current();
		assertTrue(((StringItem) f.get(1)).getText().contains("第二条") && ((StringItem) f.get(2)).getText().contains("第一条"));
		press("清除信息");
		assertEquals(0, count("RS4"));
		press("返回");
	}

	@Test
	public void m10a_receiveMessagesCountedAndListedNewestFirst() throws Exception {
		reply("MSG," + text("明天开会"));
		reply("MSG," + text("带上合同"));
		await("unread count", () -> current().getTitle().equals("有2条新消息未读"));
		// RS2 record 1 is the first message received, stored between newlines.
		assertTrue(record("RS2", 1).endsWith("\n明天开会\n"));
		press("接收信息");
		// Unlike the sent list, this list has no leading item.
		await("the received list", () -> current().getTitle().equals("接收信息") && ((Form) current()).size() == 2);
		Form f = (Form) current();
		assertTrue(((StringItem) f.get(0)).getText().contains("带上合同") && ((StringItem) f.get(1)).getText().contains("明天开会"));
		press("清除信息");
		assertEquals(0, count("RS2"));
		press("返回");
		await("home, its title back", () -> current().getTitle().equals("业务通") && labels(current()).contains("关于"));
	}

	@Test
	public void m10b_aReplyOfNoKnownWordIsIgnored() throws Exception {
		Displayable before = current();
		// A following MSG shows that the unknown reply left the listener running and the screen
		// unchanged.
		reply("HELLO,1");
		reply("MSG," + text("还在听"));
		await("next message", () -> count("RS2") == 1);
		assertEquals(before, current());
		press("接收信息");
		press("清除信息");
		press("返回");
	}

	@Test
	public void m11_currentPosition() throws Exception {
		press("当前位置");
		assertTrue(recv("LOC").contains(",LOC,053651,A,3954.252,N,11607.5,E,"));
		reply("LOC," + text("北京市东城区"));
		await("position form", () -> current().getTitle().equals("当前位置"));
		// The latitude shows three decimals: 39.9042 appears as 39.904, while the longitude
		// appears in full.
		assertEquals("经度:116.125\n|纬度:39.904\n|位置:北京市东城区", item(1) + "|" + item(2) + "|" + item(3));
		press("返回");
	}

	@Test
	public void m12_sendALog() throws Exception {
		press("发送日志");
		await("the log box", () -> current() instanceof TextBox);
		((TextBox) current()).setString("今日工作完成");
		press("发送");
		// BIGMSG carries no position, unlike MSG and MARK.
		assertEquals("*EX," + CODE + ",BIGMSG," + text("今日工作完成") + "#", recv("BIGMSG"));
		reply("RECVED,BIGMSG");
		assertEquals("发送日志成功", dismiss());
	}

	@Test
	public void m13_takeAndUploadAPhoto() throws Exception {
		String[] got = new String[2];
		int[] shots = { 0 };
		// Port 89 is where the MIDlet posts photos. Binding a port below 1024 may need privileges.
		HttpServer http = HttpServer.create(new InetSocketAddress(89), 0);
		http.createContext("/pergps/pos/empPhotoAction_userUploadImg.action", ex -> {
			byte[] body = new byte[8];
			ex.getRequestBody().read(body);
			got[0] = ex.getRequestURI().getQuery();
			// Bytes 1 to 3 of every PNG file read "PNG".
			got[1] = new String(body, 1, 3);
			ex.sendResponseHeaders(200, shots[0]++ == 0 ? 2 : 0); // the second answer comes without its length
			ex.getResponseBody().write("OK".getBytes());
			ex.close();
		});
		http.start();
		await("home", () -> labels(current()).contains("拍照"));
		press("拍照");
		await("viewfinder", () -> current().getClass().getSimpleName().equals("CatchScreen"));
		press("拍照");
		await("photo sent", () -> current() instanceof Alert && "照片已发送".equals(((Alert) current()).getString()));
		assertEquals("mobileId=" + CODE + "&lat=39.9042&lng=116.125|PNG", got[0] + "|" + got[1]);
		press("继续拍照");
		press("拍照");
		await("photo sent again", () -> shots[0] == 2 && current() instanceof Alert && "照片已发送".equals(((Alert) current()).getString()));
		// With the server gone, the next upload must fail and return to the viewfinder.
		http.stop(0);
		press("继续拍照");
		press("拍照");
		assertEquals("照片发送失败", dismiss());
		await("viewfinder", () -> current().getClass().getSimpleName().equals("CatchScreen"));
		press("返回");
		await("home", () -> labels(current()).contains("员工签退") || labels(current()).contains("拍照"));
	}

	@Test
	public void m14_trackListedExportedAndCleared() throws Exception {
		press("轨迹管理");
		await("the track", () -> current().getTitle().equals("轨迹管理") && ((Form) current()).size() > 0);
		Form f = (Form) current();
		// Opening the track list moves vec's entries into RS5 and empties vec.
		assertTrue(count("RS5") >= 1 && ((Vector) midletField("vec")).isEmpty());
		String first = ((StringItem) f.get(0)).getText();
		// This list uses full-width colons, unlike the rest of the app.
		assertTrue(first, first.startsWith("时间：" + FormatDate.formatDate(new Date())) && first.endsWith(" 经度：116.125 纬度：39.9042"));
		File card = KML.getParentFile(), away = new File(card.getPath() + ".away");
		assertTrue(card.renameTo(away)); // no card
		press("导出轨迹");
		assertEquals("位置数据导出失败", dismiss());
		assertTrue(away.renameTo(card));
		// A failed export leaves the track screen, so it is opened again.
		press("轨迹管理");
		press("导出轨迹");
		assertEquals("位置数据导出已完成", dismiss());
		String kml = new String(Files.readAllBytes(KML.toPath()), "UTF-8");
		// KML lists coordinates as longitude,latitude,altitude.
		assertTrue(kml, kml.contains("<coordinates>        116.125,39.9042,0 ") && kml.endsWith("</kml>"));
		await("home", () -> labels(current()).contains("轨迹管理"));
		press("轨迹管理");
		press("清除轨迹");
		assertEquals(0, count("RS5"));
		press("返回");
	}

	@Test
	public void m15_aboutAndExit() throws Exception {
		Object midlet = MIDletBridge.getCurrentMIDlet();
		press("关于");
		await("the 声明 alert", () -> "声明".equals(current().getTitle()));
		press("返回");
		await("home", () -> labels(current()).contains("退出"));
		press("退出");
		press("取消");
		await("home", () -> labels(current()).contains("退出"));
		press("退出");
		press("确定");
		await("the MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}

	@Test
	public void m16_startWithSavedSettingsReloadsTheDay() throws Exception {
		// An empty port makes the link fail at start, which gives the alert below.
		RecordStore.openRecordStore("RS1", false).setRecord(3, new byte[0], 0, 0); // 端口 saved empty
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		assertEquals("连接失败,请检查连接地址是否正确", dismiss());
		await("login form", () -> labels(current()).contains("登录"));
		Form login = (Form) current();
		assertEquals(CODE + "|123456", ((TextField) login.get(0)).getString() + "|" + ((TextField) login.get(1)).getString());
		press("设置");
		await("the settings", () -> current().getTitle().equals("定位设置"));
		type(0, "127.0.0.1");
		type(1, String.valueOf(platform.getLocalPort()));
		type(2, "1");
		press("确定");
		assertEquals("设置成功", dismiss());
		await("the link opened", () -> field(MIDletBridge.getCurrentMIDlet(), "udp") != null);
		press("登录");
		recv("LOGIN");
		reply("LOGIN,TRUE");
		await("home", () -> labels(current()).contains("员工签到") || labels(current()).contains("拍照"));
		// The status and brief are reloaded from RS1 records 7 and 6.
		assertEquals("状态:已签退\n|拜访三家客户", item(3) + "|" + item(4));
		assertTrue(!labels(current()).contains("员工签退") && !labels(current()).contains("启动"));
	}

	// ---- the user's side
	static Displayable current() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
	}

	/**
	 * MIDP gives no public list of a Displayable's commands, so the emulator's getCommands is
	 * called through reflection.
	 */
	static Vector<?> commands(Displayable d) throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return (Vector<?>) m.invoke(d);
	}

	static List<String> labels(Displayable d) throws Exception {
		List<String> l = new java.util.ArrayList<String>();
		for (Object c : commands(d)) l.add(((Command) c).getLabel());
		return l;
	}

	/**
	 * Waits for the label to appear, then fires the command as a user would. A label that never
	 * appears times out in await.
	 */
	static void press(String label) throws Exception {
		await("command " + label, () -> labels(current()).contains(label));
		Displayable d = current();
		for (Object c : commands(d))
			if (((Command) c).getLabel().equals(label)) {
				MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) c, d);
				return;
			}
	}

	static void type(int index, String s) throws Exception {
		// A screen that is not yet a Form throws inside await and only counts as not ready.
		await("a text field", () -> ((Form) current()).get(index) instanceof TextField);
		((TextField) ((Form) current()).get(index)).setString(s);
	}

	static String item(int index) {
		return ((StringItem) ((Form) current()).get(index)).getText();
	}

	static String alertText() throws Exception {
		// Skips the progress alerts that appear before the platform's answer.
		await("alert", () -> current() instanceof Alert && !((Alert) current()).getString().matches("数据已发送.*|照片正在发送中.*|文件路径.*"));
		return ((Alert) current()).getString();
	}

	/** Reads the alert on the screen and dismisses it, as MicroEmulator keeps an alert until the user does. */
	static String dismiss() throws Exception {
		String text = alertText();
		// An alert's first command is taken as its dismiss.
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) commands(current()).get(0), current());
		return text;
	}

	static void await(String what, Callable<Boolean> done) throws Exception {
		// Polls every 20 ms for up to 10 s. Exceptions count as not done.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			try {
				if (done.call()) return;
			} catch (Exception e) {
				// not yet
			}
		}
		throw new AssertionError("timed out waiting for " + what + "; current: " + current());
	}

	static String record(String store, int id) throws Exception {
		// With false, a store that does not exist throws instead of being created.
		return new String(RecordStore.openRecordStore(store, false).getRecord(id), "UTF-8");
	}

	static int count(String store) throws Exception {
		return RecordStore.openRecordStore(store, false).getNumRecords();
	}

	static Object midletField(String name) throws Exception {
		Field f = MIDletBridge.getCurrentMIDlet().getClass().getDeclaredField(name);
		f.setAccessible(true);
		// get(null) works only for a static field.
		return f.get(null);
	}

	static Object field(Object o, String name) throws Exception {
		// Walks up the class chain, since the field may be declared in a superclass.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// the superclass has it
			}
		throw new NoSuchFieldException(name);
	}

	/** The period of the report timer's task, as MicroEmulator's MIDletTimer keeps it. */
	static long reportPeriod() throws Exception {
		List<?> tasks = (List<?>) field(midletField("timers"), "tasks");
		// Waits until exactly one task is left, so the period read is the rescheduled one.
		await("the report task scheduled again", () -> tasks.size() == 1);
		return (Long) field(tasks.get(0), "period");
	}

	// ---- the platform's side
	static String recv(String type) throws Exception {
		// Drops packets of other types. A receive that times out throws before the loop's end is
		// reached.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
			DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
			platform.receive(p);
			String s = new String(p.getData(), 0, p.getLength(), "UTF-8");
			// Later replies go to the last sender's address.
			phone = p.getSocketAddress();
			// The type matches whether it sits mid-packet or last before '#'.
			if (s.contains("," + type + ",") || s.contains("," + type + "#")) return s;
		}
		throw new AssertionError("no " + type);
	}

	static void reply(String what) throws Exception {
		Thread.sleep(300); // the network's delay: the phone's "数据已发送" alert comes first
		byte[] b = ("*EX," + CODE + "," + what + "#").getBytes("UTF-8");
		platform.send(new DatagramPacket(b, b.length, phone));
	}

	static String b64(String s) throws Exception {
		return Base64.getEncoder().encodeToString(s.getBytes("UTF-8"));
	}

	static String text(String s) throws Exception {
		// Gives the UTF-8 byte count, then the Base64 text. For example, "二楼" is 2 characters but
		// 6 bytes, so it becomes "6,5LqM5qW8".
		return s.getBytes("UTF-8").length + "," + b64(s);
	}
}
