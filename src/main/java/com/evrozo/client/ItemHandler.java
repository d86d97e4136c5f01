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

    final void log(final String s) {
        this.logger.appendLog(s);
    }

    final void logError(final String s) {
        this.logger.showInfo(s);
    }

    final void logDebug(final String s) {
        this.logger.queueError(s, 2);
    }

    final void logAt(final String s, final int n) {
        this.logger.queueError(s, n);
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

    final void logAndCount(final String s) {
        this.logAt(s, 2);
        ++this.errorCount;
    }

    private void logFormatted(final String s, final String s2) {
        this.logAt(StringUtils.concat(s, s2), 1);
    }

    final void logStart(final String s) {
        this.logFormatted("[<] ", s);
    }

    final void logEnd(final String s) {
        this.logFormatted("[-] ", s);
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
        sb.append(StringUtils.format(ResourceStrings.itemsSummary[this.typeIndex], (this.addedCount == 0) ? "" : (Object) StringUtils.format(ResourceStrings.itemsAdded[this.typeIndex], (Object) Integer.toString(this.addedCount)), (this.updatedCount == 0) ? "" : (Object) StringUtils.format(ResourceStrings.itemsUpdated[this.typeIndex], (Object) Integer.toString(this.updatedCount)), (this.deletedCount == 0) ? "" : (Object) StringUtils.format(ResourceStrings.deletedCounts[this.typeIndex], (Object) Integer.toString(this.deletedCount))));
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
            this.log(StringUtils.format(ResourceStrings.errorsExistSeeLogText, (Object) Integer.toString(this.errorCount)));
        }
        if (this.errorCount > 0) {
            this.log("");
        }
    }

    abstract SyncItem readItem() throws Exception;

    abstract void saveItem(final SyncItem p0, final boolean p1);

    abstract void deleteItem(final SyncItem p0);

    abstract void addChangedItem(final Vector p0, final String p1, final String p2);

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
        this.logError(ResourceStrings.connectingToServerText);
        return new HttpClient();
    }

    /**
     * Reads a response that may be split into chunks. YJ-TotalSize gives the full length and each
     * reply's YJ-ChunkSize is added to the running total. While more remains, a GetChunk request
     * is sent for the next part. b3 stops the loop after the first chunk.
     */
    final boolean receiveChunks(final HttpClient httpClient, final Vector vector, final boolean b, final int maxChunkSize, final boolean b2, final boolean b3) throws WrappedException, IOException, XmlPullParserException {
        if (!b) {
            this.logError(ResourceStrings.receivingDataText);
        }
        int n = 0;
        // A missing or unparsable header counts as 0, so the loop body runs once and ends.
        final int parseIntOr = StringUtils.parseInt(httpClient.getHeader("YJ-TotalSize"), 0);
        int parseIntOr2;
        do {
            parseIntOr2 = StringUtils.parseInt(httpClient.getHeader("YJ-ChunkSize"), 0);
            final int parseIntOr3 = StringUtils.parseInt(httpClient.getHeader("YJ-ChunkOffset"), 0);
            httpClient.getContentType();
            HttpClient.checkPaused();
            final InputStreamReader reader = new InputStreamReader(httpClient.openInputStream(), "UTF-8");
            ItemHandler.parser.setInput(reader);
            HttpClient.checkPaused();
            try {
                this.processChunk(vector, b, b2);
            }
            catch (Exception ex) {
                throw new WrappedException(ResourceStrings.failedToParseXmlText, ex);
            }
            n += parseIntOr2;
            // The next part is asked for with b set too, as the loop goes on to read it.
            if (n < parseIntOr) {
                httpClient.closeConnection();
                httpClient.addLongHeader("YJ-MaxChunkSize", maxChunkSize);
                // Sends back the offset the server reported for the current chunk; no offset is
                // computed on this side.
                httpClient.addLongHeader("YJ-ChunkOffset", parseIntOr3);
                httpClient.sendGet(SyncSettings.getServerUrl(), "GetChunk", this.recordType, false);
            }
        } while (n < parseIntOr && !b3);
        httpClient.closeConnection();
        // True when the data came in more than one chunk, meaning the total exceeded the last
        // chunk's size. Example: total 30000 and chunk 10000 gives true.
        return parseIntOr > parseIntOr2;
    }

    /**
     * Parses one YJSync document and returns the number of items handled. A document that closes
     * at once, or holds no list tag, returns 0 after the end of the document is consumed.
     */
    private final int processChunk(final Vector vector, final boolean b, final boolean b2) throws XmlPullParserException, IOException, SyncFailure {
        HttpClient.checkPaused();
        ItemHandler.parser.next();
        try {
            // Event types used with require: 1 end of document, 2 start tag, 3 end tag.
            ItemHandler.parser.require(2, null, "YJSync");
        }
        catch (XmlPullParserException ex) {
            ItemHandler.parser.require(3, null, "YJSync");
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
                ItemHandler.parser.require(3, null, "YJSync");
                ItemHandler.parser.next();
                ItemHandler.parser.require(1, null, null);
                return 0;
            }
        }
        else {
            try {
                ItemHandler.parser.require(2, null, this.listTag);
            }
            catch (XmlPullParserException ex3) {
                ItemHandler.parser.require(3, null, "YJSync");
                return 0;
            }
        }
        String size;
        // A missing size attribute shows as an empty total in the progress text.
        if ((size = ItemHandler.parser.getAttributeValue(null, "size")) == null) {
            size = "";
        }
        int n = 0;
        while (nextTag(ItemHandler.parser, this.listTag)) {
            HttpClient.checkPaused();
            if (matchesTagType(ItemHandler.parser, this.itemTag, 2)) {
                try {
                    HttpClient.checkPaused();
                    if (SyncSettings.showAlerts) {
                        this.logger.showInfo(StringUtils.format(ResourceStrings.parsingText, (Object) Integer.toString(n + 1), (Object) size));
                    }
                    else {
                        this.logError(ResourceStrings.operationInProgressText);
                    }
                    // With b set, only the list name and luid of each changed item are collected,
                    // and no item is read or stored.
                    if (b) {
                        this.addChangedItem(vector, getField("listname"), getField("luid"));
                    }
                    else {
                        final SyncItem item;
                        if ((item = this.readItem()).isDeleted()) {
                            this.deleteItem(item);
                        }
                        else {
                            this.saveItem(item, b2);
                        }
                    }
                    // Counts only items that finished without throwing. A failing item is logged
                    // and skipped, so one bad item never stops the rest of the list.
                    ++n;
                }
                catch (WrappedException ex2) {
                    this.logger.queueError(StringUtils.format(ResourceStrings.failedToParseText, (Object) this.itemTag), 2);
                    this.logger.logException(ex2);
                    ex2.printStackTrace();
                }
                catch (Throwable t) {
                    this.logger.queueError(StringUtils.format(ResourceStrings.failedToProcessText, (Object) this.itemTag), 2);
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
        ItemHandler.parser.require(3, null, "YJSync");
        ItemHandler.parser.next();
        ItemHandler.parser.require(1, null, null);
        return n;
    }

    /**
     * Fills a seven-slot command entry: 0 label, 1 dialog code, 2 action type, 3 URL, 4 opcode, 5
     * send result, 6 confirmation. Parameters are collected only for OperationContinue and
     * SendInput actions.
     */
    private static void parseCommand(final XmlPullParser syncStream, final int n, final String s, final TextInputState textInputState, final String s2) throws XmlPullParserException, IOException {
        final String[] array = new String[7];
        Hashtable hashtable = null;
        array[1] = s2;
        array[0] = getCleanText(syncStream, "label", s);
        // passes the label's closing tag to the action element
        syncStream.nextTag();
        syncStream.nextTag();
        array[2] = syncStream.getAttributeValue(null, "type");
        // array[2] is null when the type attribute is missing, which throws here.
        if (array[2].equals("ExitURL") || array[2].equals("BackgroundURL")) {
            array[3] = getNextTagCData(syncStream, "action");
        }
        if (array[2].equals("OperationContinue") || array[2].equals("SendInput")) {
            array[4] = getCleanText(syncStream, "opcode", "action");
            hashtable = new Hashtable();
            while (nextTag(syncStream, "action")) {
                final String name;
                if ((name = syncStream.getName()) != null && name.equals("parameters-list")) {
                    while (nextTag(syncStream, "parameters-list")) {
                        if (matchesTagType(syncStream, "parameter", 2)) {
                            final String attribute = syncStream.getAttributeValue(null, "name");
                            final String attribute2 = syncStream.getAttributeValue(null, "value");
                            if (attribute != null) {
                                hashtable.put(attribute, attribute2);
                            }
                        }
                    }
                }
            }
        }
        array[5] = getNextTagText(syncStream, "send-result", s);
        array[6] = getCleanText(syncStream, "confirmation", s);
        textInputState.setEntry(n, array, hashtable);
    }

    /**
     * Reads a gd dialog with title, message, an optional input field, yes and no commands and an
     * optional stop-dialog. It passes the result to syncContext as a TextInputState.
     */
    static void parseGenericDialog(final XmlPullParser syncStream, final SyncContext syncContext) throws XmlPullParserException, IOException {
        syncStream.require(2, null, "gd");
        final TextInputState textInputState = new TextInputState();
        final String s = syncStream.getAttributeValue(null, "code");
        final String cleanText2 = getCleanText(syncStream, "message", "gd");
        syncStream.next();
        final String cleanText = getCleanText(syncStream, "title", "gd");
        String name = null;
        boolean b = false;
        String name2;
        // Stops on yes, no or input, or at the closing tag of a dialog that has none of them.
        while (!"gd".equals(name2 = syncStream.getName())) {
            if (name2 != null && (name2.equals("yes") || name2.equals("no") || name2.equals("input"))) {
                break;
            }
            syncStream.next();
        }
        if (syncStream.getName().equals("input")) {
            textInputState.setText(syncStream.getAttributeValue(null, "name"));
            textInputState.setConstraint(syncStream.getAttributeValue(null, "type"));
            syncStream.nextTag();
            syncStream.nextTag();
        }
        if (syncStream.getName().equals("yes")) {
            parseCommand(syncStream, 0, "yes", textInputState, s);
            // Skips the rest of the yes element before checking for no.
            while (nextTag(syncStream, "yes")) {}
            syncStream.nextTag();
        }
        if (syncStream.getName().equals("no")) {
            parseCommand(syncStream, 1, "no", textInputState, s);
            // Skips the rest of the no element before checking for stop-dialog.
            while (nextTag(syncStream, "no")) {}
            syncStream.nextTag();
        }
        final String name3;
        if ((name3 = syncStream.getName()) != null && name3.equals("stop-dialog")) {
            syncStream.nextTag();
            name = getCleanText(syncStream, "label", "stop-dialog");
            // passes the label text, or the default would read it again
            syncStream.next();
            b = StringUtils.parseBoolean(getCleanText(syncStream, "default", "stop-dialog"));
        }
        textInputState.setLabels(new String[] { cleanText, cleanText2, name }, b);
        syncContext.showActionScreen(textInputState, true);
    }

    static boolean matchesTag(final XmlPullParser xmlParser, final String s) throws XmlPullParserException {
        return matchesTagType(xmlParser, s, 2);
    }

    /**
     * Matches both the event type and the tag name, so a start and an end tag with the same name
     * are told apart.
     */
    private static boolean matchesTagType(final XmlPullParser xmlParser, final String s, final int n) throws XmlPullParserException {
        return xmlParser.getEventType() == n && StringUtils.isEqual(s, xmlParser.getName());
    }

    static String getNextTagText(final XmlPullParser xmlParser, final String s, final String s2) throws XmlPullParserException, IOException {
        while (nextTag(xmlParser, s2)) {
            if (matchesTagType(xmlParser, s, 2)) {
                return xmlParser.nextText();
            }
        }
        return null;
    }

    // the tag name argument is not used, the next CDATA inside the enclosing tag is taken
    private static String getCleanText(final XmlPullParser xmlParser, final String s, final String s2) throws XmlPullParserException, IOException {
        final String nextCData;
        if ((nextCData = getNextTagCData(xmlParser, s2)) == null) {
            return null;
        }
        return StringUtils.unescape(nextCData);
    }

    /**
     * Returns the text of the first text event (type 4, which CDATA sections are reported as too),
     * searching from the current event onward but not past the end tag s.
     */
    static String getNextTagCData(final XmlPullParser xmlParser, final String s) throws XmlPullParserException, IOException {
        do {
            if (xmlParser.getEventType() == 4) {
                return xmlParser.getText();
            }
        } while (nextTag(xmlParser, s));
        return null;
    }

    /**
     * Scans forward for an element named s, stopping at end of document or at the closing YJSync
     * tag. The current event is checked before the parser advances.
     */
    static boolean findTag(final XmlPullParser syncStream, final String s) throws XmlPullParserException, IOException {
        while (syncStream.getEventType() != 1 && !matchesTagType(syncStream, "YJSync", 3)) {
            final String name;
            if ((name = syncStream.getName()) != null && name.equals(s)) {
                return true;
            }
            syncStream.next();
        }
        return false;
    }

    /**
     * Moves one event forward within element s, passing whitespace between elements (an empty
     * CDATA section still counts as an event). Returns false at end of document or once the
     * closing tag of s is reached, so it can serve as a while condition over the element's
     * children.
     */
    static boolean nextTag(final XmlPullParser xmlParser, final String s) throws XmlPullParserException, IOException {
        boolean b;
        if (b = ((ItemHandler.lastEvent = xmlParser.getEventType()) != 1 && !matchesTagType(xmlParser, s, 3))) {
            do {
                ItemHandler.lastEvent = xmlParser.next();
            } while (ItemHandler.lastEvent == 4 && xmlParser.isWhitespace() && xmlParser.getText().length() > 0);
            b = !matchesTagType(xmlParser, s, 3);
        }
        return b;
    }

    static String getField(final String s) {
        return ItemHandler.parser.getAttributeValue(null, s);
    }

    /**
     * Opens a YJSync 2.0 document with a timestamp attribute and, when s is given, the list
     * element. A null serializer means the shared static one.
     */
    public static void writeResponse(XmlSerializer serializer, final OutputStream outputStream, final String s, final long n) throws IOException {
        if (serializer == null) {
            serializer = ItemHandler.serializer;
        }
        serializer.setOutput(outputStream, "UTF-8");
        serializer.startDocument(null, Boolean.FALSE);
        serializer.startTag(null, "YJSync").attribute(null, "version", "2.0").attribute(null, "timestamp", Long.toString(n));
        if (s != null) {
            serializer.startTag(null, s);
        }
    }

    /**
     * Closes the list element when s is given, then YJSync, and ends the document, which flushes
     * the output.
     */
    public static void writeEnd(XmlSerializer serializer, final String s) throws IOException {
        if (serializer == null) {
            serializer = ItemHandler.serializer;
        }
        if (s != null) {
            serializer.endTag(null, s);
        }
        serializer.endTag(null, "YJSync");
        serializer.endDocument();
    }

    static void startElement(final String s) throws IOException {
        ItemHandler.serializer.startTag(null, s);
    }

    static void endElement(final String s) throws IOException {
        ItemHandler.serializer.endTag(null, s);
    }

    static void writeAttribute(final String s, final String s2) throws IOException {
        ItemHandler.serializer.attribute(null, s, s2);
    }

    static void writeLongAttribute(final String s, final long l) throws IOException {
        writeAttribute(s, Long.toString(l));
    }

    static void writeEscapedText(final String s) throws IOException {
        ItemHandler.serializer.text(s);
    }

    static void writeCData(final String s) throws IOException {
        ItemHandler.serializer.cdsect(s);
    }

    /**
     * Copies n2 bytes with progress reporting. The n argument is ignored here and the progress
     * base is 0.
     */
    final void copyStream(final InputStream inputStream, final OutputStream outputStream, final String s, final String s2, final long n, final long n2, final long n3) throws IOException, SyncFailure {
        this.copyStreamLoop(inputStream, outputStream, s, s2, null, null, 0L, n2, n3, true, false);
    }

    final void copyStreamChunked(final InputStream inputStream, final OutputStream outputStream, final String s, final String s2, final String s3, final String s4, final long n, final long n2, final long n3) throws IOException, SyncFailure {
        this.copyStreamLoop(inputStream, outputStream, s, s2, s3, s4, n, n2, n3, true, false);
    }

    /**
     * Copies up to n2 bytes in buffer-sized reads and reports progress in KB, from n/1024 plus the
     * bytes copied out of n3/1024 in all. Returns true when done or at end of input. On a write
     * error it rethrows when b is set, otherwise it returns false.
     */
    final boolean copyStreamLoop(final InputStream inputStream, final OutputStream outputStream, final String s, final String s2, final String s3, final String s4, final long n, final long n2, final long n3, final boolean b, final boolean b2) throws IOException, SyncFailure {
        // The long values are cast to int before dividing, so sizes over Integer.MAX_VALUE wrap.
        final int n4 = (int)n3 / 1024;
        final int n5 = (int)n / 1024;
        int n6 = (n2 > this.copyBuffer.length) ? this.copyBuffer.length : ((int)n2);
        try {
            int bytesRead = 0;
            while (bytesRead < n2) {
                this.bytesRead = 0;
                // The last read is trimmed to the bytes still needed. Example: n2 = 25000 reads
                // 10240, 10240, then 4520.
                n6 = (n2 - bytesRead > n6) ? n6 : ((int)n2 - bytesRead);
                this.bytesRead = inputStream.read(this.copyBuffer, 0, n6);
                if (this.bytesRead < 0) {
                    return true;
                }
                try {
                    outputStream.write(this.copyBuffer, 0, this.bytesRead);
                }
                catch (IOException ex) {
                    if (b) {
                        throw ex;
                    }
                    return false;
                }
                bytesRead += this.bytesRead;
                final int n7 = n5 + bytesRead / 1024;
                if (s3 != null) {
                    if (SyncSettings.showAlerts) {
                        this.logError(StringUtils.format(s, s2, s3, s4, Integer.toString(n7), Integer.toString(n4)));
                    }
                    else {
                        this.logError(ResourceStrings.operationInProgressText);
                    }
                }
                else if (SyncSettings.showAlerts) {
                    this.logError(StringUtils.format(s, (Object) s2, (Object) Integer.toString(n7), (Object) Integer.toString(n4)));
                }
                else {
                    this.logError(ResourceStrings.operationInProgressText);
                }
                HttpClient.checkPaused();
            }
            return true;
        }
        catch (IOException ex2) {
            inputStream.close();
            throw ex2;
        }
        finally {
            // The input is closed only when this copy covers the whole size, meaning n2 equals n3;
            // partial chunks leave it open for the next call.
            if (n2 == n3) {
                try {
                    inputStream.close();
                }
                catch (Exception ex3) {}
            }
        }
    }

    abstract void writeAdded(final Object p0) throws IOException;

    abstract void writeDeleted(final Object p0) throws IOException;

    /**
     * Does nothing unless b is set. Serializes the added items, then the deleted items, as itemTag
     * elements into a memory buffer and posts it as a Map request. The connection is always closed
     * afterwards.
     */
    final void sendChanges(final boolean b, final Enumeration enumeration, final Enumeration enumeration2, final long n) throws WrappedException {
        if (!b) {
            return;
        }
        HttpClient openConnection = null;
        try {
            final ByteArrayOutputStream buffer = StringUtils.obtainStream();
            writeResponse(null, buffer, this.listTag, n);
            if (enumeration != null) {
                while (enumeration.hasMoreElements()) {
                    startElement(this.itemTag);
                    this.writeAdded(enumeration.nextElement());
                    endElement(this.itemTag);
                }
            }
            if (enumeration2 != null) {
                while (enumeration2.hasMoreElements()) {
                    startElement(this.itemTag);
                    this.writeDeleted(enumeration2.nextElement());
                    endElement(this.itemTag);
                }
            }
            writeEnd(ItemHandler.serializer, this.listTag);
            openConnection = this.openConnection();
            openConnection.post("Map", this.recordType, buffer.toByteArray());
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
            if (openConnection != null) {
                openConnection.closeConnection();
            }
        }
    }

    /**
     * Asks the running session to stop: its next flushSession throws SyncFailure.
     */
    static void openSession() {
        HttpClient.pause();
    }

    /**
     * Clears a stop request, so that later requests run (at start, and when a session ends).
     */
    static void closeSession() {
        HttpClient.resume();
    }

    static void flushSession() throws SyncFailure {
        HttpClient.checkPaused();
    }

    /**
     * Despite the name, returns true only when the size is known, not -1, and smaller than n; an
     * unknown size returns false.
     */
    static boolean hasSpace(final FileConnection fileConnection, final long n) {
        final long availableSize;
        return (availableSize = fileConnection.availableSize()) != -1L && availableSize < n;
    }
}
