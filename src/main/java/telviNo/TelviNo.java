/*
 * Converts a trace and debug configuration between a fixed binary layout and the fields of one
 * object, through the BinReader and BinWriter helpers, which also build an XML view of every
 * field. readTelviNo consumes the fields in layout order: a packed 32-bit PartialDbgData word,
 * its mask, a FullDbgData block, sixteen component filter masks, and then optional UART or SPI
 * details. getBinWriter emits the same fields in the same order from the current state, and
 * writeTelviNo saves them to _binPath. The bus settings live in a single BusPayload, whose
 * concrete class selects the interface bits and the details block that are written.
 */
package telviNo;

import binTools.BinReader;
import binTools.BinWriter;
import binTools.Common;

import java.io.File;

import org.w3c.dom.Element;

import galveRen.BusPayload;
import galveRen.BusPayloadI2c;
import galveRen.BusPayloadSpi;
import galveRen.BusPayloadUart;

/**
 * Every field below is both filled by readTelviNo and consumed by getBinWriter, so a read
 * followed by a write reproduces the layout.
 */
public class TelviNo {
	public static final String DEFAULT_FILE_NAME = "trace_config";
	public static final String DEFAULT_XML_FILE_NAME = "trace_config.xml";
	
	/**
	 * Written as the FullDbgDataSize byte; readTelviNo rejects a file holding any other value
	 * before it parses the rest of the block.
	 */
	private static final int FULL_DBG_DATA_SIZE = 0x28;
	/**
	 * Bit positions inside the 32-bit PartialDbgData word: the I2C address takes bits 0x11 to
	 * 0x17, the port takes 0x18 to 0x19, and the flags take bits 0x1b to 0x1f.
	 */
	private static final int ADDRESS_START_BIT = 0x11;
	private static final int ADDRESS_SIZE_IN_BITS = 7;
	private static final int I2C_PORT_START_BIT = 0x18;
	private static final int I2C_PORT_SIZE_IN_BITS = 2;
	private static final int I2C_DBG_ENABLED_BIT = 0x1b;
	private static final int HOST_DBG_ENABLED_BIT = 0x1c;
	private static final int LPK_ENABLED_BIT = 0x1d;
	private static final int I2C_TRACE_ENABLED_BIT = 0x1e;
	private static final int HOST_TRACE_ENABLED_BIT = 0x1f;
	/**
	 * Stays at this value until a file is read or setPartialDbgDataMask is called, and is written
	 * unchanged.
	 */
	private static final int PARTIAL_DBG_DATA_MASK_DEFAULT_VALUE = 0xffff0000;
	
	// interfaces
	private static final int TRACE_ENABLE_INTERFACE_HECI_BIT = 0;
	/**
	 * Bit positions inside the one-byte TraceInterfaces field; getBinWriter sets at most one of
	 * the I2C, UART and SPI bits because _busInfo has only one class.
	 */
	private static final int TRACE_ENABLE_INTERFACE_I2C_BIT = 1;
	private static final int TRACE_ENABLE_INTERFACE_LPK_BIT = 2;
	private static final int TRACE_ENABLE_INTERFACE_UART_BIT = 3;
	private static final int TRACE_ENABLE_INTERFACE_SPI_BIT = 4;
	private static final int TRACE_ENABLE_INTERFACE_DMA_BIT = 7;

	// trace mode
	private static final int TRACE_MODE_BUFFER_ENABLED_BIT = 0;
	/**
	 * Bit positions inside the one-byte TraceMode field, each mapped to one boolean field.
	 */
	private static final int TRACE_MODE_BUFFER_CYCLIC_BIT = 1;
	private static final int TRACE_MODE_BUFFER_SELF_TRIGGERED_BIT = 2;
	private static final int TRACE_MODE_BLOCK_THREAD_BIT = 3;

