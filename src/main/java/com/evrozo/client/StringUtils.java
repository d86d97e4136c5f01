package com.evrozo.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.amms.GlobalManager;
import javax.microedition.amms.MediaProcessor;
import javax.microedition.amms.control.imageeffect.ImageTransformControl;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Static helpers shared by the client: string tests and parsing, message templates, pooled
 * buffers, Base64, hex, XML and vCard text, file paths and types, dates and images.
 */
public final class StringUtils {

	/**
	 * The standard Base64 alphabet: index 62 is '+' and 63 is '/'.
	 */
	private static final char[] BASE64 =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/** File extensions and their MIME types, in pairs. */
	private static final String[] MIME_TYPES = {
		"jpg", "image/jpeg", "jpeg", "image/jpeg", "jpe", "image/jpeg", "png", "image/png",
		"gif", "image/gif", "bmp", "image/bmp", "wbmp", "image/vnd.wap.wbmp", "tif", "image/tiff",
		"tiff", "image/tiff", "3gp", "video/3gpp", "3g2", "video/3gpp2", "mp4", "video/mp4",
		"mpg", "video/mpeg", "mpeg", "video/mpeg", "avi", "video/x-msvideo", "mov", "video/quicktime",
		"wmv", "video/x-ms-wmv", "amr", "audio/amr", "wav", "audio/x-wav", "mp3", "audio/mpeg",
		"aac", "audio/aac", "m4a", "audio/mp4", "mid", "audio/midi", "midi", "audio/midi",
		"wma", "audio/x-ms-wma", "ogg", "audio/ogg", "txt", "text/plain", "vcf", "text/x-vcard",
		"vcs", "text/x-vcalendar"
	};

	/** At most this many idle objects are kept in each pool. */
	private static final int POOL_SIZE = 4;

	/**
	 * The pools are static and shared by all threads. takeFrom and giveBack lock each pool on
	 * itself.
	 */
	private static final Vector bufferPool = new Vector();
	private static final Vector streamPool = new Vector();
	private static final Vector tablePool = new Vector();

	private StringUtils() {
	}

	// ---- tests and comparisons

	/** True when s is neither null nor empty. */
	public static boolean isNotEmpty(String s) {
		return s != null && s.length() > 0;
	}

	/** True when the array is neither null nor empty. */
	public static boolean isNotEmpty(Object[] array) {
		return array != null && array.length > 0;
	}

	/** True when the vector is neither null nor empty. */
	public static boolean isNotEmpty(Vector vector) {
		return vector != null && !vector.isEmpty();
	}

