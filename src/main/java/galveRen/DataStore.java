/*
 * Holds one shared, lazily created store for the editor's loaded PDT files, global sensor list,
 * selected file and device, debug configuration and run mode. Loading runs from loadNVARPackage or
 * loadFromPdtBin into loadPdtContent, which checks the format version, parses the binary with
 * PdtReader, then exports XML if a destination was set through setXmlDestPath or
 * setNVARPackageXml. Saving runs PdtWriter into a BinWriter and writes the file. Device operations
 * act on the current PDT file, so a file must be made current, through setCurrentPdtFile,
 * addPdtFile or a load, before addDevice, createNewDefaultDevice or getCurrentDevice is called.
 * clearData resets all of this, including the record of which format version has already been
 * loaded.
 */
package galveRen;

import DataManager.Enums;
import DataManager.SensorData;
import DataManager.SensorDataManager;

import binTools.BinReader;
import binTools.BinWriter;
import binTools.XmlExporter;

import telviNo.TelviNo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Node;

import packaging.NvarPackage;

/**
 * This class implements a singleton that holds the globally accessible PDT data - Devices and Sensors
 * as well as the debug configuration data.
 * In addition, this class holds information about the state of the PDT editor - The most obvious example for that
 * is the pdtFormatVersion.
 */
public class DataStore {


	/**
	 * Created by the first getInstance call and returned by every later call.
	 */
	private static DataStore _instance = null;

	/**
	 * checkPDTFormatVersion accepts versions from this minimum to the maximum. New and saved
	 * content uses the maximum, and only that version counts as editable.
	 */
	public static final int MIN_SUPPORTED_PDT_VERSION = 0;
	public static final int MAX_SUPPORTED_PDT_VERSION = 4;
	public static final int PDT_CURRENT_FORMAT_VERSION = MAX_SUPPORTED_PDT_VERSION;
	public static final int SENSOR_INFO_PDT_TYPE = 1;
	private static final String PDT_CONTENT_XML_FILE_NAME = "PDT_content.xml";

	// member variables:
	private TelviNo _telviNo;

	/**
	 * isFdkRun treats both FDK values as FDK runs. STAND_ALONE is the default.
	 */
	public enum RunType {
		STAND_ALONE,
		FDK_EDIT_PDT,
		FDK_RUN_PROJECT
	}
	/**
	 * addPdtFile keeps this list free of entries that are equal to one already in it.
	 */
	private ArrayList<PdtFile> _pdtFiles = new ArrayList<>();
	private PdtFile  _currentPdtFile = null;
	/**
	 * Kept unique by addGlobalSensor and by the pruning that getGlobalSensors does on every call.
	 */
	private ArrayList<Sensor> _globalSensors = null;
	// PDT format version that is currently worked on, or will be written to a PDT
	private int _pdtFormatVersion = PDT_CURRENT_FORMAT_VERSION;
	private Device _currentDevice = null;
	private File _xmlOutFile = null;
	/**
	 * A null value means no file has been checked since the last clearData.
	 */
	private Integer _lastCheckedPdtVersion = null;											// used to identify if there are different pdt versions in loaded pdt files.
	private RunType _runType = RunType.STAND_ALONE;
	private Enums.ExecutionEnvironments _fdkExecutionEnv = null;

	/**
	 * Stays null until initPDTExternalInfo runs.
	 */
	private PDTExternalInfo _externalInfo = null;

	//
	// static functions:

	public static DataStore getInstance() {
		if (_instance == null)
			_instance = new DataStore();
		return _instance;
	}

	//
	// class functions:

	private DataStore() {
		// Must exist before clearData runs, because clearData empties this list.
		_globalSensors =  new ArrayList<>();
		clearData();
	}

	/**
	 * Repeated calls keep the same holder. A null path leaves any earlier path unchanged.
	 */
	public void initPDTExternalInfo(String pdtExternalInfoDocPath){
		// create the PDT External Info holder if it does not exist yet
		if (_externalInfo == null) {
			_externalInfo = new PDTExternalInfo();
		}

		if(pdtExternalInfoDocPath != null) {
			// set path to PDT External Info file
			_externalInfo.setPdtExternalInfoDocPath(pdtExternalInfoDocPath);
		}
	}
	public PDTExternalInfo getPDTExternalInfo(){
		return _externalInfo;
	}
	public int getPdtFormatVersion() {
		return _pdtFormatVersion;
	}

