/*
 * Holds the SPI variant of a bus payload: the common bus fields handled by BusPayload, plus a
 * phase flag and a polarity flag packed into one AdditionalValue byte. The reading constructor and
 * writeBusData use the same order, common fields first and then that byte, so a payload written
 * here reads back equal.
 */
package galveRen;

import binTools.BinReader;
import binTools.BinWriter;
import binTools.Common;

import org.w3c.dom.Element;

public class BusPayloadSpi extends BusPayload {
	public static final int BUS_TYPE = 2;
	private static final int PHASE_BIT = 0;
	private static final int POLARITY_BIT = 1;
	
	private boolean _phase;
	private boolean _polarity;
	
	
	public BusPayloadSpi(int busIndex, int busAddress, int busSpeed, boolean phase, boolean polarity) {
		super(BUS_TYPE, busIndex, busAddress, busSpeed);
		_phase = phase;
		_polarity = polarity;
	}
	
	/**
	 * Decodes bit 0 of AdditionalValue as phase and bit 1 as polarity, so a byte of 3 gives both
	 * true and a byte of 2 gives only polarity.
	 */
	protected BusPayloadSpi(BinReader reader, Element infoXmlElement) throws Exception {
		super(reader, infoXmlElement);
		setBusType(BUS_TYPE);
		Common.Field additionalValue = reader.readNewField("AdditionalValue", 1, false, infoXmlElement);
		_phase = (additionalValue.value & 1) > 0 ? true : false;
		_polarity = (additionalValue.value & (1 << POLARITY_BIT)) > 0 ? true : false;
		reader.addComment("AdditionalValue: Phase = " + _phase + "; Polarity = " + _polarity, infoXmlElement);
	}
	
	public BusPayloadSpi(BusPayloadSpi other) {
		super(other);
		_phase = other._phase;
		_polarity = other._polarity;
	}

	@Override
	public void writeBusData(BinWriter pdtWriter, Element infoXmlElement)
			throws Exception {
		writeFirstBusFields(pdtWriter, infoXmlElement);
		int additionalValue = 0;
		// Packs phase into bit 0 and polarity into bit 1, so phase true with polarity false writes
		// 1.
		additionalValue |= _phase ? 1 : 0;
		additionalValue |= (_polarity ? 1 : 0) << POLARITY_BIT;
		pdtWriter.writeNewField("AdditionalValue", 1, additionalValue, infoXmlElement);			
		pdtWriter.addComment("Phase = " + _phase, infoXmlElement);
		pdtWriter.addComment("AdditionalValue: Phase = " + _phase + "; Polarity = " + _polarity, infoXmlElement);
		
	}

	@Override
	public BusPayload clone() {
		return new BusPayloadSpi(this);
	}
	
	@Override
	public boolean equals(Object other) {
		if (other == null || !(other instanceof BusPayloadSpi))
			return false;
		BusPayloadSpi otherSpi = (BusPayloadSpi)other;
		return super.equals(otherSpi) && _phase == otherSpi._phase && _polarity == otherSpi._polarity;
	}

	@Override
	public boolean isPhase() {
		return _phase;
	}

	public void setPhase(boolean phase) {
		_phase = phase;
	}

	@Override
	public boolean isPolarity() {
		return _polarity;
	}

	public void setPolarity(boolean polarity) {
		_polarity = polarity;
	}

	/**
	 * SPI has no RTS/CTS setting, so this always reports false.
	 */
	@Override
	public boolean isEnableRtsCts() {
		return false;
	}

}
