/*
 * A stand-in for the phone's text messages (JSR-120), so that the client's remote commands and
 * its identification by text message run on a desktop. MicroEmulator opens "sms://..." with the
 * class org.microemu.cldc.sms.Connection; microemu-jsr-120's own class of that name does nothing,
 * so this one must come first on the class path (target/classes before the dependencies).
 *
 * The network is the stand-in sync server: messages go through its /sms context on the host and
 * port of the JAD's Server-URL. A connection opened with a port only ("sms://:5000", the
 * MIDlet's push port) polls GET /sms for the messages the server sends to the phone, queues
 * them for receive() and tells its listener; send() on any connection posts the message with
 * POST /sms?to=<address>. There is one phone: every message the server sends is for it.
 */
package org.microemu.cldc.sms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.LinkedList;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.MIDletBridge;
import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

	private static final long POLL_MILLIS = 300L;

	/** "sms://+15550100" (to send to) or null for a port-only connection that receives. */
	private String address;

	private String gateway;

	private final LinkedList<Message> inbox = new LinkedList<Message>();

	private volatile MessageListener listener;

	private Thread poller;

	private volatile boolean closed;

	public javax.microedition.io.Connection open(String name) throws IOException {
		String rest = name.substring(name.indexOf("://") + 3);
		address = rest.startsWith(":") ? null : name;
		String server = MIDletBridge.getAppProperty("Server-URL");
		if (server == null || server.indexOf("://") < 0) {
			throw new IOException("no Server-URL to reach the text message network");
		}
		int slash = server.indexOf('/', server.indexOf("://") + 3);
		gateway = (slash < 0 ? server : server.substring(0, slash)) + "/sms";
		return this;
	}

	public Message newMessage(String type) {
		return newMessage(type, address);
	}

	public Message newMessage(String type, String to) {
		// A type other than binary gives a text message here, where JSR-120 throws
		// IllegalArgumentException for an unknown type.
		return BINARY_MESSAGE.equals(type) ? new Binary(to) : new Text(to);
	}

	public int numberOfSegments(Message message) {
		// JSR-120 counts the network segments a message needs, and gives 0 when it cannot be sent;
		// this stub always answers 1, whatever the payload length.
		return 1;
	}

	public Message receive() throws IOException {
		if (address != null) {
			throw new IOException("a client connection cannot receive");
		}
		startPolling();
		synchronized (inbox) {
			while (inbox.isEmpty()) {
				if (closed) {
					throw new InterruptedIOException("connection closed");
				}
				try {
					inbox.wait();
				} catch (InterruptedException e) {
					throw new InterruptedIOException();
				}
			}
			return inbox.removeFirst();
		}
	}

	public void send(Message message) throws IOException {
		// Unlike JSR-120, which throws IOException on a closed connection, this stub still posts
		// the message after close().
		String to = message.getAddress() != null ? message.getAddress() : address;
		if (to == null) {
			throw new IllegalArgumentException("no address");
		}
		byte[] body = message instanceof Text ? ((Text) message).text.getBytes("UTF-8") : ((Binary) message).data;
		HttpURLConnection c = (HttpURLConnection) new URL(gateway + "?to=" + URLEncoder.encode(to, "UTF-8")).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", message instanceof Text ? "text/plain; charset=UTF-8" : "application/octet-stream");
		OutputStream out = c.getOutputStream();
		out.write(body);
		out.close();
		if (c.getResponseCode() != 200) {
			throw new IOException("message not sent: " + c.getResponseCode());
		}
		c.disconnect();
	}

	public void setMessageListener(MessageListener l) throws IOException {
		listener = l;
		if (l != null && address == null) {
			startPolling();
		}
	}

	public void close() throws IOException {
		closed = true;
		synchronized (inbox) {
			inbox.notifyAll();
		}
	}

	private synchronized void startPolling() {
		if (poller != null) {
			return;
		}
		poller = new Thread("sms poller") {
			public void run() {
				while (!closed) {
					Message m = null;
					try {
						m = fetch();
					} catch (IOException e) {
						// the server is not running (yet): try again later
					}
					if (m == null) {
						try {
							Thread.sleep(POLL_MILLIS);
						} catch (InterruptedException e) {
							return;
						}
						continue;
					}
					synchronized (inbox) {
						inbox.addLast(m);
						inbox.notifyAll();
					}
					MessageListener l = listener;
					if (l != null) {
						l.notifyIncomingMessage(Connection.this);
					}
				}
			}
		};
		poller.setDaemon(true);
		poller.start();
	}

	/** The next message the server holds for the phone, or null. */
	private Message fetch() throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(gateway).openConnection();
		try {
			if (c.getResponseCode() != 200) {
				return null;
			}
			InputStream in = c.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			for (int n = in.read(b); n > 0; n = in.read(b)) {
				buf.write(b, 0, n);
			}
			in.close();
			Text t = new Text(c.getHeaderField("X-From"));
			t.text = new String(buf.toByteArray(), "UTF-8");
			return t;
		} finally {
			c.disconnect();
		}
	}

	private static class Base implements Message {
		private String addr;
		private final Date time = new Date();

		Base(String addr) {
			this.addr = addr;
		}

		public String getAddress() {
			return addr;
		}

		public Date getTimestamp() {
			return time;
		}

		public void setAddress(String a) {
			addr = a;
		}
	}

	private static final class Text extends Base implements TextMessage {
		String text = "";

		Text(String addr) {
			super(addr);
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String t) {
			text = t == null ? "" : t;
		}
	}

	private static final class Binary extends Base implements BinaryMessage {
		byte[] data = new byte[0];

		Binary(String addr) {
			super(addr);
		}

		public byte[] getPayloadData() {
			return data;
		}

		public void setPayloadData(byte[] d) {
			data = d == null ? new byte[0] : d;
		}
	}
}
