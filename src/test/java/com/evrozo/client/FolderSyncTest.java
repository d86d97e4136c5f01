package com.evrozo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * The file part of Sync (the phone's new files up, the server's new files down, the server's
 * deletions carried out on the phone), Backup and Restore, with images and audio synced.
 */
public class FolderSyncTest {

	private static void run(String entry) throws Exception {
		Browser.menu(entry);
		Phone.waitFor("completed", 60000L);
		Phone.waitFor("Last sync: ", 30000L);
	}

	private static int putFiles() {
		return Collections.frequency(Phone.server.commands(), "PutFile/Files");
	}

	@Test
	public void syncBackupAndRestoreCarryTheFiles() throws Exception {
		Phone.newHome(new String[] {"root1"});
		File a = Browser.phoneFile("Images/a.jpg", 3000);
		Browser.phoneFile("Music/c.mp3", 4000);
		Browser.phoneFile("Video/v.3gp", 1000);
		Phone.startWithServer(new String[] {"Image-Download-Dir: file:///root1/Images/", "Audio-Download-Dir: file:///root1/Music/"});
		long sky = Phone.server.addFile(null, "sky.png", null, new byte[2000]);
		Phone.server.addFile(null, "song.mp3", null, new byte[5000]);
		Phone.waitFor("Last sync", 30000L);
		Browser.fire("Settings");
		ChoiceGroup data = (ChoiceGroup) ((Form) Phone.waitFor("Data to sync", 10000L)).get(0);
		data.setSelectedIndex(2, true);
		data.setSelectedIndex(4, true);
		assertEquals("Images Audio", data.getString(2) + " " + data.getString(4));
		Browser.fire("OK");

		run("Sync");
		// a.jpg and c.mp3 went up.
		assertEquals(2, putFiles());
		// The two server files plus the two uploads.
		assertEquals(4, Phone.server.files().size());
		File root = new File(Phone.home, ".microemulator/filesystem/root1");
		assertEquals(2000, new File(root, "Images/sky.png").length());
		assertEquals(5000, new File(root, "Music/song.mp3").length());

		Phone.server.deleteFile(null, sky);
		run("Sync");
		// The count is cumulative over the run, so an unchanged count means no upload.
		assertEquals("nothing new on the phone", 2, putFiles());
		assertFalse(new File(root, "Images/sky.png").exists());

		Browser.phoneFile("Images/d.png", 1500);
		run("Backup");
		assertEquals(3, putFiles());
		assertEquals("d.png", Phone.server.files().get(3).name);

		assertTrue(a.delete());
		run("Restore");
		// Restore brings a.jpg back whole.
		assertEquals(3000, a.length());
	}
}
