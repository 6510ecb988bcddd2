/*
 * Stand-in for the dispatch platform's server, which can't be had: it answers 业务通's UDP protocol
 * ("*EX,code,TYPE,...#") on the port given as its first argument, and takes its photo uploads over
 * HTTP on port 89. Accounts come from the file in the second argument (code,password,title,name,department);
 * photos are stored in the folder in the third. Lines typed on standard input push to a phone:
 *   msg <code> <text>        a message (MSG)
 *   profile <code> <text>    a work brief (PROFILE)
 *   continue <code> <secs>   a report interval in seconds (CONTINUE)
 * Run: java -cp target/monitor-stubs.jar platform.DispatchPlatform 7000 stubs/platform/accounts.csv photos
 */
package platform;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

public class DispatchPlatform {
	private final DatagramSocket udp;
	private final Map<String, String[]> accounts = new HashMap<>();
	private final Map<String, SocketAddress> phones = new HashMap<>();

	DispatchPlatform(int port, String accountsFile) throws Exception {
		for (String line : Files.readAllLines(Paths.get(accountsFile), StandardCharsets.UTF_8)) {
			String[] a = line.trim().split(",");
			if (a.length == 5 && !line.startsWith("#")) accounts.put(a[0], a);
		}
		udp = new DatagramSocket(port);
	}

	public static void main(String[] args) throws Exception {
		DispatchPlatform p = new DispatchPlatform(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/platform/accounts.csv");
		p.photos(args.length > 2 ? args[2] : "photos");
		new Thread(p::console).start();
		System.out.println("platform: UDP " + args[0] + ", photos on HTTP 89");
		p.serve();
	}

	private void serve() throws Exception {
		byte[] buf = new byte[2048];
		while (true) {
			DatagramPacket dp = new DatagramPacket(buf, buf.length);
			udp.receive(dp);
			String msg = new String(dp.getData(), 0, dp.getLength(), StandardCharsets.UTF_8).trim();
			if (!msg.startsWith("*EX,") || !msg.endsWith("#")) {
				System.out.println("? " + msg);
				continue;
			}
			String[] f = msg.substring(4, msg.length() - 1).split(",");
			String code = f[0].split("\\|")[0];
			synchronized (phones) {
				phones.put(code, dp.getSocketAddress());
			}
			String type = f.length > 1 ? f[1].trim() : "";
			switch (type) {
			case "LOGIN":
				String[] a = accounts.get(f[2]);
				boolean ok = a != null && f.length > 3 && a[1].equals(f[3]);
				System.out.println(code + " LOGIN " + (ok ? "TRUE" : "FALSE"));
				send(code, "LOGIN," + (ok ? "TRUE" : "FALSE"));
				if (ok) send(code, "USERINFO," + text(a[2] + "," + a[3] + "," + a[4]));
				break;
			case "SIGNIN": case "SIGNOUT": case "MOVE":
				System.out.println(code + " " + type + " lat " + f[4] + " lng " + f[6]);
				send(code, "RECVED," + type);
				break;
			case "MARK": case "MSG": case "BIGMSG":
				String body = new String(Base64.getDecoder().decode(f[f.length - 1]), StandardCharsets.UTF_8);
				System.out.println(code + " " + type + (type.equals("BIGMSG") ? "" : " lat " + f[4] + " lng " + f[6]) + ": " + body);
				send(code, "RECVED," + type);
				break;
			case "LOC":
				System.out.println(code + " LOC lat " + f[4] + " lng " + f[6]);
				send(code, "LOC," + text("北纬" + degrees(f[4]) + " 东经" + degrees(f[6]) + "附近"));
				break;
			default: // REG, LINK
				System.out.println(msg);
			}
		}
	}

	// "3954.253" (度分) -> "39°54.253′"
	private static String degrees(String dm) {
		int dot = dm.indexOf('.') < 0 ? dm.length() : dm.indexOf('.');
		return dot <= 2 ? dm : dm.substring(0, dot - 2) + "°" + dm.substring(dot - 2) + "′";
	}

	private static String text(String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		return b.length + "," + Base64.getEncoder().encodeToString(b);
	}

	private void send(String code, String what) throws Exception {
		SocketAddress to;
		synchronized (phones) {
			to = phones.get(code);
		}
		if (to == null) {
			System.out.println("no phone " + code + " has been heard from");
			return;
		}
		byte[] b = ("*EX," + code + "," + what + "#").getBytes(StandardCharsets.UTF_8);
		udp.send(new DatagramPacket(b, b.length, to));
	}

	private void console() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			for (String line; (line = in.readLine()) != null;) {
				String[] w = line.trim().split(" ", 3);
				if (w.length < 3) {
					System.out.println("msg|profile|continue <code> <text|seconds>");
				} else if (w[0].equals("msg")) {
					send(w[1], "MSG," + text(w[2]));
				} else if (w[0].equals("profile")) {
					send(w[1], "PROFILE," + text(w[2]));
				} else if (w[0].equals("continue")) {
					send(w[1], "CONTINUE," + Integer.parseInt(w[2]) + ",0");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void photos(String folder) throws Exception {
		new File(folder).mkdirs();
		HttpServer http = HttpServer.create(new InetSocketAddress(89), 0);
		http.createContext("/pergps/pos/empPhotoAction_userUploadImg.action", ex -> {
			Map<String, String> q = new HashMap<>();
			for (String kv : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
				String[] p = kv.split("=", 2);
				q.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
			}
			ByteArrayOutputStream photo = new ByteArrayOutputStream();
			InputStream in = ex.getRequestBody();
			for (int n; (n = in.read()) >= 0;) photo.write(n);
			File f = new File(folder, q.get("mobileId") + "_" + q.get("lat") + "_" + q.get("lng") + "_" + System.currentTimeMillis() + ".png");
			try (OutputStream out = new FileOutputStream(f)) {
				photo.writeTo(out);
			}
			System.out.println("photo " + f + " (" + photo.size() + " bytes)");
			byte[] reply = "OK".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		http.start();
	}
}