	/**
	 * Both readTelviNo and getBinWriter loop this many times, and each pass handles one two-byte
	 * mask.
	 */
	public static final int MAJOR_COMP_MAX = 16;
	public static final int MINOR_COMPONENT_MAX = 16;
	public static final int BUFFER_SIZE_MAX_VALUE = 16;
	public static final int I2C_PORT_MAX_VALUE = 3;
	private static final int I2C_ADDRESS_FIELD_MAX_VALUE = 0x7f;
	
	/**
	 * LowestPriority is read back as three bits, so these levels 0 to 7 are exactly the values
	 * that survive a read.
	 */
	public static final int LOG_EMERG = 0;
	public static final int LOG_ALERT = 1;
	public static final int LOG_CRIT = 2;
	public static final int LOG_ERR = 3;
	public static final int LOG_WARNING = 4;
	public static final int LOG_NOTICE = 5;
	public static final int LOG_INFO = 6;
	public static final int LOG_DEBUG = 7;
	
	/**
	 * readTelviNo picks a constant by indexing values() with the decoded platform number, while
	 * getBinWriter writes _value, so each _value must equal its declaration position.
	 */
	public enum TelviNoPlatform {
		ISS23(0, "Cherry View / Skylake / Kabi Lake"),
		BROXTON(1, "Broxton"),
		GALILEO(2, "Galileo");
		
		int _value;
		String _name;
		
		private TelviNoPlatform (int value, String name) {
			_value = value;
			_name = name;
		}
		
		public String getName() {
			return _name;
		}
	}
	
	/**
	 * Null until readTelviNo or setPlatform runs; getBinWriter reads _platform._value and so
	 * needs one of them first.
	 */
	private TelviNoPlatform _platform;
	private String _fileName = DEFAULT_FILE_NAME;
	private String _binPath;
	private String _xmlDest;
	private int _partialDbgDataMask = PARTIAL_DBG_DATA_MASK_DEFAULT_VALUE;
	private boolean _i2cDbgEnable = false;
	private boolean _hostDbgEnable;
	private boolean _lpkTraceEnabled;
	private boolean _hostTraceEnabled;
	private boolean _dmaTraceEnabled;
	private boolean _traceModeBufferEnabled;
	private boolean _traceModeBufferCyclic;
	private boolean _traceModeBufferSelfTriggered;
	private boolean _traceModeBufferThread;
	/**
	 * Null means no bus trace; an I2C payload comes from PartialDbgData, and a UART or SPI payload
	 * comes from its details block.
	 */
	private BusPayload _busInfo = null;
	private int _bufferSize;
	private int _lowestPriority;
	/**
	 * Holds one mask per major component, where bit i flags minor component i.
	 */
	private int[] _compFilterMask = new int[MAJOR_COMP_MAX];
	
	/**
	 * Needs setBinPath first, since new File throws on a null path.
	 */
	public boolean fileExists() {
		File file = new File(_binPath);
		return file.exists();
	}
	
	/**
	 * Loads the file at _binPath; pass the reader to readTelviNo to decode it.
	 */
	public BinReader readFile() {
		BinReader reader = new BinReader(true);
		reader.loadBinary(_binPath);
		
		return reader;
	}
	
	public BinReader readBinaryData(byte[] data) {
		BinReader reader = new BinReader(true);
		reader.setBinary(data);
		
		return reader;
	}
	
