/*
 * Represents a VirtualAccl calibration payload, which can be read from or written to a PDT binary
 * section only when the PDT format version is at least MINIMAL_PDT_FORMAT_VERSION. It keeps only
 * the format ID, version, noise, sensor-in-base flag and lid angle; the scale factor, offsets and
 * scales are read past and always written back as fixed defaults. The binary constructor and
 * writeToPdt must agree on field order and widths, and the copy constructor, equals and clone all
 * cover the same five stored fields.
 */
package galveRen;

import binTools.BinReader;
import binTools.BinWriter;
import binTools.Common;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import galveRen.exceptions.FeatureNotSupportedYetException;
import galveRen.validation.Validator;

public class VirtualAcclCalibrationPayload extends AgmVirtualCalibrationPayload {
	/**
	 * Sensor compares this value with the first calibration format reported for a LUID, both to
	 * add this payload during a version upgrade and to require calibration in checkValidity.
	 */
	public final static int CALIBRATION_TYPE = 2;
	public final static String CALIBRATION_FORMAT_STRING = "Calibrated Accelerometer Calibration";
	private final static String CALIBRATION_DATA_STRING = "Relevant data";
	
	private static final int NOISE_DEFAULT_VALUE = 8000;
	/**
	 * Unlike the noise default, these defaults are never stored in a field; writeToPdt writes them
	 * directly.
	 */
	private static final int SCALE_FACTOR_DEFAULT_VALUE = 1;
	private static final int[] OFFSET_DEFAULT_VALUE = {0, 0, 0};
	private static final int[] SCALE_DEFAULT_VALUE = {1, 1, 1};
	
	/**
	 * The binary constructor throws FeatureNotSupportedYetException for any format ID above this.
	 */
	public final static int LATEST_FORMAT_ID = 1;
	
	/**
	 * Only the binary constructor calls checkPdtFormat; the default and copy constructors accept
	 * any PDT version.
	 */
	public final static int MINIMAL_PDT_FORMAT_VERSION = 4;
	
	private int _formatID = LATEST_FORMAT_ID; // Currently always 1
	private int _version;
	private int _sensorInBase;
	private int _lidAngle;
	/**
	 * Starts at the default, so a payload built with the no-argument constructor, as Sensor does
	 * during an upgrade, writes noise 8000, while version, sensor-in-base and lid angle write as
	 * 0.
	 */
	private int _noise = NOISE_DEFAULT_VALUE;
	
	/**
	 * Creates a payload with default values.
	 */
	public VirtualAcclCalibrationPayload() {
	}
	
	/**
	 * Copy constructor.
	 */
	public VirtualAcclCalibrationPayload(VirtualAcclCalibrationPayload other){
		super(other);
		
		_formatID = other._formatID;
		_version = other._version;
		_sensorInBase = other._sensorInBase;
		_lidAngle = other._lidAngle;
		_noise = other._noise;
	}
	
	/**
     * Builds the calibration data from bin file
     */
	public VirtualAcclCalibrationPayload(int formatID, BinReader binReader, Node xmlElement) throws Exception {
		super(xmlElement);
		// The version check runs before any bytes are read. DataLength and FormatId, which
		// writeToPdt writes before Version, are not read here, so the reader must already be
		// positioned past them.
		checkPdtFormat();
		_formatID = formatID;
		if (_formatID > LATEST_FORMAT_ID){
			throw new FeatureNotSupportedYetException(this);
		}
		_version = binReader.readNewField("Version", 1, false, xmlElement).value;
		Element virtualCalibrationXmlNode = binReader.readNewField("VirtualAcclCalibration",
				xmlElement).xmlElement;
		// The widths must match writeToPdt exactly: Noise uses 4 bytes, SensorInBase 1 and
		// LidAngle 2.
		_noise = binReader.readNewField("Noise", 4, false, virtualCalibrationXmlNode).value;
		_sensorInBase = binReader.readNewField("SensorInBase", 1, false, virtualCalibrationXmlNode).value;
		_lidAngle = binReader.readNewField("LidAngle", 2, false, virtualCalibrationXmlNode).value;

		// The remaining fields are fixed defaults and are read without being kept
		binReader.readNewField("ScaleFactor", 2, false, virtualCalibrationXmlNode);

		// Offsets take 4 bytes each and scales 2 bytes each; these reads still advance the stream
		// and record the values in the XML even though the values are discarded.
		binReader.readNewField("OffsetX", 4, false, virtualCalibrationXmlNode);
		binReader.readNewField("OffsetY", 4, false, virtualCalibrationXmlNode);
		binReader.readNewField("OffsetZ", 4, false, virtualCalibrationXmlNode);

		binReader.readNewField("ScaleX", 2, false, virtualCalibrationXmlNode);
		binReader.readNewField("ScaleY", 2, false, virtualCalibrationXmlNode);
		binReader.readNewField("ScaleZ", 2, false, virtualCalibrationXmlNode);
	}
	
