package com.evrozo.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Base for one PIM record type's sync: parses server XML pushed through the shared static parser,
 * writes requests through the shared static serializer, and keeps per-type counters. Because
 * parser, serializer and lastEvent are static, only one handler may parse or serialize at a time.
 */
abstract class ItemHandler {
    static final XmlPullParser parser;
    private static int lastEvent;
    public static final XmlSerializer serializer;
    protected final int typeIndex;
    protected final String listTag;
    protected final String itemTag;
    protected final String recordType;
    protected SyncContext logger;
    private int errorCount;
    protected int addedCount;
    protected int updatedCount;
    protected int deletedCount;
    protected int notSentCount;
    private int pendingCount;
    private int skippedCount;
    private int failedCount;
    private byte[] copyBuffer;
    private int bytesRead;

    static {
        parser = new KXmlParser();
        serializer = new KXmlSerializer();
    }

    /**
     * typeIndex selects the per-type entry in the ResourceStrings arrays, so it must be a valid
     * index into each of them.
     */
    ItemHandler(final int typeIndex, final String listTag, final String itemTag, final String recordType, final SyncContext logger) {
        this.errorCount = 0;
        this.addedCount = 0;
        this.updatedCount = 0;
        this.deletedCount = 0;
        this.notSentCount = 0;
        this.pendingCount = 0;
        this.skippedCount = 0;
        this.failedCount = 0;
        // Fixed 10240-byte copy buffer; copyStreamLoop never reads more than this per call.
        this.copyBuffer = new byte[10240];
        this.typeIndex = typeIndex;
        this.listTag = listTag;
        this.itemTag = itemTag;
        this.recordType = recordType;
        this.logger = logger;
    }

    final void log(final String message) {
        this.logger.appendLog(message);
    }

    final void showInfo(final String message) {
        this.logger.showInfo(message);
    }

    final void logDebug(final String message) {
        this.logger.queueError(message, 2);
    }

    final void logAt(final String message, final int level) {
        this.logger.queueError(message, level);
    }

    final void logThrowable(final Throwable t) {
        this.logger.logException(t);
    }

    /**
     * Counts the failure as well as logging it, so hasErrors and logErrorCount see it.
     */
    final void recordError(final Throwable t) {
        this.logger.logError(t);
        this.logThrowable(t);
        ++this.errorCount;
    }

    final void logAndCount(final String message) {
        this.logAt(message, 2);
        ++this.errorCount;
    }

    private void logFormatted(final String prefix, final String message) {
        this.logAt(StringUtils.concat(prefix, message), 1);
    }

    final void logStart(final String message) {
        this.logFormatted("[<] ", message);
    }

    final void logEnd(final String message) {
        this.logFormatted("[-] ", message);
    }

    /**
     * Leaves errorCount alone; resetErrors clears that separately.
     */
    final void resetCounts() {
        this.addedCount = 0;
        this.deletedCount = 0;
        this.updatedCount = 0;
        this.notSentCount = 0;
    }

    final void resetErrors() {
        this.errorCount = 0;
    }

    /**
     * Returns an empty string when nothing was added, updated or deleted, so notSent alone never
     * yields a summary. Each zero count is passed as an empty string so its phrase drops out of
     * the formatted text.
     */
    final String getSummary() {
        if (this.addedCount == 0 && this.updatedCount == 0 && this.deletedCount == 0) {
            return "";
        }
        final StringBuffer sb = new StringBuffer();
        sb.append(StringUtils.format(ResourceStrings.itemsSummary[this.typeIndex], (this.addedCount == 0) ? "" : StringUtils.format(ResourceStrings.itemsAdded[this.typeIndex], Integer.toString(this.addedCount)), (this.updatedCount == 0) ? "" : StringUtils.format(ResourceStrings.itemsUpdated[this.typeIndex], Integer.toString(this.updatedCount)), (this.deletedCount == 0) ? "" : StringUtils.format(ResourceStrings.deletedCounts[this.typeIndex], Integer.toString(this.deletedCount))));
        sb.append("\n");
        return sb.toString();
    }

    final String getBlank() {
        return "";
    }

    public final boolean hasErrors() {
        return this.errorCount > 0;
    }

    /**
     * Both branches test errorCount, so the blank line follows the error message only when there
     * were errors.
     */
    final void logErrorCount() {
        if (this.errorCount > 0) {
            this.log(StringUtils.format(ResourceStrings.errorsExistSeeLogText, Integer.toString(this.errorCount)));
        }
        if (this.errorCount > 0) {
            this.log("");
        }
    }

