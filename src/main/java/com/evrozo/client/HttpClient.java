/*
 * Sends sync requests over HTTP and turns the replies into streams or exceptions. Each instance
 * owns one connection, its two streams and its response code. Cookie, session id, pause flag and
 * device identity are static and shared by all instances. A request runs openConnection, which
 * builds the URL and headers, then openPostStream or sendGet, then readResponse, which reads the
 * code, stores the session or cookie and raises server errors; openInputStream then gives the
 * body. closeConnection clears the instance state, and checkPaused between steps makes a pause
 * abort the request with SyncFailure.
 */
package com.evrozo.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class HttpClient
{
	/**
	 * Extra headers sent with every request of this instance until they are removed. A GET drops
	 * Content-Length, and postChunked removes its packet headers after the last packet.
	 */
	private final Hashtable requestHeaders = new Hashtable();

	private HttpConnection connection = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;

	/**
	 * -1 means no code has been read on the current connection; readResponse fetches one only
	 * then, and closeConnection sets it back.
	 */
	private int responseCode = -1;
	private static long timeout = 40000L;
	private static String uKey = null;
	private static String userAgent = "Generic";
	private static String agent = "J2ME";
	private static String protocol = "2.0";
	private static String deviceId = "0";
	private static String cookie = null;
	private static String sessionId = null;

	private static String language = "en";
	/**
	 * Set by pause and cleared by resume; checkPaused throws for as long as it is set.
	 */
	private static boolean paused = false;

	private static SyncContext syncContext = null;

	static
	{
		// Loads the identity values from settings when the class is first used, with no cookie and
		// no session.
		init(null, null);
	}

	public static void setListener(SyncContext context) {
		syncContext = context;
	}

	public static void setLanguage(String languageCode) {
		language = languageCode;
	}

	public static void setTimeout(long timeoutMillis)
	{
		timeout = timeoutMillis;
	}

	/**
	 * The settings values are copied into statics here, so requests only carry changed settings
	 * after init runs again.
	 */
	public static void init(String initialCookie, String initialSessionId)
	{
		userAgent = SyncSettings.getUserAgent();
		deviceId = SyncSettings.getStoredDeviceId();
		agent = SyncSettings.getMidletVersion();
		protocol = SyncSettings.getProtocolVersion();

		uKey = SyncSettings.getDeviceId();

		cookie = initialCookie;
		sessionId = initialSessionId;

		// A session id takes the place of the cookie
		if (StringUtils.isNotEmpty(initialSessionId))
			cookie = null;
	}

	public final void addLongHeader(String name, long value)
	{
		setHeader(name, Long.toString(value));
	}

	public final void setHeader(String name, String value)
	{
		requestHeaders.put(name, value);
	}

	private void openConnection(String url, String method, String command, String commandType)
		throws IOException, SyncFailure
	{
		try
		{
			System.out.println("opening connection");

			// Closing first gives a reused instance fresh streams and a response code of -1.
			closeConnection();

			checkPaused();
			try
			{
				// The current time is added as a path segment, and the session id follows after
				// ';'. For base u, time t and session s the URL becomes u/t;s, and without a
				// session it is u/t.
				url = url + "/" + System.currentTimeMillis() + 
					(StringUtils.isNotEmpty(sessionId) ? ";" + sessionId : "");

				System.out.println("the url is " + url);

				// Mode 0 opens directly through Connector; any other mode goes through
				// ProxyConnection with the shared context.
				if (SyncSettings.getConnectionMode() == 0)
					this.connection = ((HttpConnection)Connector.open(url));
				else
				{
					this.connection = new ProxyConnection(syncContext);
					((ProxyConnection)this.connection).open(url);
				}
			}
			catch (IOException e)
			{
				closeConnection();
				// This path dereferences syncContext, so setListener must have been called before
				// an open can fail.
				syncContext.queueError("IOException openConnection", 2);
				throw e;
			}
			catch (SecurityException e)
			{
				closeConnection();
				throw e;
			}

			// A pause that came during the open is caught before any header is set.
			checkPaused();

			this.connection.setRequestMethod(method);
			if (method == "GET")
				this.requestHeaders.remove("Content-Length");
			String property;
			Enumeration keys;
			// The cookie is sent only while no session id has replaced it (see init and
			// readResponse).
			if (cookie != null)
				this.connection.setRequestProperty("Cookie", cookie);
			this.connection.setRequestProperty("User-Agent", userAgent);

			this.connection.setRequestProperty("YJ-UserAgent", userAgent);

			this.connection.setRequestProperty("Content-Type", "application/octet-stream");
			this.connection.setRequestProperty("Accept", SyncSettings.getContentType("application/octet-stream,text/plain"));

			this.connection.setRequestProperty("Cache-Control", "no-cache");
			this.connection.setRequestProperty("Pragma", "no-cache");

			this.connection.setRequestProperty("X-Wap-Proxy-Cookie", "none");

			this.connection.setRequestProperty("Accept-Language", language);

			this.connection.setRequestProperty("YJ-UserID", SyncSettings.getUserId());

			this.connection.setRequestProperty("YJ-Password", SyncSettings.getPassword());

			this.connection.setRequestProperty("YJ-Agent", agent);

			this.connection.setRequestProperty("YJ-Protocol", protocol);

			this.connection.setRequestProperty("YJ-Command", command);

			if (deviceId != null)
				this.connection.setRequestProperty("YJ-DeviceID", deviceId);

			if (uKey != null)
				this.connection.setRequestProperty("YJ-UKey", uKey);

			if (commandType != null)
				this.connection.setRequestProperty("YJ-CommandType", commandType);

			// Adds the SMS centre address when the platform reports one.
			if ((property = System.getProperty("wireless.messaging.sms.smsc")) != null)
			{
				this.connection.setRequestProperty("YJ-SmscID", property);
			}

			String msisdn = SyncSettings.getAppProperty("msisdn");
			// The msisdn goes out only when the app properties name a header for it and also give
			// a non-empty number.
			if (StringUtils.isNotEmpty(property = SyncSettings.getAppProperty("msisdn-header")))
			{
				if (StringUtils.isNotEmpty(msisdn))
					this.connection.setRequestProperty(property, msisdn);
			}
			// Instance headers, such as Content-Length and the packet headers from postChunked,
			// are set after the fixed ones.
			keys = this.requestHeaders.keys();
			while (keys.hasMoreElements())
			{
				String key = (String)keys.nextElement();
				this.connection.setRequestProperty(key, (String)this.requestHeaders.get(key)); }
		}
		catch (Throwable t)
		{
			throw t;
		}
	}

	public final OutputStream openPostStream(String command, String commandType) throws WrappedException {
		return openPostStream(SyncSettings.getServerUrl(), command, commandType);
	}

	/**
	 * Opens a POST and its output stream. Every failure closes the connection and is rethrown as
	 * WrappedException, with a message chosen by the kind of failure.
	 */
	private OutputStream openPostStream(String url, String command, String commandType)
		throws WrappedException
	{
		try
		{
			openConnection(url, "POST", command, commandType);
			this.outputStream = this.connection.openOutputStream();
		}
		catch (IOException e)
		{
			closeConnection();
			throw new WrappedException(
				StringUtils.format(ResourceStrings.failedToSendHttpRequestText, "POST"), e);
		}
		catch (SecurityException e)
		{
			closeConnection();
			throw new WrappedException(
				StringUtils.format(ResourceStrings.notAuthToSendHttpRequestText, "POST"), e);
		}
		catch (Throwable e)
		{
			closeConnection();
			throw new WrappedException(
				StringUtils.format(ResourceStrings.errorSendingHttpRequestText, "POST"), e);
		}
		return this.outputStream;
	}

	/**
	 * A GET goes straight to readResponse; the result is readResponse's dialog flag, and any
	 * failure closes the connection before it is rethrown.
	 */
	public final boolean sendGet(String url, String command, String commandType, boolean waitInBackground)
		throws IOException, WrappedException
	{
		try
		{
			openConnection(url, "GET", command, commandType);
			return readResponse(waitInBackground, null);
		}
		catch (Throwable e)
		{
			closeConnection();
			throw e;
		}
	}

	/**
	 * When no uKey is known yet, it takes YJ-UKey from this response and stores it as the device
	 * id, an empty string if absent; a missing header leaves uKey null, so the next response is
	 * read for it again. Redirect headers that differ from the current server URL replace the
	 * server URL or set the TCP URL. Settings are saved only when setDeviceId reports a change.
	 */
	private void processHeaders() throws WrappedException
	{
		boolean changed = false;
		if (uKey == null)
		{
			try
			{
				uKey = this.connection.getHeaderField("YJ-UKey");
			}
			catch (IOException e)
			{
				throw new WrappedException(ResourceStrings.failedToGetUkeyText, e);
			}
			changed = SyncSettings.setDeviceId(uKey == null ? "" : uKey);
		}
		String redirect;
		try
		{
			if ((StringUtils.isNotEmpty(redirect = this.connection.getHeaderField("YJ-Redirect"))) && 
				(!StringUtils.isEqual(redirect, SyncSettings.getServerUrl()))) {
				SyncSettings.overrideServerUrl(redirect);
			}
		}
		catch (IOException e)
		{
			// Redirect headers are optional
		}
		try
		{
			if ((StringUtils.isNotEmpty(redirect = this.connection.getHeaderField("YJ-Redirect-TCP"))) && 
				(!StringUtils.isEqual(redirect, SyncSettings.getServerUrl()))) {
				SyncSettings.setTcpUrl(redirect);
			}
		}
		catch (IOException e)
		{
			// Redirect headers are optional
		}

		if (changed)
			SyncSettings.saveSettings();
	}

	/**
	 * Later calls return the cached stream; the first call processes the headers, then opens the
	 * body stream.
	 */
	public final InputStream openInputStream() throws WrappedException
	{
		if (this.inputStream != null)
			return this.inputStream;
		try
		{
			processHeaders();

			this.inputStream = this.connection.openDataInputStream();
		}
		catch (IOException e)
		{
			closeConnection();
			throw new WrappedException(ResourceStrings.failedToReceiveHttpResponseText, e);
		}
		catch (SecurityException e)
		{
			closeConnection();
			throw new WrappedException(ResourceStrings.notAuthToReceiveHttpResponseText, e);
		}
		return this.inputStream;
	}

	/**
	 * The code is fetched only while responseCode is -1, so later calls repeat just the checks
	 * below. Closing a pending output stream first ends the request body. Returns true when the
	 * server asks for a generic dialog, otherwise false. When headers is non-null, every header is
	 * looked up in that table instead of on the connection.
	 */
	public final boolean readResponse(boolean waitInBackground, Hashtable headers)
		throws IOException, WrappedException
	{
		try
		{
			if (this.responseCode == -1)
			{
				if (this.connection == null)
					throw new WrappedException(ResourceStrings.connectionClosedText);
				try
				{
					if (this.outputStream != null)
					{
						this.outputStream.close();
						this.outputStream = null;
					}

					checkPaused();
					if (waitInBackground) {
						// Waits in steps so that a pause can stop a slow response
						ResponseWaiter waiter = new ResponseWaiter(this, this.connection);

						new Thread(waiter).start();

						// Polls every 2000 ms. With the default timeout of 40000 this makes at
						// most 20 sleeps, counted in steps rather than in measured time.
						for (long waited = 0L; (waited < timeout) && (!waiter.isDone()); waited += 2000L)
						{
							Thread.sleep(2000L);
							checkPaused();
						}
						// A waiter still running at the timeout becomes an IOException, which the
						// catch below answers by closing the connection.
						if (!waiter.isDone())
						{
							throw new IOException("");
						}
						if (waiter.getError() != null)
						{
							throw waiter.getError();
						}
						this.responseCode = waiter.getResponseCode();
					} else {
						this.responseCode = this.connection.getResponseCode();
					}
					processHeaders();
				}
				catch (SyncFailure e)
				{
					closeConnection();
					throw e;
				}
				catch (IOException e)
				{
					closeConnection();
					throw e;
				}
				catch (SecurityException e)
				{
					closeConnection();
					throw new WrappedException(ResourceStrings.notAuthToReceiveHttpResponseText, 
						e);
				}
				catch (Throwable e)
				{
					closeConnection();
					throw new WrappedException(ResourceStrings.unexpectedErrorText, e);
				}
				String session;
				// A session id in the reply replaces the cookie. Otherwise the Set-Cookie value up
				// to the first ';' is kept: "id=5; Path=/" gives "id=5". A value with no ';', or
				// one that starts with ';', leaves the cookie unchanged.
				if ((session = getHeaderValue(this.connection, headers, "YJ-SessionID")) != null)
				{
					sessionId = session;

					cookie = null;
				}
				else
				{
					String setCookie;
					// Both spellings are tried because a headers table is matched by exact case.
					if ((setCookie = getHeaderValue(this.connection, headers, "Set-cookie")) == null)
						setCookie = getHeaderValue(this.connection, headers, "Set-Cookie");
					int end;
					if ((setCookie != null) && ((end = setCookie.indexOf(';')) > 0)) {
						cookie = setCookie.substring(0, end);
					}
				}
			}
			try
			{
				// Any code other than 200 fails with a ServerException that carries the code and
				// the response message.
				if (this.responseCode != 200)
				{
					throw new ServerException(this.responseCode, 
						StringUtils.format(ResourceStrings.serverErrorText, this.responseCode + " " + 
						this.connection.getResponseMessage()));
				}

				String dialog;
				if ((StringUtils.isNotEmpty(dialog = getHeaderValue(this.connection, headers, "YJ-GenericDialog"))) && 
					(StringUtils.parseBoolean(dialog)))
				{
					return true;
				}

				String errorCode;
				if (StringUtils.isNotEmpty(errorCode = getHeaderValue(this.connection, headers, "YJ-ErrorCode")))
				{
					String errorMessage;
					if (StringUtils.isNotEmpty(errorMessage = getHeaderValue(this.connection, headers, "YJ-ErrorMessage")))
						errorMessage = new String(StringUtils.decodeBase64(errorMessage), "UTF-8");
					String errorLevel;
					// Level "0" is only reported to the listener; any other level fails the request
					if (((errorLevel = getHeaderValue(this.connection, headers, "YJ-ErrorLevel")) == null) || 
						(!errorLevel.equals("0")) || (syncContext == null)) {
						throw new WrappedException(StringUtils.format(ResourceStrings.serverErrorText, 
							StringUtils.isNotEmpty(errorMessage) ? errorMessage : errorCode));
					}
					// At level 0 with a listener, the message is shown and the call goes on to
					// return false as a success.
					syncContext.showTimedInfo(errorMessage);
				}

				return false;
			}
			catch (IOException e)
			{
				// Failures of getResponseMessage and of UTF-8 decoding, both IOExceptions, end up
				// here.
				throw new WrappedException(ResourceStrings.failedToGetResponseMessageText);
			}
		}
		catch (Throwable t)
		{
			throw t;
		}
	}

	public final InputStream post(String command, String commandType, byte[] data) throws WrappedException
	{
		// Sends the whole array, split into packets as postChunked decides.
		return postChunked(command, commandType, data, data.length);
	}

	// Sends the data in packets of the configured size, one request per packet
	public final InputStream postChunked(String command, String commandType, byte[] data, int length)
		throws WrappedException
	{
		try
		{
			long chunkSize;
			// A packet size of 0 sends everything in a single request.
			if ((chunkSize = SyncSettings.getPacketSize()) == 0L) {
				chunkSize = length;
			}
			// For length 2500 and size 1000: 2 full packets plus 1 for the remainder makes 3, at
			// offsets 0, 1000 and 2000, the last holding 500 bytes. Length 0 with size 0 still
			// makes one packet.
			long chunkCount = length <= chunkSize ? 1 : length / chunkSize + (length % chunkSize != 0L ? 1 : 0);

			for (int index = 0; index < chunkCount; index++)
				try
				{
					checkPaused();
					closeConnection();

					long offset = index * chunkSize;
					// Packet headers go out only when there is more than one packet, and the
					// status is "0" on each of them.
					if (chunkCount > 1)
					{
						setHeader("YJ-ChunkedDataStatus", "0");
						addLongHeader("YJ-ChunkedDataOffset", offset);
						addLongHeader("YJ-ChunkedDataTotal", length);
					}

					// Content-Length is the smaller of the packet size and the bytes left.
					addLongHeader("Content-Length", (int)(chunkSize < length - offset ? chunkSize : length - offset));

					openPostStream(SyncSettings.getServerUrl(), command, commandType);

					this.outputStream.write(data, (int)offset, (int)(chunkSize < length - offset ? chunkSize : length - offset));

					this.outputStream.close();

					// Each packet's response is read and checked, so a server error stops the
					// remaining packets. The next iteration closes this connection, so only the
					// last one is still open for openInputStream.
					readResponse(false, null);
				}
				catch (IOException e)
				{
					closeConnection();
					throw new WrappedException(
						StringUtils.format(ResourceStrings.failedToSendHttpRequestText, "POST"), e);
				}
			// The packet headers belong to this post alone, not to later requests of this client
			this.requestHeaders.remove("YJ-ChunkedDataStatus");
			this.requestHeaders.remove("YJ-ChunkedDataOffset");
			this.requestHeaders.remove("YJ-ChunkedDataTotal");
			checkPaused();
			// Returns the body of the last packet's response.
			return openInputStream();
		}
		catch (Throwable t)
		{
			throw t;
		}
	}

	/**
	 * Errors while closing are only printed; the finally block resets all four fields, so the
	 * instance can open a new connection afterwards.
	 */
	public final void closeConnection()
	{
		try
		{
			if (this.connection != null)
				this.connection.close();
			if (this.inputStream != null)
				this.inputStream.close();
			if (this.outputStream != null)
				this.outputStream.close();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		finally
		{
			this.responseCode = -1;
			this.connection = null;
			this.inputStream = null;
			this.outputStream = null;
		}
	}

	/**
	 * getHeader, getContentType and getContentLength give null or 0 without a connection. Each one
	 * runs processHeaders first, so uKey and redirects are taken even when readResponse was not
	 * called.
	 */
	public final String getHeader(String name) throws WrappedException
	{
		if (this.connection == null)
			return null;
		try
		{
			processHeaders();
			return this.connection.getHeaderField(name);
		}
		catch (IOException e)
		{
			throw new WrappedException(ResourceStrings.failedToGetResponseHeaderText, e);
		}
	}

	public final String getContentType() throws WrappedException
	{
		if (this.connection == null)
			return null;
		processHeaders();
		return this.connection.getType();
	}

	public final long getContentLength() throws WrappedException
	{
		if (this.connection == null)
			return 0L;
		processHeaders();
		return this.connection.getLength();
	}

	public static void clearSession()
	{
		// Clears the session for every instance, since both fields are static.
		cookie = null;
		sessionId = null;
	}

	public static void pause()
	{
		paused = true;
	}

	public static void resume()
	{
		paused = false;
	}

	public static void checkPaused() throws SyncFailure
	{
		if (paused)
			throw new SyncFailure(ResourceStrings.userTerminatedText);
	}

	/**
	 * Reads headers that the server put in an XML body. It moves to YJSync, and only when that
	 * tag's first attribute is headers="true" does it collect, from each tag under headers-list,
	 * its first two attributes as name and value. Returns null on an empty document, a parse
	 * failure at the start, no attributes or a false flag; a body without YJSync raises
	 * WrappedException.
	 */
	protected static Hashtable parseHeaders(XmlPullParser parser) throws WrappedException
	{
		try
		{
			try
			{
				parser.next();
			}
			catch (XmlPullParserException e)
			{
				return null;
			}
			if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
				return null;
			}
			try
			{
				ItemHandler.findTag(parser, "YJSync");

				parser.require(XmlPullParser.START_TAG, null, "YJSync");
			}
			catch (XmlPullParserException e)
			{
				throw new WrappedException("wrong response type");
			}
			String headersFlag = null;
			if (parser.getAttributeCount() == 0) {
				return null;
			}
			String attributeName;
			if (((attributeName = parser.getAttributeName(0)) != null) && (attributeName.equals("headers")))
			{
				headersFlag = parser.getAttributeValue(0);
			}
			if (!StringUtils.parseBoolean(headersFlag, false)) {
				return null;
			}
			Hashtable result = new Hashtable();
			ItemHandler.findTag(parser, "headers-list");

			parser.require(XmlPullParser.START_TAG, null, "headers-list");
			while (ItemHandler.nextTag(parser, "headers-list"))
			{
				String name = parser.getAttributeValue(0);
				String value = parser.getAttributeValue(1);
				// Entries lacking a name or value are skipped.
				if ((name != null) && (value != null)) {
					result.put(name, value);
				}
				parser.next();
			}

			// Moves past the closing headers-list so the caller continues with the next tag.
			if (parser.getName().equals("headers-list"))
			{
				parser.nextTag();
			}
			return result;
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		catch (XmlPullParserException e)
		{
			syncContext.logException(e);
		}
		catch (IOException e)
		{
			syncContext.logException(e);
		}
		return null;
	}

	/**
	 * A given table wins over the connection, and an error reading from the connection gives null.
	 */
	private static String getHeaderValue(HttpConnection httpConnection, Hashtable headers, String name)
	{
		String value;
		if (headers != null) {
			value = (String)headers.get(name);
		}
		else
		{
			try
			{
				value = httpConnection.getHeaderField(name);
			}
			catch (Exception e)
			{
				return null;
			}
		}
		return value;
	}
}
