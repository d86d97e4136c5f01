/*
 * Lists device files, folders and category entries, or a supplied list of remote file records, and
 * lets the user mark files for a transfer within size, quota and free-space limits, with
 * thumbnails, a details form and a media preview form. openFolder, Back and the view toggles call
 * navigateTo, which stores pendingTarget, shows the canvas and passes this Runnable to
 * ThreadUtil.start; run then rebuilds entries through addEntry or scanPath and scanDirectory,
 * sorts them and binds the commands of the highlighted row. paint draws the rows from entries,
 * scrollOffset and selectedIndex, and then adjusts the Mark all, Unmark all and Sort commands to
 * fit the rows on screen. Marking passes through setEntrySelected and checkQuota into
 * selectedEntries, which getSelectedInfos and getSelectedSizeKb read. navigateTo waits while the
 * loading flag is set, and the quota confirmation uses lock to hand the answer from commandAction
 * to the waiting thread.
 */
package com.evrozo.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.amms.GlobalManager;
import javax.microedition.amms.MediaProcessor;
import javax.microedition.amms.control.imageeffect.ImageTransformControl;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Runnable is the loading pass started by navigateTo, CommandListener serves the canvas, the sort
 * list and both forms, and PlayerListener swaps Start and Stop on the player form.
 */
public final class FileBrowserCanvas extends Canvas implements Runnable, CommandListener, PlayerListener {

    private Font titleFont;
    private Font detailFont;
    private int titleFontHeight;
    private int detailFontHeight;
    /**
     * A strip of square tiles, each iconHeight wide; MenuItem.iconTile picks the column, so tile n
     * starts at x = n * iconHeight.
     */
    private Image iconSheet;
    private int iconHeight;
    /**
     * The larger of the icon height and the title plus detail text height; rowHeight is this value
     * rounded up to an even number so that rowPaddingY centres the icon.
     */
    private int minRowHeight;
    private int rowHeight;
    private Image phoneIcon;
    private Image cardIcon;
    private Image syncIcon;
    private Image checkOffIcon;
    private Image checkOnIcon;
    private int checkWidth;
    /**
     * Monitor that checkQuota waits on for the quota confirmation; commandAction notifies it once
     * the user has answered.
     */
    private Object lock = new Object();
    /**
     * What run loads next: null for the top level (roots or categories), a folder path String in
     * view mode 0, or an Integer category type (6 to 9) in the other modes. Back reads it to
     * decide whether to leave the browser.
     */
    private Object pendingTarget;
    private Command okCommand, backCommand;
    private Command playCommand, stopCommand;
    private Command checkAllCommand, uncheckAllCommand;
    private Command sortCommand, listViewCommand, treeViewCommand;
    private Command selectCommand, deselectCommand, detailsCommand;
    private Command openCommand, previewCommand;
    /**
     * Its four options, in order name, date, format and size, match the sortKey values 0 to 3 that
     * compareEntries switches on.
     */
    private List sortOptionsList;
    private Form detailsForm;
    private Form playerForm;
    private int playerWidth;
    private int playerHeight;
    private StringItem nameItem;
    private boolean sortAscending;
    private StringItem sizeItem, dateItem, formatItem, memoryItem;
    /**
     * Positions returned by detailsForm.append, used on Back to delete the same items again.
     */
    private int sizeIndex;
    private int dateIndex;
    private int formatIndex;
    private int memoryIndex;
    /**
     * While non-empty, paint draws only this text and the header, and no rows.
     */
    private String statusText;
    /**
     * Chooses the second half of checkQuota: byte limit 1 when true, the free space of the target
     * root when false.
     */
    private boolean quotaMode;
    /**
     * Answer of the quota confirmation; commandAction sets it, and checkQuota reads and then
     * clears it.
     */
    private boolean confirmed;
    /**
     * True while run is rebuilding the list; navigateTo polls it so that two loads never overlap.
     */
    private boolean loading;
    private Alert warningAlert;
    /**
     * Static, so each construction resets them for the current locale; RTL anchors on the right
     * edge.
     */
    private static int textAnchor;
    private static int imageAnchor;
    /**
     * Extension to type index, built from SyncSettings.extensionsByType; static and refilled by
     * each construction, and a later type overwrites an extension listed twice. scanDirectory
     * looks it up with a lowercased extension.
     */
    private static final Hashtable typeByExtension = new Hashtable();
    /**
     * Lowercased extension to a type index; addEntry withholds the secondary command from an entry
     * whose type equals the stored index.
     */
    private static final Hashtable noOpenTypeByExtension = new Hashtable();
    /**
     * Labels of the category entries 6 to 9, in that order; run shows the first three or all four.
     */
    private static final String[] menuLabels = {
            ResourceStrings.imagesLabelText,
            ResourceStrings.videoLabelText,
            ResourceStrings.audioLabelText,
            ResourceStrings.otherLabelText
    };

    /**
     * Thumbnail images keyed by entry title, trimmed by cacheThumbnail and emptied at the start of
     * each load.
     */
    private final Hashtable thumbnailCache = new Hashtable();
    /**
     * Commands given through addExtraCommand; refreshExtraCommands shows them only while at least
     * one file is marked.
     */
    private final Vector extraCommands = new Vector();
    /**
     * Normalized file system roots read once at construction; checkQuota matches paths against
     * them.
     */
    private final Vector rootPaths = new Vector();
    private final Display display;
    private int backgroundColor;
    private int foregroundColor;
    private final int selectedColor;
    private final int selectedTextColor;
    /**
     * MenuItem rows in display order; run rebuilds it and sortBy reorders it in place.
     */
    private final Vector entries = new Vector();
    /**
     * Index of the first row drawn; selectedIndex is the highlighted row and visibleRows the
     * number of whole rows below the header.
     */
    private int scrollOffset;
    private int selectedIndex;
    private int visibleRows;
    private int canvasWidth;
    private int canvasHeight;
    /**
     * These x positions are fixed at construction from canvasWidth; in RTL locales they are
     * mirrored so that text ends at the right edge and the check box sits on the left.
     */
    private final int textX;
    private final int thumbX;
    private final int rowPaddingY;
    private final int extraX;
    private final int checkX;
    /**
     * Marked rows. They survive reloads, and addEntry and run reuse an object from here when its
     * path matches, so a mark stays on the reloaded row.
     */
    private final Vector selectedEntries = new Vector();
    /**
     * Receives Back at the top level and any command this class does not handle.
     */
    private CommandListener outerListener;
    private SyncContext controller;
    private Player player;
    /**
     * File records listed in view mode 2; mediaFileInfos filters which scanned files are shown, so
     * both must be set before the matching load runs.
     */
    private Vector fileInfos;
    private Vector mediaFileInfos;
    /**
     * Folder paths opened in view mode 0; Back pops the current one and reloads the one below it.
     */
    private final Stack historyStack = new Stack();
    /**
     * 0 browses folders from the roots, 1 shows categories and then scans every root for the
     * chosen type, and 2 shows categories and then lists the matching records of fileInfos.
     */
    private int viewMode = 1;
    /**
     * -1 means no order, which makes the next sortBy call sort whatever key it is given.
     */
    private int sortKey = -1;
    /**
     * Type given to openFolder; 12 hides the view toggle, and view mode 0 passes it to scanPath as
     * the type filter.
     */
    private int currentType;
    /**
     * When true, paint draws thumbnails for every image row, not only the highlighted one.
     */
    private boolean showAllThumbnails = false;
    // Which of Mark all, Unmark all and Sort the last paint put on the screen; -1 before the first.
    private int commandState = -1;