    abstract SyncItem readItem() throws Exception;

    abstract void saveItem(final SyncItem item, final boolean restore);

    abstract void deleteItem(final SyncItem item);

    abstract void addChangedItem(final Vector changedItems, final String listName, final String luid);

    abstract void onReset();

    /**
     * Clears deleted and error counts before onReset, then reports any errors that onReset itself
     * recorded.
     */
    final void reset() {
        this.deletedCount = 0;
        this.errorCount = 0;
        this.onReset();
        this.logErrorCount();
    }

    public final HttpClient openConnection() {
        this.showInfo(ResourceStrings.connectingToServerText);
        return new HttpClient();
    }

    /**
     * Reads a response that may be split into chunks. YJ-TotalSize gives the full length and each
     * reply's YJ-ChunkSize is added to the running total. While more remains, a GetChunk request
     * is sent for the next part. firstChunkOnly stops the loop after the first chunk.
     */
    final boolean receiveChunks(final HttpClient httpClient, final Vector changedItems, final boolean changedOnly, final int maxChunkSize, final boolean restore, final boolean firstChunkOnly) throws WrappedException, IOException, XmlPullParserException {
        if (!changedOnly) {
            this.showInfo(ResourceStrings.receivingDataText);
        }
        int received = 0;
        // A missing or unparsable header counts as 0, so the loop body runs once and ends.
        final int totalSize = StringUtils.parseInt(httpClient.getHeader("YJ-TotalSize"), 0);
        int chunkSize;
        do {
            chunkSize = StringUtils.parseInt(httpClient.getHeader("YJ-ChunkSize"), 0);
            final int chunkOffset = StringUtils.parseInt(httpClient.getHeader("YJ-ChunkOffset"), 0);
            httpClient.getContentType();
            HttpClient.checkPaused();
            final InputStreamReader reader = new InputStreamReader(httpClient.openInputStream(), "UTF-8");
            ItemHandler.parser.setInput(reader);
            HttpClient.checkPaused();
            try {
                this.processChunk(changedItems, changedOnly, restore);
            }
            catch (Exception ex) {
                throw new WrappedException(ResourceStrings.failedToParseXmlText, ex);
            }
            received += chunkSize;
            // The next part is asked for with changedOnly set too, as the loop goes on to read it.
            if (received < totalSize) {
                httpClient.closeConnection();
                httpClient.addLongHeader("YJ-MaxChunkSize", maxChunkSize);
                // Sends back the offset the server reported for the current chunk; no offset is
                // computed on this side.
                httpClient.addLongHeader("YJ-ChunkOffset", chunkOffset);
                httpClient.sendGet(SyncSettings.getServerUrl(), "GetChunk", this.recordType, false);
            }
        } while (received < totalSize && !firstChunkOnly);
        httpClient.closeConnection();
        // True when the data came in more than one chunk, meaning the total exceeded the last
        // chunk's size. Example: total 30000 and chunk 10000 gives true.
        return totalSize > chunkSize;
    }

