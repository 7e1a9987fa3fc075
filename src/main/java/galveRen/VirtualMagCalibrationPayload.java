/*
 * Holds a virtual magnetometer calibration payload for a PDT file. It parses the payload from a
 * BinReader and writes it back with a BinWriter, mirroring each field into an XML element. State
 * is limited to format ID, version, noise, sensor-in-base flag and lid angle. The offset index and
 * nine offset fields are skipped on read and written from defaults. The reading constructor first
 * checks the DataStore format version against MINIMAL_PDT_FORMAT_VERSION.
 */
package galveRen;

import binTools.BinReader;
import binTools.BinWriter;
import binTools.Common;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import galveRen.exceptions.FeatureNotSupportedYetException;
import galveRen.validation.Validator;

public class VirtualMagCalibrationPayload extends AgmVirtualCalibrationPayload {
	public final static int CALIBRATION_TYPE = 4;
	public final static String CALIBRATION_FORMAT_STRING = "Calibrated Magnetometer Calibration";
	private static final String CALIBRATION_DATA_STRING = "Relevant data";

	public final static int LATEST_FORMAT_ID = 1;
	/**
	 * checkPdtFormat compares against this constant and quotes it in its error message.
	 */
	public final static int MINIMAL_PDT_FORMAT_VERSION = 4; // Minimal PDT format version supporting this calibration

	// Default values
	final static private int NOISE_DEFAULT_VALUE = 5 * 1000;
	/**
	 * OffsetIndex is always written as this value, and the 3x3 table below supplies Offset0 to
	 * Offset2, each row an X, Y, Z triple in that order.
	 */
	final static public int OFFSET_INDEX_DEFAULT_VALUE = 0;
	final static private int[][] OFFSET_DEFAULT_VALUE = new int[][] { //
			new int[] { 0, 0, 0 }, //
			new int[] { 0, 0, 0 }, //
			new int[] { 0, 0, 0 } //
	};

	/**
	 * Defaults for an object from the no-argument constructor: format ID 1, version 0, flag clear,
	 * lid angle 0, noise 5000.
	 */
	private int _formatID = LATEST_FORMAT_ID;
	private int _version;
	private int _sensorInBase;
	private int _lidAngle;
	private int _noise = NOISE_DEFAULT_VALUE;

	public VirtualMagCalibrationPayload() {

	}

	public VirtualMagCalibrationPayload(VirtualMagCalibrationPayload other) {
		super(other);
		_formatID = other._formatID;
		_version = other._version;
		_sensorInBase = other._sensorInBase;
		_lidAngle = other._lidAngle;
		_noise = other._noise;
	}

	/**
	 * The stream must sit at the Version byte, because formatID is read by the caller. The PDT
	 * check throws before any byte is read on an old PDT. A formatID of 1 or less uses this
	 * layout, and anything larger throws FeatureNotSupportedYetException.
	 */
	public VirtualMagCalibrationPayload(int formatID, BinReader binData, Node parent) throws Exception {
		super(parent);

		checkPdtFormat();

		_formatID = formatID;
		if (_formatID <= LATEST_FORMAT_ID) {
			_version = binData.readNewField("Version", 1, false, /* parent */ parent).value;
			// After Version, the group spans 44 bytes: 4 noise, 1 flag, 2 lid angle, 1 offset
			// index and nine 4-byte offsets.
			Common.Field field = binData.readNewField("VirtualMagCalibration", parent);
			Element payloadElement = field.xmlElement;
			_noise = binData.readNewField("Noise", 4, false, /* parent */ payloadElement).value;
			_sensorInBase = binData.readNewField("SensorInBase", 1, false, /* parent */ payloadElement).value;
			_lidAngle = binData.readNewField("LidAngle", 2, false, /* parent */ payloadElement).value;
			// The offset index and offsets are read only to advance the stream and fill the XML
			// tree; writeToPdt replaces them with defaults.
			binData.readNewField("OffsetIndex", 1, false, /* parent */ payloadElement);
			binData.readNewField("Offset0X", 4, false, /* parent */ payloadElement);
			binData.readNewField("Offset0Y", 4, false, /* parent */ payloadElement);
			binData.readNewField("Offset0Z", 4, false, /* parent */ payloadElement);
			binData.readNewField("Offset1X", 4, false, /* parent */ payloadElement);
			binData.readNewField("Offset1Y", 4, false, /* parent */ payloadElement);
			binData.readNewField("Offset1Z", 4, false, /* parent */ payloadElement);
			binData.readNewField("Offset2X", 4, false, /* parent */ payloadElement);
			binData.readNewField("Offset2Y", 4, false, /* parent */ payloadElement);
			binData.readNewField("Offset2Z", 4, false, /* parent */ payloadElement);
		} else {
			throw new FeatureNotSupportedYetException(this);
		}
	}

