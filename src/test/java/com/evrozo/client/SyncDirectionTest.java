package com.evrozo.client;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: Settings, Sync direction: backup only for one file type, stored and sent. */
public class SyncDirectionTest {

	@Test
	public void backupOnlyForVideosIsShownAndSent() throws Exception {
		Phone.startWithServer(new String[0]);
		Screens.started("Backup");
		Screens.go("Settings", "Sync automatically");
		Screens.go("Sync direction", "Videos");
		Screens.fireItem("Videos", "Change");
		Phone.waitFor("Direction", 30000L);
		Screens.choose("Direction", "Backup only", true);
		String form = Screens.go("OK", "Videos");
		assertTrue(form, form.indexOf("Images  Both ways\nVideos  Backup only\nAudio  Both ways") >= 0);
		Phone.fire("OK");
		Screens.settingsWith(Phone.server, "Sync-Direction-Video", "false");
	}
}
