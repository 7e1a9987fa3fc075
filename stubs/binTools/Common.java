/*
 * Replacement for a library class, written from this project's callers (not the original library).
 * Bit and byte helpers, XML file output, and the Field handle returned for every read or written
 * binary field.
 */
package binTools;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Common {

	/**
	 * One field of the binary. value is the field's value (for a size counter the full count, never
	 * truncated to the field width); xmlElement is its XML element, the parent for nested fields.
	 */
	public static class Field {
		public int value;
		public Element xmlElement;
		// Position and width in the output, used by BinWriter to back-patch size counters.
		int offset;
		int size;
	}

	/** numBits bits of value starting at bit startBit (bit 0 = LSB), e.g. (0x06, 2, 6) -> 1. */
	public static int getSubValueFromValue(int value, int startBit, int numBits) {
		return (value >>> startBit) & ((1 << numBits) - 1);
	}

	/** The low size bytes of value, most significant byte first. */
	public static byte[] intToByteArr(int size, int value) {
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++)
			b[size - 1 - i] = (byte) (value >> (8 * i));
		return b;
	}

	/** Writes doc to path as indented XML. */
	public static void exportXmlDoc(Document doc, String path) throws TransformerException {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
		try (OutputStream out = new FileOutputStream(path)) {
			t.transform(new DOMSource(doc), new StreamResult(out));
		} catch (IOException e) {
			throw new TransformerException("Cannot write " + path, e);
		}
	}
}