	/** Null-safe, case-sensitive equality: two nulls are equal. */
	public static boolean isEqual(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/** Null-safe equality ignoring case. */
	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	/** Orders strings ignoring case; null sorts first. */
	public static int compareStrings(String a, String b) {
		if (a == null || b == null) {
			// Two nulls are equal, and null sorts before any string.
			return a == b ? 0 : a == null ? -1 : 1;
		}
		return a.toLowerCase().compareTo(b.toLowerCase());
	}

	public static boolean arraysEqual(boolean[] a, boolean[] b) {
		if (a == null || b == null) {
			return a == b;
		}
		if (a.length != b.length) {
			return false;
		}
		for (int i = 0; i < a.length; i++) {
			if (a[i] != b[i]) {
				return false;
			}
		}
		return true;
	}

	/** Element-wise equality; elements may be null. */
	public static boolean arraysEqual(Object[] a, Object[] b) {
		if (a == null || b == null) {
			return a == b;
		}
		if (a.length != b.length) {
			return false;
		}
		for (int i = 0; i < a.length; i++) {
			if (a[i] == null ? b[i] != null : !a[i].equals(b[i])) {
				return false;
			}
		}
		return true;
	}

	public static boolean bytesEqual(byte[] a, byte[] b) {
		if (a == null || b == null) {
			return a == b;
		}
		if (a.length != b.length) {
			return false;
		}
		for (int i = 0; i < a.length; i++) {
			if (a[i] != b[i]) {
				return false;
			}
		}
		return true;
	}

	/** Stores value at index unless value is null, so a missing setting keeps the old entry. */
	public static void setElement(Object[] array, int index, Object value) {
		if (value != null) {
			array[index] = value;
		}
	}

	// ---- parsing

	/** "true", "yes", "on" and "1" (any case) are true; null or empty gives false. */
	public static boolean parseBoolean(String s) {
		return parseBoolean(s, false);
	}

	/** As parseBoolean(s), but null or empty text gives defaultValue. */
	public static boolean parseBoolean(String s, boolean defaultValue) {
		// The text is trimmed first, so " yes " is true. Any other text, "2" say, is false.
		if (s == null || (s = s.trim()).length() == 0) {
			return defaultValue;
		}
		return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on")
				|| s.equals("1");
	}

	public static String booleanToString(boolean b) {
		return b ? "true" : "false";
	}

	/** Decimal int, or defaultValue when s is null or not a number. */
	public static int parseInt(String s, int defaultValue) {
		if (s == null) {
			return defaultValue;
		}
		try {
			// The text is trimmed. A number beyond the int range also gives defaultValue.
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** Decimal long, or defaultValue when s is null or not a number. */
	public static long parseLong(String s, long defaultValue) {
		if (s == null) {
			return defaultValue;
		}
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * A colour as "#RRGGBB", "0xRRGGBB" or a decimal number; defaultValue when missing or
	 * unreadable.
	 */
	public static int parseColor(String s, int defaultValue) {
		if (s == null || (s = s.trim()).length() == 0) {
			return defaultValue;
		}
		try {
			if (s.charAt(0) == '#') {
				// Parsed as a long and cut to int, so eight digits work: "#FF0000" gives 0xFF0000
				// and "0xFFFFFFFF" gives -1. "#" alone gives defaultValue.
				return (int) Long.parseLong(s.substring(1), 16);
			}
			if (s.startsWith("0x") || s.startsWith("0X")) {
				return (int) Long.parseLong(s.substring(2), 16);
			}
			// A decimal number beyond the int range gives defaultValue.
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Splits s at every separator. Empty parts between separators are kept; a separator at the
	 * very end adds no empty part. A null string gives an empty array.
	 */
	public static String[] split(String s, char separator) {
		if (s == null) {
			return new String[0];
		}
		Vector parts = new Vector();
		int start = 0;
		int end;
		while ((end = s.indexOf(separator, start)) >= 0) {
			parts.addElement(s.substring(start, end));
			start = end + 1;
		}
		// "a,,b," gives ["a", "", "b"]. Both "" and "," give [""], and "a" gives ["a"].
		if (start < s.length() || parts.isEmpty()) {
			parts.addElement(s.substring(start));
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	// ---- building strings

	public static String concat(String a, String b) {
		// A null argument is appended as "null".
		return new StringBuffer(String.valueOf(a)).append(b).toString();
	}

	public static String concat(String a, String b, String c) {
		return new StringBuffer(String.valueOf(a)).append(b).append(c).toString();
	}

	public static String concat(String a, String b, String c, String d) {
		return new StringBuffer(String.valueOf(a)).append(b).append(c).append(d).toString();
	}

	/** Returns s ending with suffix: suffix is appended unless s already ends with it. */
	public static String withSuffix(String s, String suffix) {
		if (s == null) {
			// A null s gives suffix itself, which may be null too.
			return suffix;
		}
		if (suffix == null || s.endsWith(suffix)) {
			return s;
		}
		return s + suffix;
	}

	public static String reverseString(String s) {
		return s == null ? null : new StringBuffer(s).reverse().toString();
	}

	public static String format(String template) {
		return format(template, new Object[0]);
	}

	public static String format(String template, Object a) {
		return format(template, new Object[] { a });
	}

	public static String format(String template, Object a, Object b) {
		return format(template, new Object[] { a, b });
	}

	public static String format(String template, Object a, Object b, Object c) {
		return format(template, new Object[] { a, b, c });
	}

	public static String format(String template, Object a, Object b, Object c, Object d) {
		return format(template, new Object[] { a, b, c, d });
	}

	public static String format(String template, Object a, Object b, Object c, Object d, Object e) {
		return format(template, new Object[] { a, b, c, d, e });
	}

	public static String format(String template, Object a, Object b, Object c, Object d, Object e,
			Object f) {
		return format(template, new Object[] { a, b, c, d, e, f });
	}

	/**
	 * Replaces each placeholder {n} of the template with args[n] (a null argument gives empty
	 * text). A placeholder with no matching argument, and any other brace, is kept as written.
	 */
	public static String format(String template, Object[] args) {
		if (template == null) {
			return null;
		}
		// bufferToString below returns this buffer to the pool.
		StringBuffer buf = obtainBuffer();
		int length = template.length();
		for (int i = 0; i < length; i++) {
			char c = template.charAt(i);
			if (c == '{') {
				int close = template.indexOf('}', i + 1);
				// At least one character must stand between the braces, so "{}" is kept.
				if (close > i + 1) {
					int index = parseInt(template.substring(i + 1, close), -1);
					// The digit tests at both ends reject text that parseInt would trim, such as
					// "{ 1}". With two arguments, "{0} of {1}" gives "3 of 5", and "{2}" stays
					// "{2}".
					if (index < args.length && Character.isDigit(template.charAt(i + 1))
							&& Character.isDigit(template.charAt(close - 1))) {
						if (args[index] != null) {
							buf.append(args[index].toString());
						}
						i = close;
						continue;
					}
				}
			}
			buf.append(c);
		}
		return bufferToString(buf);
	}

	/** Cuts text to fit width pixels in font, ending it with "..." when cut. */
	public static String truncateToWidth(String text, Font font, int width) {
		if (text == null || font.stringWidth(text) <= width) {
			return text;
		}
		final String ellipsis = "...";
		// room may be below zero when width is smaller than the ellipsis. n then falls to 0 and
		// the result is "..." alone.
		int room = width - font.stringWidth(ellipsis);
		int n = text.length();
		while (n > 0 && font.substringWidth(text, 0, n) > room) {
			n--;
		}
		return text.substring(0, n) + ellipsis;
	}

	// ---- pools

	/** An empty StringBuffer from the pool; give it back with releaseBuffer. */
	public static StringBuffer obtainBuffer() {
		StringBuffer buf = (StringBuffer) takeFrom(bufferPool);
		return buf != null ? buf : new StringBuffer();
	}

	/** The last object of the pool, taken out of it; null when the pool is empty. */
	private static Object takeFrom(Vector pool) {
		synchronized (pool) {
			int last = pool.size() - 1;
			if (last < 0) {
				return null;
			}
			Object item = pool.elementAt(last);
			pool.removeElementAt(last);
			return item;
		}
	}

	/** Puts an emptied object back into its pool, unless the pool is full. */
	private static void giveBack(Vector pool, Object item) {
		synchronized (pool) {
			// The contains test keeps a buffer released twice from entering the pool twice.
			// Otherwise two callers could get the same object.
			if (pool.size() < POOL_SIZE && !pool.contains(item)) {
				pool.addElement(item);
			}
		}
	}

	/** Empties the buffer and returns it to the pool; it must not be used afterwards. */
	public static void releaseBuffer(StringBuffer buf) {
		if (buf == null) {
			return;
		}
		// The buffer is emptied before it goes back, so obtainBuffer always hands out an empty
		// one.
		buf.setLength(0);
		giveBack(bufferPool, buf);
	}

	/** The buffer's text; the buffer goes back to the pool. */
	public static String bufferToString(StringBuffer buf) {
		// The text is taken before the release, which empties the buffer.
		String text = buf.toString();
		releaseBuffer(buf);
		return text;
	}

	/** An empty ByteArrayOutputStream from the pool; give it back with releaseStream. */
	public static ByteArrayOutputStream obtainStream() {
		ByteArrayOutputStream out = (ByteArrayOutputStream) takeFrom(streamPool);
		return out != null ? out : new ByteArrayOutputStream();
	}

	public static void releaseStream(ByteArrayOutputStream out) {
		if (out == null) {
			return;
		}
		out.reset();
		giveBack(streamPool, out);
	}

	/** An empty Hashtable from the pool; give it back with releaseHashtable. */
	public static Hashtable obtainHashtable() {
		Hashtable table = (Hashtable) takeFrom(tablePool);
		return table != null ? table : new Hashtable();
	}

	public static void releaseHashtable(Hashtable table) {
		if (table == null) {
			return;
		}
		table.clear();
		giveBack(tablePool, table);
	}

	// ---- Base64, hex and xor

	public static String encodeBase64(byte[] data) {
		return encodeBase64(data, data.length);
	}

	/** Base64 (with padding) of the first length bytes of data. */
	public static String encodeBase64(byte[] data, int length) {
		StringBuffer buf = obtainBuffer();
		// "M" gives "TQ==", "Ma" gives "TWE=" and "Man" gives "TWFu".
		for (int i = 0; i < length; i += 3) {
			int b0 = data[i] & 0xff;
			int b1 = i + 1 < length ? data[i + 1] & 0xff : 0;
			int b2 = i + 2 < length ? data[i + 2] & 0xff : 0;
			buf.append(BASE64[b0 >> 2]);
			buf.append(BASE64[((b0 & 0x03) << 4) | (b1 >> 4)]);
			buf.append(i + 1 < length ? BASE64[((b1 & 0x0f) << 2) | (b2 >> 6)] : '=');
			buf.append(i + 2 < length ? BASE64[b2 & 0x3f] : '=');
		}
		return bufferToString(buf);
	}

	/** Decodes Base64 text; white space and other characters outside the alphabet are skipped. */
	public static byte[] decodeBase64(String text) {
		if (text == null) {
			return new byte[0];
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(text.length() * 3 / 4);
		int bits = 0;
		int count = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int value;
			if (c >= 'A' && c <= 'Z') {
				value = c - 'A';
			} else if (c >= 'a' && c <= 'z') {
				value = c - 'a' + 26;
			} else if (c >= '0' && c <= '9') {
				value = c - '0' + 52;
			} else if (c == '+' || c == '-') {
				value = 62;
			} else if (c == '/' || c == '_') {
				value = 63;
			} else if (c == '=') {
				// '=' ends the data. Anything after it is ignored.
				break;
			} else {
				continue;
			}
			bits = (bits << 6) | value;
			if (++count == 4) {
				// write keeps only the low 8 bits of the int, so the shifted values need no mask.
				out.write(bits >> 16);
				out.write(bits >> 8);
				out.write(bits);
				bits = 0;
				count = 0;
			}
		}
		// The leftover characters: 2 hold 12 bits, giving one byte with 4 bits dropped. 3 hold 18
		// bits, giving two bytes with 2 bits dropped. A single leftover character gives nothing.
		if (count == 2) {
			out.write(bits >> 4);
		} else if (count == 3) {
			out.write(bits >> 10);
			out.write(bits >> 2);
		}
		return out.toByteArray();
	}

	public static String toHex(byte[] data) {
		return toHex(data, data.length);
	}

	/** Lower-case hex of the first length bytes of data, two digits a byte. */
	public static String toHex(byte[] data, int length) {
		StringBuffer buf = obtainBuffer();
		for (int i = 0; i < length; i++) {
			// The mask is needed because a byte widens with its sign: 0xAB is -85, and -85 >> 4 is
			// -6, masked to 0xa.
			buf.append(HEX[(data[i] >> 4) & 0x0f]);
			buf.append(HEX[data[i] & 0x0f]);
		}
		return bufferToString(buf);
	}

	/** Bytes of a hex string (either case); a trailing odd digit is ignored. */
	public static byte[] fromHex(String hex) {
		if (hex == null) {
			return new byte[0];
		}
		// An odd-length string loses its last digit. A character that is not hex throws
		// IllegalArgumentException.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException(hex);
			}
			data[i] = (byte) ((high << 4) | low);
		}
		return data;
	}

	/** A copy of data with every byte xor'ed with key; applying it twice gives data back. */
	public static byte[] xor(byte[] data, byte key) {
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			result[i] = (byte) (data[i] ^ key);
		}
		return result;
	}

	// ---- XML and vCard text

	/** Turns the five XML entities and numeric character references back into characters. */
	public static String unescape(String s) {
		if (s == null || s.indexOf('&') < 0) {
			return s;
		}
		StringBuffer buf = obtainBuffer();
		int length = s.length();
		for (int i = 0; i < length; i++) {
			char c = s.charAt(i);
			int semi;
			// At most 9 characters may stand between '&' and ';'. A longer run, or "&;", is kept
			// as written.
			if (c == '&' && (semi = s.indexOf(';', i + 1)) > i + 1 && semi - i <= 10) {
				String entity = s.substring(i + 1, semi);
				int value = -1;
				if (entity.equals("amp")) {
					value = '&';
				} else if (entity.equals("lt")) {
					value = '<';
				} else if (entity.equals("gt")) {
					value = '>';
				} else if (entity.equals("quot")) {
					value = '"';
				} else if (entity.equals("apos")) {
					value = '\'';
				} else if (entity.charAt(0) == '#' && entity.length() > 1) {
					value = (entity.charAt(1) == 'x' || entity.charAt(1) == 'X')
							? parseHexInt(entity.substring(2)) : parseInt(entity.substring(1), -1);
				}
				// Values above 0xFFFF, such as "&#x1F600;", and unreadable ones such as "&#x;" are
				// kept as written.
				if (value >= 0 && value <= 0xffff) {
					buf.append((char) value);
					i = semi;
					continue;
				}
			}
			buf.append(c);
		}
		return bufferToString(buf);
	}

	private static int parseHexInt(String s) {
		try {
			return Integer.parseInt(s, 16);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Unfolds vCard/vCalendar text: a line break followed by a space or tab joins the two lines,
	 * dropping the break and that one white space character.
	 */
	public static String unfold(String text) {
		if (text == null) {
			return null;
		}
		StringBuffer buf = obtainBuffer();
		int length = text.length();
		for (int i = 0; i < length; i++) {
			char c = text.charAt(i);
			int next = i + 1;
			// CR LF counts as one break. A lone CR or LF is also a break.
			if (c == '\r' && next < length && text.charAt(next) == '\n') {
				next++;
			}
			// "NOTE:ab\r\n cd" gives "NOTE:abcd". Only one white space character goes: a break
			// followed by two spaces leaves one.
			if ((c == '\r' || c == '\n') && next < length
					&& (text.charAt(next) == ' ' || text.charAt(next) == '\t')) {
				i = next;
				continue;
			}
			buf.append(c);
		}
		return bufferToString(buf);
	}

	/**
	 * Decodes the quoted-printable properties of a vCard. Soft line breaks and folded lines are
	 * joined; the value of each property with ENCODING=QUOTED-PRINTABLE is decoded in its CHARSET
	 * (UTF-8 when none), the ENCODING and CHARSET parameters are dropped, and line breaks inside
	 * a decoded value are written as "\n". Lines end with CRLF.
	 */
	public static String decodeText(String text) {
		if (text == null) {
			return null;
		}
		String[] lines = split(text, '\n');
		StringBuffer out = new StringBuffer(text.length());
		for (int i = 0; i < lines.length; i++) {
			String line = stripCr(lines[i]);
			int colon = line.indexOf(':');
			// QUOTED-PRINTABLE may appear anywhere in the name and parameters before the first
			// colon.
			boolean quoted = colon > 0
					&& line.substring(0, colon).toUpperCase().indexOf("QUOTED-PRINTABLE") >= 0;
			// Joins the soft line breaks of a quoted-printable value, then folded lines.
			while (i + 1 < lines.length) {
				String next = stripCr(lines[i + 1]);
				// A trailing '=' is a soft break only in a quoted-printable line. Both kinds of
				// join may follow one another.
				if (quoted && line.endsWith("=")) {
					line = line.substring(0, line.length() - 1) + next;
				} else if (next.length() > 0 && (next.charAt(0) == ' ' || next.charAt(0) == '\t')) {
					line = line + next.substring(1);
				} else {
					break;
				}
				i++;
			}
			if (quoted) {
				line = decodeQuotedLine(line, colon);
			}
			// Empty text gives an empty result. An empty last line is not written.
			if (line.length() > 0 || i + 1 < lines.length) {
				out.append(line).append("\r\n");
			}
		}
		return out.toString();
	}

	private static String stripCr(String line) {
		return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
	}

	private static String decodeQuotedLine(String line, int colon) {
		String[] params = split(line.substring(0, colon), ';');
		// params[0] is the property name, with any group prefix, and it is kept as it stands.
		StringBuffer name = new StringBuffer(params[0]);
		String charset = "UTF-8";
		for (int p = 1; p < params.length; p++) {
			String upper = params[p].toUpperCase();
			if (upper.startsWith("CHARSET=")) {
				// The CHARSET value is used as given, "ISO-8859-1" for example.
				charset = params[p].substring(8);
			} else if (!upper.equals("QUOTED-PRINTABLE") && !upper.equals("ENCODING=QUOTED-PRINTABLE")) {
				name.append(';').append(params[p]);
			}
		}
		String value = line.substring(colon + 1);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			int high;
			int low;
			// "=C3=A9" gives the bytes C3 A9, which read as UTF-8 are "é". An '=' without two hex
			// digits after it is kept as '='.
			if (c == '=' && i + 2 < value.length()
					&& (high = Character.digit(value.charAt(i + 1), 16)) >= 0
					&& (low = Character.digit(value.charAt(i + 2), 16)) >= 0) {
				bytes.write((high << 4) | low);
				i += 2;
			} else if (c < 0x80) {
				bytes.write(c);
			} else {
				try {
					byte[] utf = String.valueOf(c).getBytes(charset);
					bytes.write(utf, 0, utf.length);
				} catch (UnsupportedEncodingException e) {
					bytes.write('?');
				}
			}
		}
		String decoded;
		try {
			decoded = new String(bytes.toByteArray(), charset);
		} catch (UnsupportedEncodingException e) {
			// An unknown charset falls back to the platform's default encoding.
			decoded = new String(bytes.toByteArray());
		}
		StringBuffer buf = name.append(':');
		for (int i = 0; i < decoded.length(); i++) {
			char c = decoded.charAt(i);
			// CR LF, a lone CR and a lone LF each become the two characters \n, keeping the
			// property on one line.
			if (c == '\r') {
				if (i + 1 < decoded.length() && decoded.charAt(i + 1) == '\n') {
					i++;
				}
				buf.append("\\n");
			} else if (c == '\n') {
				buf.append("\\n");
			} else {
				buf.append(c);
			}
		}
		return buf.toString();
	}

	// ---- files and paths

	/** The path without a "file://" (or "file://localhost") prefix and with '/' separators. */
	private static String stripScheme(String path) {
		if (path.length() >= 7 && path.substring(0, 7).equalsIgnoreCase("file://")) {
			path = path.substring(7);
			if (path.startsWith("localhost/")) {
				path = path.substring(9);
			}
		}
		return path.replace('\\', '/');
	}

	/**
	 * A folder path in the form "/root1/Images/": no file scheme, one leading and one trailing
	 * '/', no doubled '/'. Null stays null and empty text stays empty.
	 */
	public static String normalizePath(String path) {
		if (path == null || (path = stripScheme(path.trim())).length() == 0) {
			return path;
		}
		StringBuffer buf = obtainBuffer();
		buf.append('/');
		for (int i = 0; i < path.length(); i++) {
			char c = path.charAt(i);
			// Repeated '/' are collapsed, leading ones included: "root1//Images" gives
			// "/root1/Images/".
			if (c != '/' || buf.charAt(buf.length() - 1) != '/') {
				buf.append(c);
			}
		}
		if (buf.charAt(buf.length() - 1) != '/') {
			buf.append('/');
		}
		return bufferToString(buf);
	}

	/** The folder part of a file or folder path, normalized as by normalizePath. */
	public static String getDisplayPath(String path) {
		if (path == null) {
			return null;
		}
		path = stripScheme(path);
		int slash = path.lastIndexOf('/');
		return normalizePath(slash >= 0 ? path.substring(0, slash + 1) : path);
	}

	/** True when the path lies under the memory card root. */
	public static boolean isCardPath(String path) {
		String root = normalizePath(SyncSettings.getMemCardRoot());
		if (path == null || !isNotEmpty(root)) {
			return false;
		}
		// Both sides are normalized and compared ignoring case. The root's trailing '/' stops
		// "/e/" from matching "/ex/", and a file path gains a trailing '/' so "/e/a.jpg" still
		// matches.
		return normalizePath(path).toLowerCase().startsWith(root.toLowerCase());
	}

	/** Opens a JSR-75 file connection to a "file://" URL or to a bare path such as "/root1/a.jpg". */
	public static FileConnection openFileConnection(String path) throws IOException {
		String url = path;
		if (!(path.length() >= 5 && path.substring(0, 5).equalsIgnoreCase("file:"))) {
			url = path.startsWith("/") ? "file://" + path : "file:///" + path;
		}
		return (FileConnection) Connector.open(url);
	}

	/** MIME type from the file name's extension; "application/octet-stream" when unknown. */
	public static String getMimeType(String fileName) {
		if (fileName != null) {
			int dot = fileName.lastIndexOf('.');
			// The dot must come after the last '/', so a dot in a folder name does not count:
			// "/a.b/c" is application/octet-stream.
			if (dot >= 0 && dot > fileName.lastIndexOf('/')) {
				String extension = fileName.substring(dot + 1).toLowerCase();
				for (int i = 0; i < MIME_TYPES.length; i += 2) {
					if (MIME_TYPES[i].equals(extension)) {
						return MIME_TYPES[i + 1];
					}
				}
			}
		}
		return "application/octet-stream";
	}

	/** The image MIME type of the file name, or null when it is not an image. */
	public static String getImageType(String fileName) {
		String type = getMimeType(fileName);
		return type.startsWith("image/") ? type : null;
	}

	/** Bytes to kilobytes, rounded up. */
	public static int toKilobytes(long bytes) {
		// 0 gives 0, 1 and 1024 give 1, and 1025 gives 2.
		return (int) ((bytes + 1023L) / 1024L);
	}

	// ---- dates and times

	public static Date toDate(long millis) {
		return new Date(millis);
	}

	/** Local date and time as "dd-MM-yyyy HH:mm". */
	public static String formatTime(long millis) {
		// Uses the phone's default time zone.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(toDate(millis));
		StringBuffer buf = obtainBuffer();
		appendTwoDigits(buf, calendar.get(Calendar.DAY_OF_MONTH)).append('-');
		appendTwoDigits(buf, calendar.get(Calendar.MONTH) + 1).append('-');
		// The year is not padded.
		buf.append(calendar.get(Calendar.YEAR)).append(' ');
		appendTwoDigits(buf, calendar.get(Calendar.HOUR_OF_DAY)).append(':');
		appendTwoDigits(buf, calendar.get(Calendar.MINUTE));
		return bufferToString(buf);
	}

	private static StringBuffer appendTwoDigits(StringBuffer buf, int value) {
		if (value < 10) {
			buf.append('0');
		}
		return buf.append(value);
	}

	// ---- images

	/** The image resource at path, or null when it is missing or unreadable. */
	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Scales the image read from in to width x height with the JSR-234 image processor and writes
	 * the result, encoded in the same type, to out; in is closed on success. Any failure throws
	 * SyncException, leaving in open so the caller can read it unscaled.
	 */
	public static void scaleImage(ByteArrayBuffer out, InputStream in, String mimeType, int height,
			int width) throws SyncException {
		try {
			MediaProcessor processor = GlobalManager.createMediaProcessor(mimeType);
			// -1 tells the processor the input length is unknown.
			processor.setInput(in, -1);
			processor.setOutput(out);
			ImageTransformControl transform = (ImageTransformControl) processor.getControl(
					"javax.microedition.amms.control.imageeffect.ImageTransformControl");
			// scaleImage takes height before width, but setTargetSize takes width first. 0 is the
			// rotation.
			transform.setTargetSize(width, height, 0);
			transform.setEnforced(true);
			transform.setEnabled(true);
			// Blocks until the scaled image has been written to out.
			processor.complete();
		} catch (Throwable t) {
			// out is emptied so no partial image is left in it.
			out.reset();
			throw new SyncException("Error resizing image", t);
		}
		try {
			// in is closed only after success. A failure to close it is ignored.
			in.close();
		} catch (IOException e) {
		}
	}
}
