package com.evrozo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 15: a preloaded client identifies itself by text message and goes on with the key. */
public class SmsIdentifyTest {

	@Test
	public void theKeyArrivesByTextMessageAndTheClientGoesOn() throws Exception {
		Phone.startWithServer(new String[] {"Preloaded-Client: true", "User-ID: 5550123"});
		Phone.waitFor("Sync calendar", 60000L);
		java.util.List<String> commands = Phone.server.commands();
		// A preloaded client asks for the server account and never sends IdentifyDevice over HTTP.
		assertTrue(commands.toString(), commands.contains("RetrieveServerAccount/YJ-Command") && !commands.contains("IdentifyDevice"));
		// Instead the identification goes out as the first text message.
		assertTrue(Phone.server.textsReceived().toString(), Phone.server.textsReceived().get(0).startsWith("IdentifyDevice "));
		// the device the server made for that message negotiated and retrieved its settings
		assertEquals(Phone.server.devices().get(0), Phone.server.lastDevice());
		assertTrue(commands.contains("RetrieveSettings/Settings"));
	}
}