    /**
     * Builds the commands, images, fonts, colours and row geometry, fills the static extension
     * maps, wires the sort list and both forms to this listener, and reads the file system roots.
     * No list is loaded until openFolder is called.
     */
    public FileBrowserCanvas(Display display, CommandListener commandListener, SyncContext syncContext) {
        setTitle(" ");
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        this.display = display;
        scrollOffset = 0;
        selectedIndex = 0;
        backCommand = new Command(ResourceStrings.backCommandText, Command.BACK, 100);
        playCommand = new Command(ResourceStrings.startCommandText, Command.SCREEN, 10);
        stopCommand = new Command(ResourceStrings.stopCommandText, Command.SCREEN, 10);
        checkAllCommand = new Command(ResourceStrings.markAllCommandText, Command.SCREEN, 30);
        uncheckAllCommand = new Command(ResourceStrings.unmarkAllCommandText, Command.SCREEN, 35);
        sortCommand = new Command(ResourceStrings.sortCommandText, Command.SCREEN, 40);
        listViewCommand = new Command(ResourceStrings.galleryViewCommandText, Command.SCREEN, 50);
        treeViewCommand = new Command(ResourceStrings.folderViewCommandText, Command.SCREEN, 50);
        if (!SyncSettings.folderViewEnabled) {
            treeViewCommand = null;
            listViewCommand = null;
        }

        selectCommand = new Command(ResourceStrings.markCommandText, Command.ITEM, 1);
        deselectCommand = new Command(ResourceStrings.unmarkCommandText, Command.ITEM, 1);
        // Some devices place ITEM commands after SCREEN ones, so Mark and Unmark become SCREEN
        // commands there.
        if (SyncSettings.screenCommandsBeforeItemCommands) {
            selectCommand = new Command(ResourceStrings.markCommandText, Command.SCREEN, 1);
            deselectCommand = new Command(ResourceStrings.unmarkCommandText, Command.SCREEN, 1);
        }

        detailsCommand = new Command(ResourceStrings.detailsCommandText, Command.SCREEN, 40);
        openCommand = new Command(ResourceStrings.openCommandText, Command.SCREEN, 5);
        previewCommand = new Command(ResourceStrings.openCommandText, Command.SCREEN, 5);
        // An empty-labelled OK command placed on the player form; commandAction does nothing with
        // it beyond returning to the form.
        okCommand = new Command("", Command.OK, 10);
        iconSheet = StringUtils.loadImage("/icons32.png");
        phoneIcon = StringUtils.loadImage("/phone.png");
        cardIcon = StringUtils.loadImage("/card.png");
        syncIcon = StringUtils.loadImage("/fsync.png");
        checkOffIcon = StringUtils.loadImage("/checkOff.png");
        checkOnIcon = StringUtils.loadImage("/checkOn.png");
        // The check box column width is taken from the checked image and sizes the title area of
        // markable rows.
        checkWidth = checkOnIcon.getWidth();
        if (ResourceStrings.isRtlLocale) {
            textAnchor = Graphics.RIGHT | Graphics.TOP;
            imageAnchor = Graphics.RIGHT | Graphics.BOTTOM;
        } else {
            textAnchor = Graphics.LEFT | Graphics.TOP;
            imageAnchor = Graphics.LEFT | Graphics.BOTTOM;
        }

        if (SyncSettings.useBoldFont) {
            titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        } else {
            titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        }

        titleFontHeight = titleFont.getHeight();
        detailFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        detailFontHeight = detailFont.getHeight();
        iconHeight = iconSheet.getHeight();
        // Example: a 32-pixel icon with an 18-pixel title and a 13-pixel detail line gives 32,
        // already even; a text height of 33 would give a row height of 34.
        int textHeight = titleFontHeight + detailFont.getHeight();
        minRowHeight = iconHeight > textHeight ? iconHeight : textHeight;
        rowHeight = minRowHeight;
        if (rowHeight % 2 > 0) {
            rowHeight++;
        }

        sortOptionsList = new List(ResourceStrings.sortTitleText, Choice.IMPLICIT);
        playerForm = new Form("");
        detailsForm = new Form(ResourceStrings.detailsTitleText);
        playerWidth = playerForm.getWidth();
        playerHeight = playerForm.getHeight();
        nameItem = new StringItem(ResourceStrings.fileNameLabelText, null);
        sizeItem = new StringItem(ResourceStrings.fileSizeLabelText, null);
        sortAscending = false;
        dateItem = new StringItem(ResourceStrings.fileDateLabelText, null);
        formatItem = new StringItem(ResourceStrings.fileFormatLabelText, null);
        memoryItem = new StringItem(ResourceStrings.fileMemoryLabelText, null);
        statusText = "";
        quotaMode = false;
        confirmed = false;
        loading = false;

        if (!SyncSettings.deviceColorSchema) {
            backgroundColor = SyncSettings.backgroundColor;
            foregroundColor = SyncSettings.foregroundColor;
            selectedColor = SyncSettings.selectedBackgroundColor;
            selectedTextColor = SyncSettings.selectedForegroundColor;
        } else {
            backgroundColor = ResourceStrings.getColor(display, Display.COLOR_BACKGROUND);
            foregroundColor = ResourceStrings.getColor(display, Display.COLOR_FOREGROUND);
            selectedColor = ResourceStrings.getColor(display, Display.COLOR_HIGHLIGHTED_BACKGROUND);
            selectedTextColor = ResourceStrings.getColor(display, Display.COLOR_HIGHLIGHTED_FOREGROUND);
        }

        // Vertical gap above the icon inside a row; with rows of 34 and icons of 32 it is 1.
        rowPaddingY = (rowHeight - iconHeight) / 2;
        if (ResourceStrings.isRtlLocale) {
            // In RTL the text anchor is on the right, so textX is the right end of the text
            // column, mirroring the left-to-right value minRowHeight + 4.
            textX = canvasWidth - minRowHeight - 4 + 1;
            thumbX = canvasWidth - (minRowHeight - iconHeight) / 2 - iconHeight;
            extraX = canvasWidth - (minRowHeight >> 1);
            checkX = checkWidth + 4;
        } else {
            // Example for left to right: minRowHeight 32 and icon 32 give textX 36 and thumbX 0,
            // and on a 240-wide screen with a 20-wide check image checkX is 216.
            textX = minRowHeight + 4;
            thumbX = (minRowHeight - iconHeight) / 2;
            extraX = minRowHeight >> 1;
            checkX = canvasWidth - checkWidth - 4;
        }

        controller = syncContext;
        // The overridden setCommandListener only stores outerListener, so the canvas registers
        // itself through super and passes on what it does not handle.
        super.setCommandListener(this);
        outerListener = commandListener;

        // Maps each extension to the index of its group in SyncSettings.extensionsByType; those
        // indexes are the entry types 0 and up.
        for (int typeIndex = 0; typeIndex < SyncSettings.extensionsByType.length; typeIndex++) {
            Integer typeValue = new Integer(typeIndex);
            int extensionCount = SyncSettings.extensionsByType[typeIndex].length;
            for (int extensionIndex = 0; extensionIndex < extensionCount; extensionIndex++) {
                typeByExtension.put(SyncSettings.extensionsByType[typeIndex][extensionIndex], typeValue);
            }
        }

        // Extensions here are lowercased before storing, so the lookups in addEntry lowercase too.
        for (int typeIndex = 0; typeIndex < SyncSettings.notSupportedOpenExtensions.length; typeIndex++) {
            Integer typeValue = new Integer(typeIndex);
            int extensionCount = SyncSettings.notSupportedOpenExtensions[typeIndex].length;
            for (int extensionIndex = 0; extensionIndex < extensionCount; extensionIndex++) {
                noOpenTypeByExtension.put(SyncSettings.notSupportedOpenExtensions[typeIndex][extensionIndex].toLowerCase(), typeValue);
            }
        }

        // Read as a string property with a default of false.
        showAllThumbnails = StringUtils.parseBoolean(SyncSettings.getStringProperty("Show-All-Thumbnails", "false"));
        sortOptionsList.append(ResourceStrings.sortByNameText, null);
        sortOptionsList.append(ResourceStrings.sortByDateText, null);
        sortOptionsList.append(ResourceStrings.sortByFormatText, null);
        sortOptionsList.append(ResourceStrings.sortBySizeText, null);
        sortOptionsList.addCommand(backCommand);
        sortOptionsList.setCommandListener(this);

        if (okCommand != null) {
            playerForm.addCommand(okCommand);
        }

        playerForm.addCommand(backCommand);
        playerForm.setCommandListener(this);
        detailsForm.append(nameItem);
        nameItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        detailsForm.addCommand(backCommand);
        detailsForm.setCommandListener(this);
        // Example: a 320-high canvas with an 18-pixel title font and 32-pixel rows gives (320 - 18
        // - 4) / 32 = 9 whole rows.
        visibleRows = (canvasHeight - titleFontHeight - 4) / rowHeight;
        loadRootEntries();
    }

    /**
     * Fills rootPaths once; roots that appear later are listed by run in view mode 0 but are not
     * in this list.
     */
    private void loadRootEntries() {
        Enumeration roots = FileSystemRegistry.listRoots();
        while (roots.hasMoreElements()) {
            rootPaths.addElement(StringUtils.normalizePath((String) roots.nextElement()));
        }
    }

    /**
     * Clears the marks, records the type and mode, shows only the toggle that leads to the other
     * view, and loads the top level. Mode 0 shows the command that switches to mode 1 and mode 1
     * the one that switches to 0; type 12 and mode 2 show neither.
     */
    final void openFolder(String title, int mode, int type) {
        setTitle(title);
        selectedEntries.removeAllElements();
        currentType = type;
        viewMode = mode;

        if (SyncSettings.folderViewEnabled) {
            removeCommand(listViewCommand);
            removeCommand(treeViewCommand);
            viewMode = mode;
            if (type != 12 && mode != 2) {
                addCommand(mode == 0 ? listViewCommand : treeViewCommand);
            }
        } else {
            // With folder view disabled both toggle commands are null, so the null-checking
            // removal is used.
            removeOptionalCommand(treeViewCommand);
            removeOptionalCommand(listViewCommand);
        }

        navigateTo(null);
    }

    /**
     * Empties history, marks, rows and extra commands, taking each extra command off the screen
     * first.
     */
    final void reset() {
        if (historyStack != null) {
            historyStack.removeAllElements();
        }

        if (selectedEntries != null) {
            selectedEntries.removeAllElements();
        }

        if (entries != null) {
            entries.removeAllElements();
        }

        if (extraCommands != null) {
            for (int commandIndex = 0; commandIndex < extraCommands.size(); commandIndex++) {
                removeCommand((Command) extraCommands.elementAt(commandIndex));
            }
            extraCommands.removeAllElements();
        }
    }

    /**
     * Does not register the listener with the platform: the canvas stays its own listener and
     * forwards unhandled commands to this one.
     */
    public final void setCommandListener(CommandListener commandListener) {
        outerListener = commandListener;
    }

    // The commands change on the loading thread and while painting. They are changed on the event
    // thread, in order, as a host's command menu may not be safe for threads.
    public final void addCommand(final Command command) {
        // The Runnable runs later on the event thread, so a remove followed by an add of the same
        // command ends with it shown.
        display.callSerially(new Runnable() {
            public void run() {
                FileBrowserCanvas.super.addCommand(command);
            }
        });
    }

    public final void removeCommand(final Command command) {
        display.callSerially(new Runnable() {
            public void run() {
                FileBrowserCanvas.super.removeCommand(command);
            }
        });
    }

    /**
     * Records listed in view mode 2; run casts each element to FileResource.
     */
    public final void setFileInfos(Vector fileInfos) {
        this.fileInfos = fileInfos;
    }

    /**
     * findMediaFileInfo reads this list for every scanned file, so it must be set before a folder
     * scan.
     */
    public final void setMediaFileInfos(Vector localFileInfos) {
        mediaFileInfos = localFileInfos;
    }

    final void setQuotaMode(boolean enabled) {
        quotaMode = enabled;
    }

    final boolean isQuotaMode() {
        return quotaMode;
    }

