/*
 * Loads localized UI texts once, when the class is first initialized, and exposes them as static
 * fields and lookup helpers. The static block reads the device locale, flags right-to-left
 * languages and fills the shared bundle table through loadBundle. Loading falls back from the full
 * locale to its two-letter language and then to English. The text fields are then resolved through
 * lookup, which returns the key itself when the bundle has no entry. Interval, image and color
 * helpers read tables and settings prepared by that block, and getIntervalLabels also needs
 * SyncSettings.syncTimeframes to be set before it returns anything.
 */
package com.evrozo.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * All members are static, so the first use of any of them runs the static block below; an
 * exception thrown there surfaces as ExceptionInInitializerError and leaves the class unusable.
 */
public final class ResourceStrings {

	/**
	 * Maps bundle keys to translated values. It is declared above the static block because static
	 * initializers run in textual order, and the lookup calls inside that block need the table to
	 * exist already.
	 */
	private static Hashtable bundle = new Hashtable();

	/**
	 * True only for the language codes he, ar and fa; for example "ar-SA" yields "ar" and sets it.
	 */
	static final boolean isRtlLocale;

	static {
		String locale = System.getProperty("microedition.locale");
		// A device with no locale, or one shorter than two characters, gets the "en-GB" the
		// fallback below would give it. The language is its first two characters, "en" from "en-GB".
		if (locale == null || locale.length() < 2) {
			locale = "en-GB";
		}
		String languageName = locale.substring(0, 2);
		isRtlLocale = StringUtils.isEqual(languageName, "he")
				|| StringUtils.isEqual(languageName, "ar")
				|| StringUtils.isEqual(languageName, "fa");

		// The full locale is recorded before any load, so it stays recorded when either the exact
		// or the two-letter bundle is found; only when both are missing is it replaced with en-GB
		// below.
		SyncSettings.setLanguage(locale);

		// Fallback chain, e.g. for "fr-CA": resource "/fr-CA", then "/fr", then "/en". For a
		// two-character locale such as "fr" the middle step is skipped because the length test
		// fails.
		boolean isLoaded = loadBundle(locale);
		if (!isLoaded && locale.length() > 2) {
			locale = languageName;
			isLoaded = loadBundle(locale);
		}
		// The outcome of the English load is not checked; if that resource is absent too, the
		// bundle stays empty and every lookup below returns its own key.
		if (!isLoaded) {
			// The recorded language becomes en-GB while the resource actually read is "/en".
			SyncSettings.setLanguage("en-GB");
			locale = "en";
			isLoaded = loadBundle(locale);
		}

		// Assigned here because their declarations further down carry no initializer; a declared
		// initializer would run after this block in textual order and replace these tables.
		intervalDaysByLabel = new Hashtable();
		intervalLabelsByDays = new Hashtable();

		// Keys are day counts as strings so they match the entries of SyncSettings.syncTimeframes
		// directly in getIntervalLabels.
		ResourceStrings.intervalLabelsByDays.put(new String("0"), lookup("manual"));
		ResourceStrings.intervalLabelsByDays.put(new String("1"), lookup("daily"));
		ResourceStrings.intervalLabelsByDays.put(new String("7"), lookup("weekly"));
		ResourceStrings.intervalLabelsByDays.put(new String("14"), lookup("bi-weekly"));
		ResourceStrings.intervalLabelsByDays.put(new String("28"), lookup("monthly"));

		// Reverse table keyed by the translated text, so getIntervalDays accepts only strings
		// produced by these same lookups. If two translations were equal, the later put would
		// replace the earlier day count.
		ResourceStrings.intervalDaysByLabel.put(lookup("manual"), new Integer(0));
		ResourceStrings.intervalDaysByLabel.put(lookup("daily"), new Integer(1));
		ResourceStrings.intervalDaysByLabel.put(lookup("weekly"), new Integer(7));
		ResourceStrings.intervalDaysByLabel.put(lookup("bi-weekly"), new Integer(14));
		ResourceStrings.intervalDaysByLabel.put(lookup("monthly"), new Integer(28));

		// Order follows the MIDP Display color constants, background 0, foreground 1, highlighted
		// background 2 and highlighted foreground 3, so getColor can index this array by those
		// ids. -1 is the fallback handed to StringUtils.parseInt and marks an entry getColor
		// skips.
		defaultColors = new int[] {
			lookupIntValue("colorBackground"),
			lookupIntValue("colorForeground"),
			lookupIntValue("colorHighlitedBackground"),
			lookupIntValue("colorHighlitedForeground"),
		};

		// The same four keys are also kept as unparsed text.
		colorBackgroundText = lookup("colorBackground");
		colorForegroundText = lookup("colorForeground");
		colorHighlitedBackgroundText = lookup("colorHighlitedBackground");
		colorHighlitedForegroundText = lookup("colorHighlitedForeground");

		aaVersionText = lookup("aaVersion");
		waitText = lookup("wait");
		aboutText = lookup("aboutText");
		applicationNameText = lookup("applicationName");

		// A key missing from the bundle is returned unchanged by lookup, so a missing translation
		// shows the key name, for example okCommand, on screen.
		okCommandText = lookup("okCommand");
		nextCommandText = lookup("nextCommand");
		cancelCommandText = lookup("cancelCommand");
		syncCommandText = lookup("syncCommand");
		viewReportCommandText = lookup("viewReportCommand");
		viewLogCommandText = lookup("viewLogCommand");
		settingsCommandText = lookup("settingsCommand");
		helpCommandText = lookup("helpCommand");
		tcAcceptCommandText = lookup("tcAcceptCommand");
		tcDeclineCommandText = lookup("tcDeclineCommand");
		aboutCommandText = lookup("aboutCommand");
		exitCommandText = lookup("exitCommand");
		openCommandText = lookup("openCommand");
		backCommandText = lookup("backCommand");
		lookup("upCommand");
		changeCommandText = lookup("changeCommand");
		syncDirectionCommandText = lookup("syncDirectionCommand");
		storageDirectionCommandText = lookup("storageDirectionCommand");
		accessPointCommandText = lookup("accessPointCommand");
		uploadCommandText = lookup("uploadCommand");
		uploadAndDeleteCommandText = lookup("uploadAndDeleteCommand");
		lookup("deleteCommand");
		downloadCommandText = lookup("downloadCommand");
		startCommandText = lookup("startCommand");
		stopCommandText = lookup("stopCommand");
		markAllCommandText = lookup("markAllCommand");
		unmarkAllCommandText = lookup("unmarkAllCommand");
		sortCommandText = lookup("sortCommand");
		galleryViewCommandText = lookup("galleryViewCommand");
		folderViewCommandText = lookup("folderViewCommand");
		markCommandText = lookup("markCommand");
		unmarkCommandText = lookup("unmarkCommand");
		lookup("viewCommand");
		detailsCommandText = lookup("detailsCommand");
		changeSyncModeCommandText = lookup("changeSyncModeCommand");
		continueCommandText = lookup("continueCommand");

		aboutTitleText = lookup("aboutTitle");
		helpTitleText = lookup("helpTitle");
		tcTitleText = lookup("tcTitle");
		settingsTitleText = lookup("settingsTitle");
		wizardTitleText = lookup("wizardTitle");
		advancedSettingsTitleText = lookup("advancedSettingsTitle");
		confirmationTitleText = lookup("confirmationTitle");
		errorTitleText = lookup("errorTitle");
		selectDownloadDirTitleText = lookup("selectDownloadDirTitle");
		selectFilesTitleText = lookup("selectFilesTitle");
		sortTitleText = lookup("sortTitle");
		detailsTitleText = lookup("detailsTitle");

		userIdLabelText = lookup("userIdLabel");
		passwordLabelText = lookup("passwordLabel");
		saveLocalPasswordLabelText = lookup("saveLocalPasswordLabel");
		lookup("infoTitle");
		securityInformationTitleText = lookup("securityInformationTitle");
		securityInformationText = lookup("securityInformation");
		welcomeMessageText = lookup("welcomeMessage");
		confirmationExitText = lookup("confirmationExit");

		queueNotEmptyText = lookup("queueNotEmpty");

		syncPimDataLabelText = lookup("syncPimDataLabel");
		backupPimDataLabelText = lookup("backupPimDataLabel");
		syncTimeframeDataLabelText = lookup("syncTimeframeDataLabel");
		syncDirectionLabelText = lookup("syncDirectionLabel");
		syncMemoryLabelText = lookup("syncMemoryLabel");
		serverUrlLabelText = lookup("serverUrlLabel");
		downloadDirectoriesLabelText = lookup("downloadDirectoriesLabel");
		cannotOpenEventsText = lookup("cannotOpenEvents");
		cannotOpenTodoText = lookup("cannotOpenTodo");

		contactsLabelText = lookup("contactsLabel");
		eventsLabelText = lookup("eventsLabel");
		imagesLabelText = lookup("imagesLabel");
		videoLabelText = lookup("videoLabel");
		audioLabelText = lookup("audioLabel");
		// Seven entries in fixed order: contacts, events, images, video, audio, other, messages;
		// an index into this array selects the category at that position.
		categoryLabels = new String[] {
			lookup("contactsLabel"),
			lookup("eventsLabel"),
			lookup("imagesLabel"),
			lookup("videoLabel"),
			lookup("audioLabel"),
			lookup("otherLabel"),
			lookup("messagesLabel"),
		};

		// Left null so getIntervalLabels builds it lazily once SyncSettings.syncTimeframes is known.
		intervalLabels = null;

		String[] hourlyLabels = new String[1];
		hourlyLabels[0] = lookup("syncCalenderHourly");

		// Index 0 holds the bidirectional text and index 1 the backup-only text;
		// getSyncDirectionLabel chooses between the same two texts by a boolean instead.
		syncDirectionLabels = new String[] {
			lookup("biDirectional"),
			lookup("backupOnly"),
		};
		biDirectionalText = lookup("biDirectional");
		backupOnlyText = lookup("backupOnly");

		savePasswordLabels = new String[] {
			lookup("savePasswordLabel"),
		};
		otherLabelText = lookup("otherLabel");
		lastSyncTickerText = lookup("lastSyncTicker");
		lastSyncTickerNeverText = lookup("lastSyncTickerNever");
		phoneMemoryLabelText = lookup("phoneMemoryLabel");
		phoneMemoryShortLabelText = lookup("phoneMemoryShortLabel");
		memoryCardLabelText = lookup("memoryCardLabel");
		memoryCardShortLabelText = lookup("memoryCardShortLabel");
		// Built from the two texts assigned just above, so it must stay after them. The qualified
		// names are needed because reading a static field by simple name before its declaration is
		// a compile-time forward-reference error. Index 0 is phone memory, 1 the memory card.
		memoryLocationLabels = new String[] {
			ResourceStrings.phoneMemoryLabelText,
			ResourceStrings.memoryCardLabelText,
		};
		fileNameLabelText = lookup("fileNameLabel");
		fileSizeLabelText = lookup("fileSizeLabel");
		fileDateLabelText = lookup("fileDateLabel");
		fileFormatLabelText = lookup("fileFormatLabel");
		fileMemoryLabelText = lookup("fileMemoryLabel");
		lookup("fileLocationLabel");

		syncItemText = lookup("syncItem");
		syncCalendarItemText = lookup("syncCalendarItem");
		uploadItemText = lookup("uploadItem");
		downloadItemText = lookup("downloadItem");
		backupItemText = lookup("backupItem");
		restoreItemText = lookup("restoreItem");
		wizardSyncDataText = lookup("wizardSyncData");
		wizardCancelAlertText = lookup("wizardCancelAlert");
		syncCompletedText = lookup("syncCompleted");
		syncCompletedAdditionText = lookup("syncCompletedAddition");
		syncCalendarCompletedText = lookup("syncCalendarCompleted");
		backupCompletedText = lookup("backupCompleted");
		restoreCompletedText = lookup("restoreCompleted");
		wipeoutCompletedText = lookup("wipeoutCompleted");
		downloadCompletedText = lookup("downloadCompleted");
		uploadCompletedText = lookup("uploadCompleted");
		lookup("noChanges");
		operationInProgressText = lookup("operationInProgress");
		userTerminatedText = lookup("userTerminated");
		lookup("cancellingOperation");
		contactsNotFoundTitleText = lookup("contactsNotFoundTitle");
		contactsNotFoundText = lookup("contactsNotFound");
		// Index 0 is the restore choice, index 1 the delete choice.
		contactsNotFoundOptions = new String[] {
			lookup("contactsNotFoundRestore"),
			lookup("contactsNotFoundDelete")
		};
		contactsNotFoundDeleteConfirmationText = lookup("contactsNotFoundDeleteConfirmation");
		syncCategoriesEmptyText = lookup("syncCategoriesEmpty");
		lookup("eventsNotFound");
		lookup("todoNotFound");

		uploadFileText = lookup("uploadFile");
		uploadFilesText = lookup("uploadFiles");
		downloadFileText = lookup("downloadFile");
		downloadFilesText = lookup("downloadFiles");
		uploadAndDeleteFileText = lookup("uploadAndDeleteFile");
		uploadAndDeleteFilesText = lookup("uploadAndDeleteFiles");
		lookup("deleteFile");
		lookup("deleteFiles");
		noFilesSelectedText = lookup("noFilesSelected");
		noFilesFoundText = lookup("noFilesFound");
		fileAlreadyExistsText = lookup("fileAlreadyExists");

		waitingForPrivateKeyText = lookup("waitingForPrivateKey");
		connectingToServerText = lookup("connectingToServer");
		sendingDataText = lookup("sendingData");
		receivingDataText = lookup("receivingData");

		downloadingFilesText = lookup("downloadingFiles");
		uploadingFilesText = lookup("uploadingFiles");
		downloadingFileText = lookup("downloadingFile");
		uploadingFileText = lookup("uploadingFile");
		parsingText = lookup("parsing");
		waitingForServerText = lookup("waitingForServer");

		notEnoughMemoryToDownloadText = lookup("notEnoughMemoryToDownload");
		notEnoughMemoryToUploadText = lookup("notEnoughMemoryToUpload");
		notEnoughMemoryToTrafficQuotaText = lookup("notEnoughMemoryToTrafficQuota");
		notEnoughMemoryToTrafficQuotaAcceptText = lookup("notEnoughMemoryToTrafficQuotaAccept");
		fileIsTooLargeText = lookup("fileIsTooLarge");
		readingPhotoText = lookup("readingPhoto");
		encodingPhotoText = lookup("encodingPhoto");
		lookup("filesDownloaded");
		lookup("filesUploaded");
		deviceChangesText = lookup("deviceChanges");
		serverChangesText = lookup("serverChanges");
		deletedCounts = new String[] {
			lookup("filesDeleted"),
			lookup("contactsDeleted"),
			lookup("eventsDeleted"),
			lookup("todosDeleted"),
		};
		String[] notSentCounts = new String[] {
			lookup("filesNotSent"),
			lookup("contactsNotSent"),
			lookup("eventsNotSent"),
			lookup("todosNotSent"),
		};
		moreResultsAvailableText = lookup("moreResultsAvailable");

		lookup("failedToAuthenticate");
		failedToRegListenerText = lookup("failedToRegListener");
		failedToInvokeUrlText = lookup("failedToInvokeUrl");
		failedToLoadSettingsText = lookup("failedToLoadSettings");
		failedToStoreSettingsText = lookup("failedToStoreSettings");
		failedToStoreConfigText = lookup("failedToStoreConfig");
		failedToOpenDirectoryText = lookup("failedToOpenDirectory");
		failedToLoadDirectoryText = lookup("failedToLoadDirectory");
		failedToReturnFromDirectoryText = lookup("failedToReturnFromDirectory");
		failedToUploadFileText = lookup("failedToUploadFile");
		failedToDownloadFileText = lookup("failedToDownloadFile");
		failedToDownloadFileListText = lookup("failedToDownloadFileList");
		failedToListFilesText = lookup("failedToListFiles");
		lookup("failedToSetField");
		failedToGetKeyText = lookup("failedToGetKey");
		endSessionText = lookup("endSession");
		failedToValidateSignatureText = lookup("failedToValidateSignature");
		failedToDeleteOptions = new String[] {
			lookup("failedToDeleteFile"),
			lookup("failedToDeleteContact"),
			lookup("failedToDeleteEvent"),
			lookup("failedToDeleteTodo")
		};
		failedToDeleteDirectoryText = lookup("failedToDeleteDirectory");
		failedToRetrieveMessageText = lookup("failedToRetrieveMessage");
		failedToReadVDataText = lookup("failedToReadVData");
		failedToExportVCardText = lookup("failedToExportVCard");
		lookup("failedToExportVCardWOPhoto");
		lookup("failedToSerializeXml");
		failedToParseXmlText = lookup("failedToParseXml");
		failedToParseText = lookup("failedToParse");
		failedToProcessText = lookup("failedToProcess");
		unexpectedCommandText = lookup("unexpectedCommand");
		lookup("unexpectedContentType");
		lookup("invalidBase64Encoded");
		lookup("illegalCharInBase64Encoded");
		invalidQuotedPrintableEncodedText = lookup("invalidQuotedPrintableEncoded");
		fileNameNotProvidedText = lookup("fileNameNotProvided");
		invalidVCardText = lookup("invalidVCard");
		invalidVEventText = lookup("invalidVEvent");
		invalidVToDoText = lookup("invalidVToDo");
		errorsExistSeeLogText = lookup("errorsExistSeeLog");
		errorMessageText = lookup("errorMessage");
		autoStartByConnectionText = lookup("autoStartByConnection");
		notEnoughMemoryToSavePhotoText = lookup("notEnoughMemoryToSavePhoto");
		notAuthToAccessFileSystemText = lookup("notAuthToAccessFileSystem");
		notAuthToAccessDirectoryText = lookup("notAuthToAccessDirectory");
		notAuthToDeleteOptions = new String[] {
			lookup("notAuthToDeleteFile"),
			lookup("notAuthToDeleteContact"),
			lookup("notAuthToDeleteEvent"),
			lookup("notAuthToDeleteTodo")
		};
		sortByNameText = lookup("sortByName");
		sortByDateText = lookup("sortByDate");
		sortByFormatText = lookup("sortByFormat");
		sortBySizeText = lookup("sortBySize");
		selectedItemsText = lookup("selectedItems");
		lookup("failedToOpenHttpConnection");
		failedToSendHttpRequestText = lookup("failedToSendHttpRequest");
		notAuthToSendHttpRequestText = lookup("notAuthToSendHttpRequest");
		errorSendingHttpRequestText = lookup("errorSendingHttpRequest");
		failedToReceiveHttpResponseText = lookup("failedToReceiveHttpResponse");
		notAuthToReceiveHttpResponseText = lookup("notAuthToReceiveHttpResponse");
		failedToConnectText = lookup("failedToConnect");
		connectionClosedText = lookup("connectionClosed");
		serverErrorText = lookup("serverError");
		failedToGetResponseMessageText = lookup("failedToGetResponseMessage");
		failedToGetResponseHeaderText = lookup("failedToGetResponseHeader");
		failedToGetUkeyText = lookup("failedToGetUkey");
		failedToSendSettingsText = lookup("failesToSendSettings");
		unexpectedErrorText = lookup("unexpectedError");
		syncNowPromptText = lookup("syncNowPrompt");
		missingParameterText = lookup("invalidParameter");
		invalidServerSmsAccountText = lookup("invlaidServerSMSAccount");
		// List-based arrays keep the same indices but leave slot 0 null, as there is no file list;
		// passing the files index to any of them yields null rather than a message.
		readListFailures = new String[] {
			null,
			lookup("failedToReadContactList"),
			lookup("failedToReadEventList"),
			lookup("failedToReadTodoList"),
		};
		notAuthToReadLists = new String[] {
			null,
			lookup("notAuthToReadContactList"),
			lookup("notAuthToReadEventList"),
			lookup("notAuthToReadTodoList"),
		};
		notAuthToGetLists = new String[] {
			null,
			lookup("notAuthToGetContactLists"),
			lookup("notAuthToGetEventLists"),
			lookup("notAuthToGetTodoLists"),
		};
		noListsAvailable = new String[] {
			null,
			lookup("noContactListsAvailable"),
			lookup("noEventListsAvailable"),
			lookup("noTodoListsAvailable"),
		};
		notAuthToOpenLists = new String[] {
			null,
			lookup("notAuthToOpenContactList"),
			lookup("notAuthToOpenEventList"),
			lookup("notAuthToOpenTodoList"),
		};
		failedToOpenLists = new String[] {
			null,
			lookup("failedToOpenContactList"),
			lookup("failedToOpenEventList"),
			lookup("failedToOpenTodoList"),
		};
		failedToMapItems = new String[] {
			lookup("failedToMapFiles"),
			lookup("failedToMapContacts"),
			lookup("failedToMapEvents"),
			lookup("failedToMapTodos"),
		};
		notFoundItems = new String[] {
			lookup("fileNotFound"),
			lookup("contactNotFound"),
			lookup("eventNotFound"),
			lookup("todoNotFound"),
		};
		openingLists = new String[] {
			null,
			lookup("openingContactList"),
			lookup("openingEventList"),
			lookup("openingTodoList"),
		};
		readingItems = new String[] {
			null,
			lookup("readingContacts"),
			lookup("readingEvents"),
			lookup("readingTodos"),
		};
		failedToAddItems = new String[] {
			null,
			lookup("failedToAddContact"),
			lookup("failedToAddEvent"),
			lookup("failedToAddTodo"),
		};
		String[] itemsCreated = new String[] {
			null,
			lookup("contactsBackedUp"),
			lookup("eventsBackedUp"),
			lookup("todosBackedUp"),
		};
		itemsAdded = new String[] {
			lookup("filesAdded"),
			lookup("contactsAdded"),
			lookup("eventsAdded"),
			lookup("todosAdded"),
		};
		itemsUpdated = new String[] {
			lookup("filesUpdated"),
			lookup("contactsUpdated"),
			lookup("eventsUpdated"),
			lookup("todosUpdated"),
		};
		itemsSummary = new String[] {
			lookup("filesSummary"),
			lookup("contactsSummary"),
			lookup("eventsSummary"),
			lookup("todosSummary"),
		};
		failedToSyncItems = new String[] {
			null,
			lookup("failedToSyncContacts"),
			lookup("failedToSyncEvents"),
			lookup("failedToSyncTodos"),
		};
		// Seven PIM error texts in this fixed order, read by position.
		pimErrorTexts = new String[] {
			lookup("pimFeatureNotSupported"),
			lookup("pimGeneralError"),
			lookup("pimListClosed"),
			lookup("pimListNotAccessible"),
			lookup("pimMaxCategoriesExceeded"),
			lookup("pimUnsupportedVersion"),
			lookup("pimUpdateError"),
		};
		// Five header entries for getHeader, indices 0 to 4; tcTexts below has only index 0.
		headerTexts = new String[] {
			lookup("h0"),
			lookup("h1"),
			lookup("h2"),
			lookup("h3"),
			lookup("h4"),
		};
		tcTexts = new String[] {
			lookup("tc0"),
		};
	}