	/**
	 * Fields must be read in exactly the order getBinWriter writes them, because each readNewField
	 * consumes the next bytes of the given width.
	 */
	public void readTelviNo(BinReader reader)
			throws Exception {
		try {
			Element headElement = reader.getHeadElement();
			Element ishTelviNoElement = reader.readNewField("IshTelviNo",
					headElement).xmlElement;
	
			// Must come first, since the TraceInterfaces, I2C and HostDbgEnabled checks below
			// compare against the flags and bus this sets.
			int value = reader.readNewField("PartialDbgData", 4, false,
					ishTelviNoElement).value;
			setPartialDbgDataValue(value);
	
			value = reader.readNewField("PartialDbgDataMask", 4, false,
					ishTelviNoElement).value;
			_partialDbgDataMask = value;
			 
			Element fullDbgDataElement = reader.readNewField("FullDbgData",
					ishTelviNoElement).xmlElement;

			value = reader.readNewField("FullDbgDataSize", 1, false,
					fullDbgDataElement).value;
			// Guards against a file whose full block has a layout this code does not know, before
			// any further bytes are read.
			if (value != FULL_DBG_DATA_SIZE) {
				throw new Exception("Full debug data size is different then the one recognized by the application");
			}
	
			// Interfaces data
			value = reader.readNewField("TraceInterfaces", 1, false,
					fullDbgDataElement).value;
			// Each of the host, I2C and LPK interface bits must agree with the same flag decoded
			// from PartialDbgData, or the read aborts.
			if (_hostTraceEnabled != ((value & (1 << TRACE_ENABLE_INTERFACE_HECI_BIT)) != 0)) {
				throw new Exception("The trace interfaces data is different then the one given in the pratialDbgData.");
			}
			if(((_busInfo instanceof BusPayloadI2c)) != ((value & (1 << TRACE_ENABLE_INTERFACE_I2C_BIT)) != 0)) {
				throw new Exception("The trace interfaces data is different then the one given in the pratialDbgData.");
			}
			if (_lpkTraceEnabled != ((value & (1 << TRACE_ENABLE_INTERFACE_LPK_BIT)) != 0)) {
				throw new Exception("The trace interfaces data is different then the one given in the pratialDbgData.");
			}
			
			// UART and SPI exist only in the full block, so these bits decide which optional
			// details blocks follow the filter masks.
			boolean busUartIsActive = (value & (1 << TRACE_ENABLE_INTERFACE_UART_BIT)) != 0;
			boolean busSpiIsActive = (value & (1 << TRACE_ENABLE_INTERFACE_SPI_BIT)) != 0;

			// the DMA bit is kept so that getBinWriter writes it back
			_dmaTraceEnabled = (value & (1 << TRACE_ENABLE_INTERFACE_DMA_BIT)) != 0;
			
			int portValAndIssVersion = reader.readNewField("portValAndIssVersion", 1, false,
					fullDbgDataElement).value;
			// Port in the low two bits and platform in the next six, which matches getBinWriter;
			// for example 0x06 gives port 2 and platform 1.
			int i2cPort = Common.getSubValueFromValue(portValAndIssVersion,
					0, I2C_PORT_SIZE_IN_BITS);
			int platformValue = Common.getSubValueFromValue(portValAndIssVersion, 2, 6);
			// A platform number outside the enum makes this index throw
			// ArrayIndexOutOfBoundsException.
			_platform = TelviNoPlatform.values()[platformValue]; 
			
			int i2cAddress = reader.readNewField("I2cAddress", 1, false,
					fullDbgDataElement).value;
			// Only an I2C bus from PartialDbgData is checked; the 7-bit address and the port must
			// both match the copies in the partial word.
			if ((_busInfo instanceof BusPayloadI2c)) {
				i2cAddress = Common.getSubValueFromValue(i2cAddress, 0,
						ADDRESS_SIZE_IN_BITS);
				if ((i2cPort != _busInfo.getBusIndex())
						|| (i2cAddress != _busInfo.getBusAddress())) {
					throw new Exception("The bus information in the full debug info is different then the one given in the partial debug info.");
				}
			}
			
			value = reader.readNewField("HostDbgEnabled", 1, false,
					fullDbgDataElement).value;
			// Only the exact value 1 counts as enabled; any other byte compares as false.
			if ((value == 1) != _hostDbgEnable) {
				throw new Exception("The host dbg enabled data is different then" +
						" the one given at host dbg enable.");
			}
			
			value = reader.readNewField("TraceMode", 1, false,
					fullDbgDataElement).value;
			// Each bit of TraceMode sets one flag; for example 0x05 enables the buffer and self
			// triggering but not cyclic mode.
			_traceModeBufferEnabled = (value & (1 << TRACE_MODE_BUFFER_ENABLED_BIT)) != 0;
			_traceModeBufferCyclic = (value & (1 << TRACE_MODE_BUFFER_CYCLIC_BIT)) != 0;
			_traceModeBufferSelfTriggered = (value & (1 << TRACE_MODE_BUFFER_SELF_TRIGGERED_BIT)) != 0;
			_traceModeBufferThread = (value & (1 << TRACE_MODE_BLOCK_THREAD_BIT)) != 0;
			
			value = reader.readNewField("BufferSize", 1, false,
					fullDbgDataElement).value;
			_bufferSize = value;
								
			value = reader.readNewField("LowestPriority", 1, false,
					fullDbgDataElement).value;
			// Keeps only the low three bits, which is the range 0 to 7.
			_lowestPriority = Common.getSubValueFromValue(value, 0, 3);
			
			// Read only to step past the byte so that the filter masks start at the right offset.
			value = reader.readNewField("Reserved", 1,
					false, fullDbgDataElement).value;
			// no actions are taken on this stage
			
			Element compFilterMaskElement = reader.readNewField("CompFilterMask",
					ishTelviNoElement).xmlElement;
			// Reads masks 1 to 16 as two-byte values into slots 0 to 15.
			for (int majorComp = 0; majorComp < MAJOR_COMP_MAX; majorComp++) {
				_compFilterMask[majorComp] = reader.readNewField("compFilterMask" + (majorComp + 1), 2, false,
						compFilterMaskElement).value; // comp filter mask
			}
			
			// The UART block carries UartByte1 (port in bits 0 to 3, flow control in bit 4), the
			// speed, and a reserved byte, in the same order getBinWriter writes them.
			if (busUartIsActive) {
				Element uartDetailsElement = reader.readNewField("UartDetails",
						ishTelviNoElement).xmlElement;
	
				int uartByte1 = reader.readNewField("UartByte1", 1, false,
						uartDetailsElement).value;
	
				int port = Common.getSubValueFromValue(uartByte1, 0,
						4);
	
				int speed = reader.readNewField("UartSpeed", 1, false,
						uartDetailsElement).value;
	
				boolean flowControl = Common.getSubValueFromValue(
						uartByte1, 4, 1) != 0;
				reader.addComment("UartByte1 contents:" + "\n" + "port="
						+ port + "\n" + "flowControl=" + flowControl,
						uartDetailsElement);
				// Replaces whatever _busInfo held, including an I2C payload set from
				// PartialDbgData.
				_busInfo = new BusPayloadUart(port, speed, flowControl);
				
				value = reader.readNewField("Reserved", 1, false,
						uartDetailsElement).value;
	
			}
	
			// The SPI block carries the address, SpiByte2 (phase in bit 0, polarity in bit 1), and
			// the speed; if the UART bit was also set, this payload replaces the UART one.
			if (busSpiIsActive) {
				Element spiDetailsElement = reader.readNewField("SpiDetails",
						ishTelviNoElement).xmlElement;
	
				int address = reader.readNewField("BusAddress", 1, false,
						spiDetailsElement).value;
	
				int spiByte2 = reader.readNewField("SpiByte2", 1, false,
						spiDetailsElement).value;
	
				int speed = reader.readNewField("SpiSpeed", 1, false, spiDetailsElement).value;
	
				boolean phase = 0 != Common.getSubValueFromValue(spiByte2, 0, 1);
				
				boolean polarity = 0 != Common.getSubValueFromValue(spiByte2, 1, 1);
				reader.addComment("SpiByte2 contents:" + "\n" + "phase="
						+ phase + "\n" + "polarity=" + polarity,
						spiDetailsElement);
	
				// The bus index is always 0 for SPI, because the layout has no SPI port field.
				_busInfo = new BusPayloadSpi(0, address, speed, phase, polarity);
			}
		} finally {
			// Runs even when a check above threw, so the XML shows every field read up to the
			// failure.
			if (null != _xmlDest) {
				reader.exportXML(_xmlDest);
			}
		}
	}
	
