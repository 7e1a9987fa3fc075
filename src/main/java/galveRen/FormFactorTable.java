/*
 * BDT element of type 2: the platform form factor.
 * Body: FormFactor(1).
 */
package galveRen;

import binTools.BinReader;
import binTools.BinWriter;
import binTools.Common;

import org.w3c.dom.Element;

/**
 * Holds the one-byte form factor and moves it between the PDT binary and its XML view. The reading
 * constructor starts at the body, after PdtReader has read Type and Length, while writeToPdt
 * writes the whole element, header included.
 */
public class FormFactorTable extends BoardDescriptionTable {

	public static final int BDT_TYPE = 2;

	private int _formFactor = 0;

	public FormFactorTable() {
		setType(BDT_TYPE);
	}

	public FormFactorTable(BinReader in, Element xmlNode) throws Exception {
		setType(BDT_TYPE);
		_formFactor = in.readNewField("FormFactor", 1, false, xmlNode).value;
	}

	@Override
	public void writeToPdt(BinWriter out, Element xmlNode) throws Exception {
		out.writeNewField("Type", 1, getType(), xmlNode);
		// Length starts as 0 and is counted by the size counter from addSizeCounter to
		// removeSizeCounter, which covers only the FormFactor byte.
		Common.Field lengthField = out.writeNewField("Length", 2, 0, xmlNode);
		out.addSizeCounter(lengthField);
		out.writeNewField("FormFactor", 1, _formFactor, xmlNode);
		out.removeSizeCounter(lengthField);
	}

	public int getFormFactor() {
		return _formFactor;
	}

	public void setFormFactor(int formFactor) {
		_formFactor = formFactor;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof FormFactorTable && _formFactor == ((FormFactorTable) other)._formFactor;
	}

	@Override
	public int hashCode() {
		return _formFactor;
	}
}
