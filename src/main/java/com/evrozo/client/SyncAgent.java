package com.evrozo.client;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public class SyncAgent extends MIDlet implements SyncContext, Runnable, CommandListener, ItemCommandListener, MessageListener {

    // Application object
    private static SyncAgent instance;

    private static final Command okCommand = new Command(ResourceStrings.okCommandText, Command.OK, 5);
    private static final Command nextCommand = new Command(ResourceStrings.nextCommandText, Command.OK, 5);
    private static final Command syncCommand = new Command(ResourceStrings.syncCommandText, Command.OK, 5);
    private static final Command cancelCommand = new Command(ResourceStrings.cancelCommandText, Command.BACK, 10);
    private static final Command backCommand = new Command(ResourceStrings.backCommandText, Command.BACK, 10);
    private static final Command exitCommand = new Command(ResourceStrings.exitCommandText, Command.BACK, 10);
    private static final Command viewLogCommand = new Command(ResourceStrings.viewLogCommandText, Command.SCREEN, 20);
    private static final Command viewReportCommand = new Command(ResourceStrings.viewReportCommandText, Command.SCREEN, 20);
    private static final Command settingsCommand = new Command(ResourceStrings.settingsCommandText, Command.SCREEN, 20);
    private static final Command helpCommand = new Command(ResourceStrings.helpCommandText, Command.SCREEN, 60);
    private static final Command aboutCommand = new Command(ResourceStrings.aboutCommandText, Command.SCREEN, 70);
    private static final Command selectCommand = new Command(ResourceStrings.openCommandText, Command.ITEM, 10);
    private static final Command editCommand = new Command(ResourceStrings.changeCommandText, Command.ITEM, 10);
    private static final Command uploadCommand = new Command(ResourceStrings.uploadCommandText, Command.SCREEN, 10);
    private static final Command uploadAndDeleteCommand = new Command(ResourceStrings.uploadAndDeleteCommandText, Command.SCREEN, 10);
    private static final Command downloadCommand = new Command(ResourceStrings.downloadCommandText, Command.SCREEN, 10);
    private static final Command syncDirectionCommand = new Command(ResourceStrings.syncDirectionCommandText, Command.SCREEN, 20);
    private static final Command storageCommand = new Command(ResourceStrings.storageDirectionCommandText, Command.SCREEN, 20);
    private static final Command manualAuthCommand = new Command(ResourceStrings.accessPointCommandText, Command.SCREEN, 20);
    private static final Command changeSyncModeCommand = new Command(ResourceStrings.changeSyncModeCommandText, Command.SCREEN, 20);
    private static final Command startCommand = new Command(ResourceStrings.continueCommandText, Command.OK, 5);
    /**
     * The label is empty on purpose: the command only gives the alert a way to be dismissed.
     */
    private static final Command dismissCommand = new Command("", Command.OK, 10);
    private static final Command acceptCommand = new Command(ResourceStrings.tcAcceptCommandText, Command.OK, 10);
    private static final Command declineCommand = new Command(ResourceStrings.tcDeclineCommandText, Command.EXIT, 10);

    // Action codes of the main menu entries, by list index
    private static final int[] actionCodes = new int[6];
    // Action names, indexed by action code
    private static final String[] actionNames = {
        "",
        "Sync",
        "Backup",
        "Restore",
        "Upload",
        "Download",
        "SyncCalendar",
        "Wipeout",
        "DSearch",
        "USearch",
        "Key",
        "StoreSettings",
        "RetrieveSettings",
        "LastCommand",
        "IdentifyDevice",
        "ChangeMsisdn",
        "RetrieveSettings",
        "StoreSettings"
    };

    private static String appTitle;
    private static String appVersion;
    private static String pushConnectionUrl;
    private static String downloadUrl;
    private static String userKey;

    // Display object
    private static Display display;

    // Return displayable to return from popups
    private static Displayable returnDisplayable;
    /**
     * A non-interactive indefinite gauge with no label is the form an alert indicator accepts;
     * continuous running shows ongoing work.
     */
    private static final Gauge progressGauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
    private static Alert infoAlert = new Alert(null, null, null, AlertType.INFO);
    public static Alert confirmAlert = new Alert(null, null, null, AlertType.CONFIRMATION);
    private static Alert errorAlert = new Alert(null, null, null, AlertType.CONFIRMATION);
    private static Alert permissionAlert;

    // Main menu objects
    private static Displayable mainDisplayable = null;
    private static List mainList = null;
    private static Ticker ticker = null;

    // Forms
    private static Form aboutForm = null;
    private static Form helpForm = null;
    private static Form termsForm = null;
    private static Form choiceForm = null;
    private static Form settingsForm = null;
    private static Form backupForm = null;
    private static Form selectionForm = null;
    private static Form filterForm = null;
    private static Form credentialsForm = null;
    private static Form permissionForm = null;

    // Choice form items
    private static ChoiceGroup choiceChoiceGroup = null;
    private static StringItem choiceText = null;

    // Settings screen fields
    private static TextField usernameField;
    private static TextField passwordField;
    private static ChoiceGroup authChoice;
    private static ChoiceGroup syncChoice;
    private static ChoiceGroup filterChoice;
    private static ChoiceGroup scheduleChoice;
    private String pendingDevice = null;
    private static ChoiceGroup selectionChoice;
    private static SplashScreen splashScreen;

    private static TextField serverField = null;

    // File type fields
    private static TextField imagesDirField = null;
    private static TextField videoDirField = null;
    private static TextField audioDirField = null;
    private static TextField otherDirField = null;

    // Log forms
    private static Form logForm = null;
    private static Form errorLogForm = null;

    // Error queue
    private static final Vector errorList = new Vector();

    private static String lastActionArg;
    /**
     * 0 starts from a command line, 13 repeats the stored line, and other values run that menu
     * action. The contact choice also leaves its answer here.
     */
    private static int pendingAction;
    private String pendingResult;
    private static int listActionCode;
    /**
     * -1 none, 1 upload, 2 upload and delete, 4 download, 5 exit confirmation, 6 failed identify.
     */
    private static int operationCode;
    private static boolean inSyncMode;

    private static boolean foregroundFlag = false;
    private static boolean returnToMainFlag = false;
    private boolean syncFailedFlag = false;

    // Six persistent engine objects
    private ContactListManager contactSync;
    private EventListHandler calendarSync;
    private TodoListHandler todoSync = null;
    private final SyncController serverSync = new SyncController(this);
    private final SessionManager agentState = new SessionManager(this);
    private SyncListener engine = null;

    private static MessageConnection messageConnection = null;
    private static FileBrowserCanvas actionList = null;
    private static TextField activeField = null;
    private static StringItem videoDirectionItem;
    private static StringItem imagesDirectionItem;
    private static StringItem audioDirectionItem;
    private static StringItem otherDirectionItem;
    private static StringItem selectedDirectionItem;
    private static TextInputState actionInfo;
    private static Form actionForm = null;
    private static Command yesCommand = null;
    private static Command noCommand = null;
    private static ChoiceGroup actionFlagChoice = null;
    private static TextField actionField = null;
    private boolean busyFlag;
    private static boolean pushMode;
    private static boolean permissionsMissing = false;
    private static boolean showTermsFlag = false;
    private static boolean actionPending = false;
    private static Command pendingCommand = null;

    private static boolean firstRun = true;
    /**
     * Monitor for the wait on an input result; ChangeMsisdn handling wakes it.
     */
    private Object syncLock = new Object();

    static {
        // The first confirmation alert is built here. showAlert replaces it with a new alert on
        // each call.
        confirmAlert.addCommand(okCommand);
        confirmAlert.addCommand(cancelCommand);
    }

    /**
     * Constructor
     */
    public SyncAgent() {
        instance = this;
        display = Display.getDisplay(this);
        String appName = ResourceStrings.applicationNameText;
        appTitle = (appName != null && appName.length() > 0) ? appName : getAppProperty("MIDlet-Name");
        appVersion = getAppProperty("MIDlet-Version");
        String pushType = getAppProperty("MIDlet-Push-1");
        // The push attribute must contain a comma; only the connection string before the first
        // comma is kept.
        pushConnectionUrl = (pushType == null) ? null : pushType.substring(0, pushType.indexOf(','));
        downloadUrl = getAppProperty("Download-URL");
        userKey = getAppProperty("Ukey");
        logForm = new Form(appTitle);
        logForm.setCommandListener(this);
        errorLogForm = new Form(appTitle);
        errorLogForm.setCommandListener(this);
        createProgressAlert();
        errorAlert.setTitle(appTitle);
        errorAlert.addCommand(okCommand);
        String platform = System.getProperty("microedition.platform");
        // Hosts other than Nokia get an extra dismiss command. Nokia hosts instead keep the alert
        // until a command is chosen.
        if (platform == null || platform.indexOf("Nokia") == -1) {
            errorAlert.addCommand(dismissCommand);
        } else {
            errorAlert.setTimeout(Alert.FOREVER);
        }
        errorAlert.setCommandListener(this);
    }

    /**
     * Called when the MIDlet is started.
     */
    protected void startApp() {
        try {
            ResourceStrings.clearStrings();
            // Only connections with pending input are listed. A non-empty result means an incoming
            // message launched the application.
            String[] connections = PushRegistry.listConnections(true);
            pushMode = StringUtils.isNotEmpty(connections);
            // A restart after a pause in background mode only reattaches push listeners and
            // redraws the current screen. All other setup was done on the first start.
            if (!firstRun && SyncSettings.backgroundMode) {
                // Restart from push
                if (pushMode) {
                    busyFlag = false;
                    for (int i = 0; i < connections.length; i++) {
                        queueError(StringUtils.format(ResourceStrings.autoStartByConnectionText, connections[i]), 2);
                        try {
                            openPushConnection(connections[i]);
                        } catch (IOException e) {
                            logException(e);
                            showError(ResourceStrings.failedToRegListenerText, e);
                        }
                    }
                }
                Displayable current = display.getCurrent();
                display.setCurrent(current);
                if (current instanceof Canvas) {
                    // Setting the same title and repainting forces a Canvas to redraw after the
                    // restart.
                    current.setTitle(current.getTitle());
                    ((Canvas) current).repaint();
                }
                return;
            }
            ThreadUtil.schedule(agentState);
            foregroundFlag = SyncSettings.loadConfigTable(this);

            // Initialize settings to defaults
            SyncSettings.initialize(this, false);

            // Set when any of the required permissions is not granted
            permissionsMissing = checkPermission("javax.microedition.io.Connector.file.read") != 1
                    || checkPermission("javax.microedition.io.Connector.file.write") != 1
                    || checkPermission("javax.microedition.pim.ContactList.read") != 1
                    || checkPermission("javax.microedition.pim.ContactList.write") != 1
                    || checkPermission("javax.microedition.io.Connector.http") == 0;
            if (!foregroundFlag) {
                syncFailedFlag = !StringUtils.isNotEmpty(SyncSettings.getSecret());
            }
            // A push start never opens the settings screen because of a missing secret.
            if (pushMode) {
                syncFailedFlag = false;
            }
            if (SyncSettings.preloadedClient) {
                showTermsFlag = !StringUtils.isNotEmpty(SyncSettings.getUserId());
            }
            ticker = new Ticker("");
            buildMainList();
            if (SyncSettings.getUiMode() == 1) {
                mainDisplayable = new Form(appTitle);
                ((Form) mainDisplayable).append(ResourceStrings.welcomeMessageText);
                if (startCommand != null) {
                    mainDisplayable.addCommand(startCommand);
                }
                mainDisplayable.addCommand(exitCommand);
                mainDisplayable.setCommandListener(this);
            }
            splashScreen = new SplashScreen(display, foregroundFlag ? mainDisplayable : null,
                    SyncSettings.getIntProperty("Splash-Count", 10), 200L,
                    SyncSettings.getBooleanProperty("Show-Colour-Animation", true));
            contactSync = new ContactListManager(this);
            calendarSync = new EventListHandler(this);
            todoSync = new TodoListHandler(this);
            HttpClient.setListener(this);
            ItemHandler.resume();

            // Set timeframe
            EventListHandler.setWindow(SyncSettings.getLongProperty("Calendar-Timeframe-Back", 30L),
                    SyncSettings.getLongProperty("Calendar-Timeframe-Fwd", 60L),
                    SyncSettings.getLongProperty("Calendar-History", -1L));
            refreshTicker();
            // A push start returns before the listener, terms and menu steps. firstRun stays true
            // on this path, so a later start runs the full setup again.
            if (pushMode) {
                busyFlag = false;
                for (int i = 0; i < connections.length; i++) {
                    queueError(StringUtils.format(ResourceStrings.autoStartByConnectionText, connections[i]), 2);
                    try {
                        openPushConnection(connections[i]);
                    } catch (IOException e) {
                        logException(e);
                        showError(ResourceStrings.failedToRegListenerText, e);
                    }
                }
                return;
            }
            if (pushConnectionUrl != null) {
                try {
                    messageConnection = (MessageConnection) Connector.open(pushConnectionUrl);
                    messageConnection.setMessageListener(this);
                } catch (IOException e) {
                    logException(e);
                    showError(ResourceStrings.failedToRegListenerText, e);
                }
            }
            // With the owner flag set, a sync starts right away and the terms and menus are
            // skipped.
            if (SyncSettings.isOwnerFlagSet()) {
                startActionNoArg(1);
                return;
            }
            if (showTermsFlag) {
                String servicesTerms = ResourceStrings.getTcText(0);
                if (termsForm == null) {
                    if (SyncSettings.fitStringsToScreen && ResourceStrings.isRtlLocale) {
                        servicesTerms = wrapText(servicesTerms);
                    }
                    termsForm = new Form(ResourceStrings.tcTitleText);
                    termsForm.append(servicesTerms);
                    termsForm.addCommand(declineCommand);
                    termsForm.addCommand(acceptCommand);
                    termsForm.setCommandListener(instance);
                } else {
                    termsForm.delete(0);
                    if (SyncSettings.fitStringsToScreen && ResourceStrings.isRtlLocale) {
                        servicesTerms = wrapText(servicesTerms);
                    }
                    termsForm.append(servicesTerms);
                }
                display.setCurrent(termsForm);
            } else if (foregroundFlag) {
                if (permissionsMissing) {
                    permissionsMissing = false;
                    showPermissionMessage();
                } else if (SyncSettings.isSettingsEnabled()) {
                    showSyncMenu(true);
                } else {
                    splashScreen.pause(3000L);
                }
            }
            if (showTermsFlag) {
                return;
            }
            // In the background the splash is shown and the settings are retrieved right away. In
            // the foreground, later runs go back to the main menu.
            if (!foregroundFlag) {
                splashScreen.pause(3000L);
                startActionNoArg(12);
            } else {
                returnToMainFlag = true;
            }
            firstRun = false;
        } catch (SecurityException e) {
            syncFailedFlag = false;
            showErrorAlert(ResourceStrings.securityInformationTitleText, ResourceStrings.securityInformationText,
                    null, this, false);
        } catch (Throwable t) {
            logException(t);
            showError(null, t);
        }
    }

    /**
     * Creates an engine for SMS retrieval.
     *
     * @param type The selected SMS inbox retrieval engine type.
     * @return The engine object.
     */
    private SyncListener createEngine(int type) {
        // Only type 1 loads an engine class by name. Other types, or a load failure, fall back to
        // a NoopHandler, so callers always receive an engine.
        switch (type) {
            case 1:
                try {
                    Class engineClass = Class.forName("com.evrozo.client.ai");
                    SyncListener handler = (SyncListener) engineClass.newInstance();
                    handler.onResult(this);
                    return handler;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    logException(e);
                } catch (InstantiationException e) {
                    e.printStackTrace();
                    logException(e);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    logException(e);
                }
                break;
            default:
                break;
        }
        return new NoopHandler();
    }

    /**
     * Stores the current time as last sync time and refreshes the ticker.
     */
    private void updateLastSync() throws WrappedException {
        SyncSettings.setLastSyncTime(System.currentTimeMillis());
        refreshTicker();
    }

    /**
     * Refreshes the ticker with the last sync timestamp.
     */
    private static void refreshTicker() {
        // A stored time of 0 means no sync has been done yet. The ticker must exist, so this needs
        // startApp to have run first.
        if (SyncSettings.getLastSyncTime() == 0L) {
            ticker.setString(StringUtils.format(ResourceStrings.lastSyncTickerNeverText));
            return;
        }
        ticker.setString(StringUtils.format(ResourceStrings.lastSyncTickerText,
                StringUtils.formatTime(SyncSettings.getLastSyncTime())));
    }

    /**
     * Sets up the alert used for progress messages.
     */
    private void createProgressAlert() {
        try {
            infoAlert.setIndicator(progressGauge);
        } catch (IllegalArgumentException e) {
            // A host that refuses the gauge shows the alert without an indicator
        }
        infoAlert.setTitle(appTitle);
        infoAlert.addCommand(cancelCommand);
        String platform = System.getProperty("microedition.platform");
        if (platform == null || platform.indexOf("Nokia") == -1) {
            infoAlert.addCommand(dismissCommand);
        } else {
            infoAlert.setTimeout(Alert.FOREVER);
        }
        infoAlert.setCommandListener(this);
    }

    /**
     * Create the main menu homescreen according to preferences.
     */
    private void buildMainList() {
        ResourceStrings.setImageSize(SyncSettings.getAppProperty("Image-Size"));
        mainList = new List(appTitle, List.IMPLICIT);
        // In wizard mode the welcome form stays the main screen. The list is still built for later
        // menu use.
        if (mainDisplayable == null || SyncSettings.getUiMode() != 1) {
            mainDisplayable = mainList;
        }

        mainList.setSelectCommand(selectCommand);
        // Common commands
        if (SyncSettings.getBooleanProperty("Enable-Settings", true)) {
            mainList.addCommand(settingsCommand);
        }
        mainList.addCommand(helpCommand);
        mainList.addCommand(aboutCommand);
        mainList.addCommand(exitCommand);
        mainList.setCommandListener(this);

        if (SyncSettings.isEnableSync()) {
            addMenuItem(ResourceStrings.syncItemText, 1, "sync");
        }
        if (SyncSettings.isEnableSyncEvents() && SyncSettings.isEnableSyncCalendar()) {
            addMenuItem(ResourceStrings.syncCalendarItemText, 6, "synccal");
        }
        if (SyncSettings.isEnableManualUpload()) {
            addMenuItem(ResourceStrings.uploadItemText, 4, "upload");
        }
        if (SyncSettings.isEnableManualDownload()) {
            addMenuItem(ResourceStrings.downloadItemText, 5, "download");
        }
        if (SyncSettings.isEnableBackup()) {
            addMenuItem(ResourceStrings.backupItemText, 2, "backup");
        }
        if (SyncSettings.isEnableRestore()) {
            addMenuItem(ResourceStrings.restoreItemText, 3, "restore");
        }
        // Throws when no entry was added, since index 0 must exist.
        mainList.setSelectedIndex(0, true);
        if (SyncSettings.showSyncTicker) {
            mainList.setTicker(ticker);
        }
    }

    /**
     * Called before the MIDlet is to be destroyed.
     */
    protected void destroyApp(boolean unconditional) {
        stopSync();
    }

    /**
     * Called when MIDlet is paused.
     */
    protected void pauseApp() {
        if (!SyncSettings.backgroundMode) {
            stopSync();
        }
    }

    /**
     * Stops the session and closes the message connection.
     */
    private void stopSync() {
        agentState.shutdown(true);
        if (messageConnection != null) {
            try {
                messageConnection.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Adds a main menu item and remembers its action code.
     */
    private static void addMenuItem(String text, int command, String image) {
        if (SyncSettings.isMenuOptionSet(command)) {
            // append returns the new row index, which then maps to the action code. At most six
            // entries are added, matching the six slots.
            actionCodes[mainList.append(text, ResourceStrings.loadImage(image))] = command;
        }
    }

    /**
     * Sets the pending action and starts the agent thread.
     */
    private static void startAction(int action, String arg) {
        pendingAction = action;
        lastActionArg = arg;
        // The log screen comes up only when no run is active and the application is in the
        // foreground.
        if (!instance.busyFlag && foregroundFlag) {
            display.setCurrent(logForm);
        }
        ThreadUtil.schedule(instance);
        updateMenuCommands();
    }

    /**
     * Wrapper for argument-less startAction()
     */
    static void startActionNoArg(int action) {
        startAction(action, null);
    }

    /**
     * Returns the message as a string.
     */
    static final String extractMessageText(Message message) {
        String messageText = null;
        if (message != null) {
            if (message instanceof TextMessage) {
                messageText = ((TextMessage) message).getPayloadText();
            } else if (message instanceof BinaryMessage) {
                byte[] messageData = ((BinaryMessage) message).getPayloadData();
                if (messageData != null) {
                    // The bytes are decoded with the platform default encoding.
                    messageText = new String(messageData, 0, messageData.length);
                }
            }
        }
        if (messageText != null) {
            // A Key or IdentifyDevice word anywhere in the text counts. Such messages clear
            // pushMode so the application stays open after the run.
            boolean keyCommand = messageText.indexOf(actionNames[10]) != -1
                    || messageText.indexOf(actionNames[14]) != -1;
            if (keyCommand) {
                pushMode = false;
            }
            if (SyncSettings.getSecret() == null && !keyCommand) {
                // Without a key only key commands are accepted
                messageText = null;
            }
        }
        return messageText;
    }

    /**
     * Main run() method implementing agent action cycle.
     */
    public final void run() {
        boolean okFlag = true;
        BacklightKeeper backlight = null;
        long screenSaver = SyncSettings.getLongProperty("ScreenSaver-Delay", -1L);
        if (screenSaver > 1000L) {
            backlight = new BacklightKeeper(screenSaver);
            ThreadUtil.schedule(backlight);
        }
        int action = 0;
        boolean retry = false;
        // At most two passes. A ServerException on the first pass switches pendingAction to 13 and
        // replays the stored command line once. Any other outcome, or a second failure, leaves the
        // loop.
        for (int attempt = 0; attempt < 2 && okFlag; attempt++) {
            try {
                // True when this run began while another run had already marked the agent busy.
                // That earlier run owns the main menu, so it is not shown from here.
                boolean reentrantFlag = busyFlag;
                busyFlag = true;
                // Indexes: 0 contacts, 1 events and to-dos, 2 files (folder types 2 to 5, enabled
                // or fully synced), 3 messages (sync type 6). parseActionLine may overwrite these
                // flags.
                boolean[] activeTypes = {
                    SyncSettings.isEnableSyncContacts() && SyncSettings.isSyncTypeEnabled(0),
                    SyncSettings.isEnableSyncEvents() && SyncSettings.isSyncTypeEnabled(1),
                    SyncSettings.isFolderSyncEnabled(2) ||
                    SyncSettings.isFolderSyncEnabled(3) ||
                    SyncSettings.isFolderSyncEnabled(4) ||
                    SyncSettings.isFolderSyncEnabled(5) ||
                    SyncSettings.isFolderFullySynced(2) ||
                    SyncSettings.isFolderFullySynced(3) ||
                    SyncSettings.isFolderFullySynced(5) ||
                    SyncSettings.isFolderFullySynced(4),
                    SyncSettings.isEnableSyncMessages() && SyncSettings.isSyncTypeEnabled(6)
                };
                // Slot 0 is the source name and slot 1 the "Action:Type;Type;" description, both
                // passed to negotiate().
                String[] targetTypes = {"Manual", ""};

                inSyncMode = false;
                // pendingAction 0 marks a command-line start (startAction(0, line)). 13 replays
                // the stored line; any other value is a menu action run with default options.
                if (pendingAction == 0) {
                    // Command line activation
                    inSyncMode = true;
                    operationCode = -1;
                    action = parseActionLine(lastActionArg, activeTypes, targetTypes);
                    // ChangeMsisdn ends the wait of the input-result thread. pendingResult is
                    // cleared first, so that thread does not also show the main menu. The new user
                    // id is saved, then the stored last command is started.
                    if (action == 15) {
                        pendingResult = null;
                        ThreadUtil.notifyWaiters(syncLock);
                        if (pendingDevice != null) {
                            SyncSettings.setUserId(pendingDevice);
                            try {
                                SyncSettings.saveSettings();
                            } catch (WrappedException e) {
                                queueError(e.toString(), 2);
                            }
                        }
                        pendingDevice = null;
                        busyFlag = false;
                        showInfo(ResourceStrings.connectingToServerText);
                        startActionNoArg(13);
                        return;
                    }
                    // 13 here means no stored line to repeat.
                    if (action == 13 || action == 0) {
                        return;
                    }
                } else if (pendingAction == 13) {
                    // Repeat the last command
                    targetTypes[1] = SyncSettings.getSyncFilter();
                    action = parseActionLine(actionNames[13], activeTypes, targetTypes);
                } else {
                    // Use pending action and default options
                    action = pendingAction;
                    int actionId = action;
                    if (action == 8) {
                        actionId = 5;
                    }
                    if (actionId == 9) {
                        actionId = 4;
                    }
                    // Example: action 2 with contacts and files active gives
                    // "Backup:Contacts;Files;". DSearch and USearch are described as Download and
                    // Upload, and SyncCalendar as Sync.
                    targetTypes[1] = ((actionId >= 0) ? ((actionId == 6) ? actionNames[1] : actionNames[actionId]) : "") + ":";
                    if (activeTypes[0] && (actionId == 1 || actionId == 2 || actionId == 3)) {
                        targetTypes[1] += "Contacts;";
                    }
                    if ((activeTypes[1] || actionId == 6) &&
                            (actionId == 1 || actionId == 6 || actionId == 2 || actionId == 3) &&
                            SyncSettings.isEnableSyncEvents()) {
                        targetTypes[1] += "Events;";
                    }
                    if (activeTypes[3] && (actionId == 1 || actionId == 2)) {
                        targetTypes[1] += "Messages;";
                    }
                    if (activeTypes[2] || actionId == 4 || actionId == 5) {
                        targetTypes[1] += "Files;";
                    }
                    // Clear pending selection action
                    pendingAction = 0;

                    // Download (operation 4) is stored as DSearch and plain upload (operation 1)
                    // as USearch. Upload-and-delete keeps the action itself.
                    int operation = operationCode;
                    String messageActionName = "Manual";
                    int lineAction = action;
                    if (operation == 4) {
                        lineAction = 8;
                    }
                    if (operation == 1) {
                        lineAction = 9;
                    }
                    // Builds "<Action> Manual <Types>", for example "Backup Manual Settings" or
                    // "DSearch Manual Files". LastCommand pads this line to four words before
                    // replaying it.
                    StringBuffer buf = StringUtils.obtainBuffer();
                    buf.append(actionNames[lineAction]);
                    buf.append(' ');
                    buf.append(messageActionName);
                    buf.append(' ');
                    if (lineAction == 6 && SyncSettings.isEnableSyncEvents()) {
                        buf.append("Events");
                    } else if (lineAction != 8 && lineAction != 9) {
                        buf.append("Settings");
                    } else {
                        buf.append("Files");
                    }
                    String line = buf.toString();
                    StringUtils.releaseBuffer(buf);
                    // Store the line of the current action
                    SyncSettings.setSyncFilter(line);
                }
                // Key and IdentifyDevice end here once returnToMainFlag or syncFailedFlag is set.
                // Otherwise, as on a start without a stored secret, they carry on as
                // RetrieveSettings.
                if (action == 10 || action == 14) {
                    if (!reentrantFlag) {
                        busyFlag = false;
                        if (!SyncSettings.isOwnerFlagSet()) {
                            showMainMenu();
                        }
                    }
                    if (returnToMainFlag || syncFailedFlag) {
                        return;
                    }
                    action = 12;
                    targetTypes[1] = actionNames[12] + ":";
                }
                if (action == 1 && !SyncSettings.hasSyncTypeEnabled()) {
                    throw new WrappedException(ResourceStrings.syncCategoriesEmptyText);
                }
                // Wipeout skips identify and negotiate and works on local state only.
                if (action != 7) {
                    try {
                        String previousSettings = SyncSettings.getExtraSettings();
                        // A command-line settings retrieval forgets the previous settings. Any
                        // settings that come back then count as changed and rebuild the main menu.
                        if (inSyncMode && (action == 12 || action == 16)) {
                            previousSettings = null;
                        }

                        try {
                            if (action == 12 && splashScreen != null) {
                                splashScreen.waitShown();
                            }
                            // Stays true only if identify completes. Every failure path below
                            // clears it, so the later screens can tell a failed identify from a
                            // successful one.
                            syncFailedFlag = true;
                            if (action == 16) {
                                agentState.identify(true);
                            } else {
                                agentState.identify(false);
                            }
                        } catch (ServerException e) {
                            syncFailedFlag = false;
                            if (!StringUtils.isNotEmpty(SyncSettings.getSecret())) {
                                operationCode = 6;
                                showErrorAlert(ResourceStrings.failedToSendHttpRequestText,
                                        ResourceStrings.failedToConnectText, null, this, false);
                            }
                        } catch (WrappedException e) {
                            // A session ended on purpose finishes the run quietly, with no alert.
                            if (e.getMessage() != null && e.getMessage().equals(ResourceStrings.endSessionText)) {
                                return;
                            }
                            syncFailedFlag = false;
                            if (!StringUtils.isNotEmpty(SyncSettings.getSecret())) {
                                operationCode = 6;
                                showErrorAlert(ResourceStrings.confirmationTitleText,
                                        StringUtils.format(e.getMessage() + "\n" + ResourceStrings.confirmationExitText,
                                        (agentState.pendingCount() > 0) ? ResourceStrings.queueNotEmptyText : ""),
                                        null, this, false);
                            }
                        } catch (IOException e) {
                            syncFailedFlag = false;
                            showErrorAlert(ResourceStrings.failedToSendHttpRequestText,
                                    ResourceStrings.failedToConnectText, null, this, false);
                        } catch (SecurityException e) {
                            syncFailedFlag = false;
                            operationCode = 6;
                            showErrorAlert(ResourceStrings.securityInformationTitleText,
                                    ResourceStrings.securityInformationText, null, this, false);
                        } catch (Throwable t) {
                            syncFailedFlag = false;
                            operationCode = 6;
                            showErrorAlert(ResourceStrings.errorTitleText,
                                    ResourceStrings.invalidServerSmsAccountText + t.getMessage(),
                                    null, this, false);
                        }

                        try {
                            // Without a secret nothing can be negotiated. The run ends here, and
                            // the finally block still cleans up.
                            if (!StringUtils.isNotEmpty(SyncSettings.getSecret())) {
                                return;
                            }
                            if (!agentState.negotiate(this, SyncSettings.isOwnerFlagSet(),
                                    targetTypes[0], targetTypes[1], previousSettings)) {
                                busyFlag = false;
                                String errorMessage = agentState.errorMessage;
                                if (action == 12 && errorMessage != null) {
                                    showErrorAlert(ResourceStrings.securityInformationTitleText,
                                            errorMessage, null, this, false);
                                }
                                return;
                            }
                        } catch (SecurityException e) {
                            syncFailedFlag = false;
                            operationCode = 6;
                            showErrorAlert(ResourceStrings.securityInformationTitleText,
                                    ResourceStrings.securityInformationText, null, this, false);
                        } catch (ServerException e) {
                            // For RetrieveSettings the alert is shown and the run carries on.
                            // Other actions show the message for ten seconds and return to the
                            // menu.
                            busyFlag = false;
                            if (action == 12) {
                                showErrorAlert(ResourceStrings.failedToSendHttpRequestText,
                                        ResourceStrings.failedToConnectText, null, this, false);
                            } else {
                                showInfo(e.getMessage());
                                Thread.sleep(10000L);
                                showMainMenu();
                                return;
                            }
                        } catch (WrappedException e) {
                            busyFlag = false;
                            if (action == 12) {
                                showErrorAlert(ResourceStrings.failedToSendHttpRequestText, e.getMessage(),
                                        null, this, false);
                                return;
                            }
                            showInfo(e.getMessage());
                            Thread.sleep(10000L);
                            showMainMenu();
                            return;
                        } catch (Throwable t) {
                            busyFlag = false;
                            if (action != 12) {
                                showInfo(ResourceStrings.failedToConnectText);
                                Thread.sleep(10000L);
                                showMainMenu();
                                return;
                            }
                            showErrorAlert(ResourceStrings.failedToSendHttpRequestText, ResourceStrings.failedToConnectText, null, this, false);
                        }
                        String newSettings = SyncSettings.getExtraSettings();
                        // The menu is rebuilt only when the server settings string changed, since
                        // menu entries depend on those settings.
                        if (newSettings != null && !newSettings.equals(previousSettings)) {
                            buildMainList();
                        }
                        refreshTicker();
                    } catch (Throwable t) {
                        logException(t);
                        display.setCurrent(logForm);
                        showError(null, t);
                        busyFlag = false;
                        return;
                    }
                    // resetSession sets returnToMainFlag, so after the first block has run the
                    // second one does not repeat the reset. Settings actions keep the current
                    // session and splash screen.
                    if (!foregroundFlag && action != 12 && action != 16) {
                        if (!pushMode) {
                            display.setCurrent(splashScreen);
                        }
                        resetSession();
                        splashScreen = null;
                    }
                    if (!returnToMainFlag && action != 12 && action != 16) {
                        resetSession();
                        splashScreen = null;
                    }
                }
                long lastSync = SyncSettings.getLastSyncTime();
                switch (action) {
                    case 1: { // Sync
                        boolean rollbackFlag = true;
                        flushLog();
                        if (activeTypes[0]) {
                            long phoneSync = SyncSettings.getPhoneSyncTime();
                            // The device has no contacts although an earlier contact sync left a
                            // stored value. The user chooses between sync and restore before
                            // anything is sent.
                            if (contactSync.hasNoSyncableItems()) {
                                if (phoneSync != 0L) {
                                    showChoiceForm(ResourceStrings.confirmationTitleText,
                                            ResourceStrings.contactsNotFoundTitleText, ResourceStrings.contactsNotFoundText,
                                            ResourceStrings.contactsNotFoundOptions, this);
                                    // Waits without limit until the choice or confirmation handler
                                    // notifies this object. The handler leaves 1 for sync, another
                                    // positive value for restore, or 0 to skip.
                                    ThreadUtil.waitOn(this, -1L);
                                    if (pendingAction > 0) {
                                        contactSync.runSync(pendingAction == 1 ? "Sync" : "Restore",
                                                lastSync, SyncSettings.getPhoneSyncTime(),
                                                SyncSettings.getPimInputChunkSize(),
                                                SyncSettings.getPimChunkSize(), true);
                                    } else {
                                        // Skipped contacts keep the stored phone value unchanged.
                                        rollbackFlag = false;
                                    }
                                } else {
                                    contactSync.runSync("Sync", lastSync,
                                            SyncSettings.getPhoneSyncTime(),
                                            SyncSettings.getPimInputChunkSize(),
                                            SyncSettings.getPimChunkSize(), true);
                                }
                            } else {
                                contactSync.runSync("Sync", lastSync,
                                        SyncSettings.getPhoneSyncTime(),
                                        SyncSettings.getPimInputChunkSize(),
                                        SyncSettings.getPimChunkSize(), true);
                            }
                            long contactTime = contactSync.getTotalCrc();
                            // The contact total is stored only after an error-free sync that was
                            // not skipped. A failed sync then starts again from the old value.
                            if (!contactSync.hasErrors() && rollbackFlag) {
                                SyncSettings.setPhoneSyncTime(contactTime);
                            }
                            pendingAction = 0;
                        }
                        if (activeTypes[1]) {
                            calendarSync.runSync("Sync", lastSync, SyncSettings.getCardSyncTime(),
                                    SyncSettings.getPimInputChunkSize(),
                                    SyncSettings.getPimChunkSize(), false);
                            if (!calendarSync.hasErrors()) {
                                SyncSettings.setCardSyncTime(calendarSync.getTotalCrc());
                            }
                        }
                        // To-dos follow the events flag; there is no separate flag for them.
                        if (activeTypes[1]) {
                            todoSync.runSync("Sync", lastSync, SyncSettings.getOtherSyncTime(),
                                    SyncSettings.getPimInputChunkSize(),
                                    SyncSettings.getPimChunkSize(), false);
                            if (!todoSync.hasErrors()) {
                                SyncSettings.setOtherSyncTime(todoSync.getTotalCrc());
                            }
                        }
                        if (activeTypes[3]) {
                            // Created once and kept across runs. createEngine always returns an
                            // object, so later calls on engine need no null check.
                            if (engine == null) {
                                engine = createEngine(SyncSettings.smsImplType);
                            }
                            if (!engine.isCancelled()) {
                                engine.onDone();
                            }
                        }
                        pendingAction = 0;
                        if (activeTypes[2]) {
                            syncServer();
                            syncList("ListNew");
                        }
                        SessionManager.sendSessionCompleted(null);
                        finishSync(ResourceStrings.syncCompletedText, activeTypes[0] ? ResourceStrings.syncCompletedAdditionText : "");
                        // Restore does not update the last sync time; sync, backup and calendar
                        // sync do.
                        updateLastSync();
                        break;
                    }
                    case 2: // Backup
                        flushLog();
                        if (activeTypes[0]) {
                            // Backup starts from 0 so every item is included. Restore below starts
                            // from the last sync time.
                            syncContactsFrom("Backup", 0L, SyncSettings.getPhoneSyncTime());
                        }
                        if (activeTypes[1]) {
                            syncCalendarFrom("Backup", 0L, SyncSettings.getCardSyncTime());
                            syncTodosFrom("Backup", 0L, SyncSettings.getOtherSyncTime());
                        }
                        if (activeTypes[2]) {
                            syncServer();
                        }
                        if (activeTypes[3]) {
                            if (engine == null) {
                                engine = createEngine(SyncSettings.smsImplType);
                            }
                            if (!engine.isCancelled()) {
                                engine.onDone();
                            }
                        }
                        SessionManager.sendSessionCompleted(null);
                        finishSync(ResourceStrings.backupCompletedText, null);
                        updateLastSync();
                        break;
                    case 3: // Restore
                        flushLog();
                        if (activeTypes[0]) {
                            syncContactsFrom("Restore", lastSync, SyncSettings.getPhoneSyncTime());
                        }
                        if (activeTypes[1]) {
                            syncCalendarFrom("Restore", lastSync, SyncSettings.getCardSyncTime());
                            syncTodosFrom("Restore", lastSync, SyncSettings.getOtherSyncTime());
                        }
                        if (activeTypes[2]) {
                            syncList("ListDevice");
                        }
                        SessionManager.sendSessionCompleted(null);
                        finishSync(ResourceStrings.restoreCompletedText, null);
                        break;
                    case 4: { // Upload
                        flushLog();
                        // Operation 1 and 2 set the remove flag; 2 and 3 set the clear flag.
                        boolean removeFlag = operationCode == 1 || operationCode == 2;
                        boolean clearFlag = operationCode == 2 || operationCode == 3;
                        serverSync.uploadSelected(actionList.getSelectedInfos(), removeFlag, clearFlag);
                        actionList.clearSelection();
                        SessionManager.sendSessionCompleted(null);
                        finishSync(ResourceStrings.uploadCompletedText, null);
                        break;
                    }
                    case 5: // Download
                        flushLog();
                        // Operation 4 downloads only the files picked in the browser. Any other
                        // value downloads all listed files.
                        if (operationCode == 4) {
                            serverSync.listFiles("ListDownload", false, actionList.getSelectedInfos());
                        } else {
                            serverSync.listFiles("ListDownload", true, null);
                        }
                        SessionManager.sendSessionCompleted(null);
                        finishSync(ResourceStrings.downloadCompletedText, null);
                        break;
                    case 6: // SyncCalendar
                        if (SyncSettings.isEnableSyncEvents()) {
                            flushLog();
                            // contacts are left out: their counts of an earlier sync must not show
                            contactSync.resetCounts();
                            calendarSync.runSync("Sync", lastSync, SyncSettings.getCardSyncTime(),
                                    SyncSettings.getPimInputChunkSize(),
                                    SyncSettings.getPimChunkSize(), false);
                            if (!calendarSync.hasErrors()) {
                                SyncSettings.setCardSyncTime(calendarSync.getTotalCrc());
                            }
                            todoSync.runSync("Sync", lastSync, SyncSettings.getOtherSyncTime(),
                                    SyncSettings.getPimInputChunkSize(),
                                    SyncSettings.getPimChunkSize(), false);
                            if (!todoSync.hasErrors()) {
                                SyncSettings.setOtherSyncTime(todoSync.getTotalCrc());
                            }
                            SessionManager.sendSessionCompleted(null);
                            finishSync(ResourceStrings.syncCalendarCompletedText, null);
                            updateLastSync();
                        }
                        break;
                    case 7: // Wipeout
                        flushLog();
                        contactSync.reset();
                        calendarSync.reset();
                        todoSync.reset();
                        serverSync.reset();
                        finishSync(ResourceStrings.wipeoutCompletedText, null);
                        // Wipeout always ends the application after the reset.
                        exitApp();
                        break;
                    case 8: // DSearch
                        flushLog();
                        serverSync.listOnly("ListServer");
                        break;
                    case 9: // USearch
                        resetActionList();
                        flushLog();
                        serverSync.listOnly("ListUpload");
                        break;
                    case 11:
                    case 17: // StoreSettings
                        SessionManager.storeSettings();
                        SessionManager.sendSessionCompleted(null);
                        if (action == 11) {
                            showMainMenu();
                        }
                        // StoreSettings from the start wizard (17) then offers an immediate sync.
                        // The plain store (11) goes back to the menu.
                        if (action == 17) {
                            showAlert(ResourceStrings.applicationNameText,
                                    ResourceStrings.syncNowPromptText, syncCommand,
                                    null, null, this, false);
                        }
                        break;
                    case 12:
                    case 16: // RetrieveSettings
                        resetSession();
                        if (!pushMode) {
                            if (syncFailedFlag && SyncSettings.isSettingsEnabled()) {
                                if (permissionsMissing) {
                                    permissionsMissing = false;
                                    showPermissionMessage();
                                } else {
                                    showSyncMenu(true);
                                }
                            } else {
                                showMainMenu();
                            }
                        }
                        SessionManager.sendSessionCompleted(null);
                        break;
                    default:
                        break;
                }
                // A push-started run closes the application only when every engine finished
                // without errors and nothing is queued. Otherwise the log screen keeps its
                // commands for the user.
                if (pushMode) {
                    if (!contactSync.hasErrors() && !calendarSync.hasErrors() && !todoSync.hasErrors() && !serverSync.hasErrors()) {
                        if (agentState.pendingCount() == 0) {
                            exitApp();
                        }
                    } else {
                        updateMenuCommands();
                    }
                }
                this.busyFlag = false;
            } catch (ServerException e) {
                if (attempt == 0) {
                    // Retry once with the last command
                    okFlag = true;
                    retry = true;
                    logException(e);
                    // The retry replays the stored command line through the LastCommand branch.
                    pendingAction = 13;
                    continue;
                }
                ItemHandler.resume();
                okFlag = false;
                try {
                    display.setCurrent(logForm);
                    if (action != 7) {
                        SessionManager.sendSessionCompleted(e.toString());
                    }
                } catch (Exception x) {
                } catch (Throwable x) {
                }
                logException(e);
                showError(null, e);
                // The stored line is cleared so the failing command is not replayed by a later
                // LastCommand.
                SyncSettings.setSyncFilter("");
                continue;
            } catch (Throwable t) {
                ItemHandler.resume();
                // A configured Permissions-Message replaces the generic text only for security
                // failures, and only when Display-Permissions is set.
                boolean permissionsFlag = (t instanceof SecurityException) && SyncSettings.getBooleanProperty("Display-Permissions", false);
                okFlag = false;
                try {
                    display.setCurrent(logForm);
                    if (action != 7) {
                        SessionManager.sendSessionCompleted(t.toString());
                    }
                } catch (Exception x) {
                } catch (Throwable x) {
                }
                logException(t);
                showError(permissionsFlag ? SyncSettings.getAppProperty("Permissions-Message") : null, t);
                continue;
            } finally {
                // Final cleanup
                ItemHandler.resume();
                operationCode = -1;
                busyFlag = false;
                stopEngines();
                // A run that ends, by a return too, lets the backlight go; a retry keeps it
                if (backlight != null && !retry) {
                    backlight.stop();
                }
                retry = false;
            }
            break;
        }
        if (backlight != null) {
            backlight.stop();
        }
    }

    /**
     * Synchronizes the device contacts when contact sync is enabled.
     */
    private void syncContactsFrom(String action, long start, long date) throws SyncException {
        if (SyncSettings.isSyncTypeEnabled(0)) {
            contactSync.runSync(action, start, date, SyncSettings.getPimInputChunkSize(),
                    SyncSettings.getPimChunkSize(), true);
            // A restore does not replace the stored contact value.
            if (!contactSync.hasErrors() && !action.equals("Restore")) {
                SyncSettings.setPhoneSyncTime(contactSync.getTotalCrc());
            }
        }
    }

    /**
     * Synchronizes calendar entries from date.
     */
    private void syncCalendarFrom(String action, long start, long date) throws SyncException {
        calendarSync.runSync(action, start, date, SyncSettings.getPimInputChunkSize(),
                SyncSettings.getPimChunkSize(), false);
        if (!calendarSync.hasErrors()) {
            SyncSettings.setCardSyncTime(calendarSync.getTotalCrc());
        }
    }

    /**
     * Synchronizes to-do entries from date.
     */
    private void syncTodosFrom(String action, long start, long date) throws SyncException {
        todoSync.runSync(action, start, date, SyncSettings.getPimInputChunkSize(),
                SyncSettings.getPimChunkSize(), false);
        if (!todoSync.hasErrors()) {
            SyncSettings.setOtherSyncTime(todoSync.getTotalCrc());
        }
    }

    /**
     * Starts the file sync when any folder sync is enabled.
     */
    private void syncServer() throws SyncException {
        if (SyncSettings.isFolderSyncEnabled(2) || SyncSettings.isFolderSyncEnabled(3)
                || SyncSettings.isFolderSyncEnabled(5) || SyncSettings.isFolderSyncEnabled(4)) {
            serverSync.startSync();
        }
    }

    /**
     * Lists the files of the given kind when any folder is fully synced.
     */
    private void syncList(String action) throws SyncException {
        if (SyncSettings.isFolderFullySynced(2) || SyncSettings.isFolderFullySynced(3)
                || SyncSettings.isFolderFullySynced(5) || SyncSettings.isFolderFullySynced(4)) {
            serverSync.listFiles(action, true, null);
        }
    }

    /**
     * Finds the action (entry index) in actionNames.
     *
     * @return action index, or -1 if none matches
     */
    private static int findActionIndex(String arg) {
        // Entry 0 is empty and skipped, so a match is never 0. Duplicate names mean the first
        // index wins: "RetrieveSettings" gives 12 and "StoreSettings" gives 11, so 16 and 17 are
        // never produced from text. A null argument yields -1.
        int action = -1;
        for (int j = 0; j < actionNames.length; ++j) {
            // Comparing with a trailing space on both sides stops prefix matches. For example,
            // "SyncCalendar Manual Events " does not start with "Sync ", so that line gives 6, not
            // 1.
            if (actionNames[j].length() > 0 && (arg + " ").startsWith(actionNames[j] + " ")) {
                action = j;
                break;
            }
        }
        return action;
    }

    /**
     * Parses the action line, checks its signature and returns the action code.
     *
     * @return action code
     */
    private int parseActionLine(String arg, boolean[] activeTypes, String[] targetTypes)
            throws WrappedException, IllegalAccessException {
        // The action word must be followed by a space or end the line, since only the first word
        // is matched. Unknown words fail here with the line quoted in the message.
        int action = findActionIndex(arg);
        if (action == -1) {
            // Unknown action line
            throw new WrappedException(StringUtils.format(ResourceStrings.unexpectedCommandText, arg));
        }
        // Accepted token layouts are "<Action> <Token>" (two tokens) and "<Action> <Source>
        // <Types> [<Signature>]" (three or four tokens). Any other count throws
        // IllegalArgumentException below, which reaches the caller wrapped in a WrappedException.
        String[] bits = StringUtils.split(arg, ' ');
        if (action == 13) {
            String line = SyncSettings.getSyncFilter();
            if (StringUtils.isNotEmpty(line)) {
                // The stored line has three words ("<Action> Manual <Types>"). The padding token
                // supplies the fourth word that describeActions expects. Example: "Backup Manual
                // Settings" becomes "Backup Manual Settings 1111", so the options word is
                // "Settings".
                line += " 1111";
                int lastAction = findActionIndex(line);
                // The action of the stored line is returned, not 13. With nothing stored, 13 comes
                // back and run() ends without work.
                targetTypes[1] = describeActions(lastAction, activeTypes, StringUtils.split(line, ' '));
                return lastAction;
            }
            return 13;
        }
        // IdentifyDevice is handled before the try block and before any signature check. It needs
        // a second token; a one-word line throws unwrapped. Its parameters are applied only while
        // no secret is stored.
        if (action == 14) {
            if (SyncSettings.getSecret() == null) {
                agentState.applyResponseParams(bits[1]);
            }
            return action;
        }
        try {
            String signature;
            // With two tokens, Key and RetrieveSettings read the second token as the new secret.
            // The other actions read it as the signature and enable all four data types.
            if (bits.length == 2) {
                if (action == 10 || action == 12 || action == 16) {
                    // A secret is taken only when none is stored yet. A later Key line with a
                    // different token leaves the stored secret as it is and still returns the
                    // action.
                    if (SyncSettings.getSecret() == null) {
                        // Save new key in settings
                        agentState.keyReceived = true;
                        SyncSettings.setSecret(bits[1]);
                        // Waiters on agentState are woken only after the secret and the HTTP
                        // client are set up, so a woken identify step sees the new key.
                        HttpClient.init(null, null);
                        ThreadUtil.notifyWaiters(agentState);
                    }
                    return action;
                }
                signature = bits[1];
                StringBuffer buf = new StringBuffer();
                buf.append(actionNames[action]);
                buf.append(':');
                for (int idx = 0; idx < activeTypes.length; ++idx) {
                    activeTypes[idx] = true;
                }
                buf.append("Contacts");
                buf.append(';');
                buf.append("Events");
                buf.append(';');
                buf.append("Messages");
                buf.append(';');
                buf.append("Files");
                buf.append(';');
                targetTypes[1] = buf.toString();
            } else {
                if (bits.length != 3 && bits.length != 4) {
                    throw new IllegalArgumentException(arg);
                }
                // The second token becomes the source name that negotiate() receives. For
                // ChangeMsisdn the same token is the new user id, saved by run() once the line is
                // accepted.
                targetTypes[0] = bits[1];
                StringBuffer buf = new StringBuffer();
                if (action > 0) {
                    buf.append((action == 8) ? actionNames[5] : (action == 9) ? actionNames[4] : (action == 6) ? actionNames[1] : actionNames[action]);
                    buf.append(':');
                }
                if (action == 15) {
                    pendingDevice = bits[1];
                }
                // Only options starting with Contacts, Events, Files or Settings are recognised;
                // any other option, Messages included, is ignored. Settings replaces the flags
                // with the stored settings, messages included.
                String[] options = StringUtils.split(bits[2], ';');
                for (int k = 0; k < activeTypes.length; ++k) {
                    activeTypes[k] = false;
                }
                for (int j = 0; j < options.length; ++j) {
                    if (options[j].startsWith("Contacts")) {
                        activeTypes[0] = true;
                        buf.append("Contacts");
                        buf.append(';');
                    }
                    if (options[j].startsWith("Events")) {
                        activeTypes[1] = true;
                        buf.append("Events");
                        buf.append(';');
                    }
                    if (options[j].startsWith("Files")) {
                        activeTypes[2] = true;
                        buf.append("Files");
                        buf.append(';');
                    }
                    if (options[j].startsWith("Settings")) {
                        activeTypes[0] = SyncSettings.isSyncTypeEnabled(0);
                        activeTypes[1] = SyncSettings.isSyncTypeEnabled(1);
                        activeTypes[2] = SyncSettings.isFolderSyncEnabled(2) ||
                                SyncSettings.isFolderSyncEnabled(3) ||
                                SyncSettings.isFolderSyncEnabled(4) ||
                                SyncSettings.isFolderSyncEnabled(5) ||
                                SyncSettings.isFolderFullySynced(2) ||
                                SyncSettings.isFolderFullySynced(3) ||
                                SyncSettings.isFolderFullySynced(4) ||
                                SyncSettings.isFolderFullySynced(5);
                        activeTypes[3] = SyncSettings.isSyncTypeEnabled(6);
                        if (activeTypes[0]) {
                            buf.append("Contacts");
                            buf.append(';');
                        }
                        if (activeTypes[1]) {
                            buf.append("Events");
                            buf.append(';');
                        }
                        if (activeTypes[2]) {
                            buf.append("Files");
                            buf.append(';');
                        }
                        if (activeTypes[3]) {
                            buf.append("Messages");
                            buf.append(';');
                        }
                    }
                }
                // With three tokens, the types token itself is compared as the signature.
                signature = (bits.length == 3) ? bits[2] : bits[3];
                targetTypes[1] = buf.toString();
            }

            if (signature == null || signature.length() == 0) {
                throw new IllegalAccessException(ResourceStrings.failedToValidateSignatureText);
            }
            if (signature.length() > 0) {
                // Validate signature
                String command = bits[0];
                // Wipeout with no stored secret is always refused. The digest covers the action
                // word followed by the secret, and the signature must equal its StringUtils.toHex
                // form exactly.
                if (SyncSettings.getSecret() != null || action == 7) {
                    if (action == 7 && SyncSettings.getSecret() == null) {
                        // pushMode is cleared on a refused line so that run() does not end the
                        // application after the error.
                        pushMode = false;
                        throw new IllegalAccessException(ResourceStrings.failedToValidateSignatureText);
                    }
                    HashDigest digest = new HashDigest((command + SyncSettings.getSecret()).getBytes());
                    byte[] digestBytes = digest.digest();
                    String actual = StringUtils.toHex(digestBytes);
                    if (!actual.equals(signature)) {
                        pushMode = false;
                        throw new IllegalAccessException(ResourceStrings.failedToValidateSignatureText);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            // IllegalAccessException passes through unchanged so callers can tell a rejected
            // signature apart from a malformed line. Every other exception is wrapped with an
            // empty message.
            throw e;
        } catch (Exception e) {
            throw new WrappedException("", e);
        }
        // ChangeMsisdn lines are not stored as the last command, so LastCommand never replays
        // them.
        if (action != 15) {
            SyncSettings.setSyncFilter(arg);
        }
        return action;
    }

    /**
     * Returns the description of the actions of a stored command line and
     * sets the matching active types.
     */
    private String describeActions(int action, boolean[] activeTypes, String[] bits) {
        // This mirrors the option parsing of parseActionLine for a stored line, with one
        // difference: Settings here never sets the messages flag, so activeTypes[3] stays false on
        // a replay.
        StringBuffer buf = new StringBuffer();
        if (action > 0) {
            // The description uses the transfer name: DSearch is described as Download, USearch as
            // Upload and SyncCalendar as Sync. Example: action 9 with options "Files" gives
            // "Upload:Files;".
            buf.append((action == 8) ? actionNames[5] : (action == 9) ? actionNames[4] : (action == 6) ? actionNames[1] : actionNames[action]);
            buf.append(':');
        }
        if (action == 15) {
            pendingDevice = bits[1];
        }
        String[] options = StringUtils.split(bits[2], ';');
        for (int k = 0; k < activeTypes.length; ++k) {
            activeTypes[k] = false;
        }
        for (int j = 0; j < options.length; ++j) {
            if (options[j].startsWith("Contacts")) {
                activeTypes[0] = true;
                buf.append("Contacts");
                buf.append(';');
            }
            if (options[j].startsWith("Events")) {
                activeTypes[1] = true;
                buf.append("Events");
                buf.append(';');
            }
            if (options[j].startsWith("Files")) {
                activeTypes[2] = true;
                buf.append("Files");
                buf.append(';');
            }
            if (options[j].startsWith("Settings")) {
                activeTypes[0] = SyncSettings.isSyncTypeEnabled(0);
                activeTypes[1] = SyncSettings.isSyncTypeEnabled(1);
                activeTypes[2] = SyncSettings.isFolderSyncEnabled(2) || SyncSettings.isFolderSyncEnabled(3) || SyncSettings.isFolderSyncEnabled(4) || SyncSettings.isFolderSyncEnabled(5) || SyncSettings.isFolderFullySynced(2) || SyncSettings.isFolderFullySynced(3) || SyncSettings.isFolderFullySynced(4) || SyncSettings.isFolderFullySynced(5);
                if (activeTypes[0]) {
                    buf.append("Contacts");
                    buf.append(';');
                }
                if (activeTypes[1]) {
                    buf.append("Events");
                    buf.append(';');
                }
                if (activeTypes[2]) {
                    buf.append("Files");
                    buf.append(';');
                }
            }
        }
        return buf.toString();
    }

    /**
     * Closes all engine objects.
     */
    private void stopEngines() {
        contactSync.close();
        calendarSync.close();
        todoSync.close();
        serverSync.close();
    }

    /**
     * Shows the completion message, logs the device and server changes, stops
     * all engines and redisplays the main menu when all engines finished.
     */
    private synchronized void finishSync(String message, String details) {
        // Success needs all four engines free of errors. With any error, neither the completion
        // text nor the main menu is shown, and the log screen stays.
        boolean doneFlag = !contactSync.hasErrors() && !calendarSync.hasErrors() && !todoSync.hasErrors() && !serverSync.hasErrors();
        if (!pushMode && doneFlag) {
            showInfo(message + ((details == null) ? "" : details));
        }
        // The five-second pause is taken in every case, so the progress text stays readable before
        // the summaries are written.
        ThreadUtil.sleep(5000L);
        StringBuffer buf = StringUtils.obtainBuffer();
        buf.append(contactSync.getSummary());
        buf.append(calendarSync.getSummary());
        buf.append(todoSync.getSummary());
        buf.append(serverSync.getSummary());
        if (buf.length() > 0) {
            appendLog(ResourceStrings.deviceChangesText);
            appendLog(buf.toString());
        }
        buf.setLength(0);
        buf.append(contactSync.getBlank());
        buf.append(calendarSync.getBlank());
        buf.append(todoSync.getBlank());
        if (buf.length() > 0) {
            appendLog(ResourceStrings.serverChangesText);
            appendLog(buf.toString());
        }
        // The engines are closed before the closing line is logged, and closed again by run()'s
        // finally block.
        stopEngines();
        if (doneFlag) {
            appendLog(message);
        }
        if (doneFlag) {
            showMainMenu();
        }
    }

    /**
     * Logs the current time and shows the progress message.
     */
    private synchronized void flushLog() {
        appendLog(StringUtils.formatTime(System.currentTimeMillis()));
        if (!pushMode) {
            showInfo(ResourceStrings.operationInProgressText);
        }
    }

    /**
     * Appends a line of text the log screen.
     */
    public final synchronized void appendLog(String line) {
        logForm.append(StringUtils.withSuffix(line, "\n"));
        if (foregroundFlag) {
            display.setCurrent(logForm);
        }
        System.out.println(line);
    }

    /**
     * Logs the message of a sync exception while a command line is processed.
     */
    public final synchronized void logError(Throwable e) {
        // Only sync errors are logged, and only while a command line is being processed.
        if (inSyncMode && e instanceof SyncException) {
            appendLog(e.getMessage());
        }
    }

    /**
     * Shows an exception as message in the log screen.
     * <p>
     * @param message optional text shown before the exception message
     * @param e the exception as a Throwable object
     */
    private void showError(String message, Throwable e) {
        StringBuffer buf = StringUtils.obtainBuffer();
        if (message != null) {
            buf.append(message);
        }
        // Produces "<message>: <exception text>", or either part alone when the other is missing.
        String text = e.getMessage();
        if (text != null) {
            if (buf.length() > 0) {
                buf.append(": ");
            }
            buf.append(text);
        }
        String errorString = StringUtils.bufferToString(buf);
        appendLog(StringUtils.format(ResourceStrings.errorMessageText, errorString));
        e.printStackTrace();
    }

    /**
     * Shows a form allowing user to select one of the pop-up items, and a description.
     * <p>
     * @param title title of the form
     * @param label caption of the pop-up
     * @param message description text (shown below the pop-up item)
     * @param entries the list of strings
     * @param listener the object handling the "OK" and "Back" events
     */
    private void showChoiceForm(String title, String label, String message, String[] entries, CommandListener listener) {
        if (SyncSettings.fitStringsToScreen && ResourceStrings.isRtlLocale) {
            label = wrapText(label);
            message = wrapText(message);
        }
        // The form is built once and refilled each time. Adding commands that are already present
        // has no effect.
        if (choiceForm == null) {
            choiceForm = new Form("");
            choiceText = new StringItem("", "");
            choiceChoiceGroup = new ChoiceGroup("", Choice.EXCLUSIVE);
            choiceForm.append(choiceChoiceGroup);
            choiceForm.append(choiceText);
        }
        choiceForm.setTitle(title);
        choiceText.setText(message);
        choiceChoiceGroup.setLabel(label);
        choiceChoiceGroup.deleteAll();
        for (int j = 0; j < entries.length; ++j) {
            choiceChoiceGroup.append(entries[j], null);
        }
        choiceForm.addCommand(okCommand);
        choiceForm.addCommand(cancelCommand);
        choiceForm.setCommandListener(listener);
        display.setCurrent(choiceForm);
    }

    /**
     * Shows a confirmation dialog with OK and back commands.
     * <p>
     * @param title title of the dialog
     * @param message the message text
     * @param option not used
     * @param listener command listener
     * @param alert whether the dialog returns to the current screen instead of the main screen
     */
    public final void showConfirm(String title, String message, Command option, CommandListener listener, boolean alert) {
        showAlert(title, message, null, null, null, listener, alert);
    }

    /**
     * Shows a confirmation dialog.
     * <p>
     * @param title title of the dialog, the application name if null
     * @param message the message text
     * @param first command used instead of the OK command
     * @param second not used
     * @param third optional additional command
     * @param listener command listener
     * @param useAlert whether the dialog returns to the current screen instead of the main screen
     */
    private static void showAlert(String title, String message, Command first, Command second, Command third, CommandListener listener, boolean useAlert) {
        returnDisplayable = display.getCurrent();
        // A new alert is built on every call, so handlers must compare against the current
        // confirmAlert field and not an older reference. The second command is ignored.
        confirmAlert = new Alert(null, null, null, AlertType.CONFIRMATION);
        if (first != null) {
            confirmAlert.addCommand(first);
        } else {
            confirmAlert.addCommand(okCommand);
        }
        confirmAlert.addCommand(cancelCommand);
        if (title != null) {
            confirmAlert.setTitle(title);
        } else {
            confirmAlert.setTitle(ResourceStrings.applicationNameText);
        }
        confirmAlert.setString(message);
        if (third != null) {
            confirmAlert.addCommand(third);
        }
        confirmAlert.setCommandListener(listener);
        if (!useAlert) {
            // Shown as the next screen, after any change of screen already under way (a command
            // picked from a host's own menu returns to its screen first); the listener moves on.
            returnDisplayable = mainDisplayable;
            display.setCurrent(confirmAlert);
            return;
        }
        display.setCurrent(confirmAlert);
    }

    /**
     * Shows an error dialog that returns to the main screen.
     * <p>
     * @param title the dialog title, which would otherwise be the application name
     * @param message the message text
     * @param command not used
     * @param listener optional command listener (defaults to this object)
     * @param alert not used
     */
    private void showErrorAlert(String title, String message, Command command, CommandListener listener, boolean alert) {
        errorAlert = new Alert(null, null, null, AlertType.CONFIRMATION);
        errorAlert.addCommand(okCommand);
        String platform = System.getProperty("microedition.platform");
        if (platform != null && platform.indexOf("Nokia") != -1) {
            errorAlert.setTimeout(Alert.FOREVER);
        } else if (dismissCommand != null) {
            errorAlert.addCommand(dismissCommand);
        }
        // A blank title falls back to the application title.
        errorAlert.setTitle(title != null && title.trim().length() > 0 ? title : appTitle);
        errorAlert.setString(message);
        if (listener != null) {
            errorAlert.setCommandListener(listener);
        } else {
            errorAlert.setCommandListener(this);
        }
        // After the alert is dismissed, the main screen follows.
        display.setCurrent(errorAlert, mainDisplayable);
    }

    /**
     * Displays the progress alert with the supplied message.
     */
    public final synchronized void showInfo(String message) {
        if (SyncSettings.fitStringsToScreen && ResourceStrings.isRtlLocale) {
            message = wrapText(message);
        }
        if (infoAlert == null) {
            createProgressAlert();
        }
        infoAlert.setString(message);
        // An alert already on screen is only updated in place, not shown again.
        if (display.getCurrent() != infoAlert) {
            display.setCurrent(infoAlert, mainDisplayable);
        }
    }

    /**
     * Displays the progress alert with the supplied message for a few seconds
     * and then returns to the previous screen.
     */
    public final synchronized void showTimedInfo(String message) {
        Displayable current = display.getCurrent();
        if (SyncSettings.fitStringsToScreen && ResourceStrings.isRtlLocale) {
            message = wrapText(message);
        }
        showInfo(message);
        // The wait lasts at most three seconds and ends early on a notify. The screen shown before
        // the message then returns.
        ThreadUtil.waitOn(this, 3000L);
        display.setCurrent(current);
    }

    public final synchronized void showAlertObject(Alert alert) {
        display.setCurrent(alert);
    }

    /**
     * Adds the log screen commands unless in wizard mode.
     */
    private static void updateMenuCommands() {
        if (SyncSettings.getUiMode() != 1) {
            logForm.addCommand(okCommand);
            if (SyncSettings.enableViewLog) {
                logForm.addCommand(viewLogCommand);
            }
            errorLogForm.addCommand(okCommand);
        }
    }

    /**
     * Exits from the midlet after cancelling all timers.
     */
    public final void exitApp() {
        // Exit is refused after a failed identify while messages are still queued.
        if (operationCode == 6 && agentState.pendingCount() > 0) {
            return;
        }
        ThreadUtil.cancelAll();
        notifyDestroyed();
    }

    /**
     * Queues the given message to the error report if its level is not below
     * the debug level.
     */
    public final synchronized void queueError(String message, int errorLevel) {
        // Messages below the configured debug level are dropped. Exceptions are always queued at
        // level 2.
        if (errorLevel >= SyncSettings.getDebugLevel()) {
            errorList.addElement(message);
        }
    }

    /**
     * Queues the given exception to the error report.
     */
    public final synchronized void logException(Throwable e) {
        queueError(e.toString(), 2);
    }

    /**
     * Displays the contents of the error report.
     */
    private static void showErrors() {
        errorLogForm.deleteAll();
        int size = errorList.size();
        for (int j = 0; j < size; ++j) {
            String message = (String) errorList.elementAt(j);
            errorLogForm.append(StringUtils.withSuffix(message, "\n"));
        }
        if (errorLogForm != null) {
            display.setCurrent(errorLogForm);
        }
    }

    /**
     * Called when a message arrives at the message connection.
     * <p>
     * @param connection MessageConnection object the message belongs to
     */
    public final void notifyIncomingMessage(MessageConnection connection) {
        try {
            Message message = connection.receive();
            if (message == null) {
                return;
            }
            String body = extractMessageText(message);
            // Accepted text is handed to the session queue. A message dropped for lack of a secret
            // starts settings retrieval.
            if (agentState != null && body != null) {
                agentState.addMessage(body);
                return;
            }
            if (body != null || SyncSettings.getSecret() != null) {
                return;
            }
            startActionNoArg(12);
        } catch (Throwable e) {
            showError(ResourceStrings.cannotOpenTodoText, e);
            logException(e);
        }
    }

    /**
     * Utility function for extracting action code from the selected option.
     */
    private static int selectedActionCode() {
        // With no selection, code 0 makes the menu handlers do nothing.
        return (mainList.getSelectedIndex() == -1) ? 0 : actionCodes[mainList.getSelectedIndex()];
    }

    /**
     * Handles main menu and GUI forms commands. Called by the MIDP framework
     * @param command the command object
     * @param displayable the owner of the designated command
     */
    public final void commandAction(Command command, Displayable displayable) {
        // Handler for generic action screens
        if (displayable == actionForm) {
            if (command == cancelCommand) {
                actionPending = false;
                showActionScreen(actionInfo, false);
                return;
            }
            boolean[] selectedFlags = new boolean[1];
            if (actionFlagChoice != null) {
                actionFlagChoice.getSelectedFlags(selectedFlags);
            }
            // Level 0 is the first (yes/OK) row of the action state and level 1 the second. Value
            // 6 holds an optional confirmation text, 2 the action name, 3 a URL and 5 the
            // result-requested flag.
            int level = (command == yesCommand || command == okCommand) ? 0 : 1;
            String confirmMessage = actionInfo.getValue(level, 6);
            // Confirmation first. When it is accepted, the confirm handler calls this method again
            // with the remembered command and actionPending set, which skips this step.
            if (confirmMessage != null && !actionPending) {
                // Ask for confirmation first
                actionPending = true;
                pendingCommand = command;
                showConfirm(actionInfo.getLabel(0), confirmMessage, null, this, true);
                return;
            }
            String action = actionInfo.getValue(level, 2);
            actionPending = false;
            // Extract user entry and calculate hash
            String field = null;
            String userHash = null;
            if (actionField != null) {
                if (action.equals("Exit")) {
                    busyFlag = false;
                    if (!returnToMainFlag) {
                        exitApp();
                        return;
                    }
                    showMainMenu();
                    return;
                }
                field = actionField.getString();
                if (!StringUtils.isNotEmpty(field)) {
                    // the form again only after a confirmation: setting the shown form anew
                    // hides it on a host that queues the hide after the show
                    if (display.getCurrent() != actionForm) {
                        display.setCurrent(actionForm);
                    }
                    return;
                }
                userHash = field;
                // Password entries are lower-cased and sent as a hex digest. Other entries are
                // sent as typed.
                if (actionField.getConstraints() == TextField.PASSWORD) {
                    field = field.toLowerCase();
                    HashDigest digest = new HashDigest(field.getBytes());
                    byte[] digestBytes = digest.digest();
                    userHash = StringUtils.toHex(digestBytes);
                }
            }
            boolean continueFlag = false;
            boolean sendInputFlag = false;
            boolean resultRequested = StringUtils.parseBoolean(actionInfo.getValue(level, 5), false);
            if (action.equals("Exit") || action.equals("ExitURL") || action.equals("BackgroundURL")) {
                agentState.shutdown(false);
                ThreadUtil.notifyWaiters(this);
                if (action.equals("ExitURL") || action.equals("BackgroundURL")) {
                    try {
                        platformRequest(actionInfo.getValue(level, 3));
                    } catch (ConnectionNotFoundException e) {
                    }
                }
                exitApp();
            } else if (action.equals("EndSession")) {
                agentState.requestComplete();
            } else if (action.equals("Continue")) {
                // Nothing to do before continuing
            } else if (action.equals("IdentifyDevice")) {
                try {
                    SyncSettings.setSecret(null);
                    SyncSettings.setDeviceId(null);
                } catch (WrappedException e) {
                    e.printStackTrace();
                }
                agentState.requestRetrieveSettings();
                ThreadUtil.notifyWaiters(this);
            } else if (action.equals("OperationContinue")) {
                continueFlag = true;
            } else if (action.equals("OperationRepeat")) {
                agentState.requestRetrieveSettings();
                ThreadUtil.notifyWaiters(this);
            } else if (action.equals("SendInput")) {
                sendInputFlag = true;
            } else if (action.equals("InputIdentifyDevice")) {
                busyFlag = false;
                SyncSettings.setUserId(field);
                try {
                    SyncSettings.saveSettings();
                } catch (WrappedException e) {
                    e.printStackTrace();
                }
                agentState.requestEndSession();
                showInfo(ResourceStrings.connectingToServerText);
                startActionNoArg(16);
                ThreadUtil.notifyWaiters(this);
                return;
            }

            if (continueFlag) {
                agentState.sendAction(this, actionInfo, level, selectedFlags[0], false);
                return;
            }
            if (sendInputFlag) {
                // Send the input and wait for the result message
                agentState.requestEndSession();
                try {
                    showInfo(ResourceStrings.waitingForPrivateKeyText);
                    pendingResult = agentState.sendActionWithInput(this, actionInfo, level, userHash, false);
                } catch (WrappedException e) {
                    logException(e);
                    display.setCurrent(logForm);
                    showError(null, e);
                    busyFlag = false;
                    agentState.requestComplete();
                    System.out.println("YJException handled");
                    return;
                }
                // With no pending result, the stored last command runs at once.
                if (pendingResult == null) {
                    busyFlag = false;
                    startActionNoArg(13);
                    return;
                }
                showInfo(ResourceStrings.waitingForPrivateKeyText);
                busyFlag = false;
                // The result message is waited for on a thread of its own, as this one must
                // stay free to show the screens meanwhile.
                ThreadUtil.start(new Runnable() {
                    public void run() {
                        ThreadUtil.waitOn(syncLock, SyncSettings.getIdentifyTimeout());
                        // ChangeMsisdn clears pendingResult before it wakes this wait. The menu is
                        // then shown only when the wait ended another way, such as the timeout.
                        if (pendingResult != null) {
                            busyFlag = false;
                            showMainMenu();
                        }
                    }
                });
            } else {
                // Results are sent when the state asks for them or the check box is ticked.
                // Otherwise a waiting showActionScreen call is released.
                if (!action.equals("IdentifyDevice") && (resultRequested || selectedFlags[0])) {
                    agentState.sendActionResult(this, actionInfo, level, selectedFlags[0], false);
                    return;
                }
                ThreadUtil.notifyWaiters(this);
            }
            return;
        }
        // Cancelling the progress alert ends the session; the run reports its own outcome.
        if (displayable == infoAlert && command == cancelCommand) {
            agentState.shutdown(false);
            return;
        }
        if (displayable == mainList) {
            // Main menu commands
            if (command.getCommandType() == Command.ITEM) {
                if (!busyFlag) {
                    if (logForm != null) {
                        logForm.deleteAll();
                    }
                    errorList.removeAllElements();
                    mainList.removeCommand(viewLogCommand);
                    int code = selectedActionCode();
                    switch (code) {
                        case 1:
                        case 2:
                        case 3:
                        case 6:
                            startActionNoArg(code);
                            return;
                        case 4:
                            // The upload entry lists local files first (USearch). listActionCode
                            // tells showActionList which browser mode to open.
                            listActionCode = 9;
                            startActionNoArg(9);
                            return;
                        case 5:
                            // With a Download-URL set, the browser opens that URL with the device
                            // id appended (or the Ukey value when no id is stored), and the
                            // application exits.
                            if (downloadUrl != null) {
                                try {
                                    String deviceId = SyncSettings.getDeviceId();
                                    platformRequest(StringUtils.withSuffix(downloadUrl, StringUtils.isNotEmpty(deviceId) ? deviceId : userKey));
                                    exitApp();
                                } catch (ConnectionNotFoundException e) {
                                    showInfo(ResourceStrings.failedToInvokeUrlText);
                                    logException(e);
                                }
                                return;
                            }
                            listActionCode = 8;
                            startActionNoArg(8);
                            return;
                        default:
                            return;
                    }
                }
            } else if (command == exitCommand) {
                if (SyncSettings.getUiMode() == 1) {
                    exitApp();
                    return;
                }
                // Operation 5 sends the exit confirmation to the exit branch of the confirm
                // handler.
                operationCode = 5;
                showConfirm(ResourceStrings.confirmationTitleText,
                        StringUtils.format(ResourceStrings.confirmationExitText,
                        (agentState.pendingCount() > 0) ? ResourceStrings.queueNotEmptyText : ""),
                        null, this, false);
                return;
            } else if (command == settingsCommand) {
                showSyncMenu(false);
                return;
            } else if (command == viewLogCommand) {
                showErrors();
                return;
            } else if (command == viewReportCommand) {
                if (logForm != null) {
                    display.setCurrent(logForm);
                    return;
                }
            } else if (command == aboutCommand) {
                if (aboutForm == null) {
                    aboutForm = new Form(ResourceStrings.aboutTitleText);
                    Image icon = ResourceStrings.loadImage("newact_icon");
                    if (icon != null) {
                        aboutForm.append(icon);
                    }
                    aboutForm.append(StringUtils.format(ResourceStrings.aboutText, appTitle, appVersion +
                            (StringUtils.isNotEmpty(ResourceStrings.aaVersionText) && !"aaVersion".equals(ResourceStrings.aaVersionText) ? " (" + ResourceStrings.aaVersionText + ")" : ""), SyncSettings.getUserAgent(), System.getProperty("microedition.locale"), System.getProperty("microedition.encoding")));
                    aboutForm.addCommand(dismissCommand);
                    aboutForm.addCommand(backCommand);
                    aboutForm.setCommandListener(instance);
                }
                display.setCurrent(aboutForm);
                return;
            } else if (command == helpCommand) {
                returnDisplayable = mainList;
                showHelpForm(0);
                return;
            }
        } else if (displayable == mainDisplayable) {
            // Wizard mode screen
            if (command == cancelCommand || command == exitCommand) {
                exitApp();
                return;
            }
            if (command == viewLogCommand) {
                showErrors();
                return;
            }
            showSyncMenu(false);
            return;
        } else if (displayable == logForm) {
            if (command == okCommand) {
                if (!pushMode) {
                    showMainMenu();
                    return;
                }
                if (agentState.pendingCount() == 0) {
                    exitApp();
                    return;
                }
            } else if (command == viewLogCommand) {
                showErrors();
                return;
            }
        } else if (displayable == errorLogForm) {
            if (pushMode) {
                display.setCurrent(logForm);
                return;
            }
            showMainMenu();
            return;
        } else if (displayable == settingsForm) {
            if (command == helpCommand) {
                returnDisplayable = settingsForm;
                showHelpForm(1);
                return;
            }
            if (command == syncDirectionCommand) {
                showBackupForm();
                return;
            }
            if (command == storageCommand) {
                showFilterForm();
                return;
            }
            if (command == manualAuthCommand) {
                SyncSettings.loadCredentials();
                credentialsForm = new Form(ResourceStrings.accessPointCommandText);
                serverField = addTextField(credentialsForm, ResourceStrings.serverUrlLabelText, SyncSettings.getServerUrl(), 80, TextField.URL | TextField.NON_PREDICTIVE, true);
                usernameField = addTextField(credentialsForm, ResourceStrings.userIdLabelText, SyncSettings.getUserId(), 30, TextField.EMAILADDR | TextField.NON_PREDICTIVE, SyncSettings.getBooleanProperty("Manual-Authentication", false));
                passwordField = addTextField(credentialsForm, ResourceStrings.passwordLabelText, SyncSettings.getPassword(), 15, TextField.PASSWORD, false);
                authChoice = addChoiceGroup(credentialsForm, ResourceStrings.saveLocalPasswordLabelText, Choice.MULTIPLE, ResourceStrings.savePasswordLabels, false);
                authChoice.setSelectedFlags(new boolean[]{SyncSettings.isSavePassword()});
                credentialsForm.addCommand(okCommand);
                credentialsForm.addCommand(backCommand);
                credentialsForm.setCommandListener(instance);
                display.setCurrent(credentialsForm);
                return;
            }
            if (command == nextCommand) {
                // A successful save already starts the store-and-ask run. Only a failed save asks
                // for an immediate sync here.
                SyncSettings.disableSettings(false);
                boolean success = saveSchedule(false);
                if (!success) {
                    showAlert(ResourceStrings.applicationNameText, ResourceStrings.syncNowPromptText, syncCommand, null, null, this, true);
                    return;
                }
            } else {
                if (command == okCommand) {
                    saveSchedule(true);
                    ItemHandler.resume();
                    showMainMenu();
                    return;
                }
                if (command == cancelCommand) {
                    // Cancelling the first-start wizard turns the wizard off and shows the
                    // security notice.
                    if (SyncSettings.isSettingsEnabled()) {
                        SyncSettings.disableSettings(false);
                        permissionAlert = new Alert(ResourceStrings.applicationNameText, ResourceStrings.securityInformationText, null, AlertType.INFO);
                        String platform = System.getProperty("microedition.platform");
                        if (platform != null && platform.indexOf("Nokia") != -1) {
                            permissionAlert.setTimeout(Alert.FOREVER);
                        } else {
                            permissionAlert.addCommand(dismissCommand);
                        }
                        permissionAlert.addCommand(okCommand);
                        permissionAlert.setCommandListener(this);
                        display.setCurrent(permissionAlert);
                        return;
                    }
                    showMainMenu();
                    return;
                }
                if (command == startCommand) {
                    saveFilters(false);
                    if (SyncSettings.getUiMode() == 1) {
                        // In wizard mode the log becomes the main screen, and the first run is a
                        // backup.
                        mainDisplayable = logForm;
                        logForm.removeCommand(backCommand);
                        logForm.removeCommand(viewLogCommand);
                    }
                    startActionNoArg(2);
                    return;
                }
            }
        } else if (displayable == backupForm) {
            if (command == okCommand) {
                boolean[] flags = new boolean[7];
                // Contacts and events are always set; folder types follow the direction labels on
                // screen.
                flags[0] = true;
                flags[1] = true;
                if (SyncSettings.isEnableSyncFolders()) {
                    flags[2] = SyncSettings.isCurrentDevice(imagesDirectionItem.getText());
                    flags[3] = SyncSettings.isCurrentDevice(videoDirectionItem.getText());
                    flags[4] = SyncSettings.isCurrentDevice(audioDirectionItem.getText());
                    flags[5] = SyncSettings.isCurrentDevice(otherDirectionItem.getText());
                }
                boolean success = false;
                try {
                    success = SyncSettings.setSyncDirections(flags);
                } catch (Exception e) {
                    System.out.println(ResourceStrings.failedToStoreSettingsText);
                    queueError(ResourceStrings.failedToStoreSettingsText, 2);
                }
                if (success) {
                    startActionNoArg(11);
                }
            }
            showSettings();
            return;
        } else if (displayable == selectionForm) {
            if (command == okCommand) {
                boolean selected = selectionChoice.isSelected(0);
                selectedDirectionItem.setText(ResourceStrings.getSyncDirectionLabel(selected));
            }
            display.setCurrent(backupForm);
            return;
        } else if (displayable == filterForm) {
            if (command != okCommand) {
                showSettings();
                return;
            }
            if (saveFilters(true)) {
                showSettings();
                return;
            }
        } else if (displayable == credentialsForm) {
            if (command == okCommand) {
                SyncSettings.setServerUrl(serverField.getString());
                SyncSettings.setUserId(usernameField.getString());
                SyncSettings.setPassword(passwordField.getString());
                try {
                    // Dropping the stored secret makes the next identify start over with the new
                    // account details.
                    SyncSettings.setSecret(null);
                } catch (WrappedException e) {
                }
            }
            showSettings();
            return;
        } else if (displayable == choiceForm) {
            if (command == okCommand) {
                // Row 0 means restore. Any other row first asks to confirm deleting, and that
                // confirmation sets sync.
                if (choiceChoiceGroup.getSelectedIndex() != 0) {
                    showConfirm(ResourceStrings.confirmationTitleText, ResourceStrings.contactsNotFoundDeleteConfirmationText, null, this, true);
                    return;
                }
                pendingAction = 3;
            }
            // Cancel keeps pendingAction unchanged; the waiting run is woken either way.
            showMain();
            ThreadUtil.notifyWaiters(this);
            return;
        } else if (displayable == errorAlert) {
            if (command == okCommand) {
                exitApp();
                return;
            }
        } else if (displayable == confirmAlert) {
            if (command == syncCommand) {
                startActionNoArg(1);
                return;
            }
            if (operationCode == 5) {
                operationCode = 0;
                if (command == okCommand) {
                    exitApp();
                    return;
                }
                showMainMenu();
                return;
            }
            // The confirmation covered the progress alert. OK cancels the running session and the
            // progress alert comes back.
            if (returnDisplayable == infoAlert) {
                if (busyFlag && display.getCurrent() == confirmAlert) {
                    if (command == okCommand) {
                        agentState.shutdown(false);
                    }
                    display.setCurrent(returnDisplayable);
                }
                returnDisplayable = null;
                return;
            }
            if (selectedActionCode() == 4 && !actionPending) {
                if (command == okCommand) {
                    if (!busyFlag) {
                        clearLog(mainList);
                        startActionNoArg(4);
                        return;
                    }
                } else if (command == cancelCommand) {
                    display.setCurrent(actionList);
                    return;
                }
            } else {
                if (selectedActionCode() != 5 || actionPending) {
                    if (actionPending) {
                        if (command == okCommand) {
                            // Replays the action command that waited for this confirmation.
                            commandAction(pendingCommand, actionForm);
                        } else {
                            actionPending = false;
                            display.setCurrent(actionForm);
                        }
                        return;
                    }
                    if (command == okCommand) {
                        pendingAction = 1;
                    }
                    showMain();
                    ThreadUtil.notifyWaiters(this);
                    return;
                }
                if (command == okCommand) {
                    if (!busyFlag) {
                        clearLog(mainList);
                        startActionNoArg(5);
                        return;
                    }
                } else if (command == cancelCommand) {
                    display.setCurrent(actionList);
                    return;
                }
            }
        } else if (displayable == permissionAlert) {
            if (command == okCommand) {
                showMainMenu();
                return;
            }
        } else if (displayable == helpForm) {
            display.setCurrent(returnDisplayable);
            returnDisplayable = null;
            return;
        } else if (displayable == termsForm) {
            if (command == acceptCommand) {
                // Accepting the terms finishes the start-up steps that startApp skipped while the
                // terms were shown.
                splashScreen = new SplashScreen(display, foregroundFlag ? mainDisplayable : null,
                        SyncSettings.getIntProperty("Splash-Count", 10), 200L,
                        SyncSettings.getBooleanProperty("Show-Colour-Animation", true));
                splashScreen.pause(3000L);
                if (!foregroundFlag) {
                    startActionNoArg(12);
                } else {
                    returnToMainFlag = true;
                }
                firstRun = false;
            }
            if (command == declineCommand) {
                exitApp();
                return;
            }
        } else if (displayable == aboutForm) {
            showMainMenu();
            return;
        } else if (displayable == permissionForm) {
            exitApp();
            return;
        } else if (displayable == actionList) {
            // Without an active field, the browser is picking files to upload or download. With
            // one, it picks a download folder for that field.
            if (activeField == null) {
                if (command == helpCommand) {
                    returnDisplayable = actionList;
                    showHelpForm(actionList.isQuotaMode() ? 2 : 3);
                    return;
                }
                if (command != cancelCommand && command.getCommandType() != Command.BACK) {
                    if (StringUtils.isNotEmpty(actionList.getSelectedInfos())) {
                        int noItems = actionList.getSelectedInfos().size();
                        String sizeKb = Integer.toString(actionList.getSelectedSizeKb());
                        boolean singleFlag = noItems == 1;
                        String noItemsString = Integer.toString(noItems);
                        String text;
                        String label;
                        if (command == uploadCommand) {
                            text = singleFlag ? StringUtils.format(ResourceStrings.uploadFileText, sizeKb) : StringUtils.format(ResourceStrings.uploadFilesText, noItemsString, sizeKb);
                            label = ResourceStrings.uploadCommandText;
                            // Operation codes 1, 2 and 4 tell run() how to treat the selection
                            // once the confirmation starts it.
                            operationCode = 1;
                        } else if (command == uploadAndDeleteCommand) {
                            text = singleFlag ? StringUtils.format(ResourceStrings.uploadAndDeleteFileText, sizeKb) : StringUtils.format(ResourceStrings.uploadAndDeleteFilesText, noItemsString, sizeKb);
                            operationCode = 2;
                            label = ResourceStrings.uploadCommandText;
                        } else if (command == downloadCommand) {
                            text = singleFlag ? StringUtils.format(ResourceStrings.downloadFileText, sizeKb) : StringUtils.format(ResourceStrings.downloadFilesText, noItemsString, sizeKb);
                            label = ResourceStrings.downloadCommandText;
                            operationCode = 4;
                        } else {
                            throw new IllegalStateException();
                        }
                        showConfirm(label, text, null, this, false);
                        return;
                    }
                    appendLog(ResourceStrings.noFilesSelectedText);
                    updateMenuCommands();
                    return;
                }
                actionList.clearSelection();
                resetActionList();
                showMainMenu();
                return;
            }
            if (command == helpCommand) {
                returnDisplayable = actionList;
                showHelpForm(4);
                return;
            }
            String path;
            if (command == okCommand && (path = actionList.getCurrentPath()) != null) {
                activeField.setString(path);
            }
            actionList.removeCommand(okCommand);
            activeField = null;
            display.setCurrent(filterForm);
        }
    }

    /**
     * Canvas reset
     */
    private static void resetActionList() {
        if (actionList != null) {
            actionList.reset();
        }
    }

    /**
     * Updates main menu commands and shows the main screen, or the permission
     * message when it is pending.
     */
    private void showMainMenu() {
        mainList.setCommandListener(this);
        // The error log command appears only when errors are queued.
        if (errorList != null && !errorList.isEmpty()) {
            mainList.addCommand(viewLogCommand);
        }
        if (logForm.size() > 0) {
            mainList.addCommand(viewReportCommand);
        }
        if (permissionsMissing) {
            permissionsMissing = false;
            showPermissionMessage();
            return;
        }
        showMain();
    }

    private static void showMain() {
        display.setCurrent(mainDisplayable);
    }

    /**
     * This method shows a form with a single help message depending on the
     * given argument
     * <p>
     * @param page value passed to ResourceStrings#getHeader(int)
     */
    private void showHelpForm(int page) {
        String text = ResourceStrings.getHeader(page);
        if (helpForm == null) {
            if (SyncSettings.fitStringsToScreen && ResourceStrings.isRtlLocale) {
                text = wrapText(text);
            }
            helpForm = new Form(ResourceStrings.helpTitleText);
            helpForm.append(text);
            helpForm.addCommand(dismissCommand);
            helpForm.addCommand(backCommand);
            helpForm.setCommandListener(instance);
        } else {
            helpForm.delete(0);
            if (SyncSettings.fitStringsToScreen && ResourceStrings.isRtlLocale) {
                text = wrapText(text);
            }
            helpForm.append(text);
        }
        display.setCurrent(helpForm);
    }

    /**
     * Adds line breaks to a text longer than the configured line size.
     * <p>
     * @param source source text
     * @return the wrapped text
     */
    private static String wrapText(String source) {
        // A negative line size turns wrapping off. Example with size 10: "aaaa bbbb cccc" becomes
        // "aaaa bbbb\n cccc\n"; the break space starts the next line and every line ends with a
        // newline.
        int length = SyncSettings.lineSize;
        if (length < 0) {
            return source;
        }
        if (source == null || source.length() == 0) {
            return source;
        }

        StringBuffer buf = new StringBuffer();
        int remaining = source.length();
        if (remaining <= length) {
            return source;
        }
        // Separation between words
        char token = ' ';
        int wordPos;
        int oldWordPos = 0;
        int pos = 0;

        while (pos < remaining) {
            // Escape if it's stuck
            if (oldWordPos == pos && pos != 0) {
                return buf.toString();
            }
            oldWordPos = pos;
            // When the only space found is the one the chunk begins with, the rest of the text
            // goes out as one line.
            if (pos + length < remaining) {
                // Find last word before distance limit
                wordPos = source.lastIndexOf(token, oldWordPos + length);
                // Otherwise break at the distance limit
                if ((wordPos == -1) && ((wordPos = oldWordPos + length) > remaining)) {
                    wordPos = remaining;
                }
            } else {
                wordPos = remaining;
            }
            if (wordPos == oldWordPos) {
                wordPos = remaining;
            }
            buf.append(source.substring(oldWordPos, wordPos));
            buf.append('\n');
            pos = wordPos;
        }
        return buf.toString();
    }

    /**
     * Shows the permission information screen if a permissions message is configured.
     */
    private void showPermissionMessage() {
        String message = SyncSettings.getAppProperty("Permissions-Message");
        // A missing property skips the notice. An empty one shows the default security text.
        if (message == null) {
            showMain();
            return;
        }
        if (permissionForm == null) {
            permissionForm = new Form(ResourceStrings.securityInformationTitleText);
            String text = StringUtils.isNotEmpty(message) ? message : ResourceStrings.securityInformationText;
            if (SyncSettings.fitStringsToScreen && ResourceStrings.isRtlLocale) {
                text = wrapText(text);
            }
            permissionForm.append(text);
            permissionForm.addCommand(okCommand);
            permissionForm.setCommandListener(instance);
        }
        display.setCurrent(permissionForm);
    }

    /**
     * Utility function for creating text fields.
     * @param form the form the field may be added to
     * @param label the label of the field
     * @param defaultText the default text
     * @param maxLength max number of characters
     * @param constraints constraints passed to the constructor
     * @param visible whether the field is added to the form
     */
    private static TextField addTextField(Form form, String label, String defaultText,
            int maxLength, int constraints, boolean visible) {
        TextField field = new TextField(label, defaultText, maxLength, constraints);
        if (visible) {
            form.append(field);
        }
        return field;
    }

    /**
     * Utility function for creating choice groups.
     * @param form the form the group may be added to
     * @param label the label of the ChoiceGroup object
     * @param type the ChoiceGroup type
     * @param choices the list of string items the group will have
     * @param visible whether the group is added to the form
     */
    private static ChoiceGroup addChoiceGroup(Form form, String label, int type, String[] choices, boolean visible) {
        ChoiceGroup group = new ChoiceGroup(label, type, choices, null);
        if (visible) {
            form.append(group);
        }
        return group;
    }

    /**
     * Reloads the settings and rebuilds the main menu.
     */
    private void resetSession() throws WrappedException {
        agentState.reset();
        SyncSettings.initialize(this, false);
        refreshTicker();
        // Set timeframe
        EventListHandler.setWindow(SyncSettings.getLongProperty("Calendar-Timeframe-Back", 30L),
                SyncSettings.getLongProperty("Calendar-Timeframe-Fwd", 60L),
                SyncSettings.getLongProperty("Calendar-History", -1L));

        // Set timeout
        HttpClient.setTimeout(SyncSettings.getLongProperty("Connector-Timeout", 60000L));

        buildMainList();
        // From here on, runs come back to the main menu in the foreground.
        foregroundFlag = true;
        returnToMainFlag = true;
        // The forms are dropped so they are built again from the reloaded settings.
        settingsForm = null;
        backupForm = null;
        filterForm = null;
    }

    /**
     * Displays the sync options screen.
     */
    private void showSyncMenu(boolean local) {
        settingsForm = new Form(local ? ResourceStrings.wizardTitleText : ResourceStrings.settingsTitleText);
        syncChoice = addChoiceGroup(settingsForm, (SyncSettings.getUiMode() == 1) ? ResourceStrings.wizardSyncDataText : ResourceStrings.syncPimDataLabelText, Choice.MULTIPLE, ResourceStrings.categoryLabels, true);
        if (!local) {
            scheduleChoice = addChoiceGroup(settingsForm, ResourceStrings.syncTimeframeDataLabelText, Choice.EXCLUSIVE, ResourceStrings.getIntervalLabels(), SyncSettings.getBooleanProperty("Enable-Scheduler", true) && SyncSettings.getUiMode() != 1);
            // Daily sync is removed from the interval choice, at row 1.
            if (SyncSettings.disableDailySync) {
                scheduleChoice.delete(1);
            }
        }
        if (SyncSettings.getUiMode() == 1) {
            settingsForm.addCommand(startCommand);
            filterChoice = addChoiceGroup(settingsForm, null, Choice.MULTIPLE, ResourceStrings.memoryLocationLabels, true);
            filterChoice.setSelectedFlags(SyncSettings.getStorageEnabled());
        } else {
            if (local) {
                settingsForm.addCommand(nextCommand);
            } else {
                settingsForm.addCommand(okCommand);
            }
            settingsForm.addCommand(cancelCommand);
            if (!local) {
                if (SyncSettings.isEnableSyncFolders()) {
                    settingsForm.addCommand(syncDirectionCommand);
                }
                if (SyncSettings.isEnableSyncFolders()) {
                    settingsForm.addCommand(storageCommand);
                }
                if (SyncSettings.getBooleanProperty("Manual-Authentication", true)) {
                    settingsForm.addCommand(manualAuthCommand);
                }
            }
            settingsForm.addCommand(helpCommand);
        }
        settingsForm.setCommandListener(instance);

        // The flags are set while the group still holds all seven categories, so they line up with
        // the category indexes. Entries are then deleted from the highest index down so that lower
        // indexes stay valid.
        boolean[] flags = SyncSettings.getSyncTypes();
        syncChoice.setSelectedFlags(flags);
        if (!SyncSettings.isEnableSyncMessages()) {
            syncChoice.delete(6);
        }
        if (!SyncSettings.isEnableSyncFolders()) {
            syncChoice.delete(5);
            syncChoice.delete(4);
            syncChoice.delete(3);
            syncChoice.delete(2);
        }
        if (!SyncSettings.isEnableSyncEvents()) {
            syncChoice.delete(1);
        }
        if (!SyncSettings.isEnableSyncContacts()) {
            syncChoice.delete(0);
        }
        if (!local) {
            int period = SyncSettings.getSyncPeriod();
            int periodIndex = ResourceStrings.findIntervalIndex(period);
            scheduleChoice.setSelectedIndex(periodIndex, true);
        }
        showSettings();
    }

    /**
     * Shows the settings screen.
     */
    private static void showSettings() {
        display.setCurrent(settingsForm);
    }

    /**
     * Utility function for creating file type fields with the edit command.
     *
     * @param form the form the field may be added to
     * @param label the label of the field
     * @param defaultText the default text
     * @param listener the item command listener
     * @param visible whether the field is added to the form
     */
    private static TextField addSettingField(Form form, String label, String defaultText, ItemCommandListener listener, boolean visible) {
        TextField field = new TextField(label, defaultText, 80, TextField.URL | TextField.NON_PREDICTIVE);
        field.setLayout(Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER);
        field.setDefaultCommand(editCommand);
        field.setItemCommandListener(listener);
        if (visible) {
            form.append(field);
        }
        return field;
    }

    /**
     * Shows folder synchronization direction settings.
     */
    private static void showBackupForm() {
        backupForm = new Form(ResourceStrings.advancedSettingsTitleText);
        if (SyncSettings.isEnableSyncFolders()) {
            String text = ResourceStrings.getSyncDirectionLabel(SyncSettings.isSyncDirectionEnabled(2));
            imagesDirectionItem = new StringItem(ResourceStrings.imagesLabelText + " ", text, Item.HYPERLINK);
            text = ResourceStrings.getSyncDirectionLabel(SyncSettings.isSyncDirectionEnabled(3));
            videoDirectionItem = new StringItem(ResourceStrings.videoLabelText + " ", text, Item.HYPERLINK);
            text = ResourceStrings.getSyncDirectionLabel(SyncSettings.isSyncDirectionEnabled(4));
            audioDirectionItem = new StringItem(ResourceStrings.audioLabelText + " ", text, Item.HYPERLINK);
            text = ResourceStrings.getSyncDirectionLabel(SyncSettings.isSyncDirectionEnabled(5));
            otherDirectionItem = new StringItem(ResourceStrings.otherLabelText + " ", text, Item.HYPERLINK);
            backupForm.append(imagesDirectionItem);
            backupForm.append(videoDirectionItem);
            backupForm.append(audioDirectionItem);
            backupForm.append(otherDirectionItem);
            imagesDirectionItem.addCommand(changeSyncModeCommand);
            videoDirectionItem.addCommand(changeSyncModeCommand);
            audioDirectionItem.addCommand(changeSyncModeCommand);
            otherDirectionItem.addCommand(changeSyncModeCommand);
            imagesDirectionItem.setItemCommandListener(instance);
            videoDirectionItem.setItemCommandListener(instance);
            audioDirectionItem.setItemCommandListener(instance);
            otherDirectionItem.setItemCommandListener(instance);
        }
        backupForm.addCommand(okCommand);
        backupForm.addCommand(backCommand);
        backupForm.setCommandListener(instance);
        display.setCurrent(backupForm);
    }

    /**
     * Shows the storage locations and file type settings.
     */
    private static void showFilterForm() {
        filterForm = new Form(ResourceStrings.storageDirectionCommandText);
        filterChoice = addChoiceGroup(filterForm, ResourceStrings.syncMemoryLabelText, Choice.MULTIPLE, ResourceStrings.memoryLocationLabels, true);
        filterChoice.setSelectedFlags(SyncSettings.getStorageEnabled());
        StringItem header = new StringItem(null, ResourceStrings.downloadDirectoriesLabelText);
        header.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        header.setLayout(Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER);
        filterForm.append(header);
        // Add input fields to form
        imagesDirField = addSettingField(filterForm, ResourceStrings.imagesLabelText, SyncSettings.getDownloadDir(0), instance, true);
        videoDirField = addSettingField(filterForm, ResourceStrings.videoLabelText, SyncSettings.getDownloadDir(1), instance, true);
        audioDirField = addSettingField(filterForm, ResourceStrings.audioLabelText, SyncSettings.getDownloadDir(2), instance, true);
        otherDirField = addSettingField(filterForm, ResourceStrings.otherLabelText, SyncSettings.getDownloadDir(3), instance, SyncSettings.hasOtherExtensions(5));
        filterForm.addCommand(okCommand);
        filterForm.addCommand(backCommand);
        filterForm.setCommandListener(instance);
        display.setCurrent(filterForm);
    }

    /**
     * Stores the storage locations and, if checked, the file type lists.
     * <p>
     * @param check whether the file type fields are validated and stored
     * @return false if a file type field is empty
     */
    private static boolean saveFilters(boolean check) {
        // Any empty folder field restores all four fields to their stored values and rejects the
        // save. The hidden "other" field is checked as well.
        if (check && (!StringUtils.isNotEmpty(imagesDirField.getString()) || !StringUtils.isNotEmpty(videoDirField.getString()) || !StringUtils.isNotEmpty(audioDirField.getString()) || !StringUtils.isNotEmpty(otherDirField.getString()))) {
            // Reset all field values to previous settings
            imagesDirField.setString(SyncSettings.getDownloadDir(0));
            videoDirField.setString(SyncSettings.getDownloadDir(1));
            audioDirField.setString(SyncSettings.getDownloadDir(2));
            otherDirField.setString(SyncSettings.getDownloadDir(3));
            return false;
        }

        boolean[] flags = new boolean[filterChoice.size()];
        filterChoice.getSelectedFlags(flags);
        // The wizard path stores only the storage flags and passes no folders.
        boolean doneFlag = SyncSettings.updateDownloadDirs(flags, check ? imagesDirField.getString() : null,
                check ? videoDirField.getString() : null, check ? audioDirField.getString() : null,
                check ? otherDirField.getString() : null);
        if (doneFlag) {
            startActionNoArg(11);
        }
        return true;
    }

    /**
     * Stores the selected sync types and, if requested, the sync interval.
     */
    private static boolean saveSchedule(boolean check) {
        // The list shows only enabled categories in fixed order (contacts, events, four folder
        // types, messages), and selIndex counts just the shown ones. Example: only events and
        // messages enabled gives events from row 0 and messages from row 1.
        boolean[] chosenTypes = new boolean[7];
        int selIndex = 0;
        if (SyncSettings.isEnableSyncContacts()) {
            chosenTypes[0] = syncChoice.isSelected(0);
            selIndex++;
        } else {
            chosenTypes[0] = false;
        }
        if (SyncSettings.isEnableSyncEvents()) {
            chosenTypes[1] = syncChoice.isSelected(selIndex);
            selIndex++;
        } else {
            chosenTypes[1] = false;
        }
        if (SyncSettings.isEnableSyncFolders()) {
            chosenTypes[2] = syncChoice.isSelected(selIndex);
            selIndex++;
            chosenTypes[3] = syncChoice.isSelected(selIndex);
            selIndex++;
            chosenTypes[4] = syncChoice.isSelected(selIndex);
            selIndex++;
            chosenTypes[5] = syncChoice.isSelected(selIndex);
            selIndex++;
        } else {
            chosenTypes[2] = false;
            chosenTypes[3] = false;
            chosenTypes[4] = false;
            chosenTypes[5] = false;
        }
        if (SyncSettings.isEnableSyncMessages()) {
            chosenTypes[6] = syncChoice.isSelected(selIndex);
        } else {
            chosenTypes[6] = false;
        }
        boolean success;
        // Only the settings screen has an interval choice. The wizard path saves the types alone.
        if (check) {
            String period = scheduleChoice.getString(scheduleChoice.getSelectedIndex());
            success = SyncSettings.updateSyncTypes(chosenTypes, ResourceStrings.getIntervalDays(period));
        } else {
            success = SyncSettings.updateSyncEnabled(chosenTypes);
        }
        // In wizard mode nothing is stored here. After a save, the settings screen starts
        // StoreSettings and the "next" path starts the variant that asks to sync.
        if (SyncSettings.getUiMode() != 1 && success) {
            if (check) {
                startActionNoArg(11);
            } else {
                startActionNoArg(17);
            }
        }
        return success;
    }

    /**
     * Handles item commands.
     * @param command the command
     * @param item the designated item
     */
    public final void commandAction(Command command, Item item) {
        if (command == editCommand) {
            activeField = (TextField) item;
            newActionList();
            actionList.addCommand(okCommand);
            actionList.addCommand(helpCommand);
            actionList.openFolder(StringUtils.format(ResourceStrings.selectDownloadDirTitleText, activeField.getLabel()), 0, 12);
        }
        if (command == changeSyncModeCommand) {
            selectedDirectionItem = (StringItem) item;
            selectionForm = new Form(ResourceStrings.syncDirectionCommandText);
            selectionChoice = addChoiceGroup(selectionForm, ResourceStrings.syncDirectionLabelText, Choice.EXCLUSIVE, ResourceStrings.syncDirectionLabels, true);
            selectionForm.addCommand(okCommand);
            selectionForm.addCommand(SyncAgent.backCommand);
            selectionForm.setCommandListener(instance);
            String selectedItem = selectedDirectionItem.getText();
            boolean selectedFlag = SyncSettings.isCurrentDevice(selectedItem);
            // Row 0 stands for the current device direction.
            selectionChoice.setSelectedIndex(selectedFlag ? 0 : 1, true);
            display.setCurrent(selectionForm);
        }
    }

    /**
     * Creates a new file browser and resets it.
     */
    private void newActionList() {
        if (actionList != null) {
            actionList = null;
        }
        // Each browser is built new, so no selection or mode carries over.
        actionList = new FileBrowserCanvas(display, this, this);
        resetActionList();
    }

    /**
     * Clears the log screen and adds the log view command to the given list.
     */
    private static void clearLog(List list) {
        logForm.deleteAll();
        if (list != null) {
            list.addCommand(viewReportCommand);
        }
    }

    /**
     * Fills up and then shows the file browser with the given file items.
     */
    public final void showActionList(Vector fileInfos) {
        newActionList();
        // Download lists open in mode 2 without quota display; upload lists in mode 1 with quota.
        // A failure to report the finished session does not stop the list from opening.
        if (listActionCode == 8) {
            actionList.setFileInfos(fileInfos);
            try {
                SessionManager.sendSessionCompleted(null);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            actionList.openFolder(ResourceStrings.selectFilesTitleText, 2, Integer.MAX_VALUE);
            actionList.addExtraCommand(downloadCommand);
            actionList.addCommand(helpCommand);
            actionList.setQuotaMode(false);
            return;
        }
        actionList.setMediaFileInfos(fileInfos);
        actionList.addExtraCommand(uploadCommand);
        actionList.addExtraCommand(uploadAndDeleteCommand);
        actionList.addCommand(helpCommand);
        actionList.setQuotaMode(true);
        try {
            SessionManager.sendSessionCompleted(null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        actionList.openFolder(ResourceStrings.selectFilesTitleText, 1, Integer.MAX_VALUE);
    }

    /**
     * Returns to the main menu.
     */
    public final void returnToMain() {
        showMainMenu();
    }

    /**
     * Displays the action screen described by the given input state.
     */
    public final void showActionScreen(TextInputState info, boolean wait) {
        actionInfo = info;
        if (actionForm != null) {
            actionForm = null;
        }
        actionForm = new Form(info.getLabel(0));
        actionForm.append(info.getLabel(1));
        String checkLabel = info.getLabel(2);
        if (checkLabel != null) {
            actionFlagChoice = new ChoiceGroup(null, Choice.MULTIPLE);
            actionFlagChoice.append(checkLabel, null);
            actionFlagChoice.setSelectedFlags(new boolean[]{info.isStopDefault()});
            actionForm.append(actionFlagChoice);
        } else {
            actionFlagChoice = null;
        }

        actionField = null;
        if (actionInfo.getInputName() != null) {
            int format = actionInfo.getInputMode();
            // Entries are capped at 20 characters in the mode the state requests.
            actionField = new TextField("", "", 20, format);
            actionField.setConstraints(format);
            actionForm.append(actionField);
        }
        String yesLabel;
        if (StringUtils.isNotEmpty(yesLabel = info.getValue(0, 0))) {
            yesCommand = new Command(yesLabel, Command.OK, 10);
            actionForm.addCommand(yesCommand);
        }

        String noLabel;
        if (info.getRow(1) != null && StringUtils.isNotEmpty(noLabel = info.getValue(1, 0))) {
            int type;
            // A second row whose action is Exit becomes an EXIT command, any other a CANCEL
            // command.
            if (actionInfo.getValue(1, 2).trim().equals("Exit")) {
                type = Command.EXIT;
            } else {
                type = Command.CANCEL;
            }
            noCommand = new Command(noLabel, type, 10);
            actionForm.addCommand(noCommand);
        }
        actionForm.setCommandListener(this);
        display.setCurrent(actionForm);
        if (actionField != null) {
            display.setCurrentItem(actionField);
        }
        if (wait) {
            // Blocks the caller until a command on this screen notifies this object.
            ThreadUtil.waitOn(this, -1L);
        }
    }

    /**
     * Waits until a running operation has finished and then starts the given
     * command line.
     */
    public final void waitAndSyncNow(String arg) {
        // Waits in five-second steps while a run is active. Without a stored secret it goes on at
        // once.
        while (instance.busyFlag && StringUtils.isNotEmpty(SyncSettings.getSecret())) {
            ThreadUtil.sleep(5000L);
        }
        errorList.removeAllElements();
        if (SyncSettings.getSecret() == null) {
            // Without a secret, a Key line carries on into settings retrieval instead of stopping
            // early.
            returnToMainFlag = false;
        }
        startAction(0, arg);
    }

    /**
     * Opens the push connection, reads pending messages and registers the listener.
     */
    private void openPushConnection(String url) throws IOException {
        messageConnection = (MessageConnection) Connector.open(url);
        // Messages already waiting are read first, each receiver getting 1.5 seconds. After 10
        // receivers, or the first one that got nothing, the listener takes over.
        for (int i = 0; i < 10; i++) {
            try {
                MessageReceiver receiver = new MessageReceiver(this, messageConnection);
                new Thread(receiver).start();
                ThreadUtil.sleep(1500L);
                if (receiver.message == null) {
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        messageConnection.setMessageListener(this);
    }

    static SessionManager getAgentState(SyncAgent agent) {
        return agent.agentState;
    }
}
