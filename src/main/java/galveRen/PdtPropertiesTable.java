/*
 * BDT element of type 3: properties of the PDT itself (a free-text description).
 * Body: DescriptionLength(1), then that many bytes of the description (US-ASCII).
 */
package galveRen;

import binTools.BinReader;
import binTools.BinWriter;
import binTools.Common;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.w3c.dom.Element;

public class PdtPropertiesTable extends BoardDescriptionTable {

	public static final int BDT_TYPE = 3;

	/** Never null. */
	private String _pdtDescription = "";

	public PdtPropertiesTable() {
		setType(BDT_TYPE);
	}

	public PdtPropertiesTable(BinReader in, Element xmlNode) throws Exception {
		setType(BDT_TYPE);
		int length = in.readNewField("DescriptionLength", 1, false, xmlNode).value;
		_pdtDescription = new String(in.readBytes(length, "Description", xmlNode), StandardCharsets.US_ASCII);
		in.addComment(_pdtDescription, xmlNode);
	}

	@Override
	public void writeToPdt(BinWriter out, Element xmlNode) throws Exception {
		out.writeNewField("Type", 1, getType(), xmlNode);
		// Length is written as 0 here and registered with addSizeCounter before the body, then
		// removed after the body, so exactly the description-length byte, the description bytes
		// and the comment are written between the two calls.
		Common.Field lengthField = out.writeNewField("Length", 2, 0, xmlNode);
		out.addSizeCounter(lengthField);
		// Each character outside US-ASCII is encoded as '?', so text.length equals the character
		// count, e.g. "Board A" gives 7.
		byte[] text = _pdtDescription.getBytes(StandardCharsets.US_ASCII);
		out.writeNewField("DescriptionLength", 1, text.length, xmlNode);
		// The bytes are boxed into a list one by one because writerBinaryField takes an
		// ArrayList<Byte>.
		ArrayList<Byte> data = new ArrayList<Byte>();
		for (byte b : text) {
			data.add(b);
		}
		out.writerBinaryField("Description", data, xmlNode);
		out.addComment(_pdtDescription, xmlNode);
		out.removeSizeCounter(lengthField);
	}

	public String getPdtDescription() {
		return _pdtDescription;
	}

	public void setPdtDescription(String pdtDescription) {
		_pdtDescription = pdtDescription;
	}

	@Override
	public boolean equals(Object other) {
		// Equality rests on the description alone, and hashCode below uses the same string, so
		// equal tables hash alike.
		return other instanceof PdtPropertiesTable && _pdtDescription.equals(((PdtPropertiesTable) other)._pdtDescription);
	}

	@Override
	public int hashCode() {
		return _pdtDescription.hashCode();
	}
}
