/*
 * XML helpers of the stand-in sync server: a writer that puts out documents with no white space
 * between tags (the client reads any text inside an element as its content) and a reader for
 * the documents the client posts.
 */
package syncserver;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class Xml {

	private final StringBuilder out = new StringBuilder();
	private boolean tagOpen;

	Xml start(String name) {
		closeTag();
		out.append('<').append(name);
		tagOpen = true;
		return this;
	}

	/** Adds an attribute to the tag just started; a null value writes nothing. */
	Xml attr(String name, Object value) {
		if (value != null) {
			out.append(' ').append(name).append("=\"").append(escape(String.valueOf(value))).append('"');
		}
		return this;
	}

	Xml text(String text) {
		closeTag();
		if (text != null) {
			out.append(escape(text));
		}
		return this;
	}

	/** Appends markup that is already well formed (a dialog element). */
	Xml raw(String xml) {
		closeTag();
		out.append(xml);
		return this;
	}

	Xml end(String name) {
		closeTag();
		out.append("</").append(name).append('>');
		return this;
	}

	/** An element with text only: start, text, end. */
	Xml element(String name, String text) {
		return start(name).text(text).end(name);
	}

	private void closeTag() {
		if (tagOpen) {
			out.append('>');
			tagOpen = false;
		}
	}

	int length() {
		return out.length();
	}

	public String toString() {
		closeTag();
		return out.toString();
	}

	byte[] bytes() {
		return toString().getBytes(StandardCharsets.UTF_8);
	}

	/** Escapes the XML special characters and CR, and drops characters XML 1.0 does not allow. */
	static String escape(String s) {
		StringBuilder b = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				b.append("&amp;");
				break;
			case '<':
				b.append("&lt;");
				break;
			case '>':
				b.append("&gt;");
				break;
			case '"':
				b.append("&quot;");
				break;
			case '\r':
				// written as a reference, since a parser reads a bare CR LF as LF
				b.append("&#13;");
				break;
			default:
				if (c >= 0x20 || c == '\t' || c == '\n') {
					b.append(c);
				}
			}
		}
		return b.toString();
	}

	/** Parses a posted document; null when the body is empty. */
	static Element parse(byte[] body) throws Exception {
		if (body == null || body.length == 0) {
			return null;
		}
		String text = new String(body, StandardCharsets.UTF_8);
		StringBuilder clean = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
				clean.append(c);
			}
		}
		if (clean.toString().trim().length() == 0) {
			return null;
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(false);
		factory.setCoalescing(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setErrorHandler(null);
		Document doc = builder.parse(new ByteArrayInputStream(clean.toString().getBytes(StandardCharsets.UTF_8)));
		return doc.getDocumentElement();
	}

	/** The child elements of parent, all or only those with the given name. */
	static List<Element> children(Element parent, String name) {
		List<Element> result = new ArrayList<Element>();
		if (parent == null) {
			return result;
		}
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(n.getNodeName()))) {
				result.add((Element) n);
			}
		}
		return result;
	}

	static Element child(Element parent, String name) {
		List<Element> list = children(parent, name);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The attribute value, or null when the attribute is missing. */
	static String attr(Element e, String name) {
		return e != null && e.hasAttribute(name) ? e.getAttribute(name) : null;
	}
}
