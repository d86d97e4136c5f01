/*
 * Keeps the device's PIM lists of one list type in step with a sync server, and leaves the
 * per-type item work (keys, hashes, writing, importing, merging) to subclasses through the
 * abstract methods. runSync drives a pass. countChanges opens the lists through getOrOpenList and
 * sums per-item hash codes into totalCrc. sendItems posts a CRC listing and hands the reply to
 * receiveChunks, and sendChunks then posts the requested items in chunks. Items given to saveItem
 * are stored at once when new; updates and deletions are queued in pendingModified and
 * deletedItems, and applyPending applies them in one walk over the lists. Open lists, caches and
 * queues are hashtables shared by these methods, and resetLists(true) clears them when runSync
 * ends.
 */
package com.evrozo.client;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.pim.FieldFullException;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;
import javax.microedition.pim.UnsupportedFieldException;

abstract class PimListSync extends ItemHandler {

    /**
     * One PIM instance is shared by every instance of every subclass, so list opening and the
     * serial format lookup all go through it.
     */
    protected static PIM pim = PIM.getInstance();
    /**
     * Lists opened through getOrOpenList, keyed by the name PIMList.getName() returns; closeList
     * and resetLists remove them again.
     */
    private final Hashtable openLists = new Hashtable();
    /**
     * Name of the first list opened while openLists was empty; an empty or null name passed to
     * getOpenList or closeList falls back to it.
     */
    private String defaultListName = null;
    /**
     * Per-pass counters, zeroed at the start of runSync; runSync copies itemsAdded, itemsUpdated
     * and itemsDeleted into the inherited summary counts after sendChanges.
     */
    private int itemsSent = 0;
    private int itemsAdded = 0;
    private int itemsUpdated = 0;
    private int itemsDeleted = 0;
    /**
     * Last sync time given to runSync; sent as the YJ-LastSync header on every request of the
     * pass.
     */
    private long lastSyncTime;
    /**
     * Sum of the hash codes of all item hashes read by countChanges, kept as a long so the int sum
     * cannot wrap; runSync compares it with the previous pass's value.
     */
    private long totalCrc;
    /**
     * Local wall-clock time of the pass start, set in runSync; sent as YJ-TimeStamp and passed to
     * writeResponse and sendChanges.
     */
    long syncTimeStamp;
    /**
     * Maps a list-qualified item key (from buildKey) to the Integer hash code of the item's hash;
     * writeAdded reads it back for the crc attribute.
     */
    private Hashtable crcCache = new Hashtable(50);
    /**
     * Maps an item key to the decimal string of a hash code; resetLists never clears it, so it
     * outlives a pass.
     */
    private Hashtable hashCache = new Hashtable(50);
    /**
     * Maps a list name to its position in listNames as a string ("0", "1", ...); listNameByIndex
     * holds the reverse, which storeRemoteItem uses to turn a server list id back into a list
     * name.
     */
    protected final Hashtable listIndexByName = new Hashtable();
    protected final Hashtable listNameByIndex = new Hashtable();
    /**
     * Names from pim.listPIMLists, refreshed by countChanges and allListsEmpty; a list's position
     * here is its list id, and resetLists(true) sets it to null, which makes sendItems return
     * early.
     */
    protected String[] listNames = null;
    /**
     * Server updates waiting for applyPending, keyed by buildKey(listId, localId); an entry is
     * removed once its device item is found.
     */
    private final Hashtable pendingModified = new Hashtable();
    /**
     * Items this pass stored on the device, keyed by buildKey(listId, itemKey); runSync passes the
     * keys to sendChanges, which writes them through writeAdded.
     */
    private Hashtable localItemsByKey = new Hashtable();
    /**
     * Server deletions waiting for applyPending, under the same key form as pendingModified;
     * runSync also passes the values to sendChanges for writeDeleted.
     */
    private final Hashtable deletedItems = new Hashtable();
    /**
     * Items whose device copy handleItemFull removed and which applyPending creates again once the
     * list walk is over.
     */
    private Vector deferredItems = new Vector();
    protected String serialFormat = null;
    /**
     * When true only the first list is processed and keys carry no list id prefix.
     */
    protected boolean singleListMode = false;
    private final Vector pendingDeletes = new Vector();
    /**
     * Set at the start of sendItems and sendChunks and cleared after the first applyPending of the
     * pass, so queued changes are applied once, before the first new item is stored.
     */
    private boolean syncNeeded;

    PimListSync(final int listType, String name, String tag, String recordName, SyncContext context) {
        super(listType, name, tag, recordName, context);
    }

    abstract String getItemUid(PIMItem pimitem);

    abstract void removeFromList(PIMList pimlist, PIMItem pimitem) throws PIMException;

    /**
     * Writes one item into the current output; sendItems passes crcOnly true. sendChunks reads the
     * result: 0 means not sent, 2 means sent and the chunk is to be closed, any other value means
     * sent.
     */
    abstract int writeItem(PIMItem pimitem, boolean crcOnly) throws IOException, SyncException;

    abstract String getItemHash(PIMItem pimitem);

    /**
     * Builds a new device item in the given list from a server item; commitNewItem commits the
     * result.
     */
    abstract PIMItem importRemoteItem(PIMList pimlist, SyncItem syncitem);

    abstract boolean attachPhoto(PIMItem pimitem, SyncItem syncitem) throws IOException;

    abstract boolean isSyncedField(int field);

    /**
     * Its result becomes the revision stored on the local record in storeRemoteItem and written by
     * writeAdded.
     */
    abstract long getItemTimestamp(PIMList pimlist, PIMItem pimitem, long globalId);

    /**
     * A null result makes countChanges, sendChunks and applyPending skip the item.
     */
    abstract String buildItemKey(PIMList pimlist, PIMItem pimitem, String uid);

    /**
     * Returns null when the field has no value, and also when reading it throws anything, so
     * callers cannot tell those cases apart.
     */
    static String getFirstString(PIMItem pimitem, int field) {
        try {
            if (pimitem.countValues(field) > 0) {
                return pimitem.getString(field, 0);
            }
        } catch (Exception _ex) {
        }
        return null;
    }

    /**
     * The cast means any SyncItem passed here must be a ContactSyncItem, else ClassCastException.
     */
    static PIMItem unwrapItem(SyncItem syncitem) {
        return ((ContactSyncItem) syncitem).getPimItem();
    }

