/*
 * Keeps the client's configuration and the user's sync choices in static fields, shared by every
 * caller. A property is looked up first in the MIDlet descriptor and then in a config table that
 * loadConfigTable reads from the "yjconfig" record store. initialize copies those properties into
 * fields and then reads, or rebuilds, the single user-settings record in "yjsettings". Most
 * setters change a field and call saveSettings, which writes every persisted field in one fixed
 * order. loadConfigTable must run before initialize, because it allocates the syncTypeEnabled and
 * syncDirectionEnabled arrays that initialize writes into.
 */
package com.evrozo.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.bluetooth.LocalDevice;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Has only static members and a private constructor, so every piece of state here is global to the
 * running MIDlet.
 */
final public class SyncSettings {

    /**
     * Indexes into syncTypeEnabled and syncDirectionEnabled. The media categories 2 to 5 are also
     * mapped to slots 0 to 3 of the per-category arrays by subtracting TYPE_IMAGES.
     */
    private static final int TYPE_CONTACTS = 0;
    private static final int TYPE_EVENTS = 1;
    private static final int TYPE_IMAGES = 2;
    private static final int TYPE_VIDEO = 3;
    private static final int TYPE_AUDIO = 4;
    private static final int TYPE_OTHER = 5;
    /**
     * Comes after TYPE_OTHER, so loops from TYPE_IMAGES to TYPE_OTHER cover the four media
     * categories and skip messages.
     */
    private static final int TYPE_MESSAGES = 6;

    /**
     * Order is image, video, audio, other, indexed by category minus TYPE_IMAGES. The same strings
     * serve as descriptor keys and as keys in the settings table exchanged by buildSettingsTable
     * and applySettings.
     */
    private static final String FOLDER_DOWNLOAD_DIR_KEYS[] =
    { "Image-Download-Dir", "Video-Download-Dir", "Audio-Download-Dir",
            "Other-Download-Dir" };

    /**
     * Descriptor keys for semicolon-separated lists of phone folders, one key per media category,
     * in the same order as FOLDER_DOWNLOAD_DIR_KEYS.
     */
    private static final String PHONE_FOLDER_DIRS_KEYS[] =
    { "Image-Phone-Dir", "Video-Phone-Dir", "Audio-Phone-Dir",
            "Other-Phone-Dir" };

    /**
     * Descriptor keys for memory-card folder lists, one per media category. When a key is absent,
     * the card root is used for that category.
     */
    private static final String CARD_FOLDER_DIRS_KEYS[] =
    { "Image-Card-Dir", "Video-Card-Dir", "Audio-Card-Dir", "Other-Card-Dir" };

    /**
     * Appended to "fileconn.dir." to name the system property for a category's default phone
     * folder. Also used as the folder name when resolveDownloadDir builds a path for the "other"
     * category.
     */
    private static final String MEDIA_FOLDER_NAMES[] =
    { "photos", "videos", "tones", "other" };

    /**
     * Prefixes matched with startsWith in isAllowedMediaType. A media type that matches none of
     * the first three counts as "other".
     */
    private static final String MEDIA_TYPES[] =
    { "image", "video", "audio", "application" };

    /**
     * The record store holding the config table: record 1 is an int count followed by that many
     * UTF key and value pairs.
     */
    private static final String RECORD_STORE_CONFIG = "yjconfig";

    /**
     * The record store whose record 1 holds the settings in the layout written by
     * buildSettingsBytes and read back by initialize.
     */
    private static final String RECORD_STORE_SETTINGS = "yjsettings";

    private static final String PHONE_FOLDER_SEPARATOR = "/";

    /**
     * Once true, ensureDownloadDirs returns at once without checking downloadDirs again.
     */
    private static boolean downloadDirsEnsured = false;

    /**
     * Phone, card and other sync times are persisted. A non-initial initialize zeroes them before
     * reading the record, so a failed read leaves them at 0.
     */
    private static long phoneSyncTime = 0;

    private static long cardSyncTime = 0;

    private static long otherSyncTime = 0;

    /**
     * Index 0 is phone or other storage and index 1 is the card. The value -1 means no limit, and
     * consumeByteLimits leaves such an entry untouched.
     */
    private static long byteLimits[] =
    { -1, -1 };

    /**
     * Row index is category minus TYPE_IMAGES. initialize replaces a row wholesale when the
     * matching Extensions-* property is non-empty, and a duplicate entry does no harm because
     * lookups stop at the first match.
     */
    static String extensionsByType[][] =
    { { "gif", "jpeg", "jpg", "jpeg", "png", "bmp", "tiff", "tif", "cpt",
            "wmf", "emf", "pcx", "jp2", "j2k", "tga", "ras", "ico", "cur",
            "ani" },
            { "3g2", "3gp", "avi", "mp4", "3gpp", "divx", "dv", "m1v", "m2v",
                    "mov", "moov", "mp4", "mpg", "mpeg", "mpv", "ogm", "qt",
                    "rm", "rv", "vob", "wmv" },
            { "mp1", "mp2", "mp3", "wav", "mid", "midi", "amr", "aac", "ac3",
                    "aif", "aiff", "mxmf", "ram", "ra", "au", "m2p", "ogg",
                    "qcp", "ra", "wma", "asf", "omf", "m4a" },
            { "doc", "xls", "ppt", "docx", // Microsoft
                    "xlsx", // Microsoft
                    "pptx", // Microsoft
                    "odx", "ods", "odt", // OpenOffice
                    "txt", "rtf", "pdf", "zip" }
    };

    /**
     * Filled by initialize with one list per media category. A category whose property is absent
     * or empty gets an empty array.
     */
    static String notSupportedOpenExtensions[][] = new String[4][];

    /**
     * Entries are compared as given, against the normalized folder path passed to
     * isForbiddenFolder.
     */
    private static String[] forbiddenFolders = new String[0];

    /**
     * Every property read goes through this MIDlet. getAppProperty dereferences it, so it must be
     * set by loadConfigTable or initialize first.
     */
    private static MIDlet midlet;

    /**
     * Taken from the Mem-Card-Root property, or else from the fileconn.dir.memorycard system
     * property. It stays null when neither is set.
     */
    private static String memCardRoot;

    /**
     * Depends only on the fileconn.dir.memorycard system property; a Mem-Card-Root property alone
     * does not make this true.
     */
    private static boolean memCardAvailable;

    /**
     * One bit per menu option, tested by isMenuOptionSet. The default 65535 sets all sixteen low
     * bits.
     */
    private static int menuOptionsMask = 65535;

    /**
     * Stays null until loadConfigTable reads the record or saveConfigTable replaces it. While
     * null, getAppProperty consults only the descriptor.
     */
    private static Hashtable configTable;

    /**
     * Replaced with a fresh buildSettingsTable snapshot just before the update methods overwrite
     * the arrays, so it holds the values from before the change.
     */
    private static Hashtable cachedSettings = new Hashtable();

    /**
     * The URL that resetServerUrl restores and that buildSettingsBytes persists. serverUrl may
     * differ from it for a while after setTcpUrl or overrideServerUrl.
     */
    private static String defaultServerUrl;

    private static String serverUrl;

    private static String userId = "";

    private static String password = "";

    /**
     * When false, saveSettings writes an empty password. A rebuild with reset true still writes
     * the password.
     */
    private static boolean savePassword = true;

    /**
     * Index 0 is phone memory and index 1 is the memory card, matching the Sync-Memory and
     * Sync-Card keys.
     */
    private static boolean storageEnabled[] = new boolean[2];

    /**
     * Seven flags indexed by TYPE_* and allocated in loadConfigTable. updateSyncTypes and
     * updateSyncEnabled replace it with the caller's array itself, not a copy.
     */
    private static boolean syncTypeEnabled[];

    /**
     * Allocated all true in loadConfigTable and indexed by TYPE_*. setSyncDirections replaces it
     * with the caller's array.
     */
    private static boolean syncDirectionEnabled[];

    private static int syncPeriod = 0;

    private static String syncFilter = "";

    // array per media category
    private static String[][] phoneDownloadDirs = new String[4][];

    // array per media category
    private static String[][] cardDownloadDirs = new String[4][];

    /**
     * The chosen download folder for each media category. An empty or null entry is resolved on
     * demand by resolveDownloadDir.
     */
    private static String downloadDirs[] = new String[4];

    /**
     * Written into the settings record. initialize skips the stored value, so this in-memory slot
     * is what isOwnerFlagSet reports.
     */
    private static final boolean ownerFlag[] = new boolean[1];

    private static long lastSyncTime;

    /**
     * Read from the record with an empty string turned into null. getDeviceId also reports an
     * empty value as null.
     */
    private static String deviceId;

    private static String storedDeviceId;

    /**
     * Kept in memory as plain text. In the record it is stored as hex of its bytes XORed with
     * xorKey; applying the same XOR again restores the bytes.
     */
    private static String encodedSecret;

    private static byte xorKey = 87;

    /**
     * The three chunk sizes use -1 to mean not yet computed and are filled in on first use.
     */
    private static int pimChunkSize = -1;

    private static int pimInputChunkSize = -1;

    private static int downloadChunkSize = -1;

    private static int debugLevel = 2;

    private static String protocolVersion = "2.0";

    private static int maxIdentifyRetries = 0;

    static String smsInboxDir = "Inbox";

    static String smsOutboxDir = "Outbox";

    private static String language = "en";

    /**
     * 0 after resetServerUrl and 1 after setTcpUrl accepts a URL.
     */
    private static int connectionMode;

    static boolean preloadedClient = false;

    static boolean removeValuesBeforeCopy = false;

    static boolean reimportContactIfPhotoChanged = false;

    static boolean categoriesTreatment = false;

    static boolean addSummaryToEvent = false;

