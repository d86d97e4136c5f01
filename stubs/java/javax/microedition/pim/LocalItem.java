/* Stand-in for the phone's PIM store (JSR-75): a contact, event or to-do held in memory, a working copy of its stored record. */
package javax.microedition.pim;

import java.util.Vector;

class LocalItem implements PIMItem {

	static final class ContactItem extends LocalItem implements Contact {
		ContactItem(LocalList list) {
			super(PIM.CONTACT_LIST, list);
		}
	}

	static final class EventItem extends LocalItem implements Event {
		EventItem(LocalList list) {
			super(PIM.EVENT_LIST, list);
		}

		public RepeatRule getRepeat() {
			return data.repeat == null ? null : data.repeat.copy();
		}

		public void setRepeat(RepeatRule value) {
			data.repeat = value == null ? null : value.copy();
			modified = true;
		}
	}

	static final class ToDoItem extends LocalItem implements ToDo {
		ToDoItem(LocalList list) {
			super(PIM.TODO_LIST, list);
		}
	}

	final int type;
	/** The list the item belongs to; null for an item read from a serial format. */
	final LocalList list;
	/** This object's working copy of the data; commit() stores it. */
	Record data = new Record();
	/** The record in the list's store this item was read from or committed to, else null. */
	Record stored;
	boolean modified;

	LocalItem(int type, LocalList list) {
		this.type = type;
		this.list = list;
	}

	static LocalItem create(int type, LocalList list) {
		switch (type) {
		case PIM.CONTACT_LIST:
			return new ContactItem(list);
		case PIM.EVENT_LIST:
			return new EventItem(list);
		default:
			return new ToDoItem(list);
		}
	}

	public PIMList getPIMList() {
		return list;
	}

	public void commit() throws PIMException {
		if (list == null) {
			throw new PIMException("the item belongs to no list", PIMException.GENERAL_ERROR);
		}
		list.store(this);
		modified = false;
	}

	public boolean isModified() {
		return modified;
	}

	public int[] getFields() {
		int[] supported = FieldTable.supportedFields(type);
		int n = 0;
		for (int i = 0; i < supported.length; i++) {
			if (data.values(supported[i], false) != null) {
				n++;
			}
		}
		int[] fields = new int[n];
		n = 0;
		for (int i = 0; i < supported.length; i++) {
			if (data.values(supported[i], false) != null) {
				fields[n++] = supported[i];
			}
		}
		return fields;
	}

	public byte[] getBinary(int field, int index) {
		return (byte[]) ((byte[]) value(field, BINARY, index).data).clone();
	}

	public void addBinary(int field, int attributes, byte[] value, int offset, int length) {
		add(field, BINARY, attributes, bytes(value, offset, length));
	}

	public void setBinary(int field, int index, int attributes, byte[] value, int offset, int length) {
		set(field, index, BINARY, attributes, bytes(value, offset, length));
	}

	public long getDate(int field, int index) {
		return ((Long) value(field, DATE, index).data).longValue();
	}

	public void addDate(int field, int attributes, long value) {
		add(field, DATE, attributes, new Long(value));
	}

	public void setDate(int field, int index, int attributes, long value) {
		set(field, index, DATE, attributes, new Long(value));
	}

	public int getInt(int field, int index) {
		return ((Integer) value(field, INT, index).data).intValue();
	}

	public void addInt(int field, int attributes, int value) {
		add(field, INT, attributes, new Integer(value));
	}

	public void setInt(int field, int index, int attributes, int value) {
		set(field, index, INT, attributes, new Integer(value));
	}

	public String getString(int field, int index) {
		return (String) value(field, STRING, index).data;
	}

	public void addString(int field, int attributes, String value) {
		add(field, STRING, attributes, notNull(value));
	}

	public void setString(int field, int index, int attributes, String value) {
		set(field, index, STRING, attributes, notNull(value));
	}

	public boolean getBoolean(int field, int index) {
		return ((Boolean) value(field, BOOLEAN, index).data).booleanValue();
	}

	public void addBoolean(int field, int attributes, boolean value) {
		add(field, BOOLEAN, attributes, value ? Boolean.TRUE : Boolean.FALSE);
	}

