package cn.lantaria.monitor;

import static cn.lantaria.monitor.MonitorMidletTest.await;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.net.Socket;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** GpsServer in MicroEmulator headless; this test plays two GPS terminals. */
public class GpsServerTest {

	@Test
	public void printsWhatTerminalsSendAndCommandsThemAll() throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Captures what the server prints. Auto-flush lets await see each line as it is written.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			Headless.main(new String[] { "cn.lantaria.monitor.GpsServer" });
			await("the server's form", () -> MonitorMidletTest.labels(MonitorMidletTest.current()).size() == 1);
			Socket[] terminals = new Socket[2];
			for (int i = 0; i < 2; i++) {
				terminals[i] = new Socket("127.0.0.1", 9999);
				Socket t = terminals[i];
				// Waits until the server prints each terminal's local port, so both are accepted
				// before any text is sent.
				await("the connection printed", () -> printed.toString("UTF-8").contains(":" + t.getLocalPort()));
			}
			terminals[1].getOutputStream().write("*HQ,2100508124,V1#".getBytes("UTF-8"));
			// (?s) lets .* cross lines: a "======" line, one line, then the text on its own line.
			await("the text printed", () -> printed.toString("UTF-8").matches("(?s).*======\n.*\n\\*HQ,2100508124,V1#\n.*"));

			Displayable form = MonitorMidletTest.current();
			// The form's first command is taken as its confirm.
			Command sure = (Command) ((java.util.Vector) MonitorMidletTest.commands(form)).get(0);
			MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(sure, form);
			for (Socket t : terminals) {
				t.setSoTimeout(10000);
				// The server answers each terminal with writeUTF. Only the first 23 characters are
				// compared.
				assertEquals("*EX,2100508124, MSG,16,", new DataInputStream(t.getInputStream()).readUTF().substring(0, 23));
			}
		} finally {
			System.setOut(out);
			// Replays the captured output so it still shows in the test log.
			System.out.print(printed.toString("UTF-8"));
		}
	}
}
