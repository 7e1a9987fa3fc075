/*
 * The sensor configurations as a user makes them: Sensors > Add Virtual Sensor, a sensor type of
 * calibration_definitions.xml's Configurations section, then "New Configuration" in the Sensor
 * Modifier. Each test checks the payloads that OK leaves on the sensor.
 */
package galveRen.gui.configuration;

import static galveRen.gui.GuiTestSupport.*;
import static galveRen.gui.SensorModifierTest.choose;
import static galveRen.gui.SensorModifierTest.combos;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.Before;
import org.junit.Test;

import galveRen.BusPayloadI2c;
import galveRen.DataStore;
import galveRen.EcConfigurationPayload;
import galveRen.GpioPayload;
import galveRen.LidModeConfigurationPayload;
import galveRen.SdoConfigurationPayload;
import galveRen.Sensor;
import galveRen.gui.SensorModifierTest;

/**
 * DataStore is a singleton shared by every test in the run. Clearing it first keeps one test's
 * sensors and payloads out of the next test.
 */
public class ConfigurationTest {

	@Before
	public void clearStore() {
		DataStore.getInstance().clearData();
	}

	/**
	 * A lid-mode configuration with one mode and one action; the sensor's GPIO rows show in the
	 * dialog and come back to the sensor.
	 */
	@Test
	public void lidModeConfigurationIsSaved() {
		// The message boxes are collected in the order they appear. The assertions after the run
		// depend on that order: angle error, missing action, mode mismatch, then the refused
		// delete.
		final List<Message> errors = new ArrayList<Message>();
		// Lambdas can capture only effectively final locals, so the results come out of the
		// handlers through arrays. Slot 0 holds the configuration label and slot 1 holds the text
		// of the last combo.
		final String[] format = new String[2];
		List<Sensor> sensors = SensorModifierTest.run("Virtual", true, sm -> {
			pickSensor(sm, "Lid Mode", "Lid Angle Algorithm");
			// This handler is registered before the Manage GPIO click below. It adds one GPIO row,
			// purpose Lid Status on pin 4, so the lid dialog has a row to list.
			whenShell("Manage GPIO", mg -> {
				whenShell("GPIO Modifier", gm -> fillGpio(gm, "Lid Status", "4", "Both Edges"));
				click(find(mg, Button.class, "Add"));
				click(find(mg, Button.class, "Save and Close"));
			});
			click(find(sm, Button.class, "Manage GPIO"));

			// This handler is registered before the New Configuration click it waits for, further
			// down.
			whenShell("Platform Lid Mode Configuration", lid -> {
				// The tables are taken by position. tables[0] holds the modes (it is the one
				// selected for Delete) and tables[2] holds the GPIO rows. add[0] adds a mode and
				// add[1] adds an action.
				Table[] tables = findAll(lid, Table.class, null).toArray(new Table[0]);
				assertEquals("the sensor's GPIO rows are shown", 1, tables[2].getItemCount());
				Button[] add = findAll(lid, Button.class, "Add").toArray(new Button[0]);

				// The first OK has entry 200 above exit 100, so it is refused and produces
				// errors[0]. The same dialog is then corrected to 30 and 150 and accepted. That
				// row becomes mode 1, after the default mode 0.
				whenShell("Edit Configuration Values", row -> {
					Spinner[] values = findAll(row, Spinner.class, null).toArray(new Spinner[0]);
					values[1].setSelection(200);
					values[2].setSelection(100);
					errors.add(answerMessage("OK"));
					click(find(row, Button.class, "OK"));
					values[1].setSelection(30);
					values[2].setSelection(150);
					click(find(row, Button.class, "OK"));
				});
				click(add[0]);

				// The first OK comes before any action is chosen and gives "Action Is Missing".
				// With Assert GPIO, values[0] is the mode: 2 does not exist among modes 0 and 1,
				// so it gives "Value Mismatch", and 1 is accepted. values[1] is the GPIO purpose
				// id, 3.
				whenShell("Edit Action Values", action -> {
					errors.add(answerMessage("OK"));
					click(find(action, Button.class, "OK"));
					choose(combos(action)[0], "Assert GPIO");
					Spinner[] values = findAll(action, Spinner.class, null).toArray(new Spinner[0]);
					values[0].setSelection(2);
					values[1].setSelection(3);
					errors.add(answerMessage("OK"));
					click(find(action, Button.class, "OK"));
					values[0].setSelection(1);
					click(find(action, Button.class, "OK"));
				});
				click(add[1]);

				// The mode that an action uses cannot go.
				select(tables[0], 0);
				// Delete is refused with a message box, so both mode rows are still present when
				// Save and Close runs.
				errors.add(answerMessage("OK"));
				click(findAll(lid, Button.class, "Delete").get(0));
				click(find(lid, Button.class, "Save and Close"));
			});
			click(find(sm, Button.class, "New Configuration"));
			// Both reads happen after the lid dialog has closed, when the Sensor Modifier shows
			// the chosen configuration format.
			format[0] = configurationLabel(sm);
			format[1] = combos(sm)[combos(sm).length - 1].getText();
			click(find(sm, Button.class, "OK"));
		});

		assertEquals("Invalid Angle Values", errors.get(0).title);
		assertEquals("The entry angle's value cannot be higher than the exit angle's value.", errors.get(0).message);
		assertEquals("Action Is Missing", errors.get(1).title);
		assertEquals("Value Mismatch", errors.get(2).title);
		assertEquals("The Mode ID does not exist in the configuration table", errors.get(2).message);
		assertEquals("Cannot Delete The Configuration Row", errors.get(3).title);
		assertEquals("Configuration Format:\nPlatform Lid Mode Configuration", format[0]);
		assertEquals("Overwrite", format[1]);

		// Only one virtual sensor is added, so index 0 is the one the run configured.
		Sensor sensor = sensors.get(0);
		LidModeConfigurationPayload payload = (LidModeConfigurationPayload) sensor.getConfigurationPayload();
		// Index 0 is the default mode 0, so index 1 is the row edited to 30 and 150.
		assertEquals("default mode 0 and mode 1", 2, payload.getTableEntries().size());
		LidModeConfigurationPayload.TableEntry mode = payload.getTableEntries().get(1);
		assertEquals(1, mode.modeId);
		assertEquals(30, mode.entryAngle);
		assertEquals(150, mode.exitAngle);
		LidModeConfigurationPayload.ActionEntry action = payload.getActionEntries().get(0);
		assertEquals(1, action.value);
		assertEquals(1, action.mode);
		assertEquals(3, action.gpioPurposeId);
		// Purpose 3 comes from choosing "Lid Status", matching the action's gpioPurposeId, and pin
		// 4 is the value typed in fillGpio.
		GpioPayload.Gpio gpio = sensor.getGpioPayload().getGpios().get(0);
		assertEquals(3, gpio.getPurpose());
		assertEquals(4, gpio.getPinNumber());
	}

