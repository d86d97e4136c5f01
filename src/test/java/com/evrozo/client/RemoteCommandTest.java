package com.evrozo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.pim.PIM;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import syncserver.SyncServer;

/** Job 13: signed command lines sent by text message run their action; one MIDlet run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RemoteCommandTest {

	/**
	 * Shared by the tests, which run in name order against one MIDlet run.
	 */
	static SyncServer server;

	static String ukey;

	@BeforeClass
	public static void start() throws Exception {
		server = Phone.startWithServer(new String[0]);
		Phone.waitFor("Backup", 30000L);
		// The device the start registered; the signed command lines are made for it.
		ukey = server.devices().get(0);
	}

	static int count(String command) {
		int n = 0;
		List<String> all = server.commands();
		for (int i = 0; i < all.size(); i++) {
			n += all.get(i).equals(command) ? 1 : 0;
		}
		return n;
	}

	/**
	 * Polls for up to 600 x 100 ms = 60 s. The assertion also fails when the count went past n.
	 */
	static void await(String command, int n) throws InterruptedException {
		for (int i = 0; i < 600 && count(command) < n; i++) {
			Thread.sleep(100L);
		}
		assertEquals(server.commands().toString(), n, count(command));
	}

	@Test
	public void a_wrongSignatureIsRefusedAndRunsNothing() throws Exception {
		// A refused command must start no negotiation, so the count before is kept.
		int negotiations = count("StartNegotiation");
		server.sendText("Backup " + SyncServer.sign("Backup", "not the key"));
		Phone.waitFor("signature is not valid", 30000L);
		// Gives a wrongly accepted command time to show up as a StartNegotiation.
		Thread.sleep(2000L);
		assertEquals(negotiations, count("StartNegotiation"));
	}

	@Test
	public void ab_anEmptySignatureIsRefusedToo() throws Exception {
		int negotiations = count("StartNegotiation");
		// The signature after the command is empty. No message is waited for, so a fixed pause is
		// used.
		server.sendText("Backup  ");
		Thread.sleep(5000L);
		assertEquals(negotiations, count("StartNegotiation"));
	}

	@Test
	public void b_aCommandArrivingDuringASyncWaitsForIt() throws Exception {
		server.sendText(server.commandLine(ukey, "Sync", null, null));
		// Waits until the sync has begun, so the backup text arrives during it.
		await("StartNegotiation", count("StartNegotiation") + 1);
		server.sendText(server.commandLine(ukey, "Backup", "Manual", "Contacts"));
		await("Backup/Contacts", 1);
		List<String> all = server.commands();
		int sync = all.lastIndexOf("Sync/Contacts");
		int backup = all.lastIndexOf("StartNegotiation");
		// The sync's last request comes before the backup's negotiation, with SessionCompleted in
		// between.
		assertTrue(all.toString(), sync < backup && all.subList(sync, backup).contains("SessionCompleted"));
		Phone.waitFor("Sync calendar", 30000L);
	}

	@Test
	public void c_signedCommandsRunTheirActionAndWipeoutExits() throws Exception {
		server.addItem(null, "Contacts", "BEGIN:VCARD\nVERSION:2.1\nN:Roe;Rita\nEND:VCARD");
		server.addItem(null, "Todo", "BEGIN:VTODO\nSUMMARY:Call Rita\nEND:VTODO");
		server.sendText(server.commandLine(ukey, "SyncCalendar", null, null));
		Phone.waitFor("Calendar sync completed", 60000L);
		// SyncCalendar gives the to-do a phone id but leaves the contact untouched.
		assertNotNull(server.items(ukey, "Todo").get(0).luid);
		assertNull(server.items(ukey, "Contacts").get(0).luid);

		server.sendText(server.commandLine(ukey, "StoreSettings", null, null));
		await("StoreSettings/Settings", 1);
		assertFalse(server.settingsOf(ukey).isEmpty());

		server.sendText(server.commandLine(ukey, "LastCommand", null, null));
		// LastCommand repeats StoreSettings, so a second one must arrive.
		await("StoreSettings/Settings", 2);

		server.sendText(server.commandLine(ukey, "Wipeout", null, null));
		// Wipeout empties the lists and exits to MicroEmulator's Launcher.
		Phone.waitFor("Launcher", 60000L);
		assertFalse(PIM.getInstance().openPIMList(PIM.TODO_LIST, PIM.READ_ONLY).items().hasMoreElements());
		assertFalse(PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY).items().hasMoreElements());
	}
}