	/**
	 * Builds the whole layout in memory from the current fields; both writeTelviNo and
	 * getBinaryContent use it, and it throws if _platform is null.
	 */
	public BinWriter getBinWriter()  throws Exception {
		int flagsByte = 0;
		BinWriter writer = new BinWriter(true);
		
		Element headElement = writer.getHeadElement();
		Element ishTelviNoElement = writer.writeNewField("IshTelviNo",
				headElement).xmlElement;
		
		writer.writeNewField("PartialDbgData", 4, getPartialDbgDataValue(),
				ishTelviNoElement);
		writer.writeNewField("PartialDbgDataMask", 4,
				_partialDbgDataMask,
				ishTelviNoElement);
		Element fullDbgDataElement = writer.writeNewField("FullDbgData",
				ishTelviNoElement).xmlElement;
		
		writer.writeNewField("FullDbgDataSize", 1, FULL_DBG_DATA_SIZE,
				fullDbgDataElement);
		
		// For example, host trace with a UART bus and nothing else gives 1 | 8 = 0x09.
		flagsByte |= (_hostTraceEnabled ? (1 << TRACE_ENABLE_INTERFACE_HECI_BIT) : 0)
				| ((_busInfo instanceof BusPayloadI2c)? (1 << TRACE_ENABLE_INTERFACE_I2C_BIT) : 0)
				| (_lpkTraceEnabled ? (1 << TRACE_ENABLE_INTERFACE_LPK_BIT) : 0)
				| ((_busInfo instanceof BusPayloadUart) ? (1 << TRACE_ENABLE_INTERFACE_UART_BIT) : 0)
				| ((_busInfo instanceof BusPayloadSpi) ? (1 << TRACE_ENABLE_INTERFACE_SPI_BIT) : 0)
				| (_dmaTraceEnabled ? (1 << TRACE_ENABLE_INTERFACE_DMA_BIT) : 0);

		writer.writeNewField("TraceInterfaces", 1, flagsByte, fullDbgDataElement);
		
		int portValAndIssVersion = 0;
		
		// Only an I2C bus supplies a port here, in the low two bits; for other buses they stay 0.
		portValAndIssVersion |= ((_busInfo instanceof BusPayloadI2c) ? _busInfo.getBusIndex() : 0);
				
		// For example, I2C port 2 on platform value 1 gives 2 | (1 << 2) = 0x06.
		portValAndIssVersion |= _platform._value << 2;
		writer.writeNewField("I2cBusAndPlatfrom", 1, portValAndIssVersion,
				fullDbgDataElement);
		
		// Zero when the bus is not I2C, so a reader skips the address check in that case.
		writer.writeNewField("I2cAddress", 1, ((_busInfo instanceof BusPayloadI2c) ?
				_busInfo.getBusAddress() : 0),
				fullDbgDataElement);
						
		writer.writeNewField("HostDbgEnabled", 1, (_hostDbgEnable ? 1 : 0),
				fullDbgDataElement);

		flagsByte = 0;
		// Rebuilt from zero so that no interface bits from the previous byte carry over.
		flagsByte |= (_traceModeBufferEnabled ? (1 << TRACE_MODE_BUFFER_ENABLED_BIT) : 0)
				| (_traceModeBufferCyclic ? (1 << TRACE_MODE_BUFFER_CYCLIC_BIT) : 0)
				| (_traceModeBufferSelfTriggered ? (1 << TRACE_MODE_BUFFER_SELF_TRIGGERED_BIT) : 0)
				| (_traceModeBufferThread ? (1 << TRACE_MODE_BLOCK_THREAD_BIT) : 0);
		
		writer.writeNewField("TraceMode", 1, flagsByte, fullDbgDataElement);
		
		writer.writeNewField("BufferSize", 1, _bufferSize,
				fullDbgDataElement);
		
		writer.writeNewField("LowestPriority", 1,
				_lowestPriority, 
				fullDbgDataElement);
		
		// Keeps the byte at the same offset that readTelviNo skips.
		writer.writeNewField("Reserved", 1, 0, fullDbgDataElement);
		
		Element compFilterMaskElement = writer.writeNewField("CompFilterMask",
				ishTelviNoElement).xmlElement;
		// Always writes all sixteen masks, two bytes each, whatever their values.
		for (int majorComp = 0; majorComp < MAJOR_COMP_MAX; majorComp++) {
			writer.writeNewField("compFilterMask" + (majorComp+1), 2,
					_compFilterMask[majorComp],
					compFilterMaskElement);
		}
		// Written only for a UART payload; readTelviNo expects this block exactly when the UART
		// interface bit is set.
		if (_busInfo instanceof BusPayloadUart) {
			Element uartDetailsElement = writer.writeNewField("UartDetails",
					ishTelviNoElement).xmlElement;
			
			// port in bits 0-3, flow control in bit 4
			writer.writeNewField("UartByte1", 1,
					(_busInfo.getBusIndex() << 0)
					| (_busInfo.isEnableRtsCts() ? (1 << 4) : 0),
					uartDetailsElement);
			writer.addComment("UartByte1 contents:" + "\n" + "port="
					+ _busInfo.getBusIndex() + "\n" + "flowControl="
					+ _busInfo.isEnableRtsCts(), uartDetailsElement);
			// Occupies the same slot that readTelviNo reads as UartSpeed, one byte wide.
			writer.writeNewField("BaudRate", 1,
					_busInfo.getBusSpeed(),
					uartDetailsElement);
			writer.writeNewField("Reserved", 1, 0, uartDetailsElement);			
		}
		
		// Written only for an SPI payload, in the same byte order that readTelviNo expects.
		if (_busInfo instanceof BusPayloadSpi) {
			Element spiDetailsElement = writer.writeNewField("SpiDetails",
					ishTelviNoElement).xmlElement;
			
			writer.writeNewField("BusAddress", 1,
					_busInfo.getBusAddress(),
					spiDetailsElement);
			// phase in bit 0, polarity in bit 1
			flagsByte = 0;
			flagsByte |= _busInfo.isPhase() ? 1 : 0;
			flagsByte |= _busInfo.isPolarity() ? (1 << 1) : 0;
			writer.writeNewField("SpiByte2", 1, flagsByte, spiDetailsElement);
			writer.addComment("SpiByte2 contents:" + "\n" + "phase="
					+ _busInfo.isPhase() + "\n" + "polarity=" + _busInfo.isPolarity(),
					spiDetailsElement);
			writer.writeNewField("SpiSpeed", 1,
					_busInfo.getBusSpeed(),
					spiDetailsElement);
		}
		
		return writer;
	}
	
