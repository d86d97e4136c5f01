package com.evrozo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the start identifies the device, retrieves the settings and shows the main menu. */
public class IdentifyTest {

	@Test
	public void startIdentifiesThenShowsTheMainMenuAndASecondStartReusesTheKey() throws Exception {
		Phone.startWithServer(new String[0]);
		String menu = Phone.text(Phone.waitFor("Backup", 30000L));
		assertTrue(menu, menu.indexOf("Last sync: never") >= 0);
		assertEquals(1, Phone.server.devices().size());
		String ukey = Phone.server.devices().get(0);
		assertTrue(Phone.server.commands().contains("RetrieveSettings/Settings"));

		String again = Phone.runAgain("Backup", 30000L);
		assertTrue(again, again.indexOf("Sync calendar") >= 0);
		assertEquals(1, Phone.server.devices().size());
		assertEquals(ukey, Phone.server.lastDevice());
	}
}