	/**
	 * Each file gets both the old and the new version before the field changes. For example, going
	 * from 4 to 3 calls onPdtFormatVersionUpdate(4, 3) on every loaded file.
	 */
	public void setPdtFormatVersion(int ver) {
		for (PdtFile pf :_pdtFiles){
			pf.onPdtFormatVersionUpdate(_pdtFormatVersion, ver);
		}
		_pdtFormatVersion = ver;
	}

	/**
	 * Returns false for every version except the current one, for example after a version 2 file
	 * has been loaded.
	 */
	public boolean isPdtFormatVersionSupportEditing() {
		return getPdtFormatVersion() == DataStore.PDT_CURRENT_FORMAT_VERSION ;
	}

	public ArrayList<PdtFile> getPdtFiles (){
		return _pdtFiles;
	}

	public void setCurrentPdtFile(PdtFile f) {
		_currentPdtFile  = f;
	}

	public PdtFile getCurrentPdtFile() {
		return _currentPdtFile;
	}

	/**
	 * Returns the first loaded file that holds the device, or null if none does.
	 */
	public PdtFile getPdtOfDevice(Device d){
		for (PdtFile f : _pdtFiles){
			if (f.hasDevice(d))
				return f;
		}
		return null;
	}

	/**
	 * Adding a file that is already present still makes it current but returns false.
	 * loadFromPdtBin uses this result to decide whether a failed load must remove the file again.
	 */
	public boolean addPdtFile(PdtFile f) {
		boolean newFile = false;
		if( !_pdtFiles.contains(f)){
			_pdtFiles.add(f);
			newFile= true;
		}
		setCurrentPdtFile(f);
		return newFile;
	}

	/**
	 * Rebuilds the list and keeps the first of each group of equal sensors, in order. For example,
	 * [A, B, A] becomes [A, B].
	 */
	public void removeDuplicatedGlobalSensors() {
		ArrayList<Sensor> copy = new ArrayList<>();
		// make a copy of global sensor
		for (Sensor s : _globalSensors) {
			copy.add(s);
		}
		// clear global sensor and fill withs non duplicated sensors
		_globalSensors.clear();
		for (Sensor s : copy) {
			if(! _globalSensors.contains(s)) {
				_globalSensors.add(s);
			}
		}
	}

	/**
	 * Prunes the live list and returns that list itself, so a caller's changes alter the store.
	 */
	public ArrayList<Sensor> getGlobalSensors() {
		// make sure there are only unique sensors in global sensor list
		removeDuplicatedGlobalSensors();
		return _globalSensors;
	}

    /**
     * Scans the devices of every loaded file, not only the current one.
     */
    public ArrayList<Device> getDevicesOfSensor(Sensor s){
    	ArrayList<Device> res = new ArrayList<>();
    	for (Device d : getDevices()){
    		if (d.getSensors().contains(s))
    			res.add(d);
	    }
    	return res;
    }

	/**
	 * Replaces the last equal entry in the global list with a clone. Every file is asked to
	 * replace the sensor whether or not the global list held it.
	 */
	public void replaceSensor(Sensor oldSensor, Sensor replacement) {
		if (_globalSensors.contains(oldSensor))
		_globalSensors.set(_globalSensors.lastIndexOf(oldSensor), replacement.clone());

		for (PdtFile f : _pdtFiles){
			f.replaceSensor(oldSensor, replacement);
		}
	}

	public void addGlobalSensor(Sensor s) {
		// make sure we do not add a sensor that is already present
		if(_globalSensors.contains(s)) {
			return;
		}
		_globalSensors.add(s);

	}

	/**
	 * Builds a new list that joins the devices of all files in load order.
	 */
	public ArrayList<Device> getDevices() {
		ArrayList<Device> res = new ArrayList<>();
		for (PdtFile f: _pdtFiles){
			res.addAll(f.getDevices());
		}
		return res;
	}

	/**
	 * Falls back to the devices of all files when no file is current.
	 */
	public ArrayList<Device> getDevicesOfCurrentPdt() {
		if(_currentPdtFile==null){
			return getDevices();
		}
		return _currentPdtFile.getDevices();
	}