	/**
	 * Needs _binPath and _platform set first; the XML export runs whether or not createBin
	 * succeeds.
	 */
	public void writeTelviNo() throws Exception {
		BinWriter writer = null;
		try {
			writer = getBinWriter();
			writer.createBin(_binPath);
		} finally {
			// writer stays null when getBinWriter threw, and then nothing is exported.
			if (_xmlDest != null && writer != null) {
				writer.exportXML(_xmlDest);
			}
		}
	}
	
	/**
	 * Unpacks the 32-bit word into the flag fields; an I2C payload with speed 0 is created only
	 * when the I2C trace bit is set, otherwise _busInfo keeps its earlier value.
	 */
	private void setPartialDbgDataValue(int value) {
		int i2cBusAddress = Common.getSubValueFromValue(value, ADDRESS_START_BIT,
				ADDRESS_SIZE_IN_BITS);
		
		int i2cBusIndex = Common.getSubValueFromValue(value, I2C_PORT_START_BIT,
				I2C_PORT_SIZE_IN_BITS);
		
		_i2cDbgEnable = (value & (1 << I2C_DBG_ENABLED_BIT)) != 0;
		_hostDbgEnable = (value & (1 << HOST_DBG_ENABLED_BIT)) != 0;
		_lpkTraceEnabled = (value  & (1 << LPK_ENABLED_BIT)) != 0;
		boolean i2cTraceEnabled = (value & (1 << I2C_TRACE_ENABLED_BIT)) != 0;
		_hostTraceEnabled = (value & (1 << HOST_TRACE_ENABLED_BIT)) != 0;
		
		if (i2cTraceEnabled) {
			_busInfo = new BusPayloadI2c(i2cBusIndex, i2cBusAddress, 0);
		}
	}
	
