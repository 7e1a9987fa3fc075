/*
 * Serializes a PdtFile and the DataStore's format version into the binary PDT layout that
 * PdtReader parses. It writes fields in byte order through the BinWriter, which also builds the
 * matching XML tree. writePdtContent writes the header and then either the HDT and SDT directly
 * (version 3 or below) or a BDT entry followed by an SDT entry. Each length field is written with
 * a starting value and registered with addSizeCounter before its contents are written, then
 * removed afterwards. Several counters can be active at once, such as a device length inside an
 * SDT entry inside the total size.
 */
package galveRen;

import binTools.BinWriter;
import binTools.Common;

import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;

public class PdtWriter {

	
	public static final int PDT_TOTAL_SIZE_FIELD_SIZE = 2;
	/**
	 * Largest value the 2-byte total size field can hold: 2^(8*2)-1 = 65535.
	 */
	public static final int PDT_MAX_SIZE = (int) Math.pow(2, 8 * PDT_TOTAL_SIZE_FIELD_SIZE) - 1;
	
	public static final String XML_PDT_HEAD_COMMENT = 
			"Please notice: this XML representation of the PDT binary file has been created for internal use only." +
			" The structure and names in this file may be changed in future releases of the PDT editor without " +
			"advance notice.";
	
	
	private BinWriter _writer;
	private PdtFile _pdtFile;
	
	public PdtWriter(BinWriter writer, PdtFile pdtFile){
		_writer = writer;
		_pdtFile = pdtFile;
	}

	// Write the BDT tables.
	private void writeBdtInfoContent(Element bdtInfoNode) throws Exception{
		
		// BDT objects are written in list order under 1-based BdtElement names, and each object
		// writes its own bytes under its node through writeToPdt.
		ArrayList<BoardDescriptionTable> bdtObjects = _pdtFile.getBdtObjects();
		
		_writer.writeNewField("NumBdtElements", 1, bdtObjects.size(), bdtInfoNode);
		
		for (int i = 0; i <bdtObjects.size(); i++){
			BoardDescriptionTable table = bdtObjects.get(i);
			
			Element bdtElementNode =  _writer.writeNewField("BdtElement"+(i+1),bdtInfoNode).xmlElement;
			
			table.writeToPdt(_writer, bdtElementNode);
		}

	}
	
	/**
	 * Writes the Luid in the same byte order that PdtReader.readLuidInfo reads it (type, vendor,
	 * subtype, instance, flags). A descriptive XML comment is placed before every field except the
	 * instance ID.
	 */
	private void writeLuid(Luid luid, Element luidNode) throws Exception{
			
		// Insert the description of the sensor type to the info tag.
		_writer.addComment(luid.getSensorTypeIdStr(), luidNode);
		
		// Sensor type ID.
		_writer.writeNewField("SensorType" ,2 , luid.getSensorTypeId(), luidNode);
		
		// Insert the description of the vendor id to the info tag.
		_writer.addComment(luid.getVendorIdStr(), luidNode);
		
		// Vendor ID
		_writer.writeNewField("SensorVendorId" ,2 , luid.getVendorId(), luidNode);
		
		// Insert the description of the sub type of the sensor to the info tag.
		_writer.addComment(luid.getSensorSubTypeIdStr(), luidNode);
		
		// Sensor sub type ID.
		_writer.writeNewField("SensorSubType" ,2 , luid.getSensorSubTypeId(), luidNode);
		
		// Instance ID
		_writer.writeNewField("InstanceID" ,1 , luid.getInstanceId(), luidNode);
		
		// Insert the description of the luid flags.
		_writer.addComment(luid.getFlagsStr(), luidNode);
		
		// Flags
		_writer.writeNewField("Flags" ,1 , luid.getFlags(), luidNode);
	}
	
