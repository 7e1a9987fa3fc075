/*
 * Configuration payload for lid mode, holding mode table rows (mode id, entry and exit angles with
 * tolerances, time hysteresis, LCD direction) and action rows (mode, GPIO purpose, value). The
 * reading constructor receives the format id from its caller, accepts only format 0, and then
 * reads Version, both row counts, all configuration rows and all action rows, in that order.
 * writeToPdt writes the superclass header, a size-counted DataLength, FormatId, Version and the
 * same sequence. The copy constructor copies the lists, but the copies share their entry objects
 * with the original.
 */
package galveRen;

import binTools.BinReader;
import binTools.BinWriter;
import binTools.Common;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import galveRen.exceptions.FeatureNotSupportedYetException;
import galveRen.validation.Validator;

public class LidModeConfigurationPayload extends ConfigurationPayload {

	public static final int CONFIGURATION_TYPE = 0x64;
	public static final String CALIBRATION_FORMAT_STRING = "Platform Lid Mode Configuration";

	// Note: For any field also found in other configuration structure, that field
	// is redefined here for access convenience.

	private static final int LATEST_FORMAT_ID = 0;

	// Field sizes:
	public static final int MODE_ID_FIELD_SIZE = 1; // in bytes
	public static final int ANGLE_FIELD_SIZE = 2; // in bytes
	public static final int ANGLE1_TOLERANCE_FIELD_SIZE = 2; // in bytes
	public static final int ANGLE2_TOLERANCE_SIZE = 2; // in bytes
	public static final int TIME_HYSTERESIS_FIELD_SIZE = 2; // in bytes
	public static final int LCD_DIRECTION_FIELD_SIZE = 1; // in bytes

	/**
	 * 2^16 - 1 = 65535 is the largest value that fits the two-byte angle and tolerance fields.
	 */
	public static final int ANGLE_MAX_VALUE = (int) Math.pow(2, 16) - 1;

	public static final int ACTION_MODEID_FIELD_SIZE = 1; // in bytes
	public static final int ACTION_GPIO_PURPOSE_ID_FIELD_SIZE = 1; // in bytes
	public static final int ACTION_VALUE_FIELD_SIZE = 1; // in bytes

	/**
	 * These row limits are not checked in this class; the row counts are stored in one byte each.
	 */
	public static final int MIN_ROWS_IN_CONF_TABLE = 1;
	public static final int MAX_ROWS_IN_CONF_TABLE = 15;
	public static final int MAX_ROWS_IN_GPIO_TABLE = 15;
	public static final int MAX_ROWS_IN_ACTION_TABLE = 15;

	/**
	 * In the binary layout each row is 1+2+2+2+2+2+1 = 12 bytes, ordered as ModeID, EntryAngle,
	 * EntryAngleTolerance, ExitAngle, ExitAngleTolerance, TimeHysteresis, LcdDirection.
	 */
	public static class TableEntry {
		public int modeId;
		public int entryAngle; // [0..65535] degrees
		public int exitAngle; // [0..65535] degrees
		public int t1Delta; // [0..65535] degrees, this is the range around entry
							// angle
		public int t2Delta; // [0..65535] degrees, this is the range around exit
							// angle
		public int th; // time hysteresis
		public int lcdDirection; // LCD Direction

		@Override
		public boolean equals(Object other) {
			if (other == null)
				return false;
			else if (other instanceof TableEntry) {
				TableEntry entry = (TableEntry) other;
				return modeId == entry.modeId &&
						entryAngle == entry.entryAngle && exitAngle == entry.exitAngle
						&& t1Delta == entry.t1Delta &&
						t2Delta == entry.t2Delta && th == entry.th && lcdDirection == entry.lcdDirection;
			} else {
				return false;
			}
		}

	}

	public static class ActionInfo {
		public String name;
		public int value;
		public boolean needGpio;
	}

	/**
	 * Each action row is three one-byte fields; gpioPurposeId refers to a GPIO by its purpose
	 * value, not by its pin.
	 */
	public static class ActionEntry {
		public int mode;
		public int gpioPurposeId; // Purpose ID (Matching GPIO inside sensor).
		public int value;

