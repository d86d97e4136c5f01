package com.evrozo.client;

import static com.evrozo.client.PimLists.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 4 and 5: Backup puts every item on the server; Restore puts them back on an emptied
 * phone; after that, Sync with an empty address book asks first and restores the contacts.
 */
public class BackupRestoreTest {

	@Test
	public void backupThenRestoreOnAnEmptiedPhone() throws Exception {
		add(CONTACTS, card("Smith", "+15550101"));
		add(CONTACTS, card("Brown", "+15550102"));
		add(EVENTS, cal(EVENTS, "Dentist"));
		add(EVENTS, cal(EVENTS, "Lunch"));
		add(TODOS, cal(TODOS, "Call Bob"));
		add(TODOS, cal(TODOS, "Pay rent"));
		Browser.phoneFile("Docs/notes.txt", 100);
		Phone.startWithServer(new String[] {"Extensions-Other: txt"});
		run("Backup", "Backup completed");
		String[] types = { "Contacts", "Events", "Todo" };
		String[] names = { "Brown", "Lunch", "Pay rent" };
		// The loop relies on lists 1 to 3 following the order of types and names.
		for (int i = 0; i < 3; i++) {
			String server = server(types[i]);
			// Each type has exactly two items on the server, whichever was added last.
			assertEquals(server, 2, count(server, "held "));
			assertTrue(server, server.indexOf(names[i]) >= 0);
			items(i + 1, "BEGIN:");
		}
		// other files alone, backup only: taken from the next connection on, sent by the Sync below
		Phone.server.setSetting(Phone.server.lastDevice(), "Sync-Other", "true");
		Phone.server.setSetting(Phone.server.lastDevice(), "Sync-Direction-Other", "false");

		String log = run("Restore", "Restore completed");
		// The restore log lists the three types in this exact order and wording.
		assertTrue(log, log.indexOf("Contacts: 2 added\nEvents: 2 added\nTo-dos: 2 added") >= 0);
		for (int i = 0; i < 3; i++) {
			String phone = items(i + 1, null);
			assertTrue(phone, count(phone, "UID:") == 2 && phone.indexOf(names[i]) >= 0);
		}

		// The contacts are emptied again so Sync finds an empty address book and asks before
		// restoring.
		items(CONTACTS, "BEGIN:");
		pick("Sync");
		Phone.waitFor("The address book is empty", 60000L);
		Phone.fire("OK");
		finish("Sync completed");
		String contacts = items(CONTACTS, null);
		assertTrue(contacts, contacts.indexOf("Smith") >= 0 && contacts.indexOf("Brown") >= 0);
		// notes.txt reaches the server only through this Sync, because of the settings taken
		// before Restore.
		assertEquals("notes.txt", Phone.server.files().get(0).name);
	}
}
