package com.evrozo.client;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

/**
 * What the engines, the connection and the file browser may ask of the running client: logging,
 * progress, alerts and the screens a server answer brings. SyncAgent implements it.
 */
public interface SyncContext {

	void appendLog(String line);

	void showInfo(String message);

	void showTimedInfo(String message);

	void queueError(String message, int errorLevel);

	void logException(Throwable e);

	void logError(Throwable e);

	void showActionScreen(TextInputState info, boolean wait);

	void returnToMain();

	void waitAndSyncNow(String arg);

	void showConfirm(String title, String message, Command option, CommandListener listener, boolean alert);

	void showAlertObject(Alert alert);

	/**
	 * The vector holds FileResource items; those the last server answer left hidden can be
	 * previewed in the browser but not marked.
	 */
	void showActionList(Vector fileInfos);
}
