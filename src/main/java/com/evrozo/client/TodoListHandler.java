package com.evrozo.client;

import java.io.IOException;

import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;
import javax.microedition.pim.ToDo;
import javax.microedition.pim.ToDoList;

import org.xmlpull.v1.XmlPullParserException;

public final class TodoListHandler extends PimListSync
{
	private static long lastSyncTime;

	TodoListHandler(final SyncContext syncContext) {
		super(PIM.TODO_LIST, "todo-list", "todo", "Todo", syncContext);
		// The serial format is fetched once here, and getItemHash fetches it again if it is still
		// null.
		this.serialFormat = PimListSync.getSerialFormat(PIM.TODO_LIST);
	}

	final SyncItem readItem() throws WrappedException, IOException, XmlPullParserException {
		String field;
		final long guid = ((field = ItemHandler.getField("guid")) == null) ? -1L : Long.parseLong(field);
		final ContactSyncItem todoItem = new ContactSyncItem(guid, ItemHandler.getField("listname"), ItemHandler.getField("luid"));
		if ((field = ItemHandler.getField("authorization")) != null) {
			todoItem.setAccessLevel(field);
		}
		if ((field = ItemHandler.getField("status")) != null) {
			todoItem.parseState(field);
		}
		while (ItemHandler.nextTag(ItemHandler.parser, "todo")) {
			if ((field = ItemHandler.getNextTagCData(ItemHandler.parser, "todo")) != null) {
				if (field.indexOf("BEGIN:VTODO") < 0) {
					throw new WrappedException(ResourceStrings.invalidVToDoText);
				}
				todoItem.parse(StringUtils.unfold(field));
			}
		}
		return todoItem;
	}

	/**
	 * Fallback key when the list has no UID: the first summary, or "Unknown" for a null item or an
	 * empty summary.
	 */
	final String getItemUid(final PIMItem pimItem) {
		if (pimItem != null) {
			final String value;
			if ((value = PimListSync.getFirstString(pimItem, ToDo.SUMMARY)) != null) {
				return value;
			}
			return "Unknown";
		}
		return "Unknown";
	}

	final void removeFromList(final PIMList list, final PIMItem pimItem) throws PIMException {
		((ToDoList)list).removeToDo((ToDo)pimItem);
	}

	final String getItemHash(final PIMItem pimItem) {
		final ToDo toDo = (ToDo)pimItem;
		if (this.serialFormat == null) {
			this.serialFormat = PimListSync.getSerialFormat(PIM.TODO_LIST);
		}
		String hashForToDo = null;
		try {
			hashForToDo = ContactSyncItem.toVCalendar(toDo, this.serialFormat);
		}
		catch (WrappedException ex) {
			try {
				hashForToDo = ContactSyncItem.toVCalendar(toDo, this.serialFormat);
			}
			catch (WrappedException ex2) {
				final ToDo copy = ((ToDoList)toDo.getPIMList()).createToDo();
				this.copyItemFields(toDo, copy, true, null);
				try {
					hashForToDo = ContactSyncItem.toVCalendar(copy, this.serialFormat);
				}
				catch (WrappedException ex3) {
					try {
						hashForToDo = ContactSyncItem.toVCalendar(copy, this.serialFormat);
					}
					catch (WrappedException ex4) {
						this.recordError(ex4);
					}
				}
			}
		}
		return hashForToDo;
	}

