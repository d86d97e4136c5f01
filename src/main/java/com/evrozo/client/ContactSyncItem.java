package com.evrozo.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.pim.Event;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

/**
 * One contact, event or to-do as the server names it (guid, list id, luid), with the PIM item
 * parsed from its vCard or vCalendar text, and the bookkeeping kept for it during a sync:
 * revision, CRC, photo URL and changed flag, category changes and a note.
 */
final class ContactSyncItem extends SyncItem {

	/**
	 * The guid, list id and luid are final: copyFrom leaves them, so an item keeps the identity it
	 * was made with.
	 */
	private final long globalId;

	private final String listId;

	private final String localId;

	private PIMItem pimItem;

	private long revision;

	private int crc;

	private String photoUrl;

	private boolean photoChanged;

	/** NamedValue entries, one per category added or removed on the server; null when none. */
	private Vector categories;

	private String note;

	ContactSyncItem(long globalId, String listId, String localId) {
		this.globalId = globalId;
		this.listId = listId;
		this.localId = localId;
	}

	long getGlobalId() {
		return globalId;
	}

	String getListId() {
		return listId;
	}

	String getLocalId() {
		return localId;
	}

	PIMItem getPimItem() {
		return pimItem;
	}

	void setPimItem(PIMItem item) {
		pimItem = item;
	}

	/**
	 * Keeps the event just imported into a list and gives it the note read from the server, when
	 * the event has none and its list supports notes.
	 */
	void applyTo(PIMItem item) {
		pimItem = item;
		PIMList list = item.getPIMList();
		// The note is added only when the event has no note of its own, so a note parsed from the
		// event text is never doubled. Lists without NOTE support get no note.
		if (note != null && list != null && list.isSupportedField(Event.NOTE) && item.countValues(Event.NOTE) == 0) {
			item.addString(Event.NOTE, PIMItem.ATTR_NONE, note);
		}
	}

	long getRevision() {
		return revision;
	}

	void setRevision(long revision) {
		this.revision = revision;
	}

	void setCrc(int crc) {
		this.crc = crc;
	}

	String getPhotoUrl() {
		return photoUrl;
	}

	void setPhotoUrl(String url) {
		photoUrl = url;
	}

	boolean isPhotoChanged() {
		return photoChanged;
	}

	void setPhotoChanged(boolean changed) {
		photoChanged = changed;
	}

	void addCategory(NamedValue category) {
		if (categories == null) {
			// The Vector is made on the first add, so getCategoryChanges returns null until a
			// category arrives.
			categories = new Vector();
		}
		categories.addElement(category);
	}

	Vector getCategoryChanges() {
		return categories;
	}

	void setNote(String note) {
		this.note = note;
	}

	/**
	 * Copies everything but the identity (guid, list id, luid) from another item.
	 */
	void copyFrom(ContactSyncItem other) {
		accessLevel = other.accessLevel;
		state = other.state;
		timestamp = other.timestamp;
		// The PIM item and the categories Vector are shared with other, not copied. A later
		// addCategory on either item shows in both.
		pimItem = other.pimItem;
		revision = other.revision;
		crc = other.crc;
		photoUrl = other.photoUrl;
		photoChanged = other.photoChanged;
		categories = other.categories;
		note = other.note;
	}

	/**
	 * Turns vCard or vCalendar text into the PIM item of this sync item (the first item the text
	 * holds). The item belongs to no list until it is imported.
	 */
	void parse(String text) throws SyncException {
		PIMItem[] items;
		try {
			// The text is encoded and read as UTF-8, the same encoding write uses.
			items = PIM.getInstance().fromSerialFormat(new ByteArrayInputStream(text.getBytes("UTF-8")), "UTF-8");
		} catch (Exception e) {
			throw new SyncException(ResourceStrings.failedToReadVDataText, e);
		}
		// Text that holds no item is treated like unreadable text.
		if (items == null || items.length == 0) {
			throw new SyncException(ResourceStrings.failedToReadVDataText);
		}
		// Any further items in the text are ignored.
		pimItem = items[0];
	}

	/**
	 * Writes a contact as vCard text in the given serial format.
	 */
	static String serialize(PIMItem item, String format) throws SyncException {
		return write(item, format, ResourceStrings.failedToExportVCardText);
	}

	/**
	 * Writes an event or to-do as vCalendar text in the given serial format.
	 */
	static String toVCalendar(PIMItem item, String format) throws SyncException {
		// No message text is given, so a failure here carries only its cause.
		return write(item, format, null);
	}

	private static String write(PIMItem item, String format, String failure) throws SyncException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PIM.getInstance().toSerialFormat(item, out, "UTF-8", format);
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			// Any failure, an unsupported format included, becomes a SyncException that keeps the
			// cause.
			throw new SyncException(failure, e);
		}
	}
}
