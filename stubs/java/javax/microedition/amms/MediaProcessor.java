/* Stand-in for the phone's multimedia extensions (JSR-234): a processor that converts media from an input stream to an output stream. */
package javax.microedition.amms;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.MediaException;

/**
 * This stub has only these three methods; the JSR-234 interface also has start, stop, abort and
 * getProgress.
 */
public interface MediaProcessor extends Controllable {

	void setInput(InputStream input, int length) throws MediaException;

	void setOutput(OutputStream output);

	void complete() throws MediaException;
}
