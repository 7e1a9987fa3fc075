/*
 * Holds the simple device orientation configuration payload, made of a format ID and a version
 * byte. The BinReader constructor reads it from a PDT, writeToPdt writes it back, and clone copies
 * it through the copy constructor.
 */
package galveRen;

import binTools.BinReader;
import binTools.BinWriter;
import binTools.Common;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import galveRen.exceptions.FeatureNotSupportedYetException;
import galveRen.validation.Validator;

public class SdoConfigurationPayload extends ConfigurationPayload {
	public static final int CONFIGURATION_TYPE = 0x67; //(103).
	public static final String CALIBRATION_FORMAT_STRING = "Simple Device Orientation Configuration";
	private static final int LATEST_FORMAT_ID = 0;
	
	private int _formatID = LATEST_FORMAT_ID;
	private int _version = 0;
	
	public SdoConfigurationPayload() {
		super();
	}

	public SdoConfigurationPayload(SdoConfigurationPayload other) {
		super(other);
		_formatID = other._formatID;
		_version = other._version;
	}

	/**
	 * Only format ID 0 is supported, and a larger ID throws before anything more is read. The
	 * format ID arrives as a parameter, so this constructor consumes only the 1-byte Version.
	 */
	public SdoConfigurationPayload(int formatId, BinReader reader, Node infoXmlNode) throws Exception {
		super(infoXmlNode);
		_formatID = formatId;
		if (_formatID > LATEST_FORMAT_ID) {
			throw new FeatureNotSupportedYetException(this);
		}
		Common.Field version = reader.readNewField("Version", 1, false, infoXmlNode);
		_version = version.value;
	}

	@Override
	public boolean equals(Object other) {
		// Equality looks at the format ID and version only; no superclass state is compared.
		if (other == null || !(other instanceof SdoConfigurationPayload)) {
			return false;
		}
		SdoConfigurationPayload otherSdo = (SdoConfigurationPayload)other;
		return this._formatID == otherSdo._formatID &&
				this._version == otherSdo._version;
	}

	@Override
	public SdoConfigurationPayload clone() {
		return new SdoConfigurationPayload(this);
	}

	@Override
	public void writeToPdt(BinWriter writer, Element infoXmlElement) throws Exception {
		// The superclass writes its part first. A 2-byte DataLength starting at 0 is then
		// registered as a size counter while the 1-byte FormatId and 1-byte Version are written.
		super.writeToPdt(writer, infoXmlElement);
		Common.Field dataSize = writer.writeNewField("DataLength", 2, 0, infoXmlElement);
		writer.addSizeCounter(dataSize);
		writer.writeNewField("FormatId", 1, _formatID, infoXmlElement);
		writer.writeNewField("Version", 1, _version, infoXmlElement);
		writer.removeSizeCounter(dataSize);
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
		return false;
	}

	@Override
	public boolean controlsGpioData() {
		return true;
	}

	@Override
	public void checkValidity(Validator validator, Sensor sensor) {
		// Nothing to validate.
	}
}
