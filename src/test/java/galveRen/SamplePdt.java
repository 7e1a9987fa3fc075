/*
 * Builds, through the model's own classes, the PDT that the binary and XML tests save and load:
 * two devices, physical and virtual sensors, every bus, GPIO, every calibration and configuration
 * payload kind of calibration_definitions.xml and the four board description tables. Also the
 * plain PDT files that the other tests start from, as File > New makes them, and their reading back.
 */
package galveRen;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import galveRen.PdtUpdateModes.BusGpioUpdateMode;
import galveRen.PdtUpdateModes.CalibrationUpdateMode;
import telviNo.TelviNo;

public class SamplePdt {

	/**
	 * Makes a new PDT the current one of the DataStore (cleared by the caller), as File > New
	 * does: one default device, here holding the given sensors. path: where it is saved (null:
	 * nowhere yet).
	 */
	public static PdtFile newPdt(String path, Sensor... sensors) {
		DataStore store = DataStore.getInstance();
		PdtFile pdt = new PdtFile(path);
		store.addPdtFile(pdt);
		Device device = store.createNewDefaultDevice();
		for (Sensor s : sensors)
			device.addSensor(s);
		return pdt;
	}

	/** Saves the PDT and clears the DataStore, which leaves the file as a user finds it. */
	public static PdtFile saveAndClear(PdtFile pdt) throws Exception {
		DataStore.getInstance().saveToPdtBin(pdt);
		DataStore.getInstance().clearData();
		return pdt;
	}

	/** Saves a new PDT (newPdt) as the file and clears the DataStore. */
	public static PdtFile saveNew(File file, Sensor... sensors) throws Exception {
		return saveAndClear(newPdt(file.getPath(), sensors));
	}

	/** Clears the DataStore and loads the file as its current PDT. */
	public static PdtFile load(String path) throws Exception {
		DataStore.getInstance().clearData();
		PdtFile pdt = new PdtFile(path);
		DataStore.getInstance().loadFromPdtBin(pdt);
		return pdt;
	}

	/** The PDT saved in the file, read back; the DataStore is left cleared. */
	public static PdtFile readBack(String path) throws Exception {
		PdtFile pdt = load(path);
		DataStore.getInstance().clearData();
		return pdt;
	}

	/** Per device, "type:instance" of its sensors. */
	public static String sensorsByDevice(PdtFile pdt) {
		ArrayList<String> devices = new ArrayList<String>();
		for (Device d : pdt.getDevices()) {
			ArrayList<String> sensors = new ArrayList<String>();
			for (Sensor s : d.getSensors())
				sensors.add(s.getLuid().getSensorTypeId() + ":" + s.getLuid().getInstanceId());
			devices.add(sensors.toString());
		}
		return devices.toString();
	}

	/** Writes a debug configuration (Broxton, trace over host, buffer size 8) as trace_config in the folder. */
	public static TelviNo writeDebugConfig(File dir) throws Exception {
		TelviNo t = new TelviNo();
		t.setPlatform("Broxton");
		t.setHostTraceEnabled(true);
		t.setBufferSize(8);
		t.setBinPath(new File(dir, t.getFileName()).getPath());
		t.writeTelviNo();
		return t;
	}

	/** The LUID of the sensor that carries the EC configuration. */
	static final Luid EC_LUID = new Luid(1025, 1, 1, 0, 0);

	static PdtFile build(String path) throws Exception {
		DataStore store = DataStore.getInstance();
		PdtFile pdt = new PdtFile(path);
		pdt.setSkuId(7);

		// Physical sensors first in each device: the HDT lists them before the virtual ones.
		Device first = new Device(0x0AC2, 0x8087, 1, 0, store);
		Sensor accel = add(first, new Luid(115, 2, 1, 0, 2));
		Sensor als = add(first, new Luid(65, 1, 2, 0, 2));
		Sensor vAccel = add(first, new Luid(115, 100, 1, 0, 1));
		Sensor vGyro = add(first, new Luid(118, 100, 1, 0, 1));
		Sensor lid = add(first, new Luid(1024, 1, 1, 0, 0));

		Device second = new Device(0x0010, 0x1234, 5, 1, store);
		Sensor gyro = add(second, new Luid(118, 1, 2, 1, 2));
		add(second, new Luid(18, 1, 1, 0, 2)); // no payloads: in the HDT only
		Sensor vMag = add(second, new Luid(527, 100, 1, 0, 1));
		Sensor ec = add(second, EC_LUID.clone());
		Sensor sdo = add(second, new Luid(1026, 1, 1, 0, 0));
		pdt.addDevice(first);
		pdt.addDevice(second);

		// The SDT lists the sensors in the order they last got a payload, here not the HDT order.
		sdo.addPayload(new SdoConfigurationPayload());
		ec.addPayload(new EcConfigurationPayload());

		accel.addPayload(new BusPayloadI2c(1, 0x1A, 1));
		GpioPayload gpio = new GpioPayload(0, 5, 1);
		gpio.addGpio(3, 12, 4);
		accel.addPayload(gpio);
		accel.addPayload(generalCalibration());
		accel.getSensorUpdateMode().busUpdateMode = BusGpioUpdateMode.OVERWRITE;
		accel.getSensorUpdateMode().gpioUpdateMode = BusGpioUpdateMode.KEEP;
		accel.getSensorUpdateMode().calibrationUpdateMode = CalibrationUpdateMode.APPEND;

		als.addPayload(new BusPayloadUart(2, 4, true));
		AlsCalibrationPayload alsCalibration = new AlsCalibrationPayload();
		alsCalibration.setVersion(2);
		alsCalibration.setMultiplier(1.5);
		alsCalibration.setSteps(steps(10, 50, 40, 300, 100, 1200));
		als.addPayload(alsCalibration);

		gyro.addPayload(new BusPayloadSpi(0, 0x30, 3, true, false));
		CustomCalibrationPayload custom = new CustomCalibrationPayload();
		custom.setFormatID(CalibrationPayload.CUSTOM_RANGE_MIN_FORMATID);
		custom.setVersion(3);
		custom.setData(new ArrayList<Byte>(Arrays.asList((byte) 1, (byte) 0x7F, (byte) 0xFF)));
		gyro.addPayload(custom);

		VirtualAcclCalibrationPayload accelCalibration = new VirtualAcclCalibrationPayload();
		accelCalibration.setVersion(1);
		accelCalibration.setSensorInBase(true);
		accelCalibration.setLidAngle(180);
		accelCalibration.setWhiteNoise(9000);
		vAccel.addPayload(accelCalibration);
		VirtualGyroCalibrationPayload gyroCalibration = new VirtualGyroCalibrationPayload();
		gyroCalibration.setLidAngle(90);
		vGyro.addPayload(gyroCalibration);
		VirtualMagCalibrationPayload magCalibration = new VirtualMagCalibrationPayload();
		magCalibration.setSensorInBase(true);
		magCalibration.setWhiteNoise(1234);
		vMag.addPayload(magCalibration);

		lid.addPayload(lidMode());

		I2cBoardDescriptionTable i2c = new I2cBoardDescriptionTable();
		i2c.getBuses().add(i2cBus(0, 100));
		i2c.getBuses().add(i2cBus(2, 200));
		pdt.addBdtObject(i2c);
		HeciConfigurationTable heci = new HeciConfigurationTable();
		heci.setBus(new BusPayloadUart(1, 3, true));
		pdt.addBdtObject(heci);
		FormFactorTable formFactor = new FormFactorTable();
		formFactor.setFormFactor(3);
		pdt.addBdtObject(formFactor);
		PdtPropertiesTable properties = new PdtPropertiesTable();
		properties.setPdtDescription("Sample board");
		pdt.addBdtObject(properties);
		return pdt;
	}

