/* Stand-in for the phone's PIM store (JSR-75): one in-memory list per type ("Contacts", "Calendar", "To Do"), kept for the life of the JVM. */
package javax.microedition.pim;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

final class LocalPIM extends PIM {

	/** The stored items and categories of one list. */
	static final class Store {
		final int type;
		final String name;
		/** Records in the order they were first committed. */
		final Vector records = new Vector();
		final Vector categories = new Vector();

		Store(int type, String name) {
			this.type = type;
			this.name = name;
		}
	}

	private static final Store[] STORES = { new Store(CONTACT_LIST, "Contacts"), new Store(EVENT_LIST, "Calendar"),
			new Store(TODO_LIST, "To Do") };

	private static int lastUid;

	static synchronized String nextUid() {
		return String.valueOf(++lastUid);
	}

	public PIMList openPIMList(int pimListType, int mode) throws PIMException {
		return openPIMList(pimListType, mode, listPIMLists(pimListType)[0]);
	}

	public PIMList openPIMList(int pimListType, int mode, String name) throws PIMException {
		checkType(pimListType);
		if (mode != READ_ONLY && mode != WRITE_ONLY && mode != READ_WRITE) {
			throw new IllegalArgumentException("mode " + mode);
		}
		if (name == null) {
			throw new NullPointerException("name");
		}
		for (int i = 0; i < STORES.length; i++) {
			if (STORES[i].type == pimListType && STORES[i].name.equals(name)) {
				return LocalList.open(STORES[i], mode);
			}
		}
		throw new PIMException("no list named " + name, PIMException.GENERAL_ERROR);
	}

	public String[] listPIMLists(int pimListType) {
		checkType(pimListType);
		Vector names = new Vector();
		for (int i = 0; i < STORES.length; i++) {
			if (STORES[i].type == pimListType) {
				names.addElement(STORES[i].name);
			}
		}
		String[] result = new String[names.size()];
		names.copyInto(result);
		return result;
	}

	public PIMItem[] fromSerialFormat(InputStream is, String enc) throws PIMException, UnsupportedEncodingException {
		if (is == null) {
			throw new NullPointerException("stream");
		}
		try {
			return VFormat.read(is, enc == null ? "UTF-8" : enc);
		} catch (UnsupportedEncodingException e) {
			throw e;
		} catch (IOException e) {
			throw new PIMException("cannot read the data: " + e.getMessage(), PIMException.GENERAL_ERROR);
		}
	}

	public void toSerialFormat(PIMItem item, OutputStream os, String enc, String dataFormat)
			throws PIMException, UnsupportedEncodingException {
		if (item == null || os == null || dataFormat == null) {
			throw new NullPointerException();
		}
		int type = ((LocalItem) item).type;
		if (!supportedSerialFormats(type)[0].equalsIgnoreCase(dataFormat)) {
			throw new IllegalArgumentException("data format " + dataFormat + " does not fit the item");
		}
		byte[] data = VFormat.write((LocalItem) item, enc == null ? "UTF-8" : enc);
		try {
			os.write(data);
			os.flush();
		} catch (IOException e) {
			throw new PIMException("cannot write the data: " + e.getMessage(), PIMException.GENERAL_ERROR);
		}
	}

	public String[] supportedSerialFormats(int pimListType) {
		checkType(pimListType);
		return new String[] { pimListType == CONTACT_LIST ? VFormat.VCARD : VFormat.VCALENDAR };
	}

	private static void checkType(int pimListType) {
		if (pimListType != CONTACT_LIST && pimListType != EVENT_LIST && pimListType != TODO_LIST) {
			throw new IllegalArgumentException("list type " + pimListType);
		}
	}
}
