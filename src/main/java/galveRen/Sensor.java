/*
 * Models one sensor of a PDT: its LUID, an ordered list of typed payloads, and, when built from
 * SensorData, the metadata for the bus types, addresses, GPIO pins and calibration formats it
 * allows. readSdtInfo turns a binary sensor section into update modes and payloads, and
 * writeSdtInfo emits the same layout through a BinWriter, so the two must keep the same fields in
 * the same order. A static counter stamps each sensor with an SDT order whenever a payload is
 * added, and SdtOrderComparator sorts sensors by that stamp. checkValidity gathers issues in a
 * private Validator, stores them on the sensor, prefixes them with the sensor's name and then
 * merges them into the caller's validator.
 */
package galveRen;

import DataManager.Enums;
import DataManager.Enums.BusTypes;
import DataManager.Interrupt;
import DataManager.SensorData;

import binTools.BinReader;
import binTools.BinWriter;
import binTools.Common;
import binTools.Common.Field;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.w3c.dom.Element;

import galveRen.PdtUpdateModes.BusGpioUpdateMode;
import galveRen.PdtUpdateModes.CalibrationUpdateMode;
import galveRen.PdtUpdateModes.SensorUpdateModes;
import galveRen.gui.SensorModifier;
import galveRen.gui.calibration.NewCalibration;
import galveRen.validation.Fixer;
import galveRen.validation.Validator;
import galveRen.validation.Validator.Issue;
import galveRen.validation.Validator.Issue.IssueType;

/**
 * Holds a sensor's information, including LUID, bus connection, GPIO connections and calibration, and the sensor's SDT connection information.
 */
public class Sensor extends AbstractValidatable {
    /**
     * Sorts sensors in ascending order of the value set by addPayload or setSdtOrderIndex; sensors
     * that never received a payload keep Integer.MAX_VALUE and sort last.
     */
    public static class SdtOrderComparator implements Comparator<Sensor> {

        @Override
        public int compare(Sensor sensor1, Sensor sensor2) {
            return sensor1.getSdtOrderIndex().compareTo(sensor2.getSdtOrderIndex());
        }
    }

    /**
     * toString, checkValidity and onPdtFormatVersionUpdate dereference this without a null check,
     * so every constructor must assign it.
     */
    private Luid _luid = null;
    /**
     * Kept in SDT order, and getPayloads returns this list itself, so callers that modify the
     * returned list change the sensor. The typed getters below return the first payload of their
     * type.
     */
    private ArrayList<Payload> _payloads = new ArrayList<Payload>();
    /**
     * Holds the three 2-bit modes that are packed into updateModeByte; writeSdtInfo writes a zero
     * byte if this is null.
     */
    private SensorUpdateModes _updateModes = new SensorUpdateModes();

    /**
     * Shared by every Sensor instance, and each addPayload takes the next value. Example: adding
     * to sensor A, then B, then A again gives B order 1 and A order 2, because A's first stamp of
     * 0 is overwritten.
     */
    private static int sortingCounter = 0; // a counter to order the sensors by when they last had a payload added
    
    /**
     * Stays Integer.MAX_VALUE until the first payload is added.
     */
    private int _sdtOrder = Integer.MAX_VALUE;

    // Variables below contain metadata:
    private ArrayList<SensorData> _missingReporters = null; // List of all the reporters missing from this sensor's dependencies
    /**
     * Becomes true only in the SensorData constructor or in updateMetaData when copying from a
     * sensor that has metadata; the Luid and copy constructors leave it false.
     */
    private boolean _metaDataAvailable = false;

    // Variables below store general information from the metadata.
    private ArrayList<SensorData> _dependencies = null;
    /**
     * This and the possible-* fields below stay null unless metadata was supplied, so callers of
     * their getters must handle null.
     */
    private ArrayList<Enums.BusTypes> _possibleBusTypes = null;
    /**
     * Stored without a leading "0x"; see the SensorData constructor.
     */
    private String[] _possibleBusAddresses = null;
    private ArrayList<Interrupt> _possibleGpio = null;
    private ArrayList<Integer> _possibleCalibrationFormats = null;

    /**
     *  Issues found on this object or its children
     */
    private ArrayList<Issue> _issues = new ArrayList<>();

