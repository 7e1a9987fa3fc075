/*
 * Models one device in a PDT being edited: its vendor and product IDs, a host-exposure bit mask,
 * an 8-bit flags byte and an ordered list of sensors. The constructors fill these fields, and the
 * sensor methods then edit the list in place. Display names come from the device's position in the
 * DataStore's device list, so those methods need a non-null data store. checkValidity clears the
 * device's own issues and rebuilds them, sends each one to the Validator as well, then validates
 * every sensor. getAllIssues merges the device's issues with its sensors' issues.
 */
package galveRen;

import java.util.ArrayList;

import galveRen.gui.DeviceProperties;
import galveRen.validation.Fixer;
import galveRen.validation.Validator;
import galveRen.validation.Validator.Issue;

public class Device extends AbstractValidatable {

	// defined device flags:
	public static final int EXPOSE_DEVICE_TO_HOST_BIT = 0;
	/**
	 * Bit positions inside _hostIdMask that updateHostIdMask sets or clears.
	 */
	public static final int EXPOSE_DEVICE_TO_CSME_BIT = 1;
	public static final int EXPOSE_DEVICE_TO_INTERNAL_ALGOS_BIT = 2;

	/** Default: Intel Baseline - the Microsoft inbox driver */
	public enum DeviceDefaults {
		/**
		 * Constructor arguments run name, force flag, vendor ID, product ID, but the constructor's
		 * parameters take vendor before product, so keep that order when adding rows.
		 */
		INTEL_BASELINE_SENSORS	("the Microsoft inbox driver"		, true, 32903, 2754),
		INTEL_ADVANCED_SENSORS	("Intel’s ISS UMDF driver"			, true, 32903, 2756),
		EXTERNAL_VENDR_DRIVER	("a third-party UMDF driver"		, false, 1, 1);

		public final boolean forceDefaults;
		public final String friendlyName;
		public final int productID;
		public final int vendorID;
		private DeviceDefaults(String p_friendlyName, boolean p_forceDefaults, int p_vendorID, int p_productID) {
			forceDefaults = p_forceDefaults;
			friendlyName = p_friendlyName;
			productID = p_productID;
			vendorID = p_vendorID;
		}
		/**
		 * Linear scan on exact friendly-name equality; returns null when no entry matches,
		 * including for a null argument.
		 */
		public static DeviceDefaults getDeviceDefaults(String p_friendlyName){
			DeviceDefaults res = null;
			for(DeviceDefaults deviceDefault : DeviceDefaults.values()){
				if(deviceDefault.friendlyName.equals(p_friendlyName)){
					res = deviceDefault;
					break;
				}
			}
			return res;
		}
		/**
		 * True only when both IDs match the same table row, so a known vendor ID paired with
		 * another row's product ID still fails.
		 */
		public static boolean areValidProperties(int vendorID, int productID){
			DeviceDefaults res = null;
			for(DeviceDefaults deviceDefault : DeviceDefaults.values()){
				if(vendorID == deviceDefault.vendorID && productID == deviceDefault.productID){
					res = deviceDefault;
					break;
				}
			}
			return res != null;
		}
	}
	/**
	 * New devices start with this entry's vendor and product IDs through the field initializers.
	 */
	public static final DeviceDefaults defaultDeviceConfiguration = DeviceDefaults.INTEL_BASELINE_SENSORS;

	/**
	 * checkValidity warns when a device uses one of these vendor IDs with a pair not listed in
	 * DeviceDefaults.
	 */
	public static final int[] INTEL_RESERVED_VENDOR_IDS = {0x8087, 0x8086};

	public static final int MINIMAL_PRODUCT_ID = 1;
	/**
	 * Worked: 32767*2+1 = 65535, shifted right by one gives 32767 (0x7fff).
	 */
	public static final int MAXIMAL_PRODUCT_ID = ((Short.MAX_VALUE*2) + 1) >> 1;
	public static final int MINIMAL_VENDOR_ID = 1;
	/**
	 * 2^16 - 1 = 65535 (0xffff).
	 */
	public static final int MAXIMAL_VENDOR_ID = (int)Math.pow(2,16) -1;

