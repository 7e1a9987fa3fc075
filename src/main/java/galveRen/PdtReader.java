/*
 * Rebuilds a PdtFile and the shared DataStore from a binary PDT image. It reads fields in stream
 * order through the BinReader, which also records each field under an XML element tree.
 * parsePdtContent reads the header and stores the format version and SKU. It then either reads the
 * HDT and SDT directly (version 3 or below) or reads two typed entries that dispatch to
 * readBdtInfoContent or readSensorInfoContent. Every read advances the same stream, so the order
 * of calls must follow the byte layout exactly.
 */
package galveRen;

import binTools.BinReader;
import binTools.Common;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PdtReader {

	/**
	 * Number of PdtEntry records read after the header in formats above 3. Each entry is
	 * dispatched by its type, so the BDT and the SDT may come in either order.
	 */
	public static final int PDT_ENTRY_NUM = 2;
	
	private BinReader _reader;
	private PdtFile _pdtFile;
	
	public PdtReader(BinReader reader, PdtFile pdtFile){
		_reader = reader;
		_pdtFile = pdtFile;
	}
	
	
	/**
	 * Reads a 1-byte count and then that many BDT elements, each with a 1-byte type and a 2-byte
	 * length. The matching table constructor consumes the element body from the reader, and the
	 * result is appended to the PdtFile's BDT list in file order.
	 */
	private void readBdtInfoContent(Element bdtInfoNode) throws Exception{
		
		// Number of BDT elements.
		Common.Field f_NumBdtElements = _reader.readNewField("NumBdtElements",1 ,false ,bdtInfoNode);
		
		// Counting from 1 keeps the XML names BdtElement1..N in step with the count; a count of 0
		// reads nothing more.
		for (int i = 1; i <= f_NumBdtElements.value; i++){
			
			Element elementNode = _reader.readNewField("BdtElement"+i,bdtInfoNode).xmlElement;
						
			// BDT object type.
			Common.Field f_Type =  _reader.readNewField("Type", 1, false, elementNode);
			
			// Length of the structure.
			Common.Field f_Length =  _reader.readNewField("Length", 2, false, elementNode);
			
			// If the BDT element has data.
			if (f_Length.value > 0){
			
				// Read the object according to the type.
				switch (f_Type.value){
				
				// I2C BDT type.
				case I2cBoardDescriptionTable.BDT_TYPE:
					I2cBoardDescriptionTable bdt =  new I2cBoardDescriptionTable(_reader,elementNode);
					_pdtFile.addBdtObject(bdt);
					break; // I2C type
			
				// HECI BDT type.		
				case HeciConfigurationTable.BDT_TYPE:
					HeciConfigurationTable htable =  new HeciConfigurationTable(_reader,elementNode);
					_pdtFile.addBdtObject(htable);
					break; // HECI configuration type
				
				// Form factor type.
				case FormFactorTable.BDT_TYPE:
					FormFactorTable fftable =  new FormFactorTable(_reader,elementNode);
					_pdtFile.addBdtObject(fftable);					
					break; // Form factor type
				
				// PDT objects (Formats, sku table, etc.)
				case PdtPropertiesTable.BDT_TYPE:
					PdtPropertiesTable proptable =  new PdtPropertiesTable(_reader,elementNode);
					_pdtFile.addBdtObject(proptable);					
					break; // PDT properties type
				
				// Any type outside 0 to 3 aborts the whole parse with an exception. An element
				// whose length is 0 never reaches this switch, so its type is not checked and
				// nothing is added.
				default:
					throw new Exception("Unreconized BDT type");
				
				
				} // switch (f_Type.value)
			
			} // if (f_Length.value > 0)
			
		} // for (int i = 1; i <= f_NumBdtElements.value; i++)
		
		
	} // readBdtInfoContent.
	
	
	/**
	 * Reads the 8-byte Luid layout (type 2, vendor 2, subtype 2, instance 1, flags 1) and
	 * annotates the node with the text of the resulting Luid.
	 */
	private Luid readLuidInfo(Element luidNode) throws Exception{
		
		Common.Field f_SensorTypeId = _reader.readNewField("SensorType", 2, false, luidNode);
		Common.Field f_VendorId = _reader.readNewField("SensorVendorId",2, false, luidNode);
		Common.Field f_SensorSubTypeId = _reader.readNewField("SensorSubType", 2, false, luidNode);
		Common.Field f_InstanceId = _reader.readNewField("InstanceID", 1, false, luidNode);
		Common.Field f_Flags = _reader.readNewField("Flags", 1, false, luidNode);
		
		// The constructor takes the subtype before the vendor, unlike the byte order read above,
		// so the arguments are reordered here.
		Luid l = new Luid(f_SensorTypeId.value, 
				     f_SensorSubTypeId.value,
				     f_VendorId.value,
				     f_InstanceId.value,
				     f_Flags.value);
		
		_reader.addComment(l.toString(), luidNode);
		
		return l;
	}
	
	/**
	 * Reads the HDT and then the SDT under the given node. The caller passes the header itself in
	 * old formats and a SensorInfo element in newer ones.
	 */
	private void readSensorInfoContent(Node pdtElementNode) throws Exception{
	
		Element hdtNode = _reader.readNewField("HDT", pdtElementNode).xmlElement;
	
		// Number of devices.
		Common.Field f_NumDevices = _reader.readNewField("NumDevices", 1, false, hdtNode);
		
		_reader.readNewField("Reserved", 1, false, hdtNode);
		
		// Any BDT must be read before this!
		_pdtFile.getDevices().clear();
		
		// The device list is emptied first, so the HDT fully replaces it. Each device is added
		// before its sensors are read, and each sensor goes both into its device and into the
		// DataStore's global list.
		for (int i = 1; i <= f_NumDevices.value; i++){
			
			Element deviceNode = _reader.readNewField("Device"+i, hdtNode).xmlElement;
			
			// The device length is read only to advance the stream; the loop below finds the end
			// of the device from its sensor count instead.
			_reader.readNewField("Length", 2, false, deviceNode);
			
			// Product ID.
			Common.Field f_ProductId = _reader.readNewField("ProductId", 2, false, deviceNode);
			
			// Vendor ID.
			Common.Field f_VendorId = _reader.readNewField("VendorId", 2, false, deviceNode);
			
			// Host ID mask.
			Common.Field f_HostIdMask = _reader.readNewField("HostIdMask", 2, false, deviceNode);

			_reader.readNewField("Reserved", 2, false, deviceNode);
			
			// Device flags.
			Common.Field f_DeviceFlags = _reader.readNewField("Flags", 1, false, deviceNode);
			
			// Create the device object.
			Device d = new Device(f_ProductId.value,
								  f_VendorId.value,
								  f_HostIdMask.value,
								  f_DeviceFlags.value, DataStore.getInstance());
			
			_pdtFile.addDevice(d);
			
			// Number of sensors in the devices.
			Common.Field f_NumOfSensors = _reader.readNewField("NumOfSensors", 1 ,false, deviceNode);
			
			for (int j = 1; j <= f_NumOfSensors.value; j++){
			
				Element luidNode = _reader.readNewField("Luid"+j, deviceNode).xmlElement;
				
				//	Add sensor to the device and to the global sensors list.
				Sensor s = new Sensor(readLuidInfo(luidNode));
				d.addSensor(s);
				DataStore.getInstance().addGlobalSensor(s);
				
			}			
		}
	
		// SDT.
		Element sdtNode = _reader.readNewField("SDT", pdtElementNode).xmlElement;
		
		// Number of sensor entries.
		Common.Field f_NumSensorEntries = _reader.readNewField("NumSensorEntries", 1, false, sdtNode);
		
		_reader.readNewField("Reserved", 1, false, sdtNode);
		
		// Each SDT entry begins with a Luid that is looked up across the devices in list order,
		// and the first sensor with an equal Luid wins. That sensor then reads the rest of the
		// entry itself. This needs the HDT loop above to have filled the device list.
		for (int i=1; i <= f_NumSensorEntries.value; i++){
			
			Element sensorEntryNode = _reader.readNewField("SensorEntry"+i,sdtNode).xmlElement;
			
			// Temp Luid info.
			Element luidNode = _reader.readNewField("Luid", sensorEntryNode).xmlElement;
			
			// The luid for the current sensor entry (used for searching for the real sensor.
			Luid currentEntryLuid = readLuidInfo(luidNode);

			// Try to find a matching sensor in the devices list.
			Sensor s = null;
			for (Device d : _pdtFile.getDevices()){
			
				s = d.getSensorByLuid(currentEntryLuid);
				if ( s != null) break;
			}
			
			// If we found it, read the rest of the data.
			if (s == null){
				
				// An unmatched Luid is only reported on stderr, and the loop goes on with the next
				// entry.
				System.err.println("Warning: SensorEntry's Luid doesn't have any match in the HDT. Luid: ["+currentEntryLuid+ "] Ignoring..");
				
			}else{
			
				s.readSdtInfo(_reader, sensorEntryNode);

			}
		}
	}
	
	/**
	 * Entry point. It must start at the beginning of the PDT, because it first reads the 4 header
	 * bytes (version 1, SKU 1, total size 2).
	 */
	public void parsePdtContent() throws Exception{
		
		// Get the head element.
		Element headNode = _reader.getHeadElement();
		
		// Add some info to the head of the XML.
		_reader.addComment(PdtWriter.XML_PDT_HEAD_COMMENT, _reader.getHeadElement());
		
		// PDT format version.
		Common.Field f_FormatVersion = _reader.readNewField("FormatVersion", 1, false, headNode);
		// The version goes into the DataStore singleton first, because the support check and the
		// layout branch below both read it back from there.
		DataStore.getInstance().setPdtFormatVersion(f_FormatVersion.value);
		
		// PDT SKU id.
		Common.Field f_SkuId = _reader.readNewField("SkuId", 1, false, headNode);
		_pdtFile.setSkuId(f_SkuId.value);
		
		// Total PDT size.
		_reader.readNewField("PdtTotalSize", 2, false, headNode);
		
		// Check that the version of the PDT is supported.
		DataStore.getInstance().checkPDTFormatVersion(DataStore.getInstance().getPdtFormatVersion());
		
		// For PDT versions above 3 there is an extra expected header inside the PDT file.
		if (DataStore.getInstance().getPdtFormatVersion() <= 3){
			
			// No extra header - read the SDT and HDT structures.
			readSensorInfoContent(headNode);
			
		}else{
			
			// BDT and SDT tables are saved under PDT entries in new format.
			
			// Read the PDT entries (BDT SDT).
			for (int entryIndex = 1; entryIndex <= PDT_ENTRY_NUM; entryIndex++){
				
				// Read entry.
				Element pdtElementNode =  _reader.readNewField("PdtEntry"+entryIndex, headNode).xmlElement;
				
				// PDT entry type (0 for BDT 1 for SDT).
				Common.Field f_pdtEntryType = _reader.readNewField("pdtEntryType", 1, false, pdtElementNode);
				
				// Length.
				Common.Field f_pdtEntryLength = _reader.readNewField("Length", 2, false, pdtElementNode);
				
				// Check that the entry contains data.
				if (f_pdtEntryLength.value > 0){
				
					// Type 0 reads a BdtInfo block and type 1 a SensorInfo block; any other type
					// throws. An entry with length 0 reads no body and skips this check.
					switch (f_pdtEntryType.value){ // supposed to be 0 for BDT table and 1 for SDT.
					
					case 0:
						// This entry is a BDT table.
						Element bdtInfoNode = _reader.readNewField("BdtInfo", pdtElementNode).xmlElement;	
						readBdtInfoContent(bdtInfoNode);						
						break;
						
					case DataStore.SENSOR_INFO_PDT_TYPE:
						// This entry is a SDT table.
						Element sensorInfoNode = _reader.readNewField("SensorInfo", pdtElementNode).xmlElement;
						readSensorInfoContent(sensorInfoNode);
						break;
						
					default:
						throw new Exception("Invalid PDT entry type");
					}
				}
			}
		}
	}
}
