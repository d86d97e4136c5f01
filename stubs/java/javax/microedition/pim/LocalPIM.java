/* Stand-in for the phone's PIM store (JSR-75): one list per type ("Contacts", "Calendar", "To Do"), each kept in a vCard or vCalendar file under the MicroEmulator home. */
package javax.microedition.pim;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

final class LocalPIM extends PIM {

	/** The stored items and categories of one list, and the file that keeps them. */
	static final class Store {
		final int type;
		final String name;
		/** Records in the order they were first committed. */
		final Vector records = new Vector();
		final Vector categories = new Vector();
		/** <user.home>/.microemulator/pim/<name>.vcf or .vcs; set when the file is read. */
		File file;

		Store(int type, String name) {
			this.type = type;
			this.name = name;
		}

		/**
		 * Reads the file at the list's first open in the run (a missing file is an empty list).
		 * Items keep their UID and REVISION; one without a UID gets a new one, kept in the file.
		 */
		synchronized void read() throws IOException, PIMException {
			if (file != null) {
				return;
			}
			file = new File(System.getProperty("user.home"), ".microemulator/pim/" + name
					+ (type == CONTACT_LIST ? ".vcf" : ".vcs"));
			if (!file.exists()) {
				return;
			}
			int uid = type == CONTACT_LIST ? Contact.UID : Event.UID;
			PushbackInputStream in = new PushbackInputStream(new BufferedInputStream(new FileInputStream(file)));
			try {
				for (int b = in.read(); b >= 0; b = in.read()) {
					if (b > ' ') {
						in.unread(b);
						PIMItem[] items = VFormat.read(in, "UTF-8");
						for (int i = 0; i < items.length; i++) {
							LocalItem item = (LocalItem) items[i];
							if (item.type == type) {
								records.addElement(item.data);
								addCategories(item.data);
								if (item.countValues(uid) > 0) {
									sawUid(item.getString(uid, 0));
								}
							}
						}
					}
				}
			} finally {
				in.close();
			}
			boolean given = false;
			for (int i = 0; i < records.size(); i++) {
				Record record = (Record) records.elementAt(i);
				if (record.values(uid, false) == null) {
					record.values(uid, true).addElement(new Record.Value(nextUid(), PIMItem.ATTR_NONE));
					given = true;
				}
			}
			if (given) {
				write();
			}
		}

		/** Makes the record's categories categories of the list. */
		void addCategories(Record record) {
			for (int i = 0; i < record.categories.size(); i++) {
				if (!categories.contains(record.categories.elementAt(i))) {
					categories.addElement(record.categories.elementAt(i));
				}
			}
		}

		/** Writes every record to the file, one vCard or vCalendar after the other. */
		synchronized void write() throws PIMException {
			try {
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				try {
					for (int i = 0; i < records.size(); i++) {
						LocalItem item = LocalItem.create(type, null);
						item.data = (Record) records.elementAt(i);
						out.write(VFormat.write(item, "UTF-8"));
					}
				} finally {
					out.close();
				}
			} catch (IOException e) {
				throw new PIMException("cannot write " + file + ": " + e.getMessage(), PIMException.GENERAL_ERROR);
			}
		}
	}

	private static final Store[] STORES = { new Store(CONTACT_LIST, "Contacts"), new Store(EVENT_LIST, "Calendar"),
			new Store(TODO_LIST, "To Do") };

	private static int lastUid;

	static synchronized String nextUid() {
		return String.valueOf(++lastUid);
	}

	/** Keeps nextUid past a numeric UID read from a list's file. */
	static synchronized void sawUid(String uid) {
		try {
			lastUid = Math.max(lastUid, Integer.parseInt(uid));
		} catch (NumberFormatException e) {
			// not a UID this store gave
		}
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
				try {
					STORES[i].read();
				} catch (IOException e) {
					throw new PIMException("cannot read " + STORES[i].file + ": " + e.getMessage(),
							PIMException.GENERAL_ERROR);
				}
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
