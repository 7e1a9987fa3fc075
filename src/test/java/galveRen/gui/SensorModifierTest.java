/*
 * The Sensor Modifier as a user reaches it: Sensors > Add Physical / Add Virtual Sensor on the
 * default device of a new PDT, or a double click on a sensor row. Each test drives the real
 * windows (Sensor Modifier, Custom Value, GPIO Modifier, Manage GPIO, the calibration editor)
 * and checks the sensor that OK leaves in the PDT.
 */
package galveRen.gui;

import static galveRen.gui.GuiTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.junit.Before;
import org.junit.Test;

import galveRen.BusPayloadI2c;
import galveRen.BusPayloadSpi;
import galveRen.CustomCalibrationPayload;
import galveRen.DataStore;
import galveRen.GpioPayload;
import galveRen.Luid;
import galveRen.PdtUpdateModes;
import galveRen.Sensor;

public class SensorModifierTest {

	/** The sensors of the default device once the Sensor Modifier has closed. */
	private static List<Sensor> sensors;

	@Before
	public void clearStore() {
		DataStore.getInstance().clearData();
		sensors = null;
	}

	/** Identity, Custom value..., flags, bus and GPIO of a new physical sensor. */
	@Test
	public void newPhysicalSensorIsSavedWithBusAndGpio() {
		final List<Message> errors = new ArrayList<Message>();
		final RGB[] modelBackground = new RGB[1];
		run("Physical", true, sm -> {
			Combo[] combos = combos(sm);
			choose(combos[0], "Accelerometer 3D");
			choose(combos[1], "Generic Sensors");
			assertEquals("GS-ACC2", combos[2].getItem(1));
			// A model in the maker's range, typed in the Custom Value dialog.
			whenShell("Custom Value", cv -> {
				find(cv, Text.class, null).setText("7");
				click(find(cv, Button.class, "OK"));
			});
			choose(combos[2], "Custom value...");
			assertEquals("7", combos[2].getText());
			modelBackground[0] = combos[2].getBackground().getRGB();
			click(find(sm, Button.class, "Not Exposed"));

			choose(combos[3], "I2C");
			choose(combos[5], "Fast (400 kHz)");
			Text address = findAll(sm, Text.class, null).get(0);
			address.setText("zz");
			errors.add(answerMessage("OK"));
			click(find(sm, Button.class, "OK"));
			address.setText("1a");

			whenShell("GPIO Modifier", gm -> {
				Combo[] fields = combos(gm);
				choose(fields[0], "Data Ready");
				choose(fields[1], "Falling Edge");
				find(gm, Text.class, null).setText("19");
				errors.add(answerMessage("OK"));
				click(find(gm, Button.class, "Save and Close"));
				find(gm, Text.class, null).setText("5");
				click(find(gm, Button.class, "Save and Close"));
			});
			click(find(sm, Button.class, "Add"));
			// The same row again is refused.
			whenShell("GPIO Modifier", gm -> {
				Combo[] fields = combos(gm);
				choose(fields[0], "Data Ready");
				choose(fields[1], "Falling Edge");
				find(gm, Text.class, null).setText("5");
				errors.add(answerMessage("OK"));
				click(find(gm, Button.class, "Save and Close"));
				click(find(gm, Button.class, "Cancel"));
			});
			click(find(sm, Button.class, "Add"));
			// Edit the row: its values come into the dialog.
			Table gpioTable = findAll(sm, Table.class, null).get(0);
			select(gpioTable, 0);
			whenShell("GPIO Modifier", gm -> {
				Text pin = find(gm, Text.class, null);
				assertEquals("5", pin.getText());
				pin.setText("6");
				click(find(gm, Button.class, "Save and Close"));
			});
			click(find(sm, Button.class, "Edit"));
			click(find(sm, Button.class, "OK"));
		});

		assertEquals("maker-range model warned", new RGB(255, 255, 204), modelBackground[0]);
		assertEquals("Bus Information", errors.get(0).title);
		assertEquals("The bus address must be a hexadecimal number in the range [0, ff].", errors.get(0).message);
		assertEquals("Input Error", errors.get(1).title);
		assertEquals("Invalid GPIO ID value. Please enter an integer in the range [0,18].", errors.get(1).message);
		assertEquals("Entry Already Exists", errors.get(2).title);

		Sensor sensor = onlySensor();
		Luid luid = sensor.getLuid();
		assertEquals(115, luid.getSensorTypeId());
		assertEquals(7, luid.getSensorSubTypeId());
		assertEquals(1, luid.getVendorId());
		assertTrue(luid.getIsPhysical());
		assertTrue(luid.getIsNotExposed());
		assertFalse(luid.getIsCustom());
		BusPayloadI2c bus = (BusPayloadI2c) sensor.getBusPayload();
		assertEquals(0x1a, bus.getBusAddress());
		assertEquals(1, bus.getBusSpeed());
		assertEquals(1, sensor.getGpioPayload().getGpios().size());
		assertFirstGpio(sensor, 1, 6, 1);
	}

