package com.evrozo.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Sync of the phone's media files: lists the files on the phone and on the server, uploads and
 * downloads them in chunks, and deletes the synced files on a reset. Files are the entries at index
 * 0 of the per-type ResourceStrings arrays. Phone files are FileResource items whose url is the
 * "file://" URL; server files are FileResource items whose url is the server's guid, whose path is
 * the MIME type and, when the server knows where the file came from, whose directory and name are
 * set from that phone location (luid).
 */
final class SyncController extends ItemHandler {

    /** Files read from the last server answer, filled by saveItem. */
    private Vector received = new Vector();

    /** Files the last server answer gave as deleted, filled by deleteItem. */
    private Vector removed = new Vector();

    /** The connection of the transfer in progress, closed by close. */
    private HttpClient connection;

    SyncController(final SyncContext context) {
        // Type index 0 picks the file entries of the per-type ResourceStrings arrays.
        super(0, "file-list", "file", "Files", context);
    }

    /**
     * Lists the files for the file browser and shows them. "ListUpload" lists the phone's media
     * files and asks the server which of them it still needs; the others are hidden, so they can
     * be previewed but not marked. Any other action asks the server for its list of that name.
     */
    final void listOnly(final String action) throws WrappedException {
        resetCounts();
        resetErrors();
        Vector files;
        try {
            if (StringUtils.isEqual(action, "ListUpload")) {
                // False takes every root and file type, whatever is enabled for sync.
                files = listDeviceFiles(false);
                // An empty list skips the server round trip.
                if (!files.isEmpty()) {
                    requestUploads(files);
                }
            } else {
                files = requestList(action);
            }
        } catch (Exception e) {
            throw failure(e, ResourceStrings.failedToListFilesText);
        }
        this.logger.showActionList(files);
    }

    /**
     * Downloads files into the phone. With all set (or no selection) the server's list of the given
     * action is requested and every file in it that is not hidden is taken; otherwise the selected
     * server files are. For "ListNew" only the file types synced both ways are taken, and the files
     * the server gives as deleted are deleted from the phone. The server is then told where the
     * files landed (Map). A failure of the list is logged and counted, not thrown.
     */
    final void listFiles(final String action, final boolean all, final Vector selected) {
        resetCounts();
        resetErrors();
        try {
            final boolean sync = StringUtils.isEqual(action, "ListNew");
            // The hidden flag filters only a list fetched here; files the user selected are
            // downloaded even when hidden.
            final boolean listed = all || selected == null;
            final Vector files = listed ? requestList(action) : selected;
            final Vector added = new Vector();
            final Vector deleted = new Vector();
            final int count = files.size();
            for (int i = 0; i < count; i++) {
                final FileResource file = (FileResource) files.elementAt(i);
                // downloadFile comes last in the condition so it runs only for files that pass
                // both filters.
                if ((!listed || !file.isHidden()) && (!sync || SyncSettings.isAllowedMediaType(file.getPath()))
                        && downloadFile(file, i, count)) {
                    added.addElement(file);
                }
            }
            if (sync) {
                // removed holds what the last requestList answer gave as deleted.
                for (int i = 0; i < this.removed.size(); i++) {
                    final FileResource file = (FileResource) this.removed.elementAt(i);
                    if (SyncSettings.isAllowedMediaType(file.getPath()) && deleteFile(file)) {
                        deleted.addElement(file);
                    }
                }
            }
            // Cleared so a later call cannot delete the same files again.
            this.removed.removeAllElements();
            // Called even when both lists are empty; the first argument sendChanges gets is then
            // false.
            mapChanges(added, deleted);
        } catch (Exception e) {
            // A user cancel is only recorded; the log tells of a list that could not be had
            if (!(e instanceof SyncFailure)) {
                log(ResourceStrings.failedToDownloadFileListText);
            }
            recordError(failure(e, ResourceStrings.failedToDownloadFileListText));
        }
        logErrorCount();
    }

