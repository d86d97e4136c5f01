/*
 * An exception that keeps an optional cause in its own field; printStackTrace, getMessage and
 * toString each add the cause or fall back to it.
 */
package com.evrozo.client;

public class WrappedException extends Exception
{
	private Throwable cause = null;

	public WrappedException()
	{
	}

	public WrappedException(String message)
	{
		super(message);
	}

	public WrappedException(String message, Throwable cause)
	{
		super(message);

		this.cause = cause;
	}

	public void printStackTrace()
	{
		// Prints this trace, then the cause's trace under a "Caused by:" line.
		super.printStackTrace();

		if (this.cause != null)
		{
			System.err.print("Caused by: ");

			this.cause.printStackTrace();
		}
	}

	/**
	 * The exception's own message wins. Without one, the cause's message is used, so a wrapped
	 * exception with no text still explains itself.
	 */
	public String getMessage()
	{
		String message;
		if ((message = super.getMessage()) != null) {
			return message;
		}

		if (this.cause != null) {
			return this.cause.getMessage();
		}

		return null;
	}

	public String toString()
	{
		String text = super.toString();

		if (this.cause != null) {
			// With message "x" and an IOException cause, this gives the class name and ": x", then
			// a new line with "Caused by: java.io.IOException".
			return text + "\nCaused by: " + this.cause.toString();
		}

		return text;
	}
}
