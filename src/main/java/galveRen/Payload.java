/*
 * Contract for sensor payloads: each writes itself to the PDT binary writer and XML root, and can
 * be cloned, compared and validated against its parent sensor.
 */
package galveRen;

import binTools.BinWriter;

import org.w3c.dom.Element;

import galveRen.validation.Validator;

public interface Payload
{
	// Payload creates its XML element according to its own semantics
	public void writeToPdt(BinWriter writer, Element rootElement) throws Exception;

	public Payload clone();
	
	public boolean equals(Object other);
	
	public void checkValidity(Validator validator, Sensor parentSensor);
}