    /**
     * Acts on the files marked in the browser (their "file://" URLs or FileResource items). With
     * removeFlag each one is uploaded; with clearFlag each one is then deleted from the phone, or
     * deleted at once when removeFlag is not set. A file that fails to upload is not deleted. The
     * server is told of the deleted files (Map).
     */
    final void uploadSelected(final Vector files, final boolean removeFlag, final boolean clearFlag) throws SyncException {
        resetCounts();
        resetErrors();
        final Vector deleted = new Vector();
        final int count = files.size();
        for (int i = 0; i < count; i++) {
            final FileResource file = toResource(files.elementAt(i));
            // Without removeFlag no upload is tried and the condition goes on to clearFlag; with
            // it, a failed upload stops the delete.
            if ((!removeFlag || uploadFile(file, i, count)) && clearFlag && deleteFile(file)) {
                deleted.addElement(file);
            }
        }
        // Nothing is downloaded here, so no file is reported as added.
        mapChanges(new Vector(), deleted);
        logErrorCount();
    }

    /**
     * Backs up the phone's files: lists the media files of the types and memory locations enabled
     * for sync, asks the server which of them it needs (ListUpload) and uploads those.
     */
    final void startSync() throws SyncException {
        resetCounts();
        resetErrors();
        try {
            final Vector files = listDeviceFiles(true);
            if (!files.isEmpty()) {
                requestUploads(files);
            }
            // Collected first so the progress shows "i of n" over the files actually sent, not
            // over all listed ones.
            final Vector pending = new Vector();
            for (int i = 0; i < files.size(); i++) {
                if (!((FileResource) files.elementAt(i)).isHidden()) {
                    pending.addElement(files.elementAt(i));
                }
            }
            for (int i = 0; i < pending.size(); i++) {
                uploadFile((FileResource) pending.elementAt(i), i, pending.size());
            }
        } catch (Exception e) {
            final WrappedException failure = failure(e, ResourceStrings.failedToListFilesText);
            // startSync may only throw SyncException, so any other failure is wrapped, keeping its
            // message.
            if (failure instanceof SyncException) {
                throw (SyncException) failure;
            }
            throw new SyncException(failure.getMessage(), failure);
        }
        logErrorCount();
    }

    /**
     * Closes a connection a failed transfer left open and drops the lists of the last answer.
     */
    final void close() {
        if (this.connection != null) {
            // The field is set only while a transfer runs; a non-null value here means a transfer
            // left it open.
            this.connection.closeConnection();
            this.connection = null;
        }
        this.received.removeAllElements();
        this.removed.removeAllElements();
    }

    /**
     * Reads one file element of a server answer: guid (the server's id, kept as the url), luid
     * (the phone location it came from, kept as directory and name), name, size, type (MIME type,
     * else taken from the name), modified, hidden, status and an optional base64 thumbnail as the
     * element's text.
     */
    final SyncItem readItem() throws WrappedException, XmlPullParserException, IOException {
        final String guid = getField("guid");
        final String luid = getField("luid");
        // The url is the guid when given, else the luid. A missing or unparsable size becomes 0.
        final FileResource file = new FileResource(StringUtils.parseLong(getField("size"), 0L), guid != null ? guid : luid);
        // Only with both is the luid a separate location; without a guid it is already the url.
        // The scheme is stripped so the directory compares with the root paths in targetFolder.
        if (guid != null && luid != null) {
            file.splitPath(stripScheme(luid));
        }
        final String name = getField("name");
        // An explicit name replaces the one taken from the luid.
        if (name != null) {
            file.setName(name);
        }
        // With neither name nor luid there is nothing to save the file under, so the item is
        // rejected.
        if (!StringUtils.isNotEmpty(file.getName())) {
            throw new WrappedException(ResourceStrings.fileNameNotProvidedText);
        }
        final String type = getField("type");
        // The path field of a server file carries its MIME type.
        file.setPath(type != null ? type : StringUtils.getMimeType(file.getName()));
        file.setLastModified(StringUtils.parseLong(getField("modified"), 0L));
        file.setHidden(StringUtils.isEqual(getField("hidden"), "true"));
        final String status = getField("status");
        if (status != null) {
            file.parseState(status);
        }
        final String thumbnail = getNextTagCData(ItemHandler.parser, this.itemTag);
        if (thumbnail != null && thumbnail.trim().length() > 0) {
            file.setContent(thumbnail.trim());
        }
        return file;
    }

    /**
     * restore is not used; items are only collected for the caller of requestList.
     */
    final void saveItem(final SyncItem item, final boolean restore) {
        this.received.addElement(item);
    }

    final void deleteItem(final SyncItem item) {
        this.removed.addElement(item);
    }