	/**
	 * A typed model name and an SPI bus; a duplicate is refused; editing with Bus Type N/A drops the
	 * bus.
	 */
	@Test
	public void duplicateIsRefusedAndNaRemovesTheBus() {
		final Message[] duplicate = new Message[1];
		final String[] editedType = new String[1];
		final BusPayloadSpi[] spi = new BusPayloadSpi[1];
		whenShell(MAIN, main -> {
			Tree tree = tree(main);
			select(tree, tree.getItem(0).getItem(0));
			whenShell("Sensor Modifier", sm -> {
				choose(combos(sm)[0], "Proximity");
				choose(combos(sm)[1], "Generic Sensors");
				// The model's name typed, then the field left.
				combos(sm)[2].setText("GS-PRX1");
				combos(sm)[2].notifyListeners(SWT.FocusOut, new Event());
				assertEquals("the name picks its item", combos(sm)[2].indexOf("GS-PRX1"), combos(sm)[2].getSelectionIndex());
				choose(combos(sm)[3], "SPI");
				choose(combos(sm)[5], "4 MHz");
				findAll(sm, Text.class, null).get(0).setText("30");
				click(find(sm, Button.class, "Phase"));
				click(find(sm, Button.class, "OK"));
			});
			click(menu(main, "Sensors", "Add Physical Sensor"));
			spi[0] = (BusPayloadSpi) DataStore.getInstance().getCurrentPdtFile().getDevices().get(0).getSensors().get(0).getBusPayload();

			select(tree, tree.getItem(0).getItem(0));
			whenShell("Sensor Modifier", sm -> {
				fillProximity(sm);
				duplicate[0] = answerMessage("OK");
				click(find(sm, Button.class, "OK"));
				answerMessage("OK"); // "Closing the Sensor Modifier": drop the edits
				click(find(sm, Button.class, "Cancel"));
			});
			click(menu(main, "Sensors", "Add Physical Sensor"));

			// Double click on the sensor row edits it.
			select(tree, tree.getItem(0).getItem(0).getItem(0));
			whenShell("Sensor Modifier", sm -> {
				editedType[0] = combos(sm)[0].getText() + " " + combos(sm)[3].getText();
				choose(combos(sm)[3], "N/A");
				click(find(sm, Button.class, "OK"));
			});
			tree.notifyListeners(SWT.MouseDoubleClick, new Event());
			sensors = new ArrayList<Sensor>(DataStore.getInstance().getCurrentPdtFile().getDevices().get(0).getSensors());
			closeModified(main);
		});
		start(null);

		assertEquals("Duplicated Sensor", duplicate[0].title);
		assertEquals("The PDT already contains a sensor with the same basic details and flags. Such duplications are forbidden.", duplicate[0].message);
		assertEquals(0x30, spi[0].getBusAddress());
		assertEquals(2, spi[0].getBusSpeed());
		assertTrue(spi[0].isPhase());
		assertFalse(spi[0].isPolarity());
		assertEquals("Proximity SPI", editedType[0]);
		Sensor sensor = onlySensor();
		assertEquals(18, sensor.getLuid().getSensorTypeId());
		assertNull(sensor.getBusPayload());
	}

