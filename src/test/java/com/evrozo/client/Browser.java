package com.evrozo.client;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;

/** Drives the main menu and the file browser (a Canvas) as a user would, on the event thread. */
final class Browser {

	private Browser() {
	}

	/** Writes a phone file of the given size under root1. */
	static File phoneFile(String path, int size) throws Exception {
		File f = new File(Phone.home, ".microemulator/filesystem/root1/" + path);
		f.getParentFile().mkdirs();
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			// Bytes depend on the index and the path's length, so equal sizes under other names
			// differ; for "a/b", byte 2 is 2*7+3 = 17.
			data[i] = (byte) (i * 7 + path.length());
		}
		return Files.write(f.toPath(), data).toFile();
	}

	/**
	 * Only fields declared by the object's own class are found, not inherited ones.
	 */
	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Fires a command by label (none: ""), else selects a main menu entry unless busy (then false). */
	private static boolean serially(final String label, final String entry) throws Exception {
		// Null until the task has run; then TRUE, FALSE or the Throwable it caught.
		final Object[] result = new Object[1];
		// Runs on the event thread, so the command or selection does not interleave with the
		// MIDlet's own event handling and painting.
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
			public void run() {
				Object r = Boolean.TRUE;
				try {
					if (label != null) {
						if (label.length() > 0) {
							Phone.fire(label);
						}
					} else if (((Boolean) field(MIDletBridge.getCurrentMIDlet(), "busyFlag")).booleanValue()) {
						r = Boolean.FALSE;
					} else {
						List list = (List) Phone.current();
						// Walks from the last row up, so the last selection made is the lowest
						// matching index: the first entry starting with entry wins.
						for (int i = list.size() - 1; i >= 0; i--) {
							if (list.getString(i).startsWith(entry)) {
								list.setSelectedIndex(i, true);
							}
						}
						MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) field(list, "selCommand"), list);
					}
				} catch (Throwable e) {
					r = e;
				}
				synchronized (result) {
					result[0] = r;
					result.notifyAll();
				}
			}
		});
		synchronized (result) {
			// At most 300 waits of 100 ms, about 30 s; notifyAll ends a wait early.
			for (int i = 0; result[0] == null && i < 300; i++) {
				result.wait(100L);
			}
		}
		// Null here means the event thread did not run the task within the 30 s.
		if (result[0] == null || result[0] instanceof Throwable) {
			throw new AssertionError(result[0]);
		}
		return result[0] == Boolean.TRUE;
	}

	/** Fires a command of the current screen once it is there (the browser adds some as it paints). */
	static void fire(String label) throws Exception {
		for (int i = 0;; i++) {
			try {
				serially(label, null);
				return;
			} catch (AssertionError e) {
				// Only the "no command" failure is retried, about 52 times 100 ms; the message is
				// the wrapped Throwable's text, which keeps Phone.command's wording.
				if (i > 50 || String.valueOf(e.getMessage()).indexOf("no command " + label) < 0) {
					throw e;
				}
				Thread.sleep(100L);
			}
		}
	}

	/** Selects the first main menu entry starting with entry, once the MIDlet is not busy. */
	static void menu(String entry) throws Exception {
		Phone.waitFor("Last sync", 60000L);
		for (int i = 0; !serially(null, entry); i++) {
			if (i > 300) {
				throw new AssertionError("the menu stayed busy");
			}
			Thread.sleep(100L);
		}
	}

	/** Waits until the browser has loaded rows, one holding part; returns them, one a line. */
	static String waitRows(String part) throws Exception {
		for (long end = System.currentTimeMillis() + 30000L;; Thread.sleep(100L)) {
			Displayable d = Phone.current();
			StringBuffer rows = new StringBuffer();
			// Loading is read again after the rows are copied, so rows from a listing that was
			// replaced mid-read are not returned.
			if (d instanceof Canvas && !((Boolean) field(d, "loading")).booleanValue()) {
				Vector entries = (Vector) field(d, "entries");
				synchronized (entries) {
					for (int i = 0; i < entries.size(); i++) {
						rows.append(field(entries.elementAt(i), "title")).append('\n');
					}
				}
				if (rows.indexOf(part) >= 0 && !((Boolean) field(d, "loading")).booleanValue()) {
					return rows.toString();
				}
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no row " + part + " on " + Phone.text(d) + rows);
			}
		}
	}

	/** Opens the row holding entry and waits for a row holding part. */
	static String open(String entry, String part) throws Exception {
		moveTo(entry);
		fire("Open");
		return waitRows(part);
	}

	/** Moves the highlight to the row holding part with the down and up keys. */
	static void moveTo(String part) throws Exception {
		String[] rows = waitRows(part).split("\n");
		int target = rows.length - 1;
		while (rows[target].indexOf(part) < 0) {
			target--;
		}
		Canvas c = (Canvas) Phone.current();
		for (int at = ((Integer) field(c, "selectedIndex")).intValue(), keys = 0; at != target; keys++) {
			if (keys > 50) {
				throw new AssertionError("the highlight did not move to " + part);
			}
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(c.getKeyCode(at < target ? Canvas.DOWN : Canvas.UP));
			// Up to 2 s (100 × 20 ms) for each key to move the highlight.
			for (int i = 0; i < 100 && ((Integer) field(c, "selectedIndex")).intValue() == at; i++) {
				Thread.sleep(20L);
			}
			at = ((Integer) field(c, "selectedIndex")).intValue();
		}
		// An empty label does nothing on the event thread; the call returns once the key presses
		// queued before it are handled.
		serially("", null);
	}
}
