/*
 * Base of the board description tables (BDT elements) of a PDT. Each element is written by the
 * table itself as Type(1), Length(2, counted from 0 by a size counter) and its body; PdtReader
 * reads Type and Length and hands the reader to the table's reading constructor for the body.
 * Type codes: 0 I2C, 1 HECI, 2 form factor, 3 PDT properties.
 */
package galveRen;

import binTools.BinWriter;

import org.w3c.dom.Element;

public abstract class BoardDescriptionTable implements Cloneable {

	private int _type;

	public void setType(int type) {
		_type = type;
	}

	public int getType() {
		return _type;
	}

	public abstract void writeToPdt(BinWriter out, Element xmlNode) throws Exception;

	/**
	 * Deep copy. The field-by-field copy suffices for tables holding only values; tables with
	 * mutable members override this.
	 */
	@Override
	public BoardDescriptionTable clone() {
		try {
			return (BoardDescriptionTable) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
