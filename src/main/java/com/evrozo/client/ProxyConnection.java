package com.evrozo.client;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

/**
 * An HttpConnection over a plain socket (connection mode 1, after the server answered with
 * YJ-Redirect-TCP). The request body is kept in memory and the request is written, as HTTP/1.1
 * with "Connection: close", when the first part of the answer is asked for.
 */
final class ProxyConnection implements HttpConnection
{
	private final SyncContext context;

	private String url;
	private String host;
	/**
	 * The port and file keep these values until open finds others in the URL.
	 */
	private int port = 80;
	private String file = "/";

	private StreamConnection socket = null;
	private String requestMethod = GET;
	private final Hashtable requestProperties = new Hashtable();
	private ByteArrayOutputStream body = null;

	private OutputStream socketOutput = null;
	private InputStream socketInput = null;
	private InputStream content = null;
	private int responseCode = -1;
	private String responseMessage = null;
	private final Vector headerKeys = new Vector();
	private final Vector headerValues = new Vector();

	public ProxyConnection(SyncContext context)
	{
		this.context = context;
	}

	/**
	 * Connects to the host and port of url ("scheme://host[:port]/path"; port 80 when none is
	 * given).
	 */
	public void open(String url) throws IOException
	{
		this.url = url;
		int start = url.indexOf("://");
		// A URL without "://" is read from its start. One without a path gets the file "/".
		start = start < 0 ? 0 : start + 3;
		int slash = url.indexOf('/', start);
		String authority = slash < 0 ? url.substring(start) : url.substring(start, slash);
		this.file = slash < 0 ? "/" : url.substring(slash);
		int colon = authority.indexOf(':');
		// "h:8080" gives the host "h" and the port 8080.
		this.host = colon < 0 ? authority : authority.substring(0, colon);
		if (colon >= 0)
		{
			try
			{
				this.port = Integer.parseInt(authority.substring(colon + 1));
			}
			catch (NumberFormatException e)
			{
				// A port that is not a number fails before any socket is opened.
				throw new IOException("bad port in " + url);
			}
		}
		if (this.context != null)
			this.context.queueError("socket://" + this.host + ":" + this.port, 2);
		this.socket = (StreamConnection)Connector.open("socket://" + this.host + ":" + this.port);
	}

	// Writes the request and reads the status line and the headers, once
	private void connect() throws IOException
	{
		// responseCode stays -1 until the status line is parsed. After that, the request is not
		// written again and the getters reuse the parsed head.
		if (this.responseCode != -1)
			return;
		if (this.socket == null)
			throw new IOException("connection closed");

		byte[] data = this.body == null ? new byte[0] : this.body.toByteArray();
		StringBuffer request = new StringBuffer();
		request.append(this.requestMethod).append(' ').append(this.file).append(" HTTP/1.1\r\n");
		request.append("Host: ").append(this.host);
		if (this.port != 80)
			request.append(':').append(this.port);
		request.append("\r\n");
		// Request properties come out in Hashtable order. The Host, Connection and Content-Length
		// a caller set are replaced by the connection's own.
		Enumeration keys = this.requestProperties.keys();
		while (keys.hasMoreElements())
		{
			String key = (String)keys.nextElement();
			// The length is that of the body actually written
			if (!key.equalsIgnoreCase("Content-Length") && !key.equalsIgnoreCase("Host") && !key.equalsIgnoreCase("Connection"))
				request.append(key).append(": ").append((String)this.requestProperties.get(key)).append("\r\n");
		}
		// A POST always gets Content-Length, 0 included, so the server does not wait for a body.
		// Other methods get it only when there is one.
		if (data.length > 0 || POST.equals(this.requestMethod))
			request.append("Content-Length: ").append(data.length).append("\r\n");
		// With Connection: close, an answer without a length or chunking ends when the server
		// closes the socket.
		request.append("Connection: close\r\n\r\n");

		// The output stays open until close: closing it may close the socket
		this.socketOutput = this.socket.openOutputStream();
		this.socketOutput.write(request.toString().getBytes("UTF-8"));
		this.socketOutput.write(data);
		this.socketOutput.flush();

		this.socketInput = this.socket.openInputStream();
		String status = readLine(this.socketInput);
		// "HTTP/1.1 200 OK"
		int first = status.indexOf(' ');
		int second = first < 0 ? -1 : status.indexOf(' ', first + 1);
		try
		{
			// "HTTP/1.1 200 OK" gives 200 and "OK", and "HTTP/1.1 204" gives 204 and "". A line
			// with no space fails to parse and throws IOException.
			this.responseCode = Integer.parseInt(second < 0 ? status.substring(first + 1).trim() : status.substring(first + 1, second));
		}
		catch (RuntimeException e)
		{
			throw new IOException("bad status line: " + status);
		}
		this.responseMessage = second < 0 ? "" : status.substring(second + 1);

		String line;
		// The head ends at the first empty line. Lines with no colon, or with one at the start,
		// are skipped. Repeated headers are all kept in arrival order.
		while ((line = readLine(this.socketInput)).length() > 0)
		{
			int colon = line.indexOf(':');
			if (colon > 0)
			{
				this.headerKeys.addElement(line.substring(0, colon).trim());
				this.headerValues.addElement(line.substring(colon + 1).trim());
			}
		}

		String encoding = getHeaderField("Transfer-Encoding");
		// A chunked body is decoded. Any other body is the socket stream itself, read until the
		// server closes it.
		if (encoding != null && encoding.toLowerCase().indexOf("chunked") >= 0)
			this.content = new ChunkedInput(this.socketInput);
		else
			this.content = this.socketInput;
	}