	/**
	 * These blank finals are assigned only inside the static block above; the compiler requires
	 * each to be definitely assigned there, so removing a lookup line without removing its field
	 * fails to compile.
	 */
	final static String colorBackgroundText;
	final static String colorForegroundText;
	final static String colorHighlitedBackgroundText;
	final static String colorHighlitedForegroundText;

	final static String aaVersionText;
	final static String waitText;
	final static String aboutText;
	final static String applicationNameText;

	final static String okCommandText;
	final static String nextCommandText;
	final static String cancelCommandText;
	final static String syncCommandText;
	final static String viewReportCommandText;
	final static String viewLogCommandText;
	final static String settingsCommandText;
	final static String helpCommandText;
	final static String tcAcceptCommandText;
	final static String tcDeclineCommandText;
	final static String aboutCommandText;
	final static String exitCommandText;
	final static String openCommandText;
	final static String backCommandText;
	final static String changeCommandText;
	final static String syncDirectionCommandText;
	final static String storageDirectionCommandText;
	final static String accessPointCommandText;
	final static String uploadCommandText;
	final static String uploadAndDeleteCommandText;
	final static String downloadCommandText;
	final static String startCommandText;
	final static String stopCommandText;
	final static String markAllCommandText;
	final static String unmarkAllCommandText;
	final static String sortCommandText;
	final static String galleryViewCommandText;
	final static String folderViewCommandText;
	final static String markCommandText;
	final static String unmarkCommandText;
	final static String detailsCommandText;
	final static String changeSyncModeCommandText;
	final static String continueCommandText;

