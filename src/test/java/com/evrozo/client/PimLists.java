package com.evrozo.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;
import javax.microedition.pim.ToDo;
import javax.microedition.pim.ToDoList;

import syncserver.SyncServer;

/** The phone's contacts, events and to-dos as the MIDlet sees them, and a menu run of a PIM job. */
final class PimLists {

	static final int CONTACTS = PIM.CONTACT_LIST, EVENTS = PIM.EVENT_LIST, TODOS = PIM.TODO_LIST;

	private PimLists() {
	}

	static String card(String name, String tel) {
		// name is the family name; the given name is always Ann.
		return "BEGIN:VCARD\r\nVERSION:2.1\r\nN:" + name + ";Ann;;;\r\nFN:Ann " + name + "\r\nTEL;CELL:" + tel + "\r\nEND:VCARD\r\n";
	}

	/** An event of tomorrow (inside the sync window), or a to-do. */
	static String cal(int type, String summary) {
		// The pattern puts 12:00 and 'Z' as literal text after the date, so it is tomorrow's date
		// in the default time zone, marked as UTC.
		String day = new SimpleDateFormat("yyyyMMdd'T'120000'Z'").format(new Date(System.currentTimeMillis() + 86400000L));
		// To-dos carry no dates.
		String body = type == TODOS ? "BEGIN:VTODO\r\nSUMMARY:" + summary + "\r\nEND:VTODO"
				: "BEGIN:VEVENT\r\nSUMMARY:" + summary + "\r\nDTSTART:" + day + "\r\nDTEND:" + day + "\r\nEND:VEVENT";
		return "BEGIN:VCALENDAR\r\nVERSION:1.0\r\n" + body + "\r\nEND:VCALENDAR\r\n";
	}

	/**
	 * Puts an item into the phone's list, as the phone's own address book or calendar would; the
	 * phone gets its fresh home first, as the lists are kept there.
	 */
	static void add(int type, String text) throws Exception {
		if (Phone.home == null) {
			Phone.newHome(new String[] {"root1"});
		}
		// Only the first item parsed from text is used.
		PIMItem item = PIM.getInstance().fromSerialFormat(new ByteArrayInputStream(text.getBytes("UTF-8")), "UTF-8")[0];
		// Importing makes a new item of the list; the casts to PIMItem give the three branches one
		// type for commit().
		PIMList list = PIM.getInstance().openPIMList(type, PIM.READ_WRITE);
		(type == CONTACTS ? ((ContactList) list).importContact((Contact) item) : type == EVENTS
				? (PIMItem) ((EventList) list).importEvent((Event) item) : ((ToDoList) list).importToDo((ToDo) item)).commit();
		list.close();
	}

	/** The texts of the list's items, one after the other; with remove set, drops those holding it. */
	static String items(int type, String remove) throws Exception {
		// Opened read-write because items may be removed.
		PIMList list = PIM.getInstance().openPIMList(type, PIM.READ_WRITE);
		StringBuffer all = new StringBuffer();
		for (Enumeration e = list.items(); e.hasMoreElements();) {
			PIMItem item = (PIMItem) e.nextElement();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Items come back in the type's first supported format, so texts compare in that form,
			// not as given to add.
			PIM.getInstance().toSerialFormat(item, out, "UTF-8", PIM.getInstance().supportedSerialFormats(type)[0]);
			String text = out.toString("UTF-8");
			if (remove == null || text.indexOf(remove) < 0) {
				all.append(text);
			} else if (type == CONTACTS) {
				((ContactList) list).removeContact((Contact) item);
			} else if (type == EVENTS) {
				((EventList) list).removeEvent((Event) item);
			} else {
				((ToDoList) list).removeToDo((ToDo) item);
			}
		}
		list.close();
		return all.toString();
	}

	/** The server's texts of one type (deleted ones left out), each after "held" once the phone has it. */
	static String server(String type) {
		StringBuffer all = new StringBuffer();
		// Deleted items are skipped; a set luid means the phone holds the item.
		for (SyncServer.Item item : Phone.server.items(type)) {
			if (!item.deleted) {
				all.append(item.luid != null ? "held " : "").append(item.text);
			}
		}
		return all.toString();
	}

	/**
	 * The first item whose text holds part, deleted ones included.
	 */
	static long guid(String type, String part) {
		for (SyncServer.Item item : Phone.server.items(type)) {
			if (item.text.indexOf(part) >= 0) {
				return item.guid;
			}
		}
		throw new AssertionError("no " + part + " on the server");
	}

	static int count(String text, String part) {
		int n = 0;
		// Searching on from i + 1 counts overlapping matches: "aaa" holds "aa" twice.
		for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
			n++;
		}
		return n;
	}

	/** Picks the main menu entry, again while the menu stays (the start may still be busy). */
	static void pick(String entry) throws Exception {
		Phone.waitFor("Last sync", 60000L);
		long end = System.currentTimeMillis() + 30000L;
		// Chooses again every 500 ms while a List is still current, for up to 30 s; after that it
		// returns without failing.
		do {
			Phone.choose(entry);
			Thread.sleep(500L);
		} while (Phone.current() instanceof javax.microedition.lcdui.List && System.currentTimeMillis() < end);
	}

	/** Runs a job from the main menu and returns the text of the log screen after it. */
	static String run(String entry, String done) throws Exception {
		pick(entry);
		return finish(done);
	}

	/** Waits for the end of the job and the main menu, then reads the log screen. */
	static String finish(String done) throws Exception {
		// done is matched twice: on the job's end screen, then on the report.
		Phone.waitFor(done, 120000L);
		Phone.waitFor("Last sync", 30000L);
		Phone.fire("View report");
		String log = Phone.text(Phone.waitFor(done, 10000L));
		Phone.fire("OK");
		Phone.waitFor("Last sync", 10000L);
		return log;
	}
}
