package com.evrozo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import syncserver.SyncServer;

/** Job 12: Settings, Access point: a new server address and user id are stored and the next connection goes there. */
public class AccessPointTest {

	@Test
	public void nextRequestGoesToTheNewServerWithTheNewUserId() throws Exception {
		SyncServer other = new SyncServer();
		other.start(0);
		Phone.startWithServer(new String[] {"Manual-Authentication: true"});
		Screens.started("Backup");
		Screens.go("Settings", "Sync automatically");
		Screens.go("Access point", "Server address");
		Screens.type("Server address", other.getUrl());
		Screens.type("User ID", "alice");
		Screens.go("OK", "Sync automatically");
		Screens.choose("Data to sync", "Images", true);
		Phone.fire("OK");

		// The new server must hold the Sync-Images choice, which proves the next connection
		// reached it.
		Screens.settingsWith(other, "Sync-Images", "true");
		assertEquals("alice", other.userOf(other.lastDevice()));
		// The old server must never get these settings.
		assertTrue(Phone.server.commands().indexOf("StoreSettings/Settings") < 0);
		// Both values have to survive a fresh run and show together on the Access point screen.
		String again = Screens.runAgain(new String[] {"=Backup", "Settings", "=Sync automatically", "Access point", "=Server address"});
		assertTrue(again, again.indexOf("Server address " + other.getUrl() + "\nUser ID alice") >= 0);
	}
}