    /**
     * Parses one YJSync document and returns the number of items handled. A document that closes
     * at once, or holds no list tag, returns 0 after the end of the document is consumed.
     */
    private final int processChunk(final Vector changedItems, final boolean changedOnly, final boolean restore) throws XmlPullParserException, IOException, SyncFailure {
        HttpClient.checkPaused();
        ItemHandler.parser.next();
        try {
            ItemHandler.parser.require(XmlPullParser.START_TAG, null, "YJSync");
        }
        catch (XmlPullParserException ex) {
            ItemHandler.parser.require(XmlPullParser.END_TAG, null, "YJSync");
            return 0;
        }
        ItemHandler.parser.nextTag();
        if (ItemHandler.parser.getName().equals("gd")) {
            // a generic dialog may precede the item list
            HttpClient.checkPaused();
            parseGenericDialog(ItemHandler.parser, this.logger);
            HttpClient.checkPaused();
            // Passes the rest of the dialog to reach the following element, which must be the list
            // tag or the end of YJSync.
            while (nextTag(ItemHandler.parser, "gd")) {}
            ItemHandler.parser.nextTag();
            if (!ItemHandler.parser.getName().equals(this.listTag)) {
                ItemHandler.parser.require(XmlPullParser.END_TAG, null, "YJSync");
                ItemHandler.parser.next();
                ItemHandler.parser.require(XmlPullParser.END_DOCUMENT, null, null);
                return 0;
            }
        }
        else {
            try {
                ItemHandler.parser.require(XmlPullParser.START_TAG, null, this.listTag);
            }
            catch (XmlPullParserException ex) {
                ItemHandler.parser.require(XmlPullParser.END_TAG, null, "YJSync");
                return 0;
            }
        }
        String size;
        // A missing size attribute shows as an empty total in the progress text.
        if ((size = ItemHandler.parser.getAttributeValue(null, "size")) == null) {
            size = "";
        }
        int count = 0;
        while (nextTag(ItemHandler.parser, this.listTag)) {
            HttpClient.checkPaused();
            if (matchesTagType(ItemHandler.parser, this.itemTag, XmlPullParser.START_TAG)) {
                try {
                    HttpClient.checkPaused();
                    if (SyncSettings.showAlerts) {
                        this.logger.showInfo(StringUtils.format(ResourceStrings.parsingText, Integer.toString(count + 1), size));
                    }
                    else {
                        this.showInfo(ResourceStrings.operationInProgressText);
                    }
                    // With changedOnly set, only the list name and luid of each changed item are collected,
                    // and no item is read or stored.
                    if (changedOnly) {
                        this.addChangedItem(changedItems, getField("listname"), getField("luid"));
                    }
                    else {
                        final SyncItem item;
                        if ((item = this.readItem()).isDeleted()) {
                            this.deleteItem(item);
                        }
                        else {
                            this.saveItem(item, restore);
                        }
                    }
                    // Counts only items that finished without throwing. A failing item is logged
                    // and skipped, so one bad item never stops the rest of the list.
                    ++count;
                }
                catch (WrappedException ex) {
                    this.logger.queueError(StringUtils.format(ResourceStrings.failedToParseText, this.itemTag), 2);
                    this.logger.logException(ex);
                    ex.printStackTrace();
                }
                catch (Throwable t) {
                    this.logger.queueError(StringUtils.format(ResourceStrings.failedToProcessText, this.itemTag), 2);
                    this.logger.logException(t);
                    t.printStackTrace();
                }
            }
        }
        HttpClient.checkPaused();
        // The counts are read from the summary element when the server sends one.
        if (findTag(ItemHandler.parser, "summary")) {
            this.addedCount = StringUtils.parseInt(getField("added"), 0);
            this.updatedCount = StringUtils.parseInt(getField("updated"), 0);
            this.deletedCount = StringUtils.parseInt(getField("deleted"), 0);
            findTag(ItemHandler.parser, "YJSync");
        }
        ItemHandler.parser.require(XmlPullParser.END_TAG, null, "YJSync");
        ItemHandler.parser.next();
        ItemHandler.parser.require(XmlPullParser.END_DOCUMENT, null, null);
        return count;
    }

    /**
     * Fills a seven-slot command entry: 0 label, 1 dialog code, 2 action type, 3 URL, 4 opcode, 5
     * send result, 6 confirmation. Parameters are collected only for OperationContinue and
     * SendInput actions.
     */
    private static void parseCommand(final XmlPullParser syncStream, final int index, final String element, final TextInputState textInputState, final String code) throws XmlPullParserException, IOException {
        final String[] entry = new String[7];
        Hashtable parameters = null;
        entry[1] = code;
        entry[0] = getCleanText(syncStream, "label", element);
        // passes the label's closing tag to the action element
        syncStream.nextTag();
        syncStream.nextTag();
        entry[2] = syncStream.getAttributeValue(null, "type");
        // entry[2] is null when the type attribute is missing, which throws here.
        if (entry[2].equals("ExitURL") || entry[2].equals("BackgroundURL")) {
            entry[3] = getNextTagCData(syncStream, "action");
        }
        if (entry[2].equals("OperationContinue") || entry[2].equals("SendInput")) {
            entry[4] = getCleanText(syncStream, "opcode", "action");
            parameters = new Hashtable();
            while (nextTag(syncStream, "action")) {
                final String name;
                if ((name = syncStream.getName()) != null && name.equals("parameters-list")) {
                    while (nextTag(syncStream, "parameters-list")) {
                        if (matchesTagType(syncStream, "parameter", XmlPullParser.START_TAG)) {
                            final String paramName = syncStream.getAttributeValue(null, "name");
                            final String paramValue = syncStream.getAttributeValue(null, "value");
                            if (paramName != null) {
                                parameters.put(paramName, paramValue);
                            }
                        }
                    }
                }
            }
        }
        entry[5] = getNextTagText(syncStream, "send-result", element);
        entry[6] = getCleanText(syncStream, "confirmation", element);
        textInputState.setEntry(index, entry, parameters);
    }