	final static String aboutTitleText;
	final static String helpTitleText;
	final static String tcTitleText;
	final static String settingsTitleText;
	final static String wizardTitleText;
	final static String advancedSettingsTitleText;
	final static String confirmationTitleText;
	final static String errorTitleText;
	final static String selectDownloadDirTitleText;
	final static String selectFilesTitleText;
	final static String sortTitleText;
	final static String detailsTitleText;

	final static String userIdLabelText;
	final static String passwordLabelText;
	final static String saveLocalPasswordLabelText;
	final static String securityInformationTitleText;
	final static String securityInformationText;
	final static String welcomeMessageText;
	final static String confirmationExitText;

	final static String queueNotEmptyText;

	final static String syncPimDataLabelText;
	final static String backupPimDataLabelText;
	final static String syncTimeframeDataLabelText;
	final static String syncDirectionLabelText;
	final static String syncMemoryLabelText;
	final static String serverUrlLabelText;
	final static String downloadDirectoriesLabelText;
	final static String cannotOpenEventsText;
	final static String cannotOpenTodoText;

	private static String contactsLabelText;
	private static String eventsLabelText;
	final static String imagesLabelText;
	final static String videoLabelText;
	final static String audioLabelText;
	final static String categoryLabels[];
	/**
	 * Stays null until getIntervalLabels first finds SyncSettings.syncTimeframes set; not final so
	 * that method can cache the array it builds.
	 */
	private static String intervalLabels[];
	/**
	 * Translated interval label to Integer day count, read by getIntervalDays.
	 */
	private static Hashtable intervalDaysByLabel;
	/**
	 * Day count as a String, e.g. "7", to translated label, read by getIntervalLabels.
	 */
	private static Hashtable intervalLabelsByDays;

