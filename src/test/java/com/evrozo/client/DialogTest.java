package com.evrozo.client;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import syncserver.SyncServer;
import syncserver.SyncServer.Dialog;
import syncserver.SyncServer.GdAnswer;

/** Job 14: dialogs in server answers show as a screen and the answer goes back; one MIDlet run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DialogTest {

	/**
	 * Both tests run in name order against one MIDlet, so b_ counts answers on from a_'s
	 * (answer(2) onward) and must end with Exit.
	 */
	static SyncServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = Phone.startWithServer(new String[0]);
		Phone.waitFor("Sync calendar", 30000L);
	}

	/** Queues the dialog, starts the main menu entry and waits for the dialog's screen. */
	static Form show(Dialog dialog, String entry, String message) throws Exception {
		server.queueDialog(null, dialog);
		for (int i = 0; true; i++) {
			// the menu ignores a choice while the last action is still winding up
			Phone.choose(entry);
			try {
				return (Form) Phone.waitFor(message, 5000L);
			} catch (AssertionError e) {
				// Six tries of 5 s each before the last failure is rethrown.
				if (i == 5) {
					throw e;
				}
			}
		}
	}

	/**
	 * n counts the answers of the whole run, from 1; with fewer after about 30 s, get throws.
	 */
	static GdAnswer answer(int n) throws InterruptedException {
		for (int i = 0; i < 300 && server.gdAnswers().size() < n; i++) {
			Thread.sleep(100L);
		}
		return server.gdAnswers().get(n - 1);
	}

	static int count(String command) {
		return java.util.Collections.frequency(server.commands(), command);
	}

	@Test
	public void a_aDialogWithAnInputFieldSendsTheInputBack() throws Exception {
		Form form = show(new Dialog("12", "PIN", "Type your PIN").input("pin", "numeric").yes("Send", "SendInput", "77")
				.no("Cancel", "EndSession", null), "Sync", "Type your PIN");
		// Send with the field empty: the dialog stays and still takes keys
		Browser.fire("Send");
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Canvas.KEY_NUM4);
		// A round trip on the event thread, so the key press is handled before the screen is
		// compared.
		Browser.fire("");
		assertEquals(form, Phone.current());
		((TextField) form.get(1)).setString("4321");
		Phone.fire("Send");
		GdAnswer a = answer(1);
		assertEquals("Action 77 4321", a.commandType + " " + a.opcode + " " + a.parameters.get("input"));
		Phone.waitFor("Sync completed", 60000L);
		Phone.waitFor("Sync calendar", 30000L);
	}

	@Test
	public void b_dialogAnswersGoBackAndTheirActionsTakeEffect() throws Exception {
		int crc = count("Crc/Contacts");
		show(new Dialog("21", "Notice", "New terms apply").yes("Go on", "Continue", null).sendResult(true)
				.no("Stop", "EndSession", null).sendResult(true), "Sync", "New terms apply");
		Phone.fire("Go on");
		assertEquals("Result 21 yes", answer(2).commandType + " " + answer(2).code + " " + answer(2).result);
		Phone.waitFor("Sync completed", 60000L);
		assertEquals(crc + 1, count("Crc/Contacts"));
		Phone.waitFor("Sync calendar", 30000L);

		show(new Dialog("22", "Notice", "Stop now?").yes("Yes", "Continue", null).sendResult(true)
				.no("No", "EndSession", null).sendResult(true), "Backup", "Stop now?");
		Phone.fire("No");
		assertEquals("Result 22 no", answer(3).commandType + " " + answer(3).code + " " + answer(3).result);
		Phone.waitFor("Sync calendar", 30000L);
		// No with EndSession ends the session, so only the first sync of this test added a
		// Crc/Contacts.
		assertEquals(0, count("Crc/Contacts") - crc - 1);

		// a choice with a confirmation runs once it is confirmed; Cancel returns to the dialog
		show(new Dialog("25", "Files", "Delete old files").yes("Delete", "Continue", null).sendResult(true)
				.confirmation("Really delete?").no("Keep", "EndSession", null), "Sync", "Delete old files");
		Phone.fire("Delete");
		Phone.waitFor("Really delete?", 5000L);
		Phone.fire("Cancel");
		Phone.waitFor("Delete old files", 5000L);
		Phone.fire("Delete");
		Phone.waitFor("Really delete?", 5000L);
		Phone.fire("OK");
		assertEquals("Result 25 yes", answer(4).commandType + " " + answer(4).code + " " + answer(4).result);
		Phone.waitFor("Sync completed", 60000L);
		Phone.waitFor("Sync calendar", 30000L);

		int identified = count("IdentifyDevice");
		// This dialog asks for no result, so its action is checked through the server's command
		// count.
		show(new Dialog("23", "Account", "Identify again").yes("OK", "IdentifyDevice", null), "Sync", "Identify again");
		Phone.fire("OK");
		Phone.waitFor("Sync calendar", 30000L);
		assertEquals(identified + 1, count("IdentifyDevice"));

		show(new Dialog("24", "Update", "Please update").yes("Exit", "Exit", null), "Sync", "Please update");
		Phone.fire("Exit");
		// Exit ends the MIDlet and Launcher is MicroEmulator's list, so no test can follow this
		// one.
		Phone.waitFor("Launcher", 30000L);
	}
}