	/**
	 * Packs the address and port bit by bit from binary strings. For example, address 0x50 becomes
	 * "1010000", which sets bits 0x15 and 0x17 (0x00A00000), and port 2 sets bit 0x19
	 * (0x02000000).
	 */
	private int getPartialDbgDataValue() {
		int result = 0;
		String busAddress = "00000000" + 
				((_busInfo instanceof BusPayloadI2c) ?Integer.toBinaryString(_busInfo.getBusAddress()) : "");
		// Left-pads with zeros and keeps the last seven characters, so only the low seven address
		// bits are used and a missing bus gives all zeros.
		busAddress = busAddress.substring(busAddress.length() - ADDRESS_SIZE_IN_BITS);  // Padding
		
		for (int position = 0; position < ADDRESS_SIZE_IN_BITS; position++) {
			result |= (busAddress.charAt(busAddress.length() - 1 - position) == '1') ? 
					(1 << (ADDRESS_START_BIT + position)) : 0;
		}
		
		String busIndex = "00000000" + ((_busInfo instanceof BusPayloadI2c) ?
				Integer.toBinaryString(_busInfo.getBusIndex()) : "0");
		// Keeps three characters, but the loop below reads only the last two, so only the low two
		// port bits reach the word.
		busIndex = busIndex.substring(busIndex.length() - I2C_PORT_SIZE_IN_BITS - 1);
		
		for (int position = 0; position < I2C_PORT_SIZE_IN_BITS; position++) {
			result |= (busIndex.charAt(busIndex.length() - 1 - position) == '1') ? 
					(1 << (I2C_PORT_START_BIT + position)) : 0;
		}
		
		result |= _i2cDbgEnable ? (1 << I2C_DBG_ENABLED_BIT) : 0;
		result |= _hostDbgEnable ? (1 << HOST_DBG_ENABLED_BIT) : 0;
		result |= _lpkTraceEnabled ? (1 << LPK_ENABLED_BIT) : 0;
		// Derived from the bus class and not stored separately, so it always agrees with the I2C
		// bit in TraceInterfaces.
		result |= (_busInfo instanceof BusPayloadI2c) ? (1 << I2C_TRACE_ENABLED_BIT) : 0;
		result |= _hostTraceEnabled ? (1 << HOST_TRACE_ENABLED_BIT) : 0;
		
		return result;
	}
	
