/*
 * Loads sensor, field and firmware definition XML files once and serves them as lookup tables for
 * the editor's dialogs. The singleton constructor parses the shipped sensor file, an optional
 * per-user sensor file, the fields file and the firmware file, and checks each for its expected
 * root element. It then fills the maps in a fixed order: sensor types and vendors/models, bus
 * settings, GPIO, lid actions and debug component filters. After construction every table is only
 * read. The public getters turn ids into display names and back, and fall back to the numeric text
 * when a value is not defined.
 */
package galveRen;

import DataManager.Enums;
import DataManager.SensorData;
import DataManager.WinRegistry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.eclipse.jface.bindings.keys.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InformationStore {

	/**
	 * Resolved against the process working directory by new File in the constructor, not from the
	 * class path; the same name is also the last path segment of the per-user copy.
	 */
	private final static String SENSOR_DEF_FILE = "ISS_Sensor_Definitions.xml";
	public  final static String SENSORS_DEFINITIONS_FILE_NAME = SENSOR_DEF_FILE;
	private final static String FIELDS_DEF_FILE = "fields_definitions.xml";
	private final static String FW_DEF_FILE = "fw_definitions.xml";
	/**
	 * Leading slash makes getResourceAsStream look it up from the class path root rather than next
	 * to this class's package.
	 */
	private final static String PROPERTIES_FILE = "/Properties.txt";
	public  final static String PROPERTY_NAME_VERSION = "Version";
	/**
	 * Radix used to parse debug component values, which are written in hex behind a two-character
	 * prefix.
	 */
	private final static int DBG_CONFIG_COMPONENT_VALUE_BASE = 16;
	
	
	/**
	 * One model entry filed under a vendor, sensor type and model id; several entries may share a
	 * model id and differ only in flags.
	 */
	public static class ModelInfo{
		String name = null;
		/**
		 * Stays -1 when the Model element has no Flags attribute or its value does not parse.
		 */
		int flags = -1;
		/**
		 * Created lazily by setDependencyInfo on the first dependency, so a model without
		 * Dependency children keeps null here.
		 */
		ArrayList<SensorData> dependencies = null;
		
		/**
		 * Equality and hashing use only name, so two entries with the same name compare equal
		 * whatever their flags or dependencies; name must be set before an entry is compared or
		 * hashed.
		 */
		@Override
		public boolean equals(Object other) {
			if (!(other instanceof ModelInfo)) { return false; }
			ModelInfo mInfo = (ModelInfo)other;
			return (name.equals(mInfo.name));
		}
		@Override
		public int hashCode() {
			return name.hashCode();
		}
	}

	/**
	 * Assigned only after the constructor returns normally, so a failed load leaves it null and
	 * the next getInstance call tries again.
	 */
	private static InformationStore _instance = null;
	
	private Document _sensorDef;
	private Document _userSensorDef;
	private Document _fieldsDef;
	private Document _fwDef;
	
	/**
	 * Key/value pairs read by readProperties from the class path properties resource; empty if
	 * that resource is missing or its first line is malformed.
	 */
	private HashMap<String, String> _properties = new HashMap<String, String>();
	
	/**
	 * Sensor type id to name; PHYSICAL types are stored in both this and the virtual map, VIRTUAL
	 * types only in the virtual map.
	 */
	private BiMap<Integer, String> _physicalSensorTypes = new BiMap<Integer, String>(); 
	private BiMap<Integer, String> _virtualSensorTypes = new BiMap<Integer, String>();
	private BiMap<Integer, String> _vendors = new BiMap<Integer, String>();
	/**
	 * Nested as vendor id, then sensor type id, then model id, then the list of models with that
	 * id; the physical and virtual trees are chosen by each Model's isPhysical attribute.
	 */
	private HashMap<Integer, HashMap<Integer, BiMap<Integer, ArrayList<ModelInfo>>>> _physicalModelsByVendorAndType = 
			new HashMap<Integer, HashMap<Integer, BiMap<Integer,ArrayList<ModelInfo>>>>();
	private HashMap<Integer, HashMap<Integer, BiMap<Integer, ArrayList<ModelInfo>>>> _virtualModelsByVendorAndType = 
			new HashMap<Integer, HashMap<Integer, BiMap<Integer,ArrayList<ModelInfo>>>>();
	private BiMap<Integer, String> _busTypes = new BiMap<Integer, String>();
	private BiMap<Integer, String> _busInstances = new BiMap<Integer, String>();
	private BiMap<Integer, String> _i2cBusSpeeds = new BiMap<Integer, String>();
	private BiMap<Integer, String> _uartBusSpeeds = new BiMap<Integer, String>();
	private BiMap<Integer, String> _spiBusSpeeds = new BiMap<Integer, String>();
	/**
	 * Names of BusType elements under SensorData, in document order; rebuilt by importSensorInfo.
	 */
	private ArrayList<String> _busTypesOfSensors = new ArrayList<String>();
	private ArrayList<String> _busTypesOfHeciConfig = new ArrayList<String>();
	/**
	 * Bus name to its allowed HECI speeds; only UART and SPI keys are filled.
	 */
	private HashMap<String, ArrayList<Integer>> _busSpeedsOfHeciConfig = new HashMap<String, ArrayList<Integer>>();

	/**
	 * These five maps are keyed by bus type name, not by bus type value, and are filled together
	 * per BusType by importIsBusFieldsEnabled.
	 */
	private HashMap<String, Boolean> _enabledAddressForBusType = new HashMap<String, Boolean>();
	private HashMap<String, Boolean> _enabledSpeedForBusType = new HashMap<String, Boolean>();
	private HashMap<String, Boolean> _enabledRtsCtsBusType = new HashMap<String, Boolean>();
	private HashMap<String, Boolean> _enabledPhaseForBusType = new HashMap<String, Boolean>();
	private HashMap<String, Boolean> _enabledPolarityForBusType = new HashMap<String, Boolean>();
	private BiMap<Integer, String> _gpioPurposes = new BiMap<Integer, String>();
	private BiMap<Integer, String> _gpioModes = new BiMap<Integer, String>();
	/**
	 * Lid mode actions in document order; searched linearly by value or name.
	 */
	private ArrayList<LidModeConfigurationPayload.ActionInfo> _plmActions =
			new ArrayList<LidModeConfigurationPayload.ActionInfo>();
	
	/**
	 * Debug major component: its display name and the sub-components keyed by their parsed hex
	 * value.
	 */
	public static class Parent{	
		public String name;
		public BiMap<Integer, String> children = new BiMap<Integer, String>();
	}
	/**
	 * Major component value to its Parent, filled from the firmware definition file.
	 */
	private BiMap<Integer, Parent> _debugConfFilterMaskParents = new BiMap<Integer, Parent>();

	/**
	 * Lazily creates the single instance with the fixed definition file names and the
	 * registry-derived user path; any parse or validation failure is thrown to the caller.
	 */
	public static InformationStore getInstance() throws Exception{
		if(_instance == null)
		{
			_instance = new InformationStore(SENSOR_DEF_FILE, getUserDefPath(),
											 FIELDS_DEF_FILE, FW_DEF_FILE);
		}
		return _instance;
	}

	/**
	 * Order matters: every import reads documents parsed here, and bus/GPIO/action imports need
	 * _fieldsDef while debug import needs _fwDef, so all parsing and root checks happen before the
	 * first import.
	 */
	private InformationStore(String sensorDefPath, String userSensorDefPath,
			String fieldsDefPath, String fwDefPath) throws Exception{
		//sensorDefPath - path to the sensors definition file
		//fieldsDefPath - path to the fields definition file (read only file that contains definitions for all supported fields)
		readProperties();
		// One factory and builder are shared for all four documents, so the disabled entity and
		// DTD settings apply to each parse.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// external entities and DTDs are not resolved while parsing the definition files
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// Parse failures such as a missing file or malformed XML propagate out of the constructor
		// as exceptions.
		_sensorDef = builder.parse(new File(sensorDefPath));

		// The document must contain an ISS element somewhere; otherwise loading stops with
		// ParseException.
		try {
			Node issNode = (Node)XPathFactory.newInstance().newXPath().
				compile("//"+"ISS").
				evaluate(_sensorDef, XPathConstants.NODE);
			
			if(issNode == null)
			{
				throw new ParseException("Bad XML file.");
			}
		} catch (XPathExpressionException e1) {
			e1.printStackTrace();
			throw new ParseException("Bad XML file.");
		}
		
		// The user file is optional: a null path or a path to a nonexistent file leaves
		// _userSensorDef null, and unlike the other files it gets no root element check.
		if(userSensorDefPath != null)
		{
			File f = new File(userSensorDefPath);
			if (f.exists())
			{
				_userSensorDef = builder.parse(f);
			}
		}
		// The fields file and the firmware file below must each contain an ISH element.
		_fieldsDef = builder.parse(new File(fieldsDefPath));

		try {
		Node ishNode = (Node)XPathFactory.newInstance().newXPath().
			compile("//"+"ISH").
			evaluate(_fieldsDef, XPathConstants.NODE);
		
			if(ishNode == null)
			{
				throw new ParseException("Bad XML file.");
			}
		} catch (XPathExpressionException e1) {
			e1.printStackTrace();
			throw new ParseException("Bad XML file.");
		}
		
		_fwDef = builder.parse(new File(fwDefPath));
		
		try {
			Node ishNode = (Node)XPathFactory.newInstance().newXPath().
				compile("//"+"ISH").
				evaluate(_fwDef, XPathConstants.NODE);
			
				if(ishNode == null)
				{
					throw new ParseException("Bad XML file.");
				}
			} catch (XPathExpressionException e1) {
				e1.printStackTrace();
				throw new ParseException("Bad XML file.");
			}
		
		// The shipped definitions are imported first and the user definitions afterwards into the
		// same maps, so user entries are added on top of the shipped ones.
		importSensorTypesInformation(_sensorDef);
		importVendorsInformation(_sensorDef);
		if(_userSensorDef != null)
		{
			importSensorTypesInformation(_userSensorDef);
			importVendorsInformation(_userSensorDef);
		}
		// The remaining imports read only _fieldsDef and _fwDef, so they run once regardless of
		// the user file.
		importBusInformation();
		importGPIOInformation();
		importActionInformation();
		importDebugConfigurationInfo();

	}

	/**
	 * Reads a user environment value from the Windows registry; any exception during the read, for
	 * example on a platform without the registry, yields null.
	 */
	public static String getFDKPath(){
		try{
			return WinRegistry.readString (
				    -2147483647, // HKEY_CURRENT_USER
				    "Environment",             
				    "INTEL_ISS_FDK");    

		}catch(Exception ex){
			return null;
		}
	}
	/**
	 * Builds the per-user sensor definition path as the registry value followed by the
	 * EclipsePlugin folder and the sensor file name, joined with backslashes; a failed registry
	 * read returns null so the user file is skipped.
	 */
	public static String getUserDefPath(){
		try{
			return 
				WinRegistry.readString (
				    		-2147483647, // HKEY_CURRENT_USER
				    		"Environment",             
				    		"INTEL_ISS_FDK_USER_DATA") +
				"\\EclipsePlugin" + "\\" + SENSOR_DEF_FILE;

		}catch(Exception ex){
			return null;
		}
	}
	
	/**
	 * Each line must have exactly one '=' separating key and value: "Version=2" stores Version ->
	 * "2", while "a=b=c" or "key=" (split drops the trailing empty part, leaving length 1) raises
	 * ParseException. That exception is caught below, so reading stops at the bad line and keeps
	 * the pairs read before it.
	 */
	private void readProperties()
	{
		// A missing resource is reported on stderr and loading continues with no properties.
		InputStream ins = getClass().getResourceAsStream(PROPERTIES_FILE);
		if ( ins == null ){
			System.err.println("Could not open "+ PROPERTIES_FILE +" from the JAR file.");
			return ;
		}
		InputStreamReader fi = new InputStreamReader(ins);
		try {
			BufferedReader in = new BufferedReader(fi);
			String s = null;
			// Later lines with an existing key overwrite the earlier value through HashMap.put.
			while((s = in.readLine())!= null){
				String[] fullLine = s.split("=");
				if ( fullLine.length != 2 ){
					in.close();
					throw new ParseException("Invalid line stracture: " + s);
				}
				_properties.put(fullLine[0], fullLine[1]);
			}
			in.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads every SensorType under ISS/SensorTypes, requires a non-negative integer SensorTypeId
	 * and fills the type maps according to the flag attribute; a null document is ignored so the
	 * optional user file can be passed directly.
	 */
	private void importSensorTypesInformation(Document sensorDefinition) throws ParseException{
		
		if (sensorDefinition == null) return;

		NodeList sensors_types_nodes = null;
		try {
			sensors_types_nodes = (NodeList)XPathFactory.newInstance().newXPath().
				compile("//"+"ISS/SensorTypes/SensorType").
				evaluate(sensorDefinition, XPathConstants.NODESET);
		} catch (XPathExpressionException e1) {
			e1.printStackTrace();
			throw new ParseException("Bad XML file.");
		}

		// The XPath already selects only SensorType elements; the node type and name checks below
		// keep the cast to Element from failing on anything else.
		for(int sensors_types_i = 0; sensors_types_i < sensors_types_nodes.getLength(); ++sensors_types_i){
			if (sensors_types_nodes.item(sensors_types_i).getNodeType() != Node.ELEMENT_NODE){
				continue;
			}
			if(!sensors_types_nodes.item(sensors_types_i).getNodeName().equals("SensorType"))	{
				continue;
			}
			Element sensor = (Element)sensors_types_nodes.item(sensors_types_i);
			// A missing, non-numeric or negative id aborts the whole import with ParseException
			// rather than skipping the one entry.
			Integer sensorTypeId = -1;
			try{
				sensorTypeId = Integer.valueOf(sensor.getAttribute("SensorTypeId"));
				if (sensorTypeId < 0) {
					throw new NumberFormatException("Negative sensor type ID");
				}
			}
			catch (NumberFormatException e){
				e.printStackTrace();
				throw new ParseException("Bad XML file, SensorTypeId must be a valid non-negative integer");
			}

			String sensorName = sensor.getAttribute("Name");
			if(sensorName == null) 
				throw new ParseException("Cannot read sensor name");
			// Any flag value other than exactly PHYSICAL or VIRTUAL leaves the type out of both
			// maps.
			String isPhysicalString = sensor.getAttribute("flag");
			if ( isPhysicalString != null){
				if (isPhysicalString.equals("PHYSICAL")){
					_physicalSensorTypes.put(sensorTypeId, sensorName);
					_virtualSensorTypes.put(sensorTypeId, sensorName); 
				} else if (isPhysicalString.equals("VIRTUAL")){
					_virtualSensorTypes.put(sensorTypeId, sensorName);
				}
			}
		}
	}
	
	/**
	 * Walks Vendor elements, then their SensorType children, then Model children, then each
	 * model's Dependency children, registering the vendor name and filing every model in the
	 * physical or virtual tree under vendor id, sensor type id and model id.
	 */
	private void importVendorsInformation(Document sensorDefinition) throws ParseException{
		
		if (sensorDefinition == null) return;
		
		NodeList vendor_nodes = null;
		try {
			vendor_nodes = (NodeList)XPathFactory.newInstance().newXPath().
				compile("//ISS/SensorVendors/Vendor").
				evaluate(sensorDefinition, XPathConstants.NODESET);
		} catch (XPathExpressionException e1) {
			e1.printStackTrace();
			throw new ParseException("Bad XML file.");
		}

		// Only direct children are visited at each nested level, so a Model must sit directly
		// inside a SensorType which sits directly inside a Vendor.
		for(int vendor_nodes_i = 0; vendor_nodes_i < vendor_nodes.getLength(); ++vendor_nodes_i){
			if (vendor_nodes.item(vendor_nodes_i).getNodeType() != Node.ELEMENT_NODE){
				continue;
			}
			if(!vendor_nodes.item(vendor_nodes_i).getNodeName().equals("Vendor"))				{
				continue;
			}
			Element vendorNode = (Element)vendor_nodes.item(vendor_nodes_i);
			Integer vendorId = -1;
			try{
				vendorId = Integer.valueOf(vendorNode.getAttribute("VendorId"));
				if (vendorId < 0) {
					throw new NumberFormatException("Negative vendor ID");
				}
			}
			catch (NumberFormatException e){
				e.printStackTrace();
				throw new ParseException("Bad XML file, VendorId must be a valid non-negative integer");
			}
			
			// The vendor is registered before its models are read, so a later error inside a model
			// still leaves the vendor name in _vendors.
			String vendorName = vendorNode.getAttribute("VendorName");
			if(vendorName == null)	throw new ParseException("Cannot read vendor name");
			_vendors.put(vendorId, vendorName);

			// Sensor type ids here get no non-negative check, unlike VendorId and the ids in
			// importSensorTypesInformation.
			NodeList vendorSensorTypes = vendorNode.getChildNodes();
			for(int vendorSensorTypes_i=0; vendorSensorTypes_i < vendorSensorTypes.getLength(); ++vendorSensorTypes_i){
				if (vendorSensorTypes.item(vendorSensorTypes_i).getNodeType() != Node.ELEMENT_NODE){
					continue;
				}
				if(!vendorSensorTypes.item(vendorSensorTypes_i).getNodeName().equals("SensorType"))				{
					continue;
				}
				
				Element sensorElement = (Element)vendorSensorTypes.item(vendorSensorTypes_i);
				if (sensorElement == null){ continue; }
				
				int sensorTypeId = -1;
				String sensorAttributeStr = sensorElement.getAttribute("SensorTypeId");
				if(sensorAttributeStr == null)		throw new ParseException("Cannot read the sensor type ID");
				try { sensorTypeId = Integer.valueOf(sensorAttributeStr); } 
				catch(NumberFormatException e){
					throw new ParseException("Cannot parse the sensor type ID value from: "+sensorAttributeStr);
				}
				
				NodeList vendorSensorNodes = sensorElement.getChildNodes();
				for(int vendorSensor_i = 0; vendorSensor_i < vendorSensorNodes.getLength(); ++vendorSensor_i){
					if (vendorSensorNodes.item(vendorSensor_i).getNodeType() != Node.ELEMENT_NODE){
						continue;
					}
					if(!vendorSensorNodes.item(vendorSensor_i).getNodeName().equals("Model"))				{
						continue;
					}
					Element modelNode = (Element)vendorSensorNodes.item(vendorSensor_i);
					ModelInfo mi = new ModelInfo();
					
					// A non-numeric ModelId is only printed, so the model is still filed under
					// model id -1.
					int modelId = -1;
					try { modelId = Integer.valueOf(modelNode.getAttribute("ModelId")); } catch(NumberFormatException e){ e.printStackTrace(); }
					// Only the exact text true makes a model physical; anything else, including
					// True, files it in the virtual tree.
					String isPhysicalString = modelNode.getAttribute("isPhysical");
					boolean isPhysical = (isPhysicalString != null && isPhysicalString.equals("true"));
					
					// ModelName takes priority; FriendlyName is used when ModelName is empty, and
					// a model with neither is skipped entirely.
					String modelName = modelNode.getAttribute("ModelName");
					if(modelName == null || modelName.isEmpty()) 
					{
						modelName = modelNode.getAttribute("FriendlyName");
						if(modelName == null || modelName.isEmpty()) { continue; }				
					}
					mi.name = modelName;
					

					// Flags must be a decimal integer; a bad value is reported on stderr and flags
					// keeps -1.
					String flagsStr = modelNode.getAttribute("Flags");
					if (flagsStr != null && !flagsStr.isEmpty())
					{
						try {
							mi.flags = Integer.valueOf(flagsStr);
						} catch (NumberFormatException e) {
							System.err.println("Invalid flags value: "+flagsStr);
						}
					}
					
					// Dependencies are attached before the model is stored; setDependencyInfo
					// silently drops any dependency whose numbers do not parse.
					NodeList depNodes = modelNode.getChildNodes();
					for(int dep_i = 0; dep_i < depNodes.getLength(); ++dep_i){
						if (depNodes.item(dep_i).getNodeType() != Node.ELEMENT_NODE){
							continue;
						}
						if(!depNodes.item(dep_i).getNodeName().equals("Dependency"))				{
							continue;
						}
						Element depNode = (Element)depNodes.item(dep_i);
						setDependencyInfo(mi, depNode);
					}
					
					// The three get-or-create steps below build the nested maps on demand, so
					// repeated vendors, types and model ids from the shipped and user files merge
					// into the same branches.
					HashMap<Integer, HashMap<Integer, BiMap<Integer, ArrayList<ModelInfo>>>> vendorsMap = null;
					if (isPhysical){
						vendorsMap = _physicalModelsByVendorAndType;
					} else {
						vendorsMap = _virtualModelsByVendorAndType;
					}
					
					HashMap<Integer, BiMap<Integer, ArrayList<ModelInfo>>> sensorsTypeMap = vendorsMap.get(vendorId);
					if(sensorsTypeMap == null){
						sensorsTypeMap = new HashMap<Integer, BiMap<Integer,ArrayList<ModelInfo>>>();
						vendorsMap.put(vendorId, sensorsTypeMap);
					}
					
					BiMap<Integer, ArrayList<ModelInfo>> modelsMap = sensorsTypeMap.get(sensorTypeId);
					if(modelsMap == null){
						modelsMap = new BiMap<Integer, ArrayList<ModelInfo>>();
						sensorsTypeMap.put(sensorTypeId, modelsMap);
					}
					
					// Models with the same id are appended to one list; getModelInfo with flags
					// later picks among them.
					ArrayList<ModelInfo> models = modelsMap.getForward(modelId);
					if(models == null){
						models = new ArrayList<InformationStore.ModelInfo>();
						modelsMap.put(modelId, models);
					}
					
					models.add(mi);
				}
			}
		}
	}
	
	/**
	 * Builds one SensorData from a Dependency element's attributes and appends it to the model's
	 * list; a NumberFormatException from any attribute drops this dependency without touching
	 * others already added.
	 */
	private void setDependencyInfo(ModelInfo mi, Element depNode)
	{
		try
		{
			// The SensorData is added to the model only at the end, so a failure part way through
			// leaves nothing half-filled in mi.dependencies.
			SensorData sd = new SensorData();
			String sensorType = depNode.getAttribute("SensorTypeId");
			String vendor = depNode.getAttribute("Vendor");
			String model = depNode.getAttribute("Model");
			String instance = depNode.getAttribute("InstanceId");
			String flags = depNode.getAttribute("Flags");
			String dependencyType= depNode.getAttribute("DependencyType");
			
			if(sensorType!=null)
			{
				sd.setTypeId(Integer.valueOf(sensorType));
			}
			
			// An empty Vendor or Model attribute means any vendor or model and is stored as -1.
			if(vendor!=null && !vendor.isEmpty())
			{
				sd.setVendorId(Integer.valueOf(vendor));
			}
			else
			{
				sd.setVendorId(-1);
			}
			
			if(model!=null && !model.isEmpty())
			{
				sd.setModelId(Integer.valueOf(model));
			}
			else
			{
				sd.setModelId(-1);
			}
			
			if(instance!=null && !instance.isEmpty())
			{
				sd.setInstanceId(Integer.valueOf(instance));
			}
			
			if(flags!=null && !flags.isEmpty())
			{
				sd.setFlags(Integer.valueOf(flags));
			}			
			
			if(dependencyType!=null)
			{
				int i = Integer.valueOf(dependencyType);
				// DependencyType is an ordinal into Enums.DependencyTypes, so for example 1
				// selects the second constant.
				sd.setDependencyType(Enums.DependencyTypes.values()[i]);
			}
			
			// The list is created here on first use, which keeps dependencies null for models with
			// no valid dependency.
			if(mi.dependencies == null)
			{
				mi.dependencies = new ArrayList<SensorData>();
			}
			
			mi.dependencies.add(sd);
			
		}
		catch (NumberFormatException e)
		{
			System.err.println("Cannot add dependency info to the model ["+mi.name+"], some of the values are not valid integers.");
		}
	
	}
	
	/**
	 * Reads elements matching //ISH/parent/middle/child in the fields file into outputBiMap, using
	 * the integer Value attribute as key and Name as value. For example ("Bus", "BusSpeeds/I2C",
	 * "BusSpeed") compiles to //ISH/Bus/BusSpeeds/I2C/BusSpeed, since middleNodeName may itself
	 * contain a slash.
	 */
	private void importSimpleFieldInfo(String parentNodeName, String middleNodeName, 
				String childNodeName, boolean allowNegativeValue, 
				BiMap<Integer, String> outputBiMap) throws ParseException{

		NodeList fieldNodes = null;
		try {
			String compileStr = "//"+"ISH/"+parentNodeName+"/"+middleNodeName+"/"+childNodeName;
			fieldNodes = (NodeList)XPathFactory.newInstance().newXPath().
				compile(compileStr).
				evaluate(_fieldsDef, XPathConstants.NODESET);
		} catch (XPathExpressionException e1) {
			e1.printStackTrace();
			throw new ParseException("Bad XML file.");
		}

		for(int fieldI = 0; fieldI < fieldNodes.getLength(); ++fieldI){
			if (fieldNodes.item(fieldI).getNodeType() != Node.ELEMENT_NODE){
				continue;
			}
			if(!fieldNodes.item(fieldI).getNodeName().equals(childNodeName)){
				continue;
			}
			Element field = (Element)fieldNodes.item(fieldI);
			Integer fieldValue = -1;
			try{
				fieldValue = Integer.valueOf(field.getAttribute("Value"));
				// With allowNegativeValue false a value such as -1 is rejected; a non-numeric
				// Value is rejected in either case, and both abort the import.
				if (!allowNegativeValue && fieldValue < 0) {
					throw new NumberFormatException("Negative " +childNodeName );
				}
			}
			catch (NumberFormatException e){
				e.printStackTrace();
				throw new ParseException("Bad XML file, Value of "+childNodeName+" must be a valid non-negative integer");
			}

			String fieldName = field.getAttribute("Name");
			if(fieldName == null)	throw new ParseException("Cannot read "+childNodeName);
			// The Value attribute becomes the numeric id that the name lookups return.
			outputBiMap.put(fieldValue, fieldName);
		}
	}


	/**
	 * For each BusType in the fields file, records which settings the editor should offer for that
	 * bus name; a setting is on only when its attribute is exactly True, so true or a missing
	 * attribute means off.
	 */
	private void importIsBusFieldsEnabled() throws ParseException{
		
		NodeList busTypesNode = null;
		try {
			busTypesNode = (NodeList)XPathFactory.newInstance().newXPath().
				compile("//ISH/Bus/BusTypes/BusType").
				evaluate(_fieldsDef, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
			throw new ParseException("Bad XML file.");
		}

		for(int busTypeI = 0; busTypeI < busTypesNode.getLength(); ++busTypeI)	{
			if (busTypesNode.item(busTypeI).getNodeType() != Node.ELEMENT_NODE){
				continue;
			}
			if(!busTypesNode.item(busTypeI).getNodeName().equals("BusType"))	{
				continue;
			}
			Element element = (Element)busTypesNode.item(busTypeI);
			boolean hasAddress = false;
			boolean hasSpeed = false;
			boolean hasRtsCts = false;
			boolean hasPhase = false;
			boolean hasPolarity = false;
			String busTypeName = null;
			
			try{
				busTypeName = element.getAttribute("Name");
				if(busTypeName == null)	throw new ParseException("Cannot read the bus type's name");
				
				// String.equals is case-sensitive, so these checks accept only True with a capital
				// T.
				String check = element.getAttribute("HasAddress");
				hasAddress = check.equals("True");
			
				check = element.getAttribute("HasSpeed");
                hasSpeed = check.equals("True");
			
				check = element.getAttribute("HasRtsCts");
                hasRtsCts = check.equals("True");
			
				check = element.getAttribute("HasPhase");
                hasPhase = check.equals("True");
			
				check = element.getAttribute("HasPolarity");
                hasPolarity = check.equals("True");
				
			}catch (NumberFormatException e){
				e.printStackTrace();
				throw new ParseException("Bad XML file");
			}

			// All five maps get an entry for every bus name, so the isXEnabledForBusType getters
			// return false only for names that never appeared.
			_enabledAddressForBusType.put(busTypeName, hasAddress);
			_enabledSpeedForBusType.put(busTypeName, hasSpeed);
			_enabledRtsCtsBusType.put(busTypeName, hasRtsCts);
			_enabledPhaseForBusType.put(busTypeName, hasPhase);
			_enabledPolarityForBusType.put(busTypeName, hasPolarity);
			
		}

	}

	/**
	 * Bus value tables are filled first, then the per-bus feature flags, the sensor bus list and
	 * the HECI bus lists and speeds, all from the fields file.
	 */
	private void importBusInformation() throws ParseException{
		importSimpleFieldInfo("Bus", "BusTypes", "BusType", false, _busTypes);
		importSimpleFieldInfo("Bus", "BusInstances","BusInstance",false,_busInstances);
		importSimpleFieldInfo("Bus", "BusSpeeds/I2C", "BusSpeed",false,_i2cBusSpeeds);
		importSimpleFieldInfo("Bus", "BusSpeeds/UART", "BusSpeed",false,_uartBusSpeeds);
		importSimpleFieldInfo("Bus", "BusSpeeds/SPI", "BusSpeed",false,_spiBusSpeeds);		
		importIsBusFieldsEnabled();
		importSensorInfo();
		importHeciConfigInformation();
	}
	
	/**
	 * Collects, in document order, the bus type names a sensor may use, from
	 * ISH/SensorData/BusTypes.
	 */
	private void importSensorInfo() throws ParseException{
		NodeList busTypesNode = null;
		try {
			busTypesNode = (NodeList)XPathFactory.newInstance().newXPath().
				compile("//ISH/SensorData/BusTypes/BusType").
				evaluate(_fieldsDef, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
			throw new ParseException("Bad XML file.");
		}

		// The list is replaced rather than cleared, so a reference handed out by
		// getSensorRelevantBusTypes before a reload would keep the old contents.
		_busTypesOfSensors = new ArrayList<String>();
		
		for(int busTypeI = 0; busTypeI < busTypesNode.getLength(); ++busTypeI)	{
			if (busTypesNode.item(busTypeI).getNodeType() != Node.ELEMENT_NODE){
				continue;
			}
			if(!busTypesNode.item(busTypeI).getNodeName().equals("BusType"))	{
				continue;
			}
			Element element = (Element)busTypesNode.item(busTypeI);
			String busTypeName = element.getAttribute("Name");
			_busTypesOfSensors.add(busTypeName);			
		}
	}
	
	/**
	 * Collects the bus type names allowed for HECI configuration and their permitted speeds; only
	 * UART and SPI speed lists are loaded, each from its own BusSpeeds child.
	 */
	private void importHeciConfigInformation() throws ParseException{
		NodeList busTypesNode = null;
		try {
			busTypesNode = (NodeList)XPathFactory.newInstance().newXPath().
				compile("//ISH/HeciConfiguration/BusTypes/BusType").
				evaluate(_fieldsDef, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
			throw new ParseException("Bad XML file.");
		}

		_busTypesOfHeciConfig = new ArrayList<String>();
		
		for(int busTypeI = 0; busTypeI < busTypesNode.getLength(); ++busTypeI)	{
			if (busTypesNode.item(busTypeI).getNodeType() != Node.ELEMENT_NODE){
				continue;
			}
			if(!busTypesNode.item(busTypeI).getNodeName().equals("BusType"))	{
				continue;
			}
			Element element = (Element)busTypesNode.item(busTypeI);
			String busTypeName = element.getAttribute("Name");
			_busTypesOfHeciConfig.add(busTypeName);			
		}
		
		// A bus with no BusSpeed entries still gets a key, mapped to an empty list.
		_busSpeedsOfHeciConfig = new HashMap<String, ArrayList<Integer>>();
		_busSpeedsOfHeciConfig.put("UART", getSpeedsOfHeciByBusType("UART"));
		_busSpeedsOfHeciConfig.put("SPI", getSpeedsOfHeciByBusType("SPI"));
		
	}

	
	/**
	 * Returns the numeric text of each BusSpeed under ISH/HeciConfiguration/BusSpeeds/<bus>, in
	 * document order; an empty list when there are none.
	 */
	private ArrayList<Integer> getSpeedsOfHeciByBusType(String bus) throws ParseException
	{
		NodeList busSpeedNode = null;
		ArrayList<Integer> speedsList = new ArrayList<Integer>();
		
		try {
			busSpeedNode = (NodeList)XPathFactory.newInstance().newXPath().
				compile("//ISH/HeciConfiguration/BusSpeeds/"+bus+"/BusSpeed").
				evaluate(_fieldsDef, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
			throw new ParseException("Bad XML file.");
		}

		for(int speedI = 0; speedI < busSpeedNode.getLength(); ++speedI)	{
			
			if (busSpeedNode.item(speedI).getNodeType() != Node.ELEMENT_NODE){
				continue;
			}
			if(!busSpeedNode.item(speedI).getNodeName().equals("BusSpeed"))	{
				continue;
			}
			Element element = (Element)busSpeedNode.item(speedI);
			Integer value = -1;
			try{
				// The value comes from the element's text, not an attribute:
				// <BusSpeed>9600</BusSpeed> gives 9600, while text with surrounding spaces or a
				// negative number aborts the import.
				value = Integer.valueOf(element.getTextContent());
				if (value < 0) {
					throw new NumberFormatException("Not a non negative integer value.");
				}
			}
			catch (NumberFormatException e){
				e.printStackTrace();
				throw new ParseException("Bad XML file, Id 'value' be a valid non-negative value");
			}
		
			speedsList.add(value);
		}
		return speedsList;
	
	}
	
	/**
	 * Both GPIO tables map the Value attribute to the Name text, and negative values are rejected.
	 */
	private void importGPIOInformation() throws ParseException{
		importSimpleFieldInfo("GPIO", "Modes", "Mode",false,_gpioModes);
		importSimpleFieldInfo("GPIO", "Purposes","Purpose",false,_gpioPurposes);
	}
	
	/**
	 * Builds one ActionInfo per Action element with its non-negative Value, Name and NeedGpio
	 * setting, in document order.
	 */
	private void importActionInformation() throws ParseException{
		NodeList items = null;
		try {
			items = (NodeList)XPathFactory.newInstance().newXPath().
				compile("//ISH/Actions/Action").evaluate(_fieldsDef, XPathConstants.NODESET);
		} catch (XPathExpressionException e1) {
			e1.printStackTrace();
			throw new ParseException("Bad XML file.");
		}

		for(int i = 0; i < items.getLength(); ++i){
			if (items.item(i).getNodeType() != Node.ELEMENT_NODE){
				continue;
			}
			if(!items.item(i).getNodeName().equals("Action")){
				continue;
			}
			Element actionNode = (Element)items.item(i);
			Integer actionValue = -1;
			try{
				actionValue = Integer.valueOf(actionNode.getAttribute("Value"));
				if (actionValue < 0) {
					throw new NumberFormatException("Negative action value");
				}
			}
			catch (NumberFormatException e){
				e.printStackTrace();
				throw new ParseException("Bad XML file, Value of 'Action' must be a valid non-negative integer");
			}

			String actionName = actionNode.getAttribute("Name");
			if(actionName == null)	throw new ParseException("Cannot read the action name");
			String needGpioStr = actionNode.getAttribute("NeedGpio");
			
			LidModeConfigurationPayload.ActionInfo ai = new LidModeConfigurationPayload.ActionInfo();
			ai.name = actionName;
			ai.value = actionValue;
			// NeedGpio is on only for the exact text True.
			ai.needGpio = (needGpioStr != null) && (needGpioStr.equals("True"));
			_plmActions.add(ai);
		}
	}
	
	/**
	 * Reads debug major components from the firmware definition file, each with its hex value,
	 * name and SubComponent children, into _debugConfFilterMaskParents.
	 */
	private void importDebugConfigurationInfo() throws ParseException{
		NodeList filterNode = null;
		try {
			// The // steps allow MajorComponents and MajorComponent to sit at any depth below
			// ComponentFilter.
			filterNode = (NodeList)XPathFactory.newInstance().newXPath().
				compile("//ISH/DebugConfiguration/ComponentFilter//MajorComponents//MajorComponent").
				evaluate(_fwDef, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
			throw new ParseException("Bad XML file.");
		}

		for(int debugConfFilterMaskI = 0; debugConfFilterMaskI < filterNode.getLength(); ++debugConfFilterMaskI)	{
			if (filterNode.item(debugConfFilterMaskI).getNodeType() != Node.ELEMENT_NODE){
				continue;
			}
			if(!filterNode.item(debugConfFilterMaskI).getNodeName().equals("MajorComponent"))	{
				continue;
			}
			Element element = (Element)filterNode.item(debugConfFilterMaskI);
			Integer componentValue = -1;
			try{
				String valStr = element.getAttribute("value");
				// The first two characters are dropped before hex parsing: a value of 0x1F becomes
				// 1F, which is 31; a value shorter than two characters throws from substring and
				// is not turned into ParseException here.
				componentValue = Integer.parseInt(
						valStr.substring(2),DBG_CONFIG_COMPONENT_VALUE_BASE);
				if (componentValue < 0) {
					throw new NumberFormatException("Negative Value");
				}
			}
			catch (NumberFormatException e){
				e.printStackTrace();
				throw new ParseException("Bad XML file, Id 'value' be a valid non-negative hex value");
			}
			
			Parent parent = new Parent();
			parent.name = element.getAttribute("Name");
			if(parent.name == null)	throw new ParseException("Cannot read field name");
			_debugConfFilterMaskParents.put(componentValue, parent);
			
			// Only direct SubComponent children are read; their values use the same two-character
			// prefix and hex radix.
			NodeList childFilterNode = element.getChildNodes();
			for(int childI = 0; childI < childFilterNode.getLength(); ++childI)	{
				if (childFilterNode.item(childI).getNodeType() != Node.ELEMENT_NODE){
					continue;
				}
				
				if(!childFilterNode.item(childI).getNodeName().equals("SubComponent"))	{
					continue;
				}
				Element childElement = (Element)childFilterNode.item(childI);
				Integer childValue = -1;
				try{
					// A sub-component value that does not parse as hex aborts the whole import
					// with ParseException.
					childValue = Integer.parseInt(
							childElement.getAttribute("value").substring(2),DBG_CONFIG_COMPONENT_VALUE_BASE);
					if (componentValue < 0) {
						throw new NumberFormatException("Negative Value");
					}
				}
				catch (NumberFormatException e){
					e.printStackTrace();
					throw new ParseException("Bad XML file, 'value' must be a valid non-negative hex value");
				}
				
				String childName = childElement.getAttribute("Name");
				if(childName == null)	throw new ParseException("Cannot read field name");
				parent.children.put(childValue, childName);
			} 
		}
	}
	
	/**
	 * Returns null for a key not present in the properties resource, including every key when that
	 * resource could not be read.
	 */
	public String getProperty(String key){

		return _properties.get(key);

	}
	
	
	/**
	 * Returns a new sorted copy, so callers may change it without affecting the store.
	 */
	public ArrayList<String> getAllSensorTypeNames(boolean isPhysical){
		ArrayList<String> names = new ArrayList<String>();
		names.addAll((isPhysical ? _physicalSensorTypes : _virtualSensorTypes).getValueList());
		Collections.sort(names);
		return names;
	}

	/**
	 * Unknown ids fall back to their decimal text, for example 57 gives "57", so callers always
	 * get something to display.
	 */
	public String getSensorTypeName(int sensorTypeId, boolean isPhysical){
		String name = (isPhysical ? _physicalSensorTypes : _virtualSensorTypes).getForward(sensorTypeId);
		return name != null ? name : String.valueOf(sensorTypeId);
	}

	/**
	 * Inverse of getSensorTypeName: a name not in the map is parsed as a number, so "57" gives 57
	 * and a non-numeric unknown name gives null.
	 */
	public Integer getSensorTypeId(String sensorTypeName, boolean isPhysical){
		Integer id = (isPhysical ? _physicalSensorTypes : _virtualSensorTypes).getBackward(sensorTypeName);
		if (id == null) {
			try {
				return Integer.valueOf(sensorTypeName);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return id;
	}
	
	
	public ArrayList<String> getAllVendorNames(){
		ArrayList<String> names = new ArrayList<String>();
		names.addAll(_vendors.getValueList());
		Collections.sort(names);
		return names;
	}

	public String getVendorName(int vendorId){
		String name = _vendors.getForward(vendorId);
		return name != null ? name : String.valueOf(vendorId);
	}
	
	public Integer getVendorId(String vendorName){
		Integer id = _vendors.getBackward(vendorName);
		if (id == null) {
			try {
				return Integer.valueOf(vendorName);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return id;
	}

	/**
	 * Returns the sorted names of every model under the vendor and sensor type, across all model
	 * ids and flag variants; null when the vendor or sensor type has no models in the chosen tree.
	 */
	public ArrayList<String> getAllModelsOfVendorAndSensorType(boolean isPhysical, int sensorTypeId, int vendorId){

		HashMap<Integer, BiMap<Integer, ArrayList<ModelInfo>>> sensorsTypeMap = (isPhysical ? _physicalModelsByVendorAndType : _virtualModelsByVendorAndType).get(vendorId);
		if ( sensorsTypeMap == null ){
			return null;
		}

		BiMap<Integer, ArrayList<ModelInfo>> modelsMap = sensorsTypeMap.get(sensorTypeId);
		if(modelsMap == null){
			return null;
		}

		// Each model id maps to a list, so the lists are flattened before names are collected;
		// variants with the same name appear more than once.
		ArrayList<ModelInfo> modelsOfVendor = new ArrayList<ModelInfo>();
		for ( ArrayList<ModelInfo> modelsList : modelsMap.getValueList() )
		{
			modelsOfVendor.addAll(modelsList);
		}
		ArrayList<String> names = new ArrayList<String>();
		for(ModelInfo mi : modelsOfVendor){
			names.add(mi.name);
		}

		Collections.sort(names);
		return names;
	}
	/**
	 * Returns the live list of all variants stored for the model id, or null when the vendor,
	 * sensor type or model id is not present.
	 */
	public ArrayList<ModelInfo> getModelInfo(boolean isPhysical, int sensorTypeId, int vendorId, int modelId){
		
		HashMap<Integer, BiMap<Integer, ArrayList<ModelInfo>>> sensorsTypeMap = (isPhysical ? _physicalModelsByVendorAndType : _virtualModelsByVendorAndType).get(vendorId);
		if ( sensorsTypeMap == null ){
			return null;
		}

		BiMap<Integer, ArrayList<ModelInfo>> modelsMap = sensorsTypeMap.get(sensorTypeId);
		if(modelsMap == null){
			return null;
		}


		return modelsMap.getForward(modelId);
	}

	/**
	 * Picks the first variant whose flags match by wrapping both flag values in Luid objects with
	 * all other fields zero and comparing them with staticEqualFlags; null when none matches or
	 * nothing is stored.
	 */
	public ModelInfo getModelInfo(boolean isPhysical, int sensorTypeId, int vendorId, int modelId, int flags){
		ArrayList<ModelInfo> minfos = getModelInfo(isPhysical, sensorTypeId, vendorId, modelId);
		
		if(minfos == null){
			return null;
		}
		
		for ( ModelInfo mi : minfos ){
			Luid luid = new Luid(0,0,0,0,mi.flags);
			if(luid.staticEqualFlags(new Luid(0,0,0,0,flags))){
				return mi;
			}
		}
		return null;
	}
	
	/**
	 * Uses the first variant for the model id regardless of flags; when none exists the model id's
	 * decimal text is returned.
	 */
	public String getModelName(boolean isPhysical, int sensorTypeId, int vendorId, int modelId){
		ArrayList<ModelInfo> models = getModelInfo(isPhysical,sensorTypeId, vendorId, modelId);
		String name = (models != null && models.size() > 0) ? models.get(0).name : null;
		return name != null ? name : String.valueOf(modelId);
	}
	
	/**
	 * Negative flags mean no flag filter and defer to the four-argument version; otherwise the
	 * variant must match the flags or the decimal model id is returned.
	 */
	public String getModelName(boolean isPhysical, int sensorTypeId, int vendorId, int modelId,int flags){
		if(flags < 0){
			return getModelName(isPhysical, sensorTypeId, vendorId, modelId);
		}
		ModelInfo mi = getModelInfo(isPhysical, sensorTypeId, vendorId, modelId, flags);
		String name = mi != null ? mi.name : null;
		return name != null ? name : String.valueOf(modelId);
	}
	
	/**
	 * Searches every model id's variants for an exact name match; returns null when the vendor or
	 * sensor type is absent, but -1 when they exist and no model has that name.
	 */
	public Integer getModelId(boolean isPhysical, int sensorTypeId, int vendorId, String modelName){
		
		HashMap<Integer, BiMap<Integer, ArrayList<ModelInfo>>> sensorsTypeMap = (isPhysical ? _physicalModelsByVendorAndType : _virtualModelsByVendorAndType).get(vendorId);

		if ( sensorsTypeMap == null ) return null;
		
		BiMap<Integer, ArrayList<ModelInfo>> modelsMap = sensorsTypeMap.get(sensorTypeId);
		
		if(modelsMap == null)
		{
			return null;
		}
		
		for (Integer modelId : modelsMap.getForwardMap().keySet())
		{
			for (ModelInfo mi: modelsMap.getForward(modelId))
			{
				if ( mi.name.equals(modelName) ){ return modelId; }
			}
		}

		return -1;
	}

	/**
	 * Looks up the model variant named by the sensor's Luid fields, with the sub-type id used as
	 * the model id, and copies its dependency list onto the sensor; with no match the sensor's
	 * dependencies are set to null.
	 */
	public void setDependenciesInfoToSensor(Sensor sensor) {
		Luid luid = sensor.getLuid();

		ModelInfo mi = getModelInfo(luid.getIsPhysical(), luid.getSensorTypeId(), luid.getVendorId(), luid.getSensorSubTypeId(), luid.getFlags());
		
		if (mi != null)
		{
			sensor.setDependencies(mi.dependencies);
		}
		else
		{
			sensor.setDependencies(null);
		}
		
	}
	
	
	
	/**
	 * Returns a copy of the bus names in the order getValueList yields them; unlike the sensor
	 * type and vendor lists these are not sorted.
	 */
	public ArrayList<String> getAllBusTypeNames(){
		return new ArrayList<String>(_busTypes.getValueList());
	}

	public String getBusTypeName(int busTypeId){
		String name = _busTypes.getForward(busTypeId);
		return name != null ? name : String.valueOf(busTypeId);
	}

	/**
	 * Returns null for an unknown name; unlike getSensorTypeId there is no fallback to parsing the
	 * name as a number.
	 */
	public Integer getBusTypeId(String busTypeName){
		return _busTypes.getBackward(busTypeName);
	}

	public ArrayList<String> getAllBusInstanceNames(){
		return new ArrayList<String>(_busInstances.getValueList());
	}

	public String getBusInstanceName(int busInstanceId){
		String name = _busInstances.getForward(busInstanceId);
		return name != null ? name : String.valueOf(busInstanceId);
	}
	
	public Integer getBusInstanceValue(String busInstanceName){
		return _busInstances.getBackward(busInstanceName);
	}


	// bus type: 0 = I2C, 1 = UART, 2 = SPI
	public ArrayList<String> getAllBusSpeedNames(int busType){
		
		ArrayList<String> names = new ArrayList<String>();
		
		// Any other bus type code leaves the list empty.
		if(busType == BusPayloadI2c.BUS_TYPE)
			names.addAll(_i2cBusSpeeds.getValueList());
		else if(busType == BusPayloadUart.BUS_TYPE)
			names.addAll(_uartBusSpeeds.getValueList());
		else if(busType == BusPayloadSpi.BUS_TYPE)
				names.addAll(_spiBusSpeeds.getValueList());
		
		return names;
	}


	/**
	 * The name comes from the speed table chosen by busType; an unknown bus type or speed id gives
	 * the id's decimal text.
	 */
	public String getBusSpeedName(int busType, int busSpeedId){
		String name = null;
		
		if(busType == BusPayloadI2c.BUS_TYPE)
			name = _i2cBusSpeeds.getForward(busSpeedId);
		else if(busType == BusPayloadUart.BUS_TYPE)
			name = _uartBusSpeeds.getForward(busSpeedId);
		else if(busType == BusPayloadSpi.BUS_TYPE)
			name = _spiBusSpeeds.getForward(busSpeedId);
		
		return name != null ? name : String.valueOf(busSpeedId);
	
	}
	
	/**
	 * Returns null when the bus type code is not 0, 1 or 2 or the name is not in that table.
	 */
	public Integer getBusSpeedValue(int busType, String busSpeedName){
		
		if(busType == BusPayloadI2c.BUS_TYPE)
			return _i2cBusSpeeds.getBackward(busSpeedName);
		else if(busType == BusPayloadUart.BUS_TYPE)
			return _uartBusSpeeds.getBackward(busSpeedName);
		else if(busType == BusPayloadSpi.BUS_TYPE)
			return _spiBusSpeeds.getBackward(busSpeedName);
		
		return null;
	}

	
	public ArrayList<String> getAllGpioPurposeNames(){
		return new ArrayList<String>(_gpioPurposes.getValueList());
	}

	public String getGpioPurposeName(int gpioPurposeId){
		String name = _gpioPurposes.getForward(gpioPurposeId);
		return name != null ? name : String.valueOf(gpioPurposeId);
	}

	public Integer getGpioPurposeId(String gpioPurposeName){
		return _gpioPurposes.getBackward(gpioPurposeName);
	}

	public ArrayList<String> getAllGpioModesNames(){
		return new ArrayList<String>(_gpioModes.getValueList());
	}
	
	public String getGpioModeName(int gpioModeId){
		String name = _gpioModes.getForward(gpioModeId);
		return name != null ? name : String.valueOf(gpioModeId);
	}
	
	public Integer getGpioModeId(String gpioModeName){
			return _gpioModes.getBackward(gpioModeName);
	}
	
	/**
	 * Returns the stored list itself, so changes made by the caller change what later lookups see.
	 */
	public ArrayList<LidModeConfigurationPayload.ActionInfo> getAllPlmActions(){
		return _plmActions;
	}
	
	/**
	 * Linear search returning the first action with the value, or null; actions read later with a
	 * duplicate value are never returned here.
	 */
	public LidModeConfigurationPayload.ActionInfo getPlmActionById(int value){
		for (LidModeConfigurationPayload.ActionInfo ai : _plmActions){
			if ( ai.value == value ){ return ai; }
		}
		return null;
	}

	public LidModeConfigurationPayload.ActionInfo getPlmActionByName(String name){
		for (LidModeConfigurationPayload.ActionInfo ai : _plmActions){
			if ( ai.name.equals(name) ){	return ai; }
		}
		return null;
	}
	

	/**
	 * The busType argument is a bus name such as the Name attribute of a BusType; names never
	 * loaded give false.
	 */
	public boolean isAddressEnabledForBusType(String busType)
	{
		Boolean enabled = _enabledAddressForBusType.get(busType);
		return (enabled != null) ? enabled : false;
	}

	public boolean isSpeedEnabledForBusType(String busType)
	{
		Boolean enabled = _enabledSpeedForBusType.get(busType);
		return (enabled != null) ? enabled : false;
	}
	
	public boolean isRtsCtsEnabledForBusType(String busType)
	{
		Boolean enabled = _enabledRtsCtsBusType.get(busType);
		return (enabled != null) ? enabled : false;
	}
	
	public boolean isPhaseEnabledForBusType(String busType)
	{
		Boolean enabled = _enabledPhaseForBusType.get(busType);
		return (enabled != null) ? enabled : false;
	}
	
	public boolean isPolarityEnabledForBusType(String busType)
	{
		Boolean enabled = _enabledPolarityForBusType.get(busType);
		return (enabled != null) ? enabled : false;
	}
	
	/**
	 * This getter and the two HECI getters below hand out the stored collections themselves, not
	 * copies.
	 */
	public ArrayList<String> getSensorRelevantBusTypes()
	{
		return _busTypesOfSensors;
	}
	
	public ArrayList<String> getHeciConfigRelevantBusTypes()
	{
		return _busTypesOfHeciConfig;
	}
	
	public HashMap<String, ArrayList<Integer>> getHeciConfigRelevantBusSpeeds()
	{
		return _busSpeedsOfHeciConfig;
	}
	
	/**
	 * Builds a new map from each major component's value to its name, leaving out the
	 * sub-components.
	 */
	public HashMap<Integer,String> getAllDebugConfFilterMaskNames(){
		HashMap<Integer,String> names = new HashMap<Integer,String>();
		Integer id;
		for (Iterator<Integer> itr = _debugConfFilterMaskParents.getForwardMap().keySet().iterator();itr.hasNext();){
			id = itr.next();			
			names.put(id, _debugConfFilterMaskParents.getForward(id).name);
		}
		return names;
	}
	/**
	 * Returns the sub-component map stored in the matching Parent, not a copy, or null when no
	 * major component has that value.
	 */
	public BiMap<Integer,String> getDebugConfFilterMaskChildren(int filterMask){
		Parent parent = _debugConfFilterMaskParents.getForward(filterMask);
		if(parent == null){
			return null;
		}
		return parent.children;
	}
}