    /**
     * Creates a sensor by its LUID.
     * @param luid the sensor's LUID.
     */
    public Sensor(Luid luid){
        // Leaves every metadata field null and the metadata flag false, so the possible-* getters
        // return null for a sensor built this way.
        this._luid = luid;
    }

    /**
     * Creates a sensor from its metadata.
     * @param sensorMetadata The sensor metadata to create the sensor with
     **/
    public Sensor(SensorData sensorMetadata){

        this._metaDataAvailable = true;
        //sensor LUID, name and componentID and snesorTypeID from the meta data:
        this._luid = new Luid(sensorMetadata);

        //Sensor dependencies
        this._dependencies = sensorMetadata.getDependencies();
        
        this._possibleBusTypes = sensorMetadata.getBusTypes();
        
        String[] addressesWithoutHexPrefix = sensorMetadata.getAddressesAsHexStringList();
        
        // With no addresses in the metadata, the field stays null rather than becoming an empty
        // array.
        if(addressesWithoutHexPrefix != null){
        
            this._possibleBusAddresses = new String[addressesWithoutHexPrefix.length];
        
	        for(int i = 0 ; i < addressesWithoutHexPrefix.length ; i++){
	            // Only a lowercase "0x" prefix is stripped: "0x1A" becomes "1A", "1A" stays as it
	            // is, and "0X1A" is kept unchanged.
	            this._possibleBusAddresses[i] = addressesWithoutHexPrefix[i].startsWith("0x") ? addressesWithoutHexPrefix[i].substring(2) : addressesWithoutHexPrefix[i];
	        }
        }
        
        // Inputs and outputs are merged into one list with the inputs first. A null source is
        // skipped, so the list is empty rather than null when the metadata has neither.
        this._possibleGpio = new ArrayList<Interrupt>();
        if (sensorMetadata.getGPInputs() != null){
        	this._possibleGpio.addAll(sensorMetadata.getGPInputs());
        }
        if (sensorMetadata.getGPOutputs() != null){
        	this._possibleGpio.addAll(sensorMetadata.getGPOutputs());
        }
        
        this._possibleCalibrationFormats = sensorMetadata.getCalibrationFormats();
    }

    /**
     * Copy constructor that copies the LUID and payloads deeply and the dependency list shallowly; other metadata is not copied.
     */
    public Sensor(Sensor other){
        // The LUID is cloned so the copy does not share it. Payloads are cloned and added through
        // addPayload, which advances the shared counter and gives the copy a new SDT order; a
        // source with no payloads leaves the copy at Integer.MAX_VALUE.
        _luid = other._luid.clone();

        for (Payload payload : other._payloads){
        	addPayload(payload.clone());
        }

        // The copy always has a non-null dependency list, which is empty if the source had none;
        // the SensorData objects in it are shared, and the update modes start as a fresh
        // SensorUpdateModes.
        _dependencies = new ArrayList<>();
        if (other._dependencies != null){
            _dependencies.addAll(other._dependencies);
        }
    }

    /**
     * Two sensors are equal when their LUIDs and their payload lists are equal, with the lists
     * compared element by element in order; update modes, SDT order, metadata and issues are
     * ignored.
     */
    @Override
    public boolean equals(Object object) {
        if (object == null || !(object instanceof Sensor)){
            return false;
        }
        Sensor other = (Sensor)object;
        if ((getLuid() == null && other.getLuid() != null) || (getLuid() != null && !getLuid().equals(other.getLuid()))){
            return false;
        }
        if ((_payloads == null && other._payloads != null) || (_payloads != null && !_payloads.equals(other._payloads))){
            return false;
        }
        return true;
    }

    /**
     * Gets the sensor's component update modes.
     * @return a description of the sensor's component update modes.
     **/
    private String getComponentUpdateModeText(){
        if (_updateModes == null){
            return "Error";
        }
        // This text goes into the XML as a comment after updateModeByte and shows each mode's
        // numeric value next to its friendly name.
        return  "updateModeByte content:\n"+
                "busUpdateMode=" + _updateModes.busUpdateMode.getValue() +
                " ("+_updateModes.busUpdateMode.getFriendlyName()+")"+
                "\ngpioUpdateMode=" + _updateModes.gpioUpdateMode.getValue()+
                " (" + _updateModes.gpioUpdateMode.getFriendlyName() + ")" +
                "\ncalibrationUpdateMode="+ _updateModes.calibrationUpdateMode.getValue() +
                " ("+_updateModes.calibrationUpdateMode.getFriendlyName()+")"+"\n";
    }