    static boolean fixYearlyRepeatRule = false;

    static boolean addRepeatEndlessly = false;

    static boolean deviceColorSchema = false;

    static boolean exportContactPhoto = false;

    static boolean exportPhotoInPhotoTag = false;

    private static boolean supportBluetooth = true;

    static boolean disableDailySync = false;

    static boolean commitItemAfterRemoveValues = false;

    static boolean alwaysReimportContacts = false;

    static boolean addNewPhotoFromFile = false;

    static boolean setPhotoFieldFromPhotoTag = false;

    static boolean fitStringsToScreen = false;

    static boolean useJsr234 = false;

    static int contactThumbnailHeight = 100;

    static int contactThumbnailWidth = 100;

    public static int smsImplType;

    /**
     * Stays -1 until initialize sets it, with 22 as the default when Line-Size is absent.
     */
    static int lineSize = -1;

    static boolean generateThumbnail = true;

    private static boolean enableSyncContacts = true;

    private static boolean enableSyncEvents = true;

    private static boolean enableSyncMessages = false;

    private static boolean enableSyncFolders = true;

    private static boolean supportFileSystem = true;

    private static boolean enableManualDownload = true;

    private static boolean enableManualUpload = true;

    private static boolean enableSync = true;

    private static boolean enableBackup = true;

    private static boolean enableRestore = true;

    private static boolean enableSyncCalendar = true;

    private static boolean reimportEvents = false;

    private static boolean useDefaultRootDir = true;

    public static boolean showThumbnailsForDownload = true;

    static boolean useExternalUrl = false;

    static boolean filterSimContacts = false;

    static boolean getThumbnailFromFile = false;

    static boolean screenCommandsBeforeItemCommands = false;

    static boolean backgroundMode = false;

    static boolean removePhotoUrl = false;

    static boolean showAlerts = true;

    static boolean enableViewLog = true;

    static boolean addItemWhileReimport = true;

    static boolean useBoldFont = false;

    static int commitRetries = 3;

    private static int maxPhotoSize = 1500000;

    /**
     * Stays 0 until initialize sets it, with 65536 as the default when File-Chunk-Size is absent.
     */
    private static int fileChunkSize = 0;

    private static int copyRetries = 5;

    /**
     * Cached result of FileRoots.getRootPath. A null result is looked up again on the next call.
     */
    private static String defaultRootDir = null;

    public static int maxRetries = 15;

    public static int maxPhotoSizeToGetThumbnail = 60000;

    private static String extraSettings;

    static int backgroundColor;

    static int foregroundColor;

    static int selectedBackgroundColor;

    static int selectedForegroundColor;

    /**
     * Taken from the semicolon-separated Sync-Timeframe property, or else set to
     * syncTimeframeOptions itself.
     */
    static String syncTimeframes[];

    private static String syncTimeframeOptions[] =
    { "0", "1", "7", "14", "28" };

    static boolean folderViewEnabled = true;

    /**
     * Persisted in the record. -1 stands until a value is read or set.
     */
    private static int identifyRetryNumber = -1;

    /**
     * Replaced by the record value when that value is present. setIdentifyTimeout also falls back
     * to 40000 when its text does not parse.
     */
    private static int identifyTimeout = 40000;

    /**
     * Persisted. isSettingsEnabled also requires the Enable-Settings property not to be false.
     */
    private static boolean settingsEnabled = true;

    public static boolean showSyncTicker = true;

    private SyncSettings() {
    }

    static int getUiMode() {
        // Returns 0 when UI-Mode is absent or exactly "Agent", and 1 otherwise. Mode 1 turns all
        // seven sync types on, both in loadConfigTable and in applySettings.
        if( getStringProperty("UI-Mode", "Agent").equals("Agent") )
            return 0;
        return 1;
    }

    static boolean isMemCardPresent() {
        return memCardAvailable;
    }

    static String getMemCardRoot() {
        return memCardRoot;
    }

    public static long getPacketSize() {
        // The maximum packet size (default 0)
        return getLongProperty("Packet-Size", 0);
    }

    public static int getMaxPhotoSize() {
        return maxPhotoSize;
    }

    public static long getDownloadChunkSize() {
        // Cached after the first lookup. A configured value of -1 looks the same as the unread
        // state, so it is looked up again on each call.
        if( downloadChunkSize == -1 )
            downloadChunkSize = getIntProperty( "File-Download-Chunk-Size",
                    1500000 );
        return downloadChunkSize;
    }

    static int getDebugLevel() {
        return debugLevel;
    }

    public static boolean isEnableSyncContacts() {
        return enableSyncContacts;
    }

    public static boolean isEnableSyncEvents() {
        return enableSyncEvents;
    }

    public static boolean isEnableSyncMessages() {
        return enableSyncMessages;
    }

    public static boolean isEnableSyncFolders() {
        return enableSyncFolders;
    }

    public static boolean isSupportFileSystem() {
        return supportFileSystem;
    }

    public static boolean isReimportEvents() {
        return reimportEvents;
    }

    public static int getFileChunkSize() {
        return fileChunkSize;
    }

    public static int getCopyRetries() {
        return copyRetries;
    }

    /**
     * Returns true only when record 1 of "yjconfig" was read to the end. A missing store, missing
     * record or truncated data prints the exception and returns false, leaving whatever pairs were
     * read so far in the table.
     */
    static boolean loadConfigTable(MIDlet midlet_) {
        midlet = midlet_;
        // Resets the arrays to their defaults on every call, so flags restored earlier by
        // initialize are lost until initialize runs again.
        syncTypeEnabled = new boolean[] { true, true, false, false, false,
                false, false };
        if( getUiMode() == 1 )
            syncTypeEnabled = new boolean[] { true, true, true, true, true,
                    true, true };
        syncDirectionEnabled = new boolean[] { true, true, true, true, true,
                true, true };
        // Server-URL and Protocol-Version are read before the record below is loaded, so they see
        // the descriptor or a config table from an earlier call.
        if( ( serverUrl = getStringProperty("Server-URL", "") ).length() == 0 )
            serverUrl = "";
        defaultServerUrl = serverUrl;
        deviceId = "";
        protocolVersion = getStringProperty("Protocol-Version", "2.0");
        try {
            // Opened with createIfNecessary false, so a store that was never saved throws and the
            // method returns false.
            RecordStore configRecordStore =
                    RecordStore.openRecordStore(RECORD_STORE_CONFIG, false);
            try {
                byte[] configRecord = configRecordStore.getRecord(1);
                DataInputStream dis =
                        new DataInputStream(new ByteArrayInputStream(configRecord));
                int numProps = dis.readInt();
                // Clearing the existing table, instead of merging into it, drops keys that are no
                // longer in the stored record.
                if( SyncSettings.configTable == null )
                    SyncSettings.configTable = new Hashtable();
                else
                    SyncSettings.configTable.clear();
                for( int i = 0; i < numProps; i++ ) {
                    String key = dis.readUTF();
                    String value = dis.readUTF();
                    SyncSettings.configTable.put(key, value);
                }
            } finally {
                // Closed in finally, so a parse error does not leave the store open.
                configRecordStore.closeRecordStore();
            }
            return true;
        } catch( Exception e ) {
            System.out.println(e);
            return false;
        }

    }

