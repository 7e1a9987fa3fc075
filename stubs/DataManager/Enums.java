/*
 * Replacement for an outside library (the FDK's DataManager), written from this project's callers
 * (Sensor, BusInfo, Launcher, DataStore, InformationStore, Luid, SensorModifier, DependenciesUtils).
 * It is not the original library; its constants and names are only those the callers need.
 */
package DataManager;

public class Enums {

	/**
	 * Bus types with the codes of the PDT bus payload: I2C = 0, UART = 1, SPI = 2. The names equal
	 * the bus type names of fields_definitions.xml.
	 */
	public enum BusTypes {
		I2C(0),
		UART(1),
		SPI(2);

		private final int _value;

		BusTypes(int value) {
			_value = value;
		}

		public int getValue() {
			return _value;
		}

		/**
		 * Case-insensitive match on the constant's name; null when no constant has that name.
		 */
		public static BusTypes getValueByName(String name) {
			for (BusTypes type : values()) {
				if (type.name().equalsIgnoreCase(name))
					return type;
			}
			return null;
		}
	}

	/**
	 * Where an FDK project runs. The PDT ex name is the text given with the ex_env= argument.
	 */
	public enum ExecutionEnvironments {
		GALILEO_FULL("GalileoFull"),
		GALILEO_LITE("GalileoLite"),
		SIMICS("Simics"),
		HARDWARE("Hardware");

		private final String _pdtExName;

		ExecutionEnvironments(String pdtExName) {
			_pdtExName = pdtExName;
		}

		/**
		 * Exact (case-sensitive) match on the PDT ex name; an unknown name throws
		 * IllegalArgumentException.
		 */
		public static ExecutionEnvironments getValueByPDTExName(String pdtExName) {
			for (ExecutionEnvironments env : values()) {
				if (env._pdtExName.equals(pdtExName))
					return env;
			}
			throw new IllegalArgumentException("Unknown execution environment: " + pdtExName);
		}
	}

	/**
	 * Kind of a dependency of a virtual sensor; the DependencyType attribute of the sensor
	 * definitions file is an ordinal into this enum (0 = MANDATORY, 1 = OPTIONAL).
	 */
	public enum DependencyTypes {
		MANDATORY,
		OPTIONAL
	}

	/**
	 * LUID flag bits, in the layout of Luid: bit 0 calibrated ... bit 7 custom. NONE stands for a
	 * flags value of 0.
	 */
	public enum Flags {
		SC_LUID_FLAG_NONE(0x00),
		SC_LUID_FLAG_CALIBRATED(0x01),
		SC_LUID_FLAG_PHYSICAL(0x02),
		SC_LUID_FLAG_MS_EXT(0x04),
		SC_LUID_FLAG_ANDROID_EXT(0x08),
		SC_LUID_FLAG_SYNTHETIC(0x10),
		SC_LUID_FLAG_RESERVED2(0x20),
		SC_LUID_FLAG_NOT_EXPOSED(0x40),
		SC_LUID_FLAG_CUSTOM(0x80);

		private final int _value;

		Flags(int value) {
			_value = value;
		}

		public int getValue() {
			return _value;
		}
	}

	/**
	 * Who sets the not-exposed and custom flags of a sensor: the code (from the metadata flags) or
	 * the PDT (the user).
	 */
	public enum FlagValues {
		DEFINE_IN_CODE,
		DEFINE_IN_PDT
	}
}