    /**
     * Collects the luid (phone file URL) of a file the server asks for; files have no list name.
     */
    final void addChangedItem(final Vector luids, final String listName, final String luid) {
        // The list name is not used, as files have none.
        if (luid != null) {
            luids.addElement(luid);
        }
    }

    /**
     * Deletes every media file of the types and memory locations enabled for sync.
     */
    final void onReset() {
        final Vector files = listDeviceFiles(true);
        for (int i = 0; i < files.size(); i++) {
            deleteFile((FileResource) files.elementAt(i));
        }
    }

    /**
     * A file that landed on the phone: its guid and where it is now.
     */
    final void writeAdded(final Object item) throws IOException {
        final FileResource file = (FileResource) item;
        // A downloaded file's url is still the guid; the luid comes from the directory
        // downloadFile recorded.
        writeAttribute("guid", file.getUrl());
        writeFile(file);
        writeAttribute("status", "added");
    }

    final void writeDeleted(final Object item) throws IOException {
        // Only files deleteFile removed get here, and those always had a local URL.
        writeAttribute("luid", localUrl((FileResource) item));
        writeAttribute("status", "deleted");
    }

    private static void writeFile(final FileResource file) throws IOException {
        writeAttribute("luid", localUrl(file));
        writeAttribute("name", file.getName());
        writeLongAttribute("size", file.getLength());
        writeLongAttribute("modified", file.getLastModified());
        // The type is left out when no MIME type is known.
        if (file.getPath() != null) {
            writeAttribute("type", file.getPath());
        }
    }

    /**
     * Asks the server for its list of the given name (ListServer, ListDownload, ListNew,
     * ListDevice) and returns the files of the answer; the deleted ones are kept in removed.
     */
    private Vector requestList(final String action) throws WrappedException, IOException, XmlPullParserException {
        final int maxChunkSize = (int) SyncSettings.getDownloadChunkSize();
        // A fresh vector, so items left by an earlier answer that failed part way are not
        // returned.
        this.received = new Vector();
        this.removed.removeAllElements();
        // Kept in the field so close can shut it if the transfer fails.
        this.connection = openConnection();
        try {
            this.connection.addLongHeader("YJ-LastSync", SyncSettings.getLastSyncTime());
            this.connection.addLongHeader("YJ-MaxChunkSize", maxChunkSize);
            showInfo(ResourceStrings.waitingForServerText);
            this.connection.sendGet(SyncSettings.getServerUrl(), action, this.recordType, false);
            receiveChunks(this.connection, null, false, maxChunkSize, false, false);
        } finally {
            this.connection.closeConnection();
            this.connection = null;
        }
        // The answer's summary, if any, is not a count of this side's changes
        resetCounts();
        final Vector files = this.received;
        // The filled vector goes to the caller; saveItem must not add to it any more.
        this.received = new Vector();
        return files;
    }

    /**
     * Posts the list of the phone's files (ListUpload); the server answers with the luid of each
     * file it needs. Every other file is marked hidden.
     */
    private void requestUploads(final Vector files) throws WrappedException, IOException, XmlPullParserException {
        final ByteArrayBuffer buffer = new ByteArrayBuffer(5000);
        writeResponse(null, buffer, this.listTag, System.currentTimeMillis());
        for (int i = 0; i < files.size(); i++) {
            startElement(this.itemTag);
            writeFile((FileResource) files.elementAt(i));
            endElement(this.itemTag);
        }
        writeEnd(null, this.listTag);
        final int maxChunkSize = (int) SyncSettings.getDownloadChunkSize();
        final Vector wanted = new Vector();
        this.connection = openConnection();
        try {
            this.connection.addLongHeader("YJ-LastSync", SyncSettings.getLastSyncTime());
            this.connection.addLongHeader("YJ-MaxChunkSize", maxChunkSize);
            showInfo(ResourceStrings.waitingForServerText);
            // size gives the bytes written, as the backing array can be longer than the content.
            this.connection.postChunked("ListUpload", this.recordType, buffer.getBuffer(), buffer.size());
            // The posted list is not needed again once it is sent.
            buffer.release();
            // wanted ends up holding the luids the server asks for.
            receiveChunks(this.connection, wanted, true, maxChunkSize, false, false);
        } finally {
            this.connection.closeConnection();
            this.connection = null;
        }
        resetCounts();
        for (int i = 0; i < files.size(); i++) {
            final FileResource file = (FileResource) files.elementAt(i);
            file.setHidden(!wanted.contains(file.getUrl()));
        }
    }

