/* Stand-in for the phone's PIM store (JSR-75): the stored data of one item (field values, categories, repeat rule). */
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class Record {

	/** One value of a field with its attributes. */
	static final class Value {
		Object data;
		int attributes;

		Value(Object data, int attributes) {
			this.data = data;
			this.attributes = attributes;
		}
	}

	/** Field number (Integer) to a Vector of Value. */
	final Hashtable fields = new Hashtable();
	final Vector categories = new Vector();
	RepeatRule repeat;

	/** The values of a field, or null when it has none (created when create is set). */
	Vector values(int field, boolean create) {
		Integer key = new Integer(field);
		Vector values = (Vector) fields.get(key);
		if (values == null && create) {
			values = new Vector();
			fields.put(key, values);
		}
		return values;
	}

	Record copy() {
		Record record = new Record();
		record.assign(this);
		return record;
	}

	/** Replaces this record's data by a deep copy of the other's. */
	void assign(Record from) {
		fields.clear();
		Enumeration keys = from.fields.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Vector source = (Vector) from.fields.get(key);
			Vector target = new Vector();
			for (int i = 0; i < source.size(); i++) {
				Value value = (Value) source.elementAt(i);
				target.addElement(new Value(copyData(value.data), value.attributes));
			}
			fields.put(key, target);
		}
		categories.removeAllElements();
		for (int i = 0; i < from.categories.size(); i++) {
			categories.addElement(from.categories.elementAt(i));
		}
		repeat = from.repeat == null ? null : from.repeat.copy();
	}

	static Object copyData(Object data) {
		if (data instanceof byte[]) {
			return ((byte[]) data).clone();
		}
		if (data instanceof String[]) {
			return ((String[]) data).clone();
		}
		return data;
	}
}