    /**
     * Builds a row, or refills a marked row with the same path so it keeps its mark, and appends
     * it to entries. For a path it reads existence, date, size and extension; a missing file, or a
     * file above the maximum size, returns without adding a row. An IOException is reported and
     * the row is still added without the values not yet read.
     */
    private void addEntry(int type, String title, String path, Command primaryCommand, Command secondaryCommand, boolean visible) {
        MenuItem item = findSelectedEntry(path);
        if (item == null) {
            item = new MenuItem();
        }

        item.type = type;
        item.title = title;
        item.path = path;
        item.payload = path;
        item.visible = visible;
        String extension = null;

        if (path != null) {
            try {
                FileConnection fileConnection = StringUtils.openFileConnection(path);
                try {
                    // A vanished file gives no row at all.
                    if (!fileConnection.exists()) {
                        return;
                    }

                    if (title != null) {
                        int dotIndex = title.lastIndexOf('.');
                        // Extension is the text after the last dot, or "" with no dot: "a.b.jpg"
                        // gives "jpg".
                        item.extension = dotIndex == -1 ? "" : title.substring(dotIndex + 1);
                        extension = item.extension;
                    }

                    item.modifiedTime = fileConnection.lastModified();
                    Date modifiedDate = StringUtils.toDate(item.modifiedTime);
                    Calendar dateTime = Calendar.getInstance();
                    dateTime.setTime(modifiedDate);
                    // Calendar.MONTH counts from 0, hence the +1; the text is day, month and year
                    // joined by dashes, without padding.
                    item.dateText = new StringBuffer().append(dateTime.get(Calendar.DATE)).append('-').append(dateTime.get(Calendar.MONTH) + 1).append('-').append(dateTime.get(Calendar.YEAR)).toString();
                    // size is in bytes. For folders it is the total size including
                    // hidden files.
                    item.size = fileConnection.isDirectory() ? fileConnection.directorySize(true) : fileConnection.fileSize();
                    // Only files are held to the maximum size; folders are listed whatever their
                    // total.
                    if (!fileConnection.isDirectory() && item.size > SyncSettings.getMaxFileSize()) {
                        return;
                    }

                    // sizeText is the size shown under the title, for example "12kB".
                    item.sizeText = StringUtils.concat(Integer.toString(StringUtils.toKilobytes(item.size)), "kB");
                    // The small icon under the title shows whether the path is on a memory card or
                    // in phone memory.
                    item.icon = StringUtils.isCardPath(path) ? cardIcon : phoneIcon;
                } finally {
                    fileConnection.close();
                }
            } catch (IOException ioException) {
                reportError("append:", ioException);
            }
        }

        // iconTile is the column of the icon tile in iconSheet. Type 2 files with amr or wav
        // extensions use tile 4. Root types 10 and 11 share tile 12.
        item.iconTile = type == 2 ? (StringUtils.equalsIgnoreCase(item.extension, "amr") || StringUtils.equalsIgnoreCase(item.extension, "wav") ? 4 : 2) : type;
        item.iconTile = item.iconTile != 10 && item.iconTile != 11 ? item.iconTile : 12;
        item.primaryCommand = primaryCommand;
        // True when there is no extension, when the extension is not in noOpenTypeByExtension, or
        // when its stored type differs from this row's type: an extension stored with index 0 on a
        // type 0 row gives false.
        boolean supportsNativeOpen = extension == null ? true : noOpenTypeByExtension.get(extension.toLowerCase()) == null ? true : (((Integer) noOpenTypeByExtension.get(extension.toLowerCase())).intValue() != type);
        // Image rows (type 0) also need thumbnail generation enabled before they get the secondary
        // command.
        if (supportsNativeOpen && (type != 0 || SyncSettings.generateThumbnail)) {
            item.secondaryCommand = secondaryCommand;
        }

        entries.addElement(item);
    }

    /**
     * Draws a width by height thumbnail centred at (x, y), trying in order the cache, the item's
     * own bytes, the file through loadThumbnail and finally the icon tile. Out-of-memory marks the
     * item so later draws skip straight to the tile; any other failure draws the tile this time
     * only.
     */
    private void drawThumbnail(Graphics graphics, MenuItem item, int x, int y, int width, int height, boolean useCache) {
        // thumbnailFailed is set after an earlier out-of-memory failure, so later draws of this item skip
        // decoding and use the icon.
        if (item.thumbnailFailed) {
            drawPlaceholder(graphics, item, x, y);
            return;
        }

        try {
            Image image = null;
            Object cached;
            // The cache key is the display name in title, so two entries with the same name share
            // one thumbnail.
            if (useCache && (cached = thumbnailCache.get(item.title)) != null) {
                image = (Image) cached;
            }

            if (image == null) {
                if (item.data != null) {
                    // Bytes already held on the item, from a remote record, are decoded and shrunk
                    // without opening a file.
                    image = scaleImage(Image.createImage(item.data, 0, item.data.length), width, height);
                } else if (SyncSettings.generateThumbnail) {
                    image = loadThumbnail(item, width, height);
                }

                if (image != null && useCache) {
                    cacheThumbnail(item, image);
                }
            }

            if (image == null) {
                int iconSize = iconHeight;
                image = Image.createImage(iconSize, iconSize);
                Graphics imageGraphics = image.getGraphics();
                // Tile numbers above 8 are rewritten to 5 on the item itself, so later draws use
                // tile 5 too.
                if (item.iconTile > 8) {
                    item.iconTile = 5;
                }

                // The sheet is drawn shifted left by the tile's offset so that the chosen tile
                // lands at 0: tile 3 with 32-pixel tiles draws at -96.
                int tileX = -item.iconTile * iconSize;
                imageGraphics.setClip(0, 0, iconSize, iconSize);
                imageGraphics.drawImage(iconSheet, tileX, 0, Graphics.LEFT | Graphics.TOP);
                imageGraphics.setClip(0, 0, canvasWidth, canvasHeight);
                // The tile image is cached as well, so the next draw of this title reuses it.
                cacheThumbnail(item, image);
            }

            // Centres the image in the box: a 20-wide image in a 32-wide box is drawn 6 pixels in
            // from x.
            graphics.drawImage(image, x + (width - image.getWidth()) / 2, y + (height - image.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
        } catch (OutOfMemoryError outOfMemoryError) {
            item.thumbnailFailed = true;
            drawPlaceholder(graphics, item, x, y);
        } catch (Throwable throwable) {
            drawPlaceholder(graphics, item, x, y);
        }
    }

    /**
     * Returns a thumbnail at most width by height, or null when the file is missing or too large
     * to decode. With JSR-234 a media processor resizes the file to the canvas size before
     * scaleImage, and any failure falls back to decoding the stream; otherwise an embedded
     * thumbnail is tried first, then a full decode within maxPhotoSizeToGetThumbnail. Every path
     * closes the stream and connection, and the finally block covers the ones still open.
     */
    private Image loadThumbnail(MenuItem item, int width, int height) throws IOException {
        Image scaledImage = null;
        FileConnection fileConnection = null;
        InputStream inputStream = null;
        try {
            Image image = null;
            fileConnection = StringUtils.openFileConnection(item.path);
            if (!fileConnection.exists()) {
                fileConnection.close();
                fileConnection = null;
                return null;
            }

            inputStream = fileConnection.openInputStream();
            if (SyncSettings.useJsr234) {
                String mimeType = StringUtils.getMimeType(item.path);
                // Output buffer sized to width * height bytes to begin with.
                ByteArrayBuffer outputBuffer = new ByteArrayBuffer(width * height);
                try {
                    try {
                        MediaProcessor mediaProcessor = GlobalManager.createMediaProcessor(mimeType);
                        mediaProcessor.setInput(inputStream, -1);
                        mediaProcessor.setOutput(outputBuffer);
                        ImageTransformControl imageTransformControl = (ImageTransformControl) mediaProcessor.getControl("javax.microedition.amms.control.imageeffect.ImageTransformControl");
                        // The processor targets the canvas size; scaleImage then brings the result
                        // down to the thumbnail box.
                        imageTransformControl.setTargetSize(canvasWidth, canvasHeight, 0);
                        imageTransformControl.setEnforced(true);
                        imageTransformControl.setEnabled(true);
                        mediaProcessor.complete();
                        inputStream.close();
                    } catch (MediaException mediaException) {
                        throw new WrappedException("Error resizing image", mediaException);
                    } catch (IOException ioException) {
                        throw new WrappedException("Error resizing image", ioException);
                    }

                    image = Image.createImage(outputBuffer.getBuffer(), 0, outputBuffer.size());
                    // The buffer is released once the image has been decoded from its bytes.
                    outputBuffer.release();
                    scaledImage = scaleImage(image, width, height);
                } catch (Throwable throwable) {
                    // Falls back to decoding the file directly.
                    outputBuffer.release();
                    if (image == null && inputStream != null) {
                        image = Image.createImage(inputStream);
                    }
                    scaledImage = scaleImage(image, width, height);
                }
            } else {
                if (SyncSettings.getThumbnailFromFile) {
                    // The file size bounds the scan for an embedded image.
                    image = readJpegThumbnail(inputStream, fileConnection.fileSize());
                    if (image != null) {
                        if (inputStream != null) {
                            inputStream.close();
                            inputStream = null;
                        }
                        if (fileConnection != null) {
                            fileConnection.close();
                            fileConnection = null;
                        }
                    } else {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        // The scan consumed part of the stream, so a new stream is opened from the
                        // start for the full decode.
                        inputStream = fileConnection.openInputStream();
                    }
                }

                if (image == null) {
                    // Files above maxPhotoSizeToGetThumbnail are not decoded in full, and the row
                    // keeps its icon tile.
                    if (fileConnection.fileSize() <= SyncSettings.maxPhotoSizeToGetThumbnail && inputStream != null) {
                        image = Image.createImage(inputStream);
                    } else {
                        if (inputStream != null) {
                            inputStream.close();
                            inputStream = null;
                        }

                        if (fileConnection != null) {
                            fileConnection.close();
                            fileConnection = null;
                        }

                        return null;
                    }
                }

                scaledImage = scaleImage(image, width, height);
            }

            // Fields are closed and nulled here so that the finally block does not close them
            // again.
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }

            if (fileConnection != null) {
                fileConnection.close();
                fileConnection = null;
            }

            return scaledImage;
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }

            if (fileConnection != null) {
                fileConnection.close();
            }
        }
    }

