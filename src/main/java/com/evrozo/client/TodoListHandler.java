package com.evrozo.client;

import java.io.IOException;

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
		super(3, "todo-list", "todo", "Todo", syncContext);
		this.itemPrefix = PimListSync.getSerialFormat(3);
	}

	final SyncItem readItem() throws WrappedException, IOException, XmlPullParserException {
		String field;
		final long n = ((field = ItemHandler.getField("guid")) == null) ? -1L : Long.parseLong(field);
		final ContactSyncItem todoItem = new ContactSyncItem(n, ItemHandler.getField("listname"), ItemHandler.getField("luid"));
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

	final String getItemUid(final PIMItem pimItem) {
		if (pimItem != null) {
			final String value;
			if ((value = PimListSync.getFirstString(pimItem, 107)) != null) {
				return value;
			}
			return "Unknown";
		}
		return "Unknown";
	}

	/**
	 * Removes the to-do from its list rather than storing it.
	 */
	final void removeFromList(final PIMList list, final PIMItem pimItem) throws PIMException {
		((ToDoList)list).removeToDo((ToDo)pimItem);
	}

	/**
	 * Tries the item itself twice, then twice on a copy of its fields in a newly created to-do.
	 * Returns null and records an error if every attempt fails.
	 */
	final String getItemHash(final PIMItem pimItem) {
		final ToDo toDo = (ToDo)pimItem;
		if (this.itemPrefix == null) {
			this.itemPrefix = PimListSync.getSerialFormat(3);
		}
		String hashForToDo = null;
		try {
			hashForToDo = ContactSyncItem.toVCalendar(toDo, this.itemPrefix);
		}
		catch (WrappedException ex) {
			try {
				hashForToDo = ContactSyncItem.toVCalendar(toDo, this.itemPrefix);
			}
			catch (WrappedException ex2) {
				final ToDo todo = ((ToDoList)toDo.getPIMList()).createToDo();
				this.copyItemFields(toDo, todo, true, null);
				try {
					hashForToDo = ContactSyncItem.toVCalendar(todo, this.itemPrefix);
				}
				catch (WrappedException ex3) {
					try {
						hashForToDo = ContactSyncItem.toVCalendar(todo, this.itemPrefix);
					}
					catch (WrappedException ex4) {
						this.recordError(ex4);
					}
				}
			}
		}
		return hashForToDo;
	}

	final int writeItem(final PIMItem pimItem, final boolean b) throws IOException {
		final long currentTimeMillis = System.currentTimeMillis();
		final ToDo toDo = (ToDo)pimItem;
		final PIMList pimList = (ToDoList)pimItem.getPIMList();
		final String itemKey = this.buildItemKey(pimList, pimItem, this.getItemUid(pimItem));
		final String hashForToDo = this.getItemHash(toDo);
		final long n = currentTimeMillis;
		// A list without field 103 uses the current time, and an empty field gives -1.
		final long n2 = pimList.isSupportedField(103) ? ((pimItem.countValues(103) > 0) ? pimItem.getDate(103, 0) : -1L) : n;
		final boolean b2 = pimList.isSupportedField(101) && pimItem.countValues(101) > 0 && pimItem.getBoolean(101, 0);
		// Skips an item when its 103 date is already past and its 101 flag is set; 0 means nothing
		// was written.
		if (n2 < currentTimeMillis && b2) {
			return 0;
		}
		ItemHandler.startElement(this.itemTag);
		if (hashForToDo != null) {
			this.getItemUid(toDo);
			final String listAlias = (String)this.listIndexByName.get(pimList.getName());
			ItemHandler.writeAttribute("listname", listAlias);
			ItemHandler.writeAttribute("luid", itemKey);
			ItemHandler.writeLongAttribute("revision", this.getItemTimestamp(pimList, pimItem, this.syncTimeStamp));
			// With b set, only a cached CRC of the vCalendar text is sent in place of the full
			// text.
			if (b) {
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
		final ToDo importToDo = ((ToDoList)list).importToDo((ToDo)PimListSync.unwrapItem(syncItem));
		((ContactSyncItem)syncItem).setPimItem(importToDo);
		return importToDo;
	}

	final boolean attachPhoto(final PIMItem pimItem, final SyncItem syncItem) {
		return false;
	}

	final boolean mergeItem(final PIMItem pimItem, final PIMItem pimItem2) {
		return false;
	}

	final boolean needsReimport(final SyncItem syncItem, final PIMItem pimItem) {
		return SyncSettings.useExternalUrl || SyncSettings.isReimportEvents();
	}

	/**
	 * Fields 106 and 108 are treated as bookkeeping: they supply the revision time and the item
	 * key.
	 */
	final boolean isSyncedField(final int n) {
		return n != 106 && n != 108;
	}

	protected final long getItemTimestamp(final PIMList list, final PIMItem pimItem, final long n) {
		if (list.isSupportedField(106) && pimItem.countValues(106) > 0) {
			return pimItem.getDate(106, 0);
		}
		return n;
	}

	protected final String buildItemKey(final PIMList list, final PIMItem pimItem, final String s) {
		if (list.isSupportedField(108) && pimItem.countValues(108) > 0) {
			return pimItem.getString(108, 0);
		}
		return s;
	}

	protected final boolean hasPendingWork() {
		return true;
	}

	static {
		TodoListHandler.lastSyncTime = 0L;
	}
}