    /**
     * Rereads all descriptor or config properties into fields, resolves per-category folders, then
     * loads the settings record or rebuilds it. With initialCall true the stored record is
     * discarded first, and a record is written from the current in-memory values.
     */
    static void initialize(MIDlet midlet_, boolean initialCall)
            throws WrappedException {
        midlet = midlet_;
        // The user id comes from the property only when none is set yet. The password below is
        // always replaced, and the record read later can overwrite both.
        if( !StringUtils.isNotEmpty(userId) )
            userId = getStringProperty("User-ID", "");
        password = getStringProperty("Password", "");
        protocolVersion = getStringProperty("Protocol-Version", "2.0");
        removeValuesBeforeCopy =
                getBooleanProperty("Remove-Values-Before-Copy", true);
        reimportContactIfPhotoChanged =
                getBooleanProperty("Reimport-Contact-if-photo-changed",
                        false);

        getBooleanProperty("Subsequent-Contact-List-Read", false);
        categoriesTreatment =
                getBooleanProperty("Categories-Treatment", true);
        categoriesTreatment = true;
        addSummaryToEvent = getBooleanProperty("Add-Summary-To-Event", false);
        fixYearlyRepeatRule =
                getBooleanProperty("Fix-Yearly-Repeat-Rule", false);
        addRepeatEndlessly =
                getBooleanProperty("Add-Repeat-Endlessly", false);
        enableSyncContacts =
                getBooleanProperty("Enable-Sync-Contacts", true);
        enableSyncEvents = getBooleanProperty("Enable-Sync-Events", true);
        enableSyncMessages =
                getBooleanProperty("Enable-Sync-Messages", false);
        enableSyncFolders =
                getBooleanProperty("Enable-Sync-Folders", true);
        enableManualDownload =
                getBooleanProperty("Enable-ManualDownload", true);
        enableManualUpload =
                getBooleanProperty("Enable-ManualUpload", true);
        enableSync = getBooleanProperty("Enable-Sync", true);
        enableBackup = getBooleanProperty("Enable-Backup", true);
        enableRestore = getBooleanProperty("Enable-Restore", true);
        enableSyncCalendar = getBooleanProperty("Enable-SyncCalendar", true);
        getBooleanProperty("Show-Security-Information", false);
        supportFileSystem =
                getBooleanProperty("Support-File-System", true);
        useExternalUrl = getBooleanProperty("Use-External-URL", false);
        removePhotoUrl = getBooleanProperty("Remove-Photo-URL", false);
        backgroundMode = getBooleanProperty("Background-Mode", false);
        preloadedClient = getBooleanProperty("Preloaded-Client", false);
        showAlerts = getBooleanProperty("Show-Alerts", true);
        enableViewLog = getBooleanProperty("Enable-View-Log", true);
        filterSimContacts =
                getBooleanProperty("Filter-SIM-Contacts", false);
        reimportEvents = getBooleanProperty("Reimport-Events", false);
        getThumbnailFromFile =
                getBooleanProperty("Get-Thumbnail-From-File", false);
        deviceColorSchema =
                getBooleanProperty("Device-Color-Schema", true);
        exportContactPhoto =
                getBooleanProperty("Export-Contact-Photo", false);
        getBooleanProperty("Export-Contact-Formatted-Name",
                false);
        exportPhotoInPhotoTag =
                getBooleanProperty("Export-Photo-In-Photo-Tag", false);
        addNewPhotoFromFile = getBooleanProperty("Add-New-Photo-From-File",
                false);
        setPhotoFieldFromPhotoTag =
                getBooleanProperty("Set-Photo-Field-From-Photo-Tag", false);
        getBooleanProperty(
                "set-Prgress-Timeout-Forever", true);
        supportBluetooth = getBooleanProperty("Support-Bluetooth", true);
        disableDailySync = getBooleanProperty("Disable-Daily-Sync", false);
        commitItemAfterRemoveValues =
                getBooleanProperty("Commit-Item-After-Remove-Values", false);
        alwaysReimportContacts =
                getBooleanProperty("Always-Reimport-Contacts", false);
        useJsr234 = getBooleanProperty("Use-JSR-234", false);

        contactThumbnailHeight =
                getIntProperty("Contact-Thumbnail-Height", 100);
        contactThumbnailWidth =
                getIntProperty("Contact-Thumbnail-Width", 100);

        getBooleanProperty("Export-Dalarm-From-API", false);
        fitStringsToScreen =
                getBooleanProperty("Fit-Strings-To-Screen", false);
        addItemWhileReimport =
                getBooleanProperty("Add-Item-While-Reimport", true);
        commitRetries = getIntProperty("Commit-Retries", 3);
        lineSize = getIntProperty("Line-Size", 22);
        useBoldFont = getBooleanProperty("Use-Bold-Font", false);
        screenCommandsBeforeItemCommands = getBooleanProperty(
                "Screen-Comands-Before-Item-Commands", false);
        generateThumbnail = getBooleanProperty("Generate-Thumbnail", true);

        // Each list is split on ';'. When a property is absent or empty the current row is passed
        // as the default, so a repeated initialize keeps the previous list.
        extensionsByType[0] =
                parseListProperty(getAppProperty("Extensions-Image"),
                        extensionsByType[0]);
        extensionsByType[1] =
                parseListProperty(getAppProperty("Extensions-Video"),
                        extensionsByType[1]);
        extensionsByType[2] =
                parseListProperty(getAppProperty("Extensions-Audio"),
                        extensionsByType[2]);
        extensionsByType[3] =
                parseListProperty(getAppProperty("Extensions-Other"),
                        extensionsByType[3]);
        // A missing property gives an empty list here, unlike the extension rows, which keep their
        // defaults.
        notSupportedOpenExtensions[0] =
                parseListProperty(
                        getAppProperty("Not-Support-Open-Extensions-Image"),
                        new String[0]);
        notSupportedOpenExtensions[1] =
                parseListProperty(
                        getAppProperty("Not-Support-Open-Extensions-Video"),
                        new String[0]);
        notSupportedOpenExtensions[2] =
                parseListProperty(
                        getAppProperty("Not-Support-Open-Extensions-Audio"),
                        new String[0]);
        notSupportedOpenExtensions[3] =
                parseListProperty(
                        getAppProperty("Not-Support-Open-Extensions-Other"),
                        new String[0]);
        // The current array is passed as the default, so an absent property keeps whatever was
        // parsed before.
        forbiddenFolders =
                parseListProperty(getAppProperty("Forbidden-Folders"),
                        forbiddenFolders);

        maxPhotoSize = getIntProperty("Max-Photo-Size", 1500000);
        maxPhotoSizeToGetThumbnail =
                getIntProperty("Max-Photo-Size-To-Get-Thumbnail", 500000);
        menuOptionsMask = getIntProperty("Menu-Options-Mask", 65535);

        useDefaultRootDir =
                getBooleanProperty("Use-Default-Root-Dir", true);

        showThumbnailsForDownload =
                getBooleanProperty("Show-Thumbnails-For-Download", true);

        showSyncTicker = getBooleanProperty("Show-Sync-Ticker", true);

        fileChunkSize = getIntProperty("File-Chunk-Size", 64 * 1024);
        copyRetries = getIntProperty("Copy-Retries", 5);
        debugLevel = getIntProperty("Debug-Level", 2);

        // Each color comes from the property or, when it is absent, from the resource text. The
        // text is parsed with -1 passed as parseColor's fallback.
        backgroundColor =
                StringUtils.parseColor(getStringProperty(
                        "Background-Color",
                        ResourceStrings.colorBackgroundText), -1);

        foregroundColor =
                StringUtils.parseColor(getStringProperty(
                        "Foreground-Color",
                        ResourceStrings.colorForegroundText), -1);

        selectedBackgroundColor =
                StringUtils.parseColor(getStringProperty(
                        "Selected-Background-Color",
                        ResourceStrings.colorHighlitedBackgroundText), -1);

        selectedForegroundColor =
                StringUtils.parseColor(getStringProperty(
                        "Selected-Foreground-Color",
                        ResourceStrings.colorHighlitedForegroundText), -1);

        getBooleanProperty("Use-Motorola-Image-Scaling",
                false);

        // An absent property yields syncTimeframeOptions itself, not a copy.
        syncTimeframes =
                parseListProperty(getAppProperty("Sync-Timeframe"),
                        syncTimeframeOptions);

        folderViewEnabled = getBooleanProperty("Enable-Folder-View", false);

        smsInboxDir = getStringProperty("Sms-Inbox-Dir", "Inbox");

        smsOutboxDir = getStringProperty("Sms-Outbox-Dir", "Outbox");

        smsImplType =
                getIntProperty("Sms-Implementation-Type", 0);

        getIntProperty("Exit-Wait-Timeout", 5000);

        maxIdentifyRetries = getIntProperty("Max-Identify-Device-Retries", 3);

        memCardRoot = getAppProperty("Mem-Card-Root");
        if( memCardRoot == null )
            memCardRoot = System.getProperty("fileconn.dir.memorycard");
        try {
            memCardAvailable =
                    StringUtils.isNotEmpty(System
                            .getProperty("fileconn.dir.memorycard"));

            // Loop index i is a TYPE_* value, so i - TYPE_IMAGES selects slots 0 to 3 of the
            // per-category arrays and key tables.
            for( int i = TYPE_IMAGES; i <= TYPE_OTHER; i++ ) {
                String phoneDirs =
                        getAppProperty(PHONE_FOLDER_DIRS_KEYS[i - TYPE_IMAGES]);
                // A phone-folder property is split on ';' and each entry normalized. If it parses
                // to nothing, the only entry is the default root directory.
                if( phoneDirs != null ) {
                    String defDir = getDefaultRootDirectory();
                    phoneDownloadDirs[i - TYPE_IMAGES] =
                            parseListProperty(phoneDirs,
                                    new String[] { defDir });
                    for( int j = 0; j < phoneDownloadDirs[i - TYPE_IMAGES].length; j++ )
                        phoneDownloadDirs[i - TYPE_IMAGES][j] =
                                StringUtils.normalizePath(phoneDownloadDirs[i - TYPE_IMAGES][j]);
                } else {
                    // Builds the system property name, for example "fileconn.dir.photos" for
                    // images. When that property is null the default root directory is used
                    // instead.
                    String fcDir = StringUtils.concat("fileconn.dir.",
                            MEDIA_FOLDER_NAMES[i - TYPE_IMAGES]);
                    String dir = System.getProperty(fcDir);
                    phoneDownloadDirs[i - TYPE_IMAGES] =
                            new String[] { dir != null ? StringUtils.normalizePath(dir)
                                    : getDefaultRootDirectory() };
                }
                String cardDirs =
                        getAppProperty(CARD_FOLDER_DIRS_KEYS[i - TYPE_IMAGES]);
                // A card-folder property that is present but empty leaves a single "" entry, which
                // normalizePath is then applied to.
                if( cardDirs != null ) {
                    cardDownloadDirs[i - TYPE_IMAGES] = parseListProperty(cardDirs, new String[] { "" });
                    for( int j = 0; j < cardDownloadDirs[i - TYPE_IMAGES].length; j++ )
                        cardDownloadDirs[i - TYPE_IMAGES][j] =
                                StringUtils.normalizePath(cardDownloadDirs[i - TYPE_IMAGES][j]);
                } else {
                    // use root folder for flash card
                    String dir;
                    // Without a card root the card folder becomes "", so after this loop every
                    // category has a non-null card array.
                    if( memCardRoot != null ) {
                        dir = memCardRoot;
                    } else {
                        dir = "";
                    }

                    if( dir != null )
                        dir = StringUtils.normalizePath(dir);
                    cardDownloadDirs[i - TYPE_IMAGES] = new String[] { dir };
                }
            }
            if( initialCall )
                try {
                    // Deleting the store makes the getRecord below fail, which sends control to
                    // the catch block that writes a fresh record from memory.
                    RecordStore.deleteRecordStore(RECORD_STORE_SETTINGS);
                } catch( Exception ignored ) {
                }
            // a rebuild from memory (initialCall) keeps the sync times, which no record restores
            if( !initialCall ) {
                phoneSyncTime = 0;
                cardSyncTime = 0;
                otherSyncTime = 0;
            }
            // Opened with createIfNecessary true, so a new empty store has no record 1 and
            // getRecord throws, leading to the rebuild.
            RecordStore settingsRecordStore =
                    RecordStore.openRecordStore(RECORD_STORE_SETTINGS, true);
            try {
                byte[] settingsData = settingsRecordStore.getRecord(1);
                DataInputStream dis =
                        new DataInputStream(new ByteArrayInputStream(
                                settingsData));
                try {
                    // Fields are read in exactly the order buildSettingsBytes writes them, so
                    // adding a field means appending it at the same position in both methods.
                    userId = dis.readUTF();
                    password = dis.readUTF();
                    savePassword = dis.readBoolean();
                    serverUrl = dis.readUTF();
                    defaultServerUrl = serverUrl;
                    identifyRetryNumber = dis.readInt();
                    // Each stored flag is ANDed with the descriptor switch. A type disabled in the
                    // descriptor stays off even when the record says on.
                    syncTypeEnabled[TYPE_CONTACTS] = dis.readBoolean() && enableSyncContacts;
                    syncTypeEnabled[TYPE_EVENTS] = dis.readBoolean() && enableSyncEvents;
                    syncTypeEnabled[TYPE_MESSAGES] = dis.readBoolean() && enableSyncMessages;
                    syncTypeEnabled[TYPE_IMAGES] = dis.readBoolean() && enableSyncFolders;
                    syncTypeEnabled[TYPE_VIDEO] = dis.readBoolean() && enableSyncFolders;
                    syncTypeEnabled[TYPE_AUDIO] = dis.readBoolean() && enableSyncFolders;
                    syncTypeEnabled[TYPE_OTHER] = dis.readBoolean() && enableSyncFolders;
                    storageEnabled[0] = dis.readBoolean();
                    storageEnabled[1] = dis.readBoolean();
                    // the stored owner flag is skipped
                    dis.readBoolean();
                    syncDirectionEnabled[TYPE_CONTACTS] = dis.readBoolean() && enableSyncContacts;
                    syncDirectionEnabled[TYPE_EVENTS] = dis.readBoolean() && enableSyncEvents;
                    syncDirectionEnabled[TYPE_MESSAGES] = dis.readBoolean() && enableSyncMessages;
                    syncDirectionEnabled[TYPE_IMAGES] = dis.readBoolean() && enableSyncFolders;
                    syncDirectionEnabled[TYPE_VIDEO] = dis.readBoolean() && enableSyncFolders;
                    syncDirectionEnabled[TYPE_AUDIO] = dis.readBoolean() && enableSyncFolders;
                    syncDirectionEnabled[TYPE_OTHER] = dis.readBoolean() && enableSyncFolders;
                    syncPeriod = dis.readInt();
                    downloadDirs[0] = dis.readUTF();
                    downloadDirs[1] = dis.readUTF();
                    downloadDirs[2] = dis.readUTF();
                    downloadDirs[3] = dis.readUTF();
                    syncFilter = dis.readUTF();
                    lastSyncTime = dis.readLong();
                    phoneSyncTime = dis.readLong();
                    cardSyncTime = dis.readLong();
                    otherSyncTime = dis.readLong();
                    // The record holds the user id twice, and this second copy overwrites the one
                    // read at the start.
                    userId = dis.readUTF();
                    if( userId.length() == 0 )
                        deviceId = null;
                    deviceId = dis.readUTF();
                    if( deviceId.length() == 0 )
                        deviceId = null;
                    storedDeviceId = dis.readUTF();
                    if( storedDeviceId.length() == 0 )
                        storedDeviceId = null;
                    // Reverses the save encoding: hex text to bytes, XOR with xorKey, then a
                    // String. An empty result becomes null.
                    byte[] encodedSecretBuf =
                            StringUtils.fromHex(dis.readUTF());
                    byte[] secret =
                            StringUtils.xor(encodedSecretBuf, xorKey);
                    encodedSecret = new String(secret);
                    if( encodedSecret.length() == 0 )
                        encodedSecret = null;
                    extraSettings = dis.readUTF();
                    if( extraSettings == null
                            && protocolVersion.equals("2.3") )
                        extraSettings = "";
                    // Falls back to 40000 when the int cannot be read.
                    try {
                        identifyTimeout = dis.readInt();
                    } catch( Exception e ) {
                        identifyTimeout = 40000;
                    }

                    settingsEnabled = dis.readBoolean();
                } finally {
                    dis.close();
                }
            } catch( Exception e ) {
                // Computed only when no stored id was read, so an id read before the failure is
                // kept.
                if( storedDeviceId == null )
                    storedDeviceId = getDeviceIdentifier();
                // Image, video, audio and other download dirs
                for( int i = TYPE_IMAGES; i <= TYPE_OTHER; i++ ) {
                    // Each download folder comes from the descriptor key, normalized, or else from
                    // getDownloadDir. A null result becomes "" so writeUTF gets a value.
                    String dir = getAppProperty(FOLDER_DOWNLOAD_DIR_KEYS[i - TYPE_IMAGES]);
                    if( dir != null )
                        dir = StringUtils.normalizePath(dir);
                    else
                        dir = getDownloadDir(i - TYPE_IMAGES);
                    if( dir == null )
                        dir = "";
                    downloadDirs[i - TYPE_IMAGES] = dir;
                }
                // Phone storage is always switched on. The card flag is recomputed only when a
                // card is present; since the loop above gives every category a card array, it then
                // becomes true.
                storageEnabled[0] = true;
                if( memCardAvailable ) {
                    storageEnabled[1] = false;
                    for( int i = 0; !storageEnabled[1]
                            && i < cardDownloadDirs.length; i++ )
                        if( cardDownloadDirs[i] != null )
                            storageEnabled[1] = true;
                }
                // Built with reset true, so the password is written even if savePassword is false.
                byte[] settingsData = buildSettingsBytes(true);
                // a record that fails to read is replaced, not followed by another
                writeRecord(RECORD_STORE_SETTINGS, settingsData,
                        ResourceStrings.failedToStoreSettingsText);
            } finally {
                settingsRecordStore.closeRecordStore();
            }
        } catch( SecurityException se ) {
            throw se;
        } catch( Throwable t ) {
            t.printStackTrace();
            throw new WrappedException(
                    ResourceStrings.failedToLoadSettingsText, t);
        }
    }

