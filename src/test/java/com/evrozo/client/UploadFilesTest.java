package com.evrozo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * Job 6: main menu Upload lists the phone's media files; the marked ones go to the server after
 * the confirmation, Upload and delete also removes them from the phone; the summary is logged.
 */
public class UploadFilesTest {

	@Test
	public void markedFilesGoToTheServerAndUploadAndDeleteRemovesThem() throws Exception {
		Phone.newHome(new String[] {"root1"});
		Browser.phoneFile("Images/a.jpg", 3000);
		File png = Browser.phoneFile("Images/b.png", 2000);
		Browser.phoneFile("Music/c.mp3", 4000);
		Phone.startWithServer(new String[0]);
		Phone.waitFor("Backup", 30000L);
		Browser.menu("Upload files");
		Browser.open("Images", "b.png");
		Browser.moveTo("a.jpg");
		Browser.fire("Mark");
		Browser.fire("Back");
		Browser.open("Audio", "c.mp3");
		Browser.fire("Mark");
		Browser.fire("Upload");
		Phone.waitFor("Upload 2 files (7 kB)?", 10000L);
		Browser.fire("OK");
		Phone.waitFor("Last sync", 30000L);
		Browser.fire("View report");
		String log = Phone.text(Phone.waitFor("Upload completed", 10000L));
		assertTrue(log, log.indexOf("Files: 2 added") >= 0);
		assertEquals("[file 1 a.jpg (3000 bytes) luid=file:///root1/Images/a.jpg on device, "
				+ "file 2 c.mp3 (4000 bytes) luid=file:///root1/Music/c.mp3 on device]", Phone.server.files().toString());

		Browser.fire("OK");
		Browser.menu("Upload files");
		Browser.open("Images", "b.png");
		Browser.fire("Details");
		assertTrue(Phone.text(Phone.waitFor("Size", 10000L)).indexOf("a.jpg") >= 0);
		Browser.fire("Back");
		Browser.waitRows("b.png", 10000L);
		assertFalse("a.jpg is on the server: no Mark", Browser.commands().indexOf("\nMark\n") >= 0);
		Browser.moveTo("b.png");
		Browser.fire("Mark");
		Browser.fire("Upload and delete");
		Phone.waitFor("and delete it from the phone?", 10000L);
		Browser.fire("OK");
		Phone.waitFor("Last sync", 30000L);
		assertFalse(png.exists());
		assertEquals(3, Phone.server.files().size());
		assertEquals(2000, Phone.server.files().get(2).data.length);
	}
}