		@Override
		public boolean equals(Object other) {
			if (other == null)
				return false;
			else if (other instanceof ActionEntry) {
				ActionEntry entry = (ActionEntry) other;
				return mode == entry.mode &&
						gpioPurposeId == entry.gpioPurposeId && value == entry.value;
			} else {
				return false;
			}
		}
	}

	// Members according to latest specification
	private int _formatID;
	private int _version;
	private ArrayList<TableEntry> _tableEntries = new ArrayList<>();
	private ArrayList<ActionEntry> _actionEntries = new ArrayList<>();

	/**
	 * Initialize emtpy object
	 */
	public LidModeConfigurationPayload() {
		// Only the format id is set; the version stays 0 and both lists start empty.
		_formatID = LATEST_FORMAT_ID;
	}

	/**
	 * The entry objects themselves are shared, so changing a TableEntry through the copy also
	 * changes it in the original; a null list in the source becomes an empty list here.
	 */
	public LidModeConfigurationPayload(LidModeConfigurationPayload other) {
		super(other);
		_formatID = other._formatID;
		_version = other._version;
		if (other._tableEntries != null) {
			for (TableEntry entry : other._tableEntries) {
				_tableEntries.add(entry);
			}
		} else {
			_tableEntries = new ArrayList<>();
		}

		if (other._actionEntries != null) {
			for (ActionEntry entry : other._actionEntries) {
				_actionEntries.add(entry);
			}
		} else {
			_actionEntries = new ArrayList<>();
		}
	}

	public LidModeConfigurationPayload(int formatID, BinReader in, Node parent) throws Exception {
		super(parent);

		_formatID = formatID;

		// Any format id above 0 throws; all lower values, including negative ones, take the format
		// 0 path.
		if (_formatID > LATEST_FORMAT_ID) {
			throw new FeatureNotSupportedYetException(this);
		} else { // LATEST_FORMAT_ID path
			_version = in.readNewField("Version", 1, false, parent).value;

			Element configuration = in.readNewField("LidModeConfiguration", parent).xmlElement;
			// Both counts come before any rows, so every configuration row precedes every action
			// row; for example, 2 configuration rows and 1 action row take 2*12 + 3 = 27 bytes
			// after the counts.
			int numOfRowsInTable = in.readNewField("NumConfigurationRows", 1, false, configuration).value;
			int numOfActionRows = in.readNewField("NumActionRows", 1, false, configuration).value;

			for (int rowIndex = 1; rowIndex <= numOfRowsInTable; rowIndex++) {
				Element entry = in.readNewField("ConfigurationRow" + rowIndex, configuration).xmlElement;
				TableEntry tableEntry = new TableEntry();

				tableEntry.modeId = in.readNewField("ModeID", 1, false, entry).value;
				tableEntry.entryAngle = in.readNewField("EntryAngle", 2, false, entry).value;
				tableEntry.t1Delta = in.readNewField("EntryAngleTolerance", 2, false, entry).value;
				tableEntry.exitAngle = in.readNewField("ExitAngle", 2, false, entry).value;
				tableEntry.t2Delta = in.readNewField("ExitAngleTolerance", 2, false, entry).value;
				tableEntry.th = in.readNewField("TimeHysteresis", 2, false, entry).value;
				tableEntry.lcdDirection = in.readNewField("LcdDirection", 1, false, entry).value;

				_tableEntries.add(tableEntry);
			}

			for (int row = 1; row <= numOfActionRows; row++) {
				Element actionEntry = in.readNewField("ActionRow" + row, configuration).xmlElement;
				ActionEntry entry = new ActionEntry();

				entry.mode = in.readNewField("ModeId", 1, false, actionEntry).value;
				entry.gpioPurposeId = in.readNewField("Purpose", 1, false, actionEntry).value;
				entry.value = in.readNewField("Value", 1, false, actionEntry).value;

				_actionEntries.add(entry);
			}
		}

	}

	@Override
	public boolean equals(Object other) {
		if (other == null)
			return false;
		else if (other instanceof LidModeConfigurationPayload) {
			LidModeConfigurationPayload payload = (LidModeConfigurationPayload) other;
			// Only this class's fields are compared; state held by ConfigurationPayload is
			// ignored.
			return _formatID == payload._formatID &&
					_version == payload._version
					// handle both null and not null cases
					&& (_tableEntries == null &&
							payload._tableEntries == null
							||
							(_tableEntries != null &&
									_tableEntries.equals(payload._tableEntries)))
					// handle both null and not null cases
					&& (_actionEntries == null &&
							payload._actionEntries == null ||
							(_actionEntries != null &&
									_actionEntries
											.equals(payload._actionEntries)));
		} else {
			return false;
		}
	}

