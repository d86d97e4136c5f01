/* Stand-in for the phone's PIM store (JSR-75): one opened contact, event or to-do list over its store, whose file is written at each commit or removal. */
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

class LocalList implements PIMList {

	static final class Contacts extends LocalList implements ContactList {
		Contacts(LocalPIM.Store store, int mode) {
			super(store, mode);
		}

		public Contact createContact() {
			return (Contact) LocalItem.create(type, this);
		}

		public Contact importContact(Contact contact) {
			return (Contact) importItem(contact);
		}

		public void removeContact(Contact contact) throws PIMException {
			removeItem(contact);
		}
	}

	static final class Events extends LocalList implements EventList {
		Events(LocalPIM.Store store, int mode) {
			super(store, mode);
		}

		public Event createEvent() {
			return (Event) LocalItem.create(type, this);
		}

		public Event importEvent(Event item) {
			return (Event) importItem(item);
		}

		public void removeEvent(Event item) throws PIMException {
			removeItem(item);
		}
	}

	static final class ToDos extends LocalList implements ToDoList {
		ToDos(LocalPIM.Store store, int mode) {
			super(store, mode);
		}

		public ToDo createToDo() {
			return (ToDo) LocalItem.create(type, this);
		}

		public ToDo importToDo(ToDo item) {
			return (ToDo) importItem(item);
		}

		public void removeToDo(ToDo item) throws PIMException {
			removeItem(item);
		}
	}

	final LocalPIM.Store store;
	final int type;
	private final int mode;
	private boolean closed;

	LocalList(LocalPIM.Store store, int mode) {
		this.store = store;
		this.type = store.type;
		this.mode = mode;
	}

	static LocalList open(LocalPIM.Store store, int mode) {
		switch (store.type) {
		case PIM.CONTACT_LIST:
			return new Contacts(store, mode);
		case PIM.EVENT_LIST:
			return new Events(store, mode);
		default:
			return new ToDos(store, mode);
		}
	}

	public String getName() {
		return store.name;
	}

	public void close() throws PIMException {
		checkOpen();
		closed = true;
	}

	/** Fresh items over the stored records, in the order they were first committed. */
	public Enumeration items() throws PIMException {
		checkOpen();
		if (mode == PIM.WRITE_ONLY) {
			throw new SecurityException("the list is open for writing only");
		}
		Vector items = new Vector();
		synchronized (store) {
			for (int i = 0; i < store.records.size(); i++) {
				Record record = (Record) store.records.elementAt(i);
				LocalItem item = LocalItem.create(type, this);
				item.data = record.copy();
				item.stored = record;
				items.addElement(item);
			}
		}
		return items.elements();
	}

	public String[] getCategories() throws PIMException {
		checkOpen();
		synchronized (store) {
			String[] categories = new String[store.categories.size()];
			store.categories.copyInto(categories);
			return categories;
		}
	}

	public void addCategory(String category) throws PIMException {
		checkOpen();
		checkWrite();
		if (category == null) {
			throw new NullPointerException("category");
		}
		synchronized (store) {
			if (!store.categories.contains(category)) {
				store.categories.addElement(category);
			}
		}
	}

	public int maxCategories() {
		return -1;
	}

	public boolean isSupportedField(int field) {
		return FieldTable.isSupported(type, field);
	}

	public int[] getSupportedFields() {
		return FieldTable.supportedFields(type);
	}

	public boolean isSupportedArrayElement(int stringArrayField, int arrayElement) {
		int[] row = FieldTable.row(type, stringArrayField);
		return row != null && row[1] == PIMItem.STRING_ARRAY && arrayElement >= 0 && arrayElement < row[3];
	}

	public int getFieldDataType(int field) {
		return FieldTable.check(type, field)[1];
	}

	/** The number of values the field holds, -1 for no limit, 0 for a field this list does not keep. */
	public int maxValues(int field) {
		try {
			return FieldTable.check(type, field)[2];
		} catch (UnsupportedFieldException e) {
			return 0;
		}
	}

	public int stringArraySize(int stringArrayField) {
		int[] row = FieldTable.check(type, stringArrayField);
		if (row[1] != PIMItem.STRING_ARRAY) {
			throw new IllegalArgumentException("field " + stringArrayField + " is not a string array");
		}
		return row[3];
	}

	/**
	 * Stores the item's data in its record (a new record on its first commit), as the phone does:
	 * the item gets a UID on its first commit and its REVISION is set to the commit time; its
	 * categories become categories of the list. The list's file is written again.
	 */
	void store(LocalItem item) throws PIMException {
		checkOpen();
		checkWrite();
		int uidField = type == PIM.CONTACT_LIST ? Contact.UID : Event.UID;
		int revisionField = type == PIM.CONTACT_LIST ? Contact.REVISION : type == PIM.EVENT_LIST ? Event.REVISION
				: ToDo.REVISION;
		synchronized (store) {
			if (item.countValues(uidField) == 0) {
				item.addString(uidField, PIMItem.ATTR_NONE, LocalPIM.nextUid());
			}
			if (item.countValues(revisionField) == 0) {
				item.addDate(revisionField, PIMItem.ATTR_NONE, System.currentTimeMillis());
			} else {
				item.setDate(revisionField, 0, PIMItem.ATTR_NONE, System.currentTimeMillis());
			}
			store.addCategories(item.data);
			if (item.stored == null || !store.records.contains(item.stored)) {
				item.stored = new Record();
				store.records.addElement(item.stored);
			}
			item.stored.assign(item.data);
			store.write();
		}
	}

	/** A new, uncommitted item of this list with a copy of the given item's data (UID left out). */
	LocalItem importItem(PIMItem source) {
		LocalItem from = (LocalItem) source;
		if (from.type != type) {
			throw new IllegalArgumentException("the item is of another list type");
		}
		LocalItem item = LocalItem.create(type, this);
		item.data = from.data.copy();
		item.data.fields.remove(new Integer(type == PIM.CONTACT_LIST ? Contact.UID : Event.UID));
		item.modified = true;
		return item;
	}

	void removeItem(PIMItem item) throws PIMException {
		if (item == null) {
			throw new NullPointerException("item");
		}
		checkOpen();
		checkWrite();
		LocalItem local = (LocalItem) item;
		synchronized (store) {
			if (local.stored == null || !store.records.removeElement(local.stored)) {
				throw new PIMException("the item is not in the list", PIMException.GENERAL_ERROR);
			}
			local.stored = null;
			store.write();
		}
	}

	private void checkOpen() throws PIMException {
		if (closed) {
			throw new PIMException("the list is closed", PIMException.LIST_CLOSED);
		}
	}

	private void checkWrite() {
		if (mode == PIM.READ_ONLY) {
			throw new SecurityException("the list is open for reading only");
		}
	}
}