    /**
     * Sends one phone file in chunks of File-Chunk-Size bytes (PutFile), within Max-File-Size and
     * the transfer and storage limits. Returns true when the whole file was sent; other failures
     * are logged and counted, a user cancel is thrown.
     */
    private boolean uploadFile(final FileResource file, final int index, final int count) throws SyncException {
        final String name = file.getName();
        FileConnection source = null;
        InputStream input = null;
        try {
            HttpClient.checkPaused();
            source = StringUtils.openFileConnection(file.getUrl());
            if (!source.exists()) {
                logAndCount(StringUtils.format(ResourceStrings.notFoundItems[this.typeIndex], name));
                return false;
            }
            final long total = source.fileSize();
            // Checked again here because files marked in the browser did not pass the scan's size
            // filter.
            if (total > SyncSettings.getMaxFileSize()) {
                log(StringUtils.format(ResourceStrings.fileIsTooLargeText, name));
                return false;
            }
            if (!withinLimits(name, total, true)) {
                return false;
            }
            long chunkSize = SyncSettings.getFileChunkSize();
            // A non-positive or oversized chunk size sends the file in one chunk. Example: total
            // 250000, chunk 100000 gives chunks of 100000, 100000 and 50000.
            if (chunkSize <= 0L || chunkSize > total) {
                chunkSize = total;
            }
            final String text = count > 1 ? ResourceStrings.uploadingFilesText : ResourceStrings.uploadingFileText;
            input = source.openInputStream();
            this.connection = openConnection();
            // Base64 of the UTF-8 bytes keeps a URL with non-ASCII names within what an HTTP
            // header can carry.
            this.connection.setHeader("YJ-LUID", StringUtils.encodeBase64(file.getUrl().getBytes("UTF-8")));
            this.connection.setHeader("YJ-FileType", file.getPath() != null ? file.getPath() : StringUtils.getMimeType(name));
            this.connection.addLongHeader("YJ-LastModified", source.lastModified());
            this.connection.addLongHeader("YJ-TotalSize", total);
            // For an upload this header carries the chunk size actually used.
            this.connection.addLongHeader("YJ-MaxChunkSize", chunkSize);
            long offset = 0L;
            // A do-while, so a zero-byte file still sends one empty PutFile chunk.
            do {
                HttpClient.checkPaused();
                // Every chunk is chunkSize bytes except the last, which takes the remainder.
                final long size = total - offset < chunkSize ? total - offset : chunkSize;
                this.connection.addLongHeader("YJ-ChunkOffset", offset);
                this.connection.addLongHeader("YJ-ChunkSize", size);
                this.connection.addLongHeader("Content-Length", size);
                final OutputStream output = this.connection.openPostStream("PutFile", this.recordType);
                copyStreamChunked(input, output, text, name, Integer.toString(index + 1), Integer.toString(count), offset, size, total);
                this.connection.readResponse(false, null);
                this.connection.closeConnection();
                offset += size;
            } while (offset < total);
            // An upload counts against both the transfer and the storage limit; a download only
            // against the transfer limit.
            SyncSettings.consumeByteLimits(total, total);
            ++this.addedCount;
            logAt(StringUtils.concat("[>] ", name), 1);
            return true;
        } catch (Exception e) {
            // A user cancel ends the whole run; any other failure only skips this file.
            if (e instanceof SyncFailure) {
                throw (SyncFailure) e;
            }
            log(StringUtils.format(ResourceStrings.failedToUploadFileText, name));
            recordError(e);
            return false;
        } finally {
            // Also reached after an early return, when no connection was opened and the field is
            // null.
            if (this.connection != null) {
                this.connection.closeConnection();
                this.connection = null;
            }
            closeQuietly(input);
            closeQuietly(source);
        }
    }

