package com.evrozo.client;

import javax.microedition.io.HttpConnection;

/**
 * Waits for the server's answer on its own thread, so that the requesting thread can give up
 * after a time of its own and stop when the user cancels.
 */
final class ResponseWaiter implements Runnable
{
	private final HttpConnection connection;

	/**
	 * The fields are volatile so the waiting thread sees what this thread wrote without locking.
	 */
	private volatile boolean done = false;
	private volatile Exception error = null;
	private volatile int responseCode = -1;

	/**
	 * @param client the client that sent the request on the connection
	 */
	ResponseWaiter(HttpClient client, HttpConnection connection)
	{
		this.connection = connection;
	}

	public void run()
	{
		try
		{
			this.responseCode = this.connection.getResponseCode();
		}
		catch (Exception e)
		{
			this.error = e;
		}
		finally
		{
			// done is set last and also after an exception, so a reader that sees it true also
			// sees the error or the code. responseCode stays -1 on failure.
			this.done = true;
		}
	}

	boolean isDone()
	{
		return this.done;
	}

	/** The exception getResponseCode threw, or null. */
	Exception getError()
	{
		return this.error;
	}

	int getResponseCode()
	{
		return this.responseCode;
	}
}
