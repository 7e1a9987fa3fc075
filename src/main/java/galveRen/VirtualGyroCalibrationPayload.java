/*
 * Holds a virtual gyrometer calibration payload for a PDT file. It parses the payload from a
 * BinReader and writes it back with a BinWriter, recording each field under an XML element as it
 * goes. Only the format ID, version, noise, sensor-in-base flag and lid angle are kept as state.
 * Every other calibration field is skipped on input and written from the fixed default tables on
 * output. The reading constructor refuses a PDT whose format version, taken from the DataStore
 * singleton, is below 4; copies go through the copy constructor, and equality looks only at the
 * five stored values.
 */
package galveRen;

import binTools.BinReader;
import binTools.BinWriter;
import binTools.Common;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import galveRen.exceptions.FeatureNotSupportedYetException;
import galveRen.validation.Validator;

public class VirtualGyroCalibrationPayload extends AgmVirtualCalibrationPayload {
	public final static int CALIBRATION_TYPE = 3;
	public final static String CALIBRATION_FORMAT_STRING = "Calibrated Gyrometer Calibration";
	private static final String CALIBRATION_DATA_STRING = "Relevant data";

	public final static int LATEST_FORMAT_ID = 1;
	/**
	 * checkPdtFormat compares against this constant and quotes it in its error message.
	 */
	public final static int MINIMAL_PDT_FORMAT_VERSION = 4; // Minimal PDT format version supporting this calibration

	// Default values
	final static private int NOISE_DEFAULT_VALUE = 5000;
	/**
	 * From here to B1_DEFAULT_VALUE are the values writeToPdt always emits for fields not held in
	 * instance state; each three-element array is indexed 0, 1, 2 for its X, Y and Z fields.
	 */
	final static private int CALIBRATION_SELECT_MASK_DEFAULT_VALUE = 0xff;
	final static private int SCALE_FACTOR_DEFAULT_VALUE = 1;
	final static private int[] OFFSET_DEFAULT_VALUE = { 0, 0, 0 };
	final static private int[] SCALE_DEFAULT_VALUE = { 1, 1, 1 };
	final static private int[] A0_DEFAULT_VALUE = { 0, 0, 0 };
	final static private int[] A1_DEFAULT_VALUE = { 0, 0, 0 };
	final static private int[] B0_DEFAULT_VALUE = { 0, 0, 0 };
	final static private int[] B1_DEFAULT_VALUE = { 0, 0, 0 };

	/**
	 * An object from the no-argument constructor starts at format ID 1, version 0, sensor not in
	 * base, lid angle 0 and noise 5000.
	 */
	private int _formatID = LATEST_FORMAT_ID;
	private int _version;
	private int _sensorInBase;
	private int _lidAngle;
	private int _noise = NOISE_DEFAULT_VALUE;

	public VirtualGyroCalibrationPayload() {

	}

	/**
	 * Copies base-class state through super(other), then the five stored values; clone depends on
	 * this constructor.
	 */
	public VirtualGyroCalibrationPayload(VirtualGyroCalibrationPayload other) {
		super(other);
		_formatID = other._formatID;
		_version = other._version;
		_sensorInBase = other._sensorInBase;
		_lidAngle = other._lidAngle;
		_noise = other._noise;
	}

	/**
	 * binData must be positioned at the Version byte, because the caller has already consumed the
	 * format ID and passes it in. The PDT format check runs first, so an old PDT throws
	 * UnsupportedOperationException before any byte is read. Any formatID up to 1, including 0 or
	 * a negative value, takes this layout; a larger one throws FeatureNotSupportedYetException.
	 */
	public VirtualGyroCalibrationPayload(int formatID, BinReader binData, Node parent) throws Exception {
		super(parent);
		checkPdtFormat();
		_formatID = formatID;
		if (_formatID <= LATEST_FORMAT_ID) {
			_version = binData.readNewField("Version", 1, false, /* parent */ parent).value;
			// The group element opened here is the XML parent of every later field. The group
			// spans 64 bytes: 4 noise, 1 flag, 2 lid angle, 1 mask, 2 scale factor, 12 offsets, 6
			// each for Scale, A0 and A1, and 12 each for B0 and B1.
			Common.Field field = binData.readNewField("VirtualGyroCalibration", parent);
			Element payloadElement = field.xmlElement;
			_noise = binData.readNewField("Noise", 4, false, /* parent */ payloadElement).value;
			_sensorInBase = binData.readNewField("SensorInBase", 1, false, /* parent */ payloadElement).value;
			_lidAngle = binData.readNewField("LidAngle", 2, false, /* parent */ payloadElement).value;
			// From here on, fields are read only to advance the reader and record them in the XML
			// tree; their values are dropped, so a later writeToPdt emits the default constants in
			// their place.
			binData.readNewField("CalibrationSelectMask", 1, false, /* parent */ payloadElement);
			binData.readNewField("ScaleFactor", 2, false, /* parent */ payloadElement);
			binData.readNewField("OffsetX", 4, false, /* parent */ payloadElement);
			binData.readNewField("OffsetY", 4, false, /* parent */ payloadElement);
			binData.readNewField("OffsetZ", 4, false, /* parent */ payloadElement);
			binData.readNewField("ScaleX", 2, false, /* parent */ payloadElement);
			binData.readNewField("ScaleY", 2, false, /* parent */ payloadElement);
			binData.readNewField("ScaleZ", 2, false, /* parent */ payloadElement);
			binData.readNewField("A0X", 2, false, /* parent */ payloadElement);
			binData.readNewField("A0Y", 2, false, /* parent */ payloadElement);
			binData.readNewField("A0Z", 2, false, /* parent */ payloadElement);
			binData.readNewField("A1X", 2, false, /* parent */ payloadElement);
			binData.readNewField("A1Y", 2, false, /* parent */ payloadElement);
			binData.readNewField("A1Z", 2, false, /* parent */ payloadElement);
			binData.readNewField("B0X", 4, false, /* parent */ payloadElement);
			binData.readNewField("B0Y", 4, false, /* parent */ payloadElement);
			binData.readNewField("B0Z", 4, false, /* parent */ payloadElement);
			binData.readNewField("B1X", 4, false, /* parent */ payloadElement);
			binData.readNewField("B1Y", 4, false, /* parent */ payloadElement);
			binData.readNewField("B1Z", 4, false, /* parent */ payloadElement);
		} else {
			throw new FeatureNotSupportedYetException(this);
		}
	}

