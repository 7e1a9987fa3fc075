/*
 * Holds one sensor's general calibration record (three offsets, a 3×3 fixed-point matrix with its
 * scale factor, a packed axis-mapping word and vendor bytes) and moves it between the binary PDT
 * stream, an XML calibration document and the editor. The reading constructor consumes fields in
 * the same order and sizes that writeToPdt emits them, and both mirror each field into an XML
 * element tree. The packed _axisMapping and the per-cell _axisMappingTable are two views of the
 * same data, kept in step by the setAxisMapping overloads and the reading constructor.
 * checkValidity turns the matrix and mapping into Jama matrices and reports determinant failures
 * to the Validator, each with a fixer that opens the editor on this payload.
 */
package galveRen;

import Jama.Matrix;

import binTools.BinReader;
import binTools.BinWriter;
import binTools.Common;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import galveRen.exceptions.FeatureNotSupportedYetException;
import galveRen.gui.calibration.GeneralCalibrationEditor;
import galveRen.validation.Fixer;
import galveRen.validation.Validator;

public class GeneralCalibrationPayload extends CalibrationPayload {
	
	public static final int CALIBRATION_TYPE = 0x00;
	public static final int LATEST_FORMAT_ID = 0;
	public static final String CALIBRATION_FORMAT_STRING = "Intel 3D Motion Sensor Calibration";
	private static final String CALIBRATION_DATA_STRING = "Relevant data";
	public static final int MATRIX_CELL_ABS_MAX_VALUE = 10;
	private static final double SCALE_FACTOR_SIZE = 2.0; //bytes
	/**
	 * Signed 2-byte limit shared by the scale factor and the matrix cells: 2^(2*8-1) - 1 = 32767.
	 */
	private static final double SCALE_FACTOR_MAX_VALUE = Math.pow(2, SCALE_FACTOR_SIZE*8.0-1) - 1;
	
	private int _version = 0;
	private int _formatID = 0;
	/**
	 * Holds OffsetX, OffsetY and OffsetZ, each stored as a 4-byte field.
	 */
	private HashMap<String, Integer> _offset = new HashMap<String, Integer>();
	/**
	 * Fixed-point cells Mat11..Mat33, each a 2-byte field; the real value is the cell divided by
	 * _scaleFactor, e.g. 16383 with a scale of 32766 gives 0.5.
	 */
	private HashMap<String, Integer> _matrix = new HashMap<String, Integer>();
	private int _scaleFactor;
	/**
	 * Nine 2-bit cells packed into one word, XX in bits 0-1 up to ZZ in bits 16-17; a cell is 01
	 * for 1, 11 for -1 and 00 for 0.
	 */
	private int _axisMapping;
	/**
	 * Per-cell view of _axisMapping keyed XX..ZZ with values -1, 0 or 1; only _axisMapping is
	 * stored in binary, so the two must agree.
	 */
	private HashMap<String, Integer> _axisMappingTable = new HashMap<String, Integer>();
	private ArrayList<Byte> _vendorDefinedData = new ArrayList<Byte>();

	//Constructors
	public GeneralCalibrationPayload() {
		super();
	}

	/**
	 * Copies each map and the list entry by entry, so the copy's collections are new objects and
	 * edits on one payload don't reach the other; clone relies on this.
	 */
	public GeneralCalibrationPayload(GeneralCalibrationPayload payload) {
		super(payload);
		_formatID = payload._formatID;
		_version = payload._version;
		for (String key : payload._offset.keySet()) {
			_offset.put(key, payload._offset.get(key));
		}
		for (String key : payload._matrix.keySet()) {
			_matrix.put(key, payload._matrix.get(key));
		}
		_scaleFactor = payload._scaleFactor;
		_axisMapping = payload._axisMapping;
		for (String key : payload._axisMappingTable.keySet()) {
			_axisMappingTable.put(key, payload._axisMappingTable.get(key));
		}
		for (Byte b : payload._vendorDefinedData) {
			_vendorDefinedData.add(b);
		}
	}
	
