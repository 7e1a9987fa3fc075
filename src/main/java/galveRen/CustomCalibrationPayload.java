/*
 * Holds vendor-defined calibration bytes together with a format ID and a version. It is filled
 * from a PDT binary stream, from a calibration XML element through
 * CalibrationParser.getBinaryData, or through setters. writeToPdt emits the calibration header, a
 * DataLength field, FormatId, Version and the raw bytes.
 */
package galveRen;

import binTools.BinReader;
import binTools.BinWriter;
import binTools.Common;

import java.util.ArrayList;

import org.w3c.dom.Element;

import galveRen.validation.Validator;

public class CustomCalibrationPayload extends CalibrationPayload {
	public static final int CALIBRATION_TYPE = 9999; // a non-existing calibration type, bigger than FORMAT_ID_MAX_VALUE
	public static final String CALIBRATION_FORMAT_STRING = "Vendor custom calibration data";
	private int _formatID;
	private int _version;
	public static final int BINARY_DATA_MAX_SIZE = 65000;
	ArrayList<Byte> _data = new ArrayList<Byte>();
	
	public CustomCalibrationPayload() {
	}
	public CustomCalibrationPayload(CustomCalibrationPayload other) {
		super(other);
		_formatID = other._formatID;
		_version = other._version;
		// The bytes are added one by one into this object's own list, so later changes to the
		// source list do not reach the copy.
		if (other._data != null)
		{
			for (Byte b : other._data) {
				_data.add(b);
			}
		} 
		else {
			_data = new ArrayList<Byte>();
		}
	}
	
	public CustomCalibrationPayload(int formatID, int dataLength, BinReader pdtFileReader, Element calibrationPayloadInfoXmlElement) throws Exception {
		super(calibrationPayloadInfoXmlElement);
		_formatID = formatID;
		_version = pdtFileReader.readNewField("Version", VERSION_FIELD_SIZE, false, calibrationPayloadInfoXmlElement).value;
		// DataLength also counts the FormatId and Version bytes, hence the 2 subtracted; a
		// DataLength of 12 reads 10 data bytes.
		byte[] binData = pdtFileReader.readBytes(dataLength - 2, "BinaryData", calibrationPayloadInfoXmlElement);
		for (int i = 0; i < binData.length; ++i) {
			_data.add(binData[i]);
		}
	}
	@Override
	public boolean equals(Object other) {
		if (other == null || !(other instanceof CustomCalibrationPayload)) {
			return false;
		}
		CustomCalibrationPayload otherCustomCalibration = (CustomCalibrationPayload)other;
		// Compares format ID, version and bytes only; nothing from the base class takes part.
		return _formatID == otherCustomCalibration._formatID &&
			   _version == otherCustomCalibration._version &&
			   (_data == null && otherCustomCalibration._data == null || (_data != null && _data.equals(otherCustomCalibration._data)));
	}
	@Override
	public CustomCalibrationPayload clone() {
		return new CustomCalibrationPayload(this);
	}
	
	@Override
	public void writeToPdt(BinWriter pdtWriter,	Element infoXmlElement) throws Exception {
		super.writeToPdt(pdtWriter, infoXmlElement);
		// DataLength is written as 0 and registered as a size counter before FormatId, Version and
		// the data, then released after them; these are the bytes the reading constructor expects
		// inside DataLength.
		Common.Field dataLength = pdtWriter.writeNewField("DataLength", 2, 0, infoXmlElement);
		pdtWriter.addSizeCounter(dataLength);
		pdtWriter.writeNewField("FormatId", FORMAT_ID_FIELD_SIZE, _formatID, infoXmlElement);
		pdtWriter.writeNewField("Version", VERSION_FIELD_SIZE, _version, infoXmlElement);
		if (_data != null) {
			pdtWriter.writerBinaryField("BinaryData", _data, infoXmlElement);
		}
		pdtWriter.removeSizeCounter(dataLength);
				
	}
	public void setDataFromCalibrationXML(Element calibrationDataXmlElement) throws Exception {
		_data = CalibrationParser.getBinaryData((Element)DataStore.getChildNodeByName(calibrationDataXmlElement, "OEMCustomData"));
	}
	
	/**
	 * Stores the given list itself, not a copy.
	 */
	public void setData(ArrayList<Byte> data) {
		_data = data;
	}
	@Override
	public String getCalibrationFormatString() {
		return CALIBRATION_FORMAT_STRING;
	}
	@Override
	public String getCalibrationDataString() {
		if (_data == null) {
			return "None";
		}
		else {
			String res = new String();
			for (Byte b : _data) {
				// Each byte becomes its binary digits with no padding or separator: 5 gives 101,
				// and -1 gives 32 ones because the byte is sign-extended to an int.
				res += Integer.toBinaryString(b);
			}
			return res;
		}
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
	public ArrayList<Byte> getVendorDefinedData() {
		return _data;
	}
	public void setVendorDefinedData(ArrayList<Byte> data) {
		_data = data;
	}
	@Override
	public void checkValidity(Validator validator, Sensor sensor) {
		
	}

}
