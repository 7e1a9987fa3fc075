/*
 * Holds the UART variant of a bus payload: the common bus fields from BusPayload, plus an RTS/CTS
 * enable flag stored in bit 0 of one AdditionalValue byte. Reading and writing follow the same
 * order, common fields and then that byte, and the SPI-only phase and polarity queries always
 * answer false.
 */
package galveRen;

import binTools.BinReader;
import binTools.BinWriter;
import binTools.Common;

import org.w3c.dom.Element;

public class BusPayloadUart extends BusPayload {
	public static final int BUS_TYPE = 1;
	private static final int ENABLE_RTS_CTS_BIT = 0;
	
	private boolean _enableRtsCts;
	
	public BusPayloadUart(int busIndex, int busSpeed, boolean enableRtsCts) {
		super(BUS_TYPE, busIndex, 0, busSpeed);
		_enableRtsCts = enableRtsCts;
	}
	
	/**
	 * Only bit 0 of AdditionalValue is decoded, so a byte of 2 reads as RTS/CTS disabled and a
	 * byte of 3 as enabled.
	 */
	protected BusPayloadUart(BinReader reader, Element infoXmlElement) throws Exception {
		super(reader, infoXmlElement);
		setBusType(BUS_TYPE);
		Common.Field additionalValue = reader.readNewField("AdditionalValue", 1, false, infoXmlElement);
		_enableRtsCts = (additionalValue.value & 1) > 0 ? true : false;
		reader.addComment("AdditionalValue: EnableCtsRts = " + _enableRtsCts, infoXmlElement);
	}
	
	public BusPayloadUart(BusPayloadUart other) {
		super(other);
		_enableRtsCts = other._enableRtsCts;
	}

	@Override
	public void writeBusData(BinWriter pdtWriter, Element infoXmlElement) throws Exception {
		writeFirstBusFields(pdtWriter, infoXmlElement);
		int additionalValue = 0;
		// Every other bit of AdditionalValue is written as 0.
		additionalValue |= _enableRtsCts ? 1 : 0;
		
		pdtWriter.writeNewField("AdditionalValue", 1, additionalValue, infoXmlElement);		
		
		pdtWriter.addComment("AdditionalValue: EnableCtsRts = " + _enableRtsCts, infoXmlElement);
		
	}

	@Override
	public BusPayload clone() {
		return new BusPayloadUart(this);
	}

	/**
	 * Equal only to another BusPayloadUart whose common fields and RTS/CTS flag both match.
	 */
	@Override
	public boolean equals(Object other) {
		if (other == null || !(other instanceof BusPayloadUart))
			return false;
		BusPayloadUart otherUart = (BusPayloadUart)other;
		return super.equals(otherUart) && _enableRtsCts == otherUart._enableRtsCts;
	}
	
	@Override
	public boolean isEnableRtsCts() {
		return _enableRtsCts;
	}

	public void setEnableRtsCts(boolean enableRtsCts) {
		_enableRtsCts = enableRtsCts;
	}

	@Override
	public boolean isPhase() {
		return false;
	}
	
	@Override
	public boolean isPolarity() {
		return false;
	}
	
}