    /**
     * Returns true when the period or any type flag differs. Only then does it snapshot the old
     * table and adopt the caller's array and period. Nothing is saved here.
     */
    static boolean updateSyncTypes(boolean syncMask[], int syncPeriod_) {
        boolean syncTypesChanged =
                SyncSettings.syncPeriod != syncPeriod_
                        || !StringUtils.arraysEqual(syncMask, syncTypeEnabled);
        if( syncTypesChanged ) {
            try {
                cachedSettings.clear();
                cachedSettings = buildSettingsTable();
            } catch( Exception e ) {
            }
            syncTypeEnabled = syncMask;
            syncPeriod = syncPeriod_;
        }
        return syncTypesChanged;
    }

    /**
     * Same as updateSyncTypes but compares and replaces only the type flags, leaving the period
     * alone.
     */
    static boolean updateSyncEnabled(boolean syncMask[]) {
        boolean syncTypesChanged =
                !StringUtils.arraysEqual(syncMask, syncTypeEnabled);
        if( syncTypesChanged ) {
            try {
                cachedSettings.clear();
                cachedSettings = buildSettingsTable();
            } catch( Exception e ) {
            }
            syncTypeEnabled = syncMask;
        }
        return syncTypesChanged;
    }

    /**
     * Reports whether the storage mask or any non-null folder differs from the current value. A
     * null folder argument leaves that slot unchanged. The caller's mask array is adopted as is,
     * and nothing is saved here.
     */
    static boolean updateDownloadDirs(boolean syncMask[], String imageDir,
            String videoDir, String audioDir, String otherDir) {
        boolean modified = !StringUtils.arraysEqual(storageEnabled, syncMask);
        try {
            cachedSettings.clear();
            cachedSettings = buildSettingsTable();
        } catch( Exception e ) {
        }
        storageEnabled = syncMask;
        if( imageDir != null ) {
            // Once modified is true the remaining comparisons are skipped, but every non-null
            // folder is still stored.
            if( !modified )
                modified = !StringUtils.isEqual(downloadDirs[0], imageDir);
            downloadDirs[0] = imageDir;
        }
        if( videoDir != null ) {
            if( !modified )
                modified = !StringUtils.isEqual(downloadDirs[1], videoDir);
            downloadDirs[1] = videoDir;
        }
        if( audioDir != null ) {
            if( !modified )
                modified = !StringUtils.isEqual(downloadDirs[2], audioDir);
            downloadDirs[2] = audioDir;
        }
        if( otherDir != null ) {
            if( !modified )
                modified = !StringUtils.isEqual(downloadDirs[3], otherDir);
            downloadDirs[3] = otherDir;
        }
        return modified;
    }

    /**
     * Sets both the current and the persisted URL after trimming. A null argument changes nothing.
     */
    static void setServerUrl(String serverUrl_) {
        if( serverUrl_ != null ) {
            defaultServerUrl = serverUrl_.trim();
            serverUrl = serverUrl_.trim();
        }
    }

    /**
     * Drops any TCP or override URL and returns to mode 0.
     */
    static void resetServerUrl() {
        serverUrl = defaultServerUrl;
        connectionMode = 0;
    }

    /**
     * Accepted only when Enable-TCP-Stack is true. defaultServerUrl is untouched, so
     * resetServerUrl can return to it.
     */
    static void setTcpUrl(String serverUrl_) {
        if( serverUrl_ != null
                && getBooleanProperty("Enable-TCP-Stack", false) ) {
            serverUrl = serverUrl_;
            connectionMode = 1;
        }
    }