	@Override
	public boolean equals(Object other) {
		// Equality ignores base-class state and the offset fields, since neither is held here.
		if (null != other && other instanceof VirtualMagCalibrationPayload) {
			VirtualMagCalibrationPayload o = (VirtualMagCalibrationPayload) other;
			if (_formatID == o._formatID //
					&& _version == o._version //
					&& _sensorInBase == o._sensorInBase //
					&& _lidAngle == o._lidAngle //
					&& _noise == o._noise) {
				return true;
			}
		}
		return false;
	}

	@Override
	public VirtualMagCalibrationPayload clone() {
		return new VirtualMagCalibrationPayload(this);
	}

	private void checkPdtFormat() {
		int pdtFormatVersion = DataStore.getInstance().getPdtFormatVersion();
		if (pdtFormatVersion < MINIMAL_PDT_FORMAT_VERSION) {
			throw new UnsupportedOperationException(
					"The '" + CALIBRATION_FORMAT_STRING
							+ "' calibration is supported in PDT format version " + MINIMAL_PDT_FORMAT_VERSION
							+ " and above.");
		}
	}

	@Override
	public void writeToPdt(BinWriter binData, Element payloadElement) throws Exception {
		super.writeToPdt(binData, payloadElement);

		// A 2-byte DataLength placeholder is written as 0 and registered with addSizeCounter
		// before FormatId, and removeSizeCounter comes after Offset2Z, so new fields go between
		// those calls; today the span is 46 bytes: 1 FormatId, 1 Version and the 44-byte group.
		Common.Field fieldDataLength = binData.writeNewField("DataLength", 2, 0, payloadElement);
		binData.addSizeCounter(fieldDataLength);

		binData.writeNewField("FormatId", 1, _formatID, payloadElement);
		binData.writeNewField("Version", 1, _version, payloadElement);

		Common.Field field = binData.writeNewField("VirtualMagCalibration", payloadElement);
		Element binFieldElement = field.xmlElement;
		binData.writeNewField("Noise", 4, _noise, binFieldElement);
		binData.writeNewField("SensorInBase", 1, _sensorInBase, binFieldElement);
		binData.writeNewField("LidAngle", 2, _lidAngle, binFieldElement);
		binData.writeNewField("OffsetIndex", 1, OFFSET_INDEX_DEFAULT_VALUE, binFieldElement);
		// The first index picks the offset set and the second the axis, so Offset1Z is
		// OFFSET_DEFAULT_VALUE[1][2].
		binData.writeNewField("Offset0X", 4, OFFSET_DEFAULT_VALUE[0][0], binFieldElement);
		binData.writeNewField("Offset0Y", 4, OFFSET_DEFAULT_VALUE[0][1], binFieldElement);
		binData.writeNewField("Offset0Z", 4, OFFSET_DEFAULT_VALUE[0][2], binFieldElement);
		binData.writeNewField("Offset1X", 4, OFFSET_DEFAULT_VALUE[1][0], binFieldElement);
		binData.writeNewField("Offset1Y", 4, OFFSET_DEFAULT_VALUE[1][1], binFieldElement);
		binData.writeNewField("Offset1Z", 4, OFFSET_DEFAULT_VALUE[1][2], binFieldElement);
		binData.writeNewField("Offset2X", 4, OFFSET_DEFAULT_VALUE[2][0], binFieldElement);
		binData.writeNewField("Offset2Y", 4, OFFSET_DEFAULT_VALUE[2][1], binFieldElement);
		binData.writeNewField("Offset2Z", 4, OFFSET_DEFAULT_VALUE[2][2], binFieldElement);

		binData.removeSizeCounter(fieldDataLength);
	}

	@Override
	public String getCalibrationFormatString() {
		return CALIBRATION_FORMAT_STRING;
	}

	@Override
	public String getCalibrationDataString() {
		return CALIBRATION_DATA_STRING;
	}

	@Override
	public int getFormatID() {
		return _formatID;
	}

	@Override
	public void setFormatID(int formatID) {
		_formatID = formatID;
	}

	@Override
	public int getVersion() {
		return _version;
	}

	@Override
	public void setVersion(int version) {
		_version = version;
	}

	@Override
	public boolean getSensorInBase() {
		// Any stored value other than 1, for example 2 read from a file, yields false.
		return _sensorInBase == 1 ? true : false;
	}

	@Override
	public void setSensorInBase(boolean sensorInBase) {
		_sensorInBase = sensorInBase ? 1 : 0;
	}

	@Override
	public int getLidAngle() {
		return _lidAngle;
	}

	@Override
	public void setLidAngle(int lidAngle) {
		_lidAngle = lidAngle;
	}

	@Override
	public void setWhiteNoise(int noise) {
		_noise = noise;
	}

	@Override
	public void checkValidity(final Validator validator, final Sensor sensor) {
		// nothing to check
	}

}
