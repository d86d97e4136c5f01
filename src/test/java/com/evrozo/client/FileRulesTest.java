package com.evrozo.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The rules the file jobs rest on: a file over Max-File-Size or the storage or transfer quota
 * cannot be marked, a file larger than one chunk arrives whole both ways, a file type the filters
 * leave out is not listed.
 */
public class FileRulesTest {

	/** Marks the row; a refusal shows a warning, which is awaited and returned from. */
	private static void mark(String row, String warning) throws Exception {
		Browser.moveTo(row);
		Browser.fire("Mark");
		if (warning != null) {
			Phone.waitFor(warning, 10000L);
			Browser.fire("OK");
			// Waits for the browser's rows again, so the next moveTo finds the canvas and not the
			// alert.
			Browser.waitRows(row);
		}
	}

	@Test
	public void limitsChunksAndFilters() throws Exception {
		Phone.newHome(new String[] {"root1"});
		File small = Browser.phoneFile("Images/small.png", 2500);
		File wide = Browser.phoneFile("Images/wide.png", 2600);
		Browser.phoneFile("Images/big.png", 5000);
		Browser.phoneFile("Images/left.jpg", 1000);
		// With chunks of 1000, small.png (2500) goes up in three chunks and sky.png (2600) comes
		// down in three, each compared byte for byte.
		Phone.startWithServer(new String[] {"Max-File-Size: 4", "File-Chunk-Size: 1000", "File-Download-Chunk-Size: 1000",
				"Extensions-Image: png", "Image-Download-Dir: file:///root1/In/"});
		// Against these limits wide.png (2600) is refused for space while small.png (2500) fits,
		// and sun.png (4000) goes over the transfer limit after small.png and sky.png.
		Phone.server.setLimits(Long.valueOf(6000L), Long.valueOf(2500L));
		Browser.menu("Upload files");
		// left.jpg is left out by Extensions-Image: png, and big.png (5000) is not listed either.
		assertEquals("wide.png\nsmall.png\n", Browser.open("Images", "small.png"));
		mark("wide.png", "Not enough space on the server to upload wide.png.");
		mark("small.png", null);
		Browser.fire("Upload");
		Phone.waitFor("Upload the marked file", 10000L);
		Browser.fire("OK");
		Phone.waitFor("Last sync", 30000L);
		assertArrayEquals(Files.readAllBytes(small.toPath()), Phone.server.files().get(0).data);

		byte[] sky = Files.readAllBytes(wide.toPath());
		Phone.server.addFile(null, "sky.png", null, sky);
		Phone.server.addFile(null, "sun.png", null, new byte[4000]);
		Phone.server.addFile(null, "huge.png", null, new byte[5000]);
		Phone.server.addFile(null, "moon.jpg", null, new byte[100]);
		Browser.menu("Download files");
		// small.png is the file uploaded above; moon.jpg is filtered out like left.jpg.
		assertEquals("small.png\nsky.png\nsun.png\nhuge.png\n", Browser.open("Images", "huge.png"));
		mark("huge.png", "huge.png is too large.");
		mark("sky.png", null);
		mark("sun.png", "over your transfer limit");
		Browser.fire("Download");
		Phone.waitFor("Download the marked file", 10000L);
		Browser.fire("OK");
		Phone.waitFor("Last sync", 30000L);
		assertArrayEquals(sky, Files.readAllBytes(new File(Phone.home, ".microemulator/filesystem/root1/In/sky.png").toPath()));
	}
}
