package com.evrozo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import syncserver.SyncServer;

/**
 * Job 1: the start identifies the device, retrieves the settings and shows the main menu; a wrong
 * challenge hash is refused; a start answer with its headers in its body; a start that gets no key.
 */
public class IdentifyTest {

	@Test
	public void startIdentifiesThenShowsTheMainMenuAndASecondStartReusesTheKey() throws Exception {
		// Bounds the identify retries, which the keyless start at the end must get through within
		// 20 s.
		Phone.startWithServer(new String[] {"Max-Identify-Device-Retries: 1"});
		long end = System.currentTimeMillis() + 10000L; // the host shows a new screen on its event thread
		while (!(Phone.current() instanceof Canvas) && System.currentTimeMillis() < end) {
			Thread.sleep(20L);
		}
		assertTrue(Phone.current() instanceof Canvas); // the splash, before the identification
		// While the splash shows, no device is registered yet.
		assertTrue(Phone.server.devices().isEmpty());
		String menu = Phone.text(Phone.waitFor("Backup", 30000L));
		assertTrue(menu, menu.indexOf("Last sync: never") >= 0);
		assertEquals(1, Phone.server.devices().size());
		String ukey = Phone.server.devices().get(0);
		assertTrue(Phone.server.commands().contains("RetrieveSettings/Settings"));

		// The child JVM shares the home and record stores, so it uses the stored key and
		// IdentifyDevice stays at one.
		String again = Phone.runAgain("Backup", 30000L);
		assertTrue(again, again.indexOf("Sync calendar") >= 0);
		assertEquals(1, Collections.frequency(Phone.server.commands(), "IdentifyDevice"));

		// The start answer carries its headers in its body: the dialog of the next answer shows.
		Phone.server.setHeadersInBody(true);
		Phone.server.queueDialog(null, "CompleteNegotiation", new SyncServer.Dialog("31", "Notice", "Welcome back")
				.yes("OK", "Continue", null).toXml());
		Phone.choose("Sync");
		Phone.waitFor("Welcome back", 30000L);
		Phone.fire("OK");
		Phone.waitFor("Sync completed", 60000L);
		Phone.waitFor("Last sync", 30000L);
		Phone.server.setHeadersInBody(false);

		// A key changed on the server side makes the client's challenge hash wrong: refused.
		Phone.server.registerDevice(ukey, "00000000000000000000");
		Browser.menu("Sync"); // once the sync before has ended
		Phone.waitFor("Authentication failed", 30000L);
		// The refusal leaves no session open.
		assertFalse(Phone.server.hasOpenSession(ukey));

		// A start with no stored key where no answer brings one: after the retries it says so.
		Phone.waitFor("Last sync", 30000L);
		// jadFile still names the JAD in the old home; only the record stores and file roots start
		// empty.
		Phone.newHome(new String[] {"root1"}); // no record stores, the same JAD
		Phone.server.withholdKey(true);
		Phone.runAgain("Could not get the security key", 20000L);
	}
}