	@Override
	public LidModeConfigurationPayload clone() {
		return new LidModeConfigurationPayload(this);
	}

	@Override
	public void writeToPdt(BinWriter out, Element parent) throws Exception {
		// The superclass header goes first, outside the DataLength span opened below.
		super.writeToPdt(out, parent);

		Common.Field dataLengthField = out.writeNewField("DataLength", 2, 0, parent);
		out.addSizeCounter(dataLengthField);

		// FormatId is written here, but the reading constructor takes it as a parameter, so its
		// caller must consume this byte before constructing.
		out.writeNewField("FormatId", 1, _formatID, parent);
		out.writeNewField("Version", 1, _version, parent);

		Element modeConfig = out.writeNewField("LidModeConfiguration", parent).xmlElement;

		// Both counts are written before the rows, matching the order in which the reader consumes
		// them.
		out.writeNewField("NumConfigurationRows", 1, _tableEntries.size(), modeConfig);
		out.writeNewField("NumActionRows", 1, _actionEntries.size(), modeConfig);

		// Row names are 1-based to match the reader's "ConfigurationRow" + rowIndex, while list
		// access uses i - 1.
		for (int i = 1; i <= _tableEntries.size(); i++) {
			TableEntry entry = _tableEntries.get(i - 1);
			Element tableEntry = out.writeNewField("ConfigurationRow" + i, modeConfig).xmlElement;

			out.writeNewField("ModeID", 1, entry.modeId, tableEntry);
			out.writeNewField("EntryAngle", 2, entry.entryAngle, tableEntry);
			out.writeNewField("EntryAngleTolerance", 2, entry.t1Delta, tableEntry);
			out.writeNewField("ExitAngle", 2, entry.exitAngle, tableEntry);
			out.writeNewField("ExitAngleTolerance", 2, entry.t2Delta, tableEntry);
			out.writeNewField("TimeHysteresis", 2, entry.th, tableEntry);
			out.writeNewField("LcdDirection", 1, entry.lcdDirection, tableEntry);
		}

		for (int i = 1; i <= _actionEntries.size(); i++) {
			ActionEntry entry = _actionEntries.get(i - 1);
			Element actionEntry = out.writeNewField("ActionRow" + i, modeConfig).xmlElement;

			out.writeNewField("ModeId", 1, entry.mode, actionEntry);
			out.writeNewField("Purpose", 1, entry.gpioPurposeId, actionEntry);
			out.writeNewField("Value", 1, entry.value, actionEntry);
		}

		out.removeSizeCounter(dataLengthField);

	}

	/**
	 * Stores the given list itself, not a copy.
	 */
	public void setTableEntries(ArrayList<TableEntry> entries) {
		_tableEntries = entries;
	}

	public ArrayList<TableEntry> getTableEntries() {
		return _tableEntries;
	}

	public void setActionEntries(ArrayList<ActionEntry> entries) {
		_actionEntries = entries;
	}

	/**
	 * Returns the live list.
	 */
	public ArrayList<ActionEntry> getActionEntries() {
		return _actionEntries;
	}

	public void addTableEntry(TableEntry entry) {
		_tableEntries.add(entry);
	}

	@Override
	public String getConfigurationFormatString() {
		return CALIBRATION_FORMAT_STRING;
	}

	/**
	 * Note: To avoid loading the cell with text, Determine the string in the
	 * table box according to the type, so use empty string here.
	 */
	@Override
	public String getConfigurationDataString() {
		return "";
	}

	public int getFormatID() {
		return _formatID;
	}

	public void setFormatID(int formatID) {
		_formatID = formatID;
	}

	public int getVersion() {
		return _version;
	}

	public void setVersion(int version) {
		_version = version;
	}

	@Override
	public boolean controlsBusData() {
		return false;
	}

	@Override
	public boolean controlsGpioData() {
		return true;
	}

	/**
	 * No checks are performed, so this payload always passes validation.
	 */
	@Override
	public void checkValidity(Validator validator, Sensor sensor) {
	}
}
