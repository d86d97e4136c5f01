package com.evrozo.client;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import syncserver.SyncServer;

/**
 * Runs the MIDlet headless in MicroEmulator inside the test's JVM (one MIDlet a JVM), with
 * record stores and file roots under a fresh home folder, and drives its screens as a user
 * would: reads the current screen and fires its commands.
 */
final class Phone {

	static File home;

	static File jadFile;

	/** The stand-in sync server of stubs/, when started through startWithServer. */
	static SyncServer server;

	private Phone() {
	}

	/** Makes a fresh home with the given file roots; call before start. */
	static File newHome(String[] roots) throws Exception {
		// createTempFile reserves a unique name; deleting it frees the path for the home folder.
		// With no roots, the folder is not created here.
		home = File.createTempFile("phone", "");
		home.delete();
		for (int i = 0; i < roots.length; i++) {
			new File(home, ".microemulator/filesystem/" + roots[i]).mkdirs();
		}
		// Set before the emulator starts, so its record stores and file roots land in this home; a
		// later newHome counts only for the next start.
		System.setProperty("user.home", home.getPath());
		return home;
	}

	/** Starts the MIDlet with the JAD's lines plus the given extra lines. */
	static void start(String serverUrl, String[] extraJadLines) throws Exception {
		if (home == null) {
			newHome(new String[] {"root1"});
		}
		StringBuffer jad = new StringBuffer();
		jad.append(new String(java.nio.file.Files.readAllBytes(new File("src/main/jad/SyncAgent.jad").toPath()), "UTF-8")
				.replaceAll("(?m)^Server-URL:.*$", "Server-URL: " + serverUrl));
		for (int i = 0; i < extraJadLines.length; i++) {
			// Extra lines follow the JAD's text, which must end with a newline for the first one
			// to stand on its own line.
			jad.append(extraJadLines[i]).append('\n');
		}
		jadFile = new File(home, "SyncAgent.jad");
		FileOutputStream out = new FileOutputStream(jadFile);
		out.write(jad.toString().getBytes("UTF-8"));
		out.close();
		// File record stores keep the MIDlet's data in the home, where a runAgain child finds it.
		Headless.main(new String[] {"--rms", "file", "--propertiesjad", jadFile.getPath(),
				"com.evrozo.client.SyncAgent"});
	}

	/** Starts the stand-in sync server on a free port, then the MIDlet against it. */
	static SyncServer startWithServer(String[] extraJadLines) throws Exception {
		server = new SyncServer();
		// Port 0 lets the system pick a free port; getUrl gives the real one.
		server.start(0);
		start(server.getUrl(), extraJadLines);
		return server;
	}

	/**
	 * Starts the MIDlet once more, in a child JVM with the same home, record stores and JAD, and
	 * returns the text of the first screen that holds the given part.
	 */
	static String runAgain(String part, long millis) throws Exception {
		// A child JVM, as one JVM runs one MIDlet; it gets the same class path and home.
		Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.awt.headless=true", "-Duser.home=" + home.getPath(),
				"-cp", System.getProperty("java.class.path"), Phone.class.getName(),
				jadFile.getPath(), part, Long.toString(millis)).redirectErrorStream(true).start();
		java.io.BufferedReader out = new java.io.BufferedReader(new java.io.InputStreamReader(child.getInputStream(), "UTF-8"));
		String screen = null;
		// Reads the output to its end, which also keeps the child from blocking on a full pipe;
		// the last SCREEN line wins.
		for (String line = out.readLine(); line != null; line = out.readLine()) {
			if (line.startsWith("SCREEN:")) {
				screen = line.substring(7).replace('|', '\n');
			}
		}
		child.waitFor();
		if (screen == null) {
			throw new AssertionError("the second start showed no screen with \"" + part + "\"");
		}
		return screen;
	}

	/** The child JVM of runAgain: JAD path, the text to wait for, the time to wait. */
	public static void main(String[] args) throws Exception {
		home = new File(System.getProperty("user.home"));
		Headless.main(new String[] {"--rms", "file", "--propertiesjad", args[0], "com.evrozo.client.SyncAgent"});
		try {
			// Newlines become '|' so the screen fits one output line; a '|' in the screen's own
			// text comes back as a newline.
			System.out.println("SCREEN:" + text(waitFor(args[1], Long.parseLong(args[2]))).replace('\n', '|'));
		} finally {
			// Exits even when waitFor fails; then no SCREEN line is printed and runAgain reports
			// it.
			System.exit(0);
		}
	}

	static Displayable current() {
		// while the MIDlet exits and the launcher starts there may be no display for a moment
		DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
		return access == null ? null : access.getCurrent();
	}

	/** Text of a screen: title, alert text, list entries, form items. */
	static String text(Displayable d) {
		StringBuffer buf = new StringBuffer();
		// No screen reads as empty, so waitFor keeps polling.
		if (d == null) {
			return "";
		}
		if (d.getTitle() != null) {
			buf.append(d.getTitle()).append('\n');
		}
		if (d.getTicker() != null) {
			buf.append(d.getTicker().getString()).append('\n');
		}
		if (d instanceof Alert && ((Alert) d).getString() != null) {
			buf.append(((Alert) d).getString()).append('\n');
		}
		if (d instanceof List) {
			List list = (List) d;
			for (int i = 0; i < list.size(); i++) {
				buf.append(list.getString(i)).append('\n');
			}
		}
		if (d instanceof Form) {
			Form form = (Form) d;
			for (int i = 0; i < form.size(); i++) {
				if (form.get(i).getLabel() != null) {
					buf.append(form.get(i).getLabel()).append(' ');
				}
				if (form.get(i) instanceof StringItem) {
					buf.append(((StringItem) form.get(i)).getText());
				} else if (form.get(i) instanceof TextField) {
					buf.append(((TextField) form.get(i)).getString());
				}
				buf.append('\n');
			}
		}
		return buf.toString();
	}

	/** Waits until the current screen's text holds the given part; returns that screen. */
	static Displayable waitFor(String part, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			Displayable d = current();
			if (text(d).indexOf(part) >= 0) {
				return d;
			}
			// The screen is checked once more after the deadline before failing; polling is every
			// 100 ms.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no screen with \"" + part + "\"; current: " + text(d));
			}
			Thread.sleep(100L);
		}
	}

	static Command command(Displayable d, String label) throws Exception {
		// getCommands is not public on the emulator's Displayable, so it is reached by reflection.
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		Vector commands = (Vector) getCommands.invoke(d);
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			if (label.equals(c.getLabel())) {
				return c;
			}
		}
		// Browser.fire retries on this "no command" wording, so it must stay.
		throw new AssertionError("no command " + label + " on " + text(d));
	}

	/** Fires the command with this label on the current screen, as a key press would. */
	static void fire(String label) throws Exception {
		Displayable d = current();
		// Runs on the calling thread, unlike Browser.fire, which goes through the event thread.
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command(d, label), d);
	}

	/** Picks the entry of the current list that holds the given text. */
	static void choose(String entry) throws Exception {
		List list = (List) current();
		for (int i = 0; i < list.size(); i++) {
			// The first entry containing the text is picked, not only one starting with it.
			if (list.getString(i).indexOf(entry) >= 0) {
				list.setSelectedIndex(i, true);
				java.lang.reflect.Field select = List.class.getDeclaredField("selCommand");
				select.setAccessible(true); // the list's own select command (setSelectCommand), if any
				Command c = (Command) select.get(list);
				MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c != null ? c : List.SELECT_COMMAND, list);
				return;
			}
		}
		throw new AssertionError("no entry " + entry + " in " + text(list));
	}
}