	/**
	 * Parses one record from the binary reader while building an XML mirror under parentNode.
	 * formatId arrives already read by the caller; every later field must be consumed in exactly
	 * the order and byte size writeToPdt writes it, or all following fields are misaligned.
	 */
	public GeneralCalibrationPayload(int formatId, BinReader reader, Node parentNode) throws Exception {
		super(parentNode);
		_formatID = formatId;
		// Rejects newer formats before anything is read from the reader.
		if (_formatID > LATEST_FORMAT_ID) {
			throw new FeatureNotSupportedYetException(this);
		}
		
		_version = reader.readNewField("Version", 1, false, parentNode).value;
		
		// The name-only call yields an element that serves as parent for the nested fields below
		// it.
		Element scaling = reader.readNewField("Scaling", parentNode).xmlElement;
		
		Element offset = reader.readNewField("Offset", scaling).xmlElement;
		_offset.put("OffsetX", reader.readNewField("OffsetX", 4, true, offset).value);
		_offset.put("OffsetY", reader.readNewField("OffsetY", 4, true, offset).value);
		_offset.put("OffsetZ", reader.readNewField("OffsetZ", 4, true, offset).value);
		
		Element matrix = reader.readNewField("Matrix", scaling).xmlElement;
		_matrix.put("Mat11", reader.readNewField("Mat11", 2, true, matrix).value);
		_matrix.put("Mat12", reader.readNewField("Mat12", 2, true, matrix).value);
		_matrix.put("Mat13", reader.readNewField("Mat13", 2, true, matrix).value);
		_matrix.put("Mat21", reader.readNewField("Mat21", 2, true, matrix).value);
		_matrix.put("Mat22", reader.readNewField("Mat22", 2, true, matrix).value);
		_matrix.put("Mat23", reader.readNewField("Mat23", 2, true, matrix).value);
		_matrix.put("Mat31", reader.readNewField("Mat31", 2, true, matrix).value);
		_matrix.put("Mat32", reader.readNewField("Mat32", 2, true, matrix).value);
		_matrix.put("Mat33", reader.readNewField("Mat33", 2, true, matrix).value);
		// The scale factor is taken from the stored value, not derived the way setFractionalMatrix
		// derives it.
		this.setScaleFactor(reader.readNewField("ScaleFactor", 2, true, matrix).value);
		
		// The inner call creates the AxisMapping group and the outer one reads the 4-byte packed
		// word into it; the nine table cells are then unpacked from that word rather than read.
		_axisMapping = reader.readNewField("AxisMapping", 4, true, reader.readNewField("AxisMapping", scaling).xmlElement).value;
		_axisMappingTable.put("XX", this.getAxisMappingValue(0));
		_axisMappingTable.put("XY", this.getAxisMappingValue(1));
		_axisMappingTable.put("XZ", this.getAxisMappingValue(2));
		_axisMappingTable.put("YX", this.getAxisMappingValue(3));
		_axisMappingTable.put("YY", this.getAxisMappingValue(4));
		_axisMappingTable.put("YZ", this.getAxisMappingValue(5));
		_axisMappingTable.put("ZX", this.getAxisMappingValue(6));
		_axisMappingTable.put("ZY", this.getAxisMappingValue(7));
		_axisMappingTable.put("ZZ", this.getAxisMappingValue(8));
		
		// The 2-byte VendorDefinedSize is read first and gives the count of vendor bytes that
		// follow; a size of 0 leaves the list empty.
		byte[] data = reader.readBytes(reader.readNewField("VendorDefinedSize", 2, false, scaling).value, "VendorDefinedData", scaling);
		for (byte b : data) {
			_vendorDefinedData.add(b);
		}
	}
	
	@Override
	public boolean equals(Object other) {
		// Every stored field takes part, including both the packed word and its table; the null
		// branches cover maps or lists set to null through the setters.
		if (other == null || !(other instanceof GeneralCalibrationPayload)) {
			return false;
		}
		
		GeneralCalibrationPayload o = (GeneralCalibrationPayload)other;
		
		if (!(_formatID  == o._formatID &&
			  _version   == o._version &&
			  (_offset == null && o._offset == null || _offset != null && _offset.equals(o._offset)) &&
			  (_matrix == null && o._matrix == null || _matrix != null && _matrix.equals(o._matrix)) &&
			  _scaleFactor  == o._scaleFactor &&
			  _axisMapping == o._axisMapping &&
			  (_axisMappingTable == null && o._axisMappingTable == null || _axisMappingTable != null && _axisMappingTable.equals(o._axisMappingTable)) &&
			  (_vendorDefinedData == null && o._vendorDefinedData == null || _vendorDefinedData != null && _vendorDefinedData.equals(o._vendorDefinedData)))) {
			return false;
		}
		return true;
	}
	
