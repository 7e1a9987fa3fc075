/*
 * Replacement for an outside library (the FDK's DataManager), written from this project's callers
 * (DataStore.importSensors). It is not the original library: the FDK and the layout of its ".o"
 * files are not available, so this class reads the plain text layout described below.
 *
 * Sensor metadata file layout (UTF-8 text, file name ending ".o"):
 * - One sensor per line. Blank lines and lines whose first non-blank character is '#' are ignored.
 * - A line is a list of key=value pairs separated by spaces, tabs or ';'. Each key at most once.
 *   Values hold no spaces or ';'. Lists inside a value are separated by ','.
 * - Numbers are decimal, or hex with a "0x" prefix.
 * - Keys:
 *     type=<0..65535>            sensor type id (required)
 *     vendor=<0..65535>          vendor id (required)
 *     model=<0..65535>           model id (required)
 *     instance=<0..255>          instance id (default 0)
 *     flags=<0..255>             LUID flags byte, e.g. 2 = physical (default 0)
 *     type_name=, vendor_name=, model_name=   display names (optional)
 *     custom=code|pdt, not_exposed=code|pdt   who sets that flag: the code (from flags) or the
 *                                PDT (the user); absent = the flag bit decides
 *     bus=<I2C|UART|SPI,...>     allowed bus types
 *     addresses=<hex,...>        allowed bus addresses 0..ff, "0x" optional
 *     gpio_in=<purposeId:Name,...>, gpio_out=<purposeId:Name,...>   allowed GPIOs
 *     calibrations=<formatId,...>   accepted calibration format ids 0..255
 *     dependencies=<type:vendor:model:instance:flags:KIND,...>   vendor/model -1 = any,
 *                                instance 255 = same instance as this sensor,
 *                                KIND = MANDATORY or OPTIONAL
 * Example:
 *   type=115 vendor=1 model=1 flags=2 bus=I2C,SPI addresses=0x1c,0x1d gpio_in=0:Interrupt calibrations=0
 */
package DataManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public class SensorDataManager {

	private static final String FILE_EXTENSION = ".o";

	/**
	 * Reads the sensors of one ".o" file, or of every ".o" file directly inside a folder (sorted
	 * by name). A missing path, an unreadable file, a folder without ".o" files or a bad line
	 * throws an Exception whose message names the file and the problem.
	 */
	public static ArrayList<SensorData> getSensorsInfoFromFiles(String path) throws Exception {
		File file = new File(path);
		if (!file.exists())
			throw new Exception(path + ": no such file or folder.");

		ArrayList<SensorData> sensors = new ArrayList<SensorData>();
		if (file.isDirectory()) {
			File[] files = file.listFiles((dir, name) -> name.toLowerCase().endsWith(FILE_EXTENSION));
			if (files.length == 0)
				throw new Exception(path + ": the folder holds no \"" + FILE_EXTENSION + "\" files.");
			Arrays.sort(files);
			for (File f : files)
				sensors.addAll(readFile(f));
		} else {
			sensors.addAll(readFile(file));
		}
		return sensors;
	}

	private static ArrayList<SensorData> readFile(File file) throws Exception {
		List<String> lines;
		try {
			lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new Exception(file.getPath() + ": the file cannot be read (" + e + ").");
		}
		ArrayList<SensorData> sensors = new ArrayList<SensorData>();
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i).trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			try {
				sensors.add(parseLine(line));
			} catch (IllegalArgumentException e) {
				throw new Exception(file.getPath() + ": line " + (i + 1) + ": " + e.getMessage());
			}
		}
		return sensors;
	}

	/**
	 * Every problem is thrown as IllegalArgumentException with a message for the user.
	 */
	private static SensorData parseLine(String line) {
		LinkedHashMap<String, String> pairs = new LinkedHashMap<String, String>();
		for (String token : line.split("[\\s;]+")) {
			if (token.isEmpty())
				continue;
			int eq = token.indexOf('=');
			if (eq <= 0 || eq == token.length() - 1 || token.indexOf('=', eq + 1) >= 0)
				throw new IllegalArgumentException("\"" + token + "\" is not a key=value pair.");
			String key = token.substring(0, eq).toLowerCase();
			if (pairs.put(key, token.substring(eq + 1)) != null)
				throw new IllegalArgumentException("the key \"" + key + "\" appears twice.");
		}

		SensorData sd = new SensorData();
		sd._flags = 0;
		for (String key : new String[] {"type", "vendor", "model"}) {
			if (!pairs.containsKey(key))
				throw new IllegalArgumentException("the key \"" + key + "\" is missing.");
		}
		for (String key : pairs.keySet()) {
			String value = pairs.get(key);
			switch (key) {
			case "type":
				sd._typeId = parseNumber(key, value, 0, 0xFFFF);
				break;
			case "vendor":
				sd._vendorId = parseNumber(key, value, 0, 0xFFFF);
				break;
			case "model":
				sd._modelId = parseNumber(key, value, 0, 0xFFFF);
				break;
			case "instance":
				sd._instanceId = parseNumber(key, value, 0, 0xFF);
				break;
			case "flags":
				sd._flags = parseNumber(key, value, 0, 0xFF);
				break;
			case "type_name":
				sd._typeName = value;
				break;
			case "vendor_name":
				sd._vendorName = value;
				break;
			case "model_name":
				sd._modelName = value;
				break;
			case "custom":
				sd._customFlagValue = parseFlagValue(key, value);
				break;
			case "not_exposed":
				sd._notExposedFlagValue = parseFlagValue(key, value);
				break;
			case "bus":
				sd._busTypes = new ArrayList<Enums.BusTypes>();
				for (String name : value.split(",")) {
					Enums.BusTypes type = Enums.BusTypes.getValueByName(name);
					if (type == null)
						throw new IllegalArgumentException("unknown bus type \"" + name + "\" (use I2C, UART or SPI).");
					sd._busTypes.add(type);
				}
				break;
			case "addresses":
				String[] addresses = value.split(",");
				for (int i = 0; i < addresses.length; i++) {
					String hex = addresses[i].toLowerCase().startsWith("0x") ? addresses[i].substring(2) : addresses[i];
					int address;
					try {
						address = Integer.parseInt(hex, 16);
					} catch (NumberFormatException e) {
						address = -1;
					}
					if (address < 0 || address > 0xFF)
						throw new IllegalArgumentException("bad bus address \"" + addresses[i] + "\" (hex, 0 to ff).");
					addresses[i] = "0x" + Integer.toHexString(address);
				}
				sd._addresses = addresses;
				break;
			case "gpio_in":
				sd._gpInputs = parseGpios(key, value);
				break;
			case "gpio_out":
				sd._gpOutputs = parseGpios(key, value);
				break;
			case "calibrations":
				sd._calibrationFormats = new ArrayList<Integer>();
				for (String format : value.split(","))
					sd._calibrationFormats.add(parseNumber(key, format, 0, 0xFF));
				break;
			case "dependencies":
				sd._dependencies = new ArrayList<SensorData>();
				for (String dep : value.split(","))
					sd._dependencies.add(parseDependency(dep));
				break;
			default:
				throw new IllegalArgumentException("unknown key \"" + key + "\".");
			}
		}
		return sd;
	}

	private static int parseNumber(String key, String value, int min, int max) {
		int number;
		try {
			if (value.startsWith("0x") || value.startsWith("0X"))
				number = Integer.parseInt(value.substring(2), 16);
			else
				number = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(key + ": \"" + value + "\" is not a number.");
		}
		if (number < min || number > max)
			throw new IllegalArgumentException(key + ": " + value + " is out of the range [" + min + ", " + max + "].");
		return number;
	}

	private static Enums.FlagValues parseFlagValue(String key, String value) {
		if (value.equalsIgnoreCase("code"))
			return Enums.FlagValues.DEFINE_IN_CODE;
		if (value.equalsIgnoreCase("pdt"))
			return Enums.FlagValues.DEFINE_IN_PDT;
		throw new IllegalArgumentException(key + ": \"" + value + "\" must be code or pdt.");
	}

	private static ArrayList<Interrupt> parseGpios(String key, String value) {
		ArrayList<Interrupt> gpios = new ArrayList<Interrupt>();
		for (String gpio : value.split(",")) {
			String[] parts = gpio.split(":");
			if (parts.length != 2 || parts[1].isEmpty())
				throw new IllegalArgumentException(key + ": \"" + gpio + "\" must be purposeId:Name.");
			gpios.add(new Interrupt(parseNumber(key, parts[0], 0, 0xFF), parts[1]));
		}
		return gpios;
	}

	private static SensorData parseDependency(String dep) {
		String[] parts = dep.split(":");
		if (parts.length != 6)
			throw new IllegalArgumentException("dependencies: \"" + dep + "\" must be type:vendor:model:instance:flags:KIND.");
		SensorData sd = new SensorData();
		sd._typeId = parseNumber("dependencies", parts[0], 0, 0xFFFF);
		sd._vendorId = parseNumber("dependencies", parts[1], -1, 0xFFFF);
		sd._modelId = parseNumber("dependencies", parts[2], -1, 0xFFFF);
		sd._instanceId = parseNumber("dependencies", parts[3], 0, 0xFF);
		sd._flags = parseNumber("dependencies", parts[4], 0, 0xFF);
		for (Enums.DependencyTypes type : Enums.DependencyTypes.values()) {
			if (type.name().equalsIgnoreCase(parts[5]))
				sd._dependencyType = type;
		}
		if (sd._dependencyType == null)
			throw new IllegalArgumentException("dependencies: \"" + parts[5] + "\" must be MANDATORY or OPTIONAL.");
		return sd;
	}
}
