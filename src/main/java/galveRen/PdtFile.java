/*
 * One PDT image as edited in the window: its devices (each with its sensors), the board
 * description tables (BDT), the SKU id and the path of the file on disk. While the file is open in
 * the editor an OS lock is held on it (see lock). The file is also the top of the validation tree:
 * checkValidity adds the file-level issues and then validates every device. Ignored issues are
 * kept in memory here and read from and written to the PDT external info XML through
 * DataStore.getPDTExternalInfo().
 *
 * Sensor filtering XML (filterSensors), for example:
 *   <SensorFiltering>
 *     <Device Index="0">
 *       <Sensor SensorTypeId="1" VendorId="2" ModelId="3" InstanceId="0"/>
 *     </Device>
 *   </SensorFiltering>
 * Device Index is the 0-based position of the device in this file. A device that is not named
 * keeps all its sensors; a named device keeps only the sensors matching one of its Sensor
 * entries (none if it has no entry). SensorTypeId is required; VendorId, ModelId and InstanceId
 * may be left out to match any value. Numbers are decimal or 0x-prefixed hex.
 */
package galveRen;

import DataManager.Enums;
import DataManager.SensorData;

import binTools.BinWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import galveRen.validation.Validator;
import galveRen.validation.Validator.Issue;
import galveRen.validation.Validator.Issue.IssueType;

public class PdtFile extends AbstractValidatable {

	public static final String ELEMENT_NAME = "PDT File";

	/**
	 * The lock covers one byte far beyond the end of the file. Other instances of the editor (and
	 * programs that lock the whole file) are refused, while this editor can still read and write
	 * the file's content through other streams (on Windows a lock over the content would block
	 * them, including the NVAR package written to the same path).
	 */
	private static final long LOCK_POSITION = Long.MAX_VALUE - 1;

	/** The static LUID flag bits (calibrated, physical, ms_ext, android_ext, synthetic). */
	private static final int STATIC_FLAGS_MASK = 0x1F;
	private static final int PHYSICAL_FLAG = 0x02;

	private String _path;
	private ArrayList<Device> _devices = new ArrayList<Device>();
	private ArrayList<BoardDescriptionTable> _bdtObjects = new ArrayList<BoardDescriptionTable>();
	private int _skuId = 0;

	// The lock that is actually held, whatever the path is now.
	private RandomAccessFile _lockFile = null;
	private FileLock _lock = null;
	private String _lockedKey = null;

	/** Canonical path -> the PdtFile of this editor that holds the lock on it. */
	private static HashMap<String, PdtFile> _lockHolders = new HashMap<String, PdtFile>();

	/** The file's own issues (not those of its devices and sensors). */
	private ArrayList<Issue> _issues = new ArrayList<Issue>();

	/** Null while nothing is known; read once from the external info file. */
	private ArrayList<Issue> _ignoredIssues = null;
	private boolean _ignoredIssuesLoaded = false;

	/**
	 * @param path the file's path; null or "" for a file that has not been saved yet.
	 */
	public PdtFile(String path) {
		_path = path;
	}

	/* ************************** Path and lock ************************** */

	public String getPath() {
		return _path;
	}

	public void setPath(String path) {
		_path = path;
	}

	private boolean hasPath() {
		return _path != null && !_path.isEmpty();
	}

	/**
	 * The absolute folder that holds the file, or null when there is no path yet.
	 */
	public String getDirectoryPath() {
		if (!hasPath())
			return null;
		return new File(_path).getAbsoluteFile().getParent();
	}

	/**
	 * The path as shown to the user; "" for a new file, never null.
	 */
	public String getDisplayedPath() {
		return _path == null ? "" : _path;
	}

	/**
	 * The file name without a ".bin" extension, e.g. "C:\p\pdt.bin" gives "pdt"; "" without a path.
	 */
	public String getPDTName() {
		if (!hasPath())
			return "";
		String name = new File(_path).getName();
		if (name.toLowerCase().endsWith(".bin"))
			name = name.substring(0, name.length() - ".bin".length());
		return name;
	}