	final static String syncDirectionLabels[];
	final static String biDirectionalText;
	/**
	 * Read only by getSyncDirectionLabel, for the backup-only case.
	 */
	private static String backupOnlyText;

	final static String savePasswordLabels[];
	final static String otherLabelText;
	final static String lastSyncTickerText;
	final static String lastSyncTickerNeverText;
	private static String phoneMemoryLabelText;
	final static String phoneMemoryShortLabelText;
	private static String memoryCardLabelText;
	final static String memoryCardShortLabelText;
	final static String memoryLocationLabels[];
	final static String fileNameLabelText;
	final static String fileSizeLabelText;
	final static String fileDateLabelText;
	final static String fileFormatLabelText;
	final static String fileMemoryLabelText;

	final static String syncItemText;
	final static String syncCalendarItemText;
	final static String uploadItemText;
	final static String downloadItemText;
	final static String backupItemText;
	final static String restoreItemText;
	final static String wizardSyncDataText;
	final static String wizardCancelAlertText;
	final static String syncCompletedText;
	final static String syncCompletedAdditionText;
	final static String syncCalendarCompletedText;
	final static String backupCompletedText;
	final static String restoreCompletedText;
	final static String wipeoutCompletedText;
	final static String downloadCompletedText;
	final static String uploadCompletedText;
	final static String operationInProgressText;
	final static String userTerminatedText;
	final static String contactsNotFoundTitleText;
	final static String contactsNotFoundText;
	final static String contactsNotFoundOptions[];
	final static String contactsNotFoundDeleteConfirmationText;
	final static String syncCategoriesEmptyText;

