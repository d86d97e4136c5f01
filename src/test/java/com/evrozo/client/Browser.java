package com.evrozo.client;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;

/** Reads and drives the file browser (a Canvas) as a user would: its rows, keys and commands. */
final class Browser {

	private Browser() {
	}

	/** Writes a phone file of the given size under the first root; returns it. */
	static File phoneFile(String path, int size) throws Exception {
		File f = new File(Phone.home, ".microemulator/filesystem/root1/" + path);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			data[i] = (byte) (i * 7 + path.length());
		}
		out.write(data);
		out.close();
		return f;
	}

	/**
	 * Picks a main menu entry as a user would: highlights the first that starts with entry and selects it once the MIDlet is not
	 * busy (a busy MIDlet ignores the menu).
	 */
	static void menu(final String entry) throws Exception {
		Phone.waitFor("Last sync", 60000L);
		final javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) Phone.waitFor(entry, 30000L);
		final Object midlet = MIDletBridge.getCurrentMIDlet();
		final boolean[] picked = new boolean[1];
		for (long end = System.currentTimeMillis() + 30000L; !picked[0]; Thread.sleep(100L)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the menu stayed busy");
			}
			serially(new Callable() {
				public Object call() throws Exception {
					if (!((Boolean) field(midlet, "busyFlag")).booleanValue()) {
						for (int i = list.size() - 1; i >= 0; i--) {
							if (list.getString(i).startsWith(entry)) {
								list.setSelectedIndex(i, true);
							}
						}
						Field select = javax.microedition.lcdui.List.class.getDeclaredField("selCommand");
						select.setAccessible(true);
						MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((javax.microedition.lcdui.Command) select.get(list), list);
						picked[0] = true;
					}
					return null;
				}
			});
		}
	}

	/**
	 * Fires a command of the current screen on the event thread, as a key press would (the
	 * browser changes its commands while it paints there); waits until it has run.
	 */
	static void fire(final String label) throws Exception {
		serially(new Callable() {
			public Object call() throws Exception {
				Phone.fire(label);
				return null;
			}
		});
	}

	/** Runs the task on the event thread and waits for it. */
	static void serially(final Callable task) throws Exception {
		final Throwable[] failure = new Throwable[1];
		final boolean[] done = new boolean[1];
		javax.microedition.lcdui.Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
			public void run() {
				try {
					task.call();
				} catch (Throwable e) {
					failure[0] = e;
				}
				synchronized (done) {
					done[0] = true;
					done.notifyAll();
				}
			}
		});
		synchronized (done) {
			for (long end = System.currentTimeMillis() + 30000L; !done[0] && System.currentTimeMillis() < end;) {
				done.wait(100L);
			}
		}
		if (failure[0] != null) {
			throw new AssertionError(failure[0]);
		}
	}

	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The row titles of the browser on screen, one a line. */
	static String rows() throws Exception {
		StringBuffer buf = new StringBuffer();
		Displayable d = Phone.current();
		if (d instanceof Canvas) {
			Vector entries = (Vector) field(d, "entries");
			for (int i = 0; i < entries.size(); i++) {
				buf.append(field(entries.elementAt(i), "hint")).append('\n');
			}
		}
		return buf.toString();
	}

	/** Waits until the browser is loaded and lists a row holding the given text. */
	static String waitRows(String part, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			Displayable d = Phone.current();
			String rows = rows();
			if (d instanceof Canvas && !((Boolean) field(d, "loading")).booleanValue() && rows.indexOf(part) >= 0) {
				return rows;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no row " + part + "; screen: " + Phone.text(d) + (d instanceof Canvas ? field(d, "statusText") : "") + rows);
			}
			Thread.sleep(100L);
		}
	}

	/** Waits for the row holding entry, highlights and opens it, and waits for a row holding part. */
	static String open(String entry, String part) throws Exception {
		waitRows(entry, 30000L);
		moveTo(entry);
		fire("Open");
		return waitRows(part, 30000L);
	}

	/** The labels of the current screen's commands, each on a line of its own. */
	static String commands() throws Exception {
		java.lang.reflect.Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		Vector commands = (Vector) getCommands.invoke(Phone.current());
		StringBuffer buf = new StringBuffer("\n");
		for (int i = 0; i < commands.size(); i++) {
			buf.append(((javax.microedition.lcdui.Command) commands.elementAt(i)).getLabel()).append('\n');
		}
		return buf.toString();
	}

	/** Moves the highlight to the row holding the given text, by the down and up keys. */
	static void moveTo(String part) throws Exception {
		Displayable d = Phone.current();
		Vector entries = (Vector) field(d, "entries");
		int target = -1;
		for (int i = 0; i < entries.size() && target < 0; i++) {
			if (((String) field(entries.elementAt(i), "hint")).indexOf(part) >= 0) {
				target = i;
			}
		}
		if (target < 0) {
			throw new AssertionError("no row " + part + " in " + rows());
		}
		Canvas c = (Canvas) d;
		for (int at = ((Integer) field(d, "selectedIndex")).intValue(); at != target;) {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(c.getKeyCode(at < target ? Canvas.DOWN : Canvas.UP));
			for (int i = 0; i < 100 && ((Integer) field(d, "selectedIndex")).intValue() == at; i++) {
				Thread.sleep(20L);
			}
			at = ((Integer) field(d, "selectedIndex")).intValue();
		}
	}
}
