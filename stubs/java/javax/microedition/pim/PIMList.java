/* Stand-in for the phone's PIM store (JSR-75): an open list of contacts, events or to-dos, with its categories and field support. */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {

	String UNCATEGORIZED = null;

	String getName();

	void close() throws PIMException;

	/**
	 * JSR-75 also has filtered items() and category rename/delete; not here.
	 */
	Enumeration items() throws PIMException;

	String[] getCategories() throws PIMException;

	void addCategory(String category) throws PIMException;

	int maxCategories();

	boolean isSupportedField(int field);

	int[] getSupportedFields();

	boolean isSupportedArrayElement(int stringArrayField, int arrayElement);

	int getFieldDataType(int field);

	int maxValues(int field);

	int stringArraySize(int stringArrayField);
}