	final static String uploadFileText;
	final static String uploadFilesText;
	final static String downloadFileText;
	final static String downloadFilesText;
	final static String uploadAndDeleteFileText;
	final static String uploadAndDeleteFilesText;
	final static String noFilesSelectedText;
	final static String noFilesFoundText;
	final static String fileAlreadyExistsText;

	final static String waitingForPrivateKeyText;
	final static String connectingToServerText;
	final static String sendingDataText;
	final static String receivingDataText;

	final static String downloadingFilesText;
	final static String uploadingFilesText;
	final static String downloadingFileText;
	final static String uploadingFileText;
	final static String parsingText;
	final static String waitingForServerText;

	final static String notEnoughMemoryToDownloadText;
	final static String notEnoughMemoryToUploadText;
	final static String notEnoughMemoryToTrafficQuotaText;
	final static String notEnoughMemoryToTrafficQuotaAcceptText;
	final static String fileIsTooLargeText;
	final static String readingPhotoText;
	final static String encodingPhotoText;
	final static String deviceChangesText;
	final static String serverChangesText;
	final static String deletedCounts[];
	final static String moreResultsAvailableText;

	final static String failedToRegListenerText;
	final static String failedToInvokeUrlText;
	final static String failedToLoadSettingsText;
	final static String failedToStoreSettingsText;
	final static String failedToStoreConfigText;
	final static String failedToOpenDirectoryText;
	final static String failedToLoadDirectoryText;
	final static String failedToReturnFromDirectoryText;
	final static String failedToUploadFileText;
	final static String failedToDownloadFileText;
	final static String failedToDownloadFileListText;
	final static String failedToListFilesText;
	final static String failedToGetKeyText;
	final static String endSessionText;
	final static String failedToValidateSignatureText;
	final static String failedToDeleteOptions[];
	final static String failedToDeleteDirectoryText;
	final static String failedToRetrieveMessageText;
	final static String failedToReadVDataText;
	final static String failedToExportVCardText;
	final static String failedToParseXmlText;
	final static String failedToParseText;
	final static String failedToProcessText;
	final static String unexpectedCommandText;
	final static String invalidQuotedPrintableEncodedText;
	final static String fileNameNotProvidedText;
	final static String invalidVCardText;
	final static String invalidVEventText;
	final static String invalidVToDoText;
	final static String errorsExistSeeLogText;
	final static String errorMessageText;
	final static String autoStartByConnectionText;
	final static String notEnoughMemoryToSavePhotoText;
	final static String notAuthToAccessFileSystemText;
	final static String notAuthToAccessDirectoryText;
	final static String notAuthToDeleteOptions[];
	final static String sortByNameText;
	final static String sortByDateText;
	final static String sortByFormatText;
	final static String sortBySizeText;
	final static String selectedItemsText;
	final static String failedToSendHttpRequestText;
	final static String notAuthToSendHttpRequestText;
	final static String errorSendingHttpRequestText;
	final static String failedToReceiveHttpResponseText;
	final static String notAuthToReceiveHttpResponseText;
	final static String failedToConnectText;
	final static String connectionClosedText;
	final static String serverErrorText;
	final static String failedToGetResponseMessageText;
	final static String failedToGetResponseHeaderText;
	final static String failedToGetUkeyText;
	final static String failedToSendSettingsText;
	final static String unexpectedErrorText;
	final static String syncNowPromptText;
	final static String missingParameterText;
	final static String invalidServerSmsAccountText;
	final static String readListFailures[];
	final static String notAuthToReadLists[];
	final static String notAuthToGetLists[];
	final static String noListsAvailable[];
	final static String notAuthToOpenLists[];
	final static String failedToOpenLists[];
	final static String failedToMapItems[];
	final static String notFoundItems[];
	final static String openingLists[];
	final static String readingItems[];
	final static String failedToAddItems[];
	final static String itemsAdded[];
	final static String itemsUpdated[];
	final static String itemsSummary[];
	final static String failedToSyncItems[];
	final static String pimErrorTexts[];
	/**
	 * Read only through getHeader and getTcText, which format the chosen entry before returning
	 * it.
	 */
	private static String headerTexts[];
	private static String tcTexts[];