    /**
     * Reads the relevant sensor information from the SDT based on the sensor update mode
     *
     * @param binReader the object to read the binary file
     * @param parent    the XML element in which the read information should be added
     * @throws Exception
     */
    public void readSdtInfo(BinReader binReader, Element parent)
            throws Exception {
        // The length is recorded in the XML only; the loop below uses NumPayloads, not this
        // length, to decide how much to read.
        binReader.readNewField("DataLength", 2, false, parent); // read data length
        // Bits 0-1 hold the bus mode, bits 2-3 the GPIO mode and bits 4-5 the calibration mode;
        // for example 25 (binary 011001) gives bus 1, GPIO 2 and calibration 1.
        int updateModeByte = binReader.readNewField("updateModeByte", 1, false, parent).value;
        // The update mode byte is divided into 3 2-bit sections
        _updateModes.busUpdateMode = BusGpioUpdateMode.getObjectOfValue(Common.getSubValueFromValue(updateModeByte, 0, 2));
        _updateModes.gpioUpdateMode = BusGpioUpdateMode.getObjectOfValue(Common.getSubValueFromValue(updateModeByte, 2, 2));
        _updateModes.calibrationUpdateMode = CalibrationUpdateMode.getObjectOfValue(Common.getSubValueFromValue(updateModeByte, 4, 2));
        binReader.addComment(getComponentUpdateModeText(), parent);
        // NumPayloads is a single byte, so a section lists at most 255 payloads. A value of zero
        // adds nothing to the existing list.
        int numPayloads = binReader.readNewField("NumPayloads", 1, false, parent).value;
        // Reads the required number of payloads from the section
        for (int payloadNumber = 1; payloadNumber <= numPayloads; payloadNumber++) {
            // Each payload is read under its own XML child named Payload1, Payload2 and so on. The
            // overload builds the concrete payload for this sensor's LUID, and adding it restamps
            // the sensor's SDT order.
            addPayload(binReader, binReader.readNewField("Payload" + payloadNumber, parent).xmlElement);
        }
    }

    /**
     * Writes the relevant sensor information to the SDT based on the sensor update mode
     *
     * @param binWriter    the object to write the binary file
     * @param sdtSensorSectionElement the XML element to which the written information should be added
     */
    public void writeSdtInfo(BinWriter binWriter, Element sdtSensorSectionElement) throws Exception {
        // Written as a placeholder of 0. The size counter is registered only after NumPayloads, so
        // it measures the payload bytes written between addSizeCounter and removeSizeCounter.
        Field dataLengthField = binWriter.writeNewField("DataLength", 2, 0, sdtSensorSectionElement); // append data length
        int updateModeByte = 0; // The update mode byte is divided into 3 2-bit sections
        if (_updateModes != null){
            // Packs the layout that readSdtInfo unpacks, so each mode value must fit in 2 bits
            // (0-3) or it overlaps the next section. Example: bus 1, GPIO 2 and calibration 1 give
            // 1 | 8 | 16 = 25.
            updateModeByte = (_updateModes.busUpdateMode.getValue() << 0)
                    | (_updateModes.gpioUpdateMode.getValue() << 2)
                    | (_updateModes.calibrationUpdateMode.getValue() << 4);
        }
        binWriter.writeNewField("updateModeByte", 1, updateModeByte, sdtSensorSectionElement);
        binWriter.addComment(getComponentUpdateModeText(), sdtSensorSectionElement);
        // Writes the required number of payloads into the section
        ArrayList<Payload> payloads = getPayloads();
        // This is a one-byte count, so the count read back matches the list only when there are at
        // most 255 payloads.
        binWriter.writeNewField("NumPayloads", 1, payloads.size(), sdtSensorSectionElement); // number of payloads
        
        // Count from here to payload processing for size purposes
        binWriter.addSizeCounter(dataLengthField);
        // Payloads are written in list order, so the order of _payloads becomes the order in the
        // SDT and the order readSdtInfo restores.
        for (int payloadNumber = 1 ; payloadNumber <= payloads.size(); payloadNumber++) {
        	Payload payload = payloads.get(payloadNumber-1);
        	Field payloadXmlField = binWriter.writeNewField("Payload" + payloadNumber, sdtSensorSectionElement); // each payload comes in an XML element with its name
            payload.writeToPdt(binWriter, payloadXmlField.xmlElement); // now write its content
        }

        // finalize counting to add the data length
        binWriter.removeSizeCounter(dataLengthField);
    }