	public void setBoolean(int field, int index, int attributes, boolean value) {
		set(field, index, BOOLEAN, attributes, value ? Boolean.TRUE : Boolean.FALSE);
	}

	public String[] getStringArray(int field, int index) {
		return (String[]) ((String[]) value(field, STRING_ARRAY, index).data).clone();
	}

	public void addStringArray(int field, int attributes, String[] value) {
		add(field, STRING_ARRAY, attributes, array(field, value));
	}

	public void setStringArray(int field, int index, int attributes, String[] value) {
		set(field, index, STRING_ARRAY, attributes, array(field, value));
	}

	public int countValues(int field) {
		FieldTable.check(type, field);
		Vector values = data.values(field, false);
		return values == null ? 0 : values.size();
	}

	public void removeValue(int field, int index) {
		FieldTable.check(type, field);
		Vector values = data.values(field, false);
		if (values == null || index < 0 || index >= values.size()) {
			throw new IndexOutOfBoundsException("field " + field + " has no value " + index);
		}
		values.removeElementAt(index);
		if (values.isEmpty()) {
			data.fields.remove(new Integer(field));
		}
		modified = true;
	}

	public int getAttributes(int field, int index) {
		FieldTable.check(type, field);
		Vector values = data.values(field, false);
		if (values == null || index < 0 || index >= values.size()) {
			throw new IndexOutOfBoundsException("field " + field + " has no value " + index);
		}
		return ((Record.Value) values.elementAt(index)).attributes;
	}

	public void addToCategory(String category) throws PIMException {
		if (category == null) {
			throw new NullPointerException("category");
		}
		if (!data.categories.contains(category)) {
			data.categories.addElement(category);
			modified = true;
		}
	}

	public void removeFromCategory(String category) {
		if (category == null) {
			throw new NullPointerException("category");
		}
		if (data.categories.removeElement(category)) {
			modified = true;
		}
	}

	public String[] getCategories() {
		String[] categories = new String[data.categories.size()];
		data.categories.copyInto(categories);
		return categories;
	}

	public int maxCategories() {
		return -1;
	}

	/** The value at index of a field of the given data type. */
	private Record.Value value(int field, int dataType, int index) {
		checkType(field, dataType);
		Vector values = data.values(field, false);
		if (values == null || index < 0 || index >= values.size()) {
			throw new IndexOutOfBoundsException("field " + field + " has no value " + index);
		}
		return (Record.Value) values.elementAt(index);
	}

	private void add(int field, int dataType, int attributes, Object value) {
		int[] row = checkType(field, dataType);
		Vector values = data.values(field, false);
		if (row[2] != -1 && values != null && values.size() >= row[2]) {
			throw new FieldFullException("field " + field + " holds no more values", field);
		}
		data.values(field, true).addElement(new Record.Value(value, attributes & row[4]));
		modified = true;
	}

	private void set(int field, int index, int dataType, int attributes, Object value) {
		int[] row = checkType(field, dataType);
		Record.Value old = value(field, dataType, index);
		old.data = value;
		old.attributes = attributes & row[4];
		modified = true;
	}

	private int[] checkType(int field, int dataType) {
		int[] row = FieldTable.check(type, field);
		if (row[1] != dataType) {
			throw new IllegalArgumentException("field " + field + " is not of data type " + dataType);
		}
		return row;
	}

	private static byte[] bytes(byte[] value, int offset, int length) {
		if (value == null) {
			throw new NullPointerException("value");
		}
		if (length < 1 || offset < 0 || offset + length > value.length) {
			throw new IllegalArgumentException("offset " + offset + ", length " + length);
		}
		byte[] copy = new byte[length];
		System.arraycopy(value, offset, copy, 0, length);
		return copy;
	}

	private static String notNull(String value) {
		if (value == null) {
			throw new IllegalArgumentException("null value");
		}
		return value;
	}

	private String[] array(int field, String[] value) {
		int[] row = checkType(field, STRING_ARRAY);
		if (value == null || value.length != row[3]) {
			throw new IllegalArgumentException("field " + field + " takes arrays of " + row[3] + " elements");
		}
		for (int i = 0; i < value.length; i++) {
			if (value[i] != null) {
				return (String[]) value.clone();
			}
		}
		throw new IllegalArgumentException("every element is null");
	}
}
