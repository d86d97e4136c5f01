package com.evrozo.client;

/**
 * The server answered with an HTTP status other than 200.
 */
public class ServerException extends WrappedException
{
	/**
	 * The HTTP status the server answered with.
	 */
	private final int code;

	public ServerException(int code, String message)
	{
		super(message);

		this.code = code;
	}
}