    /**
     * Changes only the current URL and leaves connectionMode and defaultServerUrl as they are.
     */
    static void overrideServerUrl(String serverUrl_) {
        if( serverUrl_ != null ) {
            serverUrl = serverUrl_;
        }
    }

    static int getConnectionMode() {
        return connectionMode;
    }

    static String getContentType(String defValue) {
        return getStringProperty("Content-Type", defValue);
    }

    static String getServerUrl() {
        return serverUrl;
    }

    /**
     * Changes the field only. It reaches the store on the next saveSettings.
     */
    static void setUserId(String userId_) {
        userId = userId_;
    }

    static String getUserId() {
        return userId;
    }

    static void setPassword(String password_) {
        password = password_;
    }

    static String getPassword() {
        return password;
    }

    /**
     * Fills a user id or password not yet known from the application properties.
     */
    static void loadCredentials() {
        // Unlike initialize, the Password property is used here only when no password is set yet.
        if( !StringUtils.isNotEmpty(userId) )
            userId = getStringProperty("User-ID", "");
        if( !StringUtils.isNotEmpty(password) )
            password = getStringProperty("Password", "");
    }

    static boolean isSavePassword() {
        return savePassword;
    }

    /**
     * The type is a TYPE_* index; a value outside 0 to 6 throws ArrayIndexOutOfBoundsException.
     */
    static boolean isSyncTypeEnabled(int type) {
        return syncTypeEnabled[type];
    }

    /**
     * Returns the live array, so writes by the caller change the settings directly.
     */
    static boolean[] getSyncTypes() {
        return syncTypeEnabled;
    }

    /**
     * True as soon as any of the seven flags is set. The loop still scans them all.
     */
    static boolean hasSyncTypeEnabled() {
        boolean syncAtLeastOneType = false;
        for( int i = 0; i < syncTypeEnabled.length; i++ )
            if( syncTypeEnabled[i] )
                syncAtLeastOneType = true;
        return syncAtLeastOneType;
    }

    public static int getSyncPeriod() {
        return syncPeriod;
    }

    public static boolean[] getStorageEnabled() {
        return storageEnabled;
    }

    public static boolean isSyncDirectionEnabled(int type) {
        return syncDirectionEnabled[type];
    }

    public static boolean isCurrentDevice(String deviceName) {
        // Compares with the localized bidirectional label, so a null deviceName throws
        // NullPointerException.
        return deviceName.equals(ResourceStrings.biDirectionalText);
    }

    /**
     * Unlike the update methods, a change is saved at once. If saving fails, the new array is
     * already in place and a WrappedException is thrown.
     */
    public static boolean setSyncDirections(boolean[] syncDirections)
            throws WrappedException {
        boolean syncDirectionsChanged =
                !StringUtils.arraysEqual(syncDirectionEnabled, syncDirections);
        if( syncDirectionsChanged ) {
            cachedSettings.clear();
            cachedSettings = buildSettingsTable();
            syncDirectionEnabled = syncDirections;
            saveSettings();
        }
        return syncDirectionsChanged;
    }

    public static String getSyncFilter() {
        return syncFilter;
    }

    /**
     * If saving throws, the filter is set to "" rather than back to its previous value.
     */
    public static void setSyncFilter(String syncFilter_) {
        syncFilter = syncFilter_;
        try {
            saveSettings();
        } catch( Exception e ) {
            syncFilter = "";
        }
    }

    static boolean isStorageEnabled(int storage) {
        return storageEnabled[storage];
    }

    /**
     * Takes a category from 0 to 3. An empty or null entry is resolved first, which is why the
     * TYPE_IMAGES offset is added before calling resolveDownloadDir.
     */
    static String getDownloadDir(int category) {
        if( !StringUtils.isNotEmpty(downloadDirs[category]) )
            // if dir was not initialized yet
            resolveDownloadDir(category + TYPE_IMAGES);
        return downloadDirs[category];
    }

    /**
     * Kind 0 returns the phone folder arrays, kind 1 the card arrays, kind 2 the four chosen
     * download folders, and kind 3 the first three of them without "other". Any other kind gives
     * null. Kinds 0 to 2 expose live arrays.
     */
    static String[][] getDirsByKind(int kind) {
        switch( kind ) {
            case 0:
                return phoneDownloadDirs;
            case 1:
                return cardDownloadDirs;
            case 2: {
                ensureDownloadDirs();
                return new String[][] { downloadDirs };
            }
            case 3: {
                ensureDownloadDirs();
                String[] defaultDirsWithoutOther = new String[downloadDirs.length - 1];
                for( int i = 0; i < defaultDirsWithoutOther.length; i++ )
                    defaultDirsWithoutOther[i] = downloadDirs[i];
                return new String[][] { defaultDirsWithoutOther };
            }
            default:
                return null;
        }
    }

    static boolean isDeviceColorSchema() {
        return deviceColorSchema;
    }

    /**
     * Tests one bit of the mask, bitNumber 0 to 15. For a mask of 5 (binary 101), bit 2 gives 4 &
     * 5 = 4, so true, and bit 1 gives 2 & 5 = 0, so false.
     */
    static boolean isMenuOptionSet(int bitNumber) {
        // only the lower 16 bits of the mask are used
        if( (( short )menuOptionsMask & ( short )( 1 << bitNumber )) != 0 )
            return true;
        return false;
    }

    static void setLanguage(String language_) {
        language = language_;
    }

    static String getLanguage() {
        return language;
    }

    static boolean isOwnerFlagSet() {
        return ownerFlag[0];
    }

    static long getLastSyncTime() {
        return lastSyncTime;
    }

    /**
     * Saves only when the time actually changes, which avoids a record write for a repeated value.
     */
    static void setLastSyncTime(long lastSyncTime_) throws WrappedException {
        if( SyncSettings.lastSyncTime != lastSyncTime_ ) {
            lastSyncTime = lastSyncTime_;
            saveSettings();
        }
    }

    static long getCardSyncTime() {
        return cardSyncTime;
    }

    static long getPhoneSyncTime() {
        return phoneSyncTime;
    }

    static long getOtherSyncTime() {
        return otherSyncTime;
    }

    /**
     * Card, phone and other sync times are saved on every call. A save failure is swallowed and
     * the new value stays in memory.
     */
    static void setCardSyncTime(long cardSyncTime_) {
        cardSyncTime = cardSyncTime_;
        try {
            saveSettings();
            // Do nothing if settings store cannot be saved
        } catch( Exception e ) {
        }
    }

    static void setPhoneSyncTime(long phoneSyncTime_) {
        phoneSyncTime = phoneSyncTime_;
        try {
            saveSettings();
            // Do nothing if settings store cannot be saved
        } catch( Exception e ) {
        }
    }

    static void setOtherSyncTime(long otherSyncTime_) {
        otherSyncTime = otherSyncTime_;
        try {
            saveSettings();
            // Do nothing if settings store cannot be saved
        } catch( Exception e ) {
        }
    }

    /**
     * Returns the chunk size in 2048-byte units, cached after the first call. With no property and
     * a 4096 KB total heap, memKB is over 2048, so cs = 819200 / 2048 = 400. A property of 1000
     * gives 0, which is clamped to 1.
     */
    static int getPimInputChunkSize() {
        if( pimInputChunkSize == -1 ) {
            long cs = getIntProperty("Pim-Input-Chunk-Size", -1);
            if( cs == -1 ) {
                long memKB = Runtime.getRuntime().totalMemory() / 1024;
                if( memKB > 2 * 1024 ) {
                    cs = 400 * 2048;
                } else
                    cs = 200 * 2048;
            }
            cs /= 2048;

            if( cs < 1 )
                cs = 1;
            pimInputChunkSize = ( int )cs;

        }

        return pimInputChunkSize;
    }

    /**
     * Same computation as getPimInputChunkSize but keyed by Pim-Chunk-Size. A configured -1 also
     * means use the memory-based default.
     */
    static int getPimChunkSize() {
        if( pimChunkSize == -1 ) {
            long cs = getIntProperty("Pim-Chunk-Size", -1);
            if( cs == -1 ) {
                long memKB = Runtime.getRuntime().totalMemory() / 1024;
                if( memKB > 2 * 1024 ) {
                    cs = 400 * 2048;
                } else
                    cs = 200 * 2048;
            }

            cs /= 2048;
            if( cs < 1 )
                cs = 1;
            pimChunkSize = ( int )cs;
        }
        return pimChunkSize;
    }

    /**
     * Reports an empty secret as null.
     */
    static String getSecret() {
        return StringUtils.isNotEmpty(encodedSecret)
                ? encodedSecret
                : null;
    }

    /**
     * A null argument always saves, even when already null; any other value saves only when it
     * differs from the current one.
     */
    static void setSecret(String secret) throws WrappedException {
        if( secret == null || !StringUtils.isEqual(encodedSecret, secret) ) {
            encodedSecret = secret;
            saveSettings();
        }
    }

    static String getStoredDeviceId() {
        return StringUtils.isNotEmpty(storedDeviceId)
                ? storedDeviceId
                : null;
    }

    /**
     * Changes the field only; the id is persisted on the next saveSettings.
     */
    static void setStoredDeviceId(String storedDeviceId_) {
        if( !StringUtils.isEqual(storedDeviceId, storedDeviceId_) )
            storedDeviceId = storedDeviceId_;
    }

    static String getDeviceId() {
        return StringUtils.isNotEmpty(deviceId)
                ? deviceId
                : null;
    }

    /**
     * Returns true when the id changed so the caller can decide to persist it. Nothing is saved
     * here.
     */
    static boolean setDeviceId(String deviceId_) {
        if( !StringUtils.isEqual(deviceId, deviceId_) ) {
            deviceId = deviceId_;
            return true;
        }
        return false;
    }

