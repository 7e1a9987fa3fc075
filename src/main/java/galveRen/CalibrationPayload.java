/*
 * Base for calibration payloads written into the PDT, and home of the lookup that decides which
 * calibration or configuration formats a sensor supports. writeToPdt emits the common header,
 * which subclasses extend with their own fields. getCalibrationType reads
 * calibration_definitions.xml once into a static Document. It then matches each definition's
 * attributes against a Luid, the optional format IDs and the DataStore's PDT format version, and
 * returns the distinct matches with a custom-calibration entry always appended last.
 */
package galveRen;

import binTools.BinWriter;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base class for the calibration payload information of a sensor in the PDT.
 *
 */
public abstract class CalibrationPayload implements Payload {
	public static final int INFO_ID = 2;
	public static final int FORMAT_ID_FIELD_SIZE = 1;
	/**
	 * Pairs a section kind, CALIBRATION_TYPE or CONFIGURATION_TYPE, with the format number taken
	 * from a definition's text.
	 */
	public static class PayloadFormatInfo {
		public int dataType;
		public int format;
		public PayloadFormatInfo(int dataType, int format) {
			this.dataType = dataType;
			this.format = format;
		}
	}
	/**
	 * Both one-byte fields allow values up to 255.
	 */
	public static final int FORMAT_ID_MAX_VALUE = (int)(Math.pow(2, 8)) - 1;
	public static final int VERSION_FIELD_SIZE = 1;
	public static final int VERSION_MAX_VALUE = (int)(Math.pow(2, 8)) - 1;
	public static final int CUSTOM_RANGE_MIN_FORMATID = 0x80;
	public static final int CALIBRATION_TYPE = 0;
	public static final int CONFIGURATION_TYPE = 1;
	/**
	 * Loaded on the first lookup and reused afterwards, so later changes to the definitions file
	 * are not seen.
	 */
	private static Document _calibrationDefFile = null;
	
