package com.evrozo.client;

import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Locale;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/**
 * The MIDlet starts in MicroEmulator; with no server to reach it says so, and the backlight is
 * let go.
 */
public class StartTest {

	@Test
	public void startWithUnreachableServerShowsTheErrorAlert() throws Exception {
		// Binds a free port and closes it, so nothing listens there and every connection is
		// refused.
		ServerSocket closed = new ServerSocket(0);
		int port = closed.getLocalPort();
		closed.close();
		Locale.setDefault(Locale.ROOT); // a phone that gives no locale
		Phone.start("http://127.0.0.1:" + port + "/sync", new String[] {"ScreenSaver-Delay: 1100"});
		assertTrue(Phone.waitFor("Could not connect", 30000L) instanceof Alert);

		// The failed run has ended: its backlight keeper stops (one last switch-on at most).
		int lights = InfoScreensTest.lightsSwitchedOn();
		// 3.5 s covers three 1100 ms screensaver delays; a keeper still running would switch on
		// more than once.
		Thread.sleep(3500L);
		assertTrue(InfoScreensTest.lightsSwitchedOn() <= lights + 1);
	}
}
