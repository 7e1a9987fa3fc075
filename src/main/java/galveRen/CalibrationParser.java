/*
 * Loads sensor calibration entries from an XML file and turns each one into a CalibrationPayload
 * subclass. parse reads the file and walks every ISS/Calibration/Sensor element, building a Luid
 * from its attributes and reading Version and FormatId from its CalibrationData child.
 * CalibrationPayload.getCalibrationType picks which payload class to build. The payload and its
 * Luid are appended to two lists that stay aligned by index for getLoadedPayloads and
 * getLuidsOfLoadedPayloads. getBinaryData is shared with CustomCalibrationPayload to turn a hex
 * text element into bytes of a declared length.
 */
package galveRen;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.eclipse.jface.bindings.keys.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CalibrationParser {
	private String _path = null;
	ArrayList<CalibrationPayload> _loadedPayloads = new ArrayList<CalibrationPayload>();
	ArrayList<Luid> _luidsOfLoadedPayloads = new ArrayList<Luid>();
	
	public CalibrationParser(String path) {
		_path = path;
	}
	
	/**
	 * Parses the element's text as one hexadecimal number and returns exactly DataLength bytes,
	 * big-endian. Shorter results are padded with leading zeros and longer ones keep only their
	 * last bytes; for text 01FF with DataLength 3 the result is 00 01 FF. A non-numeric DataLength
	 * or text is reported on standard error and the exception is rethrown.
	 */
	public static ArrayList<Byte> getBinaryData(Element oemCustomDataElement) throws Exception {
		ArrayList<Byte> res = new ArrayList<Byte>();
		int size = 0;
		try {
			size = Integer.valueOf(oemCustomDataElement.getAttribute("DataLength"));
		}
		catch(NumberFormatException e) {
			System.err.println("Invalid custom calibration datalength");
			throw e;
		}
		
		String hex_string = null;
		try {
			hex_string = oemCustomDataElement.getTextContent().trim();
			BigInteger bInt = new BigInteger(hex_string, 16);
			// BigInteger.toByteArray may add a leading zero sign byte: FF gives 00 FF, so with
			// DataLength 1 the truncation branch below keeps just FF.
			byte[] bytearray = (new BigInteger(bInt.toString(2), 2)).toByteArray();
			res.clear();
			if (bytearray.length < size) {
				int curSize = bytearray.length;
				for (int j = 0; j < size - curSize; ++j) {
					res.add((byte)0);
				}
				for (int j = 0; j < bytearray.length; ++j)
					res.add(bytearray[j]);
			}
			else { // bytearray.length >= size
				int curSize = bytearray.length;
				for (int j = 0; j < size; ++j) {
					res.add(bytearray[curSize - size + j]);
				}
			}
		}
		catch(Exception e) {
			System.err.println("Invalid custom calibration data");
			throw e;
		}
		return res;
		
		
	}
	
	
	/**
	 * A file that cannot be read or parsed prints its stack trace and throws with nothing added,
	 * as does a document without ISS/Calibration. A number error in a Sensor is
	 * rethrown, leaving the entries from earlier sensors in the lists.
	 */
	public void parse() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = null;
		Document doc = null;
		try {
			// do not resolve external entities of the loaded file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			builder = factory.newDocumentBuilder();
			doc = builder.parse(new File(_path));
		}
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
		
		XPathFactory xFactory = XPathFactory.newInstance();
		XPath xPath = xFactory.newXPath();
		Node calRoot = (Node) xPath.compile("//ISS/Calibration").evaluate(doc, XPathConstants.NODE);
		if (calRoot == null) {
			throw new ParseException("Bad XML file.");
		}
		
		NodeList sensorElem = (NodeList) xPath.compile("//ISS/Calibration/Sensor").evaluate(doc, XPathConstants.NODESET);
		for (int i = 0; i < sensorElem.getLength(); ++i) {
			Element curElem = (Element) sensorElem.item(i);
			Luid luid = null;
			int sensorTypeId, subTypeId, vendorId, instanceId, flags;
			int version, formatId;
			try {
				sensorTypeId = Integer.valueOf(curElem.getAttribute("SensorTypeId"));
				subTypeId = Integer.valueOf(curElem.getAttribute("SubTypeId"));
				vendorId = Integer.valueOf(curElem.getAttribute("VendorId"));
				instanceId = Integer.valueOf(curElem.getAttribute("InstanceId"));
				flags = Integer.valueOf(curElem.getAttribute("Flags"));
				
				luid = new Luid(sensorTypeId, subTypeId, vendorId, instanceId, flags);

			}
			catch(NumberFormatException e) {
				System.err.println("Invalid value in one of the LUID attributes");
				throw e;
			}

			Element calDataElem = (Element)DataStore.getChildNodeByName(curElem, "CalibrationData");
			
			try {
				version = Integer.valueOf(calDataElem.getAttribute("Version"));
				formatId = Integer.valueOf(calDataElem.getAttribute("FormatId"));
			}
			catch(NumberFormatException e) {
				System.err.println("Invalid value in one of the calibration data attributes");
				throw e;
			}
			
			// Only the first matching format is used. When no definition matches,
			// getCalibrationType's list starts with its 9999 entry, so the default branch builds a
			// CustomCalibrationPayload.
			switch (CalibrationPayload.getCalibrationType(luid, formatId, false).get(0).format) {
			case GeneralCalibrationPayload.CALIBRATION_TYPE: {
				GeneralCalibrationPayload cp = new GeneralCalibrationPayload();
				cp.setFormatID(formatId);
				cp.setVersion(version);
				cp.setDataFromCalibrationXML(calDataElem);
				_loadedPayloads.add(cp);
				break;
				}
			case AlsCalibrationPayload.CALIBRATION_TYPE: {
				AlsCalibrationPayload cp = new AlsCalibrationPayload();
				cp.setFormatID(formatId);
				cp.setVersion(version);
				cp.setDataFromCalibrationXML(calDataElem);
				_loadedPayloads.add(cp);
				break;
				}
			case VirtualAcclCalibrationPayload.CALIBRATION_TYPE: {
				VirtualAcclCalibrationPayload cp = new VirtualAcclCalibrationPayload();
				cp.setFormatID(formatId);
				cp.setVersion(version);
				cp.setDataFromCalibrationXML(calDataElem);
				_loadedPayloads.add(cp);
				break;
				}
			case VirtualGyroCalibrationPayload.CALIBRATION_TYPE: {
				VirtualGyroCalibrationPayload cp = new VirtualGyroCalibrationPayload();
				cp.setFormatID(formatId);
				cp.setVersion(version);
				cp.setDataFromCalibrationXML(calDataElem);
				_loadedPayloads.add(cp);
				break;
				}
			case VirtualMagCalibrationPayload.CALIBRATION_TYPE: {
				VirtualMagCalibrationPayload cp = new VirtualMagCalibrationPayload();
				cp.setFormatID(formatId);
				cp.setVersion(version);
				cp.setDataFromCalibrationXML(calDataElem);
				_loadedPayloads.add(cp);
				break;
				}
			default: {
				CustomCalibrationPayload cp = new CustomCalibrationPayload();
				cp.setFormatID(formatId);
				cp.setVersion(version);
				cp.setDataFromCalibrationXML(calDataElem);
				_loadedPayloads.add(cp);
				break;
				}
			}
			
			// Added after the payload so both lists grow together, and index i of one belongs to
			// index i of the other.
			_luidsOfLoadedPayloads.add(luid); // success
			
		}
		
		return;
	}
	
	/**
	 * Returns the parser's own list, so changes made by the caller are seen here.
	 */
	public ArrayList<CalibrationPayload> getLoadedPayloads() {
		return _loadedPayloads;
	}
	
	public ArrayList<Luid> getLuidsOfLoadedPayloads() {
		return _luidsOfLoadedPayloads;
	}
	
	/**
	 * Parses a fixed file path and prints any exception.
	 */
	public static void main(String[] args) {
		CalibrationParser c = new CalibrationParser("C:\\Users\\user\\Desktop\\New folder\\Calibration.xml");
		try {
			c.parse();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