	final int writeItem(final PIMItem pimItem, final boolean writeCrc) throws IOException {
		final long currentTimeMillis = System.currentTimeMillis();
		final ToDo toDo = (ToDo)pimItem;
		final PIMList pimList = (ToDoList)pimItem.getPIMList();
		final String itemKey = this.buildItemKey(pimList, pimItem, this.getItemUid(pimItem));
		final String hashForToDo = this.getItemHash(toDo);
		// A list without a due date field uses the current time, and an empty field gives -1.
		final long dueDate = pimList.isSupportedField(ToDo.DUE) ? ((pimItem.countValues(ToDo.DUE) > 0) ? pimItem.getDate(ToDo.DUE, 0) : -1L) : currentTimeMillis;
		// Example: a completed item with no due value gets -1, which is below now, so it is
		// skipped; on a list without a DUE field the due date equals now, so it is never skipped.
		final boolean completed = pimList.isSupportedField(ToDo.COMPLETED) && pimItem.countValues(ToDo.COMPLETED) > 0 && pimItem.getBoolean(ToDo.COMPLETED, 0);
		// Skips an item when its due date is already past and it is marked completed; 0 means
		// nothing was written.
		if (dueDate < currentTimeMillis && completed) {
			return 0;
		}
		ItemHandler.startElement(this.itemTag);
		if (hashForToDo != null) {
			final String listAlias = (String)this.listIndexByName.get(pimList.getName());
			ItemHandler.writeAttribute("listname", listAlias);
			ItemHandler.writeAttribute("luid", itemKey);
			// Uses the REVISION date when present, else this.syncTimeStamp.
			ItemHandler.writeLongAttribute("revision", this.getItemTimestamp(pimList, pimItem, this.syncTimeStamp));
			// With writeCrc set, only a cached CRC of the vCalendar text is sent in place of the full
			// text.
			if (writeCrc) {
				ItemHandler.writeAttribute("crc", Integer.toString(cachedCrc(listAlias, itemKey, hashForToDo)));
			}
			else {
				ItemHandler.startElement("vcal");
				ItemHandler.writeEscapedText(hashForToDo);
				ItemHandler.endElement("vcal");
			}
		}
		ItemHandler.endElement(this.itemTag);
		return 1;
	}

	final PIMItem importRemoteItem(final PIMList list, final SyncItem syncItem) {
		// The imported copy is stored back on the sync item, so later steps work on the item that
		// is now in the list.
		final ToDo importToDo = ((ToDoList)list).importToDo((ToDo)PimListSync.unwrapItem(syncItem));
		((ContactSyncItem)syncItem).setPimItem(importToDo);
		return importToDo;
	}

	/**
	 * To-do items take no photo and are never merged, so both of these steps report false.
	 */
	final boolean attachPhoto(final PIMItem pimItem, final SyncItem syncItem) {
		return false;
	}

	final boolean mergeItem(final PIMItem pimItem, final PIMItem pimItem2) {
		return false;
	}

	/**
	 * The choice rests on settings alone, and both arguments are ignored.
	 */
	final boolean needsReimport(final SyncItem syncItem, final PIMItem pimItem) {
		return SyncSettings.useExternalUrl || SyncSettings.isReimportEvents();
	}

	/**
	 * The revision and UID fields are treated as bookkeeping: they supply the revision time and
	 * the item key.
	 */
	final boolean isSyncedField(final int field) {
		return field != ToDo.REVISION && field != ToDo.UID;
	}

	/**
	 * Reads the first REVISION value only when the list supports the field and the item has a
	 * value.
	 */
	protected final long getItemTimestamp(final PIMList list, final PIMItem pimItem, final long defaultTimeStamp) {
		if (list.isSupportedField(ToDo.REVISION) && pimItem.countValues(ToDo.REVISION) > 0) {
			return pimItem.getDate(ToDo.REVISION, 0);
		}
		return defaultTimeStamp;
	}

	/**
	 * Reads the first UID value only when the list supports the field and the item has a value;
	 * otherwise defaultKey is returned.
	 */
	protected final String buildItemKey(final PIMList list, final PIMItem pimItem, final String defaultKey) {
		if (list.isSupportedField(ToDo.UID) && pimItem.countValues(ToDo.UID) > 0) {
			return pimItem.getString(ToDo.UID, 0);
		}
		return defaultKey;
	}

	/**
	 * Always reports work to do.
	 */
	protected final boolean hasPendingWork() {
		return true;
	}

	static {
		TodoListHandler.lastSyncTime = 0L;
	}
}