	/**
	 * Takes the lock on the file at the current path. Nothing happens without a path, for a file
	 * that does not exist, or when a lock is already held. If another PdtFile of this editor holds
	 * the lock on the same file (e.g. one that was discarded without unlocking), the lock moves to
	 * this one. A file that is locked by another program, or cannot be opened for writing, throws
	 * UnsupportedOperationException.
	 */
	public void lock() throws IOException {
		if (_lock != null || !hasPath())
			return;
		File file = new File(_path);
		if (!file.isFile())
			return;

		String key = file.getCanonicalPath();
		PdtFile holder = _lockHolders.get(key);
		if (holder != null && holder != this)
			holder.unlock();

		RandomAccessFile raf = openForLock(file);
		FileLock lock = null;
		try {
			lock = tryLock(raf.getChannel(), file);
		} finally {
			if (lock == null)
				raf.close();
		}
		_lockFile = raf;
		_lock = lock;
		_lockedKey = key;
		_lockHolders.put(key, this);
	}

	/**
	 * Releases the lock this object holds, also after setPath changed the path. Does nothing when
	 * no lock is held.
	 */
	public void unlock() throws IOException {
		if (_lock == null)
			return;
		if (_lockHolders.get(_lockedKey) == this)
			_lockHolders.remove(_lockedKey);
		RandomAccessFile raf = _lockFile;
		FileLock lock = _lock;
		_lock = null;
		_lockFile = null;
		_lockedKey = null;
		try {
			lock.release();
		} finally {
			raf.close();
		}
	}

	/**
	 * Checks that the file at the current path can be used: a file that does not exist yet is
	 * fine; an existing one must be a writable file that no other program holds locked (a lock
	 * held by this editor does not count). Failures throw UnsupportedOperationException with a
	 * message for the user.
	 */
	public void accessAttempt() throws IOException {
		if (!hasPath())
			return;
		File file = new File(_path);
		if (!file.exists())
			return;
		if (file.isDirectory())
			throw new UnsupportedOperationException("The path " + _path + " is a folder, not a PDT file.");

		RandomAccessFile raf = openForLock(file);
		try {
			if (_lockHolders.containsKey(file.getCanonicalPath()))
				return;
			FileLock lock = tryLock(raf.getChannel(), file);
			lock.release();
		} finally {
			raf.close();
		}
	}

	private RandomAccessFile openForLock(File file) {
		try {
			return new RandomAccessFile(file, "rw");
		} catch (FileNotFoundException e) {
			throw new UnsupportedOperationException("The file " + file.getPath() + " cannot be opened for writing. " +
					"Make sure it is not read-only and not in use by another program.");
		}
	}

	/** Never returns null: a lock that cannot be taken throws UnsupportedOperationException. */
	private FileLock tryLock(FileChannel channel, File file) throws IOException {
		FileLock lock = null;
		try {
			lock = channel.tryLock(LOCK_POSITION, 1, false);
		} catch (OverlappingFileLockException e) {
			lock = null;
		}
		if (lock == null)
			throw new UnsupportedOperationException("The file " + file.getPath() + " is in use by another program. " +
					"Close it there and try again.");
		return lock;
	}

	/* ************************** Devices and sensors ************************** */

	/** The live list of devices. */
	public ArrayList<Device> getDevices() {
		return _devices;
	}

	public void addDevice(Device d) {
		_devices.add(d);
	}

	public boolean removeDevice(Device d) {
		return _devices.remove(d);
	}

	/** Whether this file holds that very device; Device.equals compares content. */
	public boolean hasDevice(Device d) {
		return containsSame(_devices, d);
	}

	/**
	 * All sensors of all devices, in device order; a sensor listed in several devices appears once.
	 */
	public ArrayList<Sensor> getAllSensors() {
		ArrayList<Sensor> res = new ArrayList<Sensor>();
		for (Device d : _devices) {
			for (Sensor s : d.getSensors()) {
				if (!containsSame(res, s))
					res.add(s);
			}
		}
		return res;
	}