	/** The EC configuration edits the sensor's bus; a bad address is refused. */
	@Test
	public void ecConfigurationCarriesTheBus() {
		final Message[] error = new Message[1];
		List<Sensor> sensors = SensorModifierTest.run("Virtual", true, sm -> {
			pickSensor(sm, "Embedded Controller", "EC Bridge");
			whenShell("Embedded Control Configuration", ec -> {
				choose(combos(ec)[0], "I2C");
				choose(combos(ec)[2], "Fast (400 kHz)");
				Text address = find(ec, Text.class, null);
				// "zz" is not hexadecimal, so Save and Close is refused and the dialog stays open.
				// The second attempt with "2b" is stored as 0x2b (43).
				address.setText("zz");
				error[0] = answerMessage("OK");
				click(find(ec, Button.class, "Save and Close"));
				address.setText("2b");
				click(find(ec, Button.class, "Save and Close"));
			});
			click(find(sm, Button.class, "New Configuration"));
			click(find(sm, Button.class, "OK"));
		});

		assertEquals("Bus Information", error[0].title);
		assertEquals("The bus address must be a hexadecimal number in the range [0, ff].", error[0].message);
		Sensor sensor = sensors.get(0);
		assertTrue(sensor.getConfigurationPayload() instanceof EcConfigurationPayload);
		assertEquals(0x2b, ((BusPayloadI2c) sensor.getBusPayload()).getBusAddress());
	}

	/** The SDO configuration is a GPIO row; without one nothing is added. */
	@Test
	public void sdoConfigurationNeedsAGpioRow() {
		final String[] afterCancel = new String[1];
		List<Sensor> sensors = SensorModifierTest.run("Virtual", true, sm -> {
			pickSensor(sm, "Simple Device Orientation", "SDO Algorithm");
			// Cancelling the GPIO Modifier adds no configuration. The label then reports that
			// there is no data.
			whenShell("GPIO Modifier", gm -> click(find(gm, Button.class, "Cancel")));
			// Should the dialog not come back, every window closes and the test fails.
			final boolean[] back = new boolean[1];
			// This is a watchdog. If the click does not return within 15000 ms, every shell is
			// disposed so the run ends and the test fails. back[0] is set as soon as the click
			// returns, which makes the timer do nothing when it fires later.
			display().timerExec(15000, () -> {
				if (!back[0])
					for (Shell shell : display().getShells())
						shell.dispose();
			});
			click(find(sm, Button.class, "New Configuration"));
			back[0] = true;
			afterCancel[0] = configurationLabel(sm);

			// A second handler is needed because the first one is used up by the cancelled
			// attempt. This time the GPIO row (Interrupt, pin 2) is saved, and that creates the
			// SDO configuration.
			whenShell("GPIO Modifier", gm -> fillGpio(gm, "Interrupt", "2", "Rising Edge"));
			click(find(sm, Button.class, "New Configuration"));
			click(find(sm, Button.class, "OK"));
		});

		assertEquals("No calibration or configuration data.", afterCancel[0]);
		Sensor sensor = sensors.get(0);
		assertTrue(sensor.getConfigurationPayload() instanceof SdoConfigurationPayload);
		GpioPayload.Gpio gpio = sensor.getGpioPayload().getGpios().get(0);
		// Choosing "Interrupt" stores purpose 0, and the pin is the 2 typed in the dialog.
		assertEquals(0, gpio.getPurpose());
		assertEquals(2, gpio.getPinNumber());
	}

	/**
	 * The three Sensor Modifier combos are set by position and in order: type, then "Generic
	 * Sensors", then the model.
	 */
	private static void pickSensor(Shell sm, String type, String model) {
		choose(combos(sm)[0], type);
		choose(combos(sm)[1], "Generic Sensors");
		choose(combos(sm)[2], model);
	}

	/**
	 * This must run inside a GPIO Modifier handler. The pin text is set directly and Save and
	 * Close commits the row.
	 */
	private static void fillGpio(Shell gm, String purpose, String pin, String mode) {
		choose(combos(gm)[0], purpose);
		choose(combos(gm)[1], mode);
		find(gm, Text.class, null).setText(pin);
		click(find(gm, Button.class, "Save and Close"));
	}

	/**
	 * The text is the first Label inside the "Calibration and Configuration" group of the Sensor
	 * Modifier.
	 */
	private static String configurationLabel(Shell sm) {
		return find(find(sm, Group.class, "Calibration and Configuration"), Label.class, null).getText();
	}
}