	public TelviNoPlatform getPlatform() {
		return _platform;
	}
	
	/**
	 * Matches on the display name from getName, not on the constant's identifier; an unknown name
	 * throws.
	 */
	public void setPlatform(String platformName) {
		for (TelviNoPlatform platform : TelviNoPlatform.values()) {
			if (platform.getName().equals(platformName)) {
				_platform = platform;
				return;
			}
		}
		throw new UnsupportedOperationException("No such platfrom name");
	}
	
	public void setFileName(String fileName) {
		_fileName = fileName;
	}
	
	public String getFileName() {
		return _fileName;
	}
	
	public void setBinPath(String binPath) {
		_binPath = binPath;
	}
	
	public String getBinPath() {
		return _binPath;
	}
	
	public void setXmlPath(String xmlPath) {
		_xmlDest = xmlPath;
	}
	
	public String getXmlPath() {
		return _xmlDest;
	}
	
	public int getPartialDbgDataMask() {
		return _partialDbgDataMask;
	}
	
	public void setPartialDbgDataMask(int partialDbgDataMask) {
		_partialDbgDataMask = partialDbgDataMask;
	}
	
	public boolean isI2cDbgEnable() {
		return _i2cDbgEnable;
	}
	
	public void setI2cDbgEnable(boolean isI2cDbgEnable) {
		_i2cDbgEnable = isI2cDbgEnable;
	}
	
	public boolean isHostDbgEnable() {
		return _hostDbgEnable;
	}
	
