/*
 * BDT element of type 0: board-specific I2C timing per bus (high and low period counts and SDA
 * hold time for standard, fast and high speed), which the firmware loads at boot in place of its
 * defaults.
 * Body: NumBuses(1), then per bus InstanceId(1), StdSpeedHcnt(2), StdSpeedLcnt(2),
 * StdSpeedSdaHold(2), FastSpeedHcnt(2), FastSpeedLcnt(2), FastSpeedSdaHold(2), HighSpeedHcnt(2),
 * HighSpeedLcnt(2), HighSpeedSdaHold(2).
 */
package galveRen;

import binTools.BinReader;
import binTools.BinWriter;
import binTools.Common;

import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Element;

/**
 * Keeps an ordered list of per-bus timing records and converts it to and from the PDT binary,
 * mirroring each field into XML. Each bus gets its own child node named Bus1, Bus2 and so on. The
 * reading constructor starts at the body, after Type and Length, while writeToPdt writes the whole
 * element. Copying and comparing both work on bus contents: clone copies every BusObject, and
 * equals and hashCode compare the ten fields of each bus in list order through values().
 */
public class I2cBoardDescriptionTable extends BoardDescriptionTable {

	public static final int BDT_TYPE = 0;

	/**
	 * The settings of one I2C bus. Compared by reference (the editor relies on that); the table
	 * compares buses by value.
	 */
	public static class BusObject implements Cloneable {
		/**
		 * Largest values the field widths allow: one byte for InstanceId and two bytes for each
		 * timing count.
		 */
		public static final int INSTANCE_ID_FIELD_MAX_VALUE = 255;
		public static final int STD_SPEED_HCNT_FIELD_MAX_VALUE = 65535;
		public static final int STD_SPEED_LCNT_FIELD_MAX_VALUE = 65535;
		public static final int STD_SPEED_SDA_HOLD_FIELD_MAX_VALUE = 65535;
		public static final int FAST_SPEED_HCNT_FIELD_MAX_VALUE = 65535;
		public static final int FAST_SPEED_LCNT_FIELD_MAX_VALUE = 65535;
		public static final int FAST_SPEED_SDA_HOLD_FIELD_MAX_VALUE = 65535;
		public static final int HIGH_SPEED_HCNT_FIELD_MAX_VALUE = 65535;
		public static final int HIGH_SPEED_LCNT_FIELD_MAX_VALUE = 65535;
		public static final int HIGH_SPEED_SDA_HOLD_FIELD_MAX_VALUE = 65535;

		public int instanceId;
		public int stdSpeedHcnt;
		public int stdSpeedLcnt;
		public int stdSpeedSdaHold;
		public int fastSpeedHcnt;
		public int fastSpeedLcnt;
		public int fastSpeedSdaHold;
		public int highSpeedHcnt;
		public int highSpeedLcnt;
		public int highSpeedSdaHold;

		@Override
		public BusObject clone() {
			try {
				// Every field is an int, so the field-by-field copy is already a full copy.
				return (BusObject) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new AssertionError(e);
			}
		}

		/** All fields in file order. */
		private int[] values() {
			// equals and hashCode of the table compare buses through this array, so a new field
			// must be added here as well, in file order.
			return new int[] { instanceId, stdSpeedHcnt, stdSpeedLcnt, stdSpeedSdaHold, fastSpeedHcnt, fastSpeedLcnt,
					fastSpeedSdaHold, highSpeedHcnt, highSpeedLcnt, highSpeedSdaHold };
		}
	}

	/**
	 * List order is file order and sets the BusN index each bus gets in the XML.
	 */
	private ArrayList<BusObject> _buses = new ArrayList<BusObject>();

	public I2cBoardDescriptionTable() {
		setType(BDT_TYPE);
	}

