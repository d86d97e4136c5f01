/*
 * A thread that hands a menu item's primary command to the canvas's commandAction, with the canvas
 * as the source, away from the caller's thread.
 */
package com.evrozo.client;

final class CommandDispatcher extends Thread
{
	private FileBrowserCanvas canvas;
	private final MenuItem item;

	CommandDispatcher(FileBrowserCanvas canvas, MenuItem item)
	{
		this.canvas = canvas;
		this.item = item;
	}
	public final void run() {
		this.canvas.commandAction(this.item.primaryCommand, this.canvas);
	}
}