    /**
     * Creates a copy of this sensor.
     */
    @Override
    public Sensor clone() {
        // Delegates to the copy constructor, so the clone gets equal LUID and payload values but a
        // new SDT order, default update modes and no metadata other than dependencies.
        return new Sensor(this);
    }

    public Luid getLuid() {
        return _luid;
    }

    public void setLuid(Luid luid) {
        _luid = luid;
    }

    public boolean hasPayloads(){
    	return _payloads != null && _payloads.size()>0;
    }
    
    /**
     * Retrieve the list of payloads connected to this sensor.
     */
    public ArrayList<Payload> getPayloads() {
        // Returns the live list, not a copy.
        return _payloads;
    }

    /**
     * Add a payload to this sensor, based on the provided binary data and XML.
     *
     * @param binReader The reader of the binary file.
     * @param xmlElement The XML element in which the payload's information is added.
     * @throws Exception 
     */
    public void addPayload(BinReader binReader, Element xmlElement) throws Exception {
        // The payload is created for _luid, so the LUID must be set before payloads are read.
        addPayload(PayloadUtils.createNewPayload(_luid, binReader, xmlElement));
    }
    
    /**
     * Add a payload to this sensor.
     *
     * @param payload The payload to add.
     */
    public void addPayload(Payload payload) {
        // Stamping on every add means the SDT order reflects the sensor's most recent payload
        // addition, not its first; the removal and replace methods below leave the stamp
        // unchanged.
        _sdtOrder = sortingCounter++;
        _payloads.add(payload);
    }
    
    /**
     * returns this sensor's bus payload.
     * @return this sensor's bus payload; null if none.
     */
    public BusPayload getBusPayload(){
        // Returns the first BusPayload in list order and ignores any later ones. The calibration,
        // configuration and GPIO getters below follow the same first-match rule.
        BusPayload ret = null;

        for (Payload payload : _payloads){
            if (payload instanceof BusPayload){
                ret = (BusPayload)payload;
                break;
            }
        }

        return ret;
    }

    /**
     * returns whether this sensor has a calibration payload.
     * @return "Yes" if the sensor has a calibration payload, "No" if it doesn't
     */
    public String getCalibrationStatus(){
        // Returns a display string rather than a boolean.
        String ret = "No";

        for (Payload payload : _payloads){
            if (payload instanceof CalibrationPayload){
                ret = "Yes";
                break;
            }
        }

        return ret;
    }

    /**
     * returns this sensor's calibration payload.
     * @return this sensor's calibration payload; null if none.
     */
    public CalibrationPayload getCalibrationPayload(){
        CalibrationPayload ret = null;

        for (Payload payload : _payloads){
            if (payload instanceof CalibrationPayload){
                ret = (CalibrationPayload)payload;
                break;
            }
        }

        return ret;
    }
    
    /**
     * returns this sensor's configuration payload.
     * @return this sensor's configuration payload; null if none.
     */
    public ConfigurationPayload getConfigurationPayload(){
        ConfigurationPayload ret = null;

        for (Payload payload : _payloads){
            if (payload instanceof ConfigurationPayload){
                ret = (ConfigurationPayload)payload;
                break;
            }
        }

        return ret;
    }

    /**
     * returns this sensor's GPIO payload.
     * @return this sensor's GPIO payload; null if none.
     */
    public GpioPayload getGpioPayload(){
        GpioPayload ret = null;

        for (Payload payload : _payloads){
            if (payload instanceof GpioPayload){
                ret = (GpioPayload)payload;
                break;
            }
        }

        return ret;
    }

    /**
     * Removes all bus payloads from the sensor.
     */
    public void removeAllBusPayloads() {
        // Matches are collected first and removed afterwards because removing inside the for-each
        // loop would throw ConcurrentModificationException; the other three removal methods use
        // the same pattern.
        ArrayList<Payload> payloadsToRemove = new ArrayList<Payload>();
        for (Payload payload : _payloads){
            if (payload instanceof BusPayload){
                payloadsToRemove.add(payload);
            }
        }
        _payloads.removeAll(payloadsToRemove);
    }