	/**
	 * Has no initializer, so it is null until setImageSize runs; loadImage appends it to every
	 * image path.
	 */
	private static String imageSize;

	/**
	 * Empties the bundle only; the static text fields already hold their strings and keep them.
	 * Later lookup calls, such as those in getSyncDirectionLabel and lookupIntValue, then return
	 * their argument unchanged.
	 */
	public static void clearStrings() {
		bundle.clear();
	}

	/**
	 * The stored translated text is itself passed to lookup, so the result is that text unchanged
	 * unless it happens to equal a bundle key; after clearStrings it is always the stored text.
	 */
	protected static String getSyncDirectionLabel(boolean isRevSyncDirection) {
		return lookup(isRevSyncDirection ? biDirectionalText : backupOnlyText);
	}

	/**
	 * Consumes characters up to and including the next newline, or to end of input; the caller's
	 * next read then starts on the following line or returns -1.
	 */
	private static void skipLine(final Reader reader) throws IOException {
		for (int c; (c = reader.read()) >= 0 && c != '\n';) {
		}
	}

	/*
	 * Reads "key=value" lines; '#' starts a comment, '|' stands for a line
	 * break inside a value and keys already present are not overwritten.
	 */
	private static boolean loadBundle(String locale) {
		// Turns true once a resource is found and read to the end, or earlier when a comment or
		// end of input is met; an IOException leaves whatever value it had.
		boolean result = false;
		try {
			// The resource name is "/" plus the locale, e.g. "/en-GB", with no extension. An
			// instance is built because getClass needs an object and the constructor is private to
			// this class.
			InputStream stream = (new ResourceStrings()).getClass().getResourceAsStream(StringUtils.concat("/", locale));
			// A missing resource reports false so the static block moves on to the next fallback.
			if (stream == null) {
				return false;
			}
			try {
				// Decodes the file as UTF-8, so translations may hold any characters that encoding
				// covers.
				final Reader reader = new InputStreamReader(stream, "UTF-8");
				try {
					// Collects the key, then the value, of the current line; it is emptied after
					// '=' and after each line.
					final StringBuffer buf = StringUtils.obtainBuffer();

					int c;

					// One outer pass per line; c holds the line's first character on entry, and
					// the loop stops when a read returns -1.
					for (c = reader.read(); c >= 0; c = reader.read()) {
						String key = null;
						// Consumes one line character by character: continue reads on, while
						// breaking out of the switch stores a pending key/value pair and leaves
						// the line.
						parseLine: for (; true;) {
							switch (c) {
							// End of input inside a line: the pending pair is stored and the outer
							// loop's next read also returns -1, ending the parse, so a last line
							// without a newline is still kept.
							case -1: {
								result = true;
								break;
							}
							// NUL and carriage return are dropped, so files with CRLF line ends
							// give the same values as files with LF only.
							case 0:
							case '\r': {
								c = reader.read();
								continue;
							}
							case '\n': {
								break;
							}
							// A '#' anywhere ends the line: at the start the line is a comment,
							// after a key it cuts the value, e.g. "a=b#c" stores "b" for "a".
							case '#': {
								skipLine(reader);
								result = true;
								break;
							}
							// Everything before '=' becomes the key, untrimmed, so "a = b" stores
							// key "a " with value " b".
							case '=': {
								key = buf.toString();
								buf.setLength(0);
								// Breaking out to the labeled loop skips the store below, so the
								// entry met first, in this file or an earlier one, wins.
								if (bundle.containsKey(key)) {
									skipLine(reader);
									break parseLine;
								}
								c = reader.read();
								continue;
							}
							// Turned into a newline and appended by falling through to default,
							// e.g. "x=one|two" stores one, a newline, then two.
							case '|': {
								c = '\n';
							}
							default: {
								buf.append((char) c);
								c = reader.read();
								continue;
							}
							}
							// A line with no '=' leaves key null, so its text is dropped.
							if (key != null) {
								final String value = buf.toString();
								bundle.put(key, value);
							}
							break;
						}
						// Clears leftovers, including the text of a line that had no '=' or was
						// cut short, before the next line starts.
						buf.setLength(0);
					}
					// Hands the buffer back to StringUtils, from which obtainBuffer supplied it.
					StringUtils.releaseBuffer(buf);
				}
				finally {
					// The reader is closed before the stream it wraps; the nested finally blocks
					// close each even when parsing throws.
					reader.close();
				}
			}
			finally {
				stream.close();
			}
			// Reached only after a complete read, so any resource found and parsed counts as
			// loaded, even an empty one, which stops further fallbacks.
			result = true;
		}
		catch (IOException e) {
		}
		// An IOException is swallowed, so the returned value is whatever result held when it was
		// thrown, and entries stored before it stay in the bundle.
		return result;
	}

