package com.evrozo.client;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

final class MenuItem
{
	String label;
	String hint;
	String tooltip;
	int itemIndex = -1;
	int parentIndex = -1;
	long createdTime = -1L;
	String url;
	long expiry = -1L;
	String mimeType;
	boolean selected = false;

	boolean visible;

	Image icon;

	byte[] data;

	Command primaryCommand;

	Command secondaryCommand;

	Object payload;
}