    /**
     * Once the cache holds 4 * visibleRows images, drops the titles of rows more than two screens
     * above scrollOffset and those three or more screens below it, then adds the new image.
     * Example: visibleRows 9 and scrollOffset 30 give a threshold of 36 and drop rows 0 to 11 and
     * rows 57 onwards; titles in between are kept, so the cache can stay above the threshold.
     */
    private void cacheThumbnail(MenuItem item, Image image) {
        if (thumbnailCache.size() >= (visibleRows << 2)) {
            int visibleStart = scrollOffset - (visibleRows << 1);
            if (visibleStart > 0) {
                for (int entryIndex = 0; entryIndex < visibleStart; entryIndex++) {
                    MenuItem cachedItem = (MenuItem) entries.elementAt(entryIndex);
                    if (cachedItem != null) {
                        thumbnailCache.remove(cachedItem.title);
                    }
                }
            }

            for (int entryIndex = scrollOffset + visibleRows * 3; entryIndex < entries.size(); entryIndex++) {
                MenuItem cachedItem = (MenuItem) entries.elementAt(entryIndex);
                if (cachedItem != null) {
                    thumbnailCache.remove(cachedItem.title);
                }
            }
        }

        thumbnailCache.put(item.title, image);
    }

    // Extracts a JPEG embedded after the file's own start marker, scanning the first kilobyte for it.
    private static Image readJpegThumbnail(InputStream inputStream, long maxScanBytes) {
        byte[] buffer = new byte[16284];
        byte[] headerBuffer = new byte[1];
        int bytesRead = 0;
        int readPosition = 0;
        // scanLimit is the smaller of the file size and 1024 bytes.
        int scanLimit = maxScanBytes < 1024L ? (int) maxScanBytes : 1024;

        try {
            inputStream.read(headerBuffer);
            byte firstByte = headerBuffer[0];
            inputStream.read(headerBuffer);
            byte secondByte = headerBuffer[0];
            // Goes on only when the first two bytes are 255 and 216.
            if ((firstByte & 255) == 255 && (secondByte & 255) == 216) {
                byte currentByte = 0;
                while (true) {
                    // Reads on until a byte of -1 (255), then looks at the next one; the search
                    // ends at a 216 after a 255 or at scanLimit.
                    while (currentByte != -1 && readPosition < scanLimit) {
                        inputStream.read(headerBuffer);
                        ++readPosition;
                        currentByte = headerBuffer[0];
                    }

                    inputStream.read(headerBuffer);
                    ++readPosition;
                    currentByte = headerBuffer[0];
                    if ((currentByte & 255) == 216 || readPosition >= scanLimit) {
                        break;
                    }
                }

                if (readPosition >= scanLimit) {
                    return null;
                }

                // The copy starts with the 255 and the byte found after it.
                buffer[bytesRead++] = -1;
                buffer[bytesRead++] = currentByte;
                byte streamByte = 0;

                while (true) {
                    // Copies every byte until a 255 followed by 217 has been copied, or
                    // maxScanBytes is reached. An embedded image longer than the 16284-byte buffer
                    // ends in the catch below and gives null.
                    while (streamByte != -1 && readPosition < maxScanBytes) {
                        inputStream.read(headerBuffer);
                        ++readPosition;
                        streamByte = headerBuffer[0];
                        buffer[bytesRead++] = streamByte;
                    }

                    inputStream.read(headerBuffer);
                    ++readPosition;
                    streamByte = headerBuffer[0];
                    buffer[bytesRead++] = streamByte;
                    if ((streamByte & 255) == 217 || readPosition >= maxScanBytes) {
                        break;
                    }
                }

                // Decodes exactly the bytes copied by the loops, from offset 0; the byte written
                // after them is not part of the decoded length.
                if (bytesRead > 2) {
                    buffer[bytesRead++] = -1;
                    return Image.createImage(buffer, 0, bytesRead - 1);
                }
            }
        } catch (Exception exception) {
            // Ignore invalid or truncated thumbnails.
        }

        return null;
    }

    /**
     * Nearest-neighbour shrink of an image that reaches maxWidth or maxHeight, to the smaller of
     * each source side and its maximum, without keeping the aspect ratio; smaller images are
     * returned as they are. Each target pixel is drawn by clipping to a 1x1 area and drawing the
     * source shifted so the chosen pixel lands there.
     */
    private static Image scaleImage(Image sourceImage, int maxWidth, int maxHeight) {
        if (sourceImage.getWidth() >= maxWidth || sourceImage.getHeight() >= maxHeight) {
            int sourceWidth = sourceImage.getWidth();
            int sourceHeight = sourceImage.getHeight();
            int targetWidth = sourceWidth < maxWidth ? sourceWidth : maxWidth;
            int targetHeight = sourceHeight < maxHeight ? sourceHeight : maxHeight;
            Image scaledImage = Image.createImage(targetWidth, targetHeight);
            Graphics graphics = scaledImage.getGraphics();
            // Example: 64x48 into 32x32 gives steps of 2 and 1.5, so target pixel (1, 1) reads
            // source (2, 2), as 1.5 + 0.5 truncates to 2.
            float stepX = (float) sourceWidth / (float) targetWidth;
            float stepY = (float) sourceHeight / (float) targetHeight;
            float sourceY = 0.0F;

            for (int y = 0; y < targetHeight; y++) {
                float sourceX = 0.0F;
                for (int x = 0; x < targetWidth; x++) {
                    // Adding 0.5 and truncating rounds the source position to the nearest pixel.
                    int roundedX = (int) (((sourceX * 2.0F) + 1.0F) / 2.0F);
                    if (roundedX > sourceWidth) {
                        roundedX = sourceWidth;
                    }
                    int roundedY = (int) (((sourceY * 2.0F) + 1.0F) / 2.0F);
                    if (roundedY > sourceHeight) {
                        roundedY = sourceHeight;
                    }

                    graphics.translate(x, y);
                    graphics.setClip(0, 0, 1, 1);
                    graphics.drawImage(sourceImage, -roundedX, -roundedY, Graphics.LEFT | Graphics.TOP);
                    graphics.translate(-x, -y);
                    sourceX += stepX;
                }
                sourceY += stepY;
            }

            return scaledImage;
        } else {
            return sourceImage;
        }
    }

