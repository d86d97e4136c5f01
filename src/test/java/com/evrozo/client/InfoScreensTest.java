package com.evrozo.client;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 18: Help, About, View report, View log and Exit from the main menu, each with its text
 * and its values filled in; and the backlight kept on through the start's run.
 */
public class InfoScreensTest {

	@Test
	public void informationScreensShowTheirTextsAndExitAsksFirst() throws Exception {
		Phone.startWithServer(new String[] {"ScreenSaver-Delay: 1500", "Debug-Level: 1"});
		long guid = Phone.server.addItem(null, "Contacts", "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Doe;Jane\r\nFN:Jane Doe\r\nEND:VCARD\r\n");
		Phone.waitFor("Sync calendar", 30000L);
		assertTrue(lightsSwitchedOn() > 0); // the start's run lasts the splash's 3 s, over 1.5 s

		Phone.fire("Help");
		Phone.waitFor("Sync keeps your contacts", 5000L);
		Phone.fire("Back");
		Phone.waitFor("Sync calendar", 5000L);
		Phone.fire("About");
		String about = Phone.text(Phone.waitFor("Version", 5000L));
		assertTrue(about, about.indexOf("Phone Sync\nVersion 1.0.0 (English 1.0)\nDevice: ") >= 0);
		// No '{' left means every placeholder of the about text was filled in.
		assertTrue(about, about.indexOf("Language: en\nEncoding: ") >= 0 && about.indexOf('{') < 0);
		Phone.fire("Back");
		Phone.waitFor("Sync calendar", 5000L);

		// A sync brings the contact, the server deletes it, the next sync deletes it on the phone.
		Browser.menu("Sync");
		Phone.waitFor("Sync completed.", 30000L);
		// Deleted after the first sync brought it, so the second sync carries the deletion to the
		// phone.
		Phone.server.deleteItem(null, guid);
		String menu = Phone.text(Phone.waitFor("Sync calendar", 30000L));
		for (int i = 0; i < 50 && menu.indexOf("never") >= 0; i++) { // the ticker follows the menu
			Thread.sleep(100L);
			menu = Phone.text(Phone.current());
		}
		assertTrue(menu, menu.indexOf("Last sync: ") >= 0 && menu.indexOf("never") < 0);
		// Browser.menu waits until the MIDlet is no longer busy with the first sync.
		Browser.menu("Sync");
		Phone.waitFor("Sync completed.", 30000L);
		Phone.waitFor("Sync calendar", 30000L);
		Phone.fire("View report");
		String report = Phone.text(Phone.waitFor("Changes on the phone:", 5000L));
		assertTrue(report, report.indexOf(" deleted") >= 0 && report.indexOf("Sync completed.") >= 0);
		Phone.fire("View log");
		Phone.waitFor("[-] Jane Doe", 5000L); // the per-item log, kept from Debug-Level 1 on
		Phone.fire("OK");
		Phone.waitFor("Sync calendar", 5000L);

		Phone.fire("Exit");
		Phone.waitFor("Do you want to exit?", 5000L);
		Phone.fire("Cancel");
		Phone.waitFor("Sync calendar", 5000L);
		Phone.fire("Exit");
		Phone.waitFor("Do you want to exit?", 5000L);
		Phone.fire("OK");
		Phone.waitFor("Launcher", 10000L); // MicroEmulator's own list once the MIDlet is destroyed
	}

	/** The switch-ons counted by the DeviceControl stand-in, as the MIDlet's class loader holds it. */
	static int lightsSwitchedOn() throws Exception {
		// Read through the MIDlet's class loader; a class loaded by another loader would be a
		// separate class with its own static count.
		ClassLoader midlet = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		Field count = Class.forName("com.nokia.mid.ui.DeviceControl", true, midlet).getDeclaredField("switchedOn");
		count.setAccessible(true);
		// A static field, read with a null instance.
		return count.getInt(null);
	}
}