	/** A virtual sensor's dependencies and its GPIO through Manage GPIO. */
	@Test
	public void virtualSensorShowsDependenciesAndManagesGpio() {
		final List<String> rows = new ArrayList<String>();
		run("Virtual", true, sm -> {
			// A physical accelerometer of instance 0 fulfils the mandatory dependency.
			DataStore.getInstance().getCurrentPdtFile().getDevices().get(0).addSensor(new Sensor(new Luid(115, 1, 1, 0, 2)));
			find(sm, Label.class, "Virtual Sensor");
			Combo[] combos = combos(sm);
			choose(combos[0], "Simple Device Orientation");
			choose(combos[1], "Generic Sensors");
			choose(combos[2], "SDO Algorithm");
			Table dependencies = findAll(sm, Table.class, null).get(1);
			assertTrue(dependencies.isVisible());
			for (int i = 0; i < dependencies.getItemCount(); i++)
				rows.add(dependencies.getItem(i).getText(0) + " " + dependencies.getItem(i).getText(1) + " " + dependencies.getItem(i).getForeground().getRGB());

			whenShell("Manage GPIO", mg -> {
				whenShell("GPIO Modifier", gm -> {
					Combo[] fields = combos(gm);
					choose(fields[0], "Wake");
					choose(fields[1], "Low Level");
					find(gm, Text.class, null).setText("12");
					click(find(gm, Button.class, "Save and Close"));
				});
				click(find(mg, Button.class, "Add"));
				click(find(mg, Button.class, "Save and Close"));
			});
			click(find(sm, Button.class, "Manage GPIO"));
			click(find(sm, Button.class, "OK"));
		});

		assertEquals(2, rows.size());
		assertEquals("fulfilled: grey", "MANDATORY Accelerometer 3D " + new RGB(0xA0, 0xA0, 0xA0), rows.get(0));
		assertEquals("optional, unfulfilled: blue", "OPTIONAL Gyrometer 3D " + new RGB(0, 0, 0xCC), rows.get(1));
		Sensor sensor = sensors.get(1);
		assertEquals(1026, sensor.getLuid().getSensorTypeId());
		assertFalse(sensor.getLuid().getIsPhysical());
		assertFirstGpio(sensor, 2, 12, 4);
	}

	/**
	 * An imported sensor whose metadata lists bus types but no addresses shows its payload's
	 * address; a refused bus address leaves the sensor as it was.
	 */
	@Test
	public void importedSensorShowsItsAddressAndARefusedSaveKeepsIt() throws Exception {
		File dotO = File.createTempFile("sensor", ".o");
		Files.write(dotO.toPath(), "type=115 vendor=1 model=1 flags=2 bus=I2C\n".getBytes(StandardCharsets.US_ASCII));
		final String[] address = new String[1];
		final Message[] refused = new Message[1];
		final Sensor[] sensor = new Sensor[1];
		whenShell(MAIN, main -> {
			Tree tree = tree(main);
			sensor[0] = DataStore.getInstance().getCurrentPdtFile().getDevices().get(0).getSensors().get(0);
			sensor[0].addPayload(new BusPayloadI2c(0, 0x1c, 0));
			select(tree, tree.getItem(0).getItem(0).getItem(0));
			whenShell("Sensor Modifier", sm -> {
				Text text = findAll(sm, Text.class, null).get(0);
				address[0] = text.getText();
				findAll(sm, Spinner.class, null).get(0).setSelection(1);
				choose(combos(sm)[5], "Fast (400 kHz)");
				text.setText("zz");
				refused[0] = answerMessage("OK");
				click(find(sm, Button.class, "OK"));
				answerMessage("OK"); // "Closing the Sensor Modifier": drop the edits
				click(find(sm, Button.class, "Cancel"));
			});
			tree.notifyListeners(SWT.MouseDoubleClick, new Event());
			closeModified(main);
		});
		try {
			Launcher.main(new String[] { "import_sensors_from=" + dotO.getPath() });
			assertNoFailures();
		} finally {
			dotO.delete();
			freshStart();
		}

		assertEquals("1c", address[0]);
		assertEquals("Bus Information", refused[0].title);
		assertEquals(0, sensor[0].getLuid().getInstanceId());
		BusPayloadI2c bus = (BusPayloadI2c) sensor[0].getBusPayload();
		assertEquals(0x1c, bus.getBusAddress());
		assertEquals(0, bus.getBusSpeed());
	}

