/* Stand-in for the phone's PIM store (JSR-75): reads and writes contacts as vCard 2.1 and events and to-dos as vCalendar 1.0. */
package javax.microedition.pim;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;

final class VFormat {

	static final String VCARD = "VCARD/2.1";
	static final String VCALENDAR = "VCALENDAR/1.0";

	private static final String CRLF = "\r\n";
	private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	private static final String[] DAYS = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };
	private static final int[] DAY_BITS = { RepeatRule.SUNDAY, RepeatRule.MONDAY, RepeatRule.TUESDAY,
			RepeatRule.WEDNESDAY, RepeatRule.THURSDAY, RepeatRule.FRIDAY, RepeatRule.SATURDAY };

	/** Contact attributes and their vCard parameter names, in the order they are written. */
	private static final int[] ATTRS = { Contact.ATTR_PREFERRED, Contact.ATTR_HOME, Contact.ATTR_WORK,
			Contact.ATTR_MOBILE, Contact.ATTR_FAX, Contact.ATTR_PAGER, Contact.ATTR_AUTO, Contact.ATTR_SMS,
			Contact.ATTR_ASST, Contact.ATTR_OTHER };
	private static final String[] ATTR_NAMES = { "PREF", "HOME", "WORK", "CELL", "FAX", "PAGER", "CAR", "MSG",
			"X-ASSISTANT", "VOICE" };

	private VFormat() {
	}

	// ---------------------------------------------------------------- writing

	static byte[] write(LocalItem item, String enc) throws UnsupportedEncodingException {
		"".getBytes(enc);
		StringBuffer out = new StringBuffer();
		if (item.type == PIM.CONTACT_LIST) {
			writeContact(item, out, enc);
		} else {
			out.append("BEGIN:VCALENDAR").append(CRLF).append("VERSION:1.0").append(CRLF);
			if (item.type == PIM.EVENT_LIST) {
				writeEvent(item, out, enc);
			} else {
				writeToDo(item, out, enc);
			}
			out.append("END:VCALENDAR").append(CRLF);
		}
		return out.toString().getBytes(enc);
	}

	private static void writeContact(LocalItem item, StringBuffer out, String enc) {
		out.append("BEGIN:VCARD").append(CRLF).append("VERSION:2.1").append(CRLF);
		if (item.countValues(Contact.NAME) > 0) {
			text(out, "N", "", structured(item.getStringArray(Contact.NAME, 0)), enc);
		}
		strings(item, Contact.FORMATTED_NAME, "FN", out, enc);
		if (item.countValues(Contact.ORG) > 0) {
			text(out, "ORG", "", escape(item.getString(Contact.ORG, 0), ";"), enc);
		}
		strings(item, Contact.TITLE, "TITLE", out, enc);
		for (int i = 0; i < item.countValues(Contact.TEL); i++) {
			text(out, "TEL", attributes(item.getAttributes(Contact.TEL, i)), item.getString(Contact.TEL, i), enc);
		}
		for (int i = 0; i < item.countValues(Contact.EMAIL); i++) {
			text(out, "EMAIL", ";INTERNET" + attributes(item.getAttributes(Contact.EMAIL, i)),
					item.getString(Contact.EMAIL, i), enc);
		}
		for (int i = 0; i < item.countValues(Contact.ADDR); i++) {
			text(out, "ADR", attributes(item.getAttributes(Contact.ADDR, i)),
					structured(item.getStringArray(Contact.ADDR, i)), enc);
		}
		for (int i = 0; i < item.countValues(Contact.URL); i++) {
			text(out, "URL", attributes(item.getAttributes(Contact.URL, i)), item.getString(Contact.URL, i), enc);
		}
		if (item.countValues(Contact.BIRTHDAY) > 0) {
			long birthday = item.getDate(Contact.BIRTHDAY, 0);
			out.append("BDAY:").append(birthday % 86400000L == 0 ? formatDay(birthday) : formatTime(birthday))
					.append(CRLF);
		}
		strings(item, Contact.NOTE, "NOTE", out, enc);
		if (item.countValues(Contact.PHOTO) > 0) {
			byte[] photo = item.getBinary(Contact.PHOTO, 0);
			out.append("PHOTO;ENCODING=BASE64;TYPE=").append(imageType(photo)).append(':').append(CRLF);
			String encoded = encodeBase64(photo);
			for (int i = 0; i < encoded.length(); i += 72) {
				out.append(' ').append(encoded.substring(i, Math.min(encoded.length(), i + 72))).append(CRLF);
			}
			out.append(CRLF);
		}
		categories(item, ",", out, enc);
		dates(item, Contact.REVISION, "REV", out);
		strings(item, Contact.UID, "UID", out, enc);
		out.append("END:VCARD").append(CRLF);
	}

	private static void writeEvent(LocalItem item, StringBuffer out, String enc) {
		out.append("BEGIN:VEVENT").append(CRLF);
		strings(item, Event.SUMMARY, "SUMMARY", out, enc);
		strings(item, Event.LOCATION, "LOCATION", out, enc);
		strings(item, Event.NOTE, "DESCRIPTION", out, enc);
		dates(item, Event.START, "DTSTART", out);
		dates(item, Event.END, "DTEND", out);
		if (item.countValues(Event.ALARM) > 0 && item.countValues(Event.START) > 0) {
			long alarm = item.getDate(Event.START, 0) - 1000L * item.getInt(Event.ALARM, 0);
			out.append("AALARM:").append(formatTime(alarm)).append(CRLF);
		}
		classes(item, Event.CLASS, out);
		categories(item, ";", out, enc);
		dates(item, Event.REVISION, "LAST-MODIFIED", out);
		strings(item, Event.UID, "UID", out, enc);
		// the repeat rule is the last property, as the phone writes it
		RepeatRule rule = ((Event) item).getRepeat();
		String rrule = rule == null ? null : formatRule(rule);
		if (rrule != null) {
			Enumeration except = rule.getExceptDates();
			if (except.hasMoreElements()) {
				out.append("EXDATE:");
				for (int i = 0; except.hasMoreElements(); i++) {
					out.append(i == 0 ? "" : ";").append(formatTime(((Date) except.nextElement()).getTime()));
				}
				out.append(CRLF);
			}
			out.append("RRULE:").append(rrule).append(CRLF);
		}
		out.append("END:VEVENT").append(CRLF);
	}

	private static void writeToDo(LocalItem item, StringBuffer out, String enc) {
		out.append("BEGIN:VTODO").append(CRLF);
		strings(item, ToDo.SUMMARY, "SUMMARY", out, enc);
		strings(item, ToDo.NOTE, "DESCRIPTION", out, enc);
		dates(item, ToDo.DUE, "DUE", out);
		if (item.countValues(ToDo.COMPLETED) > 0) {
			out.append("STATUS:").append(item.getBoolean(ToDo.COMPLETED, 0) ? "COMPLETED" : "NEEDS ACTION")
					.append(CRLF);
		}
		dates(item, ToDo.COMPLETION_DATE, "COMPLETED", out);
		if (item.countValues(ToDo.PRIORITY) > 0) {
			out.append("PRIORITY:").append(item.getInt(ToDo.PRIORITY, 0)).append(CRLF);
		}
		classes(item, ToDo.CLASS, out);
		categories(item, ";", out, enc);
		dates(item, ToDo.REVISION, "LAST-MODIFIED", out);
		strings(item, ToDo.UID, "UID", out, enc);
		out.append("END:VTODO").append(CRLF);
	}

	private static void strings(LocalItem item, int field, String name, StringBuffer out, String enc) {
		for (int i = 0; i < item.countValues(field); i++) {
			text(out, name, "", item.getString(field, i), enc);
		}
	}

	private static void dates(LocalItem item, int field, String name, StringBuffer out) {
		if (item.countValues(field) > 0) {
			out.append(name).append(':').append(formatTime(item.getDate(field, 0))).append(CRLF);
		}
	}

	private static void classes(LocalItem item, int field, StringBuffer out) {
		if (item.countValues(field) > 0) {
			int value = item.getInt(field, 0);
			String name = value == Event.CLASS_CONFIDENTIAL ? "CONFIDENTIAL"
					: value == Event.CLASS_PRIVATE ? "PRIVATE" : "PUBLIC";
			out.append("CLASS:").append(name).append(CRLF);
		}
	}

	private static void categories(LocalItem item, String separator, StringBuffer out, String enc) {
		String[] categories = item.getCategories();
		if (categories.length > 0) {
			StringBuffer value = new StringBuffer();
			for (int i = 0; i < categories.length; i++) {
				value.append(i == 0 ? "" : separator).append(escape(categories[i], ",;"));
			}
			text(out, "CATEGORIES", "", value.toString(), enc);
		}
	}

	/** The parameter list (";HOME;CELL") of contact attributes. */
	private static String attributes(int attributes) {
		StringBuffer params = new StringBuffer();
		for (int i = 0; i < ATTRS.length; i++) {
			if ((attributes & ATTRS[i]) != 0) {
				params.append(';').append(ATTR_NAMES[i]);
			}
		}
		return params.toString();
	}

	/**
	 * One property line. Values with line breaks are written quoted-printable; values with
	 * characters outside ASCII name their charset (the stream's encoding).
	 */
	private static void text(StringBuffer out, String name, String params, String value, String enc) {
		boolean ascii = true;
		boolean plain = true;
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c >= 0x80) {
				ascii = false;
			} else if (c < 0x20 && c != '\t') {
				plain = false;
			}
		}
		out.append(name).append(params);
		if (!ascii) {
			out.append(";CHARSET=").append(enc);
		}
		if (plain) {
			out.append(':').append(value);
		} else {
			out.append(";ENCODING=QUOTED-PRINTABLE:");
			byte[] bytes;
			try {
				bytes = value.getBytes(enc);
			} catch (UnsupportedEncodingException e) {
				throw new IllegalArgumentException(enc);
			}
			for (int i = 0; i < bytes.length; i++) {
				int b = bytes[i] & 0xff;
				if ((b > 32 && b < 127 && b != '=') || (b == ' ' && i < bytes.length - 1)) {
					out.append((char) b);
				} else {
					out.append('=').append(Character.toUpperCase(Character.forDigit(b >> 4, 16)))
							.append(Character.toUpperCase(Character.forDigit(b & 15, 16)));
				}
			}
		}
		out.append(CRLF);
	}

	private static String structured(String[] parts) {
		StringBuffer value = new StringBuffer();
		for (int i = 0; i < parts.length; i++) {
			value.append(i == 0 ? "" : ";").append(parts[i] == null ? "" : escape(parts[i], ";"));
		}
		return value.toString();
	}

	/** The value with a backslash before each of the given characters. */
	private static String escape(String value, String special) {
		StringBuffer escaped = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (special.indexOf(c) >= 0) {
				escaped.append('\\');
			}
			escaped.append(c);
		}
		return escaped.toString();
	}

	private static String imageType(byte[] data) {
		if (data.length > 3 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
			return "GIF";
		}
		if (data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N') {
			return "PNG";
		}
		if (data.length > 2 && data[0] == 'B' && data[1] == 'M') {
			return "BMP";
		}
		return "JPEG";
	}

	/** The vCalendar 1.0 form of a rule ("W1 MO WE #10"), or null without a frequency. */
	private static String formatRule(RepeatRule rule) {
		if (!rule.has(RepeatRule.FREQUENCY)) {
			return null;
		}
		int interval = rule.has(RepeatRule.INTERVAL) ? rule.getInt(RepeatRule.INTERVAL) : 1;
		StringBuffer text = new StringBuffer();
		switch (rule.getInt(RepeatRule.FREQUENCY)) {
		case RepeatRule.DAILY:
			text.append('D').append(interval);
			break;
		case RepeatRule.WEEKLY:
			text.append('W').append(interval);
			if (rule.has(RepeatRule.DAY_IN_WEEK)) {
				days(rule.getInt(RepeatRule.DAY_IN_WEEK), text);
			}
			break;
		case RepeatRule.MONTHLY:
			if (rule.has(RepeatRule.DAY_IN_WEEK) && rule.has(RepeatRule.WEEK_IN_MONTH)) {
				text.append("MP").append(interval);
				int weeks = rule.getInt(RepeatRule.WEEK_IN_MONTH);
				for (int i = 0; i < 10; i++) {
					if ((weeks & (1 << i)) != 0) {
						text.append(' ').append(i % 5 + 1).append(i < 5 ? '+' : '-');
					}
				}
				days(rule.getInt(RepeatRule.DAY_IN_WEEK), text);
			} else {
				text.append("MD").append(interval);
				if (rule.has(RepeatRule.DAY_IN_MONTH)) {
					text.append(' ').append(rule.getInt(RepeatRule.DAY_IN_MONTH));
				}
			}
			break;
		default:
			if (rule.has(RepeatRule.DAY_IN_YEAR)) {
				text.append("YD").append(interval).append(' ').append(rule.getInt(RepeatRule.DAY_IN_YEAR));
			} else {
				text.append("YM").append(interval);
				if (rule.has(RepeatRule.MONTH_IN_YEAR)) {
					int months = rule.getInt(RepeatRule.MONTH_IN_YEAR);
					for (int i = 0; i < 12; i++) {
						if ((months & (RepeatRule.JANUARY << i)) != 0) {
							text.append(' ').append(i + 1);
						}
					}
				}
			}
			break;
		}
		if (rule.has(RepeatRule.COUNT)) {
			text.append(" #").append(rule.getInt(RepeatRule.COUNT));
		} else if (rule.has(RepeatRule.END)) {
			text.append(' ').append(formatTime(rule.getDate(RepeatRule.END)));
		} else {
			text.append(" #0");
		}
		return text.toString();
	}

	private static void days(int mask, StringBuffer text) {
		for (int i = 0; i < DAYS.length; i++) {
			if ((mask & DAY_BITS[i]) != 0) {
				text.append(' ').append(DAYS[i]);
			}
		}
	}

	private static String formatTime(long time) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTime(new Date(time));
		StringBuffer text = new StringBuffer(formatDay(time)).append('T');
		pad(text, c.get(Calendar.HOUR_OF_DAY), 2);
		pad(text, c.get(Calendar.MINUTE), 2);
		pad(text, c.get(Calendar.SECOND), 2);
		return text.append('Z').toString();
	}

	private static String formatDay(long time) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTime(new Date(time));
		StringBuffer text = new StringBuffer();
		pad(text, c.get(Calendar.YEAR), 4);
		pad(text, c.get(Calendar.MONTH) + 1, 2);
		pad(text, c.get(Calendar.DAY_OF_MONTH), 2);
		return text.toString();
	}

	private static void pad(StringBuffer text, int value, int width) {
		String digits = String.valueOf(value);
		for (int i = digits.length(); i < width; i++) {
			text.append('0');
		}
		text.append(digits);
	}

	static String encodeBase64(byte[] data) {
		StringBuffer text = new StringBuffer((data.length + 2) / 3 * 4);
		for (int i = 0; i < data.length; i += 3) {
			int n = (data[i] & 0xff) << 16;
			if (i + 1 < data.length) {
				n |= (data[i + 1] & 0xff) << 8;
			}
			if (i + 2 < data.length) {
				n |= data[i + 2] & 0xff;
			}
			text.append(BASE64.charAt(n >> 18)).append(BASE64.charAt((n >> 12) & 63));
			text.append(i + 1 < data.length ? BASE64.charAt((n >> 6) & 63) : '=');
			text.append(i + 2 < data.length ? BASE64.charAt(n & 63) : '=');
		}
		return text.toString();
	}

	// ---------------------------------------------------------------- reading

	/** One content line: name, parameters and value (quoted-printable already decoded). */
	private static final class Property {
		String name;
		/** Parameter values without a name, and TYPE values, upper case. */
		final Vector types = new Vector();
		String encoding = "";
		String value;

		boolean isType(String type) {
			return types.contains(type);
		}
	}

	/** Reads one text line at a time from the byte stream, with one line of look-ahead. */
	private static final class LineReader {
		private final InputStream in;
		private final String enc;
		private String pushed;

		LineReader(InputStream in, String enc) {
			this.in = in;
			this.enc = enc;
		}

		String next() throws IOException {
			if (pushed != null) {
				String line = pushed;
				pushed = null;
				return line;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int b = in.read();
			if (b < 0) {
				return null;
			}
			while (b >= 0 && b != '\n') {
				bytes.write(b);
				b = in.read();
			}
			String line = new String(bytes.toByteArray(), enc);
			return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
		}

		/**
		 * One property with its continuation lines joined: lines that start with a space or tab
		 * (folding, the CRLF dropped), quoted-printable soft line breaks, and base64 lines.
		 */
		String logical() throws IOException {
			String line = next();
			if (line == null || line.regionMatches(true, 0, "END:", 0, 4)) {
				return line;
			}
			int colon = line.indexOf(':');
			String head = colon < 0 ? "" : line.substring(0, colon).toUpperCase();
			boolean qp = head.indexOf("QUOTED-PRINTABLE") >= 0;
			boolean base64 = head.indexOf("BASE64") >= 0 || head.indexOf("ENCODING=B") >= 0;
			StringBuffer text = new StringBuffer(line);
			while (true) {
				boolean soft = qp && text.length() > 0 && text.charAt(text.length() - 1) == '=';
				String more = next();
				if (more == null) {
					break;
				}
				if (soft) {
					text.setLength(text.length() - 1);
					text.append(more);
				} else if (more.length() > 0 && (more.charAt(0) == ' ' || more.charAt(0) == '\t')) {
					text.append(more);
				} else if (base64 && more.length() > 0 && more.indexOf(':') < 0) {
					text.append(more);
				} else {
					pushed = more;
					break;
				}
			}
			return text.toString();
		}
	}

	/**
	 * Reads one vCard, or one vCalendar with its events and to-dos, from the stream; stops after
	 * the object's END line. Unknown properties and nested objects are skipped.
	 */
	static PIMItem[] read(InputStream in, String enc) throws IOException, PIMException {
		"".getBytes(enc);
		LineReader reader = new LineReader(in, enc);
		Vector items = new Vector();
		String top = null;
		Builder current = null;
		int skip = 0;
		String line;
		while ((line = reader.logical()) != null) {
			Property property = parse(line, enc);
			if (property == null) {
				continue;
			}
			if (property.name.equals("BEGIN")) {
				String what = property.value.trim().toUpperCase();
				int type = what.equals("VCARD") ? PIM.CONTACT_LIST : what.equals("VEVENT") ? PIM.EVENT_LIST
						: what.equals("VTODO") ? PIM.TODO_LIST : 0;
				if (top == null) {
					if (type == 0 && !what.equals("VCALENDAR")) {
						throw new PIMException("not a vCard or vCalendar object: " + what, PIMException.GENERAL_ERROR);
					}
					top = what;
					current = type == 0 ? null : new Builder(type, what);
				} else if (skip == 0 && current == null && top.equals("VCALENDAR") && type > PIM.CONTACT_LIST) {
					current = new Builder(type, what);
				} else {
					skip++;
				}
			} else if (top == null) {
				continue;
			} else if (property.name.equals("END")) {
				String what = property.value.trim().toUpperCase();
				if (skip > 0) {
					skip--;
				} else if (current != null && what.equals(current.name)) {
					items.addElement(current.finish());
					current = null;
					if (what.equals(top)) {
						break;
					}
				} else if (what.equals(top)) {
					break;
				}
			} else if (skip == 0 && current != null) {
				current.add(property);
			}
		}
		if (top == null) {
			throw new PIMException("no vCard or vCalendar object in the data", PIMException.GENERAL_ERROR);
		}
		if (current != null) {
			throw new PIMException("the " + current.name + " object has no end", PIMException.GENERAL_ERROR);
		}
		PIMItem[] result = new PIMItem[items.size()];
		items.copyInto(result);
		return result;
	}

	/** Splits a content line into name, parameters and (decoded) value; null for a line without a colon. */
	private static Property parse(String line, String enc) {
		int colon = line.indexOf(':');
		if (colon <= 0) {
			return null;
		}
		Property property = new Property();
		String[] head = split(line.substring(0, colon), ";", false);
		property.name = head[0].trim().toUpperCase();
		int dot = property.name.lastIndexOf('.');
		if (dot >= 0) {
			property.name = property.name.substring(dot + 1);
		}
		String charset = enc;
		for (int i = 1; i < head.length; i++) {
			String param = head[i].trim();
			int equals = param.indexOf('=');
			String key = equals < 0 ? "TYPE" : param.substring(0, equals).trim().toUpperCase();
			String value = equals < 0 ? param : param.substring(equals + 1).trim();
			if (key.equals("ENCODING")) {
				property.encoding = value.toUpperCase();
			} else if (key.equals("CHARSET")) {
				charset = value;
			} else if (key.equals("TYPE")) {
				String upper = value.toUpperCase();
				if (upper.equals("QUOTED-PRINTABLE") || upper.equals("BASE64")) {
					property.encoding = upper;
				}
				String[] types = split(upper, ",", false);
				for (int j = 0; j < types.length; j++) {
					property.types.addElement(types[j].trim());
				}
			}
		}
		property.value = line.substring(colon + 1);
		if (property.encoding.equals("QUOTED-PRINTABLE")) {
			property.value = decodeQuotedPrintable(property.value, charset, enc);
		}
		return property;
	}

	private static String decodeQuotedPrintable(String text, String charset, String enc) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '=' && i + 2 < text.length() && Character.digit(text.charAt(i + 1), 16) >= 0
					&& Character.digit(text.charAt(i + 2), 16) >= 0) {
				bytes.write(Character.digit(text.charAt(i + 1), 16) * 16 + Character.digit(text.charAt(i + 2), 16));
				i += 2;
			} else if (c < 0x80) {
				bytes.write(c);
			} else {
				byte[] raw;
				try {
					raw = String.valueOf(c).getBytes(charset);
				} catch (UnsupportedEncodingException e) {
					raw = String.valueOf(c).getBytes();
				}
				bytes.write(raw, 0, raw.length);
			}
		}
		try {
			return new String(bytes.toByteArray(), charset);
		} catch (UnsupportedEncodingException e) {
			try {
				return new String(bytes.toByteArray(), enc);
			} catch (UnsupportedEncodingException e2) {
				return new String(bytes.toByteArray());
			}
		}
	}

	/** Splits at any of the separators; with unescape set, "\;" and "\," stand for the plain character. */
	private static String[] split(String text, String separators, boolean unescape) {
		Vector parts = new Vector();
		StringBuffer part = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (unescape && c == '\\' && i + 1 < text.length()
					&& (text.charAt(i + 1) == ';' || text.charAt(i + 1) == ',')) {
				part.append(text.charAt(++i));
			} else if (separators.indexOf(c) >= 0) {
				parts.addElement(part.toString());
				part.setLength(0);
			} else {
				part.append(c);
			}
		}
		parts.addElement(part.toString());
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	private static String unescape(String text) {
		return split(text, "", true)[0];
	}

	/** Fills one item from the properties of its object. */
	private static final class Builder {
		final String name;
		final LocalItem item;
		private long alarmTime = -1;
		private int completed = -1;
		private final Vector exceptDates = new Vector();

		Builder(int type, String name) {
			this.name = name;
			this.item = LocalItem.create(type, null);
		}

		void add(Property p) {
			String value = p.value;
			String name = p.name;
			try {
				if (item.type == PIM.CONTACT_LIST) {
					addContact(p, name, value);
				} else if (name.equals("SUMMARY")) {
					string(Event.SUMMARY, value);
				} else if (name.equals("DESCRIPTION")) {
					string(Event.NOTE, value);
				} else if (name.equals("UID")) {
					string(Event.UID, value);
				} else if (name.equals("LAST-MODIFIED")) {
					date(item.type == PIM.EVENT_LIST ? Event.REVISION : ToDo.REVISION, value);
				} else if (name.equals("CLASS")) {
					String upper = value.trim().toUpperCase();
					item.addInt(item.type == PIM.EVENT_LIST ? Event.CLASS : ToDo.CLASS, 0,
							upper.equals("CONFIDENTIAL") ? Event.CLASS_CONFIDENTIAL
									: upper.equals("PRIVATE") ? Event.CLASS_PRIVATE : Event.CLASS_PUBLIC);
				} else if (name.equals("CATEGORIES")) {
					categories(value);
				} else if (item.type == PIM.EVENT_LIST) {
					addEvent(name, value);
				} else {
					addToDo(name, value);
				}
			} catch (FieldFullException e) {
				// a second value of a field that keeps one: the first one stays
			} catch (IllegalArgumentException e) {
				// a value that cannot be read (a bad date or number) is skipped
			} catch (PIMException e) {
				// categories are unlimited
			}
		}

		private void addContact(Property p, String name, String value) throws PIMException {
			if (name.equals("N")) {
				array(Contact.NAME, 5, value, 0);
			} else if (name.equals("FN")) {
				string(Contact.FORMATTED_NAME, value);
			} else if (name.equals("ORG")) {
				string(Contact.ORG, unescape(value));
			} else if (name.equals("TITLE")) {
				string(Contact.TITLE, value);
			} else if (name.equals("NOTE")) {
				string(Contact.NOTE, value);
			} else if (name.equals("UID")) {
				string(Contact.UID, value);
			} else if (name.equals("TEL")) {
				attributed(Contact.TEL, p, value);
			} else if (name.equals("EMAIL")) {
				attributed(Contact.EMAIL, p, value);
			} else if (name.equals("URL")) {
				attributed(Contact.URL, p, value);
			} else if (name.equals("ADR")) {
				array(Contact.ADDR, 7, value, attributes(p));
			} else if (name.equals("BDAY")) {
				date(Contact.BIRTHDAY, value);
			} else if (name.equals("REV")) {
				date(Contact.REVISION, value);
			} else if (name.equals("CATEGORIES")) {
				categories(value);
			} else if (name.equals("PHOTO") && (p.encoding.equals("BASE64") || p.encoding.equals("B"))) {
				byte[] photo = decodeBase64(value);
				if (photo.length > 0) {
					item.addBinary(Contact.PHOTO, 0, photo, 0, photo.length);
				}
			}
		}

		private void addEvent(String name, String value) {
			if (name.equals("LOCATION")) {
				string(Event.LOCATION, value);
			} else if (name.equals("DTSTART")) {
				date(Event.START, value);
			} else if (name.equals("DTEND")) {
				date(Event.END, value);
			} else if ((name.equals("AALARM") || name.equals("DALARM")) && alarmTime == -1) {
				String time = split(value, ";", false)[0].trim();
				if (time.length() > 0) {
					alarmTime = parseDate(time);
				}
			} else if (name.equals("RRULE")) {
				RepeatRule rule = parseRule(value);
				if (rule != null) {
					((Event) item).setRepeat(rule);
				}
			} else if (name.equals("EXDATE")) {
				String[] dates = split(value, ",;", false);
				for (int i = 0; i < dates.length; i++) {
					if (dates[i].trim().length() > 0) {
						exceptDates.addElement(new Long(parseDate(dates[i])));
					}
				}
			}
		}

		private void addToDo(String name, String value) {
			if (name.equals("DUE")) {
				date(ToDo.DUE, value);
			} else if (name.equals("COMPLETED")) {
				date(ToDo.COMPLETION_DATE, value);
			} else if (name.equals("STATUS")) {
				completed = value.trim().equalsIgnoreCase("COMPLETED") ? 1 : 0;
			} else if (name.equals("PRIORITY")) {
				item.addInt(ToDo.PRIORITY, 0, Integer.parseInt(value.trim()));
			}
		}

		/** The item, with the alarm, exception dates and completion applied. */
		LocalItem finish() {
			if (item.type == PIM.EVENT_LIST) {
				if (alarmTime != -1 && item.countValues(Event.START) > 0) {
					item.addInt(Event.ALARM, 0, (int) ((item.getDate(Event.START, 0) - alarmTime) / 1000L));
				}
				RepeatRule rule = ((Event) item).getRepeat();
				if (rule != null && !exceptDates.isEmpty()) {
					for (int i = 0; i < exceptDates.size(); i++) {
						rule.addExceptDate(((Long) exceptDates.elementAt(i)).longValue());
					}
					((Event) item).setRepeat(rule);
				}
			} else if (item.type == PIM.TODO_LIST) {
				if (completed == -1 && item.countValues(ToDo.COMPLETION_DATE) > 0) {
					completed = 1;
				}
				if (completed != -1) {
					item.addBoolean(ToDo.COMPLETED, 0, completed == 1);
				}
			}
			item.modified = false;
			return item;
		}

		private void string(int field, String value) {
			if (value.length() > 0) {
				item.addString(field, 0, value);
			}
		}

		private void attributed(int field, Property p, String value) {
			if (value.length() > 0) {
				item.addString(field, attributes(p), value);
			}
		}

		private void date(int field, String value) {
			if (value.trim().length() > 0) {
				item.addDate(field, 0, parseDate(value));
			}
		}

		private void array(int field, int size, String value, int attributes) {
			String[] parts = split(value, ";", true);
			String[] array = new String[size];
			boolean any = false;
			for (int i = 0; i < size && i < parts.length; i++) {
				if (parts[i].length() > 0) {
					array[i] = parts[i];
					any = true;
				}
			}
			if (any) {
				item.addStringArray(field, attributes, array);
			}
		}

		private void categories(String value) throws PIMException {
			String[] parts = split(value, ",;", true);
			for (int i = 0; i < parts.length; i++) {
				String category = parts[i].trim();
				if (category.length() > 0) {
					item.addToCategory(category);
				}
			}
		}

		private static int attributes(Property p) {
			int attributes = 0;
			for (int i = 0; i < ATTR_NAMES.length; i++) {
				if (p.isType(ATTR_NAMES[i])) {
					attributes |= ATTRS[i];
				}
			}
			return attributes;
		}
	}

	/**
	 * A date or date-time: yyyyMMdd (midnight UTC), yyyyMMddTHHmmss[Z] (with Z in UTC, else in the
	 * phone's time zone); '-' and ':' separators are accepted.
	 */
	private static long parseDate(String text) {
		StringBuffer digits = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c != '-' && c != ':' && c != ' ') {
				digits.append(c);
			}
		}
		String s = digits.toString().toUpperCase();
		boolean utc = s.endsWith("Z");
		if (utc) {
			s = s.substring(0, s.length() - 1);
		}
		if (s.length() < 8) {
			throw new IllegalArgumentException("date " + text);
		}
		boolean withTime = s.length() >= 13 && s.charAt(8) == 'T';
		Calendar c = Calendar.getInstance(utc || !withTime ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
		c.clear();
		c.set(number(s, 0, 4), number(s, 4, 6) - 1, number(s, 6, 8));
		if (withTime) {
			c.set(Calendar.HOUR_OF_DAY, number(s, 9, 11));
			c.set(Calendar.MINUTE, number(s, 11, 13));
			if (s.length() >= 15) {
				c.set(Calendar.SECOND, number(s, 13, 15));
			}
		}
		return c.getTime().getTime();
	}

	private static int number(String s, int from, int to) {
		return Integer.parseInt(s.substring(from, to));
	}

	/** A vCalendar 1.0 rule ("D1 #5", "W2 MO TH 20241231T000000Z", "MP1 1+ MO #0", "MD1 15", "YM1 6", "YD1 100"). */
	private static RepeatRule parseRule(String text) {
		String[] tokens = split(text.trim().toUpperCase(), " ", false);
		String first = tokens[0];
		int frequency;
		int prefix = 2;
		if (first.startsWith("MP") || first.startsWith("MD")) {
			frequency = RepeatRule.MONTHLY;
		} else if (first.startsWith("YM") || first.startsWith("YD")) {
			frequency = RepeatRule.YEARLY;
		} else if (first.startsWith("D")) {
			frequency = RepeatRule.DAILY;
			prefix = 1;
		} else if (first.startsWith("W")) {
			frequency = RepeatRule.WEEKLY;
			prefix = 1;
		} else {
			return null;
		}
		String kind = first.substring(0, prefix);
		RepeatRule rule = new RepeatRule();
		rule.setInt(RepeatRule.FREQUENCY, frequency);
		String interval = first.substring(prefix);
		rule.setInt(RepeatRule.INTERVAL, interval.length() == 0 ? 1 : Math.max(1, Integer.parseInt(interval)));
		int days = 0;
		int weeks = 0;
		int months = 0;
		int number = 0;
		for (int i = 1; i < tokens.length; i++) {
			String token = tokens[i].trim();
			if (token.length() == 0) {
				continue;
			}
			int day = -1;
			for (int j = 0; j < DAYS.length; j++) {
				if (DAYS[j].equals(token)) {
					day = j;
				}
			}
			char last = token.charAt(token.length() - 1);
			if (token.charAt(0) == '#') {
				int count = Integer.parseInt(token.substring(1));
				if (count > 0) {
					rule.setInt(RepeatRule.COUNT, count);
				}
			} else if (token.length() >= 8 && Character.isDigit(token.charAt(0))) {
				rule.setDate(RepeatRule.END, parseDate(token));
			} else if (day >= 0) {
				days |= DAY_BITS[day];
			} else if (kind.equals("MP") && token.length() == 2 && (last == '+' || last == '-')) {
				int n = Character.digit(token.charAt(0), 10);
				if (n >= 1 && n <= 5) {
					weeks |= (last == '+' ? RepeatRule.FIRST : RepeatRule.LAST) << (n - 1);
				}
			} else if (Character.isDigit(token.charAt(0)) && last != '-') {
				int n = Integer.parseInt(last == '+' ? token.substring(0, token.length() - 1) : token);
				if (kind.equals("YM") && n >= 1 && n <= 12) {
					months |= RepeatRule.JANUARY << (n - 1);
				} else if (number == 0) {
					number = n;
				}
			}
		}
		if (days != 0 && (frequency == RepeatRule.WEEKLY || kind.equals("MP"))) {
			rule.setInt(RepeatRule.DAY_IN_WEEK, days);
		}
		if (weeks != 0) {
			rule.setInt(RepeatRule.WEEK_IN_MONTH, weeks);
		}
		if (months != 0) {
			rule.setInt(RepeatRule.MONTH_IN_YEAR, months);
		}
		if (number != 0 && kind.equals("MD")) {
			rule.setInt(RepeatRule.DAY_IN_MONTH, number);
		} else if (number != 0 && kind.equals("YD")) {
			rule.setInt(RepeatRule.DAY_IN_YEAR, number);
		}
		return rule;
	}

	static byte[] decodeBase64(String text) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int bits = 0;
		int count = 0;
		for (int i = 0; i < text.length(); i++) {
			int v = BASE64.indexOf(text.charAt(i));
			if (v < 0) {
				continue;
			}
			bits = (bits << 6) | v;
			count += 6;
			if (count >= 8) {
				count -= 8;
				bytes.write((bits >> count) & 0xff);
			}
		}
		return bytes.toByteArray();
	}
}
