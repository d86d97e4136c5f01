/* Stand-in for the phone's PIM store (JSR-75): the fields this phone's lists keep, per list type. */
package javax.microedition.pim;

final class FieldTable {

	private static final int ALL_TEL = Contact.ATTR_ASST | Contact.ATTR_AUTO | Contact.ATTR_FAX | Contact.ATTR_HOME
			| Contact.ATTR_MOBILE | Contact.ATTR_OTHER | Contact.ATTR_PAGER | Contact.ATTR_PREFERRED | Contact.ATTR_SMS
			| Contact.ATTR_WORK;
	private static final int PLACE = Contact.ATTR_HOME | Contact.ATTR_WORK | Contact.ATTR_PREFERRED;

	/** Rows of { field, data type, max values (-1 = unlimited), string array size, attribute mask }. */
	private static final int[][] CONTACT = {
		{ Contact.ADDR, PIMItem.STRING_ARRAY, -1, 7, PLACE },
		{ Contact.BIRTHDAY, PIMItem.DATE, 1, 0, 0 },
		{ Contact.EMAIL, PIMItem.STRING, -1, 0, PLACE },
		{ Contact.FORMATTED_NAME, PIMItem.STRING, 1, 0, 0 },
		{ Contact.NAME, PIMItem.STRING_ARRAY, 1, 5, 0 },
		{ Contact.NOTE, PIMItem.STRING, 1, 0, 0 },
		{ Contact.ORG, PIMItem.STRING, 1, 0, 0 },
		{ Contact.PHOTO, PIMItem.BINARY, 1, 0, 0 },
		{ Contact.REVISION, PIMItem.DATE, 1, 0, 0 },
		{ Contact.TEL, PIMItem.STRING, -1, 0, ALL_TEL },
		{ Contact.TITLE, PIMItem.STRING, 1, 0, 0 },
		{ Contact.UID, PIMItem.STRING, 1, 0, 0 },
		{ Contact.URL, PIMItem.STRING, -1, 0, PLACE },
	};

	private static final int[][] EVENT = {
		{ Event.ALARM, PIMItem.INT, 1, 0, 0 },
		{ Event.CLASS, PIMItem.INT, 1, 0, 0 },
		{ Event.END, PIMItem.DATE, 1, 0, 0 },
		{ Event.LOCATION, PIMItem.STRING, 1, 0, 0 },
		{ Event.NOTE, PIMItem.STRING, 1, 0, 0 },
		{ Event.REVISION, PIMItem.DATE, 1, 0, 0 },
		{ Event.START, PIMItem.DATE, 1, 0, 0 },
		{ Event.SUMMARY, PIMItem.STRING, 1, 0, 0 },
		{ Event.UID, PIMItem.STRING, 1, 0, 0 },
	};

	private static final int[][] TODO = {
		{ ToDo.CLASS, PIMItem.INT, 1, 0, 0 },
		{ ToDo.COMPLETED, PIMItem.BOOLEAN, 1, 0, 0 },
		{ ToDo.COMPLETION_DATE, PIMItem.DATE, 1, 0, 0 },
		{ ToDo.DUE, PIMItem.DATE, 1, 0, 0 },
		{ ToDo.NOTE, PIMItem.STRING, 1, 0, 0 },
		{ ToDo.PRIORITY, PIMItem.INT, 1, 0, 0 },
		{ ToDo.REVISION, PIMItem.DATE, 1, 0, 0 },
		{ ToDo.SUMMARY, PIMItem.STRING, 1, 0, 0 },
		{ ToDo.UID, PIMItem.STRING, 1, 0, 0 },
	};

	private FieldTable() {
	}

	static int[][] rows(int listType) {
		switch (listType) {
		case PIM.CONTACT_LIST:
			return CONTACT;
		case PIM.EVENT_LIST:
			return EVENT;
		case PIM.TODO_LIST:
			return TODO;
		default:
			throw new IllegalArgumentException("list type " + listType);
		}
	}

	/** The row of a supported field, else null. */
	static int[] row(int listType, int field) {
		int[][] rows = rows(listType);
		for (int i = 0; i < rows.length; i++) {
			if (rows[i][0] == field) {
				return rows[i];
			}
		}
		return null;
	}

	static boolean isSupported(int listType, int field) {
		return row(listType, field) != null;
	}

	/**
	 * The row of a supported field. A standard field of the type (or an extended one) that this
	 * phone does not keep gives UnsupportedFieldException, any other number IllegalArgumentException.
	 */
	static int[] check(int listType, int field) {
		int[] row = row(listType, field);
		if (row != null) {
			return row;
		}
		int last = listType == PIM.CONTACT_LIST ? Contact.URL : 108;
		if ((field >= 100 && field <= last) || field >= PIMItem.EXTENDED_FIELD_MIN_VALUE) {
			throw new UnsupportedFieldException("field " + field + " is not supported", field);
		}
		throw new IllegalArgumentException("field " + field + " is not valid");
	}

	static int[] supportedFields(int listType) {
		int[][] rows = rows(listType);
		int[] fields = new int[rows.length];
		for (int i = 0; i < rows.length; i++) {
			fields[i] = rows[i][0];
		}
		return fields;
	}
}
