/*
 * I2C variant of the bus payload. It adds no fields and writes only the four common bus fields. It
 * compares only against other I2C payloads and reports no RTS/CTS, phase or polarity.
 */
package galveRen;

import binTools.BinReader;
import binTools.BinWriter;

import org.w3c.dom.Element;

public class BusPayloadI2c extends BusPayload
{
	public static final int BUS_TYPE = 0;

	public BusPayloadI2c(int busIndex, int busAddress, int busSpeed)
	{
		super(BUS_TYPE, busIndex, busAddress, busSpeed);
	}
	
	protected BusPayloadI2c(BinReader reader, Element lastElement) throws Exception {
		super(reader, lastElement);
	}

	/**
	 * Copy (clone) c'tor for cloning method
	 * @param other
	 */
	public BusPayloadI2c(BusPayloadI2c other) {
		super(other);
	}

	public void writeBusData(BinWriter writer, Element parentElement) throws Exception
	{
		writeFirstBusFields(writer, parentElement);
		// After the fields are written, the stored type is set to 0, so getBusType reports I2C
		// from then on.
		setBusType(BUS_TYPE);
	}
	
	@Override
	public BusPayload clone() {
		return new BusPayloadI2c(this);
	}

	/**
	 * Compare between this object and another BusPayloadI2c object
	 */
	public boolean equals(Object other)
	{	
		// A payload of another bus class with equal fields is still unequal here, though
		// BusPayload.equals alone would accept it.
		if ((other != null) && 
			(other instanceof BusPayloadI2c)) {
			return super.equals(other);
		} 
		else {
			return false;
		}
	} 
		
	/* (non-Javadoc)
	 * @see galveRen.BusPayload#isEnableRtsCts()
	 */
	@Override
	public boolean isEnableRtsCts() {
		return false;
	}

	/* (non-Javadoc)
	 * @see galveRen.BusPayload#isPhase()
	 */
	@Override
	public boolean isPhase() {
		return false;
	}

	/* (non-Javadoc)
	 * @see galveRen.BusPayload#isPolarity()
	 */
	@Override
	public boolean isPolarity() {
		return false;
	}

}