	/** PID offset used for the duplicated device when a device is exposed twice */
	public final static int EXPOSE_DEVICE_TWICE_DUPLICATED_DEVICE_PID_GAP = Short.MAX_VALUE + 1;

	/** 1 - exposed to host, 0 - not exposed to host */
	public final static int DEFAULT_HOST_MASK_ID = 1;
	
	/** Flag field bit mask */
	public class Flags {
		/**
		 * Mirrors bit 0 of the flags byte; the reserved fields hold bits 1 to 7 so that getFlags
		 * returns the same byte that setFlags received.
		 */
		public boolean _exposeTwice;
		public boolean _reserved1;
		public boolean _reserved2;
		public boolean _reserved3;
		public boolean _reserved4;
		public boolean _reserved5;
		public boolean _reserved6;
		public boolean _reserved7;
	}
	public final static int DEFAULT_FLAGS = 0;
	
	private DataStore _dataStore=null;
	private ArrayList<Sensor> _sensors = null;
	private int	_productId = defaultDeviceConfiguration.productID;
	private int	_vendorId = defaultDeviceConfiguration.vendorID;
	private int	_hostIdMask = DEFAULT_HOST_MASK_ID;
	private Flags _flags = new Flags();
	/**
	 * Holds only this device's own issues; sensor issues stay with the sensors.
	 */
	private ArrayList<Issue> _issues = new ArrayList<Issue>();

	public Device(int p_productID, int p_vendorID, int p_hostIdMask, int p_flags, DataStore p_dataStore) {
		_sensors = new ArrayList<Sensor>();
		_productId = p_productID;
		_vendorId = p_vendorID;
		_hostIdMask = p_hostIdMask; 
		// Goes through setFlags so the int is split into the eight boolean fields.
		setFlags(p_flags);
		_dataStore = p_dataStore;
	}