	private static <T> boolean containsSame(ArrayList<T> list, T item) {
		for (T other : list) {
			if (other == item)
				return true;
		}
		return false;
	}

	/**
	 * The sensors that have payloads, each once, in SDT order (the order in which they last had a
	 * payload added; stable for equal stamps).
	 */
	public ArrayList<Sensor> getSensorsThatHasPayloads() {
		ArrayList<Sensor> res = new ArrayList<Sensor>();
		for (Sensor s : getAllSensors()) {
			// An equal sensor in another device would give a second SDT entry with the same LUID.
			if (s.hasPayloads() && !res.contains(s))
				res.add(s);
		}
		Collections.sort(res, new Sensor.SdtOrderComparator());
		return res;
	}

	public void replaceSensor(Sensor oldSensor, Sensor replacement) {
		for (Device d : _devices) {
			d.replaceSensor(oldSensor, replacement);
		}
	}

	/**
	 * Deletes, from every device, the sensors whose LUID statically matches none of the given ones.
	 */
	public void deleteAllOtherSensors(ArrayList<Luid> keep) {
		for (Device d : _devices) {
			d.deleteAllOtherSensors(keep);
		}
	}

	/**
	 * Adds an imported sensor to the device. With mergeWithExisting set, a device that already
	 * holds statically equal sensors (same LUID apart from instance and bits 6-7) takes the
	 * imported metadata into each of them instead, and the imported sensor is not added.
	 */
	public void addImportedSensorToDevice(Sensor s, Device d, boolean mergeWithExisting) {
		if (mergeWithExisting && d.getSensorByStaticLuid(s.getLuid()) != null) {
			for (Sensor existing : d.getSensors()) {
				if (existing.getLuid().staticEquals(s.getLuid()))
					existing.updateMetaData(s);
			}
			return;
		}
		d.addSensor(s);
		DataStore.getInstance().addGlobalSensor(s);
	}

	/**
	 * True if a sensor of this file other than exclude (compared by identity) has an equivalent
	 * LUID: statically equal (type, vendor, model, static flags) and, unless ignoreInstance is set,
	 * of the same instance. The not_exposed and custom bits do not count.
	 */
	public boolean containsSensorWithEquivalentLuid(Luid luid, Sensor exclude, boolean ignoreInstance) {
		for (Sensor s : getAllSensors()) {
			if (s == exclude)
				continue;
			if (isEquivalent(s.getLuid(), luid, ignoreInstance))
				return true;
		}
		return false;
	}

	private static boolean isEquivalent(Luid a, Luid b, boolean ignoreInstance) {
		return a.staticEquals(b) && (ignoreInstance || a.getInstanceId() == b.getInstanceId());
	}

	/**
	 * The entries of s.getDependencies() that no other sensor of this file satisfies (the same
	 * SensorData objects, never null). A dependency matches a sensor of its type; vendor or model
	 * -1 matches any; instance 0xFF or -1 means the instance of s. When the dependency's flags are
	 * valid, the physical bit must be equal and its other static flag bits must be set on the
	 * sensor.
	 */
	public ArrayList<SensorData> getUnfulfilledDependencies(Sensor s) {
		ArrayList<SensorData> res = new ArrayList<SensorData>();
		if (s.getDependencies() == null)
			return res;
		ArrayList<Sensor> sensors = getAllSensors();
		for (SensorData dependency : s.getDependencies()) {
			boolean fulfilled = false;
			for (Sensor candidate : sensors) {
				if (candidate != s && satisfies(candidate.getLuid(), dependency, s)) {
					fulfilled = true;
					break;
				}
			}
			if (!fulfilled)
				res.add(dependency);
		}
		return res;
	}