	/**
	 * The labels are cached on the first non-null result. The method returns null while
	 * SyncSettings.syncTimeframes is unset. A timeframe with no entry among 0, 1, 7, 14 or 28 gives a
	 * null label.
	 */
	public static String[] getIntervalLabels() {
		// Returns the cached array even if SyncSettings.syncTimeframes changed after it was built.
		if (intervalLabels != null) {
			return intervalLabels;
		}
		String[] timeframes;
		// Returns null without caching, so a later call retries once the timeframes are set.
		if ((timeframes = SyncSettings.syncTimeframes) == null) {
			return null;
		}
		intervalLabels = new String[timeframes.length];
		for (int i = 0; i < timeframes.length; i++) {
			String timeframe = timeframes[i];
			// Matching is by string content, since Hashtable compares keys with equals; e.g.
			// timeframes {"0","7","28"} give the manual, weekly and monthly texts.
			intervalLabels[i] = (String)intervalLabelsByDays.get(timeframe);
		}
		return intervalLabels;
	}

	/**
	 * Reverses getIntervalLabels: the label must be one of the five translated interval texts; any
	 * other string gets null from the table and intValue() then throws NullPointerException.
	 */
	public static int getIntervalDays(String label) {
		return ((Integer)intervalDaysByLabel.get(label)).intValue();
	}