	public CalibrationPayload() {}
	public CalibrationPayload(CalibrationPayload other) {}
	public CalibrationPayload(Node calibrationPayloadInfoXmlElement) {}
	@Override
	public abstract CalibrationPayload clone(); 
	public abstract String getCalibrationFormatString();
	public abstract String getCalibrationDataString();
	
	
	/**
	 * Writes the shared header, a one-byte InfoId of 2 and then a zero Reserved byte; subclasses
	 * call this before their own fields.
	 */
	@Override
	public void writeToPdt(BinWriter pdtWriter, Element infoXmlElement)
			throws Exception {
		pdtWriter.addComment("Calibration", infoXmlElement);	
		pdtWriter.writeNewField("InfoId", 1, INFO_ID, infoXmlElement);
		pdtWriter.writeNewField("Reserved", 1, 0, infoXmlElement);
	}	

	
	/**
	 * A negative formatId means no format filter: the list passed on is null, so every format ID
	 * matches.
	 */
	public static ArrayList<PayloadFormatInfo> getCalibrationType(Luid luid, int formatId, boolean ignoreMinPdtFormatVerForCalibDefXml) throws Exception {
		ArrayList<Integer> formatIds = null;
		if (formatId >= 0) {
			formatIds = new ArrayList<Integer>(); 
			formatIds.add(formatId);
		}
		return getCalibrationType(luid, formatIds, ignoreMinPdtFormatVerForCalibDefXml);
	}
	public static ArrayList<PayloadFormatInfo> getCalibrationType(Luid luid, ArrayList<Integer> formatIds, boolean ignoreMinPdtFormatVerForCalibDefXml) throws Exception {
		ArrayList<PayloadFormatInfo> types = new ArrayList<PayloadFormatInfo>();
		try {
			if (_calibrationDefFile == null) {
				// The path is relative to the working directory.
				_calibrationDefFile = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("calibration_definitions.xml"));
			}
			Element rootElement = _calibrationDefFile.getDocumentElement();
			if (!"ish".equals(rootElement.getNodeName())) {
				throw new Exception("Currupted calibration definitions XML file");
			}
			NodeList children = rootElement.getChildNodes();
	
			for (int i = 0; i < children.getLength(); ++i) {
				Node section = children.item(i);
				if (!(section instanceof Element)) {
					continue; // skip non-elements such as line breaks and tabs
				}
				int sectionType;
				String sectionTypeName = ((Element)section).getAttribute("type");
				if (sectionTypeName.equals("Calibrations")) {
					sectionType = CALIBRATION_TYPE;
				}
				else if (sectionTypeName.equals("Configurations")) {
					sectionType = CONFIGURATION_TYPE;
				}
				else {
					// Only Calibrations and Configurations sections are accepted; any other type
					// attribute aborts the whole lookup.
					throw new Exception("Unrecognized section type name: " + sectionTypeName);
				}
					
				NodeList definitions = section.getChildNodes();
				for (int j = 0; j < definitions.getLength(); ++j) {
					NamedNodeMap attributes;
					attributes = definitions.item(j).getAttributes();
					// Text nodes and other nodes without attributes between definitions are
					// skipped.
					if (attributes == null) {
						continue;
					}
					int curSensorType = Integer.valueOf(attributes.getNamedItem("sensorType").getTextContent());
					int curPhysical = Integer.valueOf(attributes.getNamedItem("physical").getTextContent());
					int curCalibrated = -1;
					int curMinPdtFormat;
					int formatId = Integer.valueOf(attributes.getNamedItem("formatid").getTextContent());
					
					// Without minPdtFormat, or when the caller asks to ignore it, the required
					// minimum is 0.
					if (!ignoreMinPdtFormatVerForCalibDefXml && attributes.getNamedItem("minPdtFormat") != null) {
						curMinPdtFormat = Integer.valueOf(attributes.getNamedItem("minPdtFormat").getTextContent());		
					}
					else {
						curMinPdtFormat = 0x0;
					}
					
					if (attributes.getNamedItem("calibratedFlag") != null) {
						curCalibrated = Integer.valueOf(attributes.getNamedItem("calibratedFlag").getTextContent());
					}
					
					// A definition matches when all of these hold: the PDT format version reaches
					// its minimum; the sensor type and physical flag equal the Luid's; its
					// calibratedFlag is absent or equals the Luid's calibrated state; and its
					// formatid is in the requested list, or no list was given.
					if (
						(DataStore.getInstance().getPdtFormatVersion() >= curMinPdtFormat) && 
				        (curSensorType == luid.getSensorTypeId()) &&
				        ((curPhysical == 1)==luid.getIsPhysical()) &&
				        ((curCalibrated == -1) || ((curCalibrated == 1) == luid.getIsCalibrated())) &&
				        ((formatIds == null) || (formatIds != null && formatIds.contains(formatId)))
			   		) {		
						if (attributes.getNamedItem("modelID") != null) {
							String modelID = attributes.getNamedItem("modelID").getTextContent();
							boolean negativeModelID = false;
							int mid = -1;
							if (modelID != null) {
								if (modelID.startsWith("~")) {
									mid = Integer.valueOf(modelID.substring(1));
									negativeModelID = true;
								}
								else {
									mid = Integer.valueOf(modelID);
								}
			
								// a plain model ID must match the sub type, a "~" model ID must not
								if (!negativeModelID == (luid.getSensorSubTypeId() != mid)) {
									continue;
								}
							}
						}
	
						// we reached here meaning all conditions are met and we have to add this calibration type
						int curFormat = Integer.valueOf(definitions.item(j).getTextContent());
						// but first we need to check if we didnt already add this type (no matter which sensor we checked before)
						boolean alreadyExists = false;
						// Matches are deduplicated by section kind and format across all
						// definitions.
						for (PayloadFormatInfo t : types) {
							if (t.dataType == sectionType && t.format == curFormat) {
								alreadyExists = true;
								break;
							}
						}
						if (!alreadyExists) {
							types.add(new PayloadFormatInfo(sectionType, curFormat));				
						}
					}
				}
			}
		}
		catch (Exception e) {
			// The original stack trace is printed and copied onto the new exception, whose message
			// names the sensor type, the physical flag and any format IDs.
			String exceptionMessage = "Error while trying to determaine the calibration type of a sensor. . Sensor Type = " + 
					luid.getSensorTypeId() + "  isPhysical=" + luid.getIsPhysical()
					+ (formatIds != null ? (" formatIds=" + formatIds) : "") + ".";
			e.printStackTrace();
			Exception e2 = new Exception(exceptionMessage);
			e2.setStackTrace(e.getStackTrace());
			throw e2;
		}
		// Appended unconditionally, so the list is never empty and its last entry is always the
		// custom calibration type.
		types.add(new PayloadFormatInfo(CALIBRATION_TYPE, CustomCalibrationPayload.CALIBRATION_TYPE));
		return types;
	}

}