	//Functionality
	@Override
	public GeneralCalibrationPayload clone() {
		return new GeneralCalibrationPayload(this);
	}
	
	@Override
	public void writeToPdt(BinWriter writer, Element parentNode) throws Exception {
		super.writeToPdt(writer, parentNode);
		Common.Field dataLengthField = writer.writeNewField("DataLength", 2, 0, parentNode); //Initialized to 0
		writer.addSizeCounter(dataLengthField);	//Set up this field as a size counter, automatically updated by the writer
		writer.writeNewField("FormatId", 1, _formatID, parentNode);
		writer.writeNewField("Version", 1, _version, parentNode);
		Element scaling = writer.writeNewField("Scaling", parentNode).xmlElement;
			Element offset = writer.writeNewField("Offset", scaling).xmlElement;
				writer.writeNewField("OffsetX", 4, _offset.get("OffsetX"), offset);
				writer.writeNewField("OffsetY", 4, _offset.get("OffsetY"), offset);
				writer.writeNewField("OffsetZ", 4, _offset.get("OffsetZ"), offset);
			Element matrix = writer.writeNewField("Matrix", scaling).xmlElement;
				writer.writeNewField("Mat11", 2, _matrix.get("Mat11"), matrix);
				writer.writeNewField("Mat12", 2, _matrix.get("Mat12"), matrix);
				writer.writeNewField("Mat13", 2, _matrix.get("Mat13"), matrix);
				writer.writeNewField("Mat21", 2, _matrix.get("Mat21"), matrix);
				writer.writeNewField("Mat22", 2, _matrix.get("Mat22"), matrix);
				writer.writeNewField("Mat23", 2, _matrix.get("Mat23"), matrix);
				writer.writeNewField("Mat31", 2, _matrix.get("Mat31"), matrix);
				writer.writeNewField("Mat32", 2, _matrix.get("Mat32"), matrix);
				writer.writeNewField("Mat33", 2, _matrix.get("Mat33"), matrix);
				writer.writeNewField("ScaleFactor", 2, _scaleFactor, matrix);
			Element axisMapping = writer.writeNewField("AxisMapping", scaling).xmlElement;
				writer.writeNewField("AxisMapping", 4, _axisMapping, axisMapping);
				// The nine cells are added only as comments under AxisMapping; on reading they are
				// recomputed from the packed word.
				writer.addComment("XX=" + _axisMappingTable.get("XX"), axisMapping);
				writer.addComment("XY=" + _axisMappingTable.get("XY"), axisMapping);
				writer.addComment("XZ=" + _axisMappingTable.get("XZ"), axisMapping);
				writer.addComment("YX=" + _axisMappingTable.get("YX"), axisMapping);
				writer.addComment("YY=" + _axisMappingTable.get("YY"), axisMapping);
				writer.addComment("YZ=" + _axisMappingTable.get("YZ"), axisMapping);
				writer.addComment("ZX=" + _axisMappingTable.get("ZX"), axisMapping);
				writer.addComment("ZY=" + _axisMappingTable.get("ZY"), axisMapping);
				writer.addComment("ZZ=" + _axisMappingTable.get("ZZ"), axisMapping);
		
		// The size comes from the list itself, so it always matches the number of bytes written
		// next.
		writer.writeNewField("VendorDefinedSize", 2, _vendorDefinedData.size(), parentNode);
		writer.writerBinaryField("VendorDefinedData", _vendorDefinedData, parentNode);
		// The counter is removed only after the vendor bytes, so DataLength covers them too.
		writer.removeSizeCounter(dataLengthField);
	}
	
