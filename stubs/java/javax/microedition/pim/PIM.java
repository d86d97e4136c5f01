/* Stand-in for the phone's PIM store (JSR-75): the entry point that opens the contact, event and to-do lists and reads and writes vCard 2.1 / vCalendar 1.0. */
package javax.microedition.pim;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public abstract class PIM {

	public static final int CONTACT_LIST = 1;
	public static final int EVENT_LIST = 2;
	public static final int TODO_LIST = 3;

	public static final int READ_ONLY = 1;
	public static final int WRITE_ONLY = 2;
	public static final int READ_WRITE = 3;

	private static PIM instance;

	protected PIM() {
	}

	/**
	 * This always returns a LocalPIM. On a phone, the platform supplies the instance.
	 */
	public static synchronized PIM getInstance() {
		if (instance == null) {
			instance = new LocalPIM();
		}
		return instance;
	}

	public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;

	public abstract PIMList openPIMList(int pimListType, int mode, String name) throws PIMException;

	public abstract String[] listPIMLists(int pimListType);

	public abstract PIMItem[] fromSerialFormat(InputStream is, String enc)
			throws PIMException, UnsupportedEncodingException;

	public abstract void toSerialFormat(PIMItem item, OutputStream os, String enc, String dataFormat)
			throws PIMException, UnsupportedEncodingException;

	public abstract String[] supportedSerialFormats(int pimListType);
}