    /**
     * Saves one server file into its phone location (luid) when that lies under a root, else into
     * the download folder of its type, fetching it in chunks of File-Download-Chunk-Size bytes
     * (GetFile). A file of the same size already there is left alone; one of another size is
     * replaced. Returns true when the file was saved; the file then records where it landed and
     * the phone copy's date.
     */
    private boolean downloadFile(final FileResource file, final int index, final int count) throws SyncException {
        final String name = file.getName();
        FileConnection target = null;
        OutputStream output = null;
        boolean created = false;
        boolean done = false;
        try {
            HttpClient.checkPaused();
            final String folder = targetFolder(file);
            makeFolders(folder);
            final FileConnection folderConnection = StringUtils.openFileConnection(folder);
            try {
                // The free space is checked on the target folder before anything is created in it.
                if (lacksSpace(folderConnection, file.getLength())) {
                    log(StringUtils.format(ResourceStrings.notEnoughMemoryToDownloadText, name));
                    return false;
                }
            } finally {
                folderConnection.close();
            }
            if (!withinLimits(name, file.getLength(), false)) {
                return false;
            }
            target = StringUtils.openFileConnection(folder + name);
            final boolean existed = target.exists();
            if (existed) {
                // An equal size is taken as the same file; contents are not compared.
                if (target.fileSize() == file.getLength()) {
                    log(StringUtils.format(ResourceStrings.fileAlreadyExistsText, name));
                    return false;
                }
                // A file of another size is overwritten in place and counted as updated.
                target.truncate(0L);
            } else {
                target.create();
                // Only a file this call created is deleted if the download fails; an existing one
                // is never removed.
                created = true;
            }
            output = target.openOutputStream();
            final long total = receiveFile(file, output, index, count);
            // Closed and cleared before the date is read, so finally does not close it a second
            // time.
            output.close();
            output = null;
            // Recording the landing place is what lets writeAdded report a luid for this file.
            file.splitPath(folder + name);
            file.setLastModified(target.lastModified());
            SyncSettings.consumeByteLimits(total, 0L);
            if (existed) {
                ++this.updatedCount;
            } else {
                ++this.addedCount;
            }
            logStart(name);
            done = true;
            return true;
        } catch (Exception e) {
            if (e instanceof SyncFailure) {
                throw (SyncFailure) e;
            }
            log(StringUtils.format(ResourceStrings.failedToDownloadFileText, name));
            recordError(e);
            return false;
        } finally {
            closeQuietly(output);
            if (target != null && created && !done) {
                try {
                    target.delete();
                } catch (Exception e) {
                    logThrowable(e);
                }
            }
            closeQuietly(target);
        }
    }

    /**
     * Fetches the chunks of one server file into output and returns its total size. Each answer
     * gives YJ-TotalSize and YJ-ChunkSize; without the latter its content length is taken.
     */
    private long receiveFile(final FileResource file, final OutputStream output, final int index, final int count) throws IOException, WrappedException {
        final String text = count > 1 ? ResourceStrings.downloadingFilesText : ResourceStrings.downloadingFileText;
        // The listed length is the fallback until the server gives YJ-TotalSize.
        long total = file.getLength();
        long offset = 0L;
        long size;
        this.connection = openConnection();
        try {
            this.connection.setHeader("YJ-GUID", file.getUrl());
            this.connection.addLongHeader("YJ-MaxChunkSize", SyncSettings.getDownloadChunkSize());
            do {
                HttpClient.checkPaused();
                this.connection.addLongHeader("YJ-ChunkOffset", offset);
                this.connection.sendGet(SyncSettings.getServerUrl(), "GetFile", this.recordType, false);
                total = StringUtils.parseLong(this.connection.getHeader("YJ-TotalSize"), total);
                // With neither header nor content length (-1), the chunk is taken to be the rest
                // of the file.
                size = StringUtils.parseLong(this.connection.getHeader("YJ-ChunkSize"), this.connection.getContentLength());
                if (size < 0L) {
                    size = total - offset;
                }
                copyStreamChunked(this.connection.openInputStream(), output, text, file.getName(), Integer.toString(index + 1), Integer.toString(count), offset, size, total);
                this.connection.closeConnection();
                offset += size;
            } while (size > 0L && offset < total);
        } finally {
            this.connection.closeConnection();
            this.connection = null;
        }
        // Stopping early on a zero-size chunk leaves offset short of total, which counts as a
        // failed download.
        if (offset < total) {
            throw new IOException(StringUtils.format(ResourceStrings.failedToDownloadFileText, file.getName()));
        }
        return total;
    }