	// One line of the answer's head, without its CR LF
	private static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		// The line is read one byte at a time so that no byte after it is taken from the stream.
		// The body reader needs those bytes. A CR is dropped wherever it appears.
		while ((c = in.read()) != -1 && c != '\n')
		{
			if (c != '\r')
				line.write(c);
		}
		// End of stream before any byte is an error. A last line without LF is returned as it is.
		if (c == -1 && line.size() == 0)
			throw new IOException("connection closed by the server");
		return new String(line.toByteArray(), "UTF-8");
	}

	/** The body of an answer sent with "Transfer-Encoding: chunked". */
	private static final class ChunkedInput extends InputStream
	{
		private final InputStream in;
		private int left = 0;
		private boolean ended = false;

		ChunkedInput(InputStream in)
		{
			this.in = in;
		}

		public int read() throws IOException
		{
			if (!nextChunk())
				return -1;
			int c = this.in.read();
			if (c != -1)
				this.left--;
			return c;
		}

		public int read(byte[] buffer, int offset, int length) throws IOException
		{
			if (length == 0)
				return 0;
			if (!nextChunk())
				return -1;
			// The read never goes past the current chunk, so the next size line is not taken as
			// data.
			int count = this.in.read(buffer, offset, length < this.left ? length : this.left);
			if (count > 0)
				this.left -= count;
			return count;
		}

		// Reads the next chunk's size line when the current chunk is used up
		private boolean nextChunk() throws IOException
		{
			if (this.ended)
				return false;
			if (this.left > 0)
				return true;
			String line = readLine(this.in);
			// After a chunk's data, its CR LF reads as an empty line, and the size follows on the
			// next line.
			if (line.length() == 0)
				line = readLine(this.in);
			// Anything after ';' on the size line is ignored: "1a;x=y" gives 26.
			int end = line.indexOf(';');
			try
			{
				this.left = Integer.parseInt((end < 0 ? line : line.substring(0, end)).trim(), 16);
			}
			catch (NumberFormatException e)
			{
				throw new IOException("bad chunk size: " + line);
			}
			// A size of 0 ends the body. Every later read returns -1 without touching the socket.
			if (this.left == 0)
				this.ended = true;
			return !this.ended;
		}

		public void close() throws IOException
		{
			// Closes the socket's input stream itself.
			this.in.close();
		}
	}

	public String getURL()
	{
		return this.url;
	}

	public String getProtocol()
	{
		return "http";
	}

	public String getHost()
	{
		return this.host;
	}

	public String getFile()
	{
		int end = this.file.indexOf('?');
		// The file keeps the query, so it is cut at '?' here. getQuery returns what follows it.
		return end < 0 ? this.file : this.file.substring(0, end);
	}

	public String getRef()
	{
		return null;
	}

	public String getQuery()
	{
		int start = this.file.indexOf('?');
		return start < 0 ? null : this.file.substring(start + 1);
	}

	public int getPort()
	{
		return this.port;
	}

	public String getRequestMethod()
	{
		return this.requestMethod;
	}

	public void setRequestMethod(String method) throws IOException
	{
		this.requestMethod = method;
	}

	public String getRequestProperty(String key)
	{
		return (String)this.requestProperties.get(key);
	}

	public void setRequestProperty(String key, String value) throws IOException
	{
		this.requestProperties.put(key, value);
	}

	public int getResponseCode() throws IOException
	{
		connect();
		return this.responseCode;
	}

	public String getResponseMessage() throws IOException
	{
		connect();
		return this.responseMessage;
	}

	public long getExpiration() throws IOException
	{
		return 0L;
	}

	public long getDate() throws IOException
	{
		return 0L;
	}

	public long getLastModified() throws IOException
	{
		return 0L;
	}

	public String getHeaderField(String name) throws IOException
	{
		connect();
		for (int i = 0; i < this.headerKeys.size(); i++)
		{
			if (name.equalsIgnoreCase((String)this.headerKeys.elementAt(i)))
				return (String)this.headerValues.elementAt(i);
		}
		return null;
	}

	public int getHeaderFieldInt(String name, int def) throws IOException
	{
		try
		{
			// A missing header gives null, and parseInt(null) throws NumberFormatException. Both
			// that and a non-number give def. IOException from connect is passed on.
			return Integer.parseInt(getHeaderField(name));
		}
		catch (RuntimeException e)
		{
			return def;
		}
	}

	public long getHeaderFieldDate(String name, long def) throws IOException
	{
		return def;
	}

	public String getHeaderField(int n) throws IOException
	{
		connect();
		// Headers are numbered in arrival order. An n past the end gives null.
		return n < this.headerValues.size() ? (String)this.headerValues.elementAt(n) : null;
	}

	public String getHeaderFieldKey(int n) throws IOException
	{
		connect();
		return n < this.headerKeys.size() ? (String)this.headerKeys.elementAt(n) : null;
	}

	public String getType()
	{
		// HttpConnection lets getType throw nothing, so a failed request gives null.
		try
		{
			return getHeaderField("Content-Type");
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public String getEncoding()
	{
		try
		{
			return getHeaderField("Content-Encoding");
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public long getLength()
	{
		try
		{
			// Gives -1 when the header is missing, unreadable, or the request fails.
			return Long.parseLong(getHeaderField("Content-Length"));
		}
		catch (Exception e)
		{
			return -1L;
		}
	}

	public InputStream openInputStream() throws IOException
	{
		// Opening the input writes the request. Bytes written to the output stream after this are
		// never sent.
		connect();
		return this.content;
	}

	public DataInputStream openDataInputStream() throws IOException
	{
		return new DataInputStream(openInputStream());
	}

	public OutputStream openOutputStream() throws IOException
	{
		// The body is kept in memory. Every call returns the same stream, so writes add up.
		if (this.body == null)
			this.body = new ByteArrayOutputStream();
		return this.body;
	}

	public DataOutputStream openDataOutputStream() throws IOException
	{
		return new DataOutputStream(openOutputStream());
	}

	public void close() throws IOException
	{
		StreamConnection connection = this.socket;
		// The socket is cleared first, so a later connect fails with "connection closed".
		this.socket = null;
		if (this.socketInput != null)
			this.socketInput.close();
		if (this.socketOutput != null)
			this.socketOutput.close();
		if (connection != null)
			connection.close();
	}
}
