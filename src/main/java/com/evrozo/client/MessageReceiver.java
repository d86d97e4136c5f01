/*
 * Waits for one incoming message on the connection and acts on it. Text that arrives while the
 * agent has a state starts waitAndSyncNow. A message with no text and no stored secret starts
 * action 12; every other case does nothing, and any exception is shown through the agent.
 */
package com.evrozo.client;

import javax.wireless.messaging.MessageConnection;

final class MessageReceiver
	implements Runnable
{
	private SyncAgent agent;
	private MessageConnection connection;
	String message;

	public MessageReceiver(SyncAgent agent, MessageConnection connection)
	{
		this.agent = agent;
		this.message = null;
		this.connection = connection;
	}

	public final void run()
	{
		try {
			// receive blocks until a message arrives, so this runs on its own thread.
			this.message = SyncAgent.extractMessageText(this.connection.receive());
			if ((SyncAgent.getAgentState(this.agent) == null) || (this.message == null))
			{
				if ((this.message != null) || (SyncSettings.getSecret() != null))
					return;
				SyncAgent.startActionNoArg(12);
				return;
			}
			this.agent.waitAndSyncNow(this.message);
			return;
		}
		catch (Exception e)
		{
			this.agent.showInfo(e.getMessage());
		}
	}
}