    /**
     * Deletes the phone copy of a file; true when it was there and is gone.
     */
    private boolean deleteFile(final FileResource file) {
        final String url = localUrl(file);
        // A file with no phone location has nothing to delete.
        if (url == null) {
            return false;
        }
        FileConnection target = null;
        try {
            target = StringUtils.openFileConnection(url);
            if (!target.exists()) {
                return false;
            }
            target.delete();
            ++this.deletedCount;
            logEnd(file.getName());
            return true;
        } catch (SecurityException e) {
            log(StringUtils.format(ResourceStrings.notAuthToDeleteOptions[this.typeIndex], file.getName()));
            recordError(e);
            return false;
        } catch (IOException e) {
            log(StringUtils.format(ResourceStrings.failedToDeleteOptions[this.typeIndex], file.getName()));
            recordError(e);
            return false;
        } finally {
            closeQuietly(target);
        }
    }

    /**
     * Tells the server which files landed on the phone and which were deleted from it (Map). A
     * failure is logged and counted.
     */
    private void mapChanges(final Vector added, final Vector deleted) {
        try {
            sendChanges(!added.isEmpty() || !deleted.isEmpty(), added.elements(), deleted.elements(), System.currentTimeMillis());
        } catch (Exception e) {
            recordError(e);
        }
    }

    /**
     * False, with a message, when the size is over the transfer limit, or over the server's
     * storage limit for an upload. A limit of -1 means none.
     */
    private boolean withinLimits(final String name, final long size, final boolean upload) {
        // Index 0 is the transfer limit and index 1 the storage limit; -1 means no limit.
        final long traffic = SyncSettings.getByteLimit(0);
        if (traffic > -1L && size > traffic) {
            log(ResourceStrings.notEnoughMemoryToTrafficQuotaText);
            return false;
        }
        final long storage = SyncSettings.getByteLimit(1);
        if (upload && storage > -1L && size > storage) {
            log(StringUtils.format(ResourceStrings.notEnoughMemoryToUploadText, name));
            return false;
        }
        return true;
    }

    /**
     * The phone's media files under every JSR-75 root, outside the forbidden folders: files whose
     * extension belongs to one of the file types and whose size is within Max-File-Size. With
     * syncedOnly, only the memory locations and file types enabled for sync are taken.
     */
    private Vector listDeviceFiles(final boolean syncedOnly) {
        final Vector files = new Vector();
        final Enumeration roots = FileSystemRegistry.listRoots();
        while (roots.hasMoreElements()) {
            final String root = StringUtils.normalizePath((String) roots.nextElement());
            // Memory location 1 is a card root, 0 any other root.
            if (!syncedOnly || SyncSettings.isStorageEnabled(StringUtils.isCardPath(root) ? 1 : 0)) {
                scanFolder(root, files, syncedOnly);
            }
        }
        return files;
    }

    /**
     * Adds the media files of folder and of its sub-folders. A folder that cannot be read is
     * reported and skipped.
     */
    private void scanFolder(final String folder, final Vector files, final boolean syncedOnly) {
        // Checked on entry to every folder, so a forbidden folder's sub-folders are skipped too.
        if (SyncSettings.isForbiddenFolder(folder)) {
            return;
        }
        // Names are collected and the folder closed before recursing, so only one folder
        // connection is open at a time.
        final Vector names = new Vector();
        try {
            final FileConnection connection = StringUtils.openFileConnection(folder);
            try {
                final Enumeration list = connection.list();
                while (list.hasMoreElements()) {
                    names.addElement(list.nextElement());
                }
            } finally {
                connection.close();
            }
        } catch (IOException e) {
            logDebug(StringUtils.concat(ResourceStrings.failedToLoadDirectoryText, " ", folder));
            logThrowable(e);
            return;
        } catch (SecurityException e) {
            logDebug(StringUtils.concat(ResourceStrings.notAuthToAccessDirectoryText, " ", folder));
            return;
        }
        for (int i = 0; i < names.size(); i++) {
            final String name = (String) names.elementAt(i);
            final String path = folder + name;
            // JSR-75 lists folders with a trailing slash.
            if (name.endsWith("/")) {
                scanFolder(path, files, syncedOnly);
                continue;
            }
            final int type = fileType(name);
            // Sync settings 2 to 5 belong to file types 0 to 3; images (type 0) use setting 2.
            if (type >= 0 && (!syncedOnly || SyncSettings.isFolderSyncEnabled(type + 2))) {
                try {
                    final FileConnection connection = StringUtils.openFileConnection(path);
                    try {
                        final long size = connection.fileSize();
                        // Files over Max-File-Size are left out of the list altogether.
                        if (size <= SyncSettings.getMaxFileSize()) {
                            final FileResource file = new FileResource(size, toUrl(path));
                            file.setLastModified(connection.lastModified());
                            file.setPath(StringUtils.getMimeType(name));
                            files.addElement(file);
                        }
                    } finally {
                        connection.close();
                    }
                } catch (IOException e) {
                    // A file that cannot be read is skipped; the scan goes on.
                    logThrowable(e);
                }
            }
        }
    }