	/**
	 * Walks the siblings from the first child, skipping whitespace text and other nodes, until a
	 * node's name matches exactly. It throws if the siblings run out without a match.
	 */
	public static Node getChildNodeByName(Node parent, String name) throws Exception {
		// search correct Node using tag name:
		// (there may be spaces between tags and text stuff)
		Node cur = parent.getFirstChild();
		while (cur != null && !cur.getNodeName().equals(name)) {
			cur = cur.getNextSibling();
		}
		if (cur == null) {
			throw new Exception("corrupted XML file: Missing " + name + " Tag.");
		}
		return cur;
	}

	/**
	 * checks if a given PDT format version is supported by the PDT GUI.
	 */
	public void checkPDTFormatVersion(int version) {
		if (version < MIN_SUPPORTED_PDT_VERSION ||version > MAX_SUPPORTED_PDT_VERSION )
		{
			String supportedVer = "The minimal supported format version is " + MIN_SUPPORTED_PDT_VERSION + " and the maximal is " +
					MAX_SUPPORTED_PDT_VERSION + ".";
			// Uses the singular wording when the range is a single version.
			if(MIN_SUPPORTED_PDT_VERSION==MAX_SUPPORTED_PDT_VERSION)
			{
				supportedVer = "The supported format version is " + MIN_SUPPORTED_PDT_VERSION + ".";
			}

			throw new UnsupportedOperationException(
					"The format version of the PDT file (" + version + ") is not supported in this version of the PDT editor. " +
							supportedVer);
		}

		if (_lastCheckedPdtVersion != null &&
		    version != _lastCheckedPdtVersion.intValue())
		    throw new UnsupportedOperationException(
		    		"All the PDT files must have the same format version.");

		_lastCheckedPdtVersion = version;
	}

	/**
	 * Appends the device to the current file. If it is that file's first device it also becomes
	 * the current device. The result is the new device's index, so a file that already holds two
	 * devices returns 2.
	 */
	public int addDevice(Device d){
		_currentPdtFile.addDevice(d);
		if(_currentPdtFile.getDevices().size() == 1)
			_currentDevice = _currentPdtFile.getDevices().get(0);
		return _currentPdtFile.getDevices().size()-1;
	}

	public int addDevice(PdtFile pdtFile, Device d){
		setCurrentPdtFile(pdtFile);
	    return addDevice(d);
	}

	/**
	 * Returns a copy. getCurrentDevice may create a default device as a side effect.
	 */
	public ArrayList<Sensor> getAllPhysicalSensors(){
    	ArrayList<Sensor> res = new ArrayList<>();
    	if(getCurrentDevice() != null)
    		res.addAll(getCurrentDevice().getPhysicalSensors());
    	return res;
	}

	public ArrayList<Sensor> getAllAlgorithms(){
    	ArrayList<Sensor> res = new ArrayList<>();
    	if(getCurrentDevice() != null)
    		res.addAll(getCurrentDevice().getAlgorithms());
    	return res;
	}

	public void setCurrentDevice(Device d){ _currentDevice = d; }

	/**
	 * A negative index clears the selection. Any other value indexes the current file's device
	 * list.
	 */
	public void setCurrentDevice(int i) {
		if (i < 0)
			_currentDevice = null;
		else
		_currentDevice = _currentPdtFile.getDevices().get(i);
	}

	/**
	 * The returned index from addDevice is used to read the new device back from the current file.
	 */
	public Device createNewDefaultDevice(){
		Device d = new Device(Device.DeviceDefaults.INTEL_BASELINE_SENSORS.productID,
                Device.DeviceDefaults.INTEL_BASELINE_SENSORS.vendorID,1, 0, this);
		return _currentPdtFile.getDevices().get(addDevice(d));
	}

	/**
	 * When no device is selected, takes the current file's first device or adds a default one if
	 * the file is empty, so calling this getter can add a device.
	 */
	public Device getCurrentDevice(){
    	if (_currentDevice == null){
    		if (_currentPdtFile.getDevices().size() == 0)
    			_currentDevice = createNewDefaultDevice();
    		else
    			_currentDevice = _currentPdtFile.getDevices().get(0);
	    }
		return _currentDevice;
	}

	/**
	 * Removes by index only. _currentDevice is left as it was, even if it referred to the removed
	 * device.
	 */
	public void removeDevice(int i){
		_currentPdtFile.getDevices().remove(i);
	}

