/*
 * Holds an embedded-control configuration payload made of a format ID and a one-byte version. The
 * reading constructor rejects any format newer than the latest one it supports before reading the
 * version, and writeToPdt writes a length field followed by the format ID and the version. The
 * payload reports that it controls bus data but not GPIO data, and it has no data string of its
 * own.
 */
package galveRen;

import binTools.BinReader;
import binTools.BinWriter;
import binTools.Common;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import galveRen.exceptions.FeatureNotSupportedYetException;
import galveRen.validation.Validator;

public class EcConfigurationPayload extends ConfigurationPayload {

	public final static int CONFIGURATION_TYPE = 101;
	public final static String CALIBRATION_FORMAT_STRING = "Embedded Control Configuration";
	private final static int LATEST_FORMAT_ID = 0;

	private int _formatID = LATEST_FORMAT_ID;
	private int _version;

	public EcConfigurationPayload(){
		super();
	}
	
	public EcConfigurationPayload(EcConfigurationPayload other){
		super(other);
		_formatID = other._formatID;
		_version = other._version;
	}

	public EcConfigurationPayload(int p_formatVersion, BinReader p_binReader, Node p_father) throws Exception{
		super(p_father);
		_formatID = p_formatVersion;
		// Only format 0 is accepted; a higher value throws before any byte is read.
		if(_formatID > LATEST_FORMAT_ID){
			throw new FeatureNotSupportedYetException(this);
		}
		// Reads a single one-byte field and keeps its value.
		_version = p_binReader.readNewField("Version",1,false,p_father).value;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj == null || !(obj instanceof EcConfigurationPayload)){
			return false;
		}
		EcConfigurationPayload other = (EcConfigurationPayload)obj;
		// Two payloads are equal when their format ID and version both match.
		return _formatID == other._formatID && _version == other._version;
	}

	@Override
	public EcConfigurationPayload clone(){
		return new EcConfigurationPayload(this);
	}
	
	@Override
	public void writeToPdt(BinWriter p_binWriter, Element p_child) throws Exception {
		super.writeToPdt(p_binWriter, p_child);
		// The 2-byte length is written as 0 at first. The fields written between addSizeCounter
		// and removeSizeCounter, here FormatId and Version, are the ones counted for sizeField, so
		// any new field belongs inside that bracket.
		Common.Field sizeField = p_binWriter.writeNewField("DataLength", 2, 0 ,p_child);
		p_binWriter.addSizeCounter(sizeField);
		p_binWriter.writeNewField("FormatId", 1, _formatID,p_child);
		p_binWriter.writeNewField("Version", 1, _version,p_child);
		p_binWriter.removeSizeCounter(sizeField);
	}
	
	@Override
	public String getConfigurationFormatString() {
		return CALIBRATION_FORMAT_STRING;
	}
	
	@Override
	public String getConfigurationDataString() {
		return "";
	}

	@Override
	public boolean controlsBusData() {
		// Reports that this payload controls bus data but not GPIO data.
		return true;
	}

	@Override
	public boolean controlsGpioData() {
		return false;
	}

	/*****************************************
	 * Validations
	 *****************************************/

	@Override
	public void checkValidity(Validator p_scheme, Sensor p_sensor) {
	}
}
