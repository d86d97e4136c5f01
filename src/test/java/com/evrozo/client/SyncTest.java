package com.evrozo.client;

import static com.evrozo.client.PimLists.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Job 2: Sync from the main menu sends the phone's items and puts the server's into its lists. */
public class SyncTest {

	@Test
	public void syncGoesBothWaysAndLogsWhatLandedOnThePhone() throws Exception {
		// "&" and "<2>" check that item text goes both ways unaltered.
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
		// The log counts only server items that landed on the phone. No class name may leak into
		// it.
		assertTrue(log, log.indexOf("Contacts: 1 added\nEvents: 1 added\nTo-dos: 1 added") >= 0
				&& log.indexOf("ContactListManager") < 0);
		// The main screen shows the last sync date as dd-MM-yyyy.
		String today = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
		assertTrue(Phone.text(Phone.current()).indexOf("Last sync: " + today) >= 0);
		String[] types = { "Contacts", "Events", "Todo" };
		String[] texts = { "Ann Smith & Co", "Dentist <2>", "Call Bob" };
		String[] fromServer = { "Ann Green", "Meeting", "Buy milk" };
		for (int i = 0; i < 3; i++) {
			// Lists 1 to 3 are taken in the order of types.
			String phone = items(i + 1, null);
			assertTrue(phone, phone.indexOf(fromServer[i]) >= 0);
			// Two phone items plus one from the server: three on each side, each with a UID on the
			// phone and "held" on the server.
			assertEquals(phone, 3, count(phone, "UID:"));
			String server = server(types[i]);
			assertEquals(server, 3, count(server, "held "));
			assertTrue(server, server.indexOf(texts[i]) >= 0);
		}

		// A server error at the start of a sync is shown, and the sync goes no further
		int port = Phone.server.getPort();
		Phone.server.stop();
		final List<String> requests = new Vector<String>();
		// Same port, so the phone's sync URL now reaches this server.
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		failing.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				if (ex.getRequestURI().getPath().startsWith("/sync")) {
					requests.add(ex.getRequestURI().toString());
				}
				// -1: the 503 has no body.
				ex.sendResponseHeaders(503, -1);
				ex.close();
			}
		});
		failing.start();
		Browser.menu("Sync");
		Phone.waitFor("Server error: 503", 30000L);
		Phone.waitFor("Last sync", 30000L);
		// Once the error is shown and the main screen is back, no further request may arrive
		// within 3 s.
		int sent = requests.size();
		Thread.sleep(3000L);
		assertEquals(requests.toString(), sent, requests.size());
		failing.stop(0);
	}
}