    /**
     * Deletes every item of every list (only the first in single-list mode) and adds each deletion
     * to the inherited deletedCount.
     */
    final void onReset() {
        try {
            try {
                String[] names = pim.listPIMLists(typeIndex);
                if (StringUtils.isNotEmpty(names)) {
                    int count;
                    if (singleListMode) {
                        count = 1;
                    } else {
                        count = names.length;
                    }
                    for (int j = 0; j < count; j++) {
                        PIMList pimlist = getOrOpenList(names[j]);
                        try {
                            Enumeration enumeration = pimlist.items();
                            while (enumeration.hasMoreElements()) {
                                PIMItem pimitem = (PIMItem) enumeration.nextElement();
                                String uid = getItemUid(pimitem);
                                try {
                                    logEnd(uid);
                                    removeFromList(pimlist, pimitem);
                                    // Counts only removals that returned normally; an item whose
                                    // removal throws PIMException is logged, recorded and skipped,
                                    // and the walk goes on.
                                    deletedCount++;
                                } catch (PIMException pimexception) {
                                    logDebug(StringUtils.format(ResourceStrings.failedToDeleteOptions[typeIndex], uid));
                                    recordError(pimexception);
                                } catch (SecurityException securityexception) {
                                    logDebug(StringUtils.format(ResourceStrings.notAuthToDeleteOptions[typeIndex], uid));
                                    throw new SyncException(StringUtils.format(ResourceStrings.notAuthToDeleteOptions[typeIndex], uid));
                                }
                            }
                        } catch (PIMException pimexception) {
                            logDebug(StringUtils.format(ResourceStrings.readListFailures[typeIndex], names[j]));
                            recordError(pimexception);
                        } catch (SecurityException securityexception) {
                            logDebug(StringUtils.format(ResourceStrings.notAuthToReadLists[typeIndex], names[j]));
                            throw new SyncException(StringUtils.format(ResourceStrings.notAuthToReadLists[typeIndex], names[j]));
                        } finally {
                            // Closing here, in finally, also drops the list from openLists, so a
                            // later getOrOpenList opens it fresh.
                            closeList(pimlist, names[j]);
                        }
                    }

                } else {
                    log(ResourceStrings.noListsAvailable[typeIndex]);
                }
            } catch (SecurityException securityexception) {
                throw new SyncException(ResourceStrings.notAuthToGetLists[typeIndex], securityexception);
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * A null or empty name looks up defaultListName; returns null when that list is not open.
     */
    protected final PIMList getOpenList(String name) {
        String key = name;
        if (!StringUtils.isNotEmpty(key)) {
            key = defaultListName;
        }
        return (PIMList) openLists.get(key);
    }

    /**
     * Opens read-write; a null or empty name opens the platform's default list of this type. Every
     * failure becomes a SyncException naming the list.
     */
    private final PIMList openList(String name) throws SyncException {
        try {
            try {
                if (StringUtils.isNotEmpty(name)) {
                    return pim.openPIMList(typeIndex, PIM.READ_WRITE, name);
                } else {
                    return pim.openPIMList(typeIndex, PIM.READ_WRITE);
                }
            } catch (SecurityException securityexception) {
                throw new SyncException(StringUtils.format(ResourceStrings.notAuthToOpenLists[typeIndex], name));
            } catch (IllegalArgumentException illegalargumentexception) {
                throw new SyncException(StringUtils.format(ResourceStrings.failedToOpenLists[typeIndex], name), illegalargumentexception);
            } catch (Throwable throwable) {
                throw new SyncException(StringUtils.format(ResourceStrings.failedToOpenLists[typeIndex], name), throwable);
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Returns the cached list when one is open under this name, otherwise opens and caches it.
     */
    protected final PIMList getOrOpenList(String name) throws SyncException {
        PIMList pimlist = getOpenList(name);
        if (pimlist == null) {
            pimlist = openList(name);
            // Only the first list opened into an empty cache becomes the default, e.g. after
            // resetLists the next list opened takes the role.
            if (openLists.isEmpty()) {
                defaultListName = pimlist.getName();
            }
            // Cached under the name the list reports, not the name asked for; a lookup by a
            // different name for the same list opens it again.
            openLists.put(pimlist.getName(), pimlist);
        }
        return pimlist;
    }

    /**
     * Closes the lists still open and drops the state of the last pass.
     */
    final void close() {
        resetLists(true);
    }

    /**
     * Closes the list and forgets it; an empty name means the default list.
     */
    protected final void closeList(PIMList pimlist, String name) {
        try {
            pimlist.close();
            String key = name;
            if (!StringUtils.isNotEmpty(key)) {
                key = defaultListName;
            }
            // Reached only when close succeeded; after a PIMException the entry stays in openLists
            // and resetLists closes it again later.
            openLists.remove(key);
        } catch (PIMException pimexception) {
            pimexception.printStackTrace();
        }
    }

    /**
     * obj is a key of localItemsByKey; writes one "updated" record with the list id, local id,
     * global id, revision and crc.
     */
    final void writeAdded(Object obj) throws IOException {
        String key = (String) obj;
        ContactSyncItem item = (ContactSyncItem) localItemsByKey.get(key);
        String localId = item.getLocalId();
        long revision = item.getRevision();
        // An entry must exist under the same key or crc.intValue() throws; the recount in runSync
        // before sendChanges stores one under buildKey(listId, itemKey) for each item still on the
        // device.
        Integer crc = (Integer) crcCache.get(key);
        long globalId = item.getGlobalId();
        String listId = item.getListId();
        int crcValue = crc.intValue();
        writeAttribute("listname", listId);
        writeAttribute("luid", localId);
        writeLongAttribute("guid", globalId);
        // Added and updated items are both reported with this status.
        writeAttribute("status", "updated");
        writeLongAttribute("revision", revision);
        writeLongAttribute("crc", crcValue);
    }

    /**
     * obj is a queued deletion from deletedItems; only ids and the status are written.
     */
    final void writeDeleted(Object obj) throws IOException {
        ContactSyncItem item = (ContactSyncItem) obj;
        writeAttribute("listname", item.getListId());
        writeAttribute("luid", item.getLocalId());
        writeLongAttribute("guid", item.getGlobalId());
        writeAttribute("status", "deleted");
    }

    /**
     * Returns the cached CRC for key when present; otherwise returns the hash code of hash (0 when
     * hash is null) and caches it under buildKey(listId, key).
     */
    final int cachedCrc(String listId, String key, String hash) {
        Integer integer = key == null ? null : (Integer) crcCache.get(key);
        if (integer == null) {
            // Example: a null hash gives 0, and storeRemoteItem then skips its category hash step.
            int crc = hash == null ? 0 : hash.hashCode();
            if (key != null) {
                String fullKey = buildKey(listId, key);
                crcCache.put(fullKey, new Integer(crc));
            }
            return crc;
        } else {
            return integer.intValue();
        }
    }

    /**
     * Returns the cached number for key, or the hash code of value (0 when null) cached as its
     * decimal string; a cached string that does not parse yields 0.
     */
    final int cachedHash(String key, String value) {
        String cached = key == null ? null : (String) hashCache.get(key);
        if (cached == null) {
            int hash = value == null ? 0 : value.hashCode();
            if (key != null) {
                hashCache.put(key, String.valueOf(hash));
            }
            return hash;
        } else {
            return StringUtils.parseInt(cached, 0);
        }
    }

    final long getTotalCrc() {
        return totalCrc;
    }

    /**
     * Sync and Backup both count local changes, post the CRC request, then send the requested
     * items in chunks. Restore skips chunking. After that, every command recounts the CRCs and
     * reports adds, updates and deletes through sendChanges. The finally block closes the lists
     * and clears all per-pass state.
     */
    final void runSync(String command, long lastSync, long previousCrc, int chunkLimit, int chunkItems, boolean clearIndexes)
            throws SyncException {
        try {
            // The counters are zeroed first, so the summary reflects only this pass even when it
            // fails part-way.
            itemsSent = 0;
            itemsAdded = 0;
            itemsUpdated = 0;
            itemsDeleted = 0;
            deletedCount = 0;
            resetErrors();
            resetCounts();
            TimeZone timezone = TimeZone.getDefault();
            // Adds the raw zone offset, not daylight saving, to UTC millis; e.g. an offset of +2
            // hours adds 7200000.
            syncTimeStamp = System.currentTimeMillis() + timezone.getRawOffset();

            try {
                lastSyncTime = lastSync;
                totalCrc = previousCrc;
                // Sync and Backup take the chunked path; Restore takes the branch below; any other
                // command skips straight to the recount.
                if (!StringUtils.isEqual(command, "Sync") && !StringUtils.isEqual(command, "Backup")) {
                    if (StringUtils.isEqual(command, "Restore")) {
                        countChanges(true, previousCrc);
                        System.gc();
                        // chunkItems << 11 is chunkItems × 2048, e.g. 10 gives 20480, sent as
                        // YJ-MaxChunkSize.
                        sendItems(command, false, false, null, chunkItems << 11);
                        System.gc();
                    }
                } else {
                    Vector keys = new Vector();
                    // countChanges returns 0 when the CRC sum equals previousCrc or no list
                    // exists, 1 when it differs and -1 after running out of memory, so only 0
                    // counts as no change.
                    boolean noChanges = countChanges(clearIndexes, previousCrc) == 0;
                    // The listing is skipped only in single-list mode, with no change, and after
                    // at least one earlier sync.
                    boolean unchanged = noChanges && singleListMode && SyncSettings.getLastSyncTime() != 0L;
                    System.gc();
                    // Backup always sends the full listing; keys starts empty and is handed
                    // through sendItems to receiveChunks, and sendChunks sends only items whose
                    // key it holds.
                    sendItems(command, StringUtils.isEqual(command, "Backup") ? false : unchanged, true, keys, chunkItems << 11);
                    System.gc();
                    sendChunks(command, keys, chunkItems, chunkLimit);
                }
                // Closes the lists but keeps the caches and queues, which the recount and
                // sendChanges still need.
                resetLists(false);
                System.gc();
                long crcBefore = totalCrc;
                // Recounts after the server's items were written, so crcCache holds fresh values
                // under every current key before writeAdded reads them.
                countChanges(false, crcBefore);
                // The flag is true when this pass added, updated or, by the inherited
                // deletedCount, deleted anything.
                sendChanges(itemsAdded > 0 || itemsUpdated > 0 || deletedCount > 0,
                        localItemsByKey.keys(), deletedItems.elements(), syncTimeStamp);
                System.gc();
                addedCount = itemsAdded;
                updatedCount = itemsUpdated;
                // the server's summary counts the deletions it asked for; the log tells those done
                deletedCount = itemsDeleted;
                logErrorCount();
                // When the subclass reports outstanding work, the lists are closed and read once
                // more end to end by verifyLists.
                if (hasPendingWork()) {
                    resetLists(false);
                    verifyLists();
                }
            } catch (SecurityException securityexception) {
                throw new SyncException(StringUtils.format(ResourceStrings.notAuthToGetLists[typeIndex], ""), securityexception);
            } catch (SyncException syncexception) {
                throw syncexception;
            } catch (Throwable throwable) {
                throw new SyncException(ResourceStrings.failedToSyncItems[typeIndex], throwable);
            } finally {
                // Runs on success and failure alike, so no list stays open and no queue or cache
                // carries over to the next pass.
                resetLists(true);
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Recomputes totalCrc and the per-item crcCache entries over the lists and compares the sum
     * with previousCrc; see runSync for the return values.
     */
    private int countChanges(boolean clearIndexes, long previousCrc) throws SyncException {
        checkPaused();
        // Clearing here lets list ids be reassigned from the current order of listNames.
        if (clearIndexes) {
            listIndexByName.clear();
            listNameByIndex.clear();
        }
        listNames = pim.listPIMLists(typeIndex);

        if (StringUtils.isNotEmpty(listNames)) {
            int count;
            if (singleListMode) {
                count = 1;
            } else {
                count = listNames.length;
            }
            // Reset only when lists exist; with no lists totalCrc keeps its previous value and 0
            // is returned.
            totalCrc = 0L;
            for (int j = 0; j < count; j++) {
                // The list id is the list's position as a decimal string, e.g. the third list is
                // "2".
                String listId = new StringBuffer().append(j).toString();
                String listName = listNames[j];
                if (!listIndexByName.contains(listName)) {
                    listIndexByName.put(listName, listId);
                    listNameByIndex.put(listId, listName);
                }
                System.gc();
                showInfo(ResourceStrings.readingItems[typeIndex]);
                PIMList pimlist = getOrOpenList(listNames[j]);

                try {
                    Enumeration enumeration = pimlist.items();
                    showInfo(ResourceStrings.readingItems[typeIndex]);
                    while (enumeration.hasMoreElements()) {
                        checkPaused();
                        PIMItem pimitem = (PIMItem) enumeration.nextElement();
                        String itemKey;
                        // Items without a key add nothing to the sum and get no cache entry.
                        if ((itemKey = buildItemKey(pimlist, pimitem, getItemUid(pimitem))) != null) {
                            int crc;
                            try {
                                // The hash is asked for a second time when the first call returns
                                // null.
                                String hash = getItemHash(pimitem);
                                if (hash == null) {
                                    hash = getItemHash(pimitem);
                                }
                                // Example: items with hash codes 5 and -3 sum to 2; an item with
                                // no hash adds 0.
                                crc = hash == null ? 0 : hash.hashCode();
                                String key = buildKey(listId, itemKey);
                                crcCache.remove(key);
                                crcCache.put(key, new Integer(crc));
                            } catch (Throwable throwable) {
                                logDebug(throwable.getMessage());
                                crc = 0;
                            }
                            totalCrc += crc;
                        }
                        checkPaused();
                    }
                } catch (SecurityException securityexception) {
                    throw new SyncException(StringUtils.format(ResourceStrings.notAuthToReadLists[typeIndex], listNames[j]));
                } catch (OutOfMemoryError error) {
                    showInfo("OutOfMemoryError");
                    if (pimlist != null) {
                        closeList(pimlist, listNames[j]);
                        System.gc();
                        return -1;
                    }
                } catch (Throwable throwable) {
                    // a user cancel (SyncFailure) passes unchanged
                    if (throwable instanceof SyncFailure) {
                        throw (SyncFailure) throwable;
                    }
                    throw new SyncException(StringUtils.format(ResourceStrings.readListFailures[typeIndex], listNames[j]), throwable);
                }
                if (pimlist != null) {
                    closeList(pimlist, listNames[j]);
                }
            }
            // The comparison covers the whole sum, so a pass is judged changed whenever any item's
            // hash code moves the total.
            if (totalCrc == previousCrc) {
                return 0;
            } else {
                return 1;
            }
        } else {
            log(ResourceStrings.noListsAvailable[typeIndex]);
            return 0;
        }
    }

    /**
     * Closes every cached list, printing close failures and going on; clearAll also empties the
     * per-pass caches and queues and drops listNames.
     */
    private void resetLists(boolean clearAll) {
        Enumeration enumeration = openLists.elements();
        while (enumeration.hasMoreElements()) {
            try {
                ((PIMList) enumeration.nextElement()).close();
            } catch (PIMException pimexception) {
                pimexception.printStackTrace();
            }
        }
        if (clearAll) {
            crcCache.clear();
            openLists.clear();
            if (pendingModified != null) {
                pendingModified.clear();
            }
            if (localItemsByKey != null) {
                localItemsByKey.clear();
            }
            if (deletedItems != null) {
                deletedItems.clear();
            }
            if (deferredItems != null) {
                deferredItems.removeAllElements();
            }
            if (pendingDeletes != null) {
                pendingDeletes.removeAllElements();
            }
            listNames = null;
        }
        // The cache is emptied in both modes, so every list is reopened on next use.
        openLists.clear();
    }

    /**
     * Removes the item from the list it belongs to, as reported by the item itself.
     */
    private void removeItem(PIMItem pimitem) throws PIMException {
        logEnd(getItemUid(pimitem));
        removeFromList(pimitem.getPIMList(), pimitem);
    }

    /**
     * Only queues the deletion; applyPending removes the device item whose key matches
     * buildKey(listId, localId).
     */
    final synchronized void deleteItem(SyncItem syncitem) {
        String localId = ((ContactSyncItem) syncitem).getLocalId();
        String key = buildKey(((ContactSyncItem) syncitem).getListId(), localId);
        deletedItems.put(key, syncitem);
    }

    /**
     * A PIMException is logged and recorded and does not stop the caller; only successful removals
     * add to itemsDeleted.
     */
    private synchronized void deleteAndCount(PIMItem pimitem, String listName, String itemKey)
            throws SyncException {
        if (pimitem != null) {
            try {
                removeItem(pimitem);
                itemsDeleted++;
            } catch (PIMException pimexception) {
                logDebug(StringUtils.format(ResourceStrings.failedToDeleteOptions[typeIndex], itemKey));
                recordError(pimexception);
            }
        }
    }

    /**
     * Writes a listing of every item through writeItem with crcOnly set, posts it in one request,
     * then reads the reply through receiveChunks, filling keys when given.
     */
    private void sendItems(String command, boolean unchanged, boolean sendCrc, Vector keys, long maxChunkSize)
            throws SyncException {
        HttpClient httpclient = null;
        // listNames is null when countChanges found no lists or after resetLists(true); nothing is
        // posted then.
        if (listNames == null) {
            logDebug(ResourceStrings.failedToOpenLists[typeIndex]);
            return;
        }
        int count;
        if (singleListMode) {
            count = 1;
        } else {
            count = listNames.length;
        }
        boolean restore = command == "Restore";
        // Lets the first new item of this reply apply the queued updates and deletions first (see
        // saveItem).
        syncNeeded = true;

        try {
            System.gc();
            ByteArrayBuffer bytearraybuffer = new ByteArrayBuffer(5000);
            showInfo(ResourceStrings.operationInProgressText);
            // In unchanged mode no list tag is written and the item loop below is skipped, so only
            // the surrounding response is posted.
            writeResponse(null, bytearraybuffer, unchanged ? null : listTag, syncTimeStamp);
            if (!unchanged) {
                int j = 0;
                while (j < count) {
                    String listName = listNames[j];
                    // A blank list name or a list that fails to open ends the method without
                    // posting anything.
                    if (!StringUtils.isNotEmpty(listName)) {
                        logDebug(ResourceStrings.failedToOpenLists[typeIndex]);
                        return;
                    }
                    PIMList pimlist;
                    if ((pimlist = getOrOpenList(listName)) == null) {
                        logDebug(StringUtils.format(ResourceStrings.failedToOpenLists[typeIndex], listName));
                        return;
                    }
                    Enumeration enumeration;
                    if ((enumeration = pimlist.items()) == null) {
                        logDebug(StringUtils.format(ResourceStrings.failedToOpenLists[typeIndex], listName));
                        break;
                    }
                    while (enumeration.hasMoreElements()) {
                        PIMItem pimitem;
                        if ((pimitem = (PIMItem) enumeration.nextElement()) != null) {
                            writeItem(pimitem, true);
                        }
                    }
                    closeList(pimlist, listName);
                    System.gc();
                    Thread.sleep(500L);
                    j++;
                }
            }
            writeEnd(null, unchanged ? null : listTag);
            httpclient = openConnection();
            // Headers carry the last sync time, this pass's timestamp and the chunk size limit;
            // NextCommand names the command the server is to expect next.
            httpclient.addLongHeader("YJ-LastSync", lastSyncTime);
            httpclient.addLongHeader("YJ-TimeStamp", syncTimeStamp);
            httpclient.addLongHeader("YJ-MaxChunkSize", maxChunkSize);
            httpclient.setHeader("NextCommand", command);
            // With sendCrc the request is posted as "Crc", otherwise under the command itself, as
            // in Restore.
            httpclient.postChunked(sendCrc ? "Crc" : command, recordType, bytearraybuffer.getBuffer(), bytearraybuffer.size());
            bytearraybuffer.release();
            receiveChunks(httpclient, keys, sendCrc, (int) maxChunkSize, restore, false);

            // Restore applies what is still queued after the reply, when no new item already did.
            if (restore && syncNeeded && (!deletedItems.isEmpty() || !pendingModified.isEmpty())) {
                applyPending(false);
                syncNeeded = false;
            }
        } catch (SecurityException securityexception) {
            throw new SyncException(StringUtils.format(ResourceStrings.notAuthToReadLists[typeIndex], listNames[0]));
        } catch (SyncException syncexception) {
            throw syncexception;
        } catch (Throwable throwable) {
            throw new SyncException(ResourceStrings.failedToSyncItems[typeIndex], throwable);
        } finally {
            // The connection is closed on every path once it was opened.
            if (httpclient != null) {
                httpclient.closeConnection();
            }
        }
    }

    /**
     * Sends the items whose list-qualified keys are in keys, up to itemsPerChunk per request,
     * walking the lists in order with one enumeration carried across chunks; Restore instead
     * issues a single GET.
     */
    private void sendChunks(String command, Vector keys, int itemsPerChunk, int maxChunkUnits) throws SyncException {
        HttpClient httpclient = null;
        syncNeeded = true;

        int total = keys.size();
        int chunkCount;
        // Ceiling division: 25 keys at 10 per chunk give 3 chunks; fewer keys than one chunk,
        // including none, still give 1.
        if (total < itemsPerChunk) {
            chunkCount = 1;
        } else {
            chunkCount = total / itemsPerChunk + (total % itemsPerChunk == 0 ? 0 : 1);
        }
        int listCount;
        if (singleListMode) {
            listCount = 1;
        } else {
            listCount = listNames.length;
        }
        try {
            boolean isSync;
            if ((isSync = StringUtils.isEqual(command, "Sync")) || StringUtils.isEqual(command, "Backup")) {
                try {
                    int listIndex = 0;
                    // The walk starts at the first list with list id "0" and advances inside the
                    // chunk loop when a list runs out.
                    String listName = listNames[0];
                    String listId = new StringBuffer().append(0).toString();

                    PIMList pimlist = getOrOpenList(listName);
                    Enumeration enumeration = pimlist.items();
                    int sent = 0;
                    // The buffer starts at (itemsPerChunk + 5) × 2048, e.g. 30720 for 10 items per
                    // chunk, and is reused for every chunk.
                    ByteArrayBuffer bytearraybuffer = new ByteArrayBuffer((itemsPerChunk + 5) << 11);
                    showInfo(ResourceStrings.operationInProgressText);
                    int chunk = 0;
                    // One connection carries every chunk post of this call.
                    httpclient = openConnection();
                    while (chunk < chunkCount) {
                        chunk++;
                        writeResponse(null, bytearraybuffer, listTag, syncTimeStamp);
                        int inChunk = 0;
                        int result = 1;

                        // A chunk ends when it holds itemsPerChunk sent items or writeItem
                        // returned 2.
                        while (inChunk < itemsPerChunk && result != 2) {
                            if (enumeration != null && enumeration.hasMoreElements()) {
                                PIMItem pimitem;
                                if ((pimitem = (PIMItem) enumeration.nextElement()) != null) {
                                    String key;
                                    // Only items whose key the server asked for are written;
                                    // others are passed over without counting.
                                    if ((key = buildKey(listId, buildItemKey(pimlist, pimitem, getItemUid(pimitem)))) != null
                                            && keys.contains(key)) {
                                        if (SyncSettings.showAlerts) {
                                            showInfo(StringUtils.format(ResourceStrings.sendingDataText,
                                                    Integer.toString(sent + 1),
                                                    Integer.toString(total)));
                                        } else {
                                            showInfo(ResourceStrings.sendingDataText);
                                        }
                                        // A result of 2 still counts the item as sent; it only
                                        // ends the chunk early.
                                        if ((result = writeItem(pimitem, false)) != 0) {
                                            inChunk++;
                                            sent++;
                                            itemsSent++;
                                        } else {
                                            // An item writeItem did not send leaves the total, and
                                            // the chunk count is recomputed; e.g. 21 keys at 10
                                            // per chunk need 3 chunks, and one failure drops that
                                            // to 2.
                                            notSentCount++;
                                            total--;
                                            if (total < itemsPerChunk) {
                                                chunkCount = 1;
                                            } else {
                                                chunkCount = total / itemsPerChunk + (total % itemsPerChunk == 0 ? 0 : 1);
                                            }
                                        }
                                    }
                                    checkPaused();
                                }
                                // Goes back to the loop test, so the list-change code below runs
                                // only when the current enumeration is exhausted.
                                continue;
                            }
                            // current list exhausted: move on to the next one
                            listIndex++;
                            closeList(pimlist, listName);
                            if (listIndex >= listCount) {
                                // After the last list the chunk is closed with whatever it holds,
                                // possibly nothing.
                                break;
                            }
                            listName = listNames[listIndex];
                            listId = new StringBuffer().append(listIndex).toString();
                            pimlist = getOrOpenList(listName);
                            enumeration = pimlist.items();
                        }
                        System.gc();
                        Thread.sleep(500L);
                        // the chunk filled up early: add a chunk if the remaining items no longer fit
                        if (result == 2 && inChunk <= itemsPerChunk && sent < total) {
                            int remaining = total - sent;
                            int neededChunks;
                            if (remaining < itemsPerChunk) {
                                neededChunks = 1;
                            } else {
                                neededChunks = remaining / itemsPerChunk + (remaining % itemsPerChunk == 0 ? 0 : 1);
                            }
                            if (neededChunks > (chunkCount - chunk)) {
                                chunkCount++;
                            }
                        }
                        writeEnd(null, listTag);
                        System.gc();
                        Thread.sleep(300L);
                        checkPaused();
                        httpclient.addLongHeader("YJ-LastSync", lastSyncTime);
                        httpclient.addLongHeader("YJ-TimeStamp", syncTimeStamp);
                        httpclient.addLongHeader("YJ-TotalSize", total);
                        // Offset of the chunk's first item among the items sent so far, e.g. the
                        // third chunk of 10 sends offset 20 and size 10.
                        httpclient.addLongHeader("YJ-ChunkOffset", sent - inChunk);
                        httpclient.addLongHeader("YJ-ChunkSize", inChunk);
                        // chunkLimit units of 2048, e.g. 20 gives 40960.
                        httpclient.addLongHeader("YJ-MaxChunkSize", maxChunkUnits << 11);
                        byte[] data = bytearraybuffer.getBuffer();
                        System.gc();
                        Thread.sleep(300L);
                        httpclient.postChunked(command, recordType, data, bytearraybuffer.size());
                        // Reset rather than released, so the next chunk reuses the same storage;
                        // release happens once after the loop.
                        bytearraybuffer.reset();
                        System.gc();
                        Thread.sleep(300L);
                    }
                    bytearraybuffer.release();
                    System.gc();
                    Thread.sleep(300L);
                } catch (SecurityException securityexception) {
                    throw new SyncException(StringUtils.format(ResourceStrings.notAuthToReadLists[typeIndex], listNames[0]));
                }
            } else if (StringUtils.isEqual(command, "Restore")) {
                httpclient = openConnection();
                httpclient.addLongHeader("YJ-LastSync", lastSyncTime);
                httpclient.addLongHeader("YJ-TimeStamp", syncTimeStamp);
                httpclient.addLongHeader("YJ-MaxChunkSize", maxChunkUnits << 11);
                httpclient.sendGet(SyncSettings.getServerUrl(), "Restore", recordType, false);
            }
            // Reads the reply to the last chunk post or to the GET.
            httpclient.readResponse(false, null);

            // Only Sync and Restore read server items back here; Backup just reads the reply.
            if (isSync || StringUtils.isEqual(command, "Restore")) {
                receiveChunks(httpclient, keys, false, maxChunkUnits << 11, command == "Restore", false);
            }
            // Applies queued updates and deletions that no new item in the reply flushed.
            if (syncNeeded && (!deletedItems.isEmpty() || !pendingModified.isEmpty())) {
                applyPending(false);
                syncNeeded = false;
            }
        } catch (SecurityException securityexception) {
            throw new SyncException(StringUtils.format(ResourceStrings.notAuthToReadLists[typeIndex], listNames[0]));
        } catch (SyncException syncexception) {
            throw syncexception;
        } catch (Throwable throwable) {
            throw new SyncException(ResourceStrings.failedToSyncItems[typeIndex], throwable);
        } finally {
            if (httpclient != null) {
                httpclient.closeConnection();
            }
        }
    }

    /**
     * Called just before copyItemFields in storeRemoteItem, with the server's item as source and
     * the device item as target.
     */
    abstract boolean mergeItem(PIMItem source, PIMItem target);

    // a source index of -1 removes the target value; a target index of -1 appends a new value
    private static void copyFieldValue(PIMList pimlist, int field, int dataType, PIMItem source, int sourceIndex,
            PIMItem target, int targetIndex) {
        // Here targetIndex names the value to delete; source and data type are not read.
        if (sourceIndex == -1) {
            target.removeValue(field, targetIndex);
            return;
        }
        // Appending is also chosen when the source attributes cannot be read, with attributes 0.
        boolean append = targetIndex == -1;
        int attributes;
        try {
            attributes = source.getAttributes(field, sourceIndex);
        } catch (Throwable throwable) {
            attributes = 0;
            append = true;
        }
        switch (dataType) {
            default:
                break;

            case PIMItem.BOOLEAN:
                boolean booleanValue = source.getBoolean(field, sourceIndex);
                if (append) {
                    target.addBoolean(field, attributes, booleanValue);
                } else {
                    target.setBoolean(field, targetIndex, attributes, booleanValue);
                }
                break;

            case PIMItem.STRING:
                String stringValue = source.getString(field, sourceIndex);
                if (append) {
                    target.addString(field, attributes, stringValue);
                } else {
                    target.setString(field, targetIndex, attributes, stringValue);
                }
                break;

            case PIMItem.INT:
                int intValue = source.getInt(field, sourceIndex);
                if (append) {
                    target.addInt(field, attributes, intValue);
                } else {
                    target.setInt(field, targetIndex, attributes, intValue);
                }
                break;

            case PIMItem.DATE:
                long date = source.getDate(field, sourceIndex);
                if (append) {
                    target.addDate(field, attributes, date);
                } else {
                    target.setDate(field, targetIndex, attributes, date);
                }
                break;

            case PIMItem.BINARY:
                byte[] binary = source.getBinary(field, sourceIndex);
                int length = binary.length;
                if (append) {
                    target.addBinary(field, attributes, binary, 0, length);
                } else {
                    target.setBinary(field, targetIndex, attributes, binary, 0, length);
                }
                break;

            case PIMItem.STRING_ARRAY:
                String[] values = source.getStringArray(field, sourceIndex);
                // Only elements the target list supports and the source holds are copied; the
                // others stay null, and when none remain nothing is written at all.
                String[] supported = new String[pimlist.stringArraySize(field)];
                boolean anyValue = false;
                for (int k = 0, count = values.length; k < count; k++) {
                    if (pimlist.isSupportedArrayElement(field, k) && values[k] != null) {
                        supported[k] = values[k];
                        anyValue = true;
                    }
                }
                if (anyValue) {
                    if (append) {
                        target.addStringArray(field, attributes, supported);
                    } else {
                        target.setStringArray(field, targetIndex, attributes, supported);
                    }
                }
                break;
        }
    }

    /**
     * Copies source values into target field by field, all fields or only the synced ones;
     * indexMap, when given, holds per field the value pairing built in storeRemoteItem.
     */
    final void copyItemFields(PIMItem source, PIMItem target, boolean allFields, Hashtable indexMap) {
        PIMList pimlist = target.getPIMList();
        // A target not yet in a list reads field types and limits from the default list.
        if (pimlist == null) {
            pimlist = getOpenList("");
        }
        int[] sourceFields = source.getFields();
        for (int j = 0; j < sourceFields.length; j++) {
            int field = sourceFields[j];
            if (allFields || isSyncedField(field)) {
                try {
                    int dataType = pimlist.getFieldDataType(field);
                    int sourceCount = source.countValues(field);
                    int targetCount = target.countValues(field);
                    if (indexMap != null) {
                        int[] links = (int[]) indexMap.get(new Integer(field));
                        // With more target values, links holds for each target value its paired
                        // source index, or -1 to delete it; walking downward keeps the indexes of
                        // values not yet visited valid while values are removed.
                        if (targetCount > sourceCount) {
                            for (int k = targetCount - 1; k >= 0; k--) {
                                copyFieldValue(pimlist, field, dataType, source, links != null ? links[k] : -1, target, k);
                            }
                        } else {
                            // Never add more values than the list allows for this field (-1:
                            // no limit). The source values beyond maxValues are dropped.
                            int maxValues = pimlist.maxValues(field);
                            // Example: 3 source values and maxValues 2 give 2 copies; maxValues -1
                            // gives 3.
                            int limit = maxValues < 0 ? sourceCount : Math.min(maxValues, sourceCount);
                            for (int k = 0; k < limit; k++) {
                                // Here links holds for each source value its paired target index,
                                // or -1 to append it; a field missing from indexMap appends every
                                // value.
                                copyFieldValue(pimlist, field, dataType, source, k, target, links != null ? links[k] : -1);
                            }
                        }
                    } else {
                        for (int k = 0; k < sourceCount; k++) {
                            // Without a map, value k overwrites target value k when it exists and
                            // is appended otherwise.
                            copyFieldValue(pimlist, field, dataType, source, k, target, k < targetCount ? k : -1);
                        }
                    }
                } catch (UnsupportedFieldException unsupportedfieldexception) {
                }
            }
        }
    }

    /**
     * True when the device item cannot simply be updated; storeRemoteItem then removes it and
     * creates it again through handleItemFull.
     */
    abstract boolean needsReimport(SyncItem syncitem, PIMItem pimitem);

    /**
     * Builds and commits a new device item, in the default open list when no list is given.
     */
    private PIMItem commitNewItem(PIMList pimlist, SyncItem syncitem) {
        if (pimlist == null) {
            pimlist = getOpenList(defaultListName);
        }
        PIMItem pimitem = importRemoteItem(pimlist, syncitem);

        try {
            pimitem.commit();
        } catch (PIMException pimexception) {
            boolean committed = false;
            // The retry loop waits two seconds on this object's monitor before each try. The item
            // is returned whether or not a commit succeeded.
            for (int attempt = 0; attempt < SyncSettings.commitRetries && !committed; attempt++) {
                committed = true;
                synchronized (this) {
                    try {
                        wait(2000L);
                    } catch (InterruptedException _ex) {
                    }
                }
                try {
                    pimitem.commit();
                } catch (PIMException retryFailure) {
                    committed = false;
                }
            }
        }
        return pimitem;
    }

    /**
     * Every slot starts at -1, meaning not yet paired.
     */
    private static int[] newIndexArray(int size) {
        int[] indexes = new int[size];
        for (int j = 0; j < size; j++) {
            indexes[j] = -1;
        }
        return indexes;
    }

    // pairs source value i with target value j
    private static void linkIndices(int[] sourceLinks, int i, int[] targetLinks, int j) {
        sourceLinks[i] = j;
        targetLinks[j] = i;
    }

    final synchronized void saveItem(SyncItem syncitem, boolean restore) {
        // state 2: an item that already exists on the device, state 1: a new item
        if (syncitem.getState() == SyncItem.UPDATED_STATUS) {
            // Updates are only queued; applyPending finds the device item and stores the update
            // into it.
            queuePending(syncitem, restore);
        }
        if (syncitem.getState() == SyncItem.ADDED_STATUS) {
            // Before the first new item of a pass, queued updates and deletions are applied, so
            // their list walk sees only items that existed before this reply.
            if (syncNeeded) {
                if (!deletedItems.isEmpty() || !pendingModified.isEmpty()) {
                    applyPending(restore);
                }
                syncNeeded = false;
            }
            storeRemoteItem(syncitem, null);
        }
    }

    /**
     * Queues an update under buildKey(listId, localId); when no key can be built it is stored as a
     * new item instead.
     */
    private synchronized void queuePending(SyncItem syncitem, boolean restore) {
        String localId = ((ContactSyncItem) syncitem).getLocalId();
        String key = buildKey(((ContactSyncItem) syncitem).getListId(), String.valueOf(localId));
        if (key == null) {
            syncitem.markAdded(0);
            storeRemoteItem(syncitem, null);
            return;
        }
        pendingModified.put(key, syncitem);
    }

    /**
     * Walks each list once, deleting queued deletions and storing queued updates into the matching
     * device items, then creates again the items handleItemFull deferred.
     */
    private void applyPending(boolean restore) {
        int count;
        if (singleListMode) {
            count = 1;
        } else {
            count = listNames.length;
        }
        for (int j = 0; j < count; j++) {
            try {
                String listName = listNames[j];
                // The list id is the list's position, the same form countChanges gives, so queued
                // keys match only while listNames keeps its order.
                String listId = String.valueOf(j);
                PIMList pimlist = getOrOpenList(listName);
                Enumeration enumeration = pimlist.items();
                while (enumeration.hasMoreElements()) {
                    PIMItem pimitem;
                    String itemKey;
                    if ((pimitem = (PIMItem) enumeration.nextElement()) != null
                            && (itemKey = buildItemKey(pimlist, pimitem, getItemUid(pimitem))) != null) {
                        // A queued entry matches only when its server local id equals the
                        // buildItemKey result for the device item.
                        String key = buildKey(listId, itemKey);
                        // A deletion wins over an update queued under the same key.
                        if (deletedItems.get(key) != null) {
                            deleteAndCount(pimitem, listName, itemKey);
                            continue;
                        }
                        SyncItem syncitem;
                        if ((syncitem = (SyncItem) pendingModified.get(key)) != null) {
                            try {
                                storeRemoteItem(syncitem, pimitem);
                            } catch (Exception exception) {
                                // storeRemoteItem has logged and counted it; the list's other items
                                // and its deferred re-imports still go on
                            }
                            // Removed once handled, so the entries still queued after the walk are
                            // updates with no device item; the source item reference is dropped.
                            pendingModified.remove(key);
                            ((ContactSyncItem) syncitem).setPimItem(null);
                        }
                    }
                }
                // Deferred items are created only after the walk has ended and the list was closed
                // and reopened.
                closeList(pimlist, listName);
                if (!deferredItems.isEmpty()) {
                    Enumeration deferred = deferredItems.elements();
                    PIMList reopened = getOrOpenList(listName);
                    while (deferred != null && deferred.hasMoreElements()) {
                        SyncItem syncitem = (SyncItem) deferred.nextElement();
                        // Marked as added, with no existing item, storeRemoteItem creates each one
                        // new.
                        syncitem.markAdded(0);
                        try {
                            storeRemoteItem(syncitem, null);
                        } catch (Exception exception) {
                            // logged and counted by storeRemoteItem, as above
                        }
                    }
                    closeList(reopened, listName);
                    deferredItems.removeAllElements();
                }
            } catch (PIMException pimexception) {
                recordError(pimexception);
            } catch (SyncException syncexception) {
                recordError(syncexception);
            }
        }
    }

    /**
     * Writes one server item to the device, updating existing when given for an update and
     * otherwise creating a new item, then records the stored item's key, revision and CRC in
     * localItemsByKey.
     */
    private void storeRemoteItem(SyncItem syncitem, PIMItem existing) {
        try {
            String listId;
            String listName;
            // A server item without a list id goes to the first list with id "0"; an unknown id is
            // tried as a list name.
            if ((listId = ((ContactSyncItem) syncitem).getListId()) == null) {
                listName = listNames[0];
                listId = "0";
            } else if ((listName = (String) listNameByIndex.get(listId)) == null) {
                listName = listId;
            }
            PIMList pimlist = getOrOpenList(listName);
            String localId = ((ContactSyncItem) syncitem).getLocalId();
            long globalId = ((ContactSyncItem) syncitem).getGlobalId();
            try {
                PIMItem source = ((ContactSyncItem) syncitem).getPimItem();
                PIMItem target = null;
                // An update without an existing device item is created new, as is an added item.
                if (syncitem.getState() == SyncItem.UPDATED_STATUS && existing != null) {
                    target = existing;
                }

                String[] categories = null;
                int categoryCount = 0;
                boolean committed = false;

                // The new item was committed by commitNewItem; committed stops a second commit
                // unless a photo or categories change it below.
                if (target == null) {
                    target = commitNewItem(pimlist, syncitem);
                    committed = true;
                    itemsAdded++;
                } else {
                    // The current categories are kept before the item is changed and added again
                    // after it.
                    if (SyncSettings.categoriesTreatment) {
                        categories = target.getCategories();
                        categoryCount = categories.length;
                    }
                    if (needsReimport(syncitem, target)) {
                        // delete the item and create it again
                        if ((target = handleItemFull((ContactSyncItem) syncitem, target, pimlist, listName, listId, localId, globalId)) == null) {
                            return;
                        }
                    } else {
                        try {
                            int[] fields = target.getFields();
                            Hashtable indexMap;
                            // Remove mode empties every synced field of the target, so the copy
                            // below refills it from the source with no index map.
                            if (SyncSettings.removeValuesBeforeCopy) {
                                // replace the whole item
                                for (int i = 0; i < fields.length; i++) {
                                    int field = fields[i];
                                    if (isSyncedField(field)) {
                                        try {
                                            for (int k = target.countValues(field) - 1; k >= 0; k--) {
                                                target.removeValue(field, k);
                                            }
                                        } catch (UnsupportedFieldException unsupportedfieldexception) {
                                        }
                                    }
                                }
                                indexMap = null;
                                if (SyncSettings.commitItemAfterRemoveValues) {
                                    target.commit();
                                }
                            } else {
                                // Pairing mode builds, per synced field, a map between source and
                                // target values so equal values keep their slots.
                                indexMap = StringUtils.obtainHashtable();

                                for (int f = 0; f < fields.length; f++) {
                                    int field = fields[f];
                                    if (!isSyncedField(field)) {
                                        continue;
                                    }
                                    int dataType = pimlist.getFieldDataType(field);
                                    int sourceCount = source.countValues(field);
                                    int[] sourceLinks = newIndexArray(sourceCount);
                                    int targetCount = target.countValues(field);
                                    int[] targetLinks = newIndexArray(targetCount);

                                    // pair values that are equal, each target value once
                                    for (int i = 0; i < sourceCount; i++) {
                                        // Each pass pairs a source value with the first unpaired
                                        // target value that qualifies, so a target value is used
                                        // at most once.
                                        switch (dataType) {
                                            case PIMItem.BINARY:
                                                byte[] binary = source.getBinary(field, i);
                                                for (int j = 0; j < targetCount; j++) {
                                                    if (targetLinks[j] == -1 && StringUtils.bytesEqual(binary, target.getBinary(field, j))) {
                                                        linkIndices(sourceLinks, i, targetLinks, j);
                                                        break;
                                                    }
                                                }
                                                break;

                                            case PIMItem.BOOLEAN:
                                                boolean booleanValue = source.getBoolean(field, i);
                                                for (int j = 0; j < targetCount; j++) {
                                                    if (targetLinks[j] == -1 && booleanValue == target.getBoolean(field, j)) {
                                                        linkIndices(sourceLinks, i, targetLinks, j);
                                                        break;
                                                    }
                                                }
                                                break;

                                            case PIMItem.DATE:
                                                long date = source.getDate(field, i);
                                                for (int j = 0; j < targetCount; j++) {
                                                    if (targetLinks[j] == -1 && date == target.getDate(field, j)) {
                                                        linkIndices(sourceLinks, i, targetLinks, j);
                                                        break;
                                                    }
                                                }
                                                break;

                                            case PIMItem.INT:
                                                int intValue = source.getInt(field, i);
                                                for (int j = 0; j < targetCount; j++) {
                                                    if (targetLinks[j] == -1 && intValue == target.getInt(field, j)) {
                                                        linkIndices(sourceLinks, i, targetLinks, j);
                                                        break;
                                                    }
                                                }
                                                break;

                                            case PIMItem.STRING:
                                                String stringValue = source.getString(field, i);
                                                for (int j = 0; j < targetCount; j++) {
                                                    if (targetLinks[j] == -1 && StringUtils.isEqual(stringValue, target.getString(field, j))) {
                                                        linkIndices(sourceLinks, i, targetLinks, j);
                                                        break;
                                                    }
                                                }
                                                break;

                                            case PIMItem.STRING_ARRAY:
                                                String[] arrayValue = source.getStringArray(field, i);
                                                for (int j = 0; j < targetCount; j++) {
                                                    if (targetLinks[j] == -1 && StringUtils.arraysEqual(arrayValue, target.getStringArray(field, j))) {
                                                        linkIndices(sourceLinks, i, targetLinks, j);
                                                        break;
                                                    }
                                                }
                                                break;

                                            default:
                                                // A field type outside these six ends the update
                                                // through the Throwable handler below.
                                                throw new IllegalArgumentException();
                                        }
                                    }

                                    // pair the rest by equal attributes
                                    for (int i = 0; i < sourceCount; i++) {
                                        if (sourceLinks[i] == -1) {
                                            int attributes = source.getAttributes(field, i);
                                            for (int j = 0; j < targetCount; j++) {
                                                if (targetLinks[j] == -1 && attributes == target.getAttributes(field, j)) {
                                                    linkIndices(sourceLinks, i, targetLinks, j);
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    // pair whatever is still unpaired in order
                                    for (int i = 0; i < sourceCount; i++) {
                                        if (sourceLinks[i] == -1) {
                                            for (int j = 0; j < targetCount; j++) {
                                                if (targetLinks[j] == -1) {
                                                    linkIndices(sourceLinks, i, targetLinks, j);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    // Example: source strings ["a", "b"] and target ["b", "c",
                                    // "d"] pair source 1 with target 0 by value and, with no
                                    // matching attributes, source 0 with target 1 in order. Target
                                    // links [1, 0, -1] are stored, and copyItemFields deletes "d",
                                    // sets target 1 to "a" and target 0 to "b", giving ["b", "a"].
                                    int[] links = targetCount > sourceCount ? targetLinks : sourceLinks;
                                    indexMap.put(new Integer(field), links);
                                }
                            }

                            // The subclass merge runs before the copy, and the copy rereads the
                            // value counts, so the map is read against the counts as they are
                            // after the merge.
                            mergeItem(source, target);
                            copyItemFields(source, target, false, indexMap);
                            // The index map is released only when it came from obtainHashtable. In
                            // remove mode it is null.
                            if (!SyncSettings.removeValuesBeforeCopy) {
                                StringUtils.releaseHashtable(indexMap);
                            }
                        } catch (FieldFullException fieldfullexception) {
                            if ((target = handleItemFull((ContactSyncItem) syncitem, target, pimlist, listName, listId, localId, globalId)) == null) {
                                return;
                            }
                        }
                    }
                    itemsUpdated++;
                }
                // When a photo was attached to the device item, a commit is still required,
                // even for an item just created.
                if (attachPhoto(target, syncitem)) {
                    committed = false;
                }

                // Category handling runs only when the setting is on; any category work clears
                // committed so the commit below runs.
                if (SyncSettings.categoriesTreatment) {
                    // Categories saved before a reimport are given back to the new item.
                    if (categories != null) {
                        for (int i = 0; i < categoryCount; i++) {
                            target.addToCategory(categories[i]);
                        }
                        committed = false;
                    }
                    Vector changes;
                    if ((changes = ((ContactSyncItem) syncitem).getCategoryChanges()) != null) {
                        for (int i = 0; i < changes.size(); i++) {
                            NamedValue change;
                            if ((change = (NamedValue) changes.elementAt(i)).isDeleted()) {
                                target.removeFromCategory(change.text);
                            } else {
                                PIMList categoryList;
                                // A category added to an item must first exist in its list, so it
                                // is added there too.
                                if ((categoryList = target.getPIMList()) == null) {
                                    categoryList = getOpenList("");
                                }
                                categoryList.addCategory(change.text);
                                target.addToCategory(change.text);
                            }
                        }
                        committed = false;
                    }
                }
                // A new item with no photo or category changes skips this commit.
                if (!committed) {
                    try {
                        target.commit();
                    } catch (PIMException pimexception) {
                        boolean done = false;
                        // The first commit failure is retried up to commitRetries times with no
                        // delay between tries. If every retry fails, the first failure is thrown
                        // and the item is not recorded as synced.
                        for (int attempt = 0; attempt < SyncSettings.commitRetries && !done; attempt++) {
                            done = true;
                            try {
                                target.commit();
                            } catch (PIMException retryFailure) {
                                done = false;
                            }
                        }
                        if (!done) {
                            throw pimexception;
                        }
                    }
                }
                // Key, hash and revision are read from the committed item, so the stored CRC
                // reflects what the device now holds.
                String itemKey = buildItemKey(pimlist, target, getItemUid(target));
                String hash = getItemHash(target);
                long revision = getItemTimestamp(pimlist, target, globalId);
                int crc = cachedCrc(listId, itemKey, hash);
                // Only items with a non-negative global id are reported through localItemsByKey.
                if (globalId >= 0L) {
                    ContactSyncItem local = new ContactSyncItem(globalId, listId, itemKey);
                    local.setRevision(revision);
                    local.setCrc(crc);
                    String key = buildKey(listId, itemKey);
                    localItemsByKey.put(key, local);
                }
                // The category hash is cached only in single-list mode with category handling, a
                // key and a non-zero CRC.
                if (crc == 0 || itemKey == null || !SyncSettings.categoriesTreatment || !singleListMode) {
                    return;
                }
                cachedHash(itemKey, categoryPath(target));
            } catch (PIMException pimexception) {
                // The PIM reason code indexes the message table for the log and the thrown
                // SyncException.
                String reason = ResourceStrings.pimErrorTexts[pimexception.getReason()];
                String message = StringUtils.concat(pimexception.toString(), ". ", reason);
                log(message);
                logAndCount(message);
                throw new SyncException(StringUtils.concat(StringUtils.format(ResourceStrings.failedToAddItems[typeIndex],
                        StringUtils.concat("(", Long.toString(globalId), ")")), ". ", reason), pimexception);
            } catch (Throwable throwable) {
                recordError(throwable);
                throw new SyncException(StringUtils.format(ResourceStrings.failedToAddItems[typeIndex],
                        StringUtils.concat("(", Long.toString(globalId), ")")), throwable);
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Removes the device item, then creates it again now or defers it; a null result tells
     * storeRemoteItem to stop for this item.
     */
    private PIMItem handleItemFull(ContactSyncItem syncitem, PIMItem pimitem, PIMList pimlist, String listName,
            String listId, String localId, long globalId) throws PIMException {
        // The old item is removed first. If deferring is on, a new copy is created later in
        // applyPending after the list is reopened, and null is returned. Otherwise it is committed
        // right away through commitNewItem and the new item is returned.
        removeItem(pimitem);
        // With deferring off the new item is created at once in the same list.
        if (!SyncSettings.addItemWhileReimport) {
            return commitNewItem(pimlist, syncitem);
        }
        if (deferredItems == null) {
            deferredItems = new Vector();
        }
        // The deferred copy takes over the server item's data and source item and is marked added,
        // so applyPending creates it as new.
        ContactSyncItem deferred = new ContactSyncItem(globalId, listId, localId);
        deferred.copyFrom(syncitem);
        deferred.setPimItem(syncitem.getPimItem());
        deferred.markAdded(0);
        deferredItems.addElement(deferred);
        return null;
    }

    /**
     * Joins the categories, each followed by '/', e.g. "Work/Family/"; an item without categories
     * gives "".
     */
    protected static String categoryPath(PIMItem pimitem) {
        String[] categories = pimitem.getCategories();
        StringBuffer stringbuffer = new StringBuffer();
        for (int i = 0; i < categories.length; i++) {
            stringbuffer.append(categories[i]);
            stringbuffer.append('/');
        }
        return stringbuffer.toString();
    }

    /**
     * Single-list mode uses the bare item key; otherwise the list id is prefixed, e.g. "1.42".
     */
    private String buildKey(String listId, String itemKey) {
        if (singleListMode) {
            return itemKey;
        } else {
            return StringUtils.concat(listId, ".", itemKey);
        }
    }

    /**
     * Adds a key in the form sendChunks compares against, e.g. "1.42", or "42" in single-list
     * mode.
     */
    public final void addChangedItem(Vector keys, String listId, String itemKey) {
        if (singleListMode) {
            keys.addElement(itemKey);
        } else {
            keys.addElement(buildKey(listId, itemKey));
        }
    }

    /**
     * Returns the first serial format supported for the given PIM list type.
     *
     * @return  serial format string, or null if none is supported
     */
    static String getSerialFormat(int listType) {
        String[] formats = pim.supportedSerialFormats(listType);
        if (StringUtils.isNotEmpty(formats)) {
            return formats[0];
        } else {
            return null;
        }
    }

    /**
     * True makes runSync read all lists again through verifyLists after the changes were sent.
     */
    protected abstract boolean hasPendingWork();

    /**
     * Opens each list and reads every item without using it, closing the list directly; an access
     * or read failure becomes a SyncException naming the list.
     */
    private void verifyLists() throws SyncException {
        String[] names;
        if (StringUtils.isNotEmpty(names = pim.listPIMLists(typeIndex))) {
            checkPaused();
            int count = singleListMode ? 1 : names.length;
            int j = 0;
            while (j < count) {
                showInfo(StringUtils.format(ResourceStrings.openingLists[typeIndex], names[j]));
                PIMList pimlist = getOrOpenList(names[j]);
                showInfo(ResourceStrings.readingItems[typeIndex]);
                try {
                    try {
                        Enumeration enumeration = pimlist.items();
                        while (enumeration.hasMoreElements()) {
                            enumeration.nextElement();
                        }
                    } finally {
                        // PIMList.close is called directly, so the closed list stays in openLists
                        // until resetLists clears it.
                        pimlist.close();
                    }
                    j++;
                } catch (SecurityException securityexception) {
                    throw new SyncException(StringUtils.format(ResourceStrings.notAuthToReadLists[typeIndex], names[j]),
                            securityexception);
                } catch (Throwable throwable) {
                    throw new SyncException(StringUtils.format(ResourceStrings.readListFailures[typeIndex], names[j]),
                            throwable);
                }
            }
        }
        checkPaused();
    }

    /**
     * Returns false at the first list holding a non-null item and true when none does or no list
     * exists; it also refreshes listNames and the list id maps.
     */
    boolean allListsEmpty() {
        try {
            try {
                listNames = pim.listPIMLists(typeIndex);
                if (StringUtils.isNotEmpty(listNames)) {
                    int count = singleListMode ? 1 : listNames.length;
                    for (int j = 0; j < count; j++) {
                        if (!listIndexByName.contains(listNames[j])) {
                            listIndexByName.put(listNames[j], new StringBuffer().append(j).toString());
                            listNameByIndex.put(new StringBuffer().append(j).toString(), listNames[j]);
                        }
                        PIMList pimlist = getOrOpenList(listNames[j]);
                        try {
                            Enumeration enumeration = pimlist.items();
                            if (!enumeration.hasMoreElements()) {
                                continue;
                            }
                            // A null element counts as no item and the next list is checked.
                            if (enumeration.nextElement() == null) {
                                continue;
                            }
                        } finally {
                            closeList(pimlist, listNames[j]);
                        }
                        // Reached only after finally has closed the list that held an item.
                        return false;
                    }
                    return true;
                }
                return true;
            } catch (SecurityException securityexception) {
                throw new SyncException(StringUtils.format(ResourceStrings.notAuthToGetLists[typeIndex], ""));
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // rethrows any throwable unchanged, checked ones included
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