    /**
     * The file type of a name (0 images, 1 video, 2 audio, 3 other) from the configured
     * extensions, or -1 when its extension is none of them.
     */
    private static int fileType(final String name) {
        final int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return -1;
        }
        final String extension = name.substring(dot + 1);
        // The "other" type (3, setting 5) is tried only when extensions are configured for it.
        final int types = SyncSettings.hasOtherExtensions(5) ? 4 : 3;
        for (int type = 0; type < types; type++) {
            final String[] extensions = SyncSettings.extensionsByType[type];
            for (int i = 0; i < extensions.length; i++) {
                if (extension.equalsIgnoreCase(extensions[i])) {
                    return type;
                }
            }
        }
        return -1;
    }

    /**
     * The folder a server file is saved into: the folder of its phone location when that lies
     * under a root, else the download folder of its MIME type (the first root when none is set).
     */
    private static String targetFolder(final FileResource file) {
        String first = null;
        final Enumeration roots = FileSystemRegistry.listRoots();
        while (roots.hasMoreElements()) {
            final String root = StringUtils.normalizePath((String) roots.nextElement());
            if (first == null) {
                first = root;
            }
            // The recorded folder is used only while its root is present; otherwise the download
            // folder is used.
            if (file.getDirectory() != null && file.getFullPath().startsWith(root)) {
                return file.getDirectory();
            }
        }
        String folder = SyncSettings.getDownloadDirForMediaType(file.getPath(), first);
        if (!StringUtils.isNotEmpty(folder)) {
            folder = first;
        }
        return StringUtils.normalizePath(folder);
    }

    /**
     * Creates the folder and any missing parent below the root.
     */
    private static void makeFolders(final String folder) throws IOException {
        final FileConnection connection = StringUtils.openFileConnection(folder);
        try {
            if (!connection.exists()) {
                final int end = folder.lastIndexOf('/', folder.length() - 2);
                if (end > 0) {
                    makeFolders(folder.substring(0, end + 1));
                }
                connection.mkdir();
            }
        } finally {
            connection.close();
        }
    }

    /**
     * The "file://" URL of the phone copy of a file, or null when it has no phone location.
     */
    private static String localUrl(final FileResource file) {
        final String url = file.getUrl();
        // A server file's url is its guid, so its location comes from the directory instead.
        if (url != null && url.startsWith("file://")) {
            return url;
        }
        return file.getDirectory() != null ? toUrl(file.getFullPath()) : null;
    }

    private static String toUrl(final String path) {
        return path.startsWith("file:") ? path : StringUtils.concat("file://", path);
    }

    private static String stripScheme(final String url) {
        return url.startsWith("file://") ? url.substring("file://".length()) : url;
    }

    /**
     * The browser hands marked phone files over as their paths.
     */
    private static FileResource toResource(final Object item) {
        return item instanceof FileResource ? (FileResource) item : new FileResource(toUrl((String) item));
    }

    /**
     * The exception that ends a whole operation: wrapped ones as they are, a refused file system
     * access as its message, anything else wrapped with text.
     */
    private static WrappedException failure(final Exception e, final String text) {
        if (e instanceof WrappedException) {
            return (WrappedException) e;
        }
        if (e instanceof SecurityException) {
            // A refused access becomes a SyncException, which startSync rethrows unchanged.
            return new SyncException(ResourceStrings.notAuthToAccessFileSystemText, e);
        }
        return new WrappedException(text, e);
    }

    /**
     * Closes a stream or connection that may be null; a failure is only reported.
     */
    private void closeQuietly(final Object resource) {
        try {
            // A null resource matches none of the types and is skipped.
            if (resource instanceof InputStream) {
                ((InputStream) resource).close();
            } else if (resource instanceof OutputStream) {
                ((OutputStream) resource).close();
            } else if (resource instanceof Connection) {
                ((Connection) resource).close();
            }
        } catch (IOException e) {
            logThrowable(e);
        }
    }
}
