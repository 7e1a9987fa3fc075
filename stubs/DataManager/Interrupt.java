/*
 * Replacement for an outside library (the FDK's DataManager), written from this project's callers
 * (Sensor, InteruptsModifier). It is not the original library.
 */
package DataManager;

/**
 * A GPIO that a sensor's metadata allows: its purpose id and the purpose name shown to the user.
 */
public class Interrupt {

	private int _purposeId;
	private String _name;

	Interrupt(int purposeId, String name) {
		_purposeId = purposeId;
		_name = name;
	}

	public String getName() {
		return _name;
	}

	public int getPurposeId() {
		return _purposeId;
	}
}