	/**
	 * Loads axis mapping, matrix with scale factor, offsets and optionally vendor data from an XML
	 * calibration document, in that order. Each section overwrites fields as it goes, so a failure
	 * in a later section leaves the earlier sections already updated. Parse errors are logged and
	 * rethrown.
	 */
	public void setDataFromCalibrationXML(Element parentNode) throws Exception {		
		//Get the axis mapping table
		Element XMLAxisMap = (Element)DataStore.getChildNodeByName(parentNode, "AxisMapping");
		HashMap<String, Integer> XMLAxisMapTable = new HashMap<String, Integer>();
		try {
			XMLAxisMapTable.put("XX", Integer.valueOf(DataStore.getChildNodeByName(XMLAxisMap, "XX").getTextContent()));
			XMLAxisMapTable.put("XY", Integer.valueOf(DataStore.getChildNodeByName(XMLAxisMap, "XY").getTextContent()));
			XMLAxisMapTable.put("XZ", Integer.valueOf(DataStore.getChildNodeByName(XMLAxisMap, "XZ").getTextContent()));
			XMLAxisMapTable.put("YX", Integer.valueOf(DataStore.getChildNodeByName(XMLAxisMap, "YX").getTextContent()));
			XMLAxisMapTable.put("YY", Integer.valueOf(DataStore.getChildNodeByName(XMLAxisMap, "YY").getTextContent()));
			XMLAxisMapTable.put("YZ", Integer.valueOf(DataStore.getChildNodeByName(XMLAxisMap, "YZ").getTextContent()));
			XMLAxisMapTable.put("ZX", Integer.valueOf(DataStore.getChildNodeByName(XMLAxisMap, "ZX").getTextContent()));
			XMLAxisMapTable.put("ZY", Integer.valueOf(DataStore.getChildNodeByName(XMLAxisMap, "ZY").getTextContent()));
			XMLAxisMapTable.put("ZZ", Integer.valueOf(DataStore.getChildNodeByName(XMLAxisMap, "ZZ").getTextContent()));
		} catch (NumberFormatException e) {
			System.err.println("Corrupted axis mapping information");
			throw e;
		}
		// Packs the parsed table into _axisMapping; a cell outside -1..1 throws here, before any
		// matrix cell changes.
		this.setAxisMapping(XMLAxisMapTable);
		
		//Get the matrix and scale factor
		Node XMLMatrix = DataStore.getChildNodeByName(parentNode, "Matrix");
				
		try {
				_matrix.put("Mat11", Integer.valueOf(DataStore.getChildNodeByName(XMLMatrix, "Mat11").getTextContent()));
				_matrix.put("Mat12", Integer.valueOf(DataStore.getChildNodeByName(XMLMatrix, "Mat12").getTextContent()));
				_matrix.put("Mat13", Integer.valueOf(DataStore.getChildNodeByName(XMLMatrix, "Mat13").getTextContent()));
				_matrix.put("Mat21", Integer.valueOf(DataStore.getChildNodeByName(XMLMatrix, "Mat21").getTextContent()));
				_matrix.put("Mat22", Integer.valueOf(DataStore.getChildNodeByName(XMLMatrix, "Mat22").getTextContent()));
				_matrix.put("Mat23", Integer.valueOf(DataStore.getChildNodeByName(XMLMatrix, "Mat23").getTextContent()));
				_matrix.put("Mat31", Integer.valueOf(DataStore.getChildNodeByName(XMLMatrix, "Mat31").getTextContent()));
				_matrix.put("Mat32", Integer.valueOf(DataStore.getChildNodeByName(XMLMatrix, "Mat32").getTextContent()));
				_matrix.put("Mat33", Integer.valueOf(DataStore.getChildNodeByName(XMLMatrix, "Mat33").getTextContent()));
				// The scale factor is taken as given; the matrix cells are not rescaled against
				// it.
				this.setScaleFactor(Integer.valueOf(DataStore.getChildNodeByName(XMLMatrix, "ScaleFactor").getTextContent()));
		} catch (NumberFormatException e) {
			System.err.println("Corrupted matrix information");
			throw e;
		}
		
		//Get the offsets
		Node XMLOffset = DataStore.getChildNodeByName(parentNode, "Offset");
		try {
			_offset.put("OffsetX", Integer.valueOf(DataStore.getChildNodeByName(XMLOffset, "OffsetX").getTextContent()));
			_offset.put("OffsetY", Integer.valueOf(DataStore.getChildNodeByName(XMLOffset, "OffsetY").getTextContent()));
			_offset.put("OffsetZ", Integer.valueOf(DataStore.getChildNodeByName(XMLOffset, "OffsetZ").getTextContent()));
		} catch (NumberFormatException e) {
			System.err.println("Corrupted offset information");
			throw e;
		}
		
		// getElementsByTagName searches all descendants; with no VendorData element present the
		// current vendor bytes are kept.
		if (parentNode.getElementsByTagName("VendorData").getLength() > 0) {
			try {
				Element XMLVendorDefinedData = (Element)DataStore.getChildNodeByName(parentNode, "VendorData");
				if (XMLVendorDefinedData != null) {
					ArrayList<Byte> vendorDefinedData = CalibrationParser.getBinaryData(XMLVendorDefinedData);
					// Cleared only after getBinaryData has returned, so a failure there leaves the
					// old bytes in place.
					_vendorDefinedData.clear();
					for (Byte b : vendorDefinedData) {
						_vendorDefinedData.add(b);
					}
				}
			} catch (Exception e) {
				System.err.println("Corrupted vendor data");
				throw e;
			}
		}
	}
	