	@Override
	public boolean equals(Object object) {
		if (object == null || !(object instanceof VirtualAcclCalibrationPayload)){
			return false;
		}
		VirtualAcclCalibrationPayload other = (VirtualAcclCalibrationPayload)object;
		// Only the five stored fields are compared; the constant defaults and any superclass state
		// are not part of equality.
		if (_formatID != other._formatID ||
		 _version != other._version ||
		 _sensorInBase != other._sensorInBase ||
		 _lidAngle != other._lidAngle ||
		 _noise != other._noise){
			return false;
		}
		return true;
	}

	@Override
	public VirtualAcclCalibrationPayload clone() {
		return new VirtualAcclCalibrationPayload(this);
	}
	
	/**
	 * Checks that the current PDT file supports the Virtual Accelerometer format and throws an exception if it doesn't.
	 */
	private void checkPdtFormat(){
		// Uses the version held by the global DataStore; for example, version 3 makes the binary
		// constructor throw UnsupportedOperationException.
		if (DataStore.getInstance().getPdtFormatVersion() < MINIMAL_PDT_FORMAT_VERSION){
			throw new UnsupportedOperationException("The '" + CALIBRATION_FORMAT_STRING + "' calibration is supported in PDT format version "
					+ MINIMAL_PDT_FORMAT_VERSION + " and above.");
		}
	}
	
	@Override
	public void writeToPdt(BinWriter binWriter, Element xmlElement) throws Exception {
		// The superclass writes its part first. This payload's own DataLength then counts
		// everything from FormatId through ScaleZ.
		super.writeToPdt(binWriter, xmlElement);
		
		Common.Field dataLengthField = binWriter.writeNewField("DataLength", 2, 0, xmlElement);
		binWriter.addSizeCounter(dataLengthField);
		
		binWriter.writeNewField("FormatId", 1, _formatID, xmlElement);
		binWriter.writeNewField("Version", 1, _version, xmlElement);
		Common.Field virtualCalibrationXmlField = binWriter.writeNewField("VirtualAcclCalibration", xmlElement);
		binWriter.writeNewField("Noise", 4, _noise, virtualCalibrationXmlField.xmlElement);
		binWriter.writeNewField("SensorInBase", 1, _sensorInBase, virtualCalibrationXmlField.xmlElement);
		binWriter.writeNewField("LidAngle", 2, _lidAngle, virtualCalibrationXmlField.xmlElement);
		
		// Scale factor, offset and scale are written with fixed default values.
		binWriter.writeNewField("ScaleFactor", 2, SCALE_FACTOR_DEFAULT_VALUE, virtualCalibrationXmlField.xmlElement);
		binWriter.writeNewField("OffsetX", 4, OFFSET_DEFAULT_VALUE[0], virtualCalibrationXmlField.xmlElement);
		binWriter.writeNewField("OffsetY", 4, OFFSET_DEFAULT_VALUE[1], virtualCalibrationXmlField.xmlElement);
		binWriter.writeNewField("OffsetZ", 4, OFFSET_DEFAULT_VALUE[2], virtualCalibrationXmlField.xmlElement);
		
		binWriter.writeNewField("ScaleX", 2, SCALE_DEFAULT_VALUE[0], virtualCalibrationXmlField.xmlElement);
		binWriter.writeNewField("ScaleY", 2, SCALE_DEFAULT_VALUE[1], virtualCalibrationXmlField.xmlElement);
		binWriter.writeNewField("ScaleZ", 2, SCALE_DEFAULT_VALUE[2], virtualCalibrationXmlField.xmlElement);
		
		binWriter.removeSizeCounter(dataLengthField);
	}
	
	@Override 
	public String getCalibrationFormatString(){
		return CALIBRATION_FORMAT_STRING; 
	}
	
	@Override
	public String getCalibrationDataString(){
		return CALIBRATION_DATA_STRING; 
	}
	
	@Override
	public void checkValidity(Validator validator, Sensor parentSensor) {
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
		// Any stored value other than 1, such as a file value of 2, reads as false; the setter
		// only ever stores 0 or 1.
		return _sensorInBase == 1;
	}

	@Override
	public void setSensorInBase(boolean sensorInBase) {
		_sensorInBase  = sensorInBase ? 1 : 0;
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
	public void setWhiteNoise(int whiteNoise) {
		_noise = whiteNoise;
	}
}