	/** A calibration is attached, deleted and attached again; no configuration is offered. */
	@Test
	public void calibrationIsAttachedAndDeletedAndUnsupportedConfigurationIsRefused() {
		final boolean[] configurationOn = new boolean[1];
		final boolean[] states = new boolean[4];
		run("Virtual", true, sm -> {
			Combo[] combos = combos(sm);
			// Device Orientation has no configuration, so New Configuration is off.
			choose(combos[0], "Lid Mode");
			choose(combos[0], "Device Orientation");
			choose(combos[1], "Generic Sensors");
			choose(combos[2], "Orientation Fusion");
			configurationOn[0] = find(sm, Button.class, "New Configuration").getEnabled();

			Combo updateMode = combos[combos.length - 1];
			whenShell("Calibration Modifier", editor -> click(find(editor, Button.class, "Save and Close")));
			click(find(sm, Button.class, "New Calibration"));
			states[0] = updateMode.getEnabled();
			states[1] = combos[0].getEnabled();
			click(find(sm, Button.class, "Delete Calibration"));
			states[2] = updateMode.getEnabled();
			states[3] = combos[0].getEnabled();

			whenShell("Calibration Modifier", editor -> click(find(editor, Button.class, "Save and Close")));
			click(find(sm, Button.class, "New Calibration"));
			choose(updateMode, "Keep");
			click(find(sm, Button.class, "OK"));
		});

		assertFalse("New Configuration is off for a type without a configuration", configurationOn[0]);
		assertArrayEquals("update mode on and type locked with a calibration, the reverse without", new boolean[] { true, false, false, true }, states);
		Sensor sensor = onlySensor();
		assertEquals(138, sensor.getLuid().getSensorTypeId());
		assertTrue(sensor.getCalibrationPayload() instanceof CustomCalibrationPayload);
		assertEquals(PdtUpdateModes.CalibrationUpdateMode.KEEP, sensor.getSensorUpdateMode().calibrationUpdateMode);
	}

	/**
	 * Starts the editor, opens Sensors > Add <kind> Sensor on the default device and runs body on
	 * the Sensor Modifier; closes the editor afterwards (saved: answers "Closing the editor").
	 * Returns the device's sensors as the Sensor Modifier left them.
	 */
	public static List<Sensor> run(final String kind, final boolean saved, final Consumer<Shell> body) {
		whenShell(MAIN, main -> {
			Tree tree = tree(main);
			select(tree, tree.getItem(0).getItem(0));
			whenShell("Sensor Modifier", body);
			click(menu(main, "Sensors", "Add " + kind + " Sensor"));
			sensors = new ArrayList<Sensor>(DataStore.getInstance().getCurrentPdtFile().getDevices().get(0).getSensors());
			if (saved)
				answerMessage("OK");
			main.close();
		});
		start(null);
		return sensors;
	}

	/** Picks the item as a user does: select it, then leave the field. */
	public static void choose(Combo combo, String item) {
		assertTrue("disabled: " + combo.getText(), combo.isEnabled());
		int index = combo.indexOf(item);
		assertTrue("No item '" + item + "' in " + java.util.Arrays.toString(combo.getItems()), index >= 0);
		combo.select(index);
		combo.notifyListeners(SWT.Selection, new Event());
		combo.notifyListeners(SWT.FocusOut, new Event());
	}

	public static Combo[] combos(Shell shell) {
		return findAll(shell, Combo.class, null).toArray(new Combo[0]);
	}

	private static void fillProximity(Shell sm) {
		choose(combos(sm)[0], "Proximity");
		choose(combos(sm)[1], "Generic Sensors");
		choose(combos(sm)[2], "GS-PRX1");
	}

	/** The first GPIO row of the sensor holds that purpose, pin number and mode. */
	private static void assertFirstGpio(Sensor sensor, int purpose, int pinNumber, int mode) {
		GpioPayload.Gpio gpio = sensor.getGpioPayload().getGpios().get(0);
		assertEquals(purpose, gpio.getPurpose());
		assertEquals(pinNumber, gpio.getPinNumber());
		assertEquals(mode, gpio.getModeGPIO());
	}

	private static Sensor onlySensor() {
		assertEquals(1, sensors.size());
		return sensors.get(0);
	}
}
