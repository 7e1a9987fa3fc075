/*
 * InformationStore reads the definition files of the working folder (the project's root); the
 * dialogs and the tree labels ask it for names. (The version it reads from Properties.txt is
 * checked where the program shows it: LauncherArgumentsTest, FileMenuTest.)
 */
package galveRen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import DataManager.Enums;

public class InformationStoreTest {

	/** The shipped definition files answer the look-ups of the dialogs. */
	@Test
	public void shippedDefinitionsAnswerTheDialogLookups() throws Exception {
		InformationStore info = InformationStore.getInstance();

		// Sensor types: PHYSICAL types are offered to both kinds of sensor, VIRTUAL ones only to
		// virtual sensors.
		assertEquals("Accelerometer 3D", info.getSensorTypeName(115, true));
		assertEquals("Lid Mode", info.getSensorTypeName(1024, false));
		assertFalse(info.getAllSensorTypeNames(true).contains("Lid Mode"));
		assertTrue(info.getAllSensorTypeNames(false).contains("Compass 3D"));
		assertEquals(Integer.valueOf(527), info.getSensorTypeId("Compass 3D", true));

		// Vendors and models; physical and virtual models are kept apart.
		assertEquals("Example Devices", info.getVendorName(2));
		assertEquals(Integer.valueOf(1), info.getVendorId("Generic Sensors"));
		assertEquals(Arrays.asList("GS-ACC1", "GS-ACC2"), info.getAllModelsOfVendorAndSensorType(true, 115, 1));
		assertEquals(Arrays.asList("Calibrated Accelerometer"), info.getAllModelsOfVendorAndSensorType(false, 115, 1));
		assertEquals("ED-G200", info.getModelName(true, 118, 2, 1, 2));
		assertEquals(Integer.valueOf(100), info.getModelId(false, 527, 1, "Calibrated Compass"));

		// Virtual models bring their dependencies to the sensor.
		Sensor compass = new Sensor(new Luid(527, 100, 1, 0, 1));
		info.setDependenciesInfoToSensor(compass);
		assertEquals(2, compass.getDependencies().size());
		assertEquals(115, compass.getDependencies().get(1).getTypeId());
		assertEquals(Enums.DependencyTypes.OPTIONAL, compass.getDependencies().get(1).getDependencyType());

		// Buses, their settings and the HECI choices.
		assertEquals(Arrays.asList("I2C", "UART", "SPI"), info.getAllBusTypeNames());
		assertEquals(Integer.valueOf(2), info.getBusTypeId("SPI"));
		assertEquals("Fast (400 kHz)", info.getBusSpeedName(0, 1));
		assertEquals(Integer.valueOf(4), info.getBusSpeedValue(1, "115200 bps"));
		assertEquals("8 MHz", info.getBusSpeedName(2, 3));
		assertTrue(info.isRtsCtsEnabledForBusType("UART"));
		assertFalse(info.isAddressEnabledForBusType("UART"));
		assertTrue(info.isPolarityEnabledForBusType("SPI"));
		assertEquals(Arrays.asList("UART", "SPI"), info.getHeciConfigRelevantBusTypes());
		assertEquals(Arrays.asList(3, 4), info.getHeciConfigRelevantBusSpeeds().get("UART"));

		// GPIO, lid mode actions and the debug components.
		assertEquals("Lid Status", info.getGpioPurposeName(3));
		assertEquals(Integer.valueOf(2), info.getGpioPurposeId("Wake"));
		assertEquals("Falling Edge", info.getGpioModeName(1));
		assertTrue(info.getPlmActionById(1).needGpio);
		assertFalse(info.getPlmActionByName("Notify Host").needGpio);
		assertEquals("Drivers", info.getAllDebugConfFilterMaskNames().get(1));
		assertEquals("SPI", info.getDebugConfFilterMaskChildren(1).getForward(2));
	}

	/** A LUID shows the names of what is defined and the bare number of what is not. */
	@Test
	public void luidTextNamesOnlyDefinedValues() throws Exception {
		assertEquals("type: 115 (Accelerometer 3D), model: 2 (GS-ACC2), vendor: 1 (Generic Sensors), instance: 0, flags: {Physical}",
				new Luid(115, 2, 1, 0, 2).toString());
		// Unknown type, vendor and model; a known model asked for with other flags is unknown too.
		assertEquals("type: 4242, model: 7, vendor: 99, instance: 1, flags: {Physical}", new Luid(4242, 7, 99, 1, 2).toString());
		assertEquals("type: 115 (Accelerometer 3D), model: 1, vendor: 2 (Example Devices), instance: 0, flags: {Calibrated, Physical}",
				new Luid(115, 1, 2, 0, 3).toString());
		// Typed names the store does not know are read as numbers.
		assertEquals(Integer.valueOf(57), InformationStore.getInstance().getSensorTypeId("57", false));
	}
}
