package com.evrozo.client;

import static com.evrozo.client.PimLists.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Job 3: Sync calendar from the main menu syncs events and to-dos, and leaves the contacts. */
public class SyncCalendarTest {

	@Test
	public void syncCalendarTakesEventsAndToDosOnly() throws Exception {
		add(CONTACTS, card("Brown", "+15550102"));
		add(EVENTS, cal(EVENTS, "Dentist"));
		add(EVENTS, cal(EVENTS, "Lunch"));
		add(TODOS, cal(TODOS, "Call Bob"));
		add(TODOS, cal(TODOS, "Pay rent"));
		// Every ":dddd" becomes ":2030". The event lies in the future, and it is sent only because
		// the forward timeframe is -1.
		add(EVENTS, cal(EVENTS, "Jubilee").replaceAll(":\\d{4}", ":2030"));
		// no upper bound on the window; an event from the server replaces the phone's copy
		Phone.startWithServer(new String[] { "Calendar-Timeframe-Fwd: -1", "Reimport-Events: true",
				"Add-Item-While-Reimport: false" });
		// A contact only a full Sync would fetch; Sync calendar must leave it on the server.
		Phone.server.addItem(null, "Contacts", card("Green", "+15550103"));
		run("Sync", "Sync completed");
		assertTrue(server("Events").indexOf("SUMMARY:Jubilee") >= 0);

		Phone.server.updateItem(null, guid("Events", "Lunch"), cal(EVENTS, "Lunch at noon"));
		Phone.server.addItem(null, "Todo", cal(TODOS, "Buy milk"));
		Phone.server.addItem(null, "Contacts", card("Gray", "+15550104"));
		add(TODOS, cal(TODOS, "Water plants"));
		// Commands before this point belong to the first sync, so the sublist covers only the
		// calendar sync.
		int before = Phone.server.commands().size();
		String log = run("Sync calendar", "Calendar sync completed");
		assertTrue(log, log.indexOf("Events: 1 updated\nTo-dos: 1 added") >= 0 && log.indexOf("Contacts:") < 0);
		List<String> commands = Phone.server.commands().subList(before, Phone.server.commands().size());
		assertTrue(commands.toString(), commands.contains("Sync/Events") && commands.contains("Sync/Todo")
				&& commands.toString().indexOf("Contacts") < 0);
		String events = items(EVENTS, null);
		// Three events: Dentist, Jubilee, and Lunch replaced by "Lunch at noon" rather than added
		// beside it.
		assertTrue(events, events.indexOf("Lunch at noon") >= 0 && count(events, "SUMMARY") == 3);
		// Call Bob, Pay rent, Buy milk and Water plants.
		assertEquals(4, count(items(TODOS, null), "SUMMARY"));
		assertTrue(server("Todo").indexOf("held BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VTODO\r\nSUMMARY:Water plants") >= 0);
		assertTrue(items(CONTACTS, null).indexOf("Gray") < 0);
	}
}
