/*
 * Validation of a PDT (the issues pane): PdtFile.checkValidity checks the file, every device and
 * every sensor with its payloads.
 */
package galveRen;

import static galveRen.SamplePdt.add;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import DataManager.Enums;
import galveRen.validation.Validator;
import galveRen.validation.Validator.Issue;

/**
 * Every test shares the DataStore singleton and fills only pdt, through device() and
 * SamplePdt.add; validation results are read either from a Validator or from the issues stored on
 * the PDT, a device or a sensor.
 */
public class PdtValidationTest {

	/**
	 * calibrationRules expects this message on both 115 sensors until they receive a calibration
	 * payload.
	 */
	private static final String NO_CALIBRATION = "Critical: You must provide calibration data for this sensor.";

	private DataStore store = DataStore.getInstance();
	private PdtFile pdt;

	/**
	 * Runs both before and after each test. It clears the store, returns it to stand-alone mode
	 * with no FDK environment and adds a fresh PDT with no path. The reset after a test undoes the
	 * run type and environment that busInstanceMustSuitExecutionEnvironment sets.
	 */
	@Before
	@After
	public void resetStore() {
		store.clearData();
		store.setRunType(DataStore.RunType.STAND_ALONE);
		store.setFdkExecutionEnv(null);
		pdt = new PdtFile(null);
		store.addPdtFile(pdt);
	}

	/** The device and sensor issues are reported and clear once the PDT is mended. */
	@Test
	public void deviceAndSensorIssuesClearOnceMended() {
		// Product ID 0 gives the invalid Product ID issue, and having no sensors gives the
		// warning. These are the first two issues, and the first has "Device 1" as its element.
		Device empty = device(0, 0x1234);
		Device full = device(0x0AC2, 0x8087);
		// deaf gets no payloads, which yields the "no way to receive data" issue.
		Sensor deaf = add(full, new Luid(18, 1, 1, 0, 2));
		Sensor gpioOnly = add(full, new Luid(49, 1, 1, 0, 2));
		// A GPIO payload without a bus payload yields the GPIO-without-bus warning.
		gpioOnly.addPayload(new GpioPayload(0, 3, 0));

		Validator v = new Validator();
		pdt.checkValidity(v);
		// The expected order is device 1's two issues, then the issues of device 2's sensors in
		// the order they were added.
		assertEquals(Arrays.asList("Critical: This device has an invalid Product ID number.",
				"Warning: This device has no sensors.",
				"Critical: There is currently no way to receive data from this sensor.",
				"Warning: This sensor has GPIO interrupts defined but no bus information."), messages(v.getIssues()));
		// After checkValidity the PDT holds issues equal to those the Validator gathered.
		assertEquals(v.getIssues(), pdt.getAllIssues());
		// a copy of the PDT (as the main window takes before an import) is validated alike
		Validator copied = new Validator();
		// A separate Validator keeps the clone's issues apart from v's.
		pdt.clone().checkValidity(copied);
		assertEquals(messages(v.getIssues()), messages(copied.getIssues()));
		assertEquals("Device 1", v.getIssues().get(0).element);
		assertTrue(v.getIssues().get(2).element.startsWith(deaf.toString()));
		// Index 1 is the no-sensors warning, which offers no fixer.
		assertFalse(v.getIssues().get(1).hasFixer()); // "Fix Issue (No Immediate Fix)"
		// True because three of the four issues are Critical.
		assertTrue(pdt.hasCriticalIssues());

		// A non-zero product ID, a sensor for empty, a bus for gpioOnly and an I2C bus for deaf
		// together clear all four issues.
		empty.setProductId(0x10);
		full.deleteSensor(gpioOnly);
		empty.addSensor(gpioOnly);
		gpioOnly.addPayload(new BusPayloadSpi(0, 1, 0, false, false));
		deaf.addPayload(new BusPayloadI2c(0, 0x20, 1));
		// A fresh Validator, so issues from the first run are not counted again.
		Validator mended = new Validator();
		pdt.checkValidity(mended);
		assertEquals(Collections.emptyList(), messages(mended.getIssues()));
		// False after the mended run, so issues from earlier runs are not kept on the PDT.
		assertFalse(pdt.hasActiveIssues());
	}

	/** Vendor ID 0 is invalid; a reserved vendor ID needs one of the known product IDs. */
	@Test
	public void vendorIdRules() {
		Device noVendor = device(0x10, 0);
		Device reserved = device(5, 0x8086);
		Device advanced = device(0x0AC4, 0x8087);
		// The type-1025 sensor keeps the "no sensors" warning out of each device's issues.
		for (Device d : pdt.getDevices()) {
			add(d, new Luid(1025, 1, 1, 0, 0)); // needs neither bus nor calibration
		}
		// The Validator is discarded; the assertions read the issues stored on each device.
		pdt.checkValidity(new Validator());
		assertEquals(Arrays.asList("Critical: This device has an invalid Vendor ID number."), messages(noVendor.getAllIssues()));
		assertEquals(Arrays.asList("Warning: This device has an outdated Product ID and Vendor ID pair."), messages(reserved.getAllIssues()));
		assertEquals(Collections.emptyList(), messages(advanced.getAllIssues()));
	}

