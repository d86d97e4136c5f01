package com.evrozo.client;

import static com.evrozo.client.PimLists.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import syncserver.SyncServer;

/**
 * The rules Sync rests on: lists larger than a chunk go and come in parts, a malformed vCard is
 * logged and skipped, an unchanged item is not sent again, a deletion on either side reaches the
 * other.
 */
public class PimRulesTest {

	@Test
	public void chunksMalformedItemsUnchangedItemsAndDeletions() throws Exception {
		add(CONTACTS, card("Brown", "+15550102"));
		add(CONTACTS, card("Smith", "+15550101"));
		add(EVENTS, cal(EVENTS, "Lunch"));
		add(TODOS, cal(TODOS, "Pay rent"));
		add(TODOS, cal(TODOS, "Call Bob"));
		// one item a chunk from the phone, 2048 bytes a chunk from the server, posts in 600-byte packets
		Phone.startWithServer(new String[] { "Pim-Chunk-Size: 2048", "Pim-Input-Chunk-Size: 2048", "Packet-Size: 600" });
		// Server10 to Server23: 14 contacts, enough to fill more than one 2048-byte chunk from the
		// server.
		for (int i = 10; i < 24; i++) {
			Phone.server.addItem(null, "Contacts", card("Server" + i, "+155502" + i));
		}
		// This card has no END:VCARD, so it is the malformed item that is logged and skipped.
		Phone.server.addItem(null, "Contacts", "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Broken\r\n");
		run("Sync", "Sync completed");
		// At one item a chunk, the phone's two contacts take two Sync requests.
		assertEquals(2, Collections.frequency(Phone.server.commands(), "Sync/Contacts"));
		// The server's contacts exceed one chunk, so the rest are fetched with GetChunk.
		assertTrue(Phone.server.commands().contains("GetChunk/Contacts"));
		assertEquals(16, count(items(CONTACTS, null), "BEGIN:VCARD"));
		Phone.fire("View log");
		Phone.waitFor("Could not read contact", 10000L);
		Phone.fire("OK");

		Phone.server.updateItem(null, guid("Contacts", "Brown"), card("Brown", "+15559999"));
		Phone.server.deleteItem(null, guid("Events", "Lunch"));
		items(TODOS, "Pay rent");
		add(CONTACTS, card("Longname" + new String(new char[300]).replace('\0', 'x'), "+15550105")); // sent in packets
		add(CONTACTS, card("Newman", "+15550104")); // sent whole, next on the same connection
		String log = run("Sync", "Sync completed");
		// Only what landed on the phone is logged: Brown updated and Lunch deleted.
		assertTrue(log, log.indexOf("Contacts: 1 updated\nEvents: 1 deleted") >= 0);
		String contacts = items(CONTACTS, null);
		// Brown's old number must be gone: the update replaced the contact rather than adding one.
		assertTrue(contacts, contacts.indexOf("+15559999") >= 0 && contacts.indexOf("+15550102") < 0);
		assertEquals("", items(EVENTS, null));
		assertTrue(server("Todo").indexOf("Call Bob") >= 0 && server("Todo").indexOf("Pay rent") < 0);
		// "held" marks an item the phone sent, here the contact sent after the one that went in
		// packets.
		assertTrue(server("Contacts").indexOf("held BEGIN:VCARD\r\nVERSION:2.1\r\nN:Newman") >= 0);
		// the phone's copy of an item would carry its UID: those the server gave it did not come back
		for (SyncServer.Item item : Phone.server.items("Contacts")) {
			assertTrue(item.text, item.text.indexOf("Server") < 0 || item.text.indexOf("UID:") < 0);
		}
	}
}
