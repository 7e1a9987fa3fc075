/*
 * Base for configuration payloads in the PDT. writeToPdt emits the common header, a Configuration
 * comment, a one-byte InfoId of 2 and a zero Reserved byte, which subclasses follow with their own
 * fields. Subclasses also report whether they control bus and GPIO data.
 */
package galveRen;

import binTools.BinWriter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class ConfigurationPayload implements Payload {
	public static final int INFO_ID = 2;
	public ConfigurationPayload() {}
	public ConfigurationPayload(ConfigurationPayload other) {}
	public ConfigurationPayload(Node calibrationPayloadInfoXmlElement) {}
	@Override
	public abstract ConfigurationPayload clone(); 
	public abstract String getConfigurationFormatString();
	public abstract String getConfigurationDataString();
	
	@Override
	public void writeToPdt(BinWriter pdtWriter, Element infoXmlElement)
			throws Exception {
		pdtWriter.addComment("Configuration", infoXmlElement);	
		pdtWriter.writeNewField("InfoId", 1, INFO_ID, infoXmlElement);
		pdtWriter.writeNewField("Reserved", 1, 0, infoXmlElement);
	}
	public abstract boolean controlsBusData();
	public abstract boolean controlsGpioData();	
}