	/**
	 * Writes the HDT and then the SDT under the node the caller supplies, so the same routine
	 * serves both the old header layout and the SensorInfo entry.
	 */
	private void writeSensorInfoContent(Element pdtEntryNode) throws Exception{
		
		// For HDT.
		Element hdtNode = _writer.writeNewField("HDT", pdtEntryNode).xmlElement;
		
		// Write the number of Devices in the PDT.
		_writer.writeNewField("NumDevices", 1, _pdtFile.getDevices().size(), hdtNode);
		
		// Reserved field (should be 0)
		_writer.writeNewField("Reserved", 1, 0, hdtNode);
		
		for (int i = 1; i <= _pdtFile.getDevices().size(); i++){
			
			Device d = _pdtFile.getDevices().get(i-1);
			
			Element deviceNode =_writer.writeNewField("Device"+i, hdtNode).xmlElement;
			
			// Add support for size counting.
			Common.Field f_Size = _writer.writeNewField("Length", 2, PDT_TOTAL_SIZE_FIELD_SIZE, deviceNode);
			_writer.addSizeCounter(f_Size);

			// Product ID of the current device.
			_writer.writeNewField("ProductId", 2, d.getProductId(), deviceNode);
			
			// Vendor ID of the current device.
			_writer.writeNewField("VendorId", 2, d.getVendorId(), deviceNode);
			
			// Host ID mask of the current device.
			_writer.writeNewField("HostIdMask", 2, d.getHostIdMask(), deviceNode);
			
			// Reserved field (should always be 0x0000).
			_writer.writeNewField("Reserved",2 , 0, deviceNode);
			
			// Device flags.
			_writer.writeNewField("Flags", 1, d.getFlags(), deviceNode);

			// Write the device number of sensors.
			_writer.writeNewField("NumOfSensors", 1, d.getSensors().size(), deviceNode);
			
			// Iterate the physical sensors of the current device.
			int luidIndex = 1;
			// Physical sensors come first, then algorithms, with luidIndex running on across both
			// loops. For example, two physical sensors and one algorithm give Luid1, Luid2 and
			// Luid3.
			for (int j = 1; j <= d.getPhysicalSensors().size() ; j++){
				
				// Current sensor.
				Sensor s = d.getPhysicalSensors().get(j-1);
				
				// The Luid node.
				Element luidNode = _writer.writeNewField("Luid"+luidIndex++, deviceNode).xmlElement;
				
				// Write the luid data.
				writeLuid(s.getLuid(), luidNode);
				
			}

			
			// Iterate the algorithmic sensors of the current device.
			for (int j = 1; j <= d.getAlgorithms().size(); j++){
				
				// Current sensor.
				Sensor s = d.getAlgorithms().get(j-1);
				
				// The Luid node.
				Element luidNode = _writer.writeNewField("Luid"+luidIndex++, deviceNode).xmlElement;
				
				// Write the luid data.
				writeLuid(s.getLuid(), luidNode);
				
			}
			
			// Removing the counter here closes this device's length before the next device or the
			// SDT is written.
			_writer.removeSizeCounter(f_Size);
		}
		
		// For SDT.
		Element sdtNode = _writer.writeNewField("SDT", pdtEntryNode).xmlElement;
		
		// Number of Sensors
		ArrayList<Sensor> sensorsThatHasPayloads =  _pdtFile.getSensorsThatHasPayloads();
		// Only sensors that have payloads get an SDT entry, so this count can be smaller than the
		// number of sensors listed in the HDT.
		_writer.writeNewField("NumSensorEntries", 1, sensorsThatHasPayloads.size(), sdtNode);
		
		// Reserved field (should always be 0x00)
		_writer.writeNewField("Reserved", 1, 0, sdtNode);
		
		for (int i = 1; i <= sensorsThatHasPayloads.size(); i++){
			
			// Current sensor.
			Sensor s = sensorsThatHasPayloads.get(i-1);
			
			// Each entry repeats the sensor's Luid, which PdtReader uses to find the sensor among
			// the HDT devices before passing it the rest of the entry.
			Element sensorEntryNode = _writer.writeNewField("SensorEntry"+i, sdtNode).xmlElement;
			
			Element luidNode = _writer.writeNewField("Luid", sensorEntryNode).xmlElement;
			
			writeLuid(s.getLuid(),luidNode);
			
			
			// Write the sensor
			s.writeSdtInfo(_writer, sensorEntryNode);
			
		}
	}
	
