package com.evrozo.client;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.RepeatRule;

import org.xmlpull.v1.XmlPullParserException;

public final class EventListHandler extends PimListSync
{
	/* Sync window around the current time, in milliseconds */
	private static long windowBeforeMillis = 0;
	private static long windowAfterMillis = 0;
	

	/*
	 * Create a new event list handler
	 * 
	 * context - context
	 */
	EventListHandler(SyncContext context)
	{
		// Base constructor
		super(PIM.EVENT_LIST, "event-list", "event", "Events", context);

		// Setup file format
		serialFormat = getSerialFormat(PIM.EVENT_LIST);
	}
	
	static void setWindow(long nbDaysBefore, long nbDaysAfter, long mode)
	{
		// Converts days to milliseconds, e.g. 7 days gives 604800000; -1 days after stays -1, no
		// upper bound.
		windowBeforeMillis = nbDaysBefore * 24L * 3600L * 1000L;
		windowAfterMillis = (nbDaysAfter == -1) ? -1 : nbDaysAfter * 24L * 3600L * 1000L;
	}	

	/**
	 * Read a remote item and create its sync counterpart
	 * 
	 * @return The new sync item
	 */
	final SyncItem readItem() throws SyncException, IOException, XmlPullParserException
	{
		// Identity handling
		long guid;
		String guidStr = ItemHandler.getField("guid");

		if (guidStr == null) {
			guid = -1;
		} else {
			// A non-numeric guid throws NumberFormatException here.
			guid = Long.parseLong(guidStr);
		}

		ContactSyncItem item = new ContactSyncItem(guid,
			ItemHandler.getField("listname"), ItemHandler.getField("luid"));

		// Access level
		String authLevel = ItemHandler.getField("authorization");
		if (authLevel != null)
			item.setAccessLevel(authLevel);

		// Get state
		String state = ItemHandler.getField("status");
		if (state != null)
			item.parseState(state);
		
		// Read all sub-elements
		while (ItemHandler.nextTag(ItemHandler.parser, "event") == true) {
			// Get all vevent info
			String vevent = ItemHandler.getNextTagCData(ItemHandler.parser, "event");

			if (vevent == null)
				continue;

			int beginString;
			int eolString;

			// Patch the VEVENT
			int startIndex = vevent.indexOf("BEGIN:VEVENT");
			// Fails the whole item, not just this element, when a VEVENT block is missing.
			if (startIndex < 0) {
				throw new SyncException(ResourceStrings.invalidVEventText);
			} else {
				vevent = StringUtils.unfold(vevent);

				// Patch DTNOTE command
				if ((SyncSettings.addSummaryToEvent == true) && (vevent.indexOf("DTNOTE") != -1)) {
					beginString = vevent.indexOf("DTNOTE");

					if (beginString != -1) {
						eolString = vevent.indexOf('\n', beginString);
						if (eolString != -1) {
							// Keep the DTNOTE value and drop the line
							int colonOff = vevent.indexOf(':', beginString);

							// The note is taken only when the colon sits on the DTNOTE line
							// itself. The line is dropped either way.
							if ((colonOff != -1) && (colonOff < eolString)) {
								item.setNote(vevent.substring(colonOff + 1, eolString).trim());
							}
							StringBuffer buf = StringUtils.obtainBuffer();
							buf.append(vevent.substring(0, beginString));
							buf.append(vevent.substring(eolString + 1));
							vevent = buf.toString();
							StringUtils.releaseBuffer(buf);
						}
					}
				}

				// Strip the " #0" marker from repeat rules
				if ((SyncSettings.addRepeatEndlessly == true)
						&& ((beginString = vevent.indexOf("RRULE:")) != -1)) {
					int repeatIndex = vevent.indexOf(" #0");

					if (repeatIndex != -1) {
						StringBuffer buf = StringUtils.obtainBuffer();
						buf.append(vevent.substring(0, repeatIndex));
						// Removes the marker plus one more character, so the " #0" must sit right
						// before a line break; the "\n" after it is dropped too.
						buf.append(vevent.substring(repeatIndex + " #0".length() + 1));
						vevent = buf.toString();
						StringUtils.releaseBuffer(buf);
					}
				}

				try {
					// Parse errors are ignored, so an item with bad text is still returned.
					item.parse(vevent);
				} catch (Throwable t) {
				}
			}
		}

		return item;
	}

	/**
	 * Given an item, return its summary, if present.
	 * 
	 * @param item Item
	 * 
	 * @return Item summary, or "Unknown"
	 */
	final String getItemUid(PIMItem item)
	{
		if (item != null) {
			String key = getFirstString(item, Event.SUMMARY);

			if (key != null)
				return key;

			return "Unknown";
		}

		return "Unknown";
	}

