/*
 * Holds an ambient light sensor calibration as a list of brightness/lux steps plus a scale factor
 * and a divider. It converts this data between the binary PDT with its XML mirror (read by the
 * BinReader constructor, written by writeToPdt) and calibration XML (read by
 * setDataFromCalibrationXML). Format 0 stores only the steps, and their count is implied by the
 * data length. Format 1 adds the scale factor, the divider and an explicit step count, and it is
 * read only when the DataStore's PDT format version is at least 2. The multiplier methods convert
 * between a real multiplier and the scale factor/divider pair.
 */
package galveRen;

import binTools.BinReader;
import binTools.BinWriter;
import binTools.Common;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import galveRen.exceptions.FeatureNotSupportedYetException;
import galveRen.validation.Validator;

/**
 * ALS (Ambient Light Sensor) calibration payload class. Inherits CalibrationPayload. 
 */
public class AlsCalibrationPayload extends CalibrationPayload
{
    public final static int CALIBRATION_TYPE = 1;
	public final static String CALIBRATION_FORMAT_STRING = "Intel Ambient Light Calibration";
	private static final String CALIBRATION_DATA_STRING = "Relevant data";
	public final static int LATEST_FORMAT = 1;
	public final static int MIN_NUMBER_OF_STEPS = 3;
	public final static int MAX_NUMBER_OF_STEPS = 15;
	private final static int LAST_ALS_FORMAT_FOR_PDT_FORMAT_VERSION1 = 0;
	private final static int MIN_PDT_FORMAT_VERSION_FOR_ALS_FORMAT1 = 2;
	public static final int SCALE_FACTOR_FIELD_SIZE = 2;
	/**
	 * 2^(8*2) - 1 = 65535, the largest value the two-byte scale factor field holds.
	 */
	public static final int SCALE_FACTOR_MAX_VALUE = (int)(Math.pow(2.0, 8.0 * SCALE_FACTOR_FIELD_SIZE) - 1);
	/**
	 * setMultiplier stores multipliers as a fraction over 255, which gives a resolution of 1/255.
	 */
	private static final int DIVIDER_FOR_MULTIPLIER_CALCULATION = 255;
	
	/**
	 * One calibration point: a brightness percentage and its lux reading, each written as a
	 * two-byte field. Two steps are equal when both values match.
	 */
	public static class Step
	{
		public int _brightnessPercent;
		public int _luxValue;
		
		public boolean equals(Object other)
		{
			if(other != null && other instanceof Step)
			{
				Step step = (Step)other;
				return _brightnessPercent == step._brightnessPercent && _luxValue == step._luxValue;
			}
			else
			{
				return false;
			}
		}
	}
	
	/**
	 * Taken from the DataStore's PDT format version when the payload is built, so a new payload
	 * starts in format 1 only when that version is at least 2.
	 */
	private int _formatID = getLatestFormatVersion();
	private int _version = 0;
	/**
	 * A scale factor of 1 over a divider of 1 gives a default multiplier of 1.0.
	 */
	private int _scaleFactor = 1;
	private int _divider = 1;
	private ArrayList<Step> _steps = new ArrayList<Step>();
    private ArrayList<Byte> _vendorDefinedData = new ArrayList<Byte>();
    
	public AlsCalibrationPayload() {}
	
	public AlsCalibrationPayload(AlsCalibrationPayload other)
	{
		super(other);
		copyContent(other);
	}
	
	/**
	 * Replaces the step list with the other payload's Step objects. The instances are shared, not
	 * duplicated, so editing a step through one payload also changes the other.
	 */
	public void copyContent(AlsCalibrationPayload other)
	{
		_formatID = other._formatID;
		_version = other._version;
		_scaleFactor = other._scaleFactor;
		_divider = other._divider;
		_steps.clear();
		for (Step step : other._steps) _steps.add(step);
	}
	
	/**
	 * The caller has already read the format ID and data length. This reads the one-byte version
	 * and then the body for that format, mirroring each field into the XML node.
	 */
	public AlsCalibrationPayload(int formatId, int dataLength, BinReader reader, Node node) throws Exception
	{	
		super(node);

		_formatID = formatId;

		Common.Field versionField = reader.readNewField("Version", 1, false, node);
        _version = versionField.value;
		
		// Read the rest of the PDT XML according the format ID
		if(_formatID == 0)
		{
			// Format 0 is accepted under every PDT format version.
			readFormatVersion0(dataLength, reader, node);
		}
		else if((DataStore.getInstance().getPdtFormatVersion() >= MIN_PDT_FORMAT_VERSION_FOR_ALS_FORMAT1) && (_formatID == 1))
		{
		    // Reached only for format 1 under PDT format version 2 or later. Format 1 under an
		    // older version fails the next test too and ends in the generic exception below.
		    readFormatVersion1(reader, node);
		}
		else if(_formatID > 1) 
		{
		    // Any format ID above 1 is reported as not yet supported, whatever the PDT format
		    // version.
		    throw new FeatureNotSupportedYetException(this);
		}
		else throw new Exception("The ALS calibration's format ID is not reconized for this version of the PDT format");
	}
	