	private static boolean satisfies(Luid luid, SensorData dependency, Sensor dependent) {
		if (luid.getSensorTypeId() != dependency.getTypeId())
			return false;
		if (dependency.getVendorId() >= 0 && luid.getVendorId() != dependency.getVendorId())
			return false;
		if (dependency.getModelId() >= 0 && luid.getSensorSubTypeId() != dependency.getModelId())
			return false;
		int instance = dependency.getInstanceId();
		if (instance == 0xFF || instance == -1)
			instance = dependent.getLuid().getInstanceId();
		if (luid.getInstanceId() != instance)
			return false;
		int flags = dependency.getFlagsAsInteger();
		if (flags >= 0) {
			int required = flags & STATIC_FLAGS_MASK;
			int actual = luid.getFlags() & STATIC_FLAGS_MASK;
			if ((required & PHYSICAL_FLAG) != (actual & PHYSICAL_FLAG))
				return false;
			if ((actual & required) != required)
				return false;
		}
		return true;
	}

	/**
	 * Keeps, in the devices named by the XML file, only the sensors it lists (format at the top of
	 * this class). The whole file is checked first; a bad file throws and nothing is changed.
	 */
	public void filterSensors(String xmlPath) throws Exception {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.parse(new File(xmlPath));

		Element root = doc.getDocumentElement();
		if (!root.getNodeName().equals("SensorFiltering"))
			throw new Exception("The root element must be SensorFiltering.");

		// Device index -> the LUID patterns to keep ({type, vendor, model, instance}, -1 = any).
		HashMap<Integer, ArrayList<int[]>> keep = new HashMap<Integer, ArrayList<int[]>>();
		for (Element deviceElement : childElements(root)) {
			if (!deviceElement.getNodeName().equals("Device"))
				throw new Exception("Unexpected element " + deviceElement.getNodeName() + " in SensorFiltering.");
			int index = parseNumber(deviceElement, "Index", true);
			if (index < 0 || index >= _devices.size())
				throw new Exception("Device index " + index + " is out of range (the PDT has " + _devices.size() + " devices).");
			if (keep.containsKey(index))
				throw new Exception("Device index " + index + " is given more than once.");
			ArrayList<int[]> patterns = new ArrayList<int[]>();
			for (Element sensorElement : childElements(deviceElement)) {
				if (!sensorElement.getNodeName().equals("Sensor"))
					throw new Exception("Unexpected element " + sensorElement.getNodeName() + " in Device.");
				patterns.add(new int[] {
						parseNumber(sensorElement, "SensorTypeId", true),
						parseNumber(sensorElement, "VendorId", false),
						parseNumber(sensorElement, "ModelId", false),
						parseNumber(sensorElement, "InstanceId", false) });
			}
			keep.put(index, patterns);
		}

		// Apply only after the whole file was read.
		for (Integer index : keep.keySet()) {
			Device d = _devices.get(index);
			ArrayList<Sensor> toDelete = new ArrayList<Sensor>();
			for (Sensor s : d.getSensors()) {
				if (!matchesAny(s.getLuid(), keep.get(index)))
					toDelete.add(s);
			}
			for (Sensor s : toDelete) {
				d.deleteSensor(s);
			}
		}
	}

	private static boolean matchesAny(Luid luid, ArrayList<int[]> patterns) {
		for (int[] p : patterns) {
			if (luid.getSensorTypeId() == p[0]
					&& (p[1] < 0 || luid.getVendorId() == p[1])
					&& (p[2] < 0 || luid.getSensorSubTypeId() == p[2])
					&& (p[3] < 0 || luid.getInstanceId() == p[3]))
				return true;
		}
		return false;
	}