	public Device(Device other){
		// Sensors are cloned one by one, so edits to the copy's sensors leave the original's list
		// untouched; a null sensor list stays null.
		if(other._sensors != null){
			_sensors = new ArrayList<Sensor>();
			for(Sensor sensor : other._sensors){
				_sensors.add(sensor.clone());
			}
		}
		_productId = other._productId;
		_vendorId = other._vendorId;
		_hostIdMask = other._hostIdMask;
		setFlags(other.getFlags());
		_dataStore = other._dataStore;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj == null || !(obj instanceof Device)){
			return false;
		}
		Device other = (Device)obj;
		// Sensor lists are compared element by element in order, and flags as their packed byte,
		// so reordering sensors makes two devices unequal.
		return ((_sensors == null && other._sensors == null) || (_sensors != null && _sensors.equals(other._sensors))) &&
				_productId == other._productId &&
				_vendorId == other._vendorId &&
				_hostIdMask == other._hostIdMask && this.getFlags() == other.getFlags();
	}
	
	@Override
	public Device clone(){
		return new Device(this);
	}
	
	/**
	 * [0] Expose twice
	 * [7:1] Reserved
	 * @param p_flags
	 */
	public void setFlags(int p_flags){
		// The binary text is left-padded with zeros to at least 8 characters and then read from
		// the end, so only the low 8 bits count. Example: 5 gives "101", padded to "00000101",
		// which sets _exposeTwice and _reserved2. A negative value gives 32 characters of two's
		// complement and its low byte is used.
		String flagBits = Integer.toBinaryString(p_flags);
		String paddedBits = new String();
		for(int i = flagBits.length(); i < 8; i++){
			paddedBits = paddedBits + "0";
		}
		paddedBits = paddedBits + flagBits;
		_flags._exposeTwice = paddedBits.charAt(paddedBits.length()-1) == '1' ? true : false;
		_flags._reserved1 = paddedBits.charAt(paddedBits.length()-2) == '1' ? true : false;
		_flags._reserved2 = paddedBits.charAt(paddedBits.length()-3) == '1' ? true : false;
		_flags._reserved3 = paddedBits.charAt(paddedBits.length()-4) == '1' ? true : false;
		_flags._reserved4 = paddedBits.charAt(paddedBits.length()-5) == '1' ? true : false;
		_flags._reserved5 = paddedBits.charAt(paddedBits.length()-6) == '1' ? true : false;
		_flags._reserved6 = paddedBits.charAt(paddedBits.length()-7) == '1' ? true : false;
		_flags._reserved7 = paddedBits.charAt(paddedBits.length()-8) == '1' ? true : false;
	}
	
	public int getFlags(){
		// Rebuilds the byte from bit 7 down to bit 0 and parses it in base 2, so the result is
		// always between 0 and 255.
		String flagBits = new String();
		flagBits = flagBits + (_flags._reserved7 ? "1" : "0");
		flagBits = flagBits + (_flags._reserved6 ? "1" : "0");
		flagBits = flagBits + (_flags._reserved5 ? "1" : "0");
		flagBits = flagBits + (_flags._reserved4 ? "1" : "0");
		flagBits = flagBits + (_flags._reserved3 ? "1" : "0");
		flagBits = flagBits + (_flags._reserved2 ? "1" : "0");
		flagBits = flagBits + (_flags._reserved1 ? "1" : "0");
		flagBits = flagBits + (_flags._exposeTwice ? "1" : "0");
		return Integer.parseInt(flagBits, 2);
	}
	
	public boolean hasSensors(){
		return _sensors != null && _sensors.size() > 0;
	}

	/**
	 * @param p_sensor
	 * @return the index of the sensor in the device
	 */
	public int addSensor(Sensor p_sensor){
		// A sensor equal to one already in the list is not added again; the index of the first
		// equal entry is returned instead.
		if(_sensors.contains(p_sensor)){
			return _sensors.indexOf(p_sensor);
		}
		_sensors.add(p_sensor);
		return _sensors.size()-1;
	}

	public void removeSensor(Sensor p_sensor){
		_sensors.remove(p_sensor);
	}

	public Sensor getSensor(int p_index){
		return _sensors.get(p_index);
	}

	public void deleteSensor(int p_index){
		_sensors.remove(p_index);
	}
	
	public void deleteSensor(Sensor p_sensor){
		_sensors.remove(p_sensor);
	}

	public ArrayList<Sensor> getSensors(){
		return _sensors;
	}
	
	public ArrayList<Sensor> getPhysicalSensors(){
		ArrayList<Sensor> result = new ArrayList<Sensor>();
		for(Sensor sensor : _sensors){
			if(sensor.getLuid().getIsPhysical()){
				result.add(sensor);
			}
		}
		return result;
	}
	
	public ArrayList<Sensor> getAlgorithms(){
		ArrayList<Sensor> result = new ArrayList<Sensor>();
		for(Sensor sensor : _sensors){
			if(!sensor.getLuid().getIsPhysical()){
				result.add(sensor);
			}
		}
		return result;
	}
	
	public ArrayList<Sensor> getSensorsThatHasCalibrations(){
		ArrayList<Sensor> result = new ArrayList<Sensor>();
		for(Sensor sensor : _sensors){
			if(sensor.getCalibrationPayload() != null){
				result.add(sensor);
			}
		}
		return result;
	}
	
	public ArrayList<Sensor> getSensorsThatDontHaveCalibrations(){
		ArrayList<Sensor> result = new ArrayList<Sensor>();
		for(Sensor sensor : _sensors){
			if(sensor.getCalibrationPayload() == null){
				result.add(sensor);
			}
		}
		return result;
	}
	
	/**
	 * Deletes all sensors whose LUID does not statically match one of the given LUIDs.
	 * @param p_excludedLuids
	 */
	public void deleteAllOtherSensors(ArrayList<Luid> p_excludedLuids){
		// Matches are collected first and removed afterwards, because removing from _sensors while
		// iterating over it would throw ConcurrentModificationException. An empty exclusion list
		// removes every sensor.
		ArrayList<Sensor> sensorsToRemove = new ArrayList<Sensor>();
		boolean remove;
		for(Sensor sensor : _sensors){
			remove = true;
			for(Luid luid : p_excludedLuids){
				if(luid.staticEquals(sensor.getLuid())){
					remove = false;
					break;
				}
			}
			if(remove){
				sensorsToRemove.add(sensor);
			}
		}
		
		for(Sensor sensor : sensorsToRemove){
			_sensors.remove(sensor);
		}
	}
	
	/**
	 * @param p_oldSensor
	 * @param p_newSensor
	 */
	public void replaceSensor(Sensor p_oldSensor, Sensor p_newSensor){
		if(!_sensors.contains(p_oldSensor)){
			return;
		}
		// Stores a clone, so the list never shares the caller's object.
		p_newSensor = p_newSensor.clone();

		p_newSensor.setSdtOrderIndex(p_oldSensor.getSdtOrderIndex()); // so that the SDT order index is preserved

		// set keeps the list position; the last entry equal to p_oldSensor is the one replaced.
		_sensors.set(_sensors.lastIndexOf(p_oldSensor), p_newSensor);
	}
	
	/**
	 * @param p_sensor
	 * @param delta
	 */
	public void moveSensor(Sensor p_sensor, int delta){
		// The target index is clamped to the list. Example: with 4 sensors, index 1 and delta +5
		// gives 6, which is clamped to 3, so the sensor ends up last after the remove and
		// reinsert.
		int currIndex = getSensors().indexOf(p_sensor);
		int newIndex = currIndex + delta;
		if(newIndex >= getSensors().size()){
			newIndex = getSensors().size() - 1;
		}
		else if(newIndex < 0){
			newIndex = 0;
		}
		_sensors.remove(p_sensor);
		_sensors.add(newIndex, p_sensor);
	}
	
	/**
	 * Updates all sensors; errors from the sensors are collected and thrown together.
	 * @param p_oldVersion
	 * @param p_newVersion
	 */
	public void onPdtFormatVersionUpdate(PdtFile file, int p_oldVersion, int p_newVersion){
		String error = "";
		// An UnsupportedOperationException from one sensor does not stop the others from being
		// updated; the messages are joined with newlines and thrown once at the end. Other
		// exceptions propagate at once.
		for(Sensor sensor : _sensors){
			try{
				sensor.onPdtFormatVersionUpdate(file, p_oldVersion, p_newVersion);
			}
			catch(UnsupportedOperationException e){
				error = error + "\n" + e.getMessage();
			}
		}
		if(error.length() > 0){
			throw new UnsupportedOperationException(error.substring(1)); // without the leading \n
		}
	}

	/* ************************** Validations **************************	 */
	
	@Override
	public String getElementName(){
		return this.getDeviceName();
	}

	@Override
	public void checkValidity(Validator p_scheme) {
		// Cleared first so repeated validation runs do not pile up duplicate issues in the
		// device's own list.
		_issues.clear();

		if(_productId < MINIMAL_PRODUCT_ID){
			Issue issue = new Issue(Issue.IssueType.CRITICAL, this);
			issue.element = getDeviceShortName();
			issue.setMessage("This device has an invalid Product ID number.");
			// Worked: the message shows the range as [1,7fff].
			issue.description = "Change the ID to a hexadecimal value in the range [" + Integer.toHexString(MINIMAL_PRODUCT_ID) + "," + Integer.toHexString(MAXIMAL_PRODUCT_ID) + "]";
			issue.fixer = new Fixer(this){
				@Override
				public String getFixDescription() {
					return "Double-click this issue to open the Device Properties window, where you can change the Product ID number.";
				}
				@Override
				public void fix() {
					DeviceProperties deviceProperties = new DeviceProperties(null, _device);
					deviceProperties.open();
				}
			};
			p_scheme.addIssue(issue);
			_issues.add(issue);
		}
		
		if(_vendorId < MINIMAL_VENDOR_ID){
			Issue issue = new Issue(Issue.IssueType.CRITICAL, this);
			issue.element = getDeviceShortName();
			issue.setMessage("This device has an invalid Vendor ID number.");
			// Worked: the message shows the range as [1,ffff].
			issue.description = "Change the ID to a hexadecimal value in the range [" + Integer.toHexString(MINIMAL_VENDOR_ID) + "," + Integer.toHexString(MAXIMAL_VENDOR_ID) + "]";
			issue.fixer = new Fixer(this){
				@Override
				public String getFixDescription() {
					return "Double-click this issue to open the Device Properties window, where you can change the Vendor ID number.";
				}
				@Override
				public void fix() {
					DeviceProperties deviceProperties = new DeviceProperties(null, _device);
					deviceProperties.open();
				}
			};
			p_scheme.addIssue(issue);
			_issues.add(issue);
		}

		// The loop stops at the first reserved ID that matches, so at most one warning is raised
		// for the pair.
		for(int reservedVendorId : INTEL_RESERVED_VENDOR_IDS){
			if(_vendorId == reservedVendorId){
				if(!DeviceDefaults.areValidProperties(_vendorId, _productId)){
					Issue issue = new Issue(Issue.IssueType.WARNING, this);
					issue.element = getDeviceShortName();
					issue.setMessage("This device has an outdated Product ID and Vendor ID pair.");
					issue.description = "This device contains a Vendor ID that was reserved for use by Intel, but its Product ID does not match the ones expected by the Intel or Microsoft UMDF drivers.";
					issue.fixer = new Fixer(this){
						@Override
						public String getFixDescription() {
							return "Double-click this issue to open the Device Properties window, where you can select your desired UMDF driver or change the Vendor ID.";
						}
						@Override
						public void fix() {
							DeviceProperties deviceProperties = new DeviceProperties(null, _device);
							deviceProperties.open();
						}
					};
					p_scheme.addIssue(issue);
					_issues.add(issue);
				}
				break;
			}
		}

		// A warning with no fixer attached, unlike the ID issues above it.
		if(getSensors().size() == 0){
			Issue issue = new Issue(Issue.IssueType.WARNING, this);
			issue.element = getDeviceShortName();
			issue.setMessage("This device has no sensors.");
			issue.description = "Consider deleting the device, or adding/moving sensors to the device.";
			p_scheme.addIssue(issue);
			_issues.add(issue);
		}
		
		// Sensors report to the same Validator but keep their issues in their own lists;
		// getAllIssues collects them.
		for(Sensor sensor : _sensors){
			sensor.checkValidity(p_scheme);
		}
	}
	
	public void addIssue(Issue issue){
		_issues.add(issue);
	}

	@Override
	public ArrayList<Issue> getIssues() {
		return _issues;
	}
	
	@Override
	public ArrayList<Issue> getAllIssues() {
		ArrayList<Issue> result = new ArrayList<Issue>();
		result.addAll(_issues);
		for(Sensor sensor : _sensors){
			result.addAll(sensor.getAllIssues());
		}
		return result;
	}
	
	/* ************************** Getters and Setters **************************	 */
	
	/**
	 * Returns the position of the device in the data store's device list, or -1 if it is not there
	 * @return
	 */
	public int getDevicePosition(){
		int size = _dataStore.getDevices().size();
		int result = -1;
		for(int i = 0 ; i < size ; i++){
			// Compares by identity rather than equals, so two equal devices in the store still get
			// their own positions.
			if(_dataStore.getDevices().get(i) == this){
				result = i;
				break;
			}
		}
		return result;
	}

	public String getDeviceName(){
		int size = _dataStore.getDevices().size();
		// The position is 1-based. Example: index 0 in a store of 3 gives "Device 1 of 3"; a
		// device missing from the list gives "Device 0 of 3".
		return "Device " + (getDevicePosition()+1) + " of " + size;
	}

	public String getDeviceShortName(){
		return "Device " + (getDevicePosition()+1);
	}

	public String getDeviceNameWithPdtPath(){
		PdtFile pdtFile = _dataStore.getPdtOfDevice(this);
		// When no PDT file is found for the device, falls back to the longer "Device n of m" name
		// instead of a path.
		return pdtFile == null ? getDeviceName() : getDeviceShortName() + " (" + pdtFile.getDisplayedPath() + ")";
	}
	
	public int getProductId() {
		return _productId;
	}

	public String getHexProductId(){
		return Integer.toHexString(_productId);
	}

	public void setProductId(int productId) {
		_productId = productId;
	}

	public int getVendorId() {
		return _vendorId;
	}

	public void setVendorId(int vendorId) {
		_vendorId = vendorId;
	}

	public String getHexVendorId(){
		return Integer.toHexString(_vendorId);
	}

	/**
	 * Bit 0: exposed to the host, bit 1: exposed to CSME, bit 2: exposed to internal algorithms
	 * @return
	 */
	public int getHostIdMask() {
		return _hostIdMask;
	}

	/**
	 * @param hostIdMask new HostIdMask for the device
	 */
	public void setHostIdMask(final int hostIdMask) {
		_hostIdMask = hostIdMask;
	}
		
	/**
	 * @param index
	 * @param value
	 */
	public void updateHostIdMask(int index, boolean value){
		// Example: a mask of 1 with index 1 set to true becomes 3; clearing index 1 again gives 1.
		if(value){
			_hostIdMask = _hostIdMask | (1 << index);
		}
		else{
			_hostIdMask = _hostIdMask & ~(1 << index);
		}
	}
	
	/**
	 * When set, the device is exposed to the HOST.
	 * @param p_expose
	 */
	public void setExposeDeviceToHost(boolean p_expose){
		updateHostIdMask(EXPOSE_DEVICE_TO_HOST_BIT,p_expose);
	}

	public boolean getExposeDeviceToHost(){
		// The literals 1, 2 and 4 are the masks for bits 0, 1 and 2, matching the EXPOSE_* bit
		// constants.
		return (_hostIdMask & 1) > 0;
	}

	public void setExposeDeviceToCsme(boolean p_expose){
		updateHostIdMask(EXPOSE_DEVICE_TO_CSME_BIT,p_expose);
	}

	public boolean getExposeDeviceToCsme(){
		return (_hostIdMask & 2) > 0;
	}

	public void setExposeDeviceToInternalAlgos(boolean p_expose){
		updateHostIdMask(EXPOSE_DEVICE_TO_INTERNAL_ALGOS_BIT,p_expose);
	}
	
	public boolean getExposeDeviceToInternalAlgos(){
		return (_hostIdMask & 4) > 0;
	}
	
	public Sensor getSensorByLuid(Luid p_luid){
		// Returns the first sensor whose LUID is equal, or null if none is.
		for(Sensor sensor : _sensors){
			if(sensor.getLuid().equals(p_luid)){
				return sensor;
			}
		}
		return null;
	}

	public Sensor getSensorByStaticLuid(Luid p_luid){
		for(Sensor sensor : _sensors){
			// Same as getSensorByLuid, except that it uses staticEquals instead of equals.
			if(sensor.getLuid().staticEquals(p_luid)){
				return sensor;
			}
		}
		return null;
	}

	public boolean getExposeTwice(){
		return _flags._exposeTwice;
	}
	
	public void setExposeTwice(boolean p_exposeTwice){
		_flags._exposeTwice = p_exposeTwice;
	}
}