	/** 3D motion sensors need a calibration with a valid matrix and axis mapping. */
	@Test
	public void calibrationRules() throws Exception {
		Device d = device(0x0AC2, 0x8087);
		// Both sensors below have an I2C bus, but only the 115 accel needs calibration; proximity
		// (type 18) reports nothing.
		Sensor accel = add(d, new Luid(115, 1, 1, 0, 2));
		accel.addPayload(new BusPayloadI2c(0, 0x18, 1));
		Sensor proximity = add(d, new Luid(18, 1, 1, 0, 2));
		proximity.addPayload(new BusPayloadI2c(0, 0x19, 1));
		// calibrated has no bus payload, yet its only issue is the missing calibration.
		Sensor calibrated = add(d, new Luid(115, 100, 1, 0, 1));

		pdt.checkValidity(new Validator());
		assertEquals(Arrays.asList(NO_CALIBRATION), messages(accel.getIssues()));
		assertEquals(Collections.emptyList(), messages(proximity.getIssues()));
		assertEquals(Arrays.asList(NO_CALIBRATION), messages(calibrated.getIssues()));

		// A zero matrix and axis mapping 0 each produce their own Critical issue, and the
		// missing-calibration issue disappears.
		GeneralCalibrationPayload calibration = new GeneralCalibrationPayload();
		calibration.setFractionalMatrix(matrix(0.0));
		calibration.setAxisMapping(0);
		accel.addPayload(calibration);
		// An empty VirtualAcclCalibrationPayload is enough to clear calibrated's issue.
		calibrated.addPayload(new VirtualAcclCalibrationPayload());
		pdt.checkValidity(new Validator());
		assertEquals(Arrays.asList(
				"Critical: The scaling and rotation matrix used in this sensor\u2019s calibration data is likely invalid.",
				"Critical: The axis mapping matrix used in this sensor\u2019s calibration data is not valid."), messages(accel.getIssues()));
		assertEquals(Collections.emptyList(), messages(calibrated.getIssues()));

		// matrix(1.0) is the identity, and with this mapping no issue remains.
		calibration.setFractionalMatrix(matrix(1.0));
		calibration.setAxisMapping(65793); // identity
		pdt.checkValidity(new Validator());
		assertEquals(Collections.emptyList(), messages(accel.getIssues()));
	}

	/** A virtual sensor reports missing mandatory (warning) and optional (notification) sensors. */
	@Test
	public void missingDependencies() throws Exception {
		Device d = device(0x0AC2, 0x8087);
		Sensor compass = add(d, new Luid(527, 100, 1, 0, 1));
		compass.addPayload(new VirtualMagCalibrationPayload());
		// Attaches the compass's dependency information before validation; the messages then count
		// 2 dependencies.
		InformationStore.getInstance().setDependenciesInfoToSensor(compass);

		pdt.checkValidity(new Validator());
		// The dependency issue sits on the PDT's own issues, not on the device or the sensor.
		assertEquals(Arrays.asList("Warning: " + compass + " is missing sensors it depends on (2 sensors out of 2)."), messages(pdt.getIssues()));
		// This sensor meets one dependency, and the severity drops from Warning to Notification.
		add(d, new Luid(527, 1, 2, 0, 2));
		pdt.checkValidity(new Validator());
		assertEquals(Arrays.asList("Notification: " + compass + " is missing sensors it depends on (1 sensors out of 2)."), messages(pdt.getIssues()));
		// This meets the last dependency, so the PDT has no issue left.
		add(d, new Luid(115, 1, 2, 0, 2));
		pdt.checkValidity(new Validator());
		assertEquals(Collections.emptyList(), messages(pdt.getIssues()));
	}

	/** In an FDK project run the I2C bus instance must suit the execution environment. */
	@Test
	public void busInstanceMustSuitExecutionEnvironment() {
		Sensor s = add(device(0x0AC2, 0x8087), new Luid(18, 1, 1, 0, 2));
		BusPayloadI2c bus = new BusPayloadI2c(0, 0x20, 1);
		s.addPayload(bus);
		String mismatch = "Critical: There is a mismatch between the bus instance number and the execution environment.";

		// With an FDK project run on SIMICS, bus index 0 mismatches and index 1 suits it.
		// GALILEO_LITE rejects index 1, and in FDK_EDIT_PDT mode no mismatch is reported.
		store.setRunType(DataStore.RunType.FDK_RUN_PROJECT);
		store.setFdkExecutionEnv(Enums.ExecutionEnvironments.SIMICS);
		assertEquals(Arrays.asList(mismatch), validate(s));
		bus.setBusIndex(1);
		assertEquals(Collections.emptyList(), validate(s));
		store.setFdkExecutionEnv(Enums.ExecutionEnvironments.GALILEO_LITE);
		assertEquals(Arrays.asList(mismatch), validate(s));
		store.setRunType(DataStore.RunType.FDK_EDIT_PDT);
		assertEquals(Collections.emptyList(), validate(s));
	}

	/**
	 * The order of device() calls sets the 1-based device names used in issue elements, such as
	 * "Device 1".
	 */
	private Device device(int productId, int vendorId) {
		Device d = new Device(productId, vendorId, 1, 0, store);
		pdt.addDevice(d);
		return d;
	}

	/**
	 * Reruns the whole PDT validation, so changes to store settings between calls take effect;
	 * returns only this sensor's messages.
	 */
	private List<String> validate(Sensor s) {
		pdt.checkValidity(new Validator());
		return messages(s.getIssues());
	}

	/**
	 * Keys run from Mat11 to Mat33, with the diagonal value where row equals column and 0.0
	 * elsewhere. For example, matrix(0.0) is all zeros.
	 */
	private static HashMap<String, Double> matrix(double diagonal) {
		HashMap<String, Double> m = new HashMap<String, Double>();
		for (int row = 1; row <= 3; row++) {
			for (int col = 1; col <= 3; col++) {
				m.put("Mat" + row + col, row == col ? diagonal : 0.0);
			}
		}
		return m;
	}

	/**
	 * Assertions compare message texts, so they do not depend on how Issue defines equality.
	 */
	private static List<String> messages(List<Issue> issues) {
		ArrayList<String> res = new ArrayList<String>();
		for (Issue issue : issues) {
			res.add(issue.getMessage());
		}
		return res;
	}
}