    /**
     * Reads a gd dialog with title, message, an optional input field, yes and no commands and an
     * optional stop-dialog. It passes the result to syncContext as a TextInputState.
     */
    static void parseGenericDialog(final XmlPullParser syncStream, final SyncContext syncContext) throws XmlPullParserException, IOException {
        syncStream.require(XmlPullParser.START_TAG, null, "gd");
        final TextInputState textInputState = new TextInputState();
        final String code = syncStream.getAttributeValue(null, "code");
        final String message = getCleanText(syncStream, "message", "gd");
        syncStream.next();
        final String title = getCleanText(syncStream, "title", "gd");
        String stopLabel = null;
        boolean stopDefault = false;
        String tagName;
        // Stops on yes, no or input, or at the closing tag of a dialog that has none of them.
        while (!"gd".equals(tagName = syncStream.getName())) {
            if (tagName != null && (tagName.equals("yes") || tagName.equals("no") || tagName.equals("input"))) {
                break;
            }
            syncStream.next();
        }
        if (syncStream.getName().equals("input")) {
            textInputState.setInputName(syncStream.getAttributeValue(null, "name"));
            textInputState.setConstraint(syncStream.getAttributeValue(null, "type"));
            syncStream.nextTag();
            syncStream.nextTag();
        }
        if (syncStream.getName().equals("yes")) {
            parseCommand(syncStream, 0, "yes", textInputState, code);
            // Skips the rest of the yes element before checking for no.
            while (nextTag(syncStream, "yes")) {}
            syncStream.nextTag();
        }
        if (syncStream.getName().equals("no")) {
            parseCommand(syncStream, 1, "no", textInputState, code);
            // Skips the rest of the no element before checking for stop-dialog.
            while (nextTag(syncStream, "no")) {}
            syncStream.nextTag();
        }
        final String name;
        if ((name = syncStream.getName()) != null && name.equals("stop-dialog")) {
            syncStream.nextTag();
            stopLabel = getCleanText(syncStream, "label", "stop-dialog");
            // passes the label text, or the default would read it again
            syncStream.next();
            stopDefault = StringUtils.parseBoolean(getCleanText(syncStream, "default", "stop-dialog"));
        }
        textInputState.setLabels(new String[] { title, message, stopLabel }, stopDefault);
        syncContext.showActionScreen(textInputState, true);
    }

    static boolean matchesTag(final XmlPullParser xmlParser, final String tag) throws XmlPullParserException {
        return matchesTagType(xmlParser, tag, XmlPullParser.START_TAG);
    }

    /**
     * Matches both the event type and the tag name, so a start and an end tag with the same name
     * are told apart.
     */
    private static boolean matchesTagType(final XmlPullParser xmlParser, final String tag, final int type) throws XmlPullParserException {
        return xmlParser.getEventType() == type && StringUtils.isEqual(tag, xmlParser.getName());
    }

    static String getNextTagText(final XmlPullParser xmlParser, final String tag, final String parent) throws XmlPullParserException, IOException {
        while (nextTag(xmlParser, parent)) {
            if (matchesTagType(xmlParser, tag, XmlPullParser.START_TAG)) {
                return xmlParser.nextText();
            }
        }
        return null;
    }

    // the tag name argument is not used, the next CDATA inside the enclosing tag is taken
    private static String getCleanText(final XmlPullParser xmlParser, final String tag, final String parent) throws XmlPullParserException, IOException {
        final String nextCData;
        if ((nextCData = getNextTagCData(xmlParser, parent)) == null) {
            return null;
        }
        return StringUtils.unescape(nextCData);
    }

    /**
     * Returns the text of the first text event (TEXT, which CDATA sections are reported as too),
     * searching from the current event onward but not past the end tag of parent.
     */
    static String getNextTagCData(final XmlPullParser xmlParser, final String parent) throws XmlPullParserException, IOException {
        do {
            if (xmlParser.getEventType() == XmlPullParser.TEXT) {
                return xmlParser.getText();
            }
        } while (nextTag(xmlParser, parent));
        return null;
    }

