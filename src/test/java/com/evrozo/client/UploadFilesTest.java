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
		// a.jpg and c.mp3 are marked: 3000 + 4000 bytes, shown as 7 kB.
		Browser.phoneFile("Images/a.jpg", 3000);
		File png = Browser.phoneFile("Images/b.png", 2000);
		Browser.phoneFile("Music/c.mp3", 4000);
		Phone.startWithServer(new String[0]);
		Browser.menu("Upload files");
		// In Images, b.png stays unmarked; only a.jpg is marked.
		Browser.open("Images", "b.png");
		Browser.moveTo("a.jpg");
		Browser.fire("Mark");
		Browser.fire("Back");
		// c.mp3 lies in Music but is listed under Audio.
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
		Browser.fire("Mark all");
		Browser.fire("Upload and delete");
		// The confirmation counts a single 2 kB file.
		Phone.waitFor("the marked file (2 kB) and delete it", 10000L);
		Browser.fire("OK");
		Phone.waitFor("Last sync", 30000L);
		assertFalse(png.exists());
		// The third server file is b.png, all 2000 bytes of it.
		assertEquals(3, Phone.server.files().size());
		assertEquals(2000, Phone.server.files().get(2).data.length);
	}
}