	//A valid axis mapping has a determinant of exactly 1 or -1 and one 1 or -1 in each row
	public static boolean isValidAxisMapping(Matrix A) {
		// The exact comparison works on the double result: identity gives 1, swapping two axes
		// gives -1, and a mapping with an all-zero row gives 0 and fails.
		double det = A.det();
		if (Math.abs(det) != 1) {
			return false;
		}
		// Each row holds one 1 or -1 and 0 elsewhere; with the determinant above, the nonzero
		// elements also lie in different columns.
		for (double[] row : A.getArray()) {
			int nonZero = 0;
			for (double element : row) {
				if (element != 0 && Math.abs(element) != 1) {
					return false;
				}
				nonZero += (element != 0) ? 1 : 0;
			}
			if (nonZero != 1) {
				return false;
			}
		}
		return true;
	}
	
	public static boolean isValidScalingMatrix(Matrix m) {
		// The determinant must exceed 0.1, so mirrored matrices with a negative determinant fail
		// along with near-singular ones; identity (1) passes, while diag(0.4, 0.5, 0.5) gives
		// exactly 0.1 and fails.
		double det = m.det();
		if (det <= 0.1) {
			return false;
		}
		return true;
	}
	
	public HashMap<String, Double> getFractionalMatrix() {
		HashMap<String, Double> fractionMatrix = new HashMap<String, Double>();
		// A zero scale factor is treated as 1 so the division can't yield infinity or NaN; the
		// cells then come back unscaled.
		double scaleFactor = (_scaleFactor != 0) ? _scaleFactor : 1.0;
		
		for (String key : _matrix.keySet()) {
			fractionMatrix.put(key, 1.0*(_matrix.get(key))/scaleFactor);
		}
		return fractionMatrix;
	}
	
	public void setFractionalMatrix(HashMap<String, Double> fractionalMatrix) {
		// Finds the largest absolute cell value; an empty map leaves it at -Double.MAX_VALUE,
		// which the clamp below turns into 1.
		double maxVal = -1 * Double.MAX_VALUE;
		for (String key : fractionalMatrix.keySet()) {
			double currentAbs = Math.abs(fractionalMatrix.get(key));
			if (currentAbs > maxVal) {
				maxVal = currentAbs;
			}
		}
		// Clamping to 1 gives every matrix whose cells all lie within ±1 the same scale as one
		// whose largest cell is exactly 1.
		maxVal = Math.max(1.0, maxVal);
		//Largest scale factor that keeps every scaled cell within the stored field's range
		this._scaleFactor = (int)(Math.floor((SCALE_FACTOR_MAX_VALUE - maxVal/2.0)/maxVal));
		// Example: maxVal 2.5 gives floor((32767 - 1.25) / 2.5) = 13106, and 2.5 × 13106 = 32765
		// stays in range; maxVal 1 gives 32766. The maxVal/2 margin leaves room for the rounding
		// below.
		for (String key : fractionalMatrix.keySet()) {
			this._matrix.put(key, (int)Math.round(fractionalMatrix.get(key)*this._scaleFactor));
		}
	}