	/**
	 * Compares the ALS calibration content only.
	 */
	@Override
	public boolean equals(Object other)
	{
		if(other != null && other instanceof AlsCalibrationPayload)
		{
			AlsCalibrationPayload otherPayload = (AlsCalibrationPayload)other;
			// Vendor data and the base-class fields are not compared. Step lists match when they
			// have the same length and pairwise equal steps in the same order.
			return _formatID == otherPayload._formatID &&
				   _version == otherPayload._version &&
				   _scaleFactor == otherPayload._scaleFactor &&
				   _divider == otherPayload._divider &&
				   (_steps == null && otherPayload._steps == null ||  _steps != null && _steps.equals(otherPayload._steps));
		}
		else
		{
			return false;
		}
	}
		
	private void readSteps(BinReader reader, Node node, int numOfSteps) throws Exception
	{
		// Steps are named Step1, Step2 and so on. Each holds BrightnessPercent then LuxValue as
		// two-byte fields and is appended to whatever _steps already holds.
		for(int stepNum = 1; stepNum <= numOfSteps; stepNum++)
		{
			Common.Field stepField = reader.readNewField("Step" + stepNum, node);
			Element stepNode = (Element)stepField.xmlElement;
			Step step = new Step();
			
			Common.Field field = reader.readNewField("BrightnessPercent", 2, false, stepNode);
			step._brightnessPercent = field.value;
			
			field = reader.readNewField("LuxValue", 2, false, stepNode);
			step._luxValue = field.value;
			
			_steps.add(step);
		}		
	}
	
	private void readFormatVersion0(int dataLength, BinReader reader, Node node) throws Exception
	{
		// DataLength also counts the one-byte format ID and one-byte version that precede the
		// steps, and each step takes four bytes. A data length of 14 gives (14 - 2) / 4 = 3 steps,
		// and the integer division drops any leftover bytes.
		int numSteps = (dataLength - 2) / 4;
		Common.Field calibrationObjField = reader.readNewField("AlsCalibrationV0", node);
		Element calibrationObjNode = (Element)calibrationObjField.xmlElement;
		readSteps(reader, calibrationObjNode, numSteps);
	}
	
	private void readFormatVersion1(BinReader reader, Node node) throws Exception
	{
		Common.Field calibrationObjField = reader.readNewField("AlsCalibrationV1", node);
		Element calibrationObjNode = (Element)calibrationObjField.xmlElement;
		
		// The field order must match appendFormatV1Content: ScaleFactor (2 bytes), Divider (1),
		// NumOfSteps (1), then the steps.
		Common.Field scaleFactorField = reader.readNewField("ScaleFactor", SCALE_FACTOR_FIELD_SIZE, false, calibrationObjNode);
		_scaleFactor = scaleFactorField.value;

		Common.Field dividerField = reader.readNewField("Divider", 1, false, calibrationObjNode);
		_divider = dividerField.value;
		
		Common.Field numOfStepsField = reader.readNewField("NumOfSteps", 1, false, calibrationObjNode);
		// The count comes from a single byte. MIN_NUMBER_OF_STEPS and MAX_NUMBER_OF_STEPS are not
		// applied here.
		int numSteps = numOfStepsField.value;
		
		readSteps(reader, calibrationObjNode, numSteps);
	}
		
	@Override
	public AlsCalibrationPayload clone() {
		return new AlsCalibrationPayload(this);
	}
	
	@Override
	public void writeToPdt(BinWriter writer, Element parentElement) throws Exception
	{
		super.writeToPdt(writer, parentElement);

		// Data Length
		Common.Field dataLengthField = writer.writeNewField("DataLength", 2, 0, parentElement);
		writer.addSizeCounter(dataLengthField);
		
		// Format ID
		writer.writeNewField("FormatId", 1, _formatID, parentElement);

		// Version
		writer.writeNewField("Version", 1, _version, parentElement);

		// the rest depends on the format ID
		switch(_formatID)
		{
		case 0: appendFormatV0Content(writer, parentElement); break;
		case 1: appendFormatV1Content(writer, parentElement); break;
		}
		
		writer.removeSizeCounter(dataLengthField);
	}