	/**
	 * Entry point. The total size starts at 4, the bytes of FormatVersion, SkuId and PdtTotalSize,
	 * and its counter stays registered for the rest of the write. Its final value is then checked
	 * against PDT_MAX_SIZE.
	 */
	public void writePdtContent() throws Exception{
		
		try {
		
			// Add comment to the head of the document.
			_writer.addComment(XML_PDT_HEAD_COMMENT, _writer.getHeadElement());
			
			// Get the head element.
			Element headNode = _writer.getHeadElement();
			
			// PDT format version.
			_writer.writeNewField("FormatVersion", 1, DataStore.getInstance().getPdtFormatVersion(), headNode);

			// PDT SKU id.
			_writer.writeNewField("SkuId", 1,_pdtFile.getSkuId() , headNode) ;
			
			// Total PDT size.
			Common.Field f_PdtTotalSize = _writer.writeNewField("PdtTotalSize", 2, 4, headNode);
			
			// Add size counter to the total size field.
			_writer.addSizeCounter(f_PdtTotalSize);
			
			// Version 3 or below writes the tables straight under the header. Later versions
			// always write exactly two entries: the BDT as PdtEntry1 with type 0, and the SDT as
			// PdtEntry2 with type 1. Each entry has its own length counter starting at 0.
			if (DataStore.getInstance().getPdtFormatVersion() <= 3){
				
				// No extra header in the middle is required.
				writeSensorInfoContent(headNode);
				
			}else{
				// For PDT formats above 3.
				
				// Write the BDT.
				Element bdtNode = _writer.writeNewField("PdtEntry1", headNode).xmlElement;
				
				// Type.
				_writer.writeNewField("Type",1 ,0 , bdtNode);
				
				// Temporary field for length.
				Common.Field f_EntryLength = _writer.writeNewField("Length", 2, 0, bdtNode);
				
				// Add size counter to the length field.
				_writer.addSizeCounter(f_EntryLength);
				
				// The real BDT structure .
				Element bdtInfoNode = _writer.writeNewField("BdtInfo", bdtNode).xmlElement;
				writeBdtInfoContent(bdtInfoNode);
				
				_writer.removeSizeCounter(f_EntryLength);

				
				// Write the SDT.
				Element sdtNode = _writer.writeNewField("PdtEntry2",headNode).xmlElement;
				
				// Type.
				_writer.writeNewField("Type", 1, DataStore.SENSOR_INFO_PDT_TYPE, sdtNode);
				
				// Temporary length field.
				Common.Field f_SdtLength = _writer.writeNewField("Length", 2, 0, sdtNode);
				
				// Add size counter to the length field.
				_writer.addSizeCounter(f_SdtLength);
				
				Element realSdtNode = _writer.writeNewField("SensorInfo", sdtNode).xmlElement;
				
				// Write the real SDT.
				writeSensorInfoContent(realSdtNode);
				
				_writer.removeSizeCounter(f_SdtLength);
			}
			
			// Verify that the total size of the PDT file is correct.
			if (f_PdtTotalSize.value > PDT_MAX_SIZE)
				throw new UnsupportedOperationException("The PDT file exceeds the maximal file size ("+PDT_MAX_SIZE+") bytes.");
		

		}catch (ParserConfigurationException p){
			// A ParserConfigurationException from building the XML is printed and rethrown as a
			// plain Exception carrying its message; other exceptions pass through unchanged.
			p.printStackTrace();
			throw new Exception("Unable to generate XML content from the data: "+p.getMessage());
		}
		
	}
}