	/**
	 * Returns cell axisNum (0 = XX through 8 = ZZ) as -1, 0 or 1.
	 */
	private int getAxisMappingValue(int axisNum) {
		//Two bits per cell, masked out of the axis map
		int val = (_axisMapping & (3 << (2 * axisNum))) >> (2 * axisNum);
		
		//3 encodes -1, 2 maps to 0
		if (val > 1) {
			// Java's % keeps the sign of the dividend: -3 % 2 = -1 and -2 % 2 = 0.
			return -1 * val % 2;
		}
		return val;
	}
	
	
	//Getters and Setters
	public HashMap<String, Integer> getOffset() {
		// The getters return the live maps, so edits made through them change this payload
		// directly.
		return _offset;
	}
	public void setOffset(HashMap<String, Integer> offset) {
		// Stores the caller's map itself, so later changes to it show up here.
		_offset = offset;
	}
	public HashMap<String, Integer> getMatrix() {
		return _matrix;
	}
	public void setMatrix(HashMap<String, Integer> matrix) {
		_matrix = matrix;
	}
	public HashMap<String, Integer> getAxisMappingTable() {
		return _axisMappingTable;
	}

	/**
	 * Replaces only the table; _axisMapping, which writeToPdt stores, stays as it was, so the
	 * setAxisMapping overloads are the way to change both together.
	 */
	public void setAxisMappingTable(HashMap<String, Integer> axisMappingTable) {
		_axisMappingTable = axisMappingTable;
	}

	public int getScaleFactor() {
		return _scaleFactor;
	}

	public void setScaleFactor(int scaleFactor) {
		_scaleFactor = scaleFactor;
	}
	
	public int getAxisMapping() {
		return _axisMapping;
	}

	/**
	 * Example: 65793 (bits 0, 8 and 16 set) fills XX, YY and ZZ with 1 and the other six cells
	 * with 0.
	 */
	public void setAxisMapping(int axisMapping) {
		//We should also update the table values
		_axisMapping = axisMapping;
		_axisMappingTable.put("XX", this.getAxisMappingValue(0));
		_axisMappingTable.put("XY", this.getAxisMappingValue(1));
		_axisMappingTable.put("XZ", this.getAxisMappingValue(2));
		_axisMappingTable.put("YX", this.getAxisMappingValue(3));
		_axisMappingTable.put("YY", this.getAxisMappingValue(4));
		_axisMappingTable.put("YZ", this.getAxisMappingValue(5));
		_axisMappingTable.put("ZX", this.getAxisMappingValue(6));
		_axisMappingTable.put("ZY", this.getAxisMappingValue(7));
		_axisMappingTable.put("ZZ", this.getAxisMappingValue(8));
	}
	
	/**
	 * Two-bit code for one cell, the inverse of getAxisMappingValue; any value other than -1, 0 or
	 * 1 throws.
	 */
	private String getValueOfAxisMapping(int value) throws Exception {
		switch (value) {
		case 1:
			return "01";
		case -1:
			return "11";
		case 0:
			return "00";
		default:
			throw new Exception("Unxpected value of axis mapping bits");
		}
	}
	
	/**
	 * Builds an 18-character binary string from ZZ down to XX, so XX lands in the lowest two bits
	 * as getAxisMappingValue expects; the identity table gives 010000000100000001 = 65793. Every
	 * code is computed before any field changes, so a bad cell leaves the payload as it was. The
	 * table is kept by reference.
	 */
	public void setAxisMapping(HashMap<String, Integer> axisMappingTable) throws Exception {
		String binaryString = getValueOfAxisMapping(axisMappingTable.get("ZZ"));
		binaryString += getValueOfAxisMapping(axisMappingTable.get("ZY"));
		binaryString += getValueOfAxisMapping(axisMappingTable.get("ZX"));
		binaryString += getValueOfAxisMapping(axisMappingTable.get("YZ"));
		binaryString += getValueOfAxisMapping(axisMappingTable.get("YY"));
		binaryString += getValueOfAxisMapping(axisMappingTable.get("YX"));
		binaryString += getValueOfAxisMapping(axisMappingTable.get("XZ"));
		binaryString += getValueOfAxisMapping(axisMappingTable.get("XY"));
		binaryString += getValueOfAxisMapping(axisMappingTable.get("XX"));
		
		_axisMappingTable = axisMappingTable;
		_axisMapping = Integer.parseInt(binaryString, 2); 
	}

