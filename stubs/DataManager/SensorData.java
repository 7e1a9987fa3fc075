/*
 * Replacement for an outside library (the FDK's DataManager), written from this project's callers
 * (InformationStore, Luid, Sensor, DataStore, DependenciesUtils, SensorModifier). It is not the
 * original library.
 */
package DataManager;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Metadata of one sensor: a sensor read by SensorDataManager, or a dependency entry of a model in
 * the sensor definitions file. Unset names and lists are null.
 */
public class SensorData {

	int _typeId = -1;
	int _vendorId = -1;
	int _modelId = -1;
	int _instanceId = 0;
	/**
	 * -1 (no flags given) makes getFlags and getFlagsNames return null.
	 */
	int _flags = -1;
	Enums.FlagValues _customFlagValue = null;
	Enums.FlagValues _notExposedFlagValue = null;
	String _typeName = null;
	String _vendorName = null;
	String _modelName = null;
	Enums.DependencyTypes _dependencyType = null;
	ArrayList<SensorData> _dependencies = null;
	ArrayList<Enums.BusTypes> _busTypes = null;
	String[] _addresses = null;
	ArrayList<Interrupt> _gpInputs = null;
	ArrayList<Interrupt> _gpOutputs = null;
	ArrayList<Integer> _calibrationFormats = null;

	public SensorData() {
	}

	public int getTypeId() {
		return _typeId;
	}

	public void setTypeId(int typeId) {
		_typeId = typeId;
	}

	/**
	 * -1 means any vendor.
	 */
	public int getVendorId() {
		return _vendorId;
	}

	public void setVendorId(int vendorId) {
		_vendorId = vendorId;
	}

	/**
	 * -1 means any model.
	 */
	public int getModelId() {
		return _modelId;
	}

	public void setModelId(int modelId) {
		_modelId = modelId;
	}

	/**
	 * For a dependency, 255 or -1 means the instance of the sensor that owns it.
	 */
	public int getInstanceId() {
		return _instanceId;
	}

	public void setInstanceId(int instanceId) {
		_instanceId = instanceId;
	}

	public void setFlags(int flags) {
		_flags = flags;
	}

	/**
	 * The LUID flags byte; negative when no valid flags were given.
	 */
	public int getFlagsAsInteger() {
		return _flags;
	}

	/**
	 * The set flag bits as Enums.Flags, or only SC_LUID_FLAG_NONE for 0; null when no flags were
	 * given.
	 */
	public Collection<Enums.Flags> getFlags() {
		if (_flags < 0)
			return null;
		ArrayList<Enums.Flags> flags = new ArrayList<Enums.Flags>();
		for (Enums.Flags flag : Enums.Flags.values()) {
			if ((_flags & flag.getValue()) != 0)
				flags.add(flag);
		}
		if (flags.isEmpty())
			flags.add(Enums.Flags.SC_LUID_FLAG_NONE);
		return flags;
	}

	/**
	 * The names of the constants in getFlags, in the same order; null when getFlags is null.
	 */
	public String[] getFlagsNames() {
		Collection<Enums.Flags> flags = getFlags();
		if (flags == null)
			return null;
		String[] names = new String[flags.size()];
		int i = 0;
		for (Enums.Flags flag : flags)
			names[i++] = flag.name();
		return names;
	}

	/**
	 * Null means that the custom bit of the flags decides.
	 */
	public Enums.FlagValues getCustomFlagvalue() {
		return _customFlagValue;
	}

	/**
	 * Null means that the not-exposed bit of the flags decides.
	 */
	public Enums.FlagValues getNotExposedFlagvalue() {
		return _notExposedFlagValue;
	}

	public String getTypeName() {
		return _typeName;
	}

	public String getVendorName() {
		return _vendorName;
	}

	public String getModelName() {
		return _modelName;
	}

	public Enums.DependencyTypes getDependencyType() {
		return _dependencyType;
	}

	public void setDependencyType(Enums.DependencyTypes dependencyType) {
		_dependencyType = dependencyType;
	}

	public ArrayList<SensorData> getDependencies() {
		return _dependencies;
	}

	public ArrayList<Enums.BusTypes> getBusTypes() {
		return _busTypes;
	}

	/**
	 * Allowed bus addresses as lowercase hex with a "0x" prefix and no padding, e.g. "0x1c".
	 */
	public String[] getAddressesAsHexStringList() {
		return _addresses;
	}

	public Collection<Interrupt> getGPInputs() {
		return _gpInputs;
	}

	public Collection<Interrupt> getGPOutputs() {
		return _gpOutputs;
	}

	/**
	 * Calibration format ids the sensor accepts; null means no restriction.
	 */
	public ArrayList<Integer> getCalibrationFormats() {
		return _calibrationFormats;
	}
}