	/**
	 * Files that have a path are unlocked, and a failure is printed and skipped so the remaining
	 * files are still unlocked. Resetting _lastCheckedPdtVersion lets the next load use any
	 * supported version.
	 */
	public void clearData() {
		_currentDevice = null;
		_globalSensors.clear();
		for (PdtFile f: _pdtFiles){
			try{
				if (f.getPath() != null)
					f.unlock();
			}catch (Exception e){
				System.err.println(e.getMessage());
			}

		}
		_pdtFiles.clear();
		setCurrentPdtFile(null);
		_pdtFormatVersion = PDT_CURRENT_FORMAT_VERSION;
		_lastCheckedPdtVersion = null;
		_telviNo = null;

		_xmlOutFile = null;
	}

	public void setXmlDestPath(File xmlPath) {
		_xmlOutFile = xmlPath;
	}

	/**
	 * Exports the PDT content as XML to the configured destination, if any.
	 * If the destination is a directory, the file is named PDT_CONTENT_XML_FILE_NAME.
	 * @param dataSrc source of the XML data
	 * @throws TransformerException
	 */
	public void exportPdtXml(XmlExporter dataSrc) throws TransformerException {
		// With no destination set, nothing is exported.
		if (_xmlOutFile == null)
			return;

		if (_xmlOutFile.isDirectory()) {
			if (_xmlOutFile.exists()) {
				String filePath = _xmlOutFile.getPath() ;
				filePath = filePath + File.separator + PDT_CONTENT_XML_FILE_NAME;
				dataSrc.exportXML(filePath);
			}
		}
		else {
			dataSrc.exportXML(_xmlOutFile.getAbsolutePath());
		}

	}

	/**
	 * The format version is taken from the first byte that getSubFile returns. Because Java bytes
	 * are signed, raw values above 127 come out negative and fail the range check.
	 */
	private void loadPdtContent(PdtFile file, BinReader reader) throws Exception {

		// check PDT format version:
		byte[] binVer = reader.getSubFile(0, 1, null, null);
		int pdtVer = binVer[0];

		checkPDTFormatVersion(pdtVer);
		// create the PDT reader
		PdtReader pdtReader = new PdtReader( reader, file);
		try {

			// Read binary PDT and create DOM XML(property value) in memory:
			pdtReader.parsePdtContent();

		}
		finally
		{
			// Runs in finally, so XML is exported even when parsing fails.
			exportPdtXml(reader);
		}
	}

	/**
	 * The file is added and made current before reading begins. If any exception occurs, the file
	 * is removed, unlocked and the current file cleared, and the format version of the loaded files
	 * is set back, but only when this call added it, and the exception is rethrown. In-memory data
	 * takes priority over reading from the file's path.
	 */
	public void loadFromPdtBin(PdtFile file, byte[] data) throws IOException, Exception {
		file.unlock();
		file.accessAttempt();
		boolean addedFile = addPdtFile(file);
		Integer lastCheckedPdtVersion = _lastCheckedPdtVersion;
		try {

			// read the entire PDT to an array
			BinReader reader = new BinReader(true, "ISH");
			if (data != null) reader.setBinary(data);
			else reader.loadBinary(file.getPath());
			file.lock();
			loadPdtContent(file, reader);
		}
		catch (Exception e) {
			if (addedFile){
				_pdtFiles.remove(file);
				setCurrentPdtFile(null);
				file.unlock();
				_lastCheckedPdtVersion = lastCheckedPdtVersion;
			}
			throw e;
		}

		// select first device as the current one (since by default no device is selected):
		if (file.getDevices().size() > 0) setCurrentDevice(0);
	}

	public void loadFromPdtBin(PdtFile file) throws IOException, Exception{
		loadFromPdtBin(file, null);

	}

	/**
	 * Any failure is printed and rethrown as UnsupportedOperationException. The configuration is
	 * stored only when reading and parsing both succeed.
	 */
	public void loadDebugConfig(TelviNo telviNo) throws UnsupportedOperationException {
        System.out.println("Loading debug configurations...");
		// read the configuration file to a string and parse it
		try {
			BinReader reader = telviNo.readFile( );
			telviNo.readTelviNo(reader);
			setTelviNoData(telviNo);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new UnsupportedOperationException("Cannot load and parse the debug configurations file.");
		}
	}

