/*
 * A stand-in for the sync server the client talks to, used to run and test the client. It speaks
 * the client's HTTP protocol (the YJ-* headers and the YJSync XML documents) on 127.0.0.1, keeps
 * in memory what it is sent and answers from that: devices with their ukey and key, sessions with
 * their challenge, stored settings, and per device the contacts, events, to-dos and media files
 * it holds.
 *
 * Start it from the command line:
 *   java -cp <classes> syncserver.SyncServer [port] [--items DIR] [--files DIR]
 *       [--config NAME=VALUE]... [--config-version V] [--device UKEY:KEY]... [--msisdn NUMBER]
 *       [--redirect-tcp URL]
 * (the port may also come from -Dsyncserver.port; default 8480), or in-process:
 *   SyncServer server = new SyncServer(); server.start(0); ... server.stop();
 */
package syncserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class SyncServer {

	public static final int DEFAULT_PORT = 8480;

	/** A snapshot of one contact, event or to-do held by the server. */
	public static final class Item {
		public final long guid;
		/** "Contacts", "Events" or "Todo". */
		public final String type;
		/** The vCard or vCalendar text. */
		public final String text;
		/** The client's id of the item and of its list; null while the client has not got it. */
		public final String luid;
		public final String listname;
		public final String crc;
		public final List<String> groups;
		/** True while a server change of this item still has to reach the client. */
		public final boolean pending;
		/** True when deleted on the server and the client has not been told yet. */
		public final boolean deleted;

		Item(String type, PimStore.Rec r) {
			this.guid = r.guid;
			this.type = type;
			this.text = r.text;
			this.luid = r.luid;
			this.listname = r.listname;
			this.crc = r.crc;
			this.groups = Collections.unmodifiableList(new ArrayList<String>(r.groups));
			this.pending = r.deleted || r.luid == null || r.clientVersion != r.version;
			this.deleted = r.deleted;
		}

		public String toString() {
			return type + " " + guid + (luid != null ? " luid=" + luid : "") + (pending ? " pending" : "")
					+ (deleted ? " deleted" : "");
		}
	}

	/** A snapshot of one media file held by the server. */
	public static final class FileInfo {
		public final long guid;
		public final String name;
		public final String type;
		public final long modified;
		public final byte[] data;
		/** Where the file lies on the phone (a file URL), or null. */
		public final String luid;
		/** The phone holds it (as far as the server knows). */
		public final boolean onDevice;
		/** Deleted on the server and a phone that holds it has not been told yet. */
		public final boolean deleted;

		FileInfo(FileStore.Rec r) {
			guid = r.guid;
			name = r.name;
			type = r.type;
			modified = r.modified;
			data = r.data.clone();
			luid = r.luid;
			onDevice = r.onDevice;
			deleted = r.deleted;
		}

		public String toString() {
			return "file " + guid + " " + name + " (" + data.length + " bytes)" + (luid != null ? " luid=" + luid : "")
					+ (onDevice ? " on device" : "") + (deleted ? " deleted" : "");
		}
	}

	/** An answer to a dialog, as the client posted it with GDOperation. */
	public static final class GdAnswer {
		public final String ukey;
		/** "Action" (gd-action) or "Result" (gd-result). */
		public final String commandType;
		public final String opcode;
		public final String code;
		/** "yes" or "no" for a result, else null. */
		public final String result;
		public final Map<String, String> parameters;

		GdAnswer(String ukey, String commandType, Element root) {
			this.ukey = ukey;
			this.commandType = commandType;
			this.opcode = Xml.attr(root, "opcode");
			this.code = Xml.attr(root, "code");
			Element r = Xml.child(root, "result");
			this.result = r == null ? null : r.getTextContent();
			Map<String, String> p = new LinkedHashMap<String, String>();
			for (Element e : Xml.children(root, "parameter")) {
				p.put(Xml.attr(e, "name"), Xml.attr(e, "value"));
			}
			this.parameters = Collections.unmodifiableMap(p);
		}

		public String toString() {
			return commandType + " opcode=" + opcode + " code=" + code + " result=" + result + " " + parameters;
		}
	}

	/**
	 * A server dialog (the gd element): a title, a message, an optional input field and a yes and
	 * a no choice and an optional check box, each choice with a label, an action type (OperationContinue, SendInput, Continue,
	 * EndSession, Exit, ExitURL, BackgroundURL, IdentifyDevice, OperationRepeat,
	 * InputIdentifyDevice), an opcode or URL, parameters, whether the result is sent back and an
	 * optional confirmation text.
	 */
	public static final class Dialog {
		private final String code;
		private final String title;
		private final String message;
		private String inputName;
		private String inputType;
		private Choice yes;
		private Choice no;
		private Choice last;

		private static final class Choice {
			String label;
			String action;
			String opcodeOrUrl;
			Map<String, String> parameters = new LinkedHashMap<String, String>();
			boolean sendResult;
			String confirmation;
		}

		public Dialog(String code, String title, String message) {
			this.code = code;
			this.title = title;
			this.message = message;
		}

		/** An input field; type is "text", "numeric" or "password". */
		public Dialog input(String name, String type) {
			inputName = name;
			inputType = type == null ? "text" : type;
			return this;
		}

		public Dialog yes(String label, String action, String opcodeOrUrl) {
			yes = last = choice(label, action, opcodeOrUrl);
			return this;
		}

		public Dialog no(String label, String action, String opcodeOrUrl) {
			no = last = choice(label, action, opcodeOrUrl);
			return this;
		}

		/** A parameter of the choice given last (sent back with an OperationContinue). */
		public Dialog param(String name, String value) {
			last.parameters.put(name, value);
			return this;
		}

		/** Whether the client posts the result (GDOperation Result) for the choice given last. */
		public Dialog sendResult(boolean send) {
			last.sendResult = send;
			return this;
		}

		/** A text the client asks the user to confirm before the choice given last runs. */
		public Dialog confirmation(String text) {
			last.confirmation = text;
			return this;
		}

		private static Choice choice(String label, String action, String opcodeOrUrl) {
			Choice c = new Choice();
			c.label = label;
			c.action = action;
			c.opcodeOrUrl = opcodeOrUrl;
			return c;
		}

		/** The gd element; empty texts become a space, since the client reads texts in order. */
		public String toXml() {
			if (yes == null) {
				throw new IllegalStateException("a dialog needs a yes choice");
			}
			Xml x = new Xml().start("gd").attr("code", code);
			x.element("message", nonEmpty(message)).element("title", nonEmpty(title));
			if (inputName != null) {
				x.start("input").attr("name", inputName).attr("type", inputType).end("input");
			}
			choiceXml(x, "yes", yes);
			if (no != null) {
				choiceXml(x, "no", no);
			}
			return x.end("gd").toString();
		}

		private static void choiceXml(Xml x, String tag, Choice c) {
			x.start(tag).element("label", nonEmpty(c.label));
			x.start("action").attr("type", c.action);
			if ("ExitURL".equals(c.action) || "BackgroundURL".equals(c.action)) {
				x.text(nonEmpty(c.opcodeOrUrl));
			} else if ("OperationContinue".equals(c.action) || "SendInput".equals(c.action)) {
				x.element("opcode", nonEmpty(c.opcodeOrUrl));
				x.start("parameters-list");
				for (Map.Entry<String, String> p : c.parameters.entrySet()) {
					x.start("parameter").attr("name", p.getKey()).attr("value", p.getValue()).end("parameter");
				}
				x.end("parameters-list");
			}
			x.end("action");
			x.element("send-result", c.sendResult ? "true" : "false");
			if (c.confirmation != null) {
				x.element("confirmation", nonEmpty(c.confirmation));
			}
			x.end(tag);
		}

		private static String nonEmpty(String s) {
			return s == null || s.length() == 0 ? " " : s;
		}
	}

	/** A request refused with the error headers. */
	private static final class Refusal extends Exception {
		final String code;

		Refusal(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	private static final class Device {
		final String ukey;
		final String key;
		String deviceId;
		String userId;
		final Map<String, String> settings = new LinkedHashMap<String, String>();
		final Map<String, PimStore> stores = new HashMap<String, PimStore>();
		final FileStore files = new FileStore();
		final Map<String, ByteArrayOutputStream> packets = new HashMap<String, ByteArrayOutputStream>();
		/** Started by StartNegotiation, open after CompleteNegotiation. */
		Session negotiating;
		Session current;

		Device(String ukey, String key) {
			this.ukey = ukey;
			this.key = key;
		}
	}

	private static final class Session {
		final String id;
		final Device device;
		String challenge;
		boolean open;
		String operation;

		Session(String id, Device device, String challenge) {
			this.id = id;
			this.device = device;
			this.challenge = challenge;
		}
	}

	private static final class PendingDialog {
		final String ukey;
		final String command;
		final String xml;

		PendingDialog(String ukey, String command, String xml) {
			this.ukey = ukey;
			this.command = command;
			this.xml = xml;
		}
	}

	/** One parsed request. */
	private static final class Request {
		String method;
		String command;
		String commandType;
		String sessionId;
		Headers headers;
		byte[] body;

		String header(String name) {
			String v = headers.getFirst(name);
			return v == null || v.length() == 0 ? null : v;
		}

		long longHeader(String name, long def) {
			try {
				String v = header(name);
				return v == null ? def : Long.parseLong(v.trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}
	}

	/** One answer: always 200 with headers and an optional body. */
	private static final class Reply {
		final Map<String, String> headers = new LinkedHashMap<String, String>();
		byte[] body = new byte[0];
		String contentType = "text/xml; charset=UTF-8";
		final StringBuilder note = new StringBuilder();

		Reply header(String name, String value) {
			if (value != null) {
				headers.put(name, value);
			}
			return this;
		}
	}

	private final SecureRandom random = new SecureRandom();
	private final Map<String, Device> devices = new LinkedHashMap<String, Device>();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final Map<String, String> users = new HashMap<String, String>();
	private final Map<String, PimStore> seed = new HashMap<String, PimStore>();
	private final FileStore seedFiles = new FileStore();
	private final Map<String, String> config = new LinkedHashMap<String, String>();
	private String configVersion = "1";
	private final List<PendingDialog> dialogs = new ArrayList<PendingDialog>();
	private final List<GdAnswer> gdAnswers = new ArrayList<GdAnswer>();
	private final List<String> commands = new ArrayList<String>();
	private long nextGuid = 1;
	private Long traffic;
	private Long storage;
	private String msisdn = "+15550100";
	private boolean keyWithheld;
	private boolean headersInBody;
	private final List<String> outbox = new ArrayList<String>();
	private final List<String> texts = new ArrayList<String>();
	private String redirectTcp;
	private final List<String> redirected = new ArrayList<String>();
	private Device lastDevice;
	private HttpServer http;

	private final PimStore.ServerIds ids = new PimStore.ServerIds() {
		public long nextGuid() {
			return nextGuid++;
		}
	};

	public SyncServer() {
	}

	// ---- start and stop

	public static void main(String[] args) throws IOException {
		SyncServer server = new SyncServer();
		int port = Integer.getInteger("syncserver.port", DEFAULT_PORT).intValue();
		for (int i = 0; i < args.length; i++) {
			String a = args[i];
			if (a.equals("--items") && i + 1 < args.length) {
				System.out.println("SyncServer: loaded " + server.loadItems(new File(args[++i])) + " items");
			} else if (a.equals("--files") && i + 1 < args.length) {
				System.out.println("SyncServer: loaded " + server.loadFiles(new File(args[++i])) + " files");
			} else if (a.equals("--config") && i + 1 < args.length) {
				String pair = args[++i];
				int eq = pair.indexOf('=');
				if (eq <= 0) {
					usage("bad --config " + pair);
				}
				server.setConfig(pair.substring(0, eq), pair.substring(eq + 1));
			} else if (a.equals("--config-version") && i + 1 < args.length) {
				server.setConfigVersion(args[++i]);
			} else if (a.equals("--device") && i + 1 < args.length) {
				String pair = args[++i];
				int colon = pair.indexOf(':');
				if (colon <= 0) {
					usage("bad --device " + pair);
				}
				server.registerDevice(pair.substring(0, colon), pair.substring(colon + 1));
			} else if (a.equals("--msisdn") && i + 1 < args.length) {
				server.setMsisdn(args[++i]);
			} else if (a.equals("--redirect-tcp") && i + 1 < args.length) {
				server.setRedirectTcp(args[++i]);
			} else if (a.equals("--port") && i + 1 < args.length) {
				port = Integer.parseInt(args[++i]);
			} else if (a.matches("[0-9]+")) {
				port = Integer.parseInt(a);
			} else {
				usage("unknown argument " + a);
			}
		}
		server.start(port);
		System.out.println("SyncServer: listening on " + server.getUrl());
	}

	private static void usage(String problem) {
		System.err.println("SyncServer: " + problem);
		System.err.println("usage: SyncServer [port] [--items DIR] [--files DIR] [--config NAME=VALUE]... [--config-version V] [--device UKEY:KEY]... [--msisdn N] [--redirect-tcp URL]");
		System.exit(2);
	}

	/** Starts listening on 127.0.0.1 at port (0: any free port, see getPort). */
	public synchronized void start(int port) throws IOException {
		if (http != null) {
			throw new IllegalStateException("already started");
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/sync", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		http.createContext("/sms", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				sms(exchange);
			}
		});
		http.createContext("/admin", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				admin(exchange);
			}
		});
		http.start();
	}

	public synchronized void stop() {
		if (http != null) {
			http.stop(0);
			http = null;
		}
	}

	public synchronized int getPort() {
		return http == null ? -1 : http.getAddress().getPort();
	}

	/** The Server-URL for the client's JAD. */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + "/sync";
	}

	// ---- configuration

	/** A config-list entry sent by RetrieveSettings; raises the config version. */
	public synchronized void setConfig(String name, String value) {
		config.put(name, value);
		try {
			configVersion = Integer.toString(Integer.parseInt(configVersion) + 1);
		} catch (NumberFormatException e) {
			configVersion = configVersion + ".1";
		}
	}

	public synchronized void setConfigVersion(String version) {
		configVersion = version;
	}

	/** The limits CompleteNegotiation sends as YJ-Traffic and YJ-Storage (null: not sent). */
	public synchronized void setLimits(Long trafficBytes, Long storageBytes) {
		traffic = trafficBytes;
		storage = storageBytes;
	}

	/** While set, IdentifyDevice answers carry no key, and YJ-IdentificationCirTimeout 1000 (ms). */
	public synchronized void withholdKey(boolean withhold) {
		keyWithheld = withhold;
	}

	/** While set, StartNegotiation answers carry their headers in the body (YJSync headers="true"). */
	public synchronized void setHeadersInBody(boolean inBody) {
		headersInBody = inBody;
	}

	/** The number RetrieveServerAccount hands out (YJ-MSISDN). */
	public synchronized void setMsisdn(String number) {
		msisdn = number;
	}

	// ---- what the server holds

	/** The ukeys of the known devices, oldest first. */
	public synchronized List<String> devices() {
		return new ArrayList<String>(devices.keySet());
	}

	/** The ukey of the device that identified or sent a request last, or null. */
	public synchronized String lastDevice() {
		return lastDevice == null ? null : lastDevice.ukey;
	}

	/** The setting-list last stored by the device (StoreSettings). */
	public synchronized Map<String, String> settingsOf(String ukey) {
		Device d = devices.get(ukey);
		return d == null ? null : new LinkedHashMap<String, String>(d.settings);
	}

	/** The user id the device gave when it identified (YJ-UserID), or null. */
	public synchronized String userOf(String ukey) {
		Device d = devices.get(ukey);
		return d == null ? null : d.userId;
	}

	/**
	 * A setting changed on the server's side (as by the user on the server's own pages): kept in
	 * the device's setting-list, and the config version is raised so the device retrieves it.
	 */
	public synchronized void setSetting(String ukey, String name, String value) {
		devices.get(ukey).settings.put(name, value);
		configVersion = Integer.toString(Integer.parseInt(configVersion) + 1);
	}

	/** True while the device has a negotiated session that has not been completed. */
	public synchronized boolean hasOpenSession(String ukey) {
		Device d = devices.get(ukey);
		return d != null && d.current != null && d.current.open;
	}

	/** Creates a device as identification would (for a key sent by text message); its ukey. */
	public synchronized String registerDevice() {
		return newDevice(randomHex(6).toUpperCase(), randomHex(10)).ukey;
	}

	/**
	 * Creates (or replaces) a device with a given ukey and key, e.g. the ones a client stored
	 * during an earlier run of the server.
	 */
	public synchronized void registerDevice(String ukey, String key) {
		newDevice(ukey, key);
	}

	/** The commands served so far, as "Command" or "Command/Type". */
	public synchronized List<String> commands() {
		return new ArrayList<String>(commands);
	}

	/** The dialog answers posted with GDOperation. */
	public synchronized List<GdAnswer> gdAnswers() {
		return new ArrayList<GdAnswer>(gdAnswers);
	}

	// ---- items

	/**
	 * Reads one item per file from dir: .vcf a contact, .vcs/.ics an event (VEVENT) or a to-do
	 * (VTODO). The items go to every known device and to each device identified later.
	 */
	public synchronized int loadItems(File dir) throws IOException {
		File[] files = dir.listFiles();
		if (files == null) {
			throw new IOException("not a folder: " + dir);
		}
		Arrays.sort(files);
		int count = 0;
		for (File f : files) {
			String name = f.getName().toLowerCase();
			if (!f.isFile() || !(name.endsWith(".vcf") || name.endsWith(".vcs") || name.endsWith(".ics"))) {
				continue;
			}
			String text = new String(readAll(new FileInputStream(f)), StandardCharsets.UTF_8);
			String type = name.endsWith(".vcf") ? PimStore.CONTACTS
					: text.toUpperCase().indexOf("BEGIN:VTODO") >= 0 ? PimStore.TODO : PimStore.EVENTS;
			addItem(null, type, text);
			count++;
		}
		return count;
	}

	/**
	 * Adds a server-side item, sent to the client as added by its next Sync or Restore. With a
	 * null ukey it goes to every known device and to each device identified later.
	 *
	 * @param type "Contacts", "Events" or "Todo"
	 * @return its guid
	 */
	public synchronized long addItem(String ukeyOrNull, String type, String text) {
		String t = typeOf(type);
		PimStore.Rec rec = new PimStore.Rec(nextGuid++);
		rec.text = normalize(t, text);
		for (PimStore s : storesFor(ukeyOrNull, t)) {
			s.recs.add(rec.copy());
		}
		return rec.guid;
	}

	/** Changes the text of an item; the client gets it as updated. False when unknown. */
	public synchronized boolean updateItem(String ukeyOrNull, long guid, String text) {
		boolean found = false;
		for (PimStore s : storesFor(ukeyOrNull, null)) {
			PimStore.Rec r = s.byGuid(guid);
			if (r != null && !r.deleted) {
				r.text = normalize(s.type, text);
				r.version++;
				found = true;
			}
		}
		return found;
	}

	/** Deletes an item; a client that has it is told by its next Sync. False when unknown. */
	public synchronized boolean deleteItem(String ukeyOrNull, long guid) {
		boolean found = false;
		for (PimStore s : storesFor(ukeyOrNull, null)) {
			PimStore.Rec r = s.byGuid(guid);
			if (r != null && !r.deleted) {
				if (r.luid == null) {
					s.recs.remove(r);
				} else {
					r.deleted = true;
				}
				found = true;
			}
		}
		return found;
	}

	/** The items of a type held for the last device (for the seed when no device is known). */
	public synchronized List<Item> items(String type) {
		return items(lastDevice == null ? null : lastDevice.ukey, type);
	}

	/** The items of a type held for a device (null: the seed for new devices). */
	public synchronized List<Item> items(String ukeyOrNull, String type) {
		String t = typeOf(type);
		List<Item> result = new ArrayList<Item>();
		PimStore s;
		if (ukeyOrNull == null) {
			s = seed.get(t);
		} else {
			Device d = devices.get(ukeyOrNull);
			s = d == null ? null : d.stores.get(t);
		}
		if (s != null) {
			for (PimStore.Rec r : s.recs) {
				result.add(new Item(t, r));
			}
		}
		return result;
	}

	private static String typeOf(String type) {
		String t = PimStore.canonicalType(type);
		if (t == null) {
			throw new IllegalArgumentException("unknown item type " + type);
		}
		return t;
	}

	/** The stores a change goes to: one device's, or the seed's and every device's. */
	private List<PimStore> storesFor(String ukeyOrNull, String type) {
		List<PimStore> result = new ArrayList<PimStore>();
		String[] types = type != null ? new String[] { type } : new String[] { PimStore.CONTACTS, PimStore.EVENTS, PimStore.TODO };
		for (String t : types) {
			if (ukeyOrNull == null) {
				result.add(store(seed, t));
				for (Device d : devices.values()) {
					result.add(store(d.stores, t));
				}
			} else {
				Device d = devices.get(ukeyOrNull);
				if (d == null) {
					throw new IllegalArgumentException("unknown device " + ukeyOrNull);
				}
				result.add(store(d.stores, t));
			}
		}
		return result;
	}

	private static PimStore store(Map<String, PimStore> stores, String type) {
		PimStore s = stores.get(type);
		if (s == null) {
			s = new PimStore(type);
			stores.put(type, s);
		}
		return s;
	}

	/** CRLF line ends, and a to-do or event inside a VCALENDAR. */
	private static String normalize(String type, String text) {
		String t = text.replace("\r\n", "\n").replace('\r', '\n').trim();
		if (!type.equals(PimStore.CONTACTS) && t.toUpperCase().indexOf("BEGIN:VCALENDAR") < 0) {
			t = "BEGIN:VCALENDAR\nVERSION:1.0\n" + t + "\nEND:VCALENDAR";
		}
		return t.replace("\n", "\r\n") + "\r\n";
	}

	// ---- command lines and dialogs

	/** The signature the client checks: lower-case hex of MD5(command + key). */
	public static String sign(String command, String key) {
		return hex(md5(command + key));
	}

	/**
	 * A signed command line for a device, as sent by text message: "Command signature" (all
	 * data types) or, with an initiator, "Command initiator Types signature" where Types is
	 * e.g. "Contacts;Events;Files".
	 */
	public synchronized String commandLine(String ukey, String command, String initiator, String types) {
		String sig = sign(command, device(ukey).key);
		return initiator == null ? command + " " + sig : command + " " + initiator + " " + types + " " + sig;
	}

	/** The line that hands a device its key: "Key key". */
	public synchronized String keyLine(String ukey) {
		return "Key " + device(ukey).key;
	}

	/** The identification line: "IdentifyDevice UK:ukey;K:key". */
	public synchronized String identifyLine(String ukey) {
		Device d = device(ukey);
		return "IdentifyDevice UK:" + d.ukey + ";K:" + d.key;
	}

	private Device device(String ukey) {
		Device d = devices.get(ukey);
		if (d == null) {
			throw new IllegalArgumentException("unknown device " + ukey);
		}
		return d;
	}

	/** Puts a dialog into the next StartNegotiation answer (null ukey: of any device). */
	public void queueDialog(String ukeyOrNull, Dialog dialog) {
		queueDialog(ukeyOrNull, "StartNegotiation", dialog.toXml());
	}

	/**
	 * Puts a dialog (a gd element) into the next answer to command: IdentifyDevice,
	 * StartNegotiation, CompleteNegotiation or RetrieveServerAccount (sent with
	 * YJ-GenericDialog: true), Crc, Sync or Restore (in the first answer chunk, before the item
	 * list), or ListServer, ListDownload, ListNew, ListDevice or ListUpload (before the file list).
	 */
	public synchronized void queueDialog(String ukeyOrNull, String command, String gdXml) {
		dialogs.add(new PendingDialog(ukeyOrNull, baseCommand(command), gdXml));
	}

	private static String baseCommand(String command) {
		if (command.equals("IdentifyPCDevice")) {
			return "IdentifyDevice";
		}
		if (command.equals("StartPCNegotiation")) {
			return "StartNegotiation";
		}
		return command;
	}

	private String takeDialog(Device d, String command) {
		String base = baseCommand(command);
		for (Iterator<PendingDialog> it = dialogs.iterator(); it.hasNext();) {
			PendingDialog p = it.next();
			if (p.command.equals(base) && (p.ukey == null || (d != null && p.ukey.equals(d.ukey)))) {
				it.remove();
				return p.xml;
			}
		}
		return null;
	}

	/** Header-only answers carry a dialog as YJ-GenericDialog and a YJSync body. */
	private void attachDialog(Reply reply, Device d, String command) {
		String dialog = takeDialog(d, command);
		if (dialog != null) {
			reply.header("YJ-GenericDialog", "true");
			reply.body = new Xml().start("YJSync").raw(dialog).end("YJSync").bytes();
			reply.note.append(" +dialog");
		}
	}

	// ---- HTTP

	private void serve(HttpExchange ex) throws IOException {
		Request q = new Request();
		Reply reply = new Reply();
		String error = null;
		try {
			q.method = ex.getRequestMethod();
			q.headers = ex.getRequestHeaders();
			q.command = q.header("YJ-Command");
			q.commandType = q.header("YJ-CommandType");
			String path = ex.getRequestURI().getRawPath();
			int semi = path.lastIndexOf(';');
			q.sessionId = semi >= 0 && semi + 1 < path.length() ? path.substring(semi + 1) : null;
			q.body = readAll(ex.getRequestBody());
			synchronized (this) {
				try {
					if (redirectTcp != null && path.startsWith(new java.net.URL(redirectTcp).getPath() + "/")) {
						redirected.add(q.command);
						reply.note.append("(redirected) ");
					}
					if (joinPackets(q, reply)) {
						route(q, reply);
					}
				} catch (Refusal r) {
					error = r.code + " " + r.getMessage();
					reply.headers.clear();
					reply.body = new byte[0];
					reply.header("YJ-ErrorCode", r.code);
					reply.header("YJ-ErrorMessage",
							Base64.getEncoder().encodeToString(r.getMessage().getBytes(StandardCharsets.UTF_8)));
					reply.header("YJ-ErrorLevel", "1");
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
			error = "500 " + t;
			byte[] msg = String.valueOf(t).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(500, msg.length);
			ex.getResponseBody().write(msg);
			ex.close();
			log(q, ex, error, reply);
			return;
		}
		Headers h = ex.getResponseHeaders();
		for (Map.Entry<String, String> e : reply.headers.entrySet()) {
			h.set(e.getKey(), e.getValue());
		}
		h.set("Content-Type", reply.contentType);
		h.set("Cache-Control", "no-cache");
		ex.sendResponseHeaders(200, reply.body.length == 0 ? -1 : reply.body.length);
		if (reply.body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(reply.body);
			out.close();
		}
		ex.close();
		log(q, ex, error, reply);
	}

	private void log(Request q, HttpExchange ex, String error, Reply reply) {
		String ukey = q.headers == null ? null : q.header("YJ-UKey");
		System.out.println("SyncServer: " + q.method + " " + q.command + (q.commandType != null ? "/" + q.commandType : "")
				+ (ukey != null ? " ukey=" + ukey : "") + (q.body != null && q.body.length > 0 ? " " + q.body.length + " bytes" : "")
				+ " -> " + (error != null ? "error " + error : "ok" + (reply.note.length() > 0 ? " " + reply.note : "")));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * The client may post a body in packets (YJ-ChunkedDataOffset / YJ-ChunkedDataTotal), one
	 * request each; joins them and returns true once the body is whole. A packet that continues
	 * no started body is refused.
	 */
	private boolean joinPackets(Request q, Reply reply) throws Refusal {
		long total = q.longHeader("YJ-ChunkedDataTotal", -1);
		if (!"POST".equals(q.method) || total < 0) {
			return true;
		}
		long offset = q.longHeader("YJ-ChunkedDataOffset", 0);
		String key = q.command + "/" + q.commandType;
		Device d = devices.get(q.header("YJ-UKey"));
		Map<String, ByteArrayOutputStream> packets = d != null ? d.packets : new HashMap<String, ByteArrayOutputStream>();
		ByteArrayOutputStream buf = packets.get(key);
		if (offset == 0 && q.body.length < total) {
			buf = new ByteArrayOutputStream();
			packets.put(key, buf);
		} else if (buf == null || buf.size() != offset) {
			packets.remove(key);
			throw new Refusal("400", "Packet at offset " + offset + " continues no body");
		}
		buf.write(q.body, 0, q.body.length);
		if (buf.size() < total) {
			reply.note.append("packet ").append(buf.size()).append("/").append(total);
			return false;
		}
		packets.remove(key);
		q.body = buf.toByteArray();
		return true;
	}

	private void route(Request q, Reply reply) throws Exception {
		String c = q.command;
		if (c == null) {
			throw new Refusal("400", "No YJ-Command header");
		}
		commands.add(q.commandType != null ? c + "/" + q.commandType : c);
		if (c.equals("IdentifyDevice") || c.equals("IdentifyPCDevice")) {
			identify(q, reply);
		} else if (c.equals("RetrieveServerAccount")) {
			reply.header("YJ-MSISDN", msisdn);
			attachDialog(reply, devices.get(q.header("YJ-UKey")), c);
		} else if (c.equals("StartNegotiation") || c.equals("StartPCNegotiation")) {
			startNegotiation(q, reply);
		} else if (c.equals("CompleteNegotiation")) {
			completeNegotiation(q, reply);
		} else if (c.equals("SessionCompleted")) {
			sessionCompleted(q, reply);
		} else if (c.equals("GDOperation")) {
			Device d = knownDevice(q);
			Element root = parse(q);
			if (root == null) {
				throw new Refusal("400", "GDOperation without a body");
			}
			Element gd = Xml.child(root, "gd-action") != null ? Xml.child(root, "gd-action") : Xml.child(root, "gd-result");
			GdAnswer a = new GdAnswer(d.ukey, q.commandType, gd != null ? gd : root);
			gdAnswers.add(a);
			reply.note.append(a);
		} else if (c.equals("RetrieveSettings")) {
			retrieveSettings(openSession(q), reply);
		} else if (c.equals("StoreSettings")) {
			storeSettings(q, openSession(q), reply);
		} else if (c.equals("ListUpload") || c.equals("PutFile") || c.equals("ListServer") || c.equals("ListDownload")
				|| c.equals("ListNew") || c.equals("ListDevice") || c.equals("GetFile")
				|| ((c.equals("Map") || c.equals("GetChunk")) && "Files".equalsIgnoreCase(q.commandType))) {
			files(q, openSession(q), reply);
		} else if (c.equals("Crc") || c.equals("Sync") || c.equals("Backup") || c.equals("Restore")
				|| c.equals("GetChunk") || c.equals("Map")) {
			pim(q, openSession(q), reply);
		} else {
			throw new Refusal("400", "Unknown command " + c);
		}
	}

	private static Element parse(Request q) throws Refusal {
		try {
			return Xml.parse(q.body);
		} catch (Exception e) {
			throw new Refusal("400", "Unreadable XML: " + e.getMessage());
		}
	}

	// ---- identification and negotiation

	private Device newDevice(String ukey, String key) {
		Device d = new Device(ukey, key);
		devices.put(d.ukey, d);
		for (PimStore s : seed.values()) {
			PimStore copy = store(d.stores, s.type);
			for (PimStore.Rec r : s.recs) {
				copy.recs.add(r.copy());
			}
		}
		for (FileStore.Rec r : seedFiles.recs) {
			d.files.recs.add(r.copy());
		}
		return d;
	}

	/**
	 * IdentifyDevice / IdentifyPCDevice: hands out the device's ukey and key (YJ-UKey, YJ-Key);
	 * a known YJ-UKey gets its own again, anything else a new device. IdentifyPCDevice needs a
	 * user id and password; the first password given for a user id is kept and checked after.
	 */
	private void identify(Request q, Reply reply) throws Refusal {
		String user = q.header("YJ-UserID");
		if (q.command.equals("IdentifyPCDevice")) {
			String password = q.header("YJ-Password");
			if (user == null || password == null) {
				throw new Refusal("400", "User id and password are required");
			}
			checkPassword(user, password);
		}
		Device d = devices.get(q.header("YJ-UKey"));
		if (d == null) {
			d = newDevice(randomHex(6).toUpperCase(), randomHex(10));
			reply.note.append("new device ");
		}
		d.deviceId = q.header("YJ-DeviceID");
		d.userId = user;
		lastDevice = d;
		reply.header("YJ-UKey", d.ukey).header("YJ-Key", keyWithheld ? null : d.key)
				.header("YJ-IdentificationCirTimeout", keyWithheld ? "1000" : null);
		reply.note.append(d.ukey);
		attachDialog(reply, d, q.command);
	}

	private void checkPassword(String user, String password) throws Refusal {
		String known = users.get(user);
		if (known == null) {
			users.put(user, password);
		} else if (!known.equals(password)) {
			throw new Refusal("403", "Wrong user id or password");
		}
	}

	private Device knownDevice(Request q) throws Refusal {
		String ukey = q.header("YJ-UKey");
		if (ukey == null) {
			throw new Refusal("401", "No YJ-UKey: identify the device first");
		}
		Device d = devices.get(ukey);
		if (d == null) {
			throw new Refusal("401", "Unknown device " + ukey);
		}
		lastDevice = d;
		return d;
	}

	/**
	 * StartNegotiation: a new session (YJ-SessionID) with a fresh challenge (YJ-Challenge), and
	 * YJ-RetrieveSettings true when the client's YJ-ConfigVersion is not the server's.
	 */
	private void startNegotiation(Request q, Reply reply) throws Refusal {
		Device d = knownDevice(q);
		if (q.command.equals("StartPCNegotiation") && q.header("YJ-UserID") != null) {
			checkPassword(q.header("YJ-UserID"), q.header("YJ-Password") == null ? "" : q.header("YJ-Password"));
		}
		Session s = new Session(randomHex(8), d, randomHex(8));
		s.operation = q.header("YJ-Operation");
		sessions.put(s.id, s);
		d.negotiating = s;
		boolean retrieve = !configVersion.equals(q.header("YJ-ConfigVersion"));
		reply.header("YJ-SessionID", s.id).header("YJ-Challenge", s.challenge)
				.header("YJ-RetrieveSettings", retrieve ? "true" : "false").header("YJ-Redirect-TCP", redirectTcp);
		reply.note.append("session ").append(s.id).append(retrieve ? ", retrieve settings" : "");
		attachDialog(reply, d, q.command);
		if (headersInBody && reply.body.length == 0) {
			Xml x = new Xml().start("YJSync").attr("headers", "true").start("headers-list");
			for (Map.Entry<String, String> e : reply.headers.entrySet()) {
				x.start("header").attr("name", e.getKey()).attr("value", e.getValue()).end("header");
			}
			reply.body = x.end("headers-list").end("YJSync").bytes();
			reply.headers.clear();
		}
	}

	/**
	 * CompleteNegotiation: YJ-Challenge must be Base64(MD5(challenge + key)); the session is then
	 * open until SessionCompleted.
	 */
	private void completeNegotiation(Request q, Reply reply) throws Refusal {
		Device d = knownDevice(q);
		Session s = q.sessionId != null ? sessions.get(q.sessionId) : d.negotiating;
		if (s == null || s.device != d || s.challenge == null) {
			throw new Refusal("440", "No negotiation started");
		}
		String hash = q.header("YJ-Challenge");
		if (hash == null) {
			throw new Refusal("400", "No YJ-Challenge");
		}
		String expected = Base64.getEncoder().encodeToString(md5(s.challenge + d.key));
		s.challenge = null;
		if (!expected.equals(hash.trim())) {
			sessions.remove(s.id);
			throw new Refusal("403", "Authentication failed");
		}
		s.open = true;
		if (q.header("YJ-Operation") != null) {
			s.operation = q.header("YJ-Operation");
		}
		d.current = s;
		d.negotiating = null;
		reply.header("YJ-Traffic", traffic == null ? null : traffic.toString());
		reply.header("YJ-Storage", storage == null ? null : storage.toString());
		reply.note.append("session ").append(s.id).append(" open for ").append(s.operation);
		attachDialog(reply, d, q.command);
	}

	/** The open session a request belongs to (by the ";id" of its URL, else the device's). */
	private Session openSession(Request q) throws Refusal {
		Device d = knownDevice(q);
		Session s = q.sessionId != null ? sessions.get(q.sessionId) : d.current;
		if (s == null || s.device != d || !s.open) {
			throw new Refusal("440", "No open session: negotiate first");
		}
		return s;
	}

	private void sessionCompleted(Request q, Reply reply) {
		Device d = devices.get(q.header("YJ-UKey"));
		Session s = q.sessionId != null ? sessions.get(q.sessionId) : d != null ? d.current : null;
		if (s != null) {
			s.open = false;
			sessions.remove(s.id);
			reply.note.append("session ").append(s.id).append(" closed");
		}
		String message = q.header("YJ-ErrorMessage");
		if (message != null) {
			try {
				message = new String(Base64.getDecoder().decode(message.trim()), StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				// kept as sent
			}
			reply.note.append(", client error (level ").append(q.header("YJ-ErrorLevel")).append("): ").append(message);
		}
	}

	// ---- settings

	/** RetrieveSettings: YJ-ConfigVersion, the config-list and the device's stored setting-list. */
	private void retrieveSettings(Session s, Reply reply) {
		Xml x = new Xml().start("YJSync").start("config-list");
		for (Map.Entry<String, String> e : config.entrySet()) {
			x.start("config").attr("name", e.getKey()).attr("value", e.getValue()).end("config");
		}
		x.end("config-list").start("setting-list");
		for (Map.Entry<String, String> e : s.device.settings.entrySet()) {
			x.start("setting").attr("name", e.getKey()).attr("value", e.getValue()).end("setting");
		}
		x.end("setting-list").end("YJSync");
		reply.header("YJ-ConfigVersion", configVersion);
		reply.body = x.bytes();
		reply.note.append(config.size()).append(" config, ").append(s.device.settings.size()).append(" settings, version ")
				.append(configVersion);
	}

	/** StoreSettings: keeps the posted setting-list in place of the stored one. */
	private void storeSettings(Request q, Session s, Reply reply) throws Refusal {
		Element list = Xml.child(parse(q), "setting-list");
		if (list == null) {
			throw new Refusal("400", "No setting-list");
		}
		s.device.settings.clear();
		for (Element e : Xml.children(list, null)) {
			String name = Xml.attr(e, "name");
			if (name != null) {
				s.device.settings.put(name, Xml.attr(e, "value") == null ? "" : Xml.attr(e, "value"));
			}
		}
		reply.note.append(s.device.settings.size()).append(" settings stored");
	}

	// ---- contacts, events and to-dos

	private void pim(Request q, Session s, Reply reply) throws Refusal {
		String type = PimStore.canonicalType(q.commandType);
		if (type == null) {
			throw new Refusal("400", "Unknown YJ-CommandType " + q.commandType);
		}
		PimStore store = store(s.device.stores, type);
		String c = q.command;
		if (c.equals("GetChunk")) {
			getChunk(q, store, reply);
			return;
		}
		Element root = "POST".equals(q.method) ? parse(q) : null;
		if ("POST".equals(q.method) && root == null && !c.equals("Restore")) {
			throw new Refusal("400", c + " without a body");
		}
		long max = q.longHeader("YJ-MaxChunkSize", 0);
		if (c.equals("Crc")) {
			String next = q.header("NextCommand");
			sendChunk(store, store.crc(root, next, takeDialog(s.device, c), reply.note), 0, reply);
		} else if (c.equals("Sync") || c.equals("Backup")) {
			int n = store.upload(root, ids);
			reply.note.append("stored ").append(n).append(" (").append(q.longHeader("YJ-ChunkOffset", 0) + n)
					.append(" of ").append(q.header("YJ-TotalSize")).append(")");
			if (c.equals("Sync")) {
				// every chunk gets the changes; the client reads the answer to its last one
				reply.note.append("; changes: ");
				sendChunk(store, store.changes(takeDialog(s.device, c), max, reply.note), 0, reply);
			} else {
				reply.body = new Xml().start("YJSync").end("YJSync").bytes();
			}
		} else if (c.equals("Restore")) {
			sendChunk(store, store.restore(root, takeDialog(s.device, c), max, reply.note), 0, reply);
		} else {
			store.map(root, reply.note);
		}
	}

	private void sendChunk(PimStore store, PimStore.Chunked chunked, int index, Reply reply) {
		reply.header("YJ-TotalSize", Integer.toString(chunked.total));
		reply.header("YJ-ChunkOffset", chunked.offsets.get(index).toString());
		reply.header("YJ-ChunkSize", chunked.sizes.get(index).toString());
		reply.body = chunked.docs.get(index).getBytes(StandardCharsets.UTF_8);
		store.pending = index + 1 < chunked.docs.size() ? chunked : null;
		if (chunked.docs.size() > 1) {
			reply.note.append(" [chunk ").append(index + 1).append("/").append(chunked.docs.size()).append("]");
		}
	}

	/** GetChunk: YJ-ChunkOffset names the chunk the client has; answers the one after it. */
	private void getChunk(Request q, PimStore store, Reply reply) throws Refusal {
		PimStore.Chunked c = store.pending;
		if (c == null) {
			throw new Refusal("400", "No answer waiting for GetChunk");
		}
		int index = c.offsets.indexOf(Integer.valueOf((int) q.longHeader("YJ-ChunkOffset", -1)));
		if (index < 0 || index + 1 >= c.docs.size()) {
			throw new Refusal("400", "No chunk after offset " + q.header("YJ-ChunkOffset"));
		}
		sendChunk(store, c, index + 1, reply);
	}

	// ---- media files

	private void files(Request q, Session s, Reply reply) throws Refusal {
		FileStore store = s.device.files;
		String c = q.command;
		String xml;
		if (c.equals("ListUpload")) {
			Element root = parse(q);
			xml = store.listUpload(root, s.operation != null && s.operation.startsWith("Upload"), reply.note);
		} else if (c.equals("PutFile")) {
			String encoded = q.header("YJ-LUID");
			if (encoded == null) {
				throw new Refusal("400", "PutFile without YJ-LUID");
			}
			String luid;
			try {
				luid = new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				throw new Refusal("400", "YJ-LUID is not Base64");
			}
			long offset = q.longHeader("YJ-ChunkOffset", 0);
			FileStore.Rec r = store.putFile(luid, q.header("YJ-FileType"), q.longHeader("YJ-LastModified", 0),
					q.longHeader("YJ-TotalSize", -1), offset, q.body, ids);
			reply.note.append(luid).append(" ").append(offset + q.body.length).append("/").append(q.header("YJ-TotalSize"))
					.append(r != null ? " stored as " + r.guid : "");
			return;
		} else if (c.equals("GetFile")) {
			FileStore.Rec r = store.byGuid(q.header("YJ-GUID"));
			if (r == null || r.deleted) {
				throw new Refusal("404", "No file " + q.header("YJ-GUID"));
			}
			int offset = (int) Math.max(0, Math.min(q.longHeader("YJ-ChunkOffset", 0), r.data.length));
			long max = q.longHeader("YJ-MaxChunkSize", 0);
			int size = max > 0 ? (int) Math.min(max, r.data.length - offset) : r.data.length - offset;
			reply.body = Arrays.copyOfRange(r.data, offset, offset + size);
			reply.contentType = r.type;
			reply.header("YJ-TotalSize", Integer.toString(r.data.length)).header("YJ-ChunkOffset", Integer.toString(offset))
					.header("YJ-ChunkSize", Integer.toString(size));
			reply.note.append(r.name).append(" ").append(offset).append("+").append(size).append("/").append(r.data.length);
			return;
		} else if (c.equals("Map")) {
			store.map(parse(q), reply.note);
			return;
		} else if (c.equals("GetChunk")) {
			throw new Refusal("400", "File lists come in one answer");
		} else {
			xml = store.list(c, reply.note);
		}
		String dialog = takeDialog(s.device, c);
		if (dialog != null) {
			xml = xml.replaceFirst("<file-list", java.util.regex.Matcher.quoteReplacement(dialog) + "<file-list");
			reply.note.append(" +dialog");
		}
		reply.body = xml.getBytes(StandardCharsets.UTF_8);
	}

	/** Reads every file of dir as a server file (for every known device and each later one). */
	public synchronized int loadFiles(File dir) throws IOException {
		File[] list = dir.listFiles();
		if (list == null) {
			throw new IOException("not a folder: " + dir);
		}
		Arrays.sort(list);
		int count = 0;
		for (File f : list) {
			if (f.isFile()) {
				addFile(null, f.getName(), null, readAll(new FileInputStream(f)));
				count++;
			}
		}
		return count;
	}

	/**
	 * Adds a server file (listed by ListServer, ListDownload and ListNew). With a null ukey it
	 * goes to every known device and to each device identified later.
	 *
	 * @param mimeType null: from the name's extension
	 * @return its guid
	 */
	public synchronized long addFile(String ukeyOrNull, String name, String mimeType, byte[] data) {
		FileStore.Rec rec = new FileStore.Rec(nextGuid++);
		rec.name = name;
		rec.type = mimeType != null ? mimeType : FileStore.mimeType(name);
		rec.modified = System.currentTimeMillis();
		rec.data = data.clone();
		for (FileStore s : fileStoresFor(ukeyOrNull)) {
			s.recs.add(rec.copy());
		}
		return rec.guid;
	}

	/** Deletes a server file; a phone that holds it is told by the next ListNew. */
	public synchronized boolean deleteFile(String ukeyOrNull, long guid) {
		boolean found = false;
		for (FileStore s : fileStoresFor(ukeyOrNull)) {
			FileStore.Rec r = s.byGuid(Long.toString(guid));
			if (r != null && !r.deleted) {
				if (r.onDevice && r.luid != null) {
					r.deleted = true;
				} else {
					s.recs.remove(r);
				}
				found = true;
			}
		}
		return found;
	}

	/** The files held for the last device (for the seed when no device is known). */
	public synchronized List<FileInfo> files() {
		return files(lastDevice == null ? null : lastDevice.ukey);
	}

	/** The files held for a device (null: the seed for new devices). */
	public synchronized List<FileInfo> files(String ukeyOrNull) {
		FileStore s = ukeyOrNull == null ? seedFiles : device(ukeyOrNull).files;
		List<FileInfo> result = new ArrayList<FileInfo>();
		for (FileStore.Rec r : s.recs) {
			result.add(new FileInfo(r));
		}
		return result;
	}

	private List<FileStore> fileStoresFor(String ukeyOrNull) {
		List<FileStore> result = new ArrayList<FileStore>();
		if (ukeyOrNull == null) {
			result.add(seedFiles);
			for (Device d : devices.values()) {
				result.add(d.files);
			}
		} else {
			result.add(device(ukeyOrNull).files);
		}
		return result;
	}

	// ---- text messages, the TCP redirect and the admin requests

	/** Sends a text message to the phone (it fetches it from /sms). */
	public synchronized void sendText(String text) {
		outbox.add(text);
	}

	/** The text messages the phone sent to the server's number, oldest first. */
	public synchronized List<String> textsReceived() {
		return new ArrayList<String>(texts);
	}

	/** The URL StartNegotiation answers send as YJ-Redirect-TCP (null: none). */
	public synchronized void setRedirectTcp(String url) {
		redirectTcp = url;
	}

	/** The commands that arrived at the YJ-Redirect-TCP URL. */
	public synchronized List<String> redirected() {
		return new ArrayList<String>(redirected);
	}

	/**
	 * The phone's side of the text message network: GET gives the oldest message for the phone
	 * (204 when none), POST ?to=NUMBER is a message from the phone. An "IdentifyDevice <device
	 * id>;<user agent>;<version>" message to the server's number (YJ-MSISDN) makes a new device,
	 * whose ukey and key go back to the phone by text message.
	 */
	private void sms(HttpExchange ex) throws IOException {
		String text = null;
		if ("POST".equals(ex.getRequestMethod())) {
			textFromPhone(query(ex).get("to"), new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
		} else {
			synchronized (this) {
				if (!outbox.isEmpty()) {
					text = outbox.remove(0);
					System.out.println("SyncServer: text message to the phone: " + text);
				}
			}
		}
		answer(ex, text == null ? ("POST".equals(ex.getRequestMethod()) ? 200 : 204) : 200, text);
	}

	private synchronized void textFromPhone(String to, String text) {
		String number = to == null ? "" : to.replaceFirst("^sms://", "").replaceFirst(":[0-9]*$", "");
		System.out.println("SyncServer: text message from the phone to " + number + ": " + text);
		if (!number.equals(msisdn)) {
			return;
		}
		texts.add(text);
		if (text.startsWith("IdentifyDevice ")) {
			Device d = newDevice(randomHex(6).toUpperCase(), randomHex(10));
			d.deviceId = text.substring(15).split(";")[0];
			lastDevice = d;
			sendText(identifyLine(d.ukey));
		}
	}

	/**
	 * GET /admin/text?command=C[&initiator=I&types=T][&ukey=U] sends the command line signed with
	 * the key of device U (default: the last device); command=Key or IdentifyDevice sends the
	 * key line; text=X sends X as it is. GET /admin/dialog?title=..&message=..[&code=..][&input=
	 * NAME&type=text|numeric|password]&yes=LABEL[&yesAction=A&yesOpcode=O][&yesConfirmation=TEXT]
	 * [&no=LABEL&noAction=A&noOpcode=O][&noConfirmation=TEXT][&result=true][&command=C][&ukey=U] puts a dialog into the next answer to C
	 * (default StartNegotiation). Answers what it did as text.
	 */
	private void admin(HttpExchange ex) throws IOException {
		Map<String, String> p = query(ex);
		String path = ex.getRequestURI().getPath();
		try {
			String done;
			if (path.endsWith("/text")) {
				String ukey = p.containsKey("ukey") ? p.get("ukey") : lastDevice();
				String c = p.get("command");
				String text = p.containsKey("text") ? p.get("text") : "Key".equals(c) ? keyLine(ukey)
						: "IdentifyDevice".equals(c) ? identifyLine(ukey) : commandLine(ukey, c, p.get("initiator"), p.get("types"));
				sendText(text);
				done = "sent: " + text;
			} else if (path.endsWith("/dialog")) {
				Dialog d = new Dialog(p.containsKey("code") ? p.get("code") : "1", p.get("title"), p.get("message"));
				if (p.containsKey("input")) {
					d.input(p.get("input"), p.get("type"));
				}
				boolean result = "true".equals(p.get("result"));
				d.yes(p.get("yes"), p.containsKey("yesAction") ? p.get("yesAction") : "Continue", p.get("yesOpcode")).sendResult(result);
				if (p.containsKey("yesConfirmation")) {
					d.confirmation(p.get("yesConfirmation"));
				}
				if (p.containsKey("no")) {
					d.no(p.get("no"), p.containsKey("noAction") ? p.get("noAction") : "EndSession", p.get("noOpcode")).sendResult(result);
					if (p.containsKey("noConfirmation")) {
						d.confirmation(p.get("noConfirmation"));
					}
				}
				String command = p.containsKey("command") ? p.get("command") : "StartNegotiation";
				queueDialog(p.get("ukey"), command, d.toXml());
				done = "queued for " + command + ": " + d.toXml();
			} else {
				answer(ex, 404, "use /admin/text or /admin/dialog");
				return;
			}
			System.out.println("SyncServer: admin " + done);
			answer(ex, 200, done + "\n");
		} catch (RuntimeException e) {
			answer(ex, 400, e + "\n");
		}
	}

	private static Map<String, String> query(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		String q = ex.getRequestURI().getRawQuery();
		for (String pair : q == null ? new String[0] : q.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(java.net.URLDecoder.decode(pair.substring(0, eq), "UTF-8"), java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return p;
	}

	private void answer(HttpExchange ex, int status, String text) throws IOException {
		byte[] body = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.getResponseHeaders().set("X-From", "sms://" + msisdn);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			ex.getResponseBody().write(body);
		}
		ex.close();
	}

	// ---- helpers

	private String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return hex(b);
	}

	private static byte[] md5(String text) {
		try {
			return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] data) {
		StringBuilder b = new StringBuilder();
		for (byte x : data) {
			b.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
		}
		return b.toString();
	}
}