    /**
     * Removes all GPIO payloads from the sensor.
     */
    public void removeAllGpioPayloads() {
        ArrayList<Payload> payloadsToRemove = new ArrayList<Payload>();
        for (Payload payload : _payloads){
            if (payload instanceof GpioPayload){
                payloadsToRemove.add(payload);
            }
        }
        _payloads.removeAll(payloadsToRemove);
    }

    /**
     * Removes all calibration payloads from the sensor.
     */
    public void removeCalibrationPayloads() {
        ArrayList<Payload> payloadsToRemove = new ArrayList<Payload>();
        for (Payload payload : _payloads){
            if (payload instanceof CalibrationPayload){
                payloadsToRemove.add(payload);
            }
        }
        _payloads.removeAll(payloadsToRemove);
    }

    /**
     * Removes all configuration payloads from the sensor.
     */
    public void removeConfigurationPayloads() {
        ArrayList<Payload> payloadsToRemove = new ArrayList<Payload>();
        for (Payload payload : _payloads){
            if (payload instanceof ConfigurationPayload){
                payloadsToRemove.add(payload);
            }
        }
        _payloads.removeAll(payloadsToRemove);
    }

    /**
     * Replaces the last instance of a payload if given payload exists in this sensor. If no such payload exists, just adds it to the end of the list.
     * @param oldPayload the payload that should be replaced with the new payload (can be null, then the new payload is just added to the end)
     * @param newPayload the new payload to replace the old one. 
     */
    public void replacePayload(Payload oldPayload, Payload newPayload) {
    	// contains and lastIndexOf compare with equals, so the last payload equal to oldPayload is
    	// replaced even if it is a different object, and the new payload takes its index. A null
    	// or absent oldPayload appends newPayload, and neither branch changes the SDT order.
    	if (_payloads.contains(oldPayload)){
    		int index = _payloads.lastIndexOf(oldPayload);
    		_payloads.remove(index);
    		_payloads.add(index, newPayload);
    	} else {
    		_payloads.add(newPayload);
    	}
	}
    
    /**
     * returns a space-separated list of the interrupt pins in use by this sensor.
     * @return a space-separated list of interrupts in use by this sensor; "0" if there are none.
     */
    public String getUsedGPIOsStr(){
    	// Only the first GpioPayload is used; "0" is returned only when the sensor has no
    	// GpioPayload at all.
    	for (Payload payload : _payloads){
    		if (payload instanceof GpioPayload){
    			return ((GpioPayload)payload).getGPIOsString();
    		}
    	}

    	return "0";
    }
    
    /**
     * Returns the index of this sensor's order if the sensors list will be set according to the order they are used in the SDT
     */
    public Integer getSdtOrderIndex() {
        // Returned boxed so SdtOrderComparator can call compareTo on it.
        return _sdtOrder;
    }
    
    /**
     * Sets the index of this sensor's order if the sensors list will be set according to the order they are used in the SDT
     */
    public void setSdtOrderIndex(int newIndex) {
        _sdtOrder = newIndex;
    }
    
    /**
     * Returns the sensor's dependencies
     */
    public ArrayList<SensorData> getDependencies() {
        return _dependencies;
    }

    /**
     * Replaces the sensor's dependencies
     */
    public void setDependencies(ArrayList<SensorData> dependencies) {
        _dependencies = dependencies;
    }
    
    /**
     * Metadata is taken from other only when other has it, so a sensor without metadata never
     * clears the metadata already held here. The fields are assigned by reference, so both sensors
     * then share the same lists and array.
     */
    public void updateMetaData(Sensor other){
    	if (other._metaDataAvailable){
	    	this._dependencies = other._dependencies;
	        
	        this._possibleBusAddresses = other._possibleBusAddresses;
	        this._possibleBusTypes = other._possibleBusTypes;
	        this._possibleCalibrationFormats = other._possibleCalibrationFormats;
	        this._possibleGpio = other._possibleGpio;
	        
	        this._metaDataAvailable = true;
    	}
    	
    	// Runs whether or not other has metadata, and requires other to have a non-null LUID; it
    	// changes the existing LUID object rather than replacing it.
    	if (other.getLuid().getGivenMetadata() != null){
	    	// Update the sensor's LUID with the new metadata flags.
	    	_luid.setMetadataFlags(other.getLuid().getGivenMetadata());
	    }
    }
    
