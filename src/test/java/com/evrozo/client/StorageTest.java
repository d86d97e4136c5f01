package com.evrozo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Job 11: Settings, Storage: a download folder picked in the folder browser is stored and sent; an empty one is refused. */
public class StorageTest {

	@Test
	public void folderPickedInTheBrowserIsSentAndAnEmptyFieldIsRefused() throws Exception {
		// A fresh home with a Pictures folder on root1 for the browser to open.
		new File(Phone.newHome(new String[] {"root1"}), ".microemulator/filesystem/root1/Pictures").mkdirs();
		Phone.startWithServer(new String[0]);
		Screens.started("Backup");
		Screens.go("Settings", "Sync automatically");
		Screens.go("Storage", "Download folders");
		Screens.fireItem("Images", "Change");
		Phone.waitFor("Folder for Images", 30000L);
		// The browser starts on the root; Open goes into the highlighted Pictures folder.
		Screens.waitHighlighted("/root1/");
		Phone.fire("Open");
		Screens.waitHighlighted("/root1/Pictures/");
		Phone.fire("OK");
		assertTrue(Screens.text(Phone.waitFor("Images /root1/Pictures/", 30000L)).indexOf("[x] Phone memory") >= 0);
		Phone.fire("OK");
		// Only the image folder changed; the video folder keeps its default /root1/.
		assertEquals("/root1/", Screens.settingsWith(Phone.server, "Image-Download-Dir", "/root1/Pictures/").get("Video-Download-Dir"));

		Phone.waitFor("Restore", 30000L); // the main menu again once stored
		Screens.go("Settings", "Sync automatically");
		Screens.go("Storage", "Download folders");
		// An empty folder is refused. The form stays up with Videos still /root1/ and Images
		// unchanged.
		Screens.type("Videos", "");
		Phone.fire("OK");
		String form = Screens.text(Phone.waitFor("Videos /root1/", 30000L));
		assertTrue(form, form.indexOf("Images /root1/Pictures/") >= 0);
	}
}