    static boolean hasOtherExtensions(int otherMask) {
        // Looks only at the "other" row, slot 3, of extensionsByType.
        if( extensionsByType[TYPE_OTHER - TYPE_IMAGES].length > 0 )
            return true;
        return false;
    }

    static boolean isForbiddenFolder(String folder) {
        // The folder is normalized and compared with each entry as stored; the first equal entry
        // returns true.
        for( int i = 0; i < forbiddenFolders.length; i++ )
            if( StringUtils.normalizePath(folder).equals(forbiddenFolders[i]) )
                return true;
        return false;
    }

    /**
     * Compares extension against allowed extensions (by folder), taking into
     * account enabled/disabled folders
     */
    static boolean isAllowedFileExtension(String ext) {
        if( StringUtils.isNotEmpty(ext) ) {
            // Checks only enabled media categories and returns at the first match. "mp4" appears
            // only in the video row by default, so it is allowed only while video sync is on.
            for( int folderToCheck = TYPE_IMAGES; folderToCheck <= TYPE_OTHER; folderToCheck++ )
                if( syncTypeEnabled[folderToCheck] ) {
                    String[] extsForFolder =
                            extensionsByType[folderToCheck - TYPE_IMAGES];
                    for( int extIndex = 0; extIndex < extsForFolder.length; extIndex++ )
                        if( StringUtils.isEqual(ext, extsForFolder[extIndex]) )
                            return true;
                }
        }
        return false;
    }

    static boolean isAllowedMediaType(String mediaType) {
        if( StringUtils.isNotEmpty(mediaType) ) {
            // Matched by prefix: "image/png" selects images, and "text/plain" falls through to
            // other. The type flag and the direction flag must both be set.
            if( mediaType.startsWith(MEDIA_TYPES[0]) )
                return syncTypeEnabled[TYPE_IMAGES]
                        && syncDirectionEnabled[TYPE_IMAGES];
            else if( mediaType.startsWith(MEDIA_TYPES[1]) )
                return syncTypeEnabled[TYPE_VIDEO]
                        && syncDirectionEnabled[TYPE_VIDEO];
            else if( mediaType.startsWith(MEDIA_TYPES[2]) )
                return syncTypeEnabled[TYPE_AUDIO]
                        && syncDirectionEnabled[TYPE_AUDIO];
            else
                return syncTypeEnabled[TYPE_OTHER]
                        && syncDirectionEnabled[TYPE_OTHER];
        }
        return false;
    }

    /**
     * Checks whether the specified folder type is enabled for sync.
     */
    static boolean isFolderSyncEnabled(int folderType) {
        // folderType is a TYPE_* index. Values of 7 or more give false rather than throwing.
        if( folderType >= syncTypeEnabled.length )
            return false;
        if( enableSyncFolders ) {

            return syncTypeEnabled[folderType];
        } else
            return false;
    }

    /**
     * Checks whether settings specify syncing folder both "to phone" and
     * "to server"
     */
    static boolean isFolderFullySynced(int folderType) {
        // Needs the folder switch in the descriptor, the type flag and the direction flag all set.
        if( folderType >= syncTypeEnabled.length )
            return false;
        if( enableSyncFolders ) {
            return syncTypeEnabled[folderType]
                    && syncDirectionEnabled[folderType];
        } else
            return false;
    }

    /**
     * Gets Device Identifier
     * 
     * @return Device Identifier
     */
    static String getDeviceIdentifier() {
        // Tries in order: the system property named by IMEI-Property, the Bluetooth address when
        // supported, microedition.platform cut to 20 characters, and finally the user agent. A
        // 25-character platform name keeps its first 20.
        String property = getAppProperty("IMEI-Property");
        String externalIdentifier;
        if( property != null
                && StringUtils.isNotEmpty(externalIdentifier = System
                        .getProperty(property)) )
            return externalIdentifier;
        String address;
        // supportBluetooth is checked first, so Bluetooth is not queried when the descriptor turns
        // it off.
        if( supportBluetooth && ( address = getBluetoothAddress() ) != null )
            return address;
        String platformId = System.getProperty("microedition.platform");
        if( platformId == null )
            return getUserAgent();
        return ( platformId.length() > 20 )
                ? platformId.substring(0, 20)
                : platformId;
    }

    static String getUserAgent() {
        // A User-Agent property wins. Otherwise the string is "<platform> Profile/<profiles>
        // Configuration/<configuration>", and a missing profile or configuration property is
        // appended as "null".
        String userAgent = getAppProperty("User-Agent");
        if( userAgent != null ) {
            return userAgent;
        }
        String platform = System.getProperty("microedition.platform");
        if( platform == null )
            platform = "Unknown";
        // The buffer comes from StringUtils.obtainBuffer and goes back through bufferToString.
        StringBuffer sb = StringUtils.obtainBuffer();
        sb.append(platform);
        sb.append(" Profile/");
        sb.append(System.getProperty("microedition.profiles"));
        sb.append(" Configuration/");
        sb.append(System.getProperty("microedition.configuration"));
        return StringUtils.bufferToString(sb);
    }

    static String getMidletVersion() {
        return StringUtils.concat("J2ME/", getAppProperty("MIDlet-Version"));
    }

    static String getProtocolVersion() {
        return protocolVersion;
    }

    static boolean isReverseStrings() {
        return getBooleanProperty("Reverse-Strings", false);
    }

    static long getMaxFileSize() {
        // The property is in KB and shifted left by 10 to get bytes; the default 10 * 1024 gives
        // 10485760. The cast to long comes before the shift so large values do not overflow an
        // int.
        return ( ( long )getIntProperty("Max-File-Size", 10 * 1024) ) << 10;
    }

    static String getAppProperty(String key) {
        String value;
        // The descriptor wins. The config table is consulted only when the descriptor has no value
        // and a table has been loaded.
        if( ( value = midlet.getAppProperty(key) ) == null
                && configTable != null )
            value = ( String )configTable.get(key);
        return value;
    }

    static String getStringProperty(String key, String defVal) {
        String property = SyncSettings.getAppProperty(key);
        // Only a missing key returns the default. An empty value is returned as the empty string.
        if( property == null )
            return defVal;
        return property;
    }

    /**
     * Only a missing key returns defVal. Any present value, empty included, is handed to
     * StringUtils.parseBoolean.
     */
    static boolean getBooleanProperty(String key, boolean defVal) {
        String property = SyncSettings.getAppProperty(key);
        if( property == null )
            return defVal;
        return StringUtils.parseBoolean(property);
    }

    /**
     * Null and unparseable text are left to StringUtils.parseInt, with defVal passed as its
     * fallback.
     */
    static int getIntProperty(String key, int defVal) {
        String property = SyncSettings.getAppProperty(key);
        return StringUtils.parseInt(property, defVal);
    }

    static long getLongProperty(String key, long defVal) {
        String property = SyncSettings.getAppProperty(key);
        return StringUtils.parseLong(property, defVal);
    }

    static void setByteLimits(long[] limits) {
        // Keeps the caller's array, so consumeByteLimits changes it in place.
        byteLimits = limits;
    }

    static long getByteLimit(int storage) {
        return byteLimits[storage];
    }

    /**
     * Subtracts usage from each limited storage and clamps at 1. A limit of 100 consuming 150
     * becomes -50 and then 1, so an active limit never drops to 0 or -1, and -1 keeps meaning
     * unlimited.
     */
    static void consumeByteLimits(long phoneOrOther, long card) {
        if( byteLimits[0] != -1 ) {
            byteLimits[0] -= phoneOrOther;
            if( byteLimits[0] < 0 )
                byteLimits[0] = 1;
        }
        if( byteLimits[1] != -1 ) {
            byteLimits[1] -= card;
            if( byteLimits[1] < 0 )
                byteLimits[1] = 1;
        }
    }

    /**
     * Writes every persisted field in the order initialize reads them. Reset true writes the
     * password whatever savePassword says; otherwise the password is written only when
     * savePassword is set.
     */
    private static byte[] buildSettingsBytes(boolean reset) throws IOException {
        ByteArrayOutputStream baos = StringUtils.obtainStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeUTF(userId);
        dos.writeUTF(reset
                ? password
                : savePassword
                        ? password
                        : "");
        dos.writeBoolean(savePassword);
        dos.writeUTF(defaultServerUrl);
        dos.writeInt(identifyRetryNumber);
        dos.writeBoolean(syncTypeEnabled[TYPE_CONTACTS]);
        dos.writeBoolean(syncTypeEnabled[TYPE_EVENTS]);
        dos.writeBoolean(syncTypeEnabled[TYPE_MESSAGES]);
        dos.writeBoolean(syncTypeEnabled[TYPE_IMAGES]);
        dos.writeBoolean(syncTypeEnabled[TYPE_VIDEO]);
        dos.writeBoolean(syncTypeEnabled[TYPE_AUDIO]);
        dos.writeBoolean(syncTypeEnabled[TYPE_OTHER]);
        dos.writeBoolean(storageEnabled[0]);
        dos.writeBoolean(storageEnabled[1]);
        dos.writeBoolean(ownerFlag[0]);
        dos.writeBoolean(syncDirectionEnabled[TYPE_CONTACTS]);
        dos.writeBoolean(syncDirectionEnabled[TYPE_EVENTS]);
        dos.writeBoolean(syncDirectionEnabled[TYPE_MESSAGES]);
        dos.writeBoolean(syncDirectionEnabled[TYPE_IMAGES]);
        dos.writeBoolean(syncDirectionEnabled[TYPE_VIDEO]);
        dos.writeBoolean(syncDirectionEnabled[TYPE_AUDIO]);
        dos.writeBoolean(syncDirectionEnabled[TYPE_OTHER]);
        dos.writeInt(syncPeriod);
        dos.writeUTF(downloadDirs[0]);
        dos.writeUTF(downloadDirs[1]);
        dos.writeUTF(downloadDirs[2]);
        dos.writeUTF(downloadDirs[3]);
        dos.writeUTF(syncFilter);
        dos.writeLong(lastSyncTime);
        dos.writeLong(phoneSyncTime);
        dos.writeLong(cardSyncTime);
        dos.writeLong(otherSyncTime);
        // The user id is written a second time, matching the second readUTF in initialize. Null
        // ids are written as "" so writeUTF gets a value.
        dos.writeUTF(userId == null ? "" : userId);
        dos.writeUTF(deviceId == null ? "" : deviceId);
        dos.writeUTF(storedDeviceId == null ? "" : storedDeviceId);
        // The secret is XORed with xorKey and written as hex. A null secret becomes an empty hex
        // string, which initialize reads back as null.
        byte[] secret =
                ( encodedSecret == null ) ? new byte[0] : StringUtils.xor(
                        encodedSecret.getBytes(), xorKey);
        dos.writeUTF(StringUtils.toHex(secret, secret.length));
        dos.writeUTF(extraSettings == null ? "" : extraSettings);
        dos.writeInt(identifyTimeout);
        dos.writeBoolean(settingsEnabled);
        byte[] settingsData = baos.toByteArray();
        // The stream goes back to StringUtils only after toByteArray has taken its contents.
        StringUtils.releaseStream(baos);
        return settingsData;
    }

