package com.evrozo.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

import org.microemu.app.Headless;

import syncserver.SyncServer;

/** The settings screens as a user sees and changes them; a restart that walks screens. */
final class Screens {

	private Screens() {
	}

	/** A screen's text with its choice groups' entries, chosen ones marked [x]. */
	static String text(Displayable d) {
		StringBuffer buf = new StringBuffer(Phone.text(d));
		for (int i = 0; d instanceof Form && i < ((Form) d).size(); i++) {
			if (((Form) d).get(i) instanceof ChoiceGroup) {
				ChoiceGroup g = (ChoiceGroup) ((Form) d).get(i);
				for (int j = 0; j < g.size(); j++) {
					buf.append(g.isSelected(j) ? "[x] " : "[ ] ").append(g.getString(j)).append('\n');
				}
			}
		}
		return buf.toString();
	}

	/** The current form's item whose label starts with the text. */
	static Item item(String label) {
		Form form = (Form) Phone.current();
		for (int i = 0; i < form.size(); i++) {
			if (form.get(i).getLabel() != null && form.get(i).getLabel().startsWith(label)) {
				return form.get(i);
			}
		}
		throw new AssertionError("no item " + label + " on " + text(form));
	}

	/** Sets an entry of a choice group on or off. */
	static void choose(String group, String entry, boolean on) {
		ChoiceGroup g = (ChoiceGroup) item(group);
		for (int j = 0; j < g.size(); j++) {
			if (g.getString(j).equals(entry)) {
				// In an exclusive group, turning one entry on turns the others off.
				g.setSelectedIndex(j, on);
				return;
			}
		}
		throw new AssertionError("no entry " + entry + " in " + group);
	}

	static void type(String field, String value) {
		((TextField) item(field)).setString(value);
	}

	/** Fires an item command of the item, as its key would. */
	static void fireItem(String label, String command) throws Exception {
		Item item = item(label);
		// Copied so that adding the default command does not change the item's own list. The
		// fields are private in MicroEmulator's Item and read by name, so those names must match
		// it.
		Vector all = new Vector((Vector) field(item, "commands"));
		all.addElement(field(item, "defaultCommand"));
		for (int i = 0; i < all.size(); i++) {
			Command c = (Command) all.elementAt(i);
			// The default command can be null when none is set.
			if (c != null && command.equals(c.getLabel())) {
				((ItemCommandListener) field(item, "commandListener")).commandAction(c, item);
				return;
			}
		}
		throw new AssertionError("no command " + command + " on " + label);
	}

	private static Object field(Item item, String name) throws Exception {
		// getDeclaredField finds only fields declared on Item itself, not on its subclasses.
		Field f = Item.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(item);
	}

	/** Waits for the first screen and for the end of the start's session on the server. */
	static void started(String part) throws InterruptedException {
		Phone.waitFor(part, 30000L);
		long end = System.currentTimeMillis() + 30000L;
		List<String> commands;
		// An empty list means no session has started yet. The wait ends only once SessionCompleted
		// is the latest command, within 30 s.
		while ((commands = Phone.server.commands()).isEmpty() || !commands.get(commands.size() - 1).equals("SessionCompleted")) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no end of session: " + commands);
			}
			Thread.sleep(100L);
		}
	}

	/** Fires the command and waits for the screen that holds the text. */
	static String go(String command, String part) throws Exception {
		Phone.fire(command);
		return text(Phone.waitFor(part, 30000L));
	}

	/** Waits until the server holds the setting of the last device; returns all it holds. */
	static Map settingsWith(SyncServer server, String name, String value) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000L;
		Map settings;
		// settingsOf is null until the device has stored any settings.
		while ((settings = server.settingsOf(server.lastDevice())) == null || !value.equals(settings.get(name))) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(name + "=" + value + " not in " + settings);
			}
			Thread.sleep(100L);
		}
		return settings;
	}

	/** Waits until the folder browser highlights the path (what its OK picks). */
	static void waitHighlighted(String path) throws Exception {
		long end = System.currentTimeMillis() + 30000L;
		Object canvas = Phone.current();
		while (!path.equals(canvas.getClass().getMethod("getCurrentPath").invoke(canvas))) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the browser does not highlight " + path);
			}
			Thread.sleep(100L);
		}
	}

	/**
	 * Starts the MIDlet again in a child JVM with the same home and JAD, walks the steps ("=text"
	 * waits for a screen, anything else fires that command) and returns the screens waited for.
	 */
	static String runAgain(String[] steps) throws Exception {
		// Same java, classpath and user.home, so the child reads the same record stores and file
		// system.
		List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.awt.headless=true", "-Duser.home=" + Phone.home.getPath(), "-cp", System.getProperty("java.class.path"),
				Screens.class.getName(), Phone.jadFile.getPath()));
		command.addAll(Arrays.asList(steps));
		// stderr is merged into stdout and read to the end, so the child cannot block on a full
		// pipe.
		Process child = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(child.getInputStream(), "UTF-8"));
		StringBuffer screens = new StringBuffer();
		for (String line = out.readLine(); line != null; line = out.readLine()) {
			if (line.startsWith("SCREEN:")) {
				// Drops "SCREEN:" (7 chars) and turns '|' back into the newlines that main
				// replaced to keep each screen on one line.
				screens.append(line.substring(7).replace('|', '\n'));
			}
		}
		child.waitFor();
		// DONE is printed only after every step, so its absence means a wait failed or the child
		// died.
		if (screens.indexOf("DONE") < 0) {
			throw new AssertionError("second start stopped: " + screens);
		}
		return screens.toString();
	}

	/** The child JVM of runAgain. */
	public static void main(String[] args) throws Exception {
		Phone.home = new File(System.getProperty("user.home"));
		// With --rms file, record stores live under the home and survive into the next start.
		Headless.main(new String[] {"--rms", "file", "--propertiesjad", args[0], "com.evrozo.client.SyncAgent"});
		try {
			for (int i = 1; i < args.length; i++) {
				if (args[i].startsWith("=")) {
					System.out.println("SCREEN:" + text(Phone.waitFor(args[i].substring(1), 60000L)).replace('\n', '|'));
				} else {
					Phone.fire(args[i]);
				}
			}
			System.out.println("SCREEN:DONE");
		} finally {
			// Exits even when a step throws, so the child ends and runAgain's read loop reaches
			// end of stream.
			System.exit(0);
		}
	}
}