	/**
	 * Later exports go to a directory next to the package, named after its path plus "_XML_files".
	 */
	public void setNVARPackageXml(String filePath){
		File file = new File(filePath);
		File xmlDest = new File(file.getPath() + "_XML_files");
		xmlDest.mkdir();
		setXmlDestPath(xmlDest);
	}

	/**
	 * This method will read NVAR Package and load PDT content and Debug Configuration data into the PDT Editor.
	 * @param contentPath absolute path for the NVAR binary
	 * @throws Exception
	 */
	public void loadNVARPackage(String contentPath) throws Exception{
		// The PDT part and the debug part are both optional. The PDT bytes go through
		// loadFromPdtBin, with the package path as the file's path.
		NvarPackage nvarPackage = new NvarPackage();
		nvarPackage.setBinPath(contentPath);


		// read package and extract PDT and debug conf data
		nvarPackage.readNvarPackage();

		// load binary Pdt Content
		byte[] pdtContent = nvarPackage.getPdtContent();
		byte[] debugConfContent = nvarPackage.getDebugConfContent();
		PdtFile file = null;
		if ( pdtContent != null) {
			file = new PdtFile(contentPath);
			loadFromPdtBin(file, pdtContent);
		}
		// load debug conf content
		if( debugConfContent != null) {
			TelviNo telviNo = new TelviNo();
			// trace_config.xml is targeted only when the XML destination is an existing directory.
			if(_xmlOutFile != null && _xmlOutFile.exists() && _xmlOutFile.isDirectory()) {
				telviNo.setXmlPath(_xmlOutFile.getPath() + File.separator + "trace_config.xml");
			}
			BinReader configReader = telviNo.readBinaryData(debugConfContent);
			telviNo.readTelviNo(configReader);
			setTelviNoData(telviNo);
		}
	}

	/**
	 * Makes f current, writes the binary to its path, locks it, and then exports XML from the
	 * writer's content.
	 */
	public void saveToPdtBin(PdtFile f) throws Exception {

		f.unlock();
		f.accessAttempt();

		setCurrentPdtFile(f);

		BinWriter writer = new BinWriter(true, "ISH");
		PdtWriter pdtwriter= new PdtWriter(writer, f);
		pdtwriter.writePdtContent();
		writer.createBin(f.getPath());
		f.lock();
		// gen an xml
		exportPdtXml(writer);
		System.out.println("A PDT file has been saved at: " + f.getPath());

	}

	public void setTelviNoData(TelviNo dbgconf) {
		_telviNo = dbgconf;
	}

	public TelviNo getTelviNoData() {
		return _telviNo;
	}

	/**
	 * Builds one Sensor and one Luid for each imported entry and adds the sensor to the given
	 * device, or to the current device if none is given. A null pdt means the current file. With
	 * delete_others set, the file then deletes sensors whose LUIDs were not imported.
	 */
	public void importSensors(String importfolder, boolean delete_others, PdtFile pdt, Device device) throws Exception{

		ArrayList<SensorData> importedSensors = SensorDataManager.getSensorsInfoFromFiles(importfolder);
		ArrayList<Luid> luids = new ArrayList<>();
		if(pdt == null){
			pdt = _currentPdtFile;
		}
		for (SensorData sd : importedSensors) {
			luids.add(new Luid(sd));
			Sensor s = new Sensor(sd);

		Device selectedDevice = getCurrentDevice()!= null ? getCurrentDevice() : getDevices().get(0);
			pdt.addImportedSensorToDevice(s, device != null ? device : selectedDevice, true);
		}
		if (delete_others) {
			pdt.deleteAllOtherSensors(luids);
		}
	}

	public void setRunType(RunType type) {
		_runType = type;
	}

	public RunType getRunType(){
		return _runType;
	}

	public boolean isFdkRun(){
		return (_runType == RunType.FDK_EDIT_PDT || _runType == RunType.FDK_RUN_PROJECT);
	}

	public void setFdkExecutionEnv(Enums.ExecutionEnvironments env) {
		_fdkExecutionEnv = env;
	}

	public Enums.ExecutionEnvironments getFdkExecutionEnv() {
		return _fdkExecutionEnv;
	}
}
