package com.evrozo.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

import unnamed.SyncCallback;
import unnamed.SyncProtocolException;
import unnamed.SyncStream;
import unnamed.XmlParser;

/**
 * Base for one PIM record type's sync: parses server XML pushed through the shared static parser,
 * writes requests through the shared static serializer, and keeps per-type counters. Because
 * parser, serializer and lastEvent are static, only one handler may parse or serialize at a time.
 */
abstract class ItemHandler {
    static final SyncStream parser;
    private static int lastEvent;
    public static final SyncCallback serializer;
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
        parser = new SyncStream();
        serializer = new SyncCallback();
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
        this.logger.log(s);
    }

    final void logError(final String s) {
        this.logger.logError(s);
    }

    final void logDebug(final String s) {
        this.logger.logAt(s, 2);
    }

    final void logAt(final String s, final int n) {
        this.logger.logAt(s, n);
    }

    final void logThrowable(final Throwable t) {
        this.logger.logThrowable(t);
    }

    /**
     * Counts the failure as well as logging it, so hasErrors and logErrorCount see it.
     */
    final void recordError(final Throwable t) {
        this.logger.recordError(t);
        this.logThrowable(t);
        ++this.errorCount;
    }

    final void logAndCount(final String s) {
        this.logAt(s, 2);
        ++this.errorCount;
    }

    private void logFormatted(final String s, final String s2) {
        this.logAt(StringUtils.join(s, s2), 1);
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
        new StringBuffer(String.valueOf(this.listTag)).append(": added ").append(this.addedCount).append(" updated ").append(this.updatedCount).append(" deleted ").append(this.deletedCount).append(" notSent ").append(this.notSentCount).toString();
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
        final boolean b = this.errorCount > 0;
        final int errorCount = this.errorCount;
        final String errorsExistSeeLogText = ResourceStrings.errorsExistSeeLogText;
        if (b) {
            this.log(StringUtils.format(errorsExistSeeLogText, (Object) Integer.toString(errorCount)));
        }
        if (this.errorCount > 0) {
            this.log("");
        }
    }

    abstract SyncItem readItem() throws WrappedException;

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
        this.logError(ResourceStrings.connectingText);
        return new HttpClient();
    }

    /**
     * Reads a response that may be split into chunks. YJ-TotalSize gives the full length and each
     * reply's YJ-ChunkSize is added to the running total. While more remains and b is false, a
     * GetChunk request is sent for the next part. b3 stops the loop after the first chunk.
     */
    final boolean receiveChunks(final HttpClient httpClient, final Vector vector, final boolean b, final int maxChunkSize, final boolean b2, final boolean b3) throws WrappedException, UnsupportedEncodingException {
        if (!b) {
            this.logError(ResourceStrings.receivingDataText);
        }
        final HttpClient httpClient2 = httpClient;
        int n = 0;
        // A missing or unparsable header counts as 0, so the loop body runs once and ends.
        final int parseIntOr = StringUtils.parseIntOr(httpClient2.getHeader("YJ-TotalSize"), 0);
        int parseIntOr2;
        do {
            parseIntOr2 = StringUtils.parseIntOr(httpClient2.getHeader("YJ-ChunkSize"), 0);
            final int parseIntOr3 = StringUtils.parseIntOr(httpClient2.getHeader("YJ-ChunkOffset"), 0);
            httpClient2.getContentType();
            HttpClient.flushSession();
            final InputStreamReader reader = new InputStreamReader(httpClient2.openInputStream(), "UTF-8");
            ItemHandler.parser.setReader(reader);
            HttpClient.flushSession();
            try {
                this.processChunk(vector, b, b2);
            }
            catch (Exception ex) {
                throw new WrappedException(ResourceStrings.failedToParseXmlText, ex);
            }
            n += parseIntOr2;
            // With b true no new request is sent, yet the loop may still repeat on the same
            // connection while the total is short and b3 is false.
            if (!b && n < parseIntOr) {
                httpClient2.closeConnection();
                httpClient2.addLongHeader("YJ-MaxChunkSize", maxChunkSize);
                // Sends back the offset the server reported for the current chunk; no offset is
                // computed on this side.
                httpClient2.addLongHeader("YJ-ChunkOffset", parseIntOr3);
                httpClient2.sendGet(SyncSettings.getServerUrl(), "GetChunk", this.recordType, false);
            }
        } while (n < parseIntOr && !b3);
        httpClient2.closeConnection();
        // True when the data came in more than one chunk, meaning the total exceeded the last
        // chunk's size. Example: total 30000 and chunk 10000 gives true.
        return parseIntOr > parseIntOr2;
    }

    /**
     * Parses one YJSync document and returns the number of items handled. A document that closes
     * at once, or holds no list tag, returns 0 after the end of the document is consumed.
     */
    private final int processChunk(final Vector vector, final boolean b, final boolean b2) {
        HttpClient.flushSession();
        ItemHandler.parser.next();
        try {
            // Event types used with expect: 1 end of document, 2 start tag, 3 end tag.
            ItemHandler.parser.expect(2, null, "YJSync");
        }
        catch (SyncProtocolException ex) {
            ItemHandler.parser.expect(3, null, "YJSync");
            return 0;
        }
        ItemHandler.parser.nextTag();
        if (ItemHandler.parser.name().equals("gd")) {
            // a generic dialog may precede the item list
            HttpClient.flushSession();
            parseGenericDialog(ItemHandler.parser, this.logger);
            HttpClient.flushSession();
            ItemHandler.parser.next();
            // Three steps pass the dialog's closing tag to reach the following element, which must
            // be the list tag or the end of YJSync.
            ItemHandler.parser.next();
            ItemHandler.parser.next();
            if (!ItemHandler.parser.name().equals(this.listTag)) {
                ItemHandler.parser.expect(3, null, "YJSync");
                ItemHandler.parser.next();
                ItemHandler.parser.expect(1, null, null);
                return 0;
            }
        }
        else {
            try {
                ItemHandler.parser.expect(2, null, this.listTag);
            }
            catch (SyncProtocolException ex3) {
                ItemHandler.parser.expect(3, null, "YJSync");
                return 0;
            }
        }
        String size;
        // A missing size attribute shows as an empty total in the progress text.
        if ((size = ItemHandler.parser.attribute(null, "size")) == null) {
            size = "";
        }
        int n = 0;
        while (nextTag(ItemHandler.parser, this.listTag)) {
            HttpClient.flushSession();
            if (matchesTagType(ItemHandler.parser, this.itemTag, 2)) {
                try {
                    HttpClient.flushSession();
                    if (SyncSettings.showAlerts) {
                        this.logger.logError(StringUtils.format(ResourceStrings.parsingText, (Object) Integer.toString(n + 1), (Object) size));
                    }
                    else {
                        this.logError(ResourceStrings.operationInProgressText);
                    }
                    // With b set, only the list name and luid of each changed item are collected,
                    // and no item is read or stored.
                    if (b) {
                        new StringBuffer("ItemHandler#processChunk() - adding changed item: List: ").append(getField("listname")).append(" LUID: ").append(getField("luid")).toString();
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
                    this.logger.logAt(StringUtils.format(ResourceStrings.failedToParseText, (Object) this.itemTag), 2);
                    this.logger.logThrowable(ex2);
                    ex2.printStackTrace();
                }
                catch (Throwable t) {
                    this.logger.logAt(StringUtils.format(ResourceStrings.failedToProcessText, (Object) this.itemTag), 2);
                    this.logger.logThrowable(t);
                    t.printStackTrace();
                }
            }
        }
        HttpClient.flushSession();
        // findTag returns false when it finds the tag, so the counts are read only when summary is
        // absent; the attributes then come from whichever element the parser stops on.
        if (!findTag(ItemHandler.parser, "summary")) {
            this.addedCount = StringUtils.parseIntOr(getField("added"), 0);
            this.updatedCount = StringUtils.parseIntOr(getField("updated"), 0);
            this.deletedCount = StringUtils.parseIntOr(getField("deleted"), 0);
            findTag(ItemHandler.parser, "YJSync");
        }
        ItemHandler.parser.expect(3, null, "YJSync");
        ItemHandler.parser.next();
        ItemHandler.parser.expect(1, null, null);
        return n;
    }

    /**
     * Fills a seven-slot command entry: 0 label, 1 dialog code, 2 action type, 3 URL, 4 opcode, 5
     * send result, 6 confirmation. Parameters are collected only for OperationContinue and
     * SendInput actions.
     */
    private static void parseCommand(final SyncStream syncStream, final int n, final String s, final TextInputState textInputState, final String s2) {
        new StringBuffer("ItemHandler#parseCommand() - command code ").append(s2).toString();
        final String[] array = new String[7];
        Hashtable hashtable = null;
        array[1] = s2;
        array[0] = getCleanText(syncStream, "label", s);
        new StringBuffer("ItemHandler#parseCommand() - command label ").append(array[0]).toString();
        syncStream.next();
        syncStream.next();
        new StringBuffer("ItemHandler#parseCommand() - CURRENT NAME ").append(syncStream.name()).toString();
        array[2] = syncStream.attribute(null, "type");
        new StringBuffer("ItemHandler#parseCommand() - command action ").append(array[2]).toString();
        // array[2] is null when the type attribute is missing, which throws here.
        if (array[2].equals("ExitURL") || array[2].equals("BackgroundURL")) {
            array[3] = getNextTagCData(syncStream, "action");
            new StringBuffer("ItemHandler#parseCommand() - command url ").append(array[3]).toString();
        }
        if (array[2].equals("OperationContinue") || array[2].equals("SendInput")) {
            array[4] = getCleanText(syncStream, "opcode", "action");
            new StringBuffer("ItemHandler#parseCommand() - command opcode ").append(array[4]).toString();
            hashtable = new Hashtable();
            while (nextTag(syncStream, "action")) {
                new StringBuffer("ItemHandler#parseCommand() - name params ").append(syncStream.name()).toString();
                final String name;
                if ((name = syncStream.name()) != null && name.equals("parameters-list")) {
                    while (nextTag(syncStream, "parameters-list")) {
                        if (matchesTagType(syncStream, "parameter", 2)) {
                            final String attribute = syncStream.attribute(null, "name");
                            final String attribute2 = syncStream.attribute(null, "value");
                            if (attribute != null) {
                                new StringBuffer("ItemHandler#parseCommand() - command parameter ").append(attribute).append("/").append(attribute2).toString();
                                hashtable.put(attribute, attribute2);
                            }
                        }
                    }
                }
            }
        }
        array[5] = getNextTagText(syncStream, "send-result", s);
        array[6] = getCleanText(syncStream, "confirmation", s);
        new StringBuffer("ItemHandler#parseCommand() command send result ").append(array[5]).toString();
        textInputState.setEntry(n, array, hashtable);
    }

    /**
     * Reads a gd dialog with title, message, an optional input field, yes and no commands and an
     * optional stop-dialog. It passes the result to syncContext as a TextInputState.
     */
    static void parseGenericDialog(final SyncStream syncStream, final SyncContext syncContext) {
        syncStream.expect(2, null, "gd");
        final TextInputState textInputState = new TextInputState();
        final String s = syncStream.attribute(null, "code");
        new StringBuffer("ItemHandler#parseGenericDialog() - code").append(s).toString();
        final String cleanText2 = getCleanText(syncStream, "message", "gd");
        new StringBuffer("ItemHandler#parseGenericDialog() - message").append(cleanText2).toString();
        syncStream.next();
        final String cleanText = getCleanText(syncStream, "title", "gd");
        new StringBuffer("ItemHandler#parseGenericDialog() - title").append(cleanText).toString();
        String name = null;
        boolean b = false;
        String name2;
        // Compares by reference with !=, so the loop ends on the gd name only when the parser
        // returns the same String instance; in practice it stops on yes, no or input.
        while ((name2 = syncStream.name()) != "gd") {
            new StringBuffer("ItemHandler#parseGenericDialog()- name ").append(syncStream.name()).toString();
            if (name2 != null && (name2.equals("yes") || name2.equals("no") || name2.equals("input"))) {
                break;
            }
            syncStream.next();
        }
        if (syncStream.name().equals("input")) {
            final TextInputState textInputState2 = textInputState;
            final SyncStream syncStream2 = syncStream;
            textInputState2.setText(syncStream.attribute(null, "name"));
            textInputState2.setConstraint(syncStream2.attribute(null, "type"));
            syncStream.next();
            syncStream.next();
        }
        if (syncStream.name().equals("yes")) {
            parseCommand(syncStream, 0, "yes", textInputState, s);
            // Skips the rest of the yes element before checking for no.
            while (nextTag(syncStream, "yes")) {}
            syncStream.next();
            new StringBuffer("name b").append(syncStream.name()).toString();
        }
        new StringBuffer("name").append(syncStream.name()).toString();
        if (syncStream.name().equals("no")) {
            parseCommand(syncStream, 1, "no", textInputState, s);
        }
        new StringBuffer("stop dlg name ").append(syncStream.name()).toString();
        new StringBuffer("stop dlg name1 ").append(syncStream.name()).toString();
        syncStream.next();
        final String name3;
        if ((name3 = syncStream.name()) != null && name3.equals("stop-dialog")) {
            syncStream.next();
            name = getCleanText(syncStream, "label", "stop-dialog");
            final String cleanText3;
            b = StringUtils.isTrue(cleanText3 = getCleanText(syncStream, "default", "stop-dialog"));
        }
        textInputState.setLabels(new String[] { cleanText, cleanText2, name }, b);
        syncContext.onResult(textInputState, true);
    }

    static boolean matchesTag(final XmlParser xmlParser, final String s) {
        return matchesTagType(xmlParser, s, 2);
    }

    /**
     * Matches both the event type and the tag name, so a start and an end tag with the same name
     * are told apart.
     */
    private static boolean matchesTagType(final XmlParser xmlParser, final String s, final int n) {
        return xmlParser.type() == n && StringUtils.equalsName(s, xmlParser.name());
    }

    static String getNextTagText(final XmlParser xmlParser, final String s, final String s2) {
        new StringBuffer("getNextTagText ").append(xmlParser.name()).toString();
        while (nextTag(xmlParser, s2)) {
            new StringBuffer("getNextTagText ").append(xmlParser.name()).toString();
            if (matchesTagType(xmlParser, s, 2)) {
                return xmlParser.text();
            }
        }
        return null;
    }

    // the tag name argument is not used, the next CDATA inside the enclosing tag is taken
    private static String getCleanText(final XmlParser xmlParser, final String s, final String s2) {
        final String nextCData;
        if ((nextCData = getNextTagCData(xmlParser, s2)) == null) {
            return null;
        }
        return StringUtils.unescape(nextCData);
    }

    /**
     * Returns the first CDATA event (type 4), searching from the current event onward but not past
     * the end tag s.
     */
    static String getNextTagCData(final XmlParser xmlParser, final String s) {
        do {
            new StringBuffer("ItemHandler#getNextTagCData() - ").append(xmlParser.name()).toString();
            if (xmlParser.type() == 4) {
                final String cdata = xmlParser.cdata();
                return cdata;
            }
        } while (nextTag(xmlParser, s));
        return null;
    }

    /**
     * Scans forward for an element named s, stopping at end of document or at the closing YJSync
     * tag. The current event is checked before the parser advances.
     */
    static boolean findTag(final SyncStream syncStream, final String s) {
        while (syncStream.type() != 1 && !matchesTagType(syncStream, "YJSync", 3)) {
            final String name;
            if ((name = syncStream.name()) != null && name.equals(s)) {
                return true;
            }
            syncStream.next();
        }
        return false;
    }

    /**
     * Moves one event forward within element s. Returns false at end of document or once the
     * closing tag of s is reached, so it can serve as a while condition over the element's
     * children.
     */
    static boolean nextTag(final XmlParser xmlParser, final String s) {
        boolean b;
        if (b = ((ItemHandler.lastEvent = xmlParser.type()) != 1 && !matchesTagType(xmlParser, s, 3))) {
            ItemHandler.lastEvent = xmlParser.next();
            b = !matchesTagType(xmlParser, s, 3);
        }
        return b;
    }

    static String getField(final String s) {
        return ItemHandler.parser.attribute(null, s);
    }

    /**
     * Opens a YJSync 2.0 document with a timestamp attribute and, when s is given, the list
     * element. A null serializer means the shared static one.
     */
    public static void writeResponse(SyncCallback serializer, final OutputStream outputStream, final String s, final long n) {
        if (serializer == null) {
            serializer = ItemHandler.serializer;
        }
        serializer.begin(outputStream, "UTF-8");
        serializer.declaration(null, Boolean.FALSE);
        serializer.startTag(null, "YJSync").attribute(null, "version", "2.0").attribute(null, "timestamp", Long.toString(n));
        if (s != null) {
            serializer.startTag(null, s);
        }
    }

    /**
     * Both end tags go through text() with the tag name, with endTag called only after YJSync; the
     * pairing with startTag relies on SyncCallback.
     */
    public static void writeEnd(SyncCallback serializer, final String s) {
        if (serializer == null) {
            serializer = ItemHandler.serializer;
        }
        if (s != null) {
            serializer.text(null, s);
        }
        serializer.text(null, "YJSync").endTag();
        serializer.end();
    }

    static void startElement(final String s) {
        ItemHandler.serializer.startTag(null, s);
    }

    static void endElement(final String s) {
        ItemHandler.serializer.text(null, s);
    }

    static void writeAttribute(final String s, final String s2) {
        ItemHandler.serializer.attribute(null, s, StringUtils.escape(s2));
    }

    static void writeLongAttribute(final String s, final long l) {
        writeAttribute(s, Long.toString(l));
    }

    static void writeEscapedText(final String s) {
        ItemHandler.serializer.writeEscaped(StringUtils.escape(s));
    }

    static void writeCData(final String s) {
        ItemHandler.serializer.cdata(StringUtils.escape(s));
    }

    /**
     * Copies n2 bytes with progress reporting. The n argument is ignored here and the progress
     * base is 0.
     */
    final void copyStream(final InputStream inputStream, final OutputStream outputStream, final String s, final String s2, final long n, final long n2, final long n3) throws IOException {
        this.copyStreamLoop(inputStream, outputStream, s, s2, null, null, 0L, n2, n3, true, false);
    }

    final void copyStreamChunked(final InputStream inputStream, final OutputStream outputStream, final String s, final String s2, final String s3, final String s4, final long n, final long n2, final long n3) throws IOException {
        this.copyStreamLoop(inputStream, outputStream, s, s2, s3, s4, n, n2, n3, true, false);
    }

    /**
     * Copies up to n2 bytes in buffer-sized reads and reports progress in KB, from n/1024 plus the
     * bytes copied out of n3/1024 in all. Returns true when done or at end of input. On a write
     * error it rethrows when b is set, otherwise it returns false.
     */
    final boolean copyStreamLoop(final InputStream inputStream, final OutputStream outputStream, final String s, final String s2, final String s3, final String s4, final long n, final long n2, final long n3, final boolean b, final boolean b2) throws IOException {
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
                HttpClient.flushSession();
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

    abstract void writeAdded(final Object p0);

    abstract void writeDeleted(final Object p0);

    /**
     * Does nothing unless b is set. Serializes the added items, then the deleted items, as itemTag
     * elements into a memory buffer and posts it as a Map request. The connection is always closed
     * afterwards.
     */
    final void sendChanges(final boolean b, final Enumeration enumeration, final Enumeration enumeration2, final long n) {
        if (!b) {
            return;
        }
        HttpClient openConnection = null;
        try {
            final ByteArrayOutputStream buffer = StringUtils.newBuffer();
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
            StringUtils.closeStream(buffer);
        }
        catch (Throwable t) {
            // a WrappedException passes unchanged, anything else gets wrapped; both leave undeclared
            if (t instanceof WrappedException) {
                throw sneakyThrow(t);
            }
            throw sneakyThrow(new WrappedException(ResourceStrings.failedToMapItems[this.typeIndex], t));
        }
        finally {
            if (openConnection != null) {
                openConnection.closeConnection();
            }
        }
    }

    static void openSession() {
        HttpClient.openSession();
    }

    static void closeSession() {
        HttpClient.closeSession();
    }

    static void flushSession() {
        HttpClient.flushSession();
    }

    /**
     * Despite the name, returns true only when the size is known, not -1, and smaller than n; an
     * unknown size returns false.
     */
    static boolean hasSpace(final FileConnection fileConnection, final long n) {
        final long availableSize;
        return (availableSize = fileConnection.availableSize()) != -1L && availableSize < n;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