    static void saveSettings() throws WrappedException {
        try {
            // Uses reset false, so a user who turned off savePassword gets an empty password in
            // the record.
            byte[] settingsData = buildSettingsBytes(false);
            writeRecord(SyncSettings.RECORD_STORE_SETTINGS, settingsData,
                    ResourceStrings.failedToStoreSettingsText);
        } catch( Exception e ) {
            // Any failure, including a WrappedException from writeRecord, is rewrapped with the
            // settings-store text.
            throw new WrappedException(
                    ResourceStrings.failedToStoreSettingsText, e);
        }
    }

    private static void writeRecord(String recordStoreName, byte[] data,
            String errMsg) throws WrappedException {
        try {
            // Created if absent, so an empty store has its first record added. The code then
            // treats record 1 as the only record and overwrites it.
            RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
            try {
                if( rs.getNumRecords() == 0 )
                    rs.addRecord(data, 0, data.length);
                else
                    rs.setRecord(1, data, 0, data.length);
            } finally {
                rs.closeRecordStore();
            }
        } catch( Throwable t ) {
            // Any Throwable, including an error, is wrapped with the caller's message.
            throw new WrappedException(errMsg, t);
        }
    }

    /**
     * Null or empty input returns the default array itself. Otherwise the text is split on ';', so
     * "jpg;png" gives {"jpg", "png"}.
     */
    private static String[] parseListProperty(String value, String[] defaultValue) {
        if( StringUtils.isNotEmpty(value) )
            return StringUtils.split(value, ';');
        else
            return defaultValue;
    }

    /**
     * Takes a TYPE_* index. getDownloadDir may resolve the folder first, and the first phone
     * folder is used only if that still yields null.
     */
    private static String getDownloadDirOrPhoneDir(int category) {
        String dir = getDownloadDir(category - TYPE_IMAGES);
        if( dir == null )
            dir = phoneDownloadDirs[category - TYPE_IMAGES][0];
        return dir;
    }

    /**
     * A null media type returns defDir. Otherwise the prefix selects the category, as in
     * isAllowedMediaType.
     */
    static String getDownloadDirForMediaType(String mediaType, String defDir) {
        String dir = null;
        if( mediaType != null ) {
            if( mediaType.startsWith("image") )
                dir = getDownloadDirOrPhoneDir(TYPE_IMAGES);
            else if( mediaType.startsWith("video") )
                dir = getDownloadDirOrPhoneDir(TYPE_VIDEO);
            else if( mediaType.startsWith("audio") )
                dir = getDownloadDirOrPhoneDir(TYPE_AUDIO);
            else
                dir = getDownloadDirOrPhoneDir(TYPE_OTHER);
        }
        if( dir != null )
            return dir;
        return defDir;
    }

    /**
     * Renders the current settings as string key and value pairs with the keys applySettings
     * reads. Contacts, events and messages are ANDed with their descriptor switches; the four
     * media types are written as they are.
     */
    public static Hashtable buildSettingsTable() {
        Hashtable table = new Hashtable();
        table.put("Sync-Period", Integer.toString(syncPeriod));
        table.put("Sync-Contacts", StringUtils.booleanToString(enableSyncContacts
                && syncTypeEnabled[TYPE_CONTACTS]));
        table.put("Sync-Events", StringUtils.booleanToString(enableSyncEvents
                && syncTypeEnabled[TYPE_EVENTS]));
        table.put("Sync-Sms", StringUtils.booleanToString(enableSyncMessages
                && syncTypeEnabled[TYPE_MESSAGES]));
        table.put("Sync-Images", StringUtils.booleanToString(syncTypeEnabled[TYPE_IMAGES]));
        table.put("Sync-Video", StringUtils.booleanToString(syncTypeEnabled[TYPE_VIDEO]));
        table.put("Sync-Audio", StringUtils.booleanToString(syncTypeEnabled[TYPE_AUDIO]));
        table.put("Sync-Other", StringUtils.booleanToString(syncTypeEnabled[TYPE_OTHER]));
        table.put("Sync-Direction-Contacts", StringUtils.booleanToString(enableSyncContacts
                && syncDirectionEnabled[TYPE_CONTACTS]));
        table.put("Sync-Direction-Messages", StringUtils.booleanToString(enableSyncMessages
                && syncDirectionEnabled[TYPE_MESSAGES]));
        table.put("Sync-Direction-Events", StringUtils.booleanToString(enableSyncEvents
                && syncDirectionEnabled[TYPE_EVENTS]));
        table.put("Sync-Direction-Images",
                StringUtils.booleanToString(syncDirectionEnabled[TYPE_IMAGES]));
        table.put("Sync-Direction-Video",
                StringUtils.booleanToString(syncDirectionEnabled[TYPE_VIDEO]));
        table.put("Sync-Direction-Audio",
                StringUtils.booleanToString(syncDirectionEnabled[TYPE_AUDIO]));
        table.put("Sync-Direction-Other",
                StringUtils.booleanToString(syncDirectionEnabled[TYPE_OTHER]));
        table.put("Sync-Memory", StringUtils.booleanToString(storageEnabled[0]));
        table.put("Sync-Card", StringUtils.booleanToString(storageEnabled[1]));
        // Writes the four download folders under FOLDER_DOWNLOAD_DIR_KEYS, in slot order.
        for( int i = 0; i < 4; i++ ) {
            table.put(FOLDER_DOWNLOAD_DIR_KEYS[i], downloadDirs[i]);
        }
        return table;
    }