	private void appendFormatV0Content(BinWriter writer, Element parentElement) throws Exception
	{
		// No step count is written in format 0, because the reader derives it from DataLength.
		Common.Field calibrationObjField = writer.writeNewField("AlsCalibrationV0", parentElement);
		Element calibrationObjNode = calibrationObjField.xmlElement;
		int stepNum = 1;
		for(Step step : _steps)
		{
			Common.Field stepField = writer.writeNewField("Step" + stepNum, calibrationObjNode);
			Element stepNode = stepField.xmlElement;
			
			writer.writeNewField("BrightnessPercent", 2, step._brightnessPercent, stepNode);
			writer.writeNewField("LuxValue", 2, step._luxValue, stepNode);
			stepNum++;
		}		
	}

	private void appendFormatV1Content(BinWriter writer, Element parentElement) throws Exception {
		Common.Field calibrationObjField = writer.writeNewField("AlsCalibrationV1", parentElement);
		Element calibrationObjNode = calibrationObjField.xmlElement;

		// Scale factor
		writer.writeNewField("ScaleFactor", SCALE_FACTOR_FIELD_SIZE, _scaleFactor, calibrationObjNode);
		// Divider
		writer.writeNewField("Divider", 1, _divider, calibrationObjNode);
		// Number of steps
		writer.writeNewField("NumOfSteps", 1, _steps.size(), calibrationObjNode);
		
		// Steps are written in list order and numbered from 1, so their XML names always run Step1
		// to StepN.
		int stepNum = 1;
		for(Step step : _steps)
		{
			Common.Field stepField = writer.writeNewField("Step" + stepNum, calibrationObjNode);
			Element stepNode = stepField.xmlElement;
			
			writer.writeNewField("BrightnessPercent", 2, step._brightnessPercent, stepNode);
			writer.writeNewField("LuxValue", 2, step._luxValue, stepNode);
			stepNum++;
		}		
	}

    /**
     * Set ALS calibration data from a calibration XML.
     * 
     * @param sensorCalibrationData
     * @throws Exception
     */
    public void setDataFromCalibrationXML(Element sensorCalibrationData) throws Exception
	{
		// The NumOfSteps attribute must parse as an integer, but its value is not kept. The steps
		// actually loaded are the element children of Steps.
		Element stepsAdapter = (Element)DataStore.getChildNodeByName(sensorCalibrationData, "Steps");
		try { Integer.valueOf(stepsAdapter.getAttribute("NumOfSteps")).intValue(); }
		catch(NumberFormatException e) 
		{
		    System.err.println("Invalid value for the numOfSteps attribute");
		    throw e;
		}
		
		// The old steps are dropped only after the attribute check passes, so a bad attribute
		// leaves them in place.
		_steps.clear();
		NodeList steps = stepsAdapter.getChildNodes();
		for(int i = 0; i< steps.getLength(); i++)
		{
			Node stepNode = steps.item(i);
			if(stepNode.getNodeType() == Node.ELEMENT_NODE)
			{
				// -1 marks a value not yet found. A step missing Lux or Scale, or giving a
				// negative value, is rejected below. If Lux or Scale appears twice, the last one
				// wins.
				int lux = -1;
				int scale = -1;
				NodeList nodes = ((Element)stepNode).getChildNodes();
				for(int j = 0; j < nodes.getLength(); j++)
				{
					if(nodes.item(j).getNodeType() == Node.ELEMENT_NODE)
					{
						Element node = (Element)nodes.item(j);
						String nodeName = node.getNodeName();
						try
						{
							if(nodeName.equals("Lux"))
								lux = Integer.valueOf(node.getAttribute("value"));
							else if(nodeName.equals("Scale"))
								scale = Integer.valueOf(node.getAttribute("value"));
						}
						catch(NumberFormatException e)
						{
							System.err.println("Invalid values in the step");
							throw e;
						}
					}
				}
				// Throwing here leaves _steps holding only the steps parsed so far, because the
				// list was already cleared.
				if(lux < 0 || scale < 0)
				{
					System.err.println("Corrupted step");
					throw new Exception("Corrupted step"); 
				}
				else
				{
					Step step = new Step();
					// Scale maps to the brightness percent. A step with Lux value="120" and Scale
					// value="40" becomes brightness 40, lux 120.
					step._brightnessPercent = scale;
					step._luxValue = lux;
					_steps.add(step);
				}
			}
		}
		
		Element multiplier = (Element)DataStore.getChildNodeByName(sensorCalibrationData, "Multiplier");
		// When no Multiplier element is returned, the scale factor and divider keep their current
		// values.
		if (multiplier != null)
		{
		    try {
		        // The text becomes the scale factor as it stands. For example, <Multiplier
		        // Divider="255">510</Multiplier> gives 510 / 255 = 2.0 from getMultiplier.
		        _scaleFactor = Integer.valueOf(multiplier.getTextContent());
			} catch (NumberFormatException e) {
				throw new Exception("ALS calibration: Invalid multiplier value");
			}
			
			// The divider attribute is optional; a missing attribute reads as an empty string
			String dividerString = multiplier.getAttribute("Divider");
			// Without a Divider attribute the previous divider is kept, not reset to 1.
			if (dividerString != null && !dividerString.isEmpty()) {
				try {
					_divider = Integer.valueOf(dividerString);
				} catch (NumberFormatException e) {
					throw new Exception("ALS calibration: Invalid divider value");
				}
			}
		}

        Element vendor = null;
        // Any exception from this lookup is treated as an absent element and ends the method
        // normally. Everything parsed before it stays applied.
        try {
            vendor = (Element)DataStore.getChildNodeByName(sensorCalibrationData, "VendorData");
        } catch (Exception e) {
            // The optional element was missing.
            return;
        }
        
        try {
            // The vendor bytes are replaced only when VendorData is present. A parse failure is
            // logged and rethrown.
            if (vendor != null) {
                _vendorDefinedData = CalibrationParser.getBinaryData(vendor);
            }
        } catch (Exception e) {
            System.err.println("Corrupted vendor data");
            throw e;
        }
	}