    private void drawPlaceholder(Graphics graphics, MenuItem item, int x, int y) {
        // The same tile rule as drawThumbnail: numbers above 8 become 5 on the item.
        if (item.iconTile > 8) {
            item.iconTile = 5;
        }

        // Draws the tile for iconTile at (x, y), with the same sheet-offset scheme as
        // drawThumbnail.
        int tileX = x - item.iconTile * iconHeight;
        graphics.setClip(x, y, iconHeight, iconHeight);
        graphics.drawImage(iconSheet, tileX, y, Graphics.LEFT | Graphics.TOP);
        // The clip is restored to the whole canvas for whatever paint draws next.
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Marks or unmarks every markable row, then re-posts the extra commands and repaints once
     * rather than per row.
     */
    private void setEntryList(boolean selected) {
        int entryCount = entries.size();

        // Stops at the first entry the quota check refuses. Entries after it keep their previous
        // state. Hidden files, folders and categories cannot be marked and are passed over.
        for (int entryIndex = 0; entryIndex < entryCount && (entryAt(entryIndex).visible || isContainer(entryAt(entryIndex)) || setEntrySelected(entryAt(entryIndex), selected, false)); entryIndex++) {
            ;
        }

        rebindExtraCommands();
        repaint();
    }

    /**
     * Marks or unmarks one row and returns false only when checkQuota refuses a mark. On unmark
     * the row leaves selectedEntries, matched by path, and its primary command becomes Mark; on an
     * accepted mark it is added once and its command becomes Unmark; on refusal the command stays
     * as it was. The old command is removed first and the new one added after, both through the
     * event thread.
     */
    private boolean setEntrySelected(MenuItem item, boolean selected, boolean repaintAfterChange) {
        boolean applied = true;
        removeCommand(item.primaryCommand);
        MenuItem selectedEntry = findSelectedEntry(item.path);

        if (!selected) {
            selectedEntries.removeElement(selectedEntry);
            item.primaryCommand = selectCommand;
        } else if (!checkQuota(item)) {
            if (selectedEntry == null) {
                selectedEntries.addElement(item);
            }

            item.primaryCommand = deselectCommand;
        } else {
            applied = false;
        }

        // Adds back whichever command the row now has, including the unchanged one after a
        // refusal.
        addCommand(item.primaryCommand);
        if (repaintAfterChange) {
            rebindExtraCommands();
            repaint();
        }

        return applied;
    }

    /**
     * Returns true to refuse marking the file, after showing a warning or an unanswered
     * confirmation. It checks in turn the maximum file size, byte limit 0 over this file plus
     * every marked file, and then either byte limit 1 on the same total when quotaMode is set or
     * the free space on the root the file goes to. Example: limit 0 of 1000 bytes, 600 already
     * marked and a 500-byte file give 1100, which is over the limit.
     */
    private boolean checkQuota(MenuItem menuItem) {
        long requiredBytes = menuItem.size;
        long selectedTotalBytes;
        long quotaLimitBytes;
        String targetRoot;
        String downloadDirectory;
        // Titles ending in a slash pass without any check.
        if (menuItem.title.endsWith("/")) {
            return false;
        }

        if (requiredBytes > SyncSettings.getMaxFileSize()) {
            showWarning(StringUtils.format(ResourceStrings.fileIsTooLargeText, menuItem.title));
            return true;
        }

        quotaLimitBytes = SyncSettings.getByteLimit(0);
        selectedTotalBytes = requiredBytes;
        for (int entryIndex = 0; entryIndex < selectedEntries.size(); entryIndex++) {
            selectedTotalBytes += ((MenuItem) selectedEntries.elementAt(entryIndex)).size;
        }

        // A limit below 0 is treated as no limit.
        if (quotaLimitBytes > -1L && selectedTotalBytes > quotaLimitBytes) {
            if (SyncSettings.getBooleanProperty("Stop-On-Quota", true)) {
                showWarning(ResourceStrings.notEnoughMemoryToTrafficQuotaText);
                return true;
            }

            if (!confirmed) {
                // Asks the user and blocks this thread for up to 15 seconds; commandAction sets
                // confirmed and wakes it, and no answer in time refuses the file.
                controller.showConfirm(getTitle(), ResourceStrings.notEnoughMemoryToTrafficQuotaAcceptText, null, this, true);
                ThreadUtil.waitOn(lock, 15_000L);
                if (!confirmed) {
                    return true;
                }

                // Cleared after use, so the next file over the quota asks again.
                confirmed = false;
            }
        }

        if (quotaMode) {
            quotaLimitBytes = SyncSettings.getByteLimit(1);
            if (quotaLimitBytes > -1L && selectedTotalBytes > quotaLimitBytes) {
                showWarning(StringUtils.format(ResourceStrings.notEnoughMemoryToUploadText, menuItem.title));
                return true;
            }
        } else if (!quotaMode) {
            // This branch reads payload as a FileResource, as run sets it for rows listed from
            // fileInfos.
            FileResource fileResource = (FileResource) menuItem.payload;
            String mappedPath = fileResource.getFullPath();
            // With no roots listed, a fixed default root is used so that the lookups below have
            // one to match.
            if (rootPaths.size() == 0) {
                rootPaths.addElement("file:///C:/");
            }

            targetRoot = null;
            // The first root that prefixes the file's path is its target root.
            for (int rootIndex = 0; rootIndex < rootPaths.size(); rootIndex++) {
                if (mappedPath.startsWith((String) rootPaths.elementAt(rootIndex))) {
                    targetRoot = (String) rootPaths.elementAt(rootIndex);
                    break;
                }
            }

            // Files not already under a local root are placed in the download folder chosen for
            // their type; the free space is that of its root, as the folder may not exist yet.
            if (targetRoot == null) {
                downloadDirectory = SyncSettings.getDownloadDirForMediaType(fileResource.getPath(), (String) rootPaths.elementAt(0));
                targetRoot = downloadDirectory;
                // Unlike the loop above this one does not stop, so the last root prefixing the
                // download folder is kept.
                for (int rootIndex = 0; rootIndex < rootPaths.size(); rootIndex++) {
                    if (downloadDirectory.startsWith((String) rootPaths.elementAt(rootIndex))) {
                        targetRoot = (String) rootPaths.elementAt(rootIndex);
                    }
                }
            }

            // Space needed on the target root: this file plus the selected files going to the same root.
            for (int entryIndex = 0; entryIndex < selectedEntries.size(); entryIndex++) {
                MenuItem selectedEntry = (MenuItem) selectedEntries.elementAt(entryIndex);
                FileResource selectedFile = (FileResource) selectedEntry.payload;
                String selectedMappedPath = selectedFile.getFullPath();
                if (selectedMappedPath.startsWith(targetRoot)) {
                    requiredBytes += selectedEntry.size;
                }
            }

            FileConnection rootConnection = null;
            try {
                rootConnection = StringUtils.openFileConnection(targetRoot);
                // Example: 5000 bytes free, a 3000-byte file and 2500 bytes of marked files under
                // the same root need 5500 and are refused.
                if (rootConnection.availableSize() < requiredBytes) {
                    showWarning(StringUtils.format(ResourceStrings.notEnoughMemoryToDownloadText, menuItem.title));
                    return true;
                }

                return false;
            } catch (Throwable throwable) {
                return false;
            } finally {
                if (rootConnection != null) {
                    try {
                        rootConnection.close();
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }
                }
            }
        }

        return false;
    }

    /**
     * Linear search of the marks by path string; returns null when none matches.
     */
    private MenuItem findSelectedEntry(String path) {
        for (int entryIndex = 0; entryIndex < selectedEntries.size(); entryIndex++) {
            if (((MenuItem) selectedEntries.elementAt(entryIndex)).path.equals(path)) {
                return (MenuItem) selectedEntries.elementAt(entryIndex);
            }
        }

        return null;
    }

    /**
     * Display form of the highlighted row's path, or null when there are no rows.
     */
    public final String getCurrentPath() {
        MenuItem currentEntry = currentEntry();
        return currentEntry == null ? null : StringUtils.getDisplayPath(currentEntry.path);
    }

    private MenuItem currentEntry() {
        return entryAt(selectedIndex);
    }

    /**
     * Returns null for an index at or past the end, so an empty list gives null for the
     * highlighted row.
     */
    private MenuItem entryAt(int entryIndex) {
        return entryIndex < entries.size() ? (MenuItem) entries.elementAt(entryIndex) : null;
    }

    /**
     * Draws the background, the centred status text if any, and the header with the marked count
     * and kilobytes; with a status it stops there, otherwise it draws the rows from scrollOffset
     * and then adjusts the list-wide commands. Any exception ends the paint quietly.
     */
    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        try {
            graphics.setColor(backgroundColor);
            graphics.setFont(Font.getDefaultFont());
            graphics.fillRect(0, 0, canvasWidth, canvasHeight);
            if (statusText.length() > 0) {
                graphics.setColor(foregroundColor);
                graphics.drawString(StringUtils.reverseString(statusText), canvasWidth / 2, canvasHeight / 2 - Font.getDefaultFont().getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
            }

            String selectedLabel = ResourceStrings.selectedItemsText;
            String selectedCountText = Integer.toString(selectedEntries.size());
            int selectedCount = selectedEntries.size();
            long selectedBytes = 0L;

            for (int itemIndex = 0; itemIndex < selectedCount; itemIndex++) {
                selectedBytes += ((MenuItem) selectedEntries.elementAt(itemIndex)).size;
            }

            // The header text is the localized pattern filled with the number of marks and their
            // total in kilobytes.
            String summaryText = formatLabel(StringUtils.format(selectedLabel, selectedCountText, Integer.toString(StringUtils.toKilobytes(selectedBytes))));
            graphics.setFont(titleFont);
            graphics.setColor(foregroundColor);
            if (ResourceStrings.isRtlLocale) {
                graphics.drawString(summaryText, canvasWidth - 4 + 1, 2, textAnchor);
            } else {
                graphics.drawString(summaryText, 4, 2, textAnchor);
            }

            graphics.drawLine(0, titleFontHeight + 2, canvasWidth, titleFontHeight + 2);
            if (statusText.length() > 0) {
                return;
            }

            // The header line is at titleFontHeight + 2 and rows start 4 pixels below it: with an
            // 18-pixel font, line at 20 and first row at 24.
            int rowY = titleFontHeight + 4 + 2;
            int entryCount = entries.size();
            boolean allRootEntries = true;
            boolean hasCheckedEntries = false;
            boolean hasUncheckedEntries = false;

            // Draws up to visibleRows + 1 rows, so a part of the next row is shown at the bottom:
            // scrollOffset 0 with 9 visible rows draws rows 0 to 9.
            for (int entryIndex = scrollOffset; entryIndex < entryCount && entryIndex - scrollOffset <= visibleRows; entryIndex++) {
                MenuItem item = entryAt(entryIndex);
                // Types 5 and below count as files; allRootEntries stays true only when no drawn
                // row is a file, and then Sort is not offered.
                if (item.type <= 5) {
                    allRootEntries = false;
                    if (findSelectedEntry(item.path) != null) {
                        hasCheckedEntries = true;
                    } else {
                        hasUncheckedEntries = true;
                    }
                }

                boolean selected = entryIndex == selectedIndex;
                graphics.setColor(selected ? selectedColor : backgroundColor);
                graphics.fillRect(0, rowY, canvasWidth, rowHeight);
                int thumbY = rowY + rowPaddingY;
                boolean drawnThumbnail = false;

                switch (item.type) {
                    case 0:
                        // Thumbnails are drawn only for image rows that are highlighted or when
                        // all thumbnails are on, and then only with JSR-234 or below the photo
                        // size limit.
                        if ((selected || showAllThumbnails) && (SyncSettings.useJsr234 || item.size < SyncSettings.maxPhotoSizeToGetThumbnail)) {
                            try {
                                drawThumbnail(graphics, item, thumbX, thumbY, iconHeight, iconHeight, true);
                                drawnThumbnail = true;
                            } catch (Throwable throwable) {
                                // Falls back to the placeholder icon below.
                            }
                        }
                        break;
                }

                if (!drawnThumbnail) {
                    drawPlaceholder(graphics, item, thumbX, thumbY);
                }

                boolean showCheckbox = false;
                boolean showMetadata = false;
                // Only types 0 to 3 can be marked and get a check box; types 0 to 3 and 10 to 12
                // also get the size line.
                switch (item.type) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        showCheckbox = true;
                        break;
                }

                switch (item.type) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 10:
                    case 11:
                    case 12:
                        showMetadata = true;
                        break;
                }

                // Text width is the canvas less the icon column and 8 pixels of margin, and less
                // the check box and its gap on markable rows.
                int textAreaWidth = canvasWidth - minRowHeight - 8;
                graphics.setFont(titleFont);
                graphics.setColor(selected ? selectedTextColor : foregroundColor);
                int titleWidth = showCheckbox ? textAreaWidth - checkWidth - 4 : textAreaWidth;
                String columnTitle = formatLabel(StringUtils.truncateToWidth(item.title, titleFont, titleWidth));
                // Rows with a size line put the title at the top; others centre it vertically.
                int titleY = showMetadata ? rowY : rowY + (rowHeight - titleFontHeight) / 2;
                graphics.drawString(columnTitle, textX, titleY, textAnchor);

                if (showMetadata) {
                    int metaTextX;
                    if (ResourceStrings.isRtlLocale) {
                        // The size text moves past the memory icon that is drawn at textX.
                        metaTextX = item.icon == null ? textX : textX - item.icon.getWidth() - 4;
                    } else {
                        metaTextX = item.icon == null ? textX : textX + item.icon.getWidth() + 4;
                    }

                    int metaTextY = rowY + rowHeight - detailFontHeight;
                    graphics.setFont(detailFont);
                    graphics.setColor(selected ? selectedTextColor : foregroundColor);
                    graphics.drawString(item.sizeText, metaTextX, metaTextY, textAnchor);
                }

                if (showCheckbox) {
                    int checkY = rowY + 4;
                    // The visible flag, which run and scanDirectory set from the record's hidden
                    // state, shows the sync icon in place of a check box.
                    Image checkboxImage = item.visible ? syncIcon : (findSelectedEntry(item.path) != null ? checkOnIcon : checkOffIcon);
                    graphics.drawImage(checkboxImage, checkX, checkY, textAnchor);
                }

                if (item.icon != null) {
                    // The memory icon is anchored by its bottom 2 pixels above the row's bottom.
                    int iconY = rowY + rowHeight - 2;
                    graphics.drawImage(item.icon, textX, iconY, imageAnchor);
                }

                rowY += rowHeight;
            }

            // These three commands are worked out again on every paint from the rows on screen. They
            // are changed only when the rows call for other ones, as a change repaints the screen.
            boolean sortShown = SyncSettings.getBooleanProperty("Enable-Sort", true) && entryCount > 0 && !allRootEntries;
            // The three choices packed into bits: marked rows on screen and Sort shown with no
            // unmarked rows give 1 + 4 = 5.
            int shownState = (hasCheckedEntries ? 1 : 0) + (hasUncheckedEntries ? 2 : 0) + (sortShown ? 4 : 0);
            if (shownState == commandState) {
                return;
            }

            commandState = shownState;
            removeCommand(checkAllCommand);
            removeCommand(uncheckAllCommand);
            removeCommand(sortCommand);

            if (hasCheckedEntries && entryCount > 0) {
                addCommand(uncheckAllCommand);
            }

            if (hasUncheckedEntries && entryCount > 0) {
                addCommand(checkAllCommand);
            }

            if (sortShown) {
                addCommand(sortCommand);
            }
        } catch (Throwable throwable) {
            // Rendering errors are ignored.
        }
    }

    /**
     * In RTL locales with string reversal enabled, passes the part before the first dot through
     * StringUtils.reverseString and keeps the dot and the rest as they are; a text without a dot
     * is passed whole.
     */
    private static String formatLabel(String text) {
        if (ResourceStrings.isRtlLocale && SyncSettings.isReverseStrings()) {
            int dotIndex = text.indexOf('.');
            return dotIndex == -1 ? StringUtils.reverseString(text) : StringUtils.reverseString(text.substring(0, dotIndex)) + text.substring(dotIndex);
        } else {
            return text;
        }
    }

    /**
     * All key presses go to handleGameKey, which maps them to game actions.
     */
    protected final void keyPressed(int keyCode) {
        handleGameKey(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        // No-op.
    }

    /**
     * Null commands come from the view toggles when folder view is disabled and from rows without
     * a secondary command.
     */
    private void removeOptionalCommand(Command command) {
        if (command != null) {
            removeCommand(command);
        }
    }

    private void addOptionalCommand(Command command) {
        if (command != null) {
            addCommand(command);
        }
    }

    /**
     * Must run before selectedIndex changes, as it reads the row still highlighted.
     */
    private void unbindCurrentCommands() {
        MenuItem currentEntry = currentEntry();
        if (currentEntry != null) {
            removeCommand(detailsCommand);
            removeOptionalCommand(currentEntry.secondaryCommand);
            removeOptionalCommand(currentEntry.primaryCommand);
        }
    }

    /**
     * Details is offered only for file rows and not in view mode 2.
     */
    private void bindCurrentCommands() {
        MenuItem currentEntry = currentEntry();
        if (currentEntry != null) {
            addOptionalCommand(currentEntry.primaryCommand);
            addOptionalCommand(currentEntry.secondaryCommand);
            if (viewMode != 2 && currentEntry.type <= 5) {
                addCommand(detailsCommand);
            }
        }
    }

    /**
     * Synchronized so that key presses change selectedIndex and scrollOffset one at a time.
     */
    private synchronized void handleGameKey(int keyCode) {
        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                if (selectedIndex > 0) {
                    unbindCurrentCommands();
                    selectedIndex--;
                    bindCurrentCommands();
                    // Scrolls up when the highlight reaches the top row: scrollOffset 3 with the
                    // highlight moving from 4 to 3 gives scrollOffset 2.
                    if (visibleRows < entries.size() && selectedIndex <= scrollOffset && scrollOffset > 0) {
                        scrollOffset--;
                    }

                    repaint();
                }
                break;
            case Canvas.DOWN:
                int lastIndex = entries.size() - 1;
                if (selectedIndex < lastIndex) {
                    unbindCurrentCommands();
                    selectedIndex++;
                    bindCurrentCommands();
                    // Scrolls down once the highlight reaches the last whole row: 9 visible rows
                    // at scrollOffset 0 with the highlight moving to 8 gives scrollOffset 1.
                    int nextVisibleIndex = scrollOffset + visibleRows - 1;
                    if (visibleRows < entries.size() && selectedIndex >= nextVisibleIndex && nextVisibleIndex <= lastIndex) {
                        scrollOffset++;
                    }

                    repaint();
                }
                break;
            case Canvas.FIRE:
                MenuItem currentEntry = currentEntry();
                if (currentEntry != null) {
                    // FIRE hands the highlighted row to a CommandDispatcher thread, so its work
                    // runs off the event thread.
                    new CommandDispatcher(this, currentEntry).start();
                }
        }
    }

    /**
     * Swaps in the toggle for the other view, drops the folder history and reloads the top level
     * of the new mode; failures are ignored.
     */
    private void setViewMode(int newViewMode) {
        try {
            removeCommand(listViewCommand);
            removeCommand(treeViewCommand);
            viewMode = newViewMode;
            if (currentType != 12 && viewMode != 2) {
                addCommand(newViewMode == 0 ? listViewCommand : treeViewCommand);
            }

            historyStack.removeAllElements();
            navigateTo(null);
        } catch (Exception exception) {
            // Ignored.
        }
    }

    /**
     * Handles the quota confirmation, commands on the canvas, and Back or the other commands on
     * the player form, details form and sort list, returning to the canvas after the form and list
     * cases.
     */
    public final void commandAction(Command command, Displayable displayable) {
        MenuItem currentEntry = currentEntry();
        // The quota confirmation is answered here. OK sets confirmed, all entries are unmarked,
        // and then the waiting worker is woken, so that on OK the file it asked for stays marked.
        if (displayable == SyncAgent.confirmAlert) {
            confirmed = command.getCommandType() == Command.OK;
            setEntryList(false);
            ThreadUtil.notifyWaiters(lock);
            display.setCurrent(this);
        } else {
            if (displayable == this) {
                // Mark runs on its own thread when the quota check may ask for confirmation.
                if (command == selectCommand) {
                    if (!SyncSettings.getBooleanProperty("Stop-On-Quota", true) && !(Thread.currentThread() instanceof CommandDispatcher)) {
                        // The quota check may wait for its confirmation, which this thread must
                        // be free to deliver, so marking runs on a thread of its own as FIRE does.
                        new CommandDispatcher(this, currentEntry).start();
                        return;
                    }
                    setEntrySelected(currentEntry(), true, true);
                    refreshExtraCommands();
                    return;
                }

                if (command == deselectCommand) {
                    setEntrySelected(currentEntry, false, true);
                    refreshExtraCommands();
                    return;
                }

                // Categories (6 to 9) load with their type as the target; folders and roots are
                // pushed on the history and loaded by path.
                if (command == openCommand || command == List.SELECT_COMMAND) {
                    if (isContainer(currentEntry)) {
                        addCommand(backCommand);
                        int menuType = currentEntry.type;
                        boolean isCategory = currentEntry.type == 6 || currentEntry.type == 7 || currentEntry.type == 8 || currentEntry.type == 9;
                        if (isCategory) {
                            navigateTo(new Integer(menuType));
                        } else {
                            historyStack.push(currentEntry.path);
                            navigateTo(currentEntry.path);
                        }
                    }

                    return;
                } else if (command == previewCommand) {
                    Image previewImage;
                    switch (currentEntry.type) {
                        // Image rows get a thumbnail drawn to the full player form size, without
                        // the cache.
                        case 0:
                            previewImage = Image.createImage(playerWidth, playerHeight);
                            drawThumbnail(previewImage.getGraphics(), currentEntry, 0, 0, playerWidth, playerHeight, false);
                            playerForm.append(previewImage);
                            break;
                        case 1:
                        case 2:
                            // Audio and video rows play through a PlayerThread; other types show
                            // the empty form.
                            new PlayerThread(this).start();
                            break;
                    }

                    showPlayer();
                    return;
                } else if (command == detailsCommand) {
                    // Only the details with a value are appended, and their positions are kept for
                    // removal on Back.
                    nameItem.setText(currentEntry.title);
                    if (currentEntry.size > 0L) {
                        sizeItem.setText(currentEntry.sizeText);
                        sizeIndex = detailsForm.append(sizeItem);
                        sizeItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
                    }

                    if (currentEntry.modifiedTime > 0L) {
                        dateItem.setText(currentEntry.dateText);
                        dateIndex = detailsForm.append(dateItem);
                        dateItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
                    }

                    if (StringUtils.isNotEmpty(currentEntry.extension)) {
                        formatItem.setText(currentEntry.extension);
                        formatIndex = detailsForm.append(formatItem);
                        formatItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
                    }

                    if (currentEntry.path != null) {
                        boolean memoryInCard = StringUtils.isCardPath(currentEntry.path);
                        memoryItem.setText(viewMode == 2 ? "" : (memoryInCard ? ResourceStrings.memoryCardShortLabelText : ResourceStrings.phoneMemoryShortLabelText));
                        memoryIndex = detailsForm.append(memoryItem);
                        memoryItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
                    }

                    display.setCurrent(detailsForm);
                    return;
                } else if (command == backCommand) {
                    try {
                        unbindCurrentCommands();
                        // At the top level Back leaves the browser; in view mode 0 it pops the
                        // current folder and loads the one below, or the roots once the history is
                        // empty; other modes return to the category list.
                        if (pendingTarget == null) {
                            outerListener.commandAction(command, displayable);
                        } else if (viewMode == 0) {
                            historyStack.pop();
                            if (historyStack.empty()) {
                                navigateTo(null);
                            } else {
                                navigateTo(historyStack.peek());
                            }
                        } else {
                            navigateTo(null);
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }

                    return;
                } else if (command == sortCommand) {
                    // The chosen option comes back to this method with sortOptionsList as the
                    // displayable.
                    display.setCurrent(sortOptionsList);
                    return;
                } else if (command == checkAllCommand) {
                    setEntryList(true);
                    refreshExtraCommands();
                    return;
                } else if (command == uncheckAllCommand) {
                    setEntryList(false);
                    refreshExtraCommands();
                    return;
                } else if (command == listViewCommand) {
                    setViewMode(1);
                    return;
                } else if (command == treeViewCommand) {
                    setViewMode(0);
                    return;
                }

                if (outerListener == null) {
                    return;
                }

                // Commands added from outside, such as the extra commands, go to the outer
                // listener.
                outerListener.commandAction(command, displayable);
                return;
            }

            if (displayable == playerForm) {
                switch (currentEntry.type) {
                    case 1:
                    case 2:
                        try {
                            if (command == backCommand && player != null) {
                                int playerState = player.getState();
                                // Takes off whichever of Start and Stop the form shows, Stop while
                                // the player is started.
                                playerForm.removeCommand(playerState == Player.STARTED ? stopCommand : playCommand);
                                switch (playerState) {
                                    // A prefetched player is released and closed, a started one
                                    // only stopped, and any other state closed.
                                    case Player.CLOSED:
                                        break;
                                    case Player.PREFETCHED:
                                        player.deallocate();
                                        player.close();
                                        break;
                                    case Player.STARTED:
                                        player.stop();
                                        break;
                                    default:
                                        player.close();
                                }
                            } else if (command == playCommand) {
                                new PlayerThread(this).start();
                            } else if (command == stopCommand) {
                                player.stop();
                            }
                        } catch (MediaException mediaException) {
                            controller.logException(mediaException);
                        }
                }

                // Commands other than Back keep the player form on screen; Back clears it for the
                // next preview.
                if (command != backCommand) {
                    return;
                }

                playerForm.deleteAll();
            } else if (displayable == detailsForm) {
                if (command != backCommand) {
                    return;
                }

                // Deletes in the reverse order of appending, so the positions still held stay
                // valid; the conditions match the ones used when appending, for the same
                // highlighted row.
                currentEntry = currentEntry();
                if (currentEntry.path != null) {
                    detailsForm.delete(memoryIndex);
                }

                if (StringUtils.isNotEmpty(currentEntry.extension)) {
                    detailsForm.delete(formatIndex);
                }

                if (currentEntry.modifiedTime > 0L) {
                    detailsForm.delete(dateIndex);
                }

                if (currentEntry.size > 0L) {
                    detailsForm.delete(sizeIndex);
                }
            } else {
                if (displayable != sortOptionsList) {
                    return;
                }

                if (command != backCommand) {
                    // Sorts again with the key chosen, even the current one, and moves the
                    // commands to the entry now highlighted.
                    unbindCurrentCommands();
                    sortKey = -1;
                    // The list indexes 0 to 3 are the sort keys.
                    sortBy(sortOptionsList.getSelectedIndex());
                    bindCurrentCommands();
                }
            }

            // The form and list cases all return to the canvas here.
            display.setCurrent(this);
        }
    }

    private void showPlayer() {
        playerForm.setTitle(currentEntry().title);
        display.setCurrent(playerForm);
    }

    /**
     * Sorts only when the key differs from the last one; direction flips after each sort, and
     * compareEntries uses it only for dates. Example: choosing date twice from the list sorts
     * newest first, then oldest first.
     */
    private void sortBy(int sortKey) {
        if (this.sortKey != sortKey) {
            this.sortKey = sortKey;
            MenuItem[] items = new MenuItem[entries.size()];
            entries.copyInto(items);
            entries.removeAllElements();
            quickSort(items, 0, items.length - 1, sortAscending);
            sortAscending = !sortAscending;

            for (int itemIndex = 0; itemIndex < items.length; itemIndex++) {
                entries.addElement(items[itemIndex]);
            }
        }
    }

    /**
     * Partitions around the middle item, recurses on the left part and loops on the right part, so
     * the stack grows with the left recursion only.
     */
    private void quickSort(MenuItem[] items, int left, int right, boolean ascending) {
        while (true) {
            int i = left;
            int j = right;
            if (right <= left) {
                return;
            }

            MenuItem pivot = items[(left + right) / 2];

            while (i <= j) {
                while (i < right && compareEntries(items[i], pivot, ascending) < 0) {
                    ++i;
                }

                while (j > left && compareEntries(items[j], pivot, ascending) > 0) {
                    --j;
                }

                if (i <= j) {
                    MenuItem swapItem = items[i];
                    items[i] = items[j];
                    items[j] = swapItem;
                    ++i;
                    --j;
                }
            }

            if (left < j) {
                quickSort(items, left, j, ascending);
            }

            if (i >= right) {
                return;
            }

            left = i;
        }
    }

    /**
     * Types 6 to 12: categories, roots and folders, which open rather than mark.
     */
    private static boolean isContainer(MenuItem item) {
        return item.type == 12 || item.type == 10 || item.type == 11 || item.type == 6 || item.type == 7 || item.type == 8 || item.type == 9;
    }

    /**
     * Containers always come before files; otherwise key 0 compares titles, 1 dates in the given
     * direction, 2 extensions and 3 sizes. sortBy sets sortKey before sorting, so the exception
     * for -1 is not reached from it.
     */
    private int compareEntries(MenuItem left, MenuItem right, boolean ascending) {
        boolean leftIsContainer = isContainer(left);
        if (leftIsContainer ^ isContainer(right)) {
            return leftIsContainer ? -1 : 1;
        } else {
            switch (sortKey) {
                case 0:
                    return left.title.compareTo(right.title);
                case 1:
                    return (left.modifiedTime < right.modifiedTime ? -1 : left.modifiedTime > right.modifiedTime ? 1 : 0) * (ascending ? 1 : -1);
                case 2:
                    return StringUtils.compareStrings(left.extension, right.extension);
                case 3:
                    return (int) (left.size - right.size);
                default:
                    throw new IllegalStateException();
            }
        }
    }

    /**
     * Waits in one-second steps for a running load to finish, then sets the target, shows the
     * canvas and starts run.
     */
    private void navigateTo(Object target) {
        while (loading) {
            ThreadUtil.sleep(1000L);
        }

        pendingTarget = target;
        display.setCurrent(this);
        ThreadUtil.start(this);
    }

    /**
     * Started shows Stop; end of media or stopped releases and closes the player and shows Start
     * again.
     */
    public final void playerUpdate(Player player, String event, Object data) {
        if (StringUtils.equalsIgnoreCase(event, "started")) {
            swapCommand(playerForm, playCommand, stopCommand);
        } else if (StringUtils.equalsIgnoreCase(event, "endOfMedia") || StringUtils.equalsIgnoreCase(event, "stopped")) {
            player.deallocate();
            player.close();
            swapCommand(playerForm, stopCommand, playCommand);
        }
    }

    /**
     * Clears the list and shows the wait text, fills entries for pendingTarget and viewMode, sets
     * a no-files or no-access status when needed, then shows or hides the extra commands and binds
     * the highlighted row's commands. loading stays true for the whole pass.
     */
    public final void run() {
        loading = true;
        statusText = ResourceStrings.waitText;
        repaint();
        // The commands of the row still highlighted go before the highlight moves to the top.
        unbindCurrentCommands();
        scrollOffset = 0;
        selectedIndex = 0;
        thumbnailCache.clear();

        try {
            int entryCount = entries.size();
            if (entryCount > 0) {
                entries.removeAllElements();
                scrollOffset = 0;
                selectedIndex = 0;
            }

            if (viewMode == 0) {
                if (pendingTarget == null) {
                    Enumeration roots = FileSystemRegistry.listRoots();
                    while (roots.hasMoreElements()) {
                        String rootPath = (String) roots.nextElement();
                        String normalizedPath = StringUtils.normalizePath(rootPath);
                        // Card roots are type 11 and other roots 10; the title is the root name as
                        // listed and the path its normalized form.
                        int type = StringUtils.isCardPath(normalizedPath) ? 11 : 10;
                        addEntry(type, rootPath, normalizedPath, openCommand, null, false);
                    }
                } else {
                    scanPath((String) pendingTarget, currentType);
                }
            } else {
                if (pendingTarget == null) {
                    // A fourth category is shown only when extensions of group 5 exist.
                    int typeCount = SyncSettings.hasOtherExtensions(5) ? 4 : 3;

                    for (int typeIndex = 0; typeIndex < typeCount; typeIndex++) {
                        addEntry(typeIndex + 6, menuLabels[typeIndex], null, openCommand, null, false);
                    }

                    addCommand(backCommand);
                } else {
                    // Category types 6 to 9 map to file types 0 to 3.
                    int targetType = ((Integer) pendingTarget).intValue() - 6;
                    if (viewMode == 2) {
                        for (int fileIndex = 0; fileIndex < fileInfos.size(); fileIndex++) {
                            FileResource fileResource = (FileResource) fileInfos.elementAt(fileIndex);
                            Integer type = (Integer) typeByExtension.get(fileResource.getExtension());
                            if (type != null && type.intValue() == targetType) {
                                MenuItem item = findSelectedEntry(fileResource.getUrl());
                                if (item == null) {
                                    item = new MenuItem();
                                }

                                item.extension = fileResource.getExtension();
                                item.type = targetType;
                                // visible carries the record's hidden flag; paint shows the sync
                                // icon for such rows.
                                item.visible = fileResource.isHidden();
                                item.title = fileResource.getName();
                                item.path = fileResource.getUrl();
                                if (item.path == null) {
                                    // Records with no URL get a path built from their length and
                                    // full path.
                                    item.path = new StringBuffer(String.valueOf(fileResource.getLength())).append("/").append(fileResource.getFullPath()).toString();
                                }

                                item.size = fileResource.getLength();
                                item.sizeText = StringUtils.concat(Integer.toString(StringUtils.toKilobytes(item.size)), "kB");
                                item.iconTile = item.type == 2 ? (StringUtils.equalsIgnoreCase(item.extension, "amr") || StringUtils.equalsIgnoreCase(item.extension, "wav") ? 4 : 2) : item.type;
                                item.iconTile = item.iconTile != 10 && item.iconTile != 11 ? item.iconTile : 12;
                                if (SyncSettings.showThumbnailsForDownload) {
                                    item.data = fileResource.getContent();
                                } else {
                                    item.data = null;
                                }

                                // Marked records keep their row object and get Unmark; others get
                                // Mark.
                                item.primaryCommand = findSelectedEntry(fileResource.getUrl()) == null ? selectCommand : deselectCommand;
                                item.secondaryCommand = null;
                                item.payload = fileResource;
                                entries.addElement(item);
                            }
                        }

                        sortKey = -1;
                        // Remote lists are sorted by size; sortKey is reset so the sort always
                        // runs.
                        sortBy(3);
                        removeCommand(sortCommand);
                        removeOptionalCommand(treeViewCommand);
                    } else {
                        Enumeration roots = FileSystemRegistry.listRoots();
                        while (roots.hasMoreElements()) {
                            String rootPath = StringUtils.normalizePath((String) roots.nextElement());
                            // In view mode 1 each root is scanned in turn for the chosen type.
                            scanPath(rootPath, targetType);
                        }
                    }
                }
            }

            statusText = "";
            if (entries.size() == 0) {
                statusText = ResourceStrings.noFilesFoundText;
            }

            repaint();
        } catch (SecurityException securityException) {
            statusText = ResourceStrings.notAuthToAccessFileSystemText;
            repaint();
        } catch (Throwable throwable) {
            statusText = "";
            repaint();
        }

        // Runs even after an error, so the commands always match the list left on screen.
        refreshExtraCommands();
        if (entries.size() > 0) {
            bindCurrentCommands();
        }

        loading = false;
    }

    /**
     * Shows every extra command while at least one file is marked, and removes them all otherwise.
     */
    private void refreshExtraCommands() {
        int commandCount = extraCommands.size();
        int selectedCount = selectedEntries.size();

        for (int commandIndex = 0; commandIndex < commandCount; commandIndex++) {
            if (selectedCount > 0) {
                addCommand((Command) extraCommands.elementAt(commandIndex));
            } else {
                removeCommand((Command) extraCommands.elementAt(commandIndex));
            }
        }
    }

    /**
     * Opens one folder, scans it and closes it; an IOException is reported and the caller's scan
     * goes on with its next entry.
     */
    private void scanPath(String path, int targetType) {
        try {
            FileConnection fileConnection = StringUtils.openFileConnection(path);
            try {
                scanDirectory(fileConnection, path, targetType);
            } finally {
                fileConnection.close();
            }
        } catch (IOException ioException) {
            reportError("", ioException);
        }
    }

    /**
     * targetType Integer.MAX_VALUE lists every type, and 12 lists only folders. For other types
     * the scan recurses into subfolders, each through a connection of its own.
     */
    private void scanDirectory(FileConnection fileConnection, String path, int targetType) throws IOException {
        // One-element array so findMediaFileInfo can hand back the hidden flag.
        boolean[] hidden = {true};

        try {
            Enumeration entriesEnum = fileConnection.list();
            while (entriesEnum.hasMoreElements()) {
                String name = (String) entriesEnum.nextElement();
                String full = StringUtils.concat(path, name);
                if (name.endsWith("/")) {
                    if (targetType == Integer.MAX_VALUE || targetType == 12) {
                        addEntry(12, name.substring(0, name.length() - 1), full, openCommand, null, false);
                    } else {
                        scanPath(full, targetType);
                    }
                } else if (targetType != 12) {
                    int dot = name.lastIndexOf('.');
                    if (dot >= 0) {
                        String ext = name.substring(dot + 1).toLowerCase();
                        Object typeObject = typeByExtension.get(ext);
                        if (typeObject != null) {
                            int type = ((Integer) typeObject).intValue();
                            if (targetType == Integer.MAX_VALUE || targetType == type) {
                                // Files not found in mediaFileInfos are left out of the list.
                                if (findMediaFileInfo(hidden, full, name)) {
                                    if (hidden[0]) {
                                        // Hidden files cannot be marked: their primary command is
                                        // the preview.
                                        addEntry(type, name, full, previewCommand, null, hidden[0]);
                                    } else {
                                        addEntry(type, name, full, findSelectedEntry(full) != null ? deselectCommand : selectCommand, previewCommand, hidden[0]);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException ioException) {
            // The folder path becomes the exception message that scanPath reports.
            throw new IOException(path);
        }

        // Sorted with key 1 (date), newest first, over all entries found so far: the last call, for
        // the folder the scan started from, sorts the whole list.
        sortKey = -1;
        sortAscending = false;
        sortBy(1);
    }

    // Looks the file up by name and by its path without the "file://" prefix; stores its hidden flag.
    private boolean findMediaFileInfo(boolean[] hidden, String path, String name) {
        // Returns false, leaving hidden[0] as it was, when no record has both the same name and
        // the same path.
        int size = mediaFileInfos.size();
        // Cutting the first seven characters keeps the slash that follows the prefix, the form the
        // records' full paths are compared in.
        String fullPath = path.startsWith("file://") ? path.substring(7) : path;
        for (int infoIndex = 0; infoIndex < size; infoIndex++) {
            FileResource fileResource = (FileResource) mediaFileInfos.elementAt(infoIndex);
            if (fileResource.getName().equals(name) && fileResource.getFullPath().equals(fullPath)) {
                hidden[0] = fileResource.isHidden();
                return true;
            }
        }

        return false;
    }

    /**
     * Acts at once on the given displayable, without going through the event thread as addCommand
     * here does.
     */
    private static void swapCommand(Displayable displayable, Command remove, Command add) {
        displayable.removeCommand(remove);
        displayable.addCommand(add);
    }

    private void reportError(String prefix, Throwable throwable) {
        // The prefix and the exception text go to the controller's error queue, with 2 as its
        // second argument.
        controller.queueError(new StringBuffer(String.valueOf(prefix)).append(throwable.toString()).toString(), 2);
    }

    /**
     * Returns the payload of each marked row: a path String for scanned files, or a FileResource
     * for rows from fileInfos.
     */
    public final Vector getSelectedInfos() {
        Vector selectedInfos = new Vector();
        for (int entryIndex = 0; entryIndex < selectedEntries.size(); entryIndex++) {
            selectedInfos.addElement(((MenuItem) selectedEntries.elementAt(entryIndex)).payload);
        }
        return selectedInfos;
    }

    /**
     * Total of the marked sizes, converted once at the end by StringUtils.toKilobytes.
     */
    public final int getSelectedSizeKb() {
        long totalBytes = 0;
        for (int entryIndex = 0; entryIndex < selectedEntries.size(); entryIndex++) {
            totalBytes += ((MenuItem) selectedEntries.elementAt(entryIndex)).size;
        }
        return StringUtils.toKilobytes(totalBytes);
    }

    /**
     * Only empties the marks; row commands and the screen are unchanged until they are next
     * rebuilt.
     */
    public final void clearSelection() {
        selectedEntries.removeAllElements();
    }

    /**
     * The command is not shown until refreshExtraCommands or rebindExtraCommands runs.
     */
    public final void addExtraCommand(Command command) {
        extraCommands.addElement(command);
    }

    /**
     * Removes and re-adds each extra command, whatever the selection, through the event thread in
     * order.
     */
    private void rebindExtraCommands() {
        for (int commandIndex = 0; commandIndex < extraCommands.size(); commandIndex++) {
            removeCommand((Command) extraCommands.elementAt(commandIndex));
        }
        for (int commandIndex = 0; commandIndex < extraCommands.size(); commandIndex++) {
            addCommand((Command) extraCommands.elementAt(commandIndex));
        }
    }

    /**
     * A single Alert is reused for every warning and titled with the MIDlet-Name property.
     */
    private void showWarning(String message) {
        if (warningAlert == null) {
            warningAlert = new Alert(SyncSettings.getStringProperty("MIDlet-Name", ""));
        }
        warningAlert.setType(AlertType.WARNING);
        warningAlert.setString(message);
        controller.showAlertObject(warningAlert);
    }

    /**
     * Static accessors that let other classes in the package, such as the player and dispatcher
     * threads, reach the highlighted row, the player form and the player.
     */
    static MenuItem getCurrentEntry(FileBrowserCanvas canvas) {
        return canvas.currentEntry();
    }

    static Form getPlayerForm(FileBrowserCanvas canvas) {
        return canvas.playerForm;
    }

    static void setPlayer(FileBrowserCanvas canvas, Player player) {
        canvas.player = player;
    }

    static Player getPlayer(FileBrowserCanvas canvas) {
        return canvas.player;
    }

    static void showPlayerForm(FileBrowserCanvas canvas) {
        canvas.showPlayer();
    }

    static int getPlayerWidth(FileBrowserCanvas canvas) {
        return canvas.playerWidth;
    }

    static int getIconHeight(FileBrowserCanvas canvas) {
        return canvas.iconHeight;
    }

    // Draws at a fixed y of 4; the y argument is not used.
    static void drawIconPlaceholder(FileBrowserCanvas canvas, Graphics graphics, MenuItem item, int x, int y) {
        canvas.drawPlaceholder(graphics, item, x, 4);
    }

    static SyncContext getController(FileBrowserCanvas canvas) {
        return canvas.controller;
    }
}
