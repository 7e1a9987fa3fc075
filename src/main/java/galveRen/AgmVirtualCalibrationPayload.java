/*
 * Abstract base for calibrated motion sensor calibration payloads. It declares the calibration
 * values that concrete subclasses must store and leaves construction and PDT writing to
 * CalibrationPayload. Its XML reader passes the white-noise value through an abstract setter, so
 * the storage stays in the subclass.
 */
package galveRen;

import binTools.BinWriter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base class of the calibrated motion sensor calibration payloads.
 */
public abstract class AgmVirtualCalibrationPayload extends CalibrationPayload
{
	public final static int MINIMAL_PDT_FORMAT_VERSION = 4;
	public static final String CALIBRATION_FORMAT_STRING = "Calibrated Motion Sensor Calibration";

	public AgmVirtualCalibrationPayload() {
		super();
	}

	/**
	 * Copy (clone) c'tor.
	 */
	public AgmVirtualCalibrationPayload(AgmVirtualCalibrationPayload o) {
		super(o);
	}

	/**
	 * XML (PDT) based c'tor.
	 */
	public AgmVirtualCalibrationPayload(Node calibrationNode) throws Exception {
		super(calibrationNode);
	};

	/* (non-Javadoc)
	 * @see galveRen.Payload#writeToPdt(binTools.BinWriter, org.w3c.dom.Element)
	 */
	@Override
	public void writeToPdt(BinWriter writer, Element parentElement)	throws Exception {
		super.writeToPdt(writer, parentElement);
	}

	/**
	 * Reads the text of the WhiteNoise child as a decimal integer. Non-numeric text makes
	 * Integer.valueOf throw NumberFormatException before the setter runs.
	 */
	public void setDataFromCalibrationXML(Element sensorCalibrationData)
			throws Exception {
		setWhiteNoise(Integer.valueOf(DataStore.getChildNodeByName(sensorCalibrationData, "WhiteNoise").getTextContent()));
	}

	@Override
	public abstract String getCalibrationFormatString();

	public abstract int getFormatID();

	public abstract void setFormatID(int formatID);

	public abstract int getVersion();

	public abstract void setVersion(int version);

	public abstract boolean getSensorInBase();

	public abstract void setSensorInBase(boolean sensorInBase);

	public abstract int getLidAngle();

	public abstract void setLidAngle(int lidAngle);

	public abstract void setWhiteNoise(int whiteNoise);
}
