package com.evrozo.client;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 16: a preloaded client with no user id shows the terms first; Decline exits. */
public class TermsDeclineTest {

	@Test
	public void declineExitsWithoutContactingTheServer() throws Exception {
		Phone.startWithServer(new String[] {"Preloaded-Client: true"});
		Phone.waitFor("Terms and conditions", 30000L);
		Phone.fire("Decline");
		Phone.waitFor("Launcher", 10000L); // MicroEmulator's own list once the MIDlet is destroyed
		// Decline must exit before any request reaches the server.
		assertTrue(Phone.server.commands().toString(), Phone.server.commands().isEmpty());
	}
}