	public void setHostDbgEnable(boolean isHostDbgEnable) {
		_hostDbgEnable = isHostDbgEnable;
	}
	
	public boolean isLpkEnabled() {
		return _lpkTraceEnabled;
	}
	
	public void setLpkEnabled(boolean isLpkEnable) {
		_lpkTraceEnabled = isLpkEnable;
	}
	
	public boolean isHostTraceEnabled() {
		return _hostTraceEnabled;
	}
	
	/**
	 * UART and SPI tracing have no flags of their own, so the payload class decides them.
	 */
	public boolean isUartTraceEnabled() {
		return _busInfo instanceof BusPayloadUart;
	}
	
	public boolean isSpiTraceEnabled() {
		return _busInfo instanceof BusPayloadSpi;
	}
	
	public void setHostTraceEnabled(boolean isHostTraceEnabled) {
		_hostTraceEnabled = isHostTraceEnabled;
	}

	public boolean isTraceModeBufferEnabled() {
		return _traceModeBufferEnabled;
	}
	
	public void setTraceModeBufferEnabled(boolean isTraceModeBufferEnabled) {
		_traceModeBufferEnabled = isTraceModeBufferEnabled;
	}
	
	public boolean isTraceModeBufferCyclic() {
		return _traceModeBufferCyclic;
	}
	
	public void setTraceModeBufferCyclic(boolean isTraceModeBufferCyclic) {
		_traceModeBufferCyclic = isTraceModeBufferCyclic;
	}
	
	public boolean isTraceModeBufferSelfTriggered() {
		return _traceModeBufferSelfTriggered;
	}
	
	public void setTraceModeBufferSelfTriggered(boolean isTraceModeBufferSelfTriggered) {
		_traceModeBufferSelfTriggered = isTraceModeBufferSelfTriggered;
	}
	
	public boolean isTraceModeBufferThread() {
		return _traceModeBufferThread;
	}
	
	public void setTraceModeBufferThread(boolean isTraceModeBufferThread) {
		_traceModeBufferThread = isTraceModeBufferThread;
	}

	public int getBufferSize() {
		return _bufferSize;
	}
	
	public void setBufferSize(int bufferSize) {
		_bufferSize = bufferSize;
	}
	
	public int getLowestPriority() {
		return _lowestPriority;
	}
	
	public void setLowestPriority(int lowestPriority) {
		_lowestPriority = lowestPriority;
	}
	
	/**
	 * Always 16, the array length set at construction.
	 */
	public int getComponentFilterSize() {
		return _compFilterMask.length;
	}
	
	public BusPayload getBusInfo() {
		return _busInfo;
	}

	public void setBusInfo(BusPayload busInfo) {
		this._busInfo = busInfo;
	}

	// converts the major component's content from int to boolean array
	public boolean[] getComponentFilterMajorContent(int majorComponentIndex) {
		boolean[] result = new boolean[MINOR_COMPONENT_MAX];
		int majorComponentContent = _compFilterMask[majorComponentIndex];
	
		for (int i = 0; i < result.length; i++) {
			result[i] = (majorComponentContent & (1 << i)) != 0;
		}
		
		return result;
	}
	
	// converts the major component's content from boolean array to int and stores
	// it in the _compFilterMask
	public void setComponentFilterMajorContent(int majorComponentIndex,
			boolean[] filterMajorComponentContent) {
		_compFilterMask[majorComponentIndex] = 0;
		// Entry i maps to bit i of the selected mask, so arrays longer than 16 entries reach bits
		// that are never written out as part of the two-byte field.
		for (int i = 0; i < filterMajorComponentContent.length; i++) {
			_compFilterMask[majorComponentIndex] |= filterMajorComponentContent[i] ? (1 << i) : 0;
		}
	}
	
	/**
	 * Builds a fresh writer on every call, so the bytes reflect the fields as they are at that
	 * moment, without touching _binPath.
	 */
	public byte[] getBinaryContent() throws Exception {
		return getBinWriter().getBinaryContent();
	}
}
