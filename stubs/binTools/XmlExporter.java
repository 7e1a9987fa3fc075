/*
 * Replacement for a library class, written from this project's callers (not the original library).
 * Common base of BinReader and BinWriter: holds the XML DOM that mirrors the binary fields (one
 * element per field, nested container elements, comments) and writes it to a file.
 */
package binTools;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class XmlExporter {

	private final Document _doc;
	private final Element _head;

	protected XmlExporter(String rootName) {
		try {
			_doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException("Cannot create the XML document", e);
		}
		_head = _doc.createElement(rootName);
		_doc.appendChild(_head);
	}

	/** The root element that top-level fields hang from. */
	public Element getHeadElement() {
		return _head;
	}

	public void addComment(String text, Element parent) {
		parent.appendChild(_doc.createComment(text));
	}

	/** Writes the DOM built so far (also a partial one after a failed read). */
	public void exportXML(String path) throws TransformerException {
		Common.exportXmlDoc(_doc, path);
	}

	/** Appends element name (with text, if not null) under parent. */
	protected Element addElement(String name, String text, Node parent) {
		Element e = _doc.createElement(name);
		if (text != null)
			e.setTextContent(text);
		parent.appendChild(e);
		return e;
	}

	/** Hex text of a raw byte run, e.g. "0A FF 01". */
	protected static String toHex(byte[] data, int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < to; i++) {
			if (i > from)
				sb.append(' ');
			sb.append(String.format("%02X", data[i]));
		}
		return sb.toString();
	}
}
