/*
 * The media files the stand-in sync server keeps for one device (or as the seed copied into each
 * new device), and its side of the file commands: ListUpload, PutFile, ListServer, ListDownload,
 * ListNew, ListDevice, GetFile and Map (type Files).
 */
package syncserver;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

final class FileStore {

	/** One file as the server holds it. */
	static final class Rec {
		final long guid;
		String name;
		String type;
		long modified;
		byte[] data = new byte[0];
		/** Where the file lies on the phone (a file URL); null when it never was there. */
		String luid;
		/** The phone has had the file: it came from there, or the client mapped its download. */
		boolean delivered;
		/** The phone holds it now. */
		boolean onDevice;
		/** Deleted on the server; kept until a phone that holds it has been told. */
		boolean deleted;

		Rec(long guid) {
			this.guid = guid;
		}

		Rec copy() {
			Rec r = new Rec(guid);
			r.name = name;
			r.type = type;
			r.modified = modified;
			r.data = data;
			return r;
		}
	}

	final List<Rec> recs = new ArrayList<Rec>();
	/** Uploads under way, by luid. */
	private final Map<String, ByteArrayOutputStream> uploads = new HashMap<String, ByteArrayOutputStream>();

	Rec byGuid(String guid) {
		for (Rec r : recs) {
			if (Long.toString(r.guid).equals(guid) || (guid != null && guid.equals(r.luid))) {
				return r;
			}
		}
		return null;
	}

	Rec byLuid(String luid) {
		for (Rec r : recs) {
			if (luid != null && luid.equals(r.luid)) {
				return r;
			}
		}
		return null;
	}

	private static String attr(Element e, String name) {
		return Xml.attr(e, name);
	}

	private static long longAttr(Element e, String name, long def) {
		try {
			return Long.parseLong(attr(e, name));
		} catch (RuntimeException ex) {
			return def;
		}
	}

	/**
	 * ListUpload: the phone's files the server does not hold yet (new luid, other size or date).
	 * A file deleted on the server is wanted again only by a manual upload; otherwise, unchanged
	 * on the phone, it waits for ListNew to delete it there.
	 */
	String listUpload(Element root, boolean upload, StringBuilder note) {
		Xml x = new Xml().start("YJSync").attr("version", "2.0").start("file-list");
		int listed = 0;
		int wanted = 0;
		for (Element e : Xml.children(Xml.child(root, "file-list"), "file")) {
			String luid = attr(e, "luid");
			if (luid == null) {
				continue;
			}
			listed++;
			Rec r = byLuid(luid);
			if (r != null && !r.deleted) {
				r.onDevice = true;
			}
			if (r == null || (r.deleted && upload) || r.data.length != longAttr(e, "size", -1)
					|| (Xml.attr(e, "modified") != null && r.modified != longAttr(e, "modified", 0))) {
				x.start("file").attr("luid", luid).end("file");
				wanted++;
			}
		}
		note.append("listed ").append(listed).append(", wants ").append(wanted);
		return x.end("file-list").end("YJSync").toString();
	}

	/** PutFile: one chunk of a file; returns the file once its last chunk is in, else null. */
	Rec putFile(String luid, String type, long modified, long total, long offset, byte[] body, PimStore.ServerIds ids) {
		ByteArrayOutputStream buf = uploads.get(luid);
		if (offset == 0 || buf == null) {
			buf = new ByteArrayOutputStream();
			uploads.put(luid, buf);
		}
		buf.write(body, 0, body.length);
		if (total >= 0 && buf.size() < total) {
			return null;
		}
		uploads.remove(luid);
		Rec r = byLuid(luid);
		if (r == null) {
			r = new Rec(ids.nextGuid());
			r.luid = luid;
			recs.add(r);
		}
		r.name = luid.substring(luid.lastIndexOf('/') + 1);
		r.type = type != null ? type : mimeType(r.name);
		r.modified = modified;
		r.data = buf.toByteArray();
		r.deleted = false;
		r.delivered = true;
		r.onDevice = true;
		return r;
	}

	/**
	 * The List* commands: ListServer and ListDownload every file, ListNew the files the phone has
	 * not had yet and the deletions it has to carry out, ListDevice the files that came from (or
	 * went to) the phone, with their luid.
	 */
	String list(String command, StringBuilder note) {
		Xml x = new Xml().start("YJSync").attr("version", "2.0");
		List<Rec> chosen = new ArrayList<Rec>();
		for (Rec r : recs) {
			boolean take;
			if (command.equals("ListNew")) {
				take = r.deleted ? r.onDevice && r.luid != null : !r.delivered;
			} else if (command.equals("ListDevice")) {
				take = !r.deleted && r.luid != null;
			} else {
				take = !r.deleted;
			}
			if (take) {
				chosen.add(r);
			}
		}
		x.start("file-list").attr("size", Integer.toString(chosen.size()));
		for (Rec r : chosen) {
			x.start("file").attr("guid", Long.toString(r.guid));
			if (r.luid != null && (r.deleted || !command.equals("ListNew"))) {
				x.attr("luid", r.luid);
			}
			x.attr("name", r.name).attr("size", Integer.toString(r.data.length)).attr("type", r.type)
					.attr("modified", Long.toString(r.modified)).attr("status", r.deleted ? "deleted" : "added");
			x.end("file");
		}
		note.append(chosen.size()).append(" files");
		return x.end("file-list").end("YJSync").toString();
	}

	/** Map: files the phone saved (guid now at luid, with the phone's date) and files it no longer has. */
	void map(Element root, StringBuilder note) {
		int added = 0;
		int gone = 0;
		for (Element e : Xml.children(Xml.child(root, "file-list"), "file")) {
			String luid = attr(e, "luid");
			if ("deleted".equals(attr(e, "status"))) {
				Rec r = byLuid(luid);
				if (r != null) {
					r.onDevice = false;
					if (r.deleted) {
						recs.remove(r);
					}
					gone++;
				}
				continue;
			}
			Rec r = byGuid(attr(e, "guid"));
			if (r != null) {
				r.luid = luid;
				r.modified = longAttr(e, "modified", r.modified);
				r.delivered = true;
				r.onDevice = true;
				added++;
			}
		}
		note.append("saved ").append(added).append(", gone ").append(gone);
	}

	/** The MIME type of a file name by its extension. */
	static String mimeType(String name) {
		String n = name.toLowerCase();
		String ext = n.substring(n.lastIndexOf('.') + 1);
		String[] table = { "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif", "bmp",
				"image/bmp", "mp3", "audio/mpeg", "wav", "audio/x-wav", "amr", "audio/amr", "mid", "audio/midi", "midi",
				"audio/midi", "aac", "audio/aac", "3gp", "video/3gpp", "mp4", "video/mp4", "avi", "video/x-msvideo", "txt",
				"text/plain", "pdf", "application/pdf", "zip", "application/zip" };
		for (int i = 0; i < table.length; i += 2) {
			if (table[i].equals(ext)) {
				return table[i + 1];
			}
		}
		return "application/octet-stream";
	}
}