	public I2cBoardDescriptionTable(BinReader in, Element xmlNode) throws Exception {
		setType(BDT_TYPE);
		int numBuses = in.readNewField("NumBuses", 1, false, xmlNode).value;
		// Counts from 1 so the XML nodes are named Bus1 to BusN. A NumBuses of 0 leaves the list
		// empty.
		for (int i = 1; i <= numBuses; i++) {
			// The fields that follow are read under the element returned for BusN, so the XML
			// nests them per bus.
			Element busNode = in.readNewField("Bus" + i, xmlNode).xmlElement;
			BusObject b = new BusObject();
			b.instanceId = in.readNewField("InstanceId", 1, false, busNode).value;
			b.stdSpeedHcnt = in.readNewField("StdSpeedHcnt", 2, false, busNode).value;
			b.stdSpeedLcnt = in.readNewField("StdSpeedLcnt", 2, false, busNode).value;
			b.stdSpeedSdaHold = in.readNewField("StdSpeedSdaHold", 2, false, busNode).value;
			b.fastSpeedHcnt = in.readNewField("FastSpeedHcnt", 2, false, busNode).value;
			b.fastSpeedLcnt = in.readNewField("FastSpeedLcnt", 2, false, busNode).value;
			b.fastSpeedSdaHold = in.readNewField("FastSpeedSdaHold", 2, false, busNode).value;
			b.highSpeedHcnt = in.readNewField("HighSpeedHcnt", 2, false, busNode).value;
			b.highSpeedLcnt = in.readNewField("HighSpeedLcnt", 2, false, busNode).value;
			b.highSpeedSdaHold = in.readNewField("HighSpeedSdaHold", 2, false, busNode).value;
			_buses.add(b);
		}
	}

	@Override
	public void writeToPdt(BinWriter out, Element xmlNode) throws Exception {
		out.writeNewField("Type", 1, getType(), xmlNode);
		// The size counter spans everything until removeSizeCounter: NumBuses plus 19 bytes per
		// bus (1 + 9×2). For two buses that is 39.
		Common.Field lengthField = out.writeNewField("Length", 2, 0, xmlNode);
		out.addSizeCounter(lengthField);
		out.writeNewField("NumBuses", 1, _buses.size(), xmlNode);
		for (int i = 1; i <= _buses.size(); i++) {
			// Names are 1-based while the list is 0-based.
			BusObject b = _buses.get(i - 1);
			Element busNode = out.writeNewField("Bus" + i, xmlNode).xmlElement;
			out.writeNewField("InstanceId", 1, b.instanceId, busNode);
			out.writeNewField("StdSpeedHcnt", 2, b.stdSpeedHcnt, busNode);
			out.writeNewField("StdSpeedLcnt", 2, b.stdSpeedLcnt, busNode);
			out.writeNewField("StdSpeedSdaHold", 2, b.stdSpeedSdaHold, busNode);
			out.writeNewField("FastSpeedHcnt", 2, b.fastSpeedHcnt, busNode);
			out.writeNewField("FastSpeedLcnt", 2, b.fastSpeedLcnt, busNode);
			out.writeNewField("FastSpeedSdaHold", 2, b.fastSpeedSdaHold, busNode);
			out.writeNewField("HighSpeedHcnt", 2, b.highSpeedHcnt, busNode);
			out.writeNewField("HighSpeedLcnt", 2, b.highSpeedLcnt, busNode);
			out.writeNewField("HighSpeedSdaHold", 2, b.highSpeedSdaHold, busNode);
		}
		out.removeSizeCounter(lengthField);
	}

	public ArrayList<BusObject> getBuses() {
		return _buses;
	}

	public void setBuses(ArrayList<BusObject> buses) {
		// Stores the given list itself, so the caller and the table share it.
		_buses = buses;
	}

	@Override
	public I2cBoardDescriptionTable clone() {
		// super.clone copies only the reference to _buses. A new list of cloned buses keeps the
		// copy's edits away from the original.
		I2cBoardDescriptionTable copy = (I2cBoardDescriptionTable) super.clone();
		copy._buses = new ArrayList<BusObject>();
		for (BusObject b : _buses) {
			copy._buses.add(b.clone());
		}
		return copy;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof I2cBoardDescriptionTable))
			return false;
		ArrayList<BusObject> otherBuses = ((I2cBoardDescriptionTable) other)._buses;
		if (_buses.size() != otherBuses.size())
			return false;
		for (int i = 0; i < _buses.size(); i++) {
			// Compares field values, because BusObject compares by reference.
			if (!Arrays.equals(_buses.get(i).values(), otherBuses.get(i).values()))
				return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int h = 1;
		for (BusObject b : _buses) {
			// Folds the per-bus array hashes in list order, so tables that are equal under equals
			// give the same hash.
			h = 31 * h + Arrays.hashCode(b.values());
		}
		return h;
	}
}
