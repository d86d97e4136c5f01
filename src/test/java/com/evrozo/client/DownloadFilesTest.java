package com.evrozo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * Job 7: main menu Download lists the server's files; the marked ones are saved into the download
 * folder of their type after the confirmation; the summary is logged.
 */
public class DownloadFilesTest {

	@Test
	public void markedFilesAreSavedIntoTheDownloadFolders() throws Exception {
		Phone.newHome(new String[] {"root1"});
		Phone.startWithServer(new String[] {"Image-Download-Dir: file:///root1/Photos/", "Audio-Download-Dir: file:///root1/Music/"});
		Phone.server.addFile(null, "sea.jpg", null, new byte[3000]);
		Phone.server.addFile(null, "sky.png", null, new byte[2000]);
		Phone.server.addFile(null, "song.mp3", null, new byte[5000]);
		Browser.menu("Download files");
		Browser.open("Images", "sky.png");
		Browser.moveTo("sea.jpg");
		Browser.fire("Mark");
		Browser.fire("Back");
		Browser.open("Audio", "song.mp3");
		Browser.fire("Mark");
		Browser.fire("Download");
		// The 3000 + 5000 bytes of sea.jpg and song.mp3 show as 8 kB.
		Phone.waitFor("Download 2 files (8 kB)?", 10000L);
		Browser.fire("OK");
		Phone.waitFor("Last sync", 30000L);
		Browser.fire("View report");
		String log = Phone.text(Phone.waitFor("Download completed", 10000L));
		assertTrue(log, log.indexOf("Files: 2 added") >= 0);
		File root = new File(Phone.home, ".microemulator/filesystem/root1");
		assertEquals(3000, new File(root, "Photos/sea.jpg").length());
		assertEquals(5000, new File(root, "Music/song.mp3").length());
		assertFalse(new File(root, "Photos/sky.png").exists());
		// Index 2 is song.mp3, the third file added; after the download its luid is the phone path
		// it was saved to.
		assertEquals("file:///root1/Music/song.mp3", Phone.server.files().get(2).luid);
	}
}