    /**
     * Gets the sensor's supported bus types
     */
    public ArrayList<BusTypes> getPossibleBusTypes() {
        return _possibleBusTypes;
    }
    
    /**
     * Gets the sensor's supported bus addresses 
     */
    public String[] getPossibleBusAddresses() {
        return _possibleBusAddresses;
    }
    
    /**
     * Gets the sensor's supported interrupts.
     */
    public ArrayList<Interrupt> getPossibleGpio() {
        return _possibleGpio;
    }
    
    /**
     * Gets the sensor's supported calibration formats.
     */
    public ArrayList<Integer> getPossibleCalibrationFormats() {
        return _possibleCalibrationFormats;
    }
    
    /**
     * Gets the sensor's update mode
     */
    public SensorUpdateModes getSensorUpdateMode() {
        return _updateModes;
    }

    /**
     * Sets the sensor's update mode
     */
    public void setSensorUpdateMode(SensorUpdateModes newMode) {
        _updateModes = newMode;
    }
    
    /**
     * Returns whether metadata is available for this sensor.
     */
    public boolean isMetadataAvailable(){
    	return _metaDataAvailable;
    }
    
    /**
     * Gets the missing dependencies of this sensor based on the current pdtFile. Only returns null if there is no PDT file loaded.
     */
    public ArrayList<SensorData> getMissingReporters(){
    	// check if the reporters can be found
    	if(_missingReporters == null){
    		// The same list object is reused and refilled on each call, so a list returned earlier
    		// changes when this method is called again.
    		_missingReporters = new ArrayList<>();
    	}
    	PdtFile pdtFile = DataStore.getInstance().getCurrentPdtFile();
    	// Returns null rather than an empty list when no PDT file is loaded, so callers can tell
    	// "unknown" apart from "nothing missing".
    	if(pdtFile == null){
    		return null;
    	}
    	_missingReporters.clear();
    	_missingReporters.addAll(pdtFile.getUnfulfilledDependencies(this));
    	return _missingReporters;
    }
    
    public String getMissingReportersStr(){
    	ArrayList<SensorData> missing = this.getMissingReporters();
    	
    	if (missing != null && missing.size() > 0 ){
    		// Example: two missing reporters out of five dependencies gives "2 sensors out of 5";
    		// the second number is the size of the whole dependency list.
    		return missing.size()+" sensors out of "+ _dependencies.size();
    	} else {
    		return "";
    	}
    }
    
