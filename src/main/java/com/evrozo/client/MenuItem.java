/*
 * A plain record for one menu entry: its display text, icon, size and date, its data and the
 * commands it triggers. -1 marks an unset type, icon tile, time and size.
 */
package com.evrozo.client;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

final class MenuItem
{
	String path;
	String title;
	String extension;
	int type = -1;
	int iconTile = -1;
	long modifiedTime = -1L;
	String dateText;
	long size = -1L;
	String sizeText;
	boolean thumbnailFailed = false;

	boolean visible;

	Image icon;

	byte[] data;

	/**
	 * The command that CommandDispatcher passes to the canvas.
	 */
	Command primaryCommand;

	Command secondaryCommand;

	Object payload;
}
