/*
 * The contacts, events or to-dos the stand-in sync server keeps for one device (or as the seed
 * copied into each new device), and its side of the PIM commands: Crc, Sync, Backup, Restore,
 * Map and the answer chunks fetched with GetChunk.
 */
package syncserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

final class PimStore {

	static final String CONTACTS = "Contacts";
	static final String EVENTS = "Events";
	static final String TODO = "Todo";

	/** One item as the server holds it. */
	static final class Rec {
		final long guid;
		String text;
		/** The client's id of the item and its list (an index such as "0"); null until known. */
		String luid;
		String listname;
		/** The checksum the client last reported for its copy. */
		String crc;
		String groupsCrc;
		String revision;
		List<String> groups = new ArrayList<String>();
		/** Raised on every change; the client holds version clientVersion (-1: none). */
		int version = 1;
		int clientVersion = -1;
		/** Deleted on the server; kept until the client has been told. */
		boolean deleted;

		Rec(long guid) {
			this.guid = guid;
		}

		Rec copy() {
			Rec r = new Rec(guid);
			r.text = text;
			r.groups = new ArrayList<String>(groups);
			return r;
		}
	}

	/** An answer split into the chunks the client fetches one by one. */
	static final class Chunked {
		final List<String> docs = new ArrayList<String>();
		final List<Integer> offsets = new ArrayList<Integer>();
		final List<Integer> sizes = new ArrayList<Integer>();
		int total;
	}

	final String type;
	final List<Rec> recs = new ArrayList<Rec>();
	/** The checksums of the last Crc request, by list name and luid. */
	private final Map<String, String[]> lastCrc = new HashMap<String, String[]>();
	/** The answer still being fetched with GetChunk. */
	Chunked pending;

	PimStore(String type) {
		this.type = type;
	}

	/** The type name the client uses (YJ-CommandType) for a given name, or null. */
	static String canonicalType(String name) {
		if (name == null) {
			return null;
		}
		String n = name.trim().toLowerCase();
		if (n.equals("contacts") || n.equals("contact")) {
			return CONTACTS;
		}
		if (n.equals("events") || n.equals("event") || n.equals("calendar")) {
			return EVENTS;
		}
		if (n.equals("todo") || n.equals("todos") || n.equals("to-do")) {
			return TODO;
		}
		return null;
	}

	String listTag() {
		return type.equals(CONTACTS) ? "contact-list" : type.equals(EVENTS) ? "event-list" : "todo-list";
	}

	String itemTag() {
		return type.equals(CONTACTS) ? "contact" : type.equals(EVENTS) ? "event" : "todo";
	}

	private String textTag() {
		return type.equals(CONTACTS) ? "vcard" : "vcal";
	}

	Rec byGuid(long guid) {
		for (Rec r : recs) {
			if (r.guid == guid) {
				return r;
			}
		}
		return null;
	}

