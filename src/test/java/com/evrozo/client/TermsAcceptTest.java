package com.evrozo.client;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 16: Accept on the terms of a preloaded client goes on to the identification (by text
 * message for a preloaded client); it stores no user id, so the next start asks again.
 */
public class TermsAcceptTest {

	@Test
	public void acceptGoesOnToTheIdentificationAndTheNextStartAsksAgain() throws Exception {
		Phone.startWithServer(new String[] {"Preloaded-Client: true"});
		String terms = Phone.text(Phone.waitFor("Terms and conditions", 30000L));
		assertTrue(terms, terms.indexOf("Choose Accept to go on") >= 0);
		// The terms come before any contact with the server.
		assertTrue(Phone.server.commands().isEmpty());
		Phone.fire("Accept");
		// Waits up to 300 x 100 ms = 30 s.
		for (int i = 0; i < 300 && !Phone.server.commands().toString().contains("RetrieveServerAccount"); i++) {
			Thread.sleep(100L); // the splash plays first, then the identification asks the server
		}
		assertTrue(Phone.server.commands().toString(), Phone.server.commands().toString().contains("RetrieveServerAccount"));
		// Accept stored no user id, so a fresh start shows the terms again.
		assertTrue(Phone.runAgain("Terms and conditions", 30000L).indexOf("Accept to go on") >= 0);
	}
}
