/* Stand-in for the phone's multimedia extensions (JSR-234): this phone has no media processor, so every request is refused with a MediaException and callers decode images themselves. */
package javax.microedition.amms;

import javax.microedition.media.MediaException;

public class GlobalManager {

	private GlobalManager() {
	}

	public static MediaProcessor createMediaProcessor(String contentType) throws MediaException {
		throw new MediaException("no media processor for " + contentType);
	}
}