	/** The item the client knows under listname and luid (by luid alone when no list matches). */
	Rec byLuid(String listname, String luid) {
		if (luid == null) {
			return null;
		}
		Rec any = null;
		for (Rec r : recs) {
			if (luid.equals(r.luid)) {
				if (same(listname, r.listname)) {
					return r;
				}
				if (any == null) {
					any = r;
				}
			}
		}
		return any;
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	private static String key(String listname, String luid) {
		return listname + "\n" + luid;
	}

	private static String itemAttr(Element e, String name) {
		return Xml.attr(e, name);
	}

	private List<Element> postedItems(Element root) {
		return Xml.children(Xml.child(root, listTag()), itemTag());
	}

	/**
	 * Crc: the client lists its items with their checksums. Answers the items the server wants
	 * in full (new or changed on the device; all of them before a Backup). Items the client
	 * held before and no longer lists were deleted on the device and are dropped. A request with
	 * no list element means nothing changed on the device.
	 */
	Chunked crc(Element root, String nextCommand, String dialog, StringBuilder note) {
		List<String> wanted = new ArrayList<String>();
		Element list = Xml.child(root, listTag());
		int dropped = 0;
		if (list != null) {
			boolean backup = "Backup".equals(nextCommand);
			Set<Rec> seen = new HashSet<Rec>();
			for (Element e : postedItems(root)) {
				String listname = itemAttr(e, "listname");
				String luid = itemAttr(e, "luid");
				if (luid == null) {
					continue;
				}
				String crc = itemAttr(e, "crc");
				String groupsCrc = itemAttr(e, "groupsCrc");
				lastCrc.put(key(listname, luid), new String[] { crc, groupsCrc });
				Rec r = byLuid(listname, luid);
				if (r != null) {
					seen.add(r);
					if (r.groupsCrc == null) {
						// an item taken from the server: its groups checksum is known from here on
						r.groupsCrc = groupsCrc;
					}
				}
				boolean changed = r != null && !r.deleted
						&& (!same(r.crc, crc) || (groupsCrc != null && !same(r.groupsCrc, groupsCrc)));
				if (backup || r == null || changed) {
					wanted.add(new Xml().start(itemTag()).attr("listname", listname).attr("luid", luid).end(itemTag())
							.toString());
				}
			}
			for (Rec r : new ArrayList<Rec>(recs)) {
				if (r.luid != null && !seen.contains(r)) {
					recs.remove(r);
					dropped++;
				}
			}
		}
		note.append("wants ").append(wanted.size()).append(", deleted on device ").append(dropped);
		return chunk(wanted, null, dialog, 0);
	}

	/** Sync or Backup chunk: stores the items the client sends in full. */
	int upload(Element root, ServerIds ids) {
		int count = 0;
		for (Element e : postedItems(root)) {
			String listname = itemAttr(e, "listname");
			String luid = itemAttr(e, "luid");
			if (luid == null) {
				continue;
			}
			String text = textOf(e);
			Rec r = byLuid(listname, luid);
			if (r == null) {
				r = new Rec(ids.nextGuid());
				r.listname = listname;
				r.luid = luid;
				recs.add(r);
			}
			r.deleted = false;
			if (text != null) {
				r.text = text;
			}
			String[] last = lastCrc.get(key(listname, luid));
			String crc = itemAttr(e, "crc");
			String groupsCrc = itemAttr(e, "groupsCrc");
			r.crc = crc != null ? crc : last != null && last[0] != null ? last[0]
					: r.text != null ? Integer.toString(r.text.hashCode()) : null;
			r.groupsCrc = groupsCrc != null ? groupsCrc : last != null ? last[1] : r.groupsCrc;
			r.revision = itemAttr(e, "revision");
			Element groups = Xml.child(e, "groups-list");
			if (groups != null) {
				r.groups = new ArrayList<String>();
				for (Element g : Xml.children(groups, "group")) {
					String name = itemAttr(g, "name");
					if (name != null) {
						r.groups.add(name);
					}
				}
			}
			r.version++;
			r.clientVersion = r.version;
			count++;
		}
		return count;
	}

	/** The vCard or vCalendar text of a posted item. */
	private String textOf(Element e) {
		Element t = Xml.child(e, textTag());
		if (t == null) {
			for (Element c : Xml.children(e, null)) {
				if (c.getTextContent().indexOf("BEGIN:") >= 0) {
					t = c;
					break;
				}
			}
		}
		if (t == null) {
			return null;
		}
		// the parser has read each CR LF as LF
		return t.getTextContent().replace("\r\n", "\n").replace("\n", "\r\n");
	}

	/**
	 * The server's changes the client has not confirmed yet: added (not on the device), updated
	 * and deleted. They count as delivered only when the client's Map names them, so the same
	 * answer can be given again (the client reads only the answer to its last Sync chunk).
	 */
	Chunked changes(String dialog, long maxBytes, StringBuilder note) {
		List<String> items = new ArrayList<String>();
		int[] counts = new int[3];
		for (Rec r : new ArrayList<Rec>(recs)) {
			if (r.deleted) {
				if (r.luid != null) {
					items.add(itemXml(r, "deleted"));
					counts[2]++;
				} else {
					recs.remove(r);
				}
			} else if (r.luid == null) {
				items.add(itemXml(r, "added"));
				counts[0]++;
			} else if (r.clientVersion != r.version) {
				items.add(itemXml(r, "updated"));
				counts[1]++;
			}
		}
		note.append("added ").append(counts[0]).append(", updated ").append(counts[1]).append(", deleted ")
				.append(counts[2]);
		return chunk(items, counts, dialog, maxBytes);
	}

	/**
	 * Restore: sends every item back. Items the client lists with the same checksum are left
	 * out, items it lists otherwise are sent as updated, the rest as added. Without a list (a
	 * plain GET) items with a known luid are sent as updated. As with Sync, the client's Map
	 * confirms them.
	 */
	Chunked restore(Element root, String dialog, long maxBytes, StringBuilder note) {
		Element list = Xml.child(root, listTag());
		Map<String, String> client = new HashMap<String, String>();
		Set<String> luids = new HashSet<String>();
		for (Element e : postedItems(root)) {
			String luid = itemAttr(e, "luid");
			if (luid != null) {
				client.put(key(itemAttr(e, "listname"), luid), itemAttr(e, "crc"));
				luids.add(luid);
			}
		}
		List<String> items = new ArrayList<String>();
		int[] counts = new int[3];
		for (Rec r : recs) {
			if (r.deleted) {
				continue;
			}
			boolean onDevice = r.luid != null && (list == null || luids.contains(r.luid));
			if (onDevice) {
				String k = key(r.listname, r.luid);
				if (list != null && client.containsKey(k) && same(client.get(k), r.crc) && r.clientVersion == r.version) {
					continue;
				}
				items.add(itemXml(r, "updated"));
				counts[1]++;
			} else {
				r.luid = null;
				items.add(itemXml(r, "added"));
				counts[0]++;
			}
		}
		note.append("added ").append(counts[0]).append(", updated ").append(counts[1]);
		return chunk(items, counts, dialog, maxBytes);
	}

	/**
	 * Map: the client's ids and checksums for the items it took from the server (added or
	 * updated), and the deletions it carried out; these changes are then delivered.
	 */
	int map(Element root, StringBuilder note) {
		int mapped = 0;
		int unknown = 0;
		for (Element e : postedItems(root)) {
			long guid;
			try {
				guid = Long.parseLong(itemAttr(e, "guid"));
			} catch (RuntimeException ex) {
				unknown++;
				continue;
			}
			Rec r = byGuid(guid);
			if (r == null) {
				unknown++;
				continue;
			}
			if ("deleted".equals(itemAttr(e, "status"))) {
				if (r.deleted) {
					recs.remove(r);
				}
				mapped++;
				continue;
			}
			String luid = itemAttr(e, "luid");
			if (luid != null) {
				r.luid = luid;
				r.listname = itemAttr(e, "listname");
			}
			String crc = itemAttr(e, "crc");
			if (crc != null) {
				r.crc = crc;
			}
			String revision = itemAttr(e, "revision");
			if (revision != null) {
				r.revision = revision;
			}
			r.clientVersion = r.version;
			mapped++;
		}
		note.append("mapped ").append(mapped).append(", unknown ").append(unknown);
		return mapped;
	}

	private String itemXml(Rec r, String status) {
		Xml x = new Xml().start(itemTag()).attr("guid", Long.toString(r.guid));
		if (!status.equals("added")) {
			x.attr("listname", r.listname).attr("luid", r.luid);
		}
		x.attr("status", status);
		if (!status.equals("deleted")) {
			x.attr("revision", r.revision);
			x.element(textTag(), r.text == null ? "" : r.text);
			if (type.equals(CONTACTS) && !r.groups.isEmpty()) {
				x.start("groups-list");
				for (String g : r.groups) {
					x.start("group").attr("name", g).end("group");
				}
				x.end("groups-list");
			}
		}
		return x.end(itemTag()).toString();
	}

	/**
	 * Splits the items into documents of at most maxBytes (0: one document), each with at least
	 * one item; the dialog goes into the first and the summary into the last.
	 */
	private Chunked chunk(List<String> items, int[] counts, String dialog, long maxBytes) {
		Chunked c = new Chunked();
		c.total = items.size();
		List<List<String>> groups = new ArrayList<List<String>>();
		List<String> current = new ArrayList<String>();
		long bytes = 200 + (dialog == null ? 0 : dialog.length());
		for (String item : items) {
			int size = item.getBytes(StandardCharsets.UTF_8).length;
			if (maxBytes > 0 && !current.isEmpty() && bytes + size > maxBytes) {
				groups.add(current);
				current = new ArrayList<String>();
				bytes = 200;
			}
			current.add(item);
			bytes += size;
		}
		groups.add(current);
		int offset = 0;
		for (int i = 0; i < groups.size(); i++) {
			Xml x = new Xml().start("YJSync");
			if (i == 0 && dialog != null) {
				x.raw(dialog);
			}
			x.start(listTag()).attr("size", Integer.toString(c.total));
			for (String item : groups.get(i)) {
				x.raw(item);
			}
			x.end(listTag());
			if (counts != null && i == groups.size() - 1) {
				x.start("summary").attr("added", Integer.toString(counts[0])).attr("updated", Integer.toString(counts[1]))
						.attr("deleted", Integer.toString(counts[2])).end("summary");
			}
			x.end("YJSync");
			c.docs.add(x.toString());
			c.offsets.add(offset);
			c.sizes.add(groups.get(i).size());
			offset += groups.get(i).size();
		}
		return c;
	}

	/** Gives out the global ids. */
	interface ServerIds {
		long nextGuid();
	}
}