	public ArrayList<Byte> getVendorDefinedData() {
		// Live list; writeToPdt takes the vendor size from it at write time.
		return _vendorDefinedData;
	}

	public void setVendorDefinedData(ArrayList<Byte> vendorDefinedData) {
		_vendorDefinedData = vendorDefinedData;
	}

	public int getVersion() {
		return _version;
	}

	public void setVersion(int version) {
		_version = version;
	}

	public int getFormatID() {
		return _formatID;
	}

	public void setFormatID(int formatId) {
		// Written as a 1-byte field by writeToPdt.
		_formatID = formatId;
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
	public void checkValidity(Validator validator, final Sensor sensor) {
		if (_matrix != null && _matrix.size() > 0) {					
			// The determinant is taken on the scaled-back real values, not on the raw integer
			// cells.
			HashMap<String, Double> matrix = getFractionalMatrix();
			double[][] floatMat = new double[][] {{matrix.get("Mat11"), matrix.get("Mat12"), matrix.get("Mat13")},
												  {matrix.get("Mat21"), matrix.get("Mat22"), matrix.get("Mat23")},
												  {matrix.get("Mat31"), matrix.get("Mat32"), matrix.get("Mat33")}};
			if (!isValidScalingMatrix(new Matrix(floatMat))) {
				Validator.Issue issue = new Validator.Issue(Validator.Issue.IssueType.CRITICAL, sensor);
				issue.setMessage("The scaling and rotation matrix used in this sensor’s calibration data is likely invalid.");
				issue.description = "This sensor uses an Intel-provided calibration format that makes use of the output of Intel’s" +
								    " Calibration Tool to scale and rotate the sensor data. The values that you have provided could" +
								    " not have been outputted by the Calibration Tool, and will probably result in loss of data.";
				issue.fixer = new Fixer(sensor, issue) {
					@Override
					public String getFixDescription() {
						return "Double-click this issue to open the Calibration Modifier window, where you can input the correct matrix values.";
					}
					@Override
					public void fix() {
						// Opens the editor on this payload itself, so edits made there change this
						// object.
						new GeneralCalibrationEditor(null, GeneralCalibrationPayload.this, _sensor).open();
					}
				};
				validator.addIssue(issue);
			}
		}
		if (_axisMappingTable != null && _axisMappingTable.size() > 0) {
			// Built from the per-cell table, not the packed word, so it reflects whatever was last
			// put into the table.
			double[][] am = new double[][] {{_axisMappingTable.get("XX"), _axisMappingTable.get("XY"), _axisMappingTable.get("XZ")},
			  							 	{_axisMappingTable.get("YX"), _axisMappingTable.get("YY"), _axisMappingTable.get("YZ")},
			  							 	{_axisMappingTable.get("ZX"), _axisMappingTable.get("ZY"), _axisMappingTable.get("ZZ")}};
			if (!isValidAxisMapping(new Matrix(am))) {
				Validator.Issue issue = new Validator.Issue(Validator.Issue.IssueType.CRITICAL, sensor);
				issue.setMessage("The axis mapping matrix used in this sensor’s calibration data is not valid.");
				issue.description = "This sensor uses an Intel-provided calibration format that uses a matrix to map its axes " +
					"to the correct orientation. Each row and column in this matrix must contain two elements equal to 0 " +
					"and one element equal to 1 or -1. If the axis mapping is not corrected, you will lose sensor data.";
				issue.fixer = new Fixer(sensor, issue) {
					@Override
					public String getFixDescription() {
						return "Double-click this issue to open the Calibration Modifier window, where you can correct the matrix values.";
					}
					@Override
					public void fix() {
						new GeneralCalibrationEditor(null, GeneralCalibrationPayload.this, _sensor).open();
					}
				};
				validator.addIssue(issue);
			}
		}
	}
}
