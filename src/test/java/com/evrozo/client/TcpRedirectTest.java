package com.evrozo.client;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** YJ-Redirect-TCP with Enable-TCP-Stack: the requests go over a socket and get the same answers. */
public class TcpRedirectTest {

	@Test
	public void afterTheRedirectASyncGoesThroughTheSocket() throws Exception {
		Phone.startWithServer(new String[] {"Enable-TCP-Stack: true"});
		Phone.waitFor("Sync calendar", 30000L);
		Phone.server.addItem(null, "Contacts", "BEGIN:VCARD\nVERSION:2.1\nN:Roe;Rita\nEND:VCARD");
		// Set after the start, so the start went over HTTP and only the Sync uses the socket.
		Phone.server.setRedirectTcp(Phone.server.getUrl() + "/tcp");
		Browser.menu("Sync"); // once the start has ended
		Phone.waitFor("Sync completed", 60000L);
		assertTrue(Phone.server.redirected().toString(), Phone.server.redirected().contains("Sync"));
		// The contact got a phone id, so the answers over the socket were handled like HTTP ones.
		assertNotNull(Phone.server.items("Contacts").get(0).luid);
	}
}
