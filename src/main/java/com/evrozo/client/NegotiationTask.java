package com.evrozo.client;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends the identification text message of a preloaded client to the number the server gave
 * (RetrieveServerAccount). The key then arrives by text message. A failure is handed back to the
 * SessionManager, and its lock is notified when the task ends.
 */
final class NegotiationTask implements Runnable
{
	private final SessionManager manager;

	NegotiationTask(SessionManager manager)
	{
		this.manager = manager;
	}

	public void run()
	{
		MessageConnection connection = null;
		try
		{
			// Opens a client connection that sends to the number the server gave.
			connection = (MessageConnection)Connector.open("sms://" + SessionManager.getMsisdn(this.manager));
			TextMessage message = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
			// "IdentifyDevice <device identifier>;<user agent>;<client version>"
			message.setPayloadText("IdentifyDevice " + SessionManager.getDeviceIdentifier(this.manager) + ";"
				+ SessionManager.getUserAgent(this.manager) + ";" + SessionManager.getMidletVersion(this.manager));
			connection.send(message);
		}
		catch (SecurityException e)
		{
			// A refused permission is reported through its own call, apart from other failures.
			SessionManager.setSecurityFailure(this.manager, e);
		}
		catch (Throwable t)
		{
			SessionManager.setFailure(this.manager, t);
		}
		finally
		{
			if (connection != null)
			{
				try
				{
					// A failure to close is ignored: the message was already sent, or its failure
					// was already recorded.
					connection.close();
				}
				catch (IOException e)
				{
				}
			}
			// The lock is notified on every path, so a thread waiting on it wakes after a failure
			// too.
			ThreadUtil.notifyWaiters(SessionManager.getLock(this.manager));
		}
	}
}