    /**
     * Retrieves the latest supported format for the ALS calibration.
     */
    public static int getLatestFormatVersion()
	{
		int pdtFormatVersion = DataStore.getInstance().getPdtFormatVersion();
		// PDT format version 2 or later gives format 1, and anything older gives format 0.
		if(pdtFormatVersion >= MIN_PDT_FORMAT_VERSION_FOR_ALS_FORMAT1) return LATEST_FORMAT;
		else return LAST_ALS_FORMAT_FOR_PDT_FORMAT_VERSION1;
	}
	
	public String getCalibrationDataString() { return CALIBRATION_DATA_STRING; }

	/*
	 *   (non-Javadoc)
	 * @see galveRen.CalibrationPayload#getCalibrationFormatString()
	 */
	@Override
	public String getCalibrationFormatString() {
		return CALIBRATION_FORMAT_STRING;
	}

	public int getFormatID() { return _formatID; }
	public void setFormatID(int formatID) { _formatID = formatID; }

	public int getVersion() { return _version; }
	public void setVersion(int version) { _version = version; }

	public int getScaleFactor() { return _scaleFactor; }
	public void setScaleFactor(int scaleFactor) { _scaleFactor = scaleFactor; }
	public int getDivider() { return _divider; }
	public void setDivider(int divider) { _divider = divider; }
	/**
	 *  Calculate the multiplier by dividing the scale factor by the divider. If the divider is zero,
	 *  return the scale factor as the multiplier. 
	 * @return The calculated multiplier.
	 */
	public double getMultiplier()
	{
		// A scale factor of 510 over a divider of 255 gives 2.0. A zero divider returns the scale
		// factor itself instead of dividing by zero.
		return (_divider != 0) ? ((double)_scaleFactor / (double)_divider) : (double)_scaleFactor;
	}
	
	/**
	 * set a multiplier by updating the scale factor and the divider.
	 * @param multiplier - The value of the multiplier (multiplication factor).  
	 */
	public void setMultiplier(double multiplier)
	{
		// Example: 1.5 * 255 = 382.5, which rounds to 383 and is stored as 383/255. getMultiplier
		// reads that back as about 1.50196, so a round trip can differ slightly.
		double sc = multiplier * DIVIDER_FOR_MULTIPLIER_CALCULATION;
		int roundedSc = (int)Math.round(sc);
		
		// The scaled value passes 65535 once the multiplier is above about 257 (65535 / 255). A
		// multiplier of 300 gives 76500, so it is stored as 300/1 and any fraction is lost.
		if(roundedSc > SCALE_FACTOR_MAX_VALUE)
		{
			// The scaled value does not fit in the scale factor field; store the rounded
			// multiplier itself with a divider of 1.
			_scaleFactor = (int)Math.round(multiplier);
			_divider = 1;
			
		} else
		{
			_scaleFactor = roundedSc;
			_divider = DIVIDER_FOR_MULTIPLIER_CALCULATION;
		}	
	}
		
	/**
	 * Returns the live list, so changes made through it alter this payload.
	 */
	public ArrayList<Step> getSteps() { return _steps; }
	/**
	 * Keeps the given list itself, so the caller and this payload share it afterwards.
	 */
	public void setSteps(ArrayList<Step> steps) { _steps = steps; }
	
	/**
	 * ALS calibration needs no validation, so this does nothing.
	 * @param validator The validator. Not used.
	 * @param sensor The sensor. Not used.
	 */
	@Override
	public void checkValidity(Validator validator, Sensor sensor) 
	{
		// ALS calibration does not require checking the PDT, so do nothing.
	}

}