    /**
     * An empty table changes nothing. Otherwise each key that is present and non-empty overwrites
     * its field; Sync-Period, however, becomes 0 when absent. The result is saved at the end.
     */
    public static void applySettings(Hashtable settingTable)
            throws WrappedException {
        if( settingTable.size() == 0 )
            return;
        if( StringUtils.isNotEmpty((String)settingTable.get("Support-File-System"))) {
            supportFileSystem = StringUtils.parseBoolean((String)settingTable.get("Support-File-System"));
        }
        if( StringUtils.isNotEmpty((String)settingTable.get("Reimport-Events")))
            reimportEvents = StringUtils.parseBoolean((String)settingTable.get("Reimport-Events"));
        // Read without an emptiness check, so a table lacking Sync-Period sets the period to 0.
        syncPeriod = StringUtils.parseInt((String)settingTable.get("Sync-Period"), 0);
        if( StringUtils.isNotEmpty((String)settingTable.get("Sync-Contacts")))
            syncTypeEnabled[TYPE_CONTACTS] = enableSyncContacts
                    && StringUtils.parseBoolean((String)settingTable.get("Sync-Contacts"));
        if( StringUtils.isNotEmpty((String)settingTable.get("Sync-Sms")))
            syncTypeEnabled[TYPE_MESSAGES] = enableSyncMessages
                    && StringUtils.parseBoolean((String)settingTable.get("Sync-Sms"));
        if( StringUtils.isNotEmpty((String)settingTable.get("Sync-Events")))
            syncTypeEnabled[TYPE_EVENTS] = enableSyncEvents
                    && StringUtils.parseBoolean((String)settingTable.get("Sync-Events"));
        if( StringUtils.isNotEmpty((String)settingTable.get("Sync-Images")))
            syncTypeEnabled[TYPE_IMAGES] = StringUtils.parseBoolean((String)settingTable
                    .get("Sync-Images"));
        if( StringUtils.isNotEmpty((String)settingTable.get("Sync-Video")))
            syncTypeEnabled[TYPE_VIDEO] = StringUtils.parseBoolean((String)settingTable
                    .get("Sync-Video"));
        if( StringUtils.isNotEmpty((String)settingTable.get("Sync-Audio")))
            syncTypeEnabled[TYPE_AUDIO] = StringUtils.parseBoolean((String)settingTable
                    .get("Sync-Audio"));
        if( StringUtils.isNotEmpty((String)settingTable.get("Sync-Other")))
            syncTypeEnabled[TYPE_OTHER] = StringUtils.parseBoolean((String)settingTable
                    .get("Sync-Other"));
        // The contacts, messages and events directions are applied only while their descriptor
        // switch is on; the media directions are not gated.
        if( enableSyncContacts
                && StringUtils.isNotEmpty((String)settingTable
                        .get("Sync-Direction-Contacts")))
            syncDirectionEnabled[TYPE_CONTACTS] = enableSyncContacts
                    && StringUtils.parseBoolean((String)settingTable
                            .get("Sync-Direction-Contacts"));
        if( enableSyncMessages
                && StringUtils
                        .isNotEmpty((String)settingTable
                                .get("Sync-Direction-Messages")))
            syncDirectionEnabled[TYPE_MESSAGES] = enableSyncMessages
                    && StringUtils.parseBoolean((String)settingTable
                            .get("Sync-Direction-Messages"));
        if( enableSyncEvents
                && StringUtils.isNotEmpty((String)settingTable.get("Sync-Direction-Events")))
            syncDirectionEnabled[TYPE_EVENTS] = enableSyncEvents
                    && StringUtils.parseBoolean((String)settingTable.get("Sync-Direction-Events"));
        if( StringUtils
                .isNotEmpty((String)settingTable.get("Sync-Direction-Images")))
            syncDirectionEnabled[TYPE_IMAGES] = StringUtils.parseBoolean((String)settingTable
                    .get("Sync-Direction-Images"));
        if( StringUtils.isNotEmpty((String)settingTable.get("Sync-Direction-Video")))
            syncDirectionEnabled[TYPE_VIDEO] = StringUtils.parseBoolean((String)settingTable
                    .get("Sync-Direction-Video"));
        if( StringUtils.isNotEmpty((String)settingTable.get("Sync-Direction-Audio")))
            syncDirectionEnabled[TYPE_AUDIO] = StringUtils.parseBoolean((String)settingTable
                    .get("Sync-Direction-Audio"));
        if( StringUtils.isNotEmpty((String)settingTable.get("Sync-Direction-Other")))
            syncDirectionEnabled[TYPE_OTHER] = StringUtils.parseBoolean((String)settingTable
                    .get("Sync-Direction-Other"));
        if( StringUtils.isNotEmpty((String)settingTable.get("Sync-Memory")))
            storageEnabled[0] = StringUtils.parseBoolean((String)settingTable.get("Sync-Memory"));
        if( StringUtils.isNotEmpty((String)settingTable.get("Sync-Card")))
            storageEnabled[1] = StringUtils.parseBoolean((String)settingTable.get("Sync-Card"));
        // StringUtils.setElement decides how an absent folder key is treated.
        StringUtils.setElement(downloadDirs, 0, settingTable.get("Image-Download-Dir"));
        StringUtils.setElement(downloadDirs, 1, settingTable.get("Video-Download-Dir"));
        StringUtils.setElement(downloadDirs, 2, settingTable.get("Audio-Download-Dir"));
        StringUtils.setElement(downloadDirs, 3, settingTable.get("Other-Download-Dir"));
        // In UI mode 1 all seven types are forced on, replacing whatever the table set just above.
        if( getUiMode() == 1 )
            syncTypeEnabled =
                    new boolean[] { true, true, true, true, true, true, true };
        cachedSettings.clear();
        saveSettings();
    }

    /**
     * Adopts the new table before writing it, so lookups use it even if the write fails. The last
     * step reruns initialize with initialCall true, which discards the stored settings record and
     * writes a new one from memory.
     */
    public static void saveConfigTable(Hashtable configTable_,
            SyncContext context) throws WrappedException {
        SyncSettings.configTable = configTable_;
        try {
            ByteArrayOutputStream baos = StringUtils.obtainStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // A null table is turned into an IOException so it is reported through the same wrap
            // as other write errors.
            if( configTable == null )
                throw new IOException("");
            dos.writeInt(SyncSettings.configTable.size());
            for( Enumeration keys = configTable.keys(); keys.hasMoreElements(); ) {
                String key = ( String )keys.nextElement();
                String value = ( String )configTable.get(key);
                dos.writeUTF(key);
                dos.writeUTF(value);
            }
            byte[] configData = baos.toByteArray();
            StringUtils.releaseStream(baos);
            writeRecord(RECORD_STORE_CONFIG, configData,
                    ResourceStrings.failedToStoreConfigText);
        } catch( WrappedException we ) {
            throw we;
        } catch( Exception e ) {
            throw new WrappedException(
                    ResourceStrings.failedToStoreSettingsText, e);
        }
        initialize(midlet, true);
    }

    private static String getBluetoothAddress() {
        LocalDevice ld;
        try {
            // Any exception, such as Bluetooth being unavailable, makes the address null, and
            // getDeviceIdentifier then moves on to its next source.
            ld = LocalDevice.getLocalDevice();
        } catch( Exception dne ) {
            return null;
        }
        if( ld != null ) {
            return ld.getBluetoothAddress();
        } else {
            return null;
        }
    }

    private static String getDefaultRootDirectory() {
        // Looked up only while null, so a null root path is requested again on later calls.
        if( defaultRootDir == null ) {
            defaultRootDir = FileRoots.getRootPath();
        }
        return defaultRootDir;
    }

    private static void ensureDownloadDirs() {
        // Resolves every empty download folder on the first call only; later calls return at once.
        if( downloadDirsEnsured )
            return;
        for( int i = TYPE_IMAGES; i <= TYPE_OTHER; i++ ) {
            if( !StringUtils.isNotEmpty(downloadDirs[i - TYPE_IMAGES]) )
                // if dir was not initialized yet
                resolveDownloadDir(i);
        }
        downloadDirsEnsured = true;
    }

    /**
     * Takes a TYPE_* index. A descriptor value wins and is normalized; otherwise the first phone
     * folder is used, and only the "other" category looks for a card or a sibling folder. A null
     * result becomes "" before the final normalize.
     */
    private static void resolveDownloadDir(int category) {
        String resolveDir = getAppProperty(FOLDER_DOWNLOAD_DIR_KEYS[category - TYPE_IMAGES]);
        if( resolveDir == null ) {
            // Reads slot 0 of the phone array, which the initialize loop fills for every category.
            resolveDir = phoneDownloadDirs[category - TYPE_IMAGES][0];
            if( category == TYPE_OTHER ) {
                // With a card, "other" uses the first card folder; if no card array exists it
                // builds memCardRoot plus "/other".
                if( memCardAvailable ) {
                    if( cardDownloadDirs[category - TYPE_IMAGES] != null)
                        resolveDir = cardDownloadDirs[category - TYPE_IMAGES][0];
                    else
                        resolveDir =
                                memCardRoot + PHONE_FOLDER_SEPARATOR
                                        + MEDIA_FOLDER_NAMES[category
                                                - TYPE_IMAGES];
                } else if( useDefaultRootDir ) {
                    if( phoneDownloadDirs[category - TYPE_IMAGES] == null)
                        resolveDir = getDefaultRootDirectory();
                } else {
                    // place the folder next to the first phone images folder
                    if( phoneDownloadDirs[0] != null
                            && phoneDownloadDirs[0].length > 0 ) {
                        // For example, a first images folder "root/photos" gives
                        // "root/photos/other".
                        resolveDir =
                                phoneDownloadDirs[0][0] + PHONE_FOLDER_SEPARATOR
                                        + MEDIA_FOLDER_NAMES[category
                                                - TYPE_IMAGES];

                    }
                }

            }

        } else
            resolveDir = StringUtils.normalizePath(resolveDir);

        if( resolveDir == null )
            resolveDir = "";
        downloadDirs[category - TYPE_IMAGES] = StringUtils.normalizePath(resolveDir);

    }

    public static boolean isEnableManualDownload() {
        return enableManualDownload;
    }

    public static boolean isEnableManualUpload() {
        return enableManualUpload;
    }

    public static boolean isEnableSync() {
        return enableSync;
    }

    public static boolean isEnableBackup() {
        return enableBackup;
    }

    public static boolean isEnableRestore() {
        return enableRestore;
    }

    public static boolean isEnableSyncCalendar() {
        return enableSyncCalendar;
    }

    public static String getExtraSettings() {
        // Null until initialize reads the record or a caller sets it.
        return extraSettings;
    }

    public static void setExtraSettings(String extraSettings_) {
        // Changes the field only; the value reaches the store on the next saveSettings.
        extraSettings = extraSettings_;
    }

    public static int getIdentifyRetryNumber() {
        return identifyRetryNumber;
    }

    public static void setIdentifyRetryNumber(int identifyRetryNumber_) {
        // Saved at once; a save failure is swallowed and the new value stays in memory.
        identifyRetryNumber = identifyRetryNumber_;
        try {
            saveSettings();

            // Do nothing if settings store cannot be saved
        } catch( Exception e ) {
        }
    }

    public static int getMaxIdentifyRetries() {
        return maxIdentifyRetries;
    }

    public static int getIdentifyTimeout() {
        return identifyTimeout;
    }

    public static void setIdentifyTimeout(String identifyTimeout_) {
        try {
            // Not saved here. Null or non-numeric text makes Integer.parseInt throw
            // NumberFormatException, which selects 40000.
            SyncSettings.identifyTimeout = Integer.parseInt(identifyTimeout_);
        } catch( NumberFormatException nfe ) {
            SyncSettings.identifyTimeout = 40000;
        }
    }

    public static boolean isSettingsEnabled() {
        // Requires both the persisted flag and an Enable-Settings property that is absent or true.
        if( settingsEnabled
                && getBooleanProperty("Enable-Settings", true) )
            return true;
        return false;
    }

    public static void disableSettings(boolean updateSettingsStore) {
        // The flag is cleared in memory first. A save failure is only printed, so settings stay
        // disabled for this run even if the store was not updated.
        settingsEnabled = false;
        try {
            saveSettings();
        } catch( Exception wex ) {
            wex.printStackTrace();
        }
    }

}