	/**
	 * Picks the first timeframe whose day count is at least interval, else the last one. With
	 * timeframes {"0","1","7","14","28"}, interval 10 gives index 3 and interval 40 gives 4.
	 */
	public static int findIntervalIndex(int interval) {
		// Requires syncTimeframes to be set and numeric: null throws NullPointerException, and a
		// non-numeric entry throws NumberFormatException when reached.
		String[] timeframes = SyncSettings.syncTimeframes;
		for (int i = 0; i < timeframes.length; i++) {
			if (Integer.parseInt(timeframes[i]) >= interval) {
				return i;
			}
		}
		// An empty timeframes array returns -1.
		return timeframes.length - 1;
	}

	/**
	 * A missing key returns the key string itself, e.g. lookup("manual") gives "manual" when the
	 * bundle has no such entry.
	 */
	private static String lookup(String keyText) {
		Object value;
		return (value = bundle.get(keyText)) != null ? (String)value : keyText;
	}

	/**
	 * The header text is passed through StringUtils.format with an empty argument.
	 */
	protected static String getHeader(int index) {
		// Indices 0 to 4 are valid; any other index throws ArrayIndexOutOfBoundsException.
		return StringUtils.format(headerTexts[index], "");
	}

	/**
	 * Only index 0 exists in tcTexts; the text goes through the same formatting as in getHeader.
	 */
	protected static String getTcText(int index) {
		return StringUtils.format(tcTexts[index], "");
	}

	/**
	 * No initializer here, so the four values assigned in the static block survive; a declared
	 * initializer would run later in textual order and overwrite them.
	 */
	private static int[] defaultColors;

	/**
	 * Parses the bundle text for key, passing -1 as the fallback value to StringUtils.parseInt;
	 * when the key is missing, the key name itself is what gets parsed.
	 */
	private static final int lookupIntValue(String key) {
		return StringUtils.parseInt(lookup(key), -1);
	}

	/**
	 * Private so no outside code creates instances; loadBundle builds one only to reach getClass
	 * for resource loading.
	 */
	private ResourceStrings() {
	}

	/**
	 * Stores the size suffix used by loadImage; null or empty falls back to "16".
	 */
	protected final static void setImageSize(String imageSize) {
		ResourceStrings.imageSize = imageSize;
		// The parameter is tested for null first, so length is called on the field only when it
		// holds a non-null value.
		if ((imageSize == null) || (ResourceStrings.imageSize.length() == 0)) {
			ResourceStrings.imageSize = "16";
		}
	}

	/**
	 * Builds "/" + fileName + imageSize + ".png", e.g. loadImage("sync") after setImageSize("24")
	 * loads "/sync24.png". Before any setImageSize call, StringBuffer appends the text "null" in
	 * place of the size.
	 */
	protected final static Image loadImage(String fileName) {
		return StringUtils.loadImage(new StringBuffer("/").append(fileName).append(imageSize).append(
				".png").toString());
	}

	/**
	 * Returns the bundle default for resourceId unless the device color schema is chosen or that
	 * default is -1; in those cases the Display color is used.
	 */
	protected final static int getColor(Display display, int resourceId) {
		// Because of the && order, defaultColors is indexed only when the device schema is off,
		// and then resourceId must be 0 to 3; the MIDP border ids 4 and 5 would throw
		// ArrayIndexOutOfBoundsException.
		return !SyncSettings.isDeviceColorSchema() && (defaultColors[resourceId] != -1) ? defaultColors[resourceId]
				: display.getColor(resourceId);
	}
}
