package com.evrozo.client;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Settings changed on the server are retrieved by the next connection, replace the phone's and are kept. */
public class RetrieveSettingsTest {

	@Test
	public void serverSettingsReplaceThePhonesAtTheNextConnection() throws Exception {
		Phone.startWithServer(new String[0]);
		Screens.started("Backup");
		Screens.go("Settings", "Sync automatically");
		Screens.choose("Data to sync", "Contacts", false);
		Screens.choose("Data to sync", "Calendar", false);
		Phone.fire("OK");
		String ukey = Phone.server.lastDevice();
		// The phone's settings must be on the server before they are changed there.
		Screens.settingsWith(Phone.server, "Sync-Contacts", "false");
		Phone.waitFor("Restore", 30000L);

		// Shown on the phone as Monthly; Sync-Direction-Other false shows as Backup only.
		Phone.server.setSetting(ukey, "Sync-Period", "28");
		Phone.server.setSetting(ukey, "Sync-Direction-Other", "false");
		Browser.menu("Backup");
		Phone.waitFor("Backup completed", 30000L);
		// A second start reads what the first one stored, so this checks that the settings were
		// kept.
		String again = Screens.runAgain(new String[] {"=Backup", "Settings", "=Sync automatically", "Sync direction", "=Other files"});
		assertTrue(again, again.indexOf("[ ] Contacts\n[ ] Calendar") >= 0 && again.indexOf("[x] Monthly") >= 0);
		assertTrue(again, again.indexOf("Audio  Both ways\nOther files  Backup only") >= 0);
	}
}
