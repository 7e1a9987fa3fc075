/*
 * Base for the bus-information payload of a sensor: bus type, index, address and speed, one byte
 * each in the PDT. newBusPayload reads the type byte and passes the reader to the matching
 * subclass, whose constructor reads the other three fields through the protected base constructor.
 * Writing emits a header of info ID, a reserved byte and a data length, then lets the subclass
 * write its fields. writeFirstBusFields writes the common four in the order the reader expects.
 */
package galveRen;

import binTools.BinReader;
import binTools.BinWriter;
import binTools.Common;

import org.w3c.dom.Element;

import galveRen.validation.Validator;

public abstract class BusPayload implements Payload
{
	public static final int BUS_INSTANCE_FIELD_SIZE= 1;
	public static final int BUS_ADDRESS_FIELD_SIZE = 1;
	/**
	 * 2^(8*1) - 1 = 255 for both one-byte fields.
	 */
	public static final int BUS_INSTANCE_FIELD_MAX_VALUE = (int)Math.pow(2, 8*BUS_INSTANCE_FIELD_SIZE) - 1;
	public static final int BUS_ADDRESS_FIELD_MAX_VALUE = (int)Math.pow(2, 8*BUS_ADDRESS_FIELD_SIZE) - 1;
	public static final int INFO_ID = 0;
	public static final int GALILEO_BUS_INSTANCE = 0;
	public static final int SIMICS_BUS_INSTANCE = 1;

	private int _busType; // I2C = 0, UART = 1, SPI = 2
	private int _busIndex;
	private int _busAddress;
	private int _busSpeed;

	public static BusPayload newBusPayload(BinReader reader, Element node) throws Exception
	{
		// The type byte comes first. An unknown value throws UnsupportedOperationException before
		// any subclass field is read.
		Common.Field field = reader.readNewField("BusType", 1, false, node);

		switch(field.value)
		{
		case 0:
			return new BusPayloadI2c(reader, node);
		case 1:
			return new BusPayloadUart(reader, node);
		case 2:
			return new BusPayloadSpi(reader, node);
		default:
			throw new UnsupportedOperationException("Invalid bus type value.");
		}
	}

	public BusPayload(int busType, int busInstance, int busAddress, int speedMode)
	{
		_busType = busType;
		_busIndex = busInstance;
		_busAddress = busAddress;
		_busSpeed = speedMode;
	}
	
	protected BusPayload(BinReader reader, Element node) throws Exception
	{
		// Reads index, address and speed in that order, after the caller has already read the type
		// byte.
		Common.Field field = reader.readNewField("BusIndex", 1, false, node);
		_busIndex = field.value;

		field = reader.readNewField("BusAddress", 1, false, node);
		_busAddress = field.value;

		field = reader.readNewField("BusSpeed", 1, false, node);
		_busSpeed = field.value;
	}

	/**
	 * Copy c'tor for clone.
	 * @param o - the object to copy.
	 */
	public BusPayload(BusPayload o)
	{
		_busType	 = o._busType;
		_busIndex	 = o._busIndex;
		_busAddress = o._busAddress;
		_busSpeed   = o._busSpeed;
	}	

	@Override
	public boolean equals(Object other)
	{
		// Compare a BusPayload object
		if ((other != null) && (other instanceof BusPayload))
		{
			BusPayload otherBusPayload = (BusPayload)other;
			return
			(_busType == otherBusPayload._busType &&
			_busIndex == otherBusPayload._busIndex &&
			_busSpeed == otherBusPayload._busSpeed &&
			_busAddress == otherBusPayload._busAddress);
		}
		else
		{
			return false;
		}
	}

	@Override
	public abstract BusPayload clone();
	
	@Override
	public void writeToPdt(BinWriter writer, Element parentElement) throws Exception
	{
		// Header: InfoId 0, a reserved zero byte, then a two-byte DataLength. Its size counter is
		// active only while writeBusData runs, so the length covers just the subclass's bus data.
		writer.addComment("Bus Information", parentElement);
		
		// Info ID
		writer.writeNewField("InfoId", 1, INFO_ID, parentElement);
		
		// Reserved
		writer.writeNewField("Reserved", 1, 0, parentElement);
		
		// Data Length
		Common.Field dataLengthField = writer.writeNewField("DataLength", 2, 0, parentElement);
		writer.addSizeCounter(dataLengthField);
	
		writeBusData(writer, parentElement);
		
		writer.removeSizeCounter(dataLengthField);
	}
	
	/**
	 * The order must match newBusPayload and the reading constructor: BusType, BusIndex,
	 * BusAddress, BusSpeed, one byte each.
	 */
	public void writeFirstBusFields(BinWriter writer, Element parentElement) throws Exception {
		writer.writeNewField("BusType", 1, _busType, parentElement);
		writer.writeNewField("BusIndex", 1, _busIndex, parentElement);
		writer.writeNewField("BusAddress", 1, _busAddress, parentElement);
		writer.writeNewField("BusSpeed", 1, _busSpeed, parentElement);
	}

	public abstract void writeBusData(BinWriter writer, Element parentElement) throws Exception;

	/** Getters and setters **/

	public int getBusType()
	{
		return _busType;	
	}
	
	public String getBusTypeName()
	{
		try
		{
			// Any failure to look up the name falls back to the decimal type number, such as "2".
			return InformationStore.getInstance().getBusTypeName(_busType);
		}
		catch(Exception e)
		{	
			return String.valueOf(_busType);
		}
	}

	public void setBusType(int busType)
	{
		_busType = busType;
	}

	public int getBusIndex()
	{
		return _busIndex;
	}

	public void setBusIndex(int busIndex)
	{
		_busIndex = busIndex;
	}

	public int getBusAddress()
	{
		return _busAddress;
	}

	public String getHexBusAddress()
	{
		// Lowercase hex with no padding or prefix: address 26 gives "1a". getFormattedHexBusAddress
		// adds "0x".
		return Integer.toHexString(_busAddress);
	}
	
	public String getFormattedHexBusAddress()
	{
		return "0x" + getHexBusAddress();
	} 
	public void setBusAddress(int busAddress)
	{
		_busAddress = busAddress;
	}

	public void setHexBusAddress(String busAddress)
	{
		try
		{
			// Parsed as base 16 with no prefix, so "1A" gives 26 while "0x1A" fails. Values
			// outside 0..255, such as "100" (256) or "-1", are rejected the same way, and every
			// failure is rethrown with the range message.
			int address = Integer.parseInt(busAddress, 16);
			if(address < 0 || address > BUS_ADDRESS_FIELD_MAX_VALUE) throw new NumberFormatException();
			_busAddress = address;
		}
		catch(NumberFormatException e)
		{
			throw new NumberFormatException("The bus address must be a hexadecimal number in the range [0, " + Integer.toHexString(BusPayload.BUS_ADDRESS_FIELD_MAX_VALUE) + "].");
		}
	}
	
	public int getBusSpeed()
	{
		return _busSpeed;
	}

	public void setBusSpeed(int busSpeed)
	{
		this._busSpeed = busSpeed;

	}
	
	/**
	 * Serial-line options that each concrete bus reports. BusPayloadI2c returns false for all
	 * three.
	 */
	public abstract boolean isEnableRtsCts();
	public abstract boolean isPhase();
	public abstract boolean isPolarity();

	/*
	 * Default implementation: no validation is needed.
	 */
	@Override
	public void checkValidity(Validator validator, Sensor sensor) {
		// Do nothing
	}
}