	@Override
	public boolean equals(Object other) {
		// Only the five stored values of this class are compared, not base-class state, and
		// because instanceof is used a subclass instance with the same values also passes.
		if (null != other && other instanceof VirtualGyroCalibrationPayload) {
			VirtualGyroCalibrationPayload o = (VirtualGyroCalibrationPayload) other;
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
	public VirtualGyroCalibrationPayload clone() {
		return new VirtualGyroCalibrationPayload(this);
	}

	/**
	 * Reads the format version from the DataStore singleton, so that version must be set before
	 * any payload is parsed from binary.
	 */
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
		// Base-class fields go out first, ahead of DataLength.
		super.writeToPdt(binData, payloadElement);

		// DataLength is a 2-byte placeholder written as 0 and handed to addSizeCounter before
		// FormatId. removeSizeCounter follows only after B1Z, so any new field belongs between the
		// two calls. With this layout, the span from FormatId to B1Z is 66 bytes: 1 for FormatId,
		// 1 for Version and 64 for the group.
		Common.Field fieldDataLength = binData.writeNewField("DataLength", 2, 0, payloadElement);
		binData.addSizeCounter(fieldDataLength);
		binData.writeNewField("FormatId", 1, _formatID, payloadElement);
		binData.writeNewField("Version", 1, _version, payloadElement);

		Common.Field field = binData.writeNewField("VirtualGyroCalibration", payloadElement);
		Element binFieldElement = field.xmlElement;
		binData.writeNewField("Noise", 4, _noise, binFieldElement);
		binData.writeNewField("SensorInBase", 1, _sensorInBase, binFieldElement);
		binData.writeNewField("LidAngle", 2, _lidAngle, binFieldElement);
		// Only noise, flag and lid angle come from state; the rest are fixed, for example mask
		// 0xff and scale factor 1.
		binData.writeNewField("CalibrationSelectMask", 1, CALIBRATION_SELECT_MASK_DEFAULT_VALUE, binFieldElement);
		binData.writeNewField("ScaleFactor", 2, SCALE_FACTOR_DEFAULT_VALUE, binFieldElement);
		binData.writeNewField("OffsetX", 4, OFFSET_DEFAULT_VALUE[0], binFieldElement);
		binData.writeNewField("OffsetY", 4, OFFSET_DEFAULT_VALUE[1], binFieldElement);
		binData.writeNewField("OffsetZ", 4, OFFSET_DEFAULT_VALUE[2], binFieldElement);
		binData.writeNewField("ScaleX", 2, SCALE_DEFAULT_VALUE[0], binFieldElement);
		binData.writeNewField("ScaleY", 2, SCALE_DEFAULT_VALUE[1], binFieldElement);
		binData.writeNewField("ScaleZ", 2, SCALE_DEFAULT_VALUE[2], binFieldElement);
		binData.writeNewField("A0X", 2, A0_DEFAULT_VALUE[0], binFieldElement);
		binData.writeNewField("A0Y", 2, A0_DEFAULT_VALUE[1], binFieldElement);
		binData.writeNewField("A0Z", 2, A0_DEFAULT_VALUE[2], binFieldElement);
		binData.writeNewField("A1X", 2, A1_DEFAULT_VALUE[0], binFieldElement);
		binData.writeNewField("A1Y", 2, A1_DEFAULT_VALUE[1], binFieldElement);
		binData.writeNewField("A1Z", 2, A1_DEFAULT_VALUE[2], binFieldElement);
		binData.writeNewField("B0X", 4, B0_DEFAULT_VALUE[0], binFieldElement);
		binData.writeNewField("B0Y", 4, B0_DEFAULT_VALUE[1], binFieldElement);
		binData.writeNewField("B0Z", 4, B0_DEFAULT_VALUE[2], binFieldElement);
		binData.writeNewField("B1X", 4, B1_DEFAULT_VALUE[0], binFieldElement);
		binData.writeNewField("B1Y", 4, B1_DEFAULT_VALUE[1], binFieldElement);
		binData.writeNewField("B1Z", 4, B1_DEFAULT_VALUE[2], binFieldElement);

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
		// Only a stored 1 maps to true, so a file byte of 2 reads back as false; setSensorInBase
		// always stores 1 or 0.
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
