package com.evrozo.client;

/**
 * Posts the answer to a server dialog (GDOperation) on its own thread and then wakes the
 * provider that waits for it, on failure too.
 */
final class SendTask implements Runnable
{
	private final SessionManager manager;
	private final Object provider;
	private final byte[] data;
	private final String commandType;
	private final boolean waitInBackground;

	/**
	 * @param commandType the YJ-CommandType of the request: "Action" or "Result"
	 * @param waitInBackground whether the answer is waited for in steps that a pause can stop
	 */
	SendTask(SessionManager manager, Object provider, byte[] data, String commandType, boolean waitInBackground)
	{
		this.manager = manager;
		this.provider = provider;
		this.data = data;
		this.commandType = commandType;
		this.waitInBackground = waitInBackground;
	}

	public void run()
	{
		// Each send uses a new HttpClient of its own.
		HttpClient h = new HttpClient();
		try
		{
			h.post("GDOperation", this.commandType, this.data);
			h.readResponse(this.waitInBackground, null);
		}
		catch (Throwable e)
		{
			// Failures are only logged. The provider still wakes up and gets no result from here.
			this.manager.context.logException(e);
		}
		finally
		{
			// The connection is closed and the provider notified on every path, so a waiting
			// provider never stays blocked.
			h.closeConnection();
			ThreadUtil.notifyWaiters(this.provider);
		}
	}
}