    /**
     * Updates this sensor's LUID for the new PDT format version and adds a missing virtual calibration payload when upgrading to format version 4 or above.
     */
    public void onPdtFormatVersionUpdate(PdtFile pdtFile, int oldPdtVersion, int newPdtVersion) {
		// The upgrade is applied to a clone so that _luid stays unchanged if the duplicate check
		// below throws.
		Luid updatedLuid = _luid.clone();
    	updatedLuid.onPdtFormatVersionUpdate(oldPdtVersion, newPdtVersion);
    	
    	if (!updatedLuid.equals(_luid)){
    		// Sensor duplication validation
    		if (pdtFile.containsSensorWithEquivalentLuid(updatedLuid, this, false)){
    			// Throws before assigning, which stops the version update for this sensor when the
    			// file already holds another sensor with an equivalent upgraded LUID.
    			throw new UnsupportedOperationException("A LUID duplication will be created: " + updatedLuid.toString());
    		} 
    		_luid = updatedLuid;
    	}
		
	
    	// Generate calibration payloads for sensors of PDTs upgraded to format version 4 and above.
    	
    	if (oldPdtVersion < 4 && newPdtVersion >= 4){
    		if (getCalibrationPayload() == null){
    			try {
					// The first format reported for the LUID selects the virtual calibration
					// payload class to add with its default values. Any other format adds nothing,
					// and exceptions are printed and swallowed so the version update still
					// completes.
					List<CalibrationPayload.PayloadFormatInfo> formats = CalibrationPayload.getCalibrationType(_luid, -1, true);
					int currentFormat = formats.get(0).format;
					switch (currentFormat) {
					case VirtualAcclCalibrationPayload.CALIBRATION_TYPE:
						addPayload(new VirtualAcclCalibrationPayload());
						break;
					case VirtualGyroCalibrationPayload.CALIBRATION_TYPE:
						addPayload(new VirtualGyroCalibrationPayload());
						break;
					case VirtualMagCalibrationPayload.CALIBRATION_TYPE:
						addPayload(new VirtualMagCalibrationPayload());
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
    		}
    	}
	}

	/**
	 * LUID and payload checks run first, then the bus rules for physical sensors, then the
	 * calibration rule; everything goes into currentValidator so it can be stored on this sensor
	 * before being passed on.
	 */
	@Override
	public void checkValidity(Validator validator) {
		// Sanity check.
		Validator currentValidator = new Validator();
		
		_luid.checkValidity(currentValidator, this);
		
		for (Payload payload : getPayloads()){
			payload.checkValidity(currentValidator, this);
		}
	
		// Only physical sensors must have a bus, so virtual sensors skip both the missing-bus
		// check and the bus-index check.
		if (_luid.getIsPhysical()){
			if (getBusPayload() == null){
				Issue noBusPayloadIssue = new Issue(IssueType.CRITICAL, this);
				currentValidator.addIssue(noBusPayloadIssue);
				
				// With no bus and no GPIO pins the issue stays CRITICAL. With at least one GPIO
				// pin it is downgraded to WARNING and given different text.
				if (getGpioPayload() == null || getGpioPayload().getGpios().size()==0){
					noBusPayloadIssue.setMessage("There is currently no way to receive data from this sensor.");
					noBusPayloadIssue.description = "You must define this sensor's bus and/or GPIO information.";

				} else {
					// GPIO interrupts defined but no bus: rare but possible
					
					noBusPayloadIssue.setMessage("This sensor has GPIO interrupts defined but no bus information.");
					noBusPayloadIssue.description = "It is rare for a sensor to use only GPIO interrupts for communication. Consider adding bus information.";
					noBusPayloadIssue.setType(Issue.IssueType.WARNING);
				}
				// The fixer opens SensorModifier on this sensor with setBusInfoFromMetadata
				// enabled and highlights both the bus and the GPIO fields at the issue's severity.
				noBusPayloadIssue.fixer = new Fixer(this, noBusPayloadIssue) {
					@Override
					public String getFixDescription() {
						// The words "or GPIO" are added only when the sensor has no GpioPayload at
						// all.
						return "Double-click this issue to open the Sensor Modifier window, where you can add the sensor's bus " + (_sensor.getGpioPayload() == null ? "or GPIO " : "") + "information.";
					}
					
					@Override
					public void fix() {
						SensorModifier modifyWnd = new SensorModifier(this, null, _sensor, true);
						modifyWnd.setBusInfoFromMetadata(true);
						modifyWnd.highlightBusInfo(_issue._issueType);
						modifyWnd.highlightGpioInfo(_issue._issueType);
						modifyWnd.setFixDescription(_issue.description);
						
						modifyWnd.open();
					}
				};
			} else if (DataStore.getInstance().getRunType() == DataStore.RunType.FDK_RUN_PROJECT &&
					DataStore.getInstance().getFdkExecutionEnv() != null &&
					getBusPayload() != null &&
					getBusPayload().getBusType() == Enums.BusTypes.I2C.getValue()){
				
				// If the execution environment requires a certain bus index.
				int expectedBusIndex = -1;
				
				// This branch runs only for an FDK project run with a known execution environment
				// and an I2C bus. Two environment values require bus index 0, one requires 1, and
				// any other value leaves expectedBusIndex at -1 so that no index is enforced.
				switch (DataStore.getInstance().getFdkExecutionEnv()){
					case GALILEO_FULL:
					case GALILEO_LITE:
						expectedBusIndex = 0;
						break;
					case SIMICS:
						expectedBusIndex = 1;
						break;
					default:
						break;
				}
				
				// Example: in an environment that expects index 1, a bus payload with index 0
				// produces a CRITICAL issue whose fixer opens the modifier with the bus instance
				// highlighted.
				if (expectedBusIndex >= 0 && getBusPayload().getBusIndex() != expectedBusIndex){
					Issue badBusIndexIssue = new Issue(IssueType.CRITICAL, this);
					currentValidator.addIssue(badBusIndexIssue);
					
					badBusIndexIssue.setMessage("There is a mismatch between the bus instance number and the execution environment.");
					badBusIndexIssue.description = "Sensors that use an I2C bus must use bus instance 0 if their execution environment is the Galileo board; otherwise they must use bus instance 1. \n" +
												   "This sensor's bus instance is incorrect; its metadata indicates that it should use a bus instance of " + expectedBusIndex + ".";
					
					badBusIndexIssue.fixer = new Fixer(this, badBusIndexIssue) {
						
						@Override
						public String getFixDescription() {
							return "Double-click this issue to open the sensor modifier window, where you can change the bus instance.";
						}
						
						@Override
						public void fix() {
							SensorModifier modifyWnd = new SensorModifier(this, null, _sensor, true);
							modifyWnd.highlightBusInstance(_issue._issueType);
							modifyWnd.setFixDescription(_issue.description);
							
							modifyWnd.open();	
						}
					};
				}
			}
		}
		
		// Applies to physical and virtual sensors alike. The first calibration format for the LUID
		// decides whether calibration is mandatory: the listed values produce a CRITICAL issue and
		// any other value produces none. If the lookup throws, the exception is printed and the
		// check is skipped.
		if (getCalibrationPayload() == null){
			try {
				List<CalibrationPayload.PayloadFormatInfo> formats = CalibrationPayload.getCalibrationType(_luid, -1, true);
				int currentFormat = formats.get(0).format;
				switch (currentFormat) {
				case VirtualAcclCalibrationPayload.CALIBRATION_TYPE:
				case VirtualGyroCalibrationPayload.CALIBRATION_TYPE:
				case VirtualMagCalibrationPayload.CALIBRATION_TYPE:
				case GeneralCalibrationPayload.CALIBRATION_TYPE:
				case AlsCalibrationPayload.CALIBRATION_TYPE:
					Issue noCalibrationIssue = new Issue(IssueType.CRITICAL, this);
					noCalibrationIssue.setMessage("You must provide calibration data for this sensor.");
					noCalibrationIssue.description = "Sensors of this type require calibration.";
					// The fixer opens a NewCalibration window for this sensor.
					noCalibrationIssue.fixer = new Fixer(this) {
						@Override
						public void fix() {
							NewCalibration calibrationWnd = new NewCalibration(0, this, _sensor);
							calibrationWnd.open();
						}
						
						@Override
						public String getFixDescription() {
							return "Double-click this issue to add calibration data for this sensor." ;
						}
					};
					currentValidator.addIssue(noCalibrationIssue);
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Stored issues are replaced rather than added to, so each run reflects only the current
		// state. The stored list holds the same Issue objects as currentValidator, so the name
		// prefix added below also shows in _issues.
		_issues.clear();
		_issues.addAll(currentValidator.getIssues());
		
		// Prepend the sensor's name to the element name of all issues found in this sensor.
		for (Issue issue : currentValidator.getIssues()){
			// Example: an issue whose element is "Bus" on a physical sensor becomes "Physical
			// sensor: " plus the LUID text plus " - Bus"; an issue with a null element gets only
			// the sensor text.
			issue.element = this.toString() + (issue.element != null ? (" - " + issue.element) : "");
		}
		
		validator.addAll(currentValidator);
	}

	@Override
	public ArrayList<Issue> getIssues() {
		return _issues;
	}
	
	@Override
	public ArrayList<Issue> getAllIssues() {
		// Returns a new list, so callers can change it without touching _issues; it already
		// includes the LUID and payload issues gathered by checkValidity.
		ArrayList<Issue> allIssues = new ArrayList<>();
		allIssues.addAll(_issues);
		
		return allIssues;
	}
	
	/**
	 * Issues already present, compared with equals, are not added a second time.
	 */
	public void addIssue(Issue issue) {
		if (!_issues.contains(issue))
			_issues.add(issue);
	}

	@Override
	public String getElementName() {
		return toString();
	}
	
	@Override
	public String toString() {
		return (_luid.getIsPhysical() ? "Physical" : "Virtual") + " sensor: " + _luid.toString();
	}
}
