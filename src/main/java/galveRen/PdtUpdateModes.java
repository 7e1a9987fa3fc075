/*
 * The update modes stored per sensor in the SDT updateModeByte: three 2-bit fields, bits 0-1 for
 * the bus, 2-3 for the GPIOs and 4-5 for the calibration/configuration data. They tell the
 * platform how to treat the data already on it when the PDT is updated. Every enum value is its
 * position in the declaration, so the combo filled from values() can be selected by getValue().
 */
package galveRen;

public class PdtUpdateModes {

	/**
	 * The three modes of one sensor; all start at DEFAULT.
	 */
	public static class SensorUpdateModes {
		public BusGpioUpdateMode busUpdateMode = BusGpioUpdateMode.DEFAULT;
		public BusGpioUpdateMode gpioUpdateMode = BusGpioUpdateMode.DEFAULT;
		public CalibrationUpdateMode calibrationUpdateMode = CalibrationUpdateMode.DEFAULT;

		public SensorUpdateModes() {
		}
	}

	/**
	 * Calibration/configuration update mode (see the Keep/Overwrite/Append help text of the
	 * Sensor Modifier).
	 */
	public enum CalibrationUpdateMode {
		DEFAULT("Default"),
		KEEP("Keep"),
		OVERWRITE("Overwrite"),
		APPEND("Append");

		private final String _friendlyName;

		private CalibrationUpdateMode(String friendlyName) {
			_friendlyName = friendlyName;
		}

		/** The 2-bit value written to the PDT; equals the declaration position. */
		public int getValue() {
			return ordinal();
		}

		public String getFriendlyName() {
			return _friendlyName;
		}

		/** Throws IllegalArgumentException for a value outside 0..3. */
		public static CalibrationUpdateMode getObjectOfValue(int value) {
			for (CalibrationUpdateMode mode : values()) {
				if (mode.getValue() == value)
					return mode;
			}
			throw new IllegalArgumentException("Unknown calibration update mode value: " + value);
		}

		/** Finds a mode by its friendly name; throws IllegalArgumentException if none matches. */
		public static CalibrationUpdateMode getValueOfName(String name) {
			for (CalibrationUpdateMode mode : values()) {
				if (mode.getFriendlyName().equals(name))
					return mode;
			}
			throw new IllegalArgumentException("Unknown calibration update mode: " + name);
		}
	}

	/**
	 * Bus and GPIO update mode. The 2-bit field has no append mode; value 3 is kept as RESERVED so
	 * that every value read from a file is written back unchanged.
	 */
	public enum BusGpioUpdateMode {
		DEFAULT("Default"),
		KEEP("Keep"),
		OVERWRITE("Overwrite"),
		RESERVED("Reserved");

		private final String _friendlyName;

		private BusGpioUpdateMode(String friendlyName) {
			_friendlyName = friendlyName;
		}

		/** The 2-bit value written to the PDT; equals the declaration position. */
		public int getValue() {
			return ordinal();
		}

		public String getFriendlyName() {
			return _friendlyName;
		}

		/** Throws IllegalArgumentException for a value outside 0..3. */
		public static BusGpioUpdateMode getObjectOfValue(int value) {
			for (BusGpioUpdateMode mode : values()) {
				if (mode.getValue() == value)
					return mode;
			}
			throw new IllegalArgumentException("Unknown bus/GPIO update mode value: " + value);
		}
	}
}
