package com.evrozo.client;

import static org.junit.Assert.assertTrue;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

import org.junit.Test;

/** Job 17: with UI-Mode 1 the start shows the welcome screen, then the setup form, whose Continue runs a backup. */
public class WizardTest {

	/**
	 * The contact is committed before the start so the backup has an entry to send; the last check
	 * looks for its name.
	 */
	@Test
	public void welcomeThenSetupThenBackup() throws Exception {
		Phone.newHome(new String[] {"root1"});
		ContactList contacts = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
		Contact ann = contacts.createContact();
		ann.addString(Contact.FORMATTED_NAME, 0, "Ann Example");
		ann.commit();
		Phone.startWithServer(new String[] {"UI-Mode: 1"});
		Screens.started("Welcome");
		String setup = Screens.go("Continue", "Data to back up");
		assertTrue(setup, setup.indexOf("[x] Contacts\n[x] Calendar\n[x] Images") >= 0);
		Phone.fire("Continue");
		// The server may get the contacts only after fire returns, so poll every 100 ms for up to
		// 30 s.
		long end = System.currentTimeMillis() + 30000L;
		while (Phone.server.items("Contacts").isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(100L);
		}
		assertTrue(Phone.server.items("Contacts").get(0).text.indexOf("Ann Example") >= 0);
	}
}
