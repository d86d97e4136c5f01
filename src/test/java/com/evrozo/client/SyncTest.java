package com.evrozo.client;

import static com.evrozo.client.PimLists.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/** Job 2: Sync from the main menu sends the phone's items and puts the server's into its lists. */
public class SyncTest {

	@Test
	public void syncGoesBothWaysAndLogsWhatLandedOnThePhone() throws Exception {
		add(CONTACTS, card("Smith & Co", "+15550101"));
		add(CONTACTS, card("Brown", "+15550102"));
		add(EVENTS, cal(EVENTS, "Dentist <2>"));
		add(EVENTS, cal(EVENTS, "Lunch"));
		add(TODOS, cal(TODOS, "Call Bob"));
		add(TODOS, cal(TODOS, "Pay rent"));
		Phone.startWithServer(new String[0]);
		Phone.server.addItem(null, "Contacts", card("Green", "+15550103"));
		Phone.server.addItem(null, "Events", cal(EVENTS, "Meeting"));
		Phone.server.addItem(null, "Todo", cal(TODOS, "Buy milk"));

		String log = run("Sync", "Sync completed");
		assertTrue(log, log.indexOf("Contacts: 1 added\nEvents: 1 added\nTo-dos: 1 added") >= 0
				&& log.indexOf("ContactListManager") < 0);
		String today = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
		assertTrue(Phone.text(Phone.current()).indexOf("Last sync: " + today) >= 0);
		String[] types = { "Contacts", "Events", "Todo" };
		String[] texts = { "Ann Smith & Co", "Dentist <2>", "Call Bob" };
		String[] fromServer = { "Ann Green", "Meeting", "Buy milk" };
		for (int i = 0; i < 3; i++) {
			String phone = items(i + 1, null);
			assertTrue(phone, phone.indexOf(fromServer[i]) >= 0);
			assertEquals(phone, 3, count(phone, "UID:"));
			String server = server(types[i]);
			assertEquals(server, 3, count(server, "held "));
			assertTrue(server, server.indexOf(texts[i]) >= 0);
		}
	}
}
