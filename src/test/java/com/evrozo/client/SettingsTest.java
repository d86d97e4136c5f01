package com.evrozo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.microemu.app.util.MIDletSystemProperties;

/** Job 9: the first run's setup form (Next), then Settings from the menu: stored, sent, kept over a restart. */
public class SettingsTest {

	@Test
	public void setupThenSettingsAreSentAndKeptOverARestart() throws Exception {
		String[] granted = {"io.Connector.file.read", "io.Connector.file.write", "pim.ContactList.read",
				"pim.ContactList.write", "io.Connector.http"};
		for (int i = 0; i < granted.length; i++) {
			// Set before the start, so the MIDlet has these permissions from its first screen.
			MIDletSystemProperties.setPermission("javax.microedition." + granted[i], 1); // a trusted MIDlet
		}
		Phone.startWithServer(new String[0]);
		Screens.started("Setup");
		Screens.choose("Data to sync", "Images", true);
		Screens.go("Next", "Do you want to sync now?");
		// Next sends the setup's settings; the image folder defaults to /root1/.
		Map settings = Screens.settingsWith(Phone.server, "Sync-Images", "true");
		assertEquals("/root1/", settings.get("Image-Download-Dir"));

		Screens.go("Cancel", "Backup");
		Screens.go("Settings", "Sync automatically");
		Screens.choose("Data to sync", "Calendar", false);
		Screens.choose("Sync automatically", "Weekly", true);
		Phone.fire("OK");
		// Weekly goes out as Sync-Period 7, and Calendar off as Sync-Events false.
		assertEquals("false", Screens.settingsWith(Phone.server, "Sync-Period", "7").get("Sync-Events"));

		String again = Screens.runAgain(new String[] {"=Backup", "Settings", "=Sync automatically"});
		// Entries appear in the order Contacts, Calendar, Images, Videos.
		assertTrue(again, again.indexOf("[x] Contacts\n[ ] Calendar\n[x] Images\n[ ] Videos") >= 0);
		assertTrue(again, again.indexOf("[x] Weekly") >= 0);
	}
}
