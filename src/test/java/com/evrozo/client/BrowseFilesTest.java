package com.evrozo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;

import org.junit.Test;

/**
 * Job 8: the file browser: move, open and leave folders, mark and unmark (all), sort, details,
 * preview an image, play an audio file, gallery and folder view.
 */
public class BrowseFilesTest {

	/**
	 * This reads the private field selectedEntries, so renaming it breaks these checks.
	 */
	private static int marked() throws Exception {
		return ((Vector) Browser.field(Phone.current(), "selectedEntries")).size();
	}

	/**
	 * Marking happens in the background: this polls up to 100 times 100 ms, that is 10 s, then
	 * asserts for a clear failure.
	 */
	private static void awaitMarked(int n) throws Exception {
		for (int i = 0; i < 100 && marked() != n; i++) {
			Thread.sleep(100L);
		}
		assertEquals(n, marked());
	}

	@Test
	public void browseTheUploadList() throws Exception {
		Phone.newHome(new String[] {"root1"});
		File sea = Browser.phoneFile("Images/sea.png", 0);
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", sea);
		// The list starts with sea.png, so sorting by Name has to change the order.
		sea.setLastModified(1700000000000L);
		Browser.phoneFile("Images/bay.jpg", 2000).setLastModified(1600000000000L);
		File wav = Browser.phoneFile("Music/tone.wav", 0);
		// 8000 zero bytes at 8000 Hz, 8-bit mono, make one second of audio.
		byte[] pcm = new byte[8000];
		AudioFormat format = new AudioFormat(8000f, 8, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length), AudioFileFormat.Type.WAVE, wav);
		Phone.startWithServer(new String[] {"Enable-Folder-View: true", "Stop-On-Quota: false"});
		// The 5000-byte limit is below the 8000 sample bytes of tone.wav, so marking it later asks
		// first.
		Phone.server.setLimits(Long.valueOf(5000L), null);
		Browser.menu("Upload files");
		assertEquals("sea.png\nbay.jpg\n", Browser.open("Images", "sea.png"));
		Browser.fire("Sort");
		Phone.waitFor("Sort by", 10000L);
		Phone.choose("Name");
		assertEquals("bay.jpg\nsea.png\n", Browser.waitRows("sea"));
		Browser.moveTo("sea.png");
		Browser.fire("Details");
		assertTrue(Phone.text(Phone.waitFor("Size", 10000L)).indexOf("sea.png") >= 0);
		Browser.fire("Back");
		Browser.moveTo("sea.png");
		Browser.fire("Open");
		assertTrue(((Form) Phone.waitFor("sea.png", 10000L)).get(0) instanceof ImageItem);
		Browser.fire("Back");
		Browser.fire("Mark all");
		// Mark all marks only the two files of the Images folder.
		assertEquals(2, marked());
		Browser.fire("Unmark all");
		assertEquals(0, marked());
		// Switching the view with the second row marked leaves none of its commands behind
		Browser.fire("Mark");
		awaitMarked(1);
		Browser.fire("Folder view");
		Browser.waitRows("root1");
		Browser.fire("");
		// Unmark has to be absent here, so an AssertionError is the expected path.
		try {
			Phone.command(Phone.current(), "Unmark");
			throw new IllegalStateException("Unmark stayed on the menu");
		} catch (AssertionError none) {
		}
		Browser.fire("Gallery view");
		Browser.open("Images", "sea");
		Browser.fire("Back");
		Browser.open("Audio", "tone.wav");
		Browser.fire("Open");
		Phone.waitFor("tone.wav", 10000L);
		// Only where a Clip line exists can the player reach end of media and offer Start.
		if (AudioSystem.isLineSupported(new Line.Info(Clip.class))) {
			// Start comes with the player's end of media
			for (int i = 0;; i++) {
				try {
					Phone.command(Phone.current(), "Start");
					break;
				} catch (AssertionError notYet) {
					assertTrue("the player did not play", i < 100);
					Thread.sleep(100L);
				}
			}
		}
		Browser.fire("Back");
		// Over the transfer limit with Stop-On-Quota off, Mark asks first and OK marks the file
		Browser.fire("Mark");
		Phone.waitFor("Mark this file anyway?", 10000L);
		Browser.fire("OK");
		Browser.waitRows("tone");
		// The row marked before the view switches is still counted alongside tone.wav.
		awaitMarked(2);
		Browser.fire("Folder view");
		Browser.open("root1", "Music");
		assertEquals("tone.wav\n", Browser.open("Music", "tone"));
		Browser.fire("Back");
		Browser.waitRows("Images");
		Browser.fire("Back");
		Browser.waitRows("root1");
		Browser.fire("Gallery view");
		Browser.waitRows("Audio");
	}
}