	/** Adds a sensor of that LUID to the device. */
	public static Sensor add(Device d, Luid luid) {
		Sensor s = new Sensor(luid);
		d.addSensor(s);
		return s;
	}

	private static GeneralCalibrationPayload generalCalibration() throws Exception {
		GeneralCalibrationPayload calibration = new GeneralCalibrationPayload();
		calibration.setVersion(1);
		HashMap<String, Integer> offset = new HashMap<String, Integer>();
		offset.put("OffsetX", -5);
		offset.put("OffsetY", 7);
		offset.put("OffsetZ", 100000);
		calibration.setOffset(offset);
		HashMap<String, Double> matrix = new HashMap<String, Double>();
		for (int row = 1; row <= 3; row++) {
			for (int col = 1; col <= 3; col++) {
				matrix.put("Mat" + row + col, row == col ? 1.0 : 0.0);
			}
		}
		matrix.put("Mat12", -0.25);
		calibration.setFractionalMatrix(matrix);
		// X and Y swapped, Y inverted.
		HashMap<String, Integer> axes = new HashMap<String, Integer>();
		for (String cell : new String[] { "XX", "XZ", "YY", "YZ", "ZX", "ZY" }) {
			axes.put(cell, 0);
		}
		axes.put("XY", 1);
		axes.put("YX", -1);
		axes.put("ZZ", 1);
		calibration.setAxisMapping(axes);
		calibration.setVendorDefinedData(new ArrayList<Byte>(Arrays.asList((byte) 0xAB, (byte) 0)));
		return calibration;
	}

	private static ArrayList<AlsCalibrationPayload.Step> steps(int... brightnessAndLux) {
		ArrayList<AlsCalibrationPayload.Step> steps = new ArrayList<AlsCalibrationPayload.Step>();
		for (int i = 0; i < brightnessAndLux.length; i += 2) {
			AlsCalibrationPayload.Step step = new AlsCalibrationPayload.Step();
			step._brightnessPercent = brightnessAndLux[i];
			step._luxValue = brightnessAndLux[i + 1];
			steps.add(step);
		}
		return steps;
	}

	private static LidModeConfigurationPayload lidMode() {
		LidModeConfigurationPayload lid = new LidModeConfigurationPayload();
		lid.setVersion(1);
		for (int mode = 1; mode <= 2; mode++) {
			LidModeConfigurationPayload.TableEntry entry = new LidModeConfigurationPayload.TableEntry();
			entry.modeId = mode;
			entry.entryAngle = 100 * mode;
			entry.t1Delta = 5;
			entry.exitAngle = 100 * mode + 50;
			entry.t2Delta = 6;
			entry.th = 500;
			entry.lcdDirection = mode - 1;
			lid.addTableEntry(entry);
		}
		LidModeConfigurationPayload.ActionEntry action = new LidModeConfigurationPayload.ActionEntry();
		action.mode = 2;
		action.gpioPurposeId = 3;
		action.value = 1;
		lid.getActionEntries().add(action);
		return lid;
	}

	private static I2cBoardDescriptionTable.BusObject i2cBus(int instance, int base) {
		I2cBoardDescriptionTable.BusObject bus = new I2cBoardDescriptionTable.BusObject();
		bus.instanceId = instance;
		bus.stdSpeedHcnt = base + 1;
		bus.stdSpeedLcnt = base + 2;
		bus.stdSpeedSdaHold = base + 3;
		bus.fastSpeedHcnt = base + 4;
		bus.fastSpeedLcnt = base + 5;
		bus.fastSpeedSdaHold = base + 6;
		bus.highSpeedHcnt = base + 7;
		bus.highSpeedLcnt = base + 8;
		bus.highSpeedSdaHold = base + 9;
		return bus;
	}
}