    /**
     * Scans forward for an element named tag, stopping at end of document or at the closing YJSync
     * tag. The current event is checked before the parser advances.
     */
    static boolean findTag(final XmlPullParser syncStream, final String tag) throws XmlPullParserException, IOException {
        while (syncStream.getEventType() != XmlPullParser.END_DOCUMENT && !matchesTagType(syncStream, "YJSync", XmlPullParser.END_TAG)) {
            final String name;
            if ((name = syncStream.getName()) != null && name.equals(tag)) {
                return true;
            }
            syncStream.next();
        }
        return false;
    }

    /**
     * Moves one event forward within element parent, passing whitespace between elements (an empty
     * CDATA section still counts as an event). Returns false at end of document or once the
     * closing tag of parent is reached, so it can serve as a while condition over the element's
     * children.
     */
    static boolean nextTag(final XmlPullParser xmlParser, final String parent) throws XmlPullParserException, IOException {
        boolean inside;
        if (inside = ((ItemHandler.lastEvent = xmlParser.getEventType()) != XmlPullParser.END_DOCUMENT && !matchesTagType(xmlParser, parent, XmlPullParser.END_TAG))) {
            do {
                ItemHandler.lastEvent = xmlParser.next();
            } while (ItemHandler.lastEvent == XmlPullParser.TEXT && xmlParser.isWhitespace() && xmlParser.getText().length() > 0);
            inside = !matchesTagType(xmlParser, parent, XmlPullParser.END_TAG);
        }
        return inside;
    }

    static String getField(final String name) {
        return ItemHandler.parser.getAttributeValue(null, name);
    }

    /**
     * Opens a YJSync 2.0 document with a timestamp attribute and, when listTag is given, the list
     * element. A null serializer means the shared static one.
     */
    public static void writeResponse(XmlSerializer serializer, final OutputStream outputStream, final String listTag, final long timestamp) throws IOException {
        if (serializer == null) {
            serializer = ItemHandler.serializer;
        }
        serializer.setOutput(outputStream, "UTF-8");
        serializer.startDocument(null, Boolean.FALSE);
        serializer.startTag(null, "YJSync").attribute(null, "version", "2.0").attribute(null, "timestamp", Long.toString(timestamp));
        if (listTag != null) {
            serializer.startTag(null, listTag);
        }
    }

    /**
     * Closes the list element when listTag is given, then YJSync, and ends the document, which flushes
     * the output.
     */
    public static void writeEnd(XmlSerializer serializer, final String listTag) throws IOException {
        if (serializer == null) {
            serializer = ItemHandler.serializer;
        }
        if (listTag != null) {
            serializer.endTag(null, listTag);
        }
        serializer.endTag(null, "YJSync");
        serializer.endDocument();
    }

    static void startElement(final String name) throws IOException {
        ItemHandler.serializer.startTag(null, name);
    }

    static void endElement(final String name) throws IOException {
        ItemHandler.serializer.endTag(null, name);
    }

    static void writeAttribute(final String name, final String value) throws IOException {
        ItemHandler.serializer.attribute(null, name, value);
    }

    static void writeLongAttribute(final String name, final long value) throws IOException {
        writeAttribute(name, Long.toString(value));
    }

    static void writeEscapedText(final String text) throws IOException {
        ItemHandler.serializer.text(text);
    }

    static void writeCData(final String text) throws IOException {
        ItemHandler.serializer.cdsect(text);
    }

    /**
     * Copies size bytes with progress reporting. The offset argument is ignored here and the progress
     * base is 0.
     */
    final void copyStream(final InputStream inputStream, final OutputStream outputStream, final String template, final String name, final long offset, final long size, final long total) throws IOException, SyncFailure {
        this.copyStreamLoop(inputStream, outputStream, template, name, null, null, 0L, size, total, true, false);
    }

    final void copyStreamChunked(final InputStream inputStream, final OutputStream outputStream, final String template, final String name, final String index, final String count, final long offset, final long size, final long total) throws IOException, SyncFailure {
        this.copyStreamLoop(inputStream, outputStream, template, name, index, count, offset, size, total, true, false);
    }