	/**
	 * Removes the given event from the event list.
	 * 
	 * @param item Item
	 */
	final void removeFromList(PIMList pimList, PIMItem item) throws PIMException
	{
		EventList eventList = (EventList) pimList;
		Event event = (Event) item;

		eventList.removeEvent(event);
	}

	/**
	 * Given a PIM item, return its vCalendar representation for CRCs and such
	 * 
	 * @param item Item
	 * 
	 * @return Text containing the formatted item representation
	 */
	final String getItemHash(PIMItem item)
	{
		Event event = (Event) item;

		// Check if the file format is set and if it is not, set it
		if (serialFormat == null) {
			serialFormat = getSerialFormat(PIM.EVENT_LIST);
		}

		String vevent = null;

		// Set when the repeat rule has neither a count nor an end date
		boolean isRepeatFixNeeded = false;

		try {
			try {
				RepeatRule repeat = event.getRepeat();

				if (repeat != null) {
					int count = -1;

					try {
						count = repeat.getInt(RepeatRule.COUNT);
					} catch (Exception ex) {
					}

					long until = -1;

					try {
						until = repeat.getDate(RepeatRule.END);
					} catch (Throwable ex) {
					}

					// Both values stay at -1 when the rule has no count and no end date, or when
					// reading them failed.
					if ((until == -1) && (count == -1)) {
						isRepeatFixNeeded = true;
					}
				}
			} catch (Exception ex) {
				// Unreadable repeat rule - drop it
				event.setRepeat(null);
			}

			// Get item text
			vevent = ContactSyncItem.toVCalendar(event, serialFormat);

			// Remove a duplicated version number
			int statusIndex;
			// For "VERSION:1.0:1.0" only the first "VERSION:1.0" is kept.
			if ((statusIndex = vevent.indexOf("VERSION:1.0:1.0")) != -1) {
				vevent = vevent.substring(0, statusIndex + "VERSION:1.0".length())
					+ vevent.substring(statusIndex + "VERSION:1.0:1.0".length());
			}

			// Mark an endless repeat rule with " #0"
			if ((SyncSettings.addRepeatEndlessly == true) && (isRepeatFixNeeded == true)) {
				// Inserts the marker just before the line break that precedes END:VEVENT, which is
				// the line break readItem drops along with the marker.
				int searchIndex = vevent.indexOf("\r\nEND:VEVENT");

				if (searchIndex != -1) {
					StringBuffer buf = StringUtils.obtainBuffer();
					buf.append(vevent.substring(0, searchIndex));
					buf.append(" #0");
					buf.append(vevent.substring(searchIndex));
					vevent = buf.toString();
					StringUtils.releaseBuffer(buf);
				}
			}

			// A repeat rule written as "RRULE:1" is rewritten to "RRULE:YD1 #0"
			if (SyncSettings.fixYearlyRepeatRule == true) {
				int rruleIndex;
				if ((rruleIndex = vevent.indexOf("RRULE")) != -1) {
					int start = rruleIndex + "RRULE".length();
					int end = start + "1\r\n".length();

					// Get substring
					String sub = vevent.substring(start + 1, end + 1);
					if (sub.equals("1\r\n") == true) {
						// Construct a fixed buffer
						StringBuffer buf = StringUtils.obtainBuffer();
						buf.append(vevent.substring(0, start + 1));
						// Add YD header
						buf.append("YD");
						// Copy the previous
						buf.append(vevent.substring(start + 1, end - 1));
						buf.append(" #0");
						// Get the rest
						buf.append(vevent.substring(end - 1));
						vevent = buf.toString();
						StringUtils.releaseBuffer(buf);
					}
				}
			}

			// Meetings get their location added; phone calls get the note
			// merged into the summary.
			if (SyncSettings.addSummaryToEvent) {
				String location;
				int locIndex;

				// Go for meeting
				if ((vevent.indexOf("CATEGORIES:MEETING") != -1)
						&& StringUtils.isNotEmpty(location = getFirstString(event, Event.LOCATION))
						&& ((locIndex = vevent.indexOf("END:VEVENT")) != -1)) {
					// Create a fixed buffer
					StringBuffer buf = StringUtils.obtainBuffer();
					buf.append(vevent.substring(0, locIndex));
					// Add LOCATION
					buf.append("LOCATION:");
					buf.append(location);
					buf.append("\r\n");
					// Copy previous
					buf.append(vevent.substring(locIndex));
					vevent = buf.toString();
					StringUtils.releaseBuffer(buf);
				}
				
				// Go for phone call
				if (vevent.indexOf("CATEGORIES:PHONE CALL") != -1) {
					String summary = getFirstString(event, Event.SUMMARY);
					String note = getFirstString(event, Event.NOTE);

					if (summary != null) {
						// Patch VEvent - remove summary
						int summaryIndex = vevent.indexOf("SUMMARY");
						if (summaryIndex != -1) {
							// Find the end of the line
							int crlfIndex = vevent.indexOf('\n', summaryIndex);
							if (crlfIndex != -1) {
								// Create a fixed buffer
								StringBuffer buf = StringUtils.obtainBuffer();
								buf.append(vevent.substring(0, summaryIndex));
								buf.append(vevent.substring(crlfIndex + 1));
								vevent = buf.toString();
								StringUtils.releaseBuffer(buf);
							}
						}

						// Set summary as note + summary
						int eventIndex = vevent.indexOf("END:VEVENT");
						if (eventIndex != -1) {
							// Create a fixed buffer
							StringBuffer buf = StringUtils.obtainBuffer();
							// Add summary
							buf.append(vevent.substring(0, eventIndex));
							// The new summary reads as the note, a space, then the original
							// summary, e.g. "Call back Bob".
							buf.append("SUMMARY;CHARSET=UTF-8:");
							
							// Write note, if any
							if (note != null) {
								buf.append(note);
								buf.append(' ');
							}
							
							// Write summary
							buf.append(summary);
							buf.append("\r\n");
							
							// Write note again
							if (note != null) {
								buf.append("NOTE;CHARSET=UTF-8:");
								buf.append(note);
								buf.append("\r\n");
							}

							// Copy previous
							buf.append(vevent.substring(eventIndex));
							vevent = buf.toString();
							
							// If the last byte is a 0 byte, remove it
							try {
								// Drops only a single trailing zero byte; the string is re-decoded
								// from UTF-8 without it.
								byte[] utf8 = vevent.getBytes("UTF-8");
								if ((utf8.length > 0) && (utf8[utf8.length-1] == 0)) {
									vevent = new String(utf8, 0, utf8.length-1, "UTF-8");
								}
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							
							// The buffer is released only after the byte check above, and only
							// along this path.
							StringUtils.releaseBuffer(buf);
						}
					}
				}
			}
		} catch (SyncException ex) {
			// Problems while filling in - try again, with the repeat
			// rule removed
			RepeatRule repeat = event.getRepeat();
			try {
				// The repeat rule is put back whether the retry succeeds or throws.
				event.setRepeat(null);

				// Get item text
				vevent = ContactSyncItem.toVCalendar(event, serialFormat);

				// Restore repeat
				event.setRepeat(repeat);
			} catch (SyncException thrd) {
				event.setRepeat(repeat);
				// Encode a copy of the item instead
				EventList eventList = (EventList) event.getPIMList();
				Event dummy = eventList.createEvent();
				// The copy is what gets encoded when both tries on the event itself fail.
				copyItemFields(event, dummy, true, null);

				dummy.setRepeat(event.getRepeat());

				try {
					vevent = ContactSyncItem.toVCalendar(dummy, serialFormat);
				} catch (SyncException nx) {
					try {
						// A second try with the same copy; if it also fails, the failure is
						// recorded and null is returned.
						vevent = ContactSyncItem.toVCalendar(dummy, serialFormat);
					} catch (SyncException nux) {
						recordError(nux);
					}
				}
			}
		}

		return vevent;
	}

	/**
	 * Writes a PIM item to the output, if it lies within the sync window.
	 * 
	 * @param item Local item
	 * @param writeCrc true if writing CRC, false if the item is to be written in full
	 * 
	 * @return 1 if item was written, 0 if item was discarded
	 */
	final int writeItem(PIMItem item, boolean writeCrc) throws IOException
	{
		// Sync window bounds; no upper bound when the after-window is -1
		long lastModLB = System.currentTimeMillis() - windowBeforeMillis;
		long lastModUb = (System.currentTimeMillis() + windowAfterMillis);
		// A window of -1 means no upper bound. Set it directly, since setWindow keeps -1 as it is.
		if (windowAfterMillis == -1) {
			lastModUb = -1;
		}

		Event event = (Event) item;
		EventList eventList = (EventList) item.getPIMList();
		String fullUid = buildItemKey(eventList, item, getItemUid(item));
		String vevent = getItemHash(event);
		long endAt;

		try {
			// Get when the event ends
			endAt = getFieldDate(Event.END, eventList, item, lastModLB);
		} catch (Throwable catchAll) {
			endAt = -1;
		}

		if ((endAt != -1) && (endAt < lastModLB)) {
			// Ended before the window - but could be part of a repeat set
			RepeatRule repeat = event.getRepeat();

			if (repeat != null) {
				// Looks for an occurrence between the end time and a point a fixed span past the
				// window start; with none, the event is skipped.
				Enumeration next = repeat.dates(endAt, endAt, lastModLB + 5785344000L);

				try {
					if (next.hasMoreElements() == false) {
						return 0;
					}
				} catch (Exception ex) {
				}
			} else {
				// Skips the event when its text has neither RRULE nor RDATE, or there is no text;
				// either marker keeps it.
				if ((vevent == null) || ((vevent.indexOf("RRULE") == -1) && (vevent.indexOf("RDATE") == -1))) {
					return 0;
				}
			}
		}

		// Skip events starting after the window
		long startAt = getFieldDate(Event.START, eventList, item, lastModUb);
		// A negative upper bound turns this check off.
		if ((lastModUb >= 0) && (startAt > lastModUb)) {
			return 0;
		}

		// Now output it
		ItemHandler.startElement(itemTag);

		if (vevent != null) {
			// Resolves to null when the list name has no entry in the map.
			String listAlias = (String) listIndexByName.get(eventList.getName());

			// Store list name
			ItemHandler.writeAttribute("listname", listAlias);

			// Store remote record id.
			ItemHandler.writeAttribute("luid", fullUid);

			// Store the timestamp associated with this update
			ItemHandler.writeLongAttribute("revision",
				getItemTimestamp(eventList, item, syncTimeStamp));

			// The rest depends on whether we write CRCs or full
			if (writeCrc == true) {
				// In CRC mode only a checksum of the text is written, not the text itself.
				ItemHandler.writeAttribute("crc", Integer.toString(cachedCrc(listAlias,
					fullUid, vevent)));
			} else {
				// Write item
				ItemHandler.startElement("vcal");
				ItemHandler.writeCData(vevent);
				ItemHandler.endElement("vcal");
			}
		}

		ItemHandler.endElement(itemTag);

		return 1;
	}

	/**
	 * Imports the remote item into the list and returns the new event.
	 * 
	 * @param list List the item is imported into
	 * @param sitem Remote item
	 * 
	 * @return Native PIMItem corresponding to passed unified object
	 */
	final PIMItem importRemoteItem(PIMList list, SyncItem sitem)
	{
		EventList eventList = (EventList) list;
		Event event = (Event) unwrapItem(sitem);
		// Do actual import
		event = eventList.importEvent(event);

		((ContactSyncItem) sitem).applyTo(event);

		return event;
	}

	/**
	 * Given a remote item and a local item, finds out whether the local item
	 * matches the given item.
	 * 
	 * @param sitem Remote item (sitem)
	 * @param item Local item
	 * 
	 * @return The reimport-events setting
	 */
	final boolean needsReimport(SyncItem sitem, PIMItem item)
	{
		// Ignores both items and returns the setting alone.
		return SyncSettings.isReimportEvents();
	}

	/**
	 * Not used in event list.
	 * 
	 * @param ritem Local item
	 * @param item Remote item
	 * 
	 * @return False
	 */
	final boolean attachPhoto(PIMItem ritem, SyncItem item)
	{
		return false;
	}

	/**
	 * Not used in event list.
	 * 
	 * @param clone Item to be used as source in clone
	 * @param original Original item which will be cloned
	 * 
	 * @return False
	 */
	final boolean mergeItem(PIMItem clone, PIMItem original)
	{
		return false;
	}

	final boolean isSyncedField(int field)
	{
		// Revision, UID and note are not synced
		switch (field) {
		// These fields are left out when copying fields between items.
		case Event.REVISION:
		case Event.UID:
		case Event.NOTE:

			return false;
		}

		// Anything else, sync
		return true;
	}

	protected final long getItemTimestamp(PIMList list, PIMItem item, long defaultTimeStamp)
	{
		// Check for item timestamp
		if (list.isSupportedField(Event.REVISION) == true) {
			if (item.countValues(Event.REVISION) > 0) {
				return item.getDate(Event.REVISION, 0);
			}
		}

		return defaultTimeStamp;
	}

	/**
	 * Build up a key for a record based on a list and an item. In PIM, this is done
	 * based on Event.UID.
	 * 
	 * @param list List
	 * @param item Item
	 * @param defaultKey Default key to be used, if item cannot provide it
	 * 
	 * @return Peer key for record
	 */
	protected final String buildItemKey(PIMList list, PIMItem item, String defaultKey)
	{
		// Check for item UID
		if (list.isSupportedField(Event.UID) == true) {
			if (item.countValues(Event.UID) > 0) {
				return item.getString(Event.UID, 0);
			}
		}

		return defaultKey;
	}

	// Get the date associated with a field; -1 if supported but unset.
	private static long getFieldDate(final int field, final PIMList list, final PIMItem event,
		long defaultTimeStamp)
	{
		if (list.isSupportedField(field) == true) {
			if (event.countValues(field) > 0) {
				return event.getDate(field, 0);
			}
		} else {
			return defaultTimeStamp;
		}

		return -1;
	}

	protected final boolean hasPendingWork()
	{
		// Always reports pending work.
		return true;
	}
}