	private static ArrayList<Element> childElements(Element parent) {
		ArrayList<Element> res = new ArrayList<Element>();
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE)
				res.add((Element) children.item(i));
		}
		return res;
	}

	/** Returns -1 for a missing optional attribute. */
	private static int parseNumber(Element e, String attribute, boolean required) throws Exception {
		String value = e.getAttribute(attribute).trim();
		if (value.isEmpty()) {
			if (required)
				throw new Exception("Missing attribute " + attribute + " in " + e.getNodeName() + ".");
			return -1;
		}
		int res;
		try {
			res = Integer.decode(value);
		} catch (NumberFormatException ex) {
			throw new Exception("Invalid number \"" + value + "\" in attribute " + attribute + " of " + e.getNodeName() + ".");
		}
		if (res < 0)
			throw new Exception("Negative value in attribute " + attribute + " of " + e.getNodeName() + ".");
		return res;
	}

	/**
	 * Called before the format version changes. Every device is updated; the errors of all devices
	 * are joined and thrown together as UnsupportedOperationException.
	 */
	public void onPdtFormatVersionUpdate(int oldVersion, int newVersion) {
		String error = "";
		for (Device d : _devices) {
			try {
				d.onPdtFormatVersionUpdate(this, oldVersion, newVersion);
			} catch (UnsupportedOperationException e) {
				error = error + "\n" + e.getMessage();
			}
		}
		if (error.length() > 0)
			throw new UnsupportedOperationException(error.substring(1)); // without the leading \n
	}

	/* ************************** BDT, SKU and binary content ************************** */

	/** The live list of BDT tables, in the order they are written. */
	public ArrayList<BoardDescriptionTable> getBdtObjects() {
		return _bdtObjects;
	}

	/**
	 * Adds a table. A table already in the list is left as it is, and a table of a type already
	 * present replaces that one at its position.
	 */
	public void addBdtObject(BoardDescriptionTable table) {
		for (int i = 0; i < _bdtObjects.size(); i++) {
			if (_bdtObjects.get(i) == table)
				return;
			if (_bdtObjects.get(i).getType() == table.getType()) {
				_bdtObjects.set(i, table);
				return;
			}
		}
		_bdtObjects.add(table);
	}

	/** The I2C table, or null if there is none. */
	public I2cBoardDescriptionTable getI2cBdt() {
		for (BoardDescriptionTable table : _bdtObjects) {
			if (table instanceof I2cBoardDescriptionTable)
				return (I2cBoardDescriptionTable) table;
		}
		return null;
	}

	/** The PDT properties table, or null if there is none. */
	public PdtPropertiesTable getPdtPropertiesTable() {
		for (BoardDescriptionTable table : _bdtObjects) {
			if (table instanceof PdtPropertiesTable)
				return (PdtPropertiesTable) table;
		}
		return null;
	}

	public int getSkuId() {
		return _skuId;
	}

	public void setSkuId(int skuId) {
		_skuId = skuId;
	}

	/**
	 * The PDT binary built from memory, as saveToPdtBin would write it.
	 */
	public byte[] getPdtBinaryContent() throws Exception {
		BinWriter writer = new BinWriter(true, "ISH");
		PdtWriter pdtWriter = new PdtWriter(writer, this);
		pdtWriter.writePdtContent();
		return writer.getBinaryContent();
	}

	/* ************************** Copy and equality ************************** */

	/**
	 * Deep copy of the devices (through Device's copy constructor, so sensors are cloned per device
	 * and the copies keep the data store), the BDT tables, the SKU and the path. No lock and no
	 * issues are copied.
	 */
	@Override
	public PdtFile clone() {
		PdtFile copy = new PdtFile(_path);
		for (Device d : _devices) {
			copy._devices.add(new Device(d));
		}
		for (BoardDescriptionTable table : _bdtObjects) {
			copy._bdtObjects.add(table.clone());
		}
		copy._skuId = _skuId;
		return copy;
	}

	/**
	 * Equal content: devices (in order, deep), BDT tables (in order) and SKU. The path does not
	 * count.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof PdtFile))
			return false;
		PdtFile other = (PdtFile) obj;
		return _skuId == other._skuId && _devices.equals(other._devices) && _bdtObjects.equals(other._bdtObjects);
	}

	@Override
	public int hashCode() {
		// Device has no content hash, so only the sizes and the SKU take part.
		return 31 * (31 * _skuId + _devices.size()) + _bdtObjects.size();
	}

	/* ************************** Validation ************************** */

	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	/**
	 * File-level checks (dependencies the file does not satisfy), then every device, which
	 * validates its sensors.
	 */
	@Override
	public void checkValidity(Validator v) {
		_issues.clear();

		for (Sensor s : getAllSensors()) {
			ArrayList<SensorData> missing = getUnfulfilledDependencies(s);
			if (missing.size() == 0)
				continue;
			boolean mandatory = false;
			for (SensorData dependency : missing) {
				if (dependency.getDependencyType() == Enums.DependencyTypes.MANDATORY)
					mandatory = true;
			}
			addIssue(v, mandatory ? IssueType.WARNING : IssueType.NOTIFICATION,
					s.toString() + " is missing sensors it depends on (" + s.getMissingReportersStr() + ").",
					"Add the missing sensors; the Sensor Modifier window lists the dependencies of the sensor.");
		}

		for (Device d : _devices) {
			d.checkValidity(v);
		}
	}

	private void addIssue(Validator v, IssueType type, String message, String description) {
		Issue issue = new Issue(type, this);
		issue.setMessage(message);
		issue.description = description;
		v.addIssue(issue);
		_issues.add(issue);
	}

	@Override
	public ArrayList<Issue> getIssues() {
		return _issues;
	}

	/** The file's own issues followed by those of every device and its sensors. */
	@Override
	public ArrayList<Issue> getAllIssues() {
		ArrayList<Issue> res = new ArrayList<Issue>();
		res.addAll(_issues);
		for (Device d : _devices) {
			res.addAll(d.getAllIssues());
		}
		return res;
	}

	public boolean hasActiveIssues() {
		return getAllActiveIssues().size() > 0;
	}

	public boolean hasCriticalIssues() {
		for (Issue issue : getAllActiveIssues()) {
			if (issue.isCritical())
				return true;
		}
		return false;
	}

	public boolean hasIgnoredIssues() {
		ArrayList<Issue> ignored = getAllIgnoredIssues();
		return ignored != null && ignored.size() > 0;
	}

	/* ************************** Ignored issues ************************** */

	/**
	 * The ignored issues, or null when none are known. They are read once from the PDT external
	 * info file, when this is the current file and the file's location is known.
	 */
	public ArrayList<Issue> getAllIgnoredIssues() {
		PDTExternalInfo info = DataStore.getInstance().getPDTExternalInfo();
		if (!_ignoredIssuesLoaded && info != null && DataStore.getInstance().getCurrentPdtFile() == this
				&& info.getPdtExternalInfoDocPath() != null) {
			_ignoredIssuesLoaded = true;
			ArrayList<Issue> stored = info.getIgnoredIssuesList();
			if (stored != null) {
				// Issues ignored before the file had a location are kept.
				if (_ignoredIssues == null)
					_ignoredIssues = new ArrayList<Issue>();
				for (Issue issue : stored) {
					if (!_ignoredIssues.contains(issue))
						_ignoredIssues.add(issue);
				}
			}
		}
		return _ignoredIssues;
	}

	public void ignoreIssue(Issue issue) {
		getAllIgnoredIssues();
		if (_ignoredIssues == null)
			_ignoredIssues = new ArrayList<Issue>();
		if (!_ignoredIssues.contains(issue))
			_ignoredIssues.add(issue);
	}

	/** Restores every ignored issue; the stored list is emptied on the next save. */
	public void clearAllIgnoredIssues() {
		getAllIgnoredIssues();
		_ignoredIssues = new ArrayList<Issue>();
	}

	/**
	 * Writes the ignored issues to the PDT external info file. Nothing is written when there is
	 * no external info or no list.
	 */
	public void saveAllIgnoredIssues() {
		PDTExternalInfo info = DataStore.getInstance().getPDTExternalInfo();
		if (info == null)
			return;
		info.writeIgnoredIssuesXml(getAllIgnoredIssues());
	}
}