    /**
     * Copies up to size bytes in buffer-sized reads and reports progress in KB, from offset/1024 plus the
     * bytes copied out of total/1024 in all. Returns true when done or at end of input. On a write
     * error it rethrows when throwOnWriteError is set, otherwise it returns false.
     */
    final boolean copyStreamLoop(final InputStream inputStream, final OutputStream outputStream, final String template, final String name, final String index, final String count, final long offset, final long size, final long total, final boolean throwOnWriteError, final boolean unused) throws IOException, SyncFailure {
        // The long values are cast to int before dividing, so sizes over Integer.MAX_VALUE wrap.
        final int totalKb = (int)total / 1024;
        final int offsetKb = (int)offset / 1024;
        int readSize = (size > this.copyBuffer.length) ? this.copyBuffer.length : ((int)size);
        try {
            int copied = 0;
            while (copied < size) {
                this.bytesRead = 0;
                // The last read is trimmed to the bytes still needed. Example: size = 25000 reads
                // 10240, 10240, then 4520.
                readSize = (size - copied > readSize) ? readSize : ((int)size - copied);
                this.bytesRead = inputStream.read(this.copyBuffer, 0, readSize);
                if (this.bytesRead < 0) {
                    return true;
                }
                try {
                    outputStream.write(this.copyBuffer, 0, this.bytesRead);
                }
                catch (IOException ex) {
                    if (throwOnWriteError) {
                        throw ex;
                    }
                    return false;
                }
                copied += this.bytesRead;
                final int copiedKb = offsetKb + copied / 1024;
                if (index != null) {
                    if (SyncSettings.showAlerts) {
                        this.showInfo(StringUtils.format(template, name, index, count, Integer.toString(copiedKb), Integer.toString(totalKb)));
                    }
                    else {
                        this.showInfo(ResourceStrings.operationInProgressText);
                    }
                }
                else if (SyncSettings.showAlerts) {
                    this.showInfo(StringUtils.format(template, name, Integer.toString(copiedKb), Integer.toString(totalKb)));
                }
                else {
                    this.showInfo(ResourceStrings.operationInProgressText);
                }
                HttpClient.checkPaused();
            }
            return true;
        }
        catch (IOException ex) {
            inputStream.close();
            throw ex;
        }
        finally {
            // The input is closed only when this copy covers the whole size, meaning size equals total;
            // partial chunks leave it open for the next call.
            if (size == total) {
                try {
                    inputStream.close();
                }
                catch (Exception ex) {}
            }
        }
    }

    abstract void writeAdded(final Object item) throws IOException;

    abstract void writeDeleted(final Object item) throws IOException;

    /**
     * Does nothing unless hasChanges is set. Serializes the added items, then the deleted items, as itemTag
     * elements into a memory buffer and posts it as a Map request. The connection is always closed
     * afterwards.
     */
    final void sendChanges(final boolean hasChanges, final Enumeration added, final Enumeration deleted, final long timestamp) throws WrappedException {
        if (!hasChanges) {
            return;
        }
        HttpClient connection = null;
        try {
            final ByteArrayOutputStream buffer = StringUtils.obtainStream();
            writeResponse(null, buffer, this.listTag, timestamp);
            if (added != null) {
                while (added.hasMoreElements()) {
                    startElement(this.itemTag);
                    this.writeAdded(added.nextElement());
                    endElement(this.itemTag);
                }
            }
            if (deleted != null) {
                while (deleted.hasMoreElements()) {
                    startElement(this.itemTag);
                    this.writeDeleted(deleted.nextElement());
                    endElement(this.itemTag);
                }
            }
            writeEnd(ItemHandler.serializer, this.listTag);
            connection = this.openConnection();
            connection.post("Map", this.recordType, buffer.toByteArray());
            StringUtils.releaseStream(buffer);
        }
        catch (Throwable t) {
            // a WrappedException passes unchanged, anything else gets wrapped
            if (t instanceof WrappedException) {
                throw (WrappedException) t;
            }
            throw new WrappedException(ResourceStrings.failedToMapItems[this.typeIndex], t);
        }
        finally {
            if (connection != null) {
                connection.closeConnection();
            }
        }
    }

    /**
     * Asks the running session to stop: its next checkPaused throws SyncFailure.
     */
    static void pause() {
        HttpClient.pause();
    }

    /**
     * Clears a stop request, so that later requests run (at start, and when a session ends).
     */
    static void resume() {
        HttpClient.resume();
    }

    static void checkPaused() throws SyncFailure {
        HttpClient.checkPaused();
    }

    /**
     * Returns true only when the size is known, not -1, and smaller than needed; an
     * unknown size returns false.
     */
    static boolean lacksSpace(final FileConnection fileConnection, final long needed) {
        final long availableSize;
        return (availableSize = fileConnection.availableSize()) != -1L && availableSize < needed;
    }
}
