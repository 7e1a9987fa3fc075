package galveRen.gui;

import static galveRen.gui.GuiTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import galveRen.DataStore;
import galveRen.Luid;
import galveRen.SamplePdt;
import galveRen.Sensor;

/**
 * The multi-PDT window, started as a user does: `multi auto_xml` with MULTI_EDIT TRUE and
 * EXPORT_XML TRUE in config.txt. Loading (file, directory, errors), Clear All, the device
 * checklist of a sensor, Add Devices, adding and editing sensors, and Generate PDT files, whose
 * result is read back.
 */
public class MultiPdtEditTest {

	private static final int ACCEL = 115;
	private static final int GYRO = 118;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File _dir;

	@Before
	public void setUp() throws Exception {
		DataStore.getInstance().clearData();
		_dir = tmp.newFolder();
	}

	/** A PDT file in the folder: one default device holding a physical sensor of that type. */
	private File pdt(String name, int sensorType) throws Exception {
		File f = new File(_dir, name);
		SamplePdt.saveNew(f, new Sensor(new Luid(sensorType, 1, 1, 0, 2)));
		return f;
	}

	/** The devices of a PDT file as saved: per device, the sensor types and instances. */
	private static String saved(File pdt) throws Exception {
		return SamplePdt.sensorsByDevice(SamplePdt.readBack(pdt.getPath()));
	}

	/** Starts the multi-PDT window and runs the steps in it; they must close it. */
	private void runMulti(Consumer<Shell> steps) throws Exception {
		withConfig("MULTI_EDIT TRUE\nEXPORT_XML TRUE\n", () -> {
			whenShell("Integrated Sensor Solution", shell -> {
				// read at start only
				CONFIG.delete();
				steps.accept(shell);
			});
			Launcher.main(new String[] { "multi", "auto_xml" });
		});
		assertNoFailures();
	}

	/** Adds a sensor through the button's Sensor Modifier: type, vendor and model typed as numbers. */
	private static void addSensor(Shell shell, String button, String type, String vendor, String model) {
		whenShell("Sensor Modifier", modifier -> {
			List<Combo> fields = findAll(find(modifier, Group.class, "Basic Details"), Combo.class, null);
			fields.get(0).setText(type);
			fields.get(1).setText(vendor);
			fields.get(2).setText(model);
			click(find(modifier, Button.class, "OK"));
		});
		click(find(shell, Button.class, button));
	}

	/** Adds that many devices to the loaded PDT file through Add Devices. */
	private static void addDevices(Shell shell, File pdt, int count) {
		whenShell("Add Devices", add -> {
			Combo file = find(add, Combo.class, null);
			file.select(file.indexOf(pdt.getPath()));
			find(add, Spinner.class, null).setSelection(count);
			click(find(add, Button.class, "OK"));
		});
		click(find(shell, Button.class, "Add Devices"));
	}

	private static Table sensors(Shell shell) {
		return findAll(shell, Table.class, null).get(0);
	}

	private static Table devices(Shell shell) {
		return findAll(shell, Table.class, null).get(1);
	}

	private static int row(Table table, int sensorType) {
		for (int i = 0; i < table.getItemCount(); i++) {
			if (((Sensor) table.getItem(i).getData()).getLuid().getSensorTypeId() == sensorType)
				return i;
		}
		throw new AssertionError("No sensor of type " + sensorType);
	}

	/** Ticks or unticks a row of the device checklist. */
	private static void tick(Table devices, TableItem item, boolean checked) {
		item.setChecked(checked);
		Event e = new Event();
		e.item = item;
		e.detail = SWT.CHECK;
		devices.notifyListeners(SWT.Selection, e);
	}

	@Test
	public void filesAreLoadedWithErrorsClearedAndGenerated() throws Exception {
		File a = pdt("a.bin", ACCEL);
		pdt("b.bin", GYRO);
		File bad = new File(_dir, "bad.txt");
		Files.write(bad.toPath(), "not a PDT".getBytes());
		final Message[] single = new Message[1];
		final Message[] many = new Message[1];
		final Message[] generated = new Message[1];
		final int[] rows = new int[5];
		runMulti(shell -> {
			chooseFile(bad.getPath());
			single[0] = answerMessage("OK");
			click(find(shell, Button.class, "Load PDT File"));

			chooseFile(_dir.getPath());
			many[0] = answerMessage("OK");
			click(find(shell, Button.class, "Load Directory"));
			rows[0] = sensors(shell).getItemCount();
			rows[1] = devices(shell).getItemCount();

			click(find(shell, Button.class, "Clear All"));
			rows[2] = sensors(shell).getItemCount() + devices(shell).getItemCount();
			assertFalse(find(shell, Button.class, "Generate PDT files").isEnabled());

			chooseFile(a.getPath());
			click(find(shell, Button.class, "Load PDT File"));
			rows[3] = sensors(shell).getItemCount();
			generated[0] = answerMessage("OK");
			click(find(shell, Button.class, "Generate PDT files"));
			shell.close();
		});
		assertEquals("Loading Error", single[0].title);
		assertTrue(single[0].message, single[0].message.startsWith("bad.txt") && single[0].message.endsWith("Could not be loaded."));
		assertEquals("Loading Errors", many[0].title);
		assertTrue(many[0].message, many[0].message.startsWith("The following files could not be loaded:\n>>> 'bad.txt'"));
		assertEquals("a.bin and b.bin loaded", 2, rows[0]);
		assertEquals(2, rows[1]);
		assertEquals("Clear All empties both tables", 0, rows[2]);
		assertEquals(1, rows[3]);
		assertEquals("The PDT files have been generated successfully.", generated[0].message);
		assertEquals("[[115:0]]", saved(a));
		assertTrue("auto_xml", new File(a.getPath() + ".xml").isFile());
	}

	@Test
	public void devicesAreAddedAndSensorsAssignedToDevices() throws Exception {
		File a = pdt("a.bin", ACCEL);
		File b = pdt("b.bin", GYRO);
		final boolean[][] checked = new boolean[1][];
		runMulti(shell -> {
			chooseFile(_dir.getPath());
			click(find(shell, Button.class, "Load Directory"));

			addDevices(shell, b, 2);

			Table devices = devices(shell);
			assertEquals(4, devices.getItemCount());
			select(sensors(shell), row(sensors(shell), ACCEL));
			checked[0] = new boolean[devices.getItemCount()];
			TableItem ofA = null;
			TableItem firstOfB = null;
			for (int i = 0; i < devices.getItemCount(); i++) {
				TableItem item = devices.getItem(i);
				boolean inA = item.getText().endsWith("(" + a.getPath() + ")");
				checked[0][i] = item.getChecked() == inA;
				if (inA)
					ofA = item;
				else if (firstOfB == null)
					firstOfB = item;
			}
			// move the accelerometer to the first device of b.bin
			tick(devices, firstOfB, true);
			tick(devices, ofA, false);
			answerMessage("OK");
			click(find(shell, Button.class, "Generate PDT files"));
			shell.close();
		});
		for (boolean c : checked[0])
			assertTrue("only a.bin's device is checked for its accelerometer", c);
		assertEquals("[[]]", saved(a));
		assertEquals("2 devices added to b.bin", "[[118:0, 115:0], [], []]", saved(b));
	}

	/** A file loaded while a sensor is selected shows its devices that hold the sensor ticked. */
	@Test
	public void aLoadTicksTheNewDevicesOfTheSelectedSensor() throws Exception {
		File a = pdt("a.bin", ACCEL);
		File c = new File(_dir, "c.bin");
		SamplePdt.saveNew(c, new Sensor(new Luid(ACCEL, 1, 1, 0, 2)), new Sensor(new Luid(GYRO, 1, 1, 0, 2)));
		runMulti(shell -> {
			chooseFile(a.getPath());
			click(find(shell, Button.class, "Load PDT File"));
			select(sensors(shell), row(sensors(shell), ACCEL));
			chooseFile(c.getPath());
			click(find(shell, Button.class, "Load PDT File"));
			// a click on a device row writes every tick back
			select(devices(shell), 0);
			answerMessage("OK");
			click(find(shell, Button.class, "Generate PDT files"));
			shell.close();
		});
		assertEquals("[[115:0]]", saved(a));
		assertEquals("[[115:0, 118:0]]", saved(c));
	}

	/** Empty devices are equal, yet each device's label names the file that holds it. */
	@Test
	public void equalDevicesNameTheirOwnFile() throws Exception {
		File a = new File(_dir, "a.bin");
		SamplePdt.saveNew(a);
		File b = new File(_dir, "b.bin");
		SamplePdt.saveNew(b);
		final List<String> files = new ArrayList<String>();
		runMulti(shell -> {
			chooseFile(_dir.getPath());
			click(find(shell, Button.class, "Load Directory"));
			addDevices(shell, b, 2);
			for (TableItem item : devices(shell).getItems())
				files.add(item.getText().replaceFirst("^Device \\d+ \\(", ""));
			answerMessage("OK");
			click(find(shell, Button.class, "Generate PDT files"));
			shell.close();
		});
		files.sort(null);
		assertEquals(Arrays.asList(a.getPath() + ")", b.getPath() + ")", b.getPath() + ")", b.getPath() + ")"), files);
		assertEquals("[[]]", saved(a));
		assertEquals("[[], [], []]", saved(b));
	}

	@Test
	public void sensorsAreAddedAndAnEditReachesTheFile() throws Exception {
		File a = pdt("a.bin", ACCEL);
		final List<String> listed = new ArrayList<String>();
		runMulti(shell -> {
			chooseFile(a.getPath());
			click(find(shell, Button.class, "Load PDT File"));

			addSensor(shell, "Add Physical Sensor", "18", "1", "1");
			addSensor(shell, "Add Virtual Sensor", "138", "1", "100");

			Table sensors = sensors(shell);
			for (TableItem item : sensors.getItems())
				listed.add(item.getText(0) + " " + ((Sensor) item.getData()).getLuid().getSensorTypeId());

			// double-click the accelerometer and give it instance 1
			whenShell("Sensor Modifier", modifier -> {
				find(find(modifier, Group.class, "Basic Details"), Spinner.class, null).setSelection(1);
				click(find(modifier, Button.class, "OK"));
			});
			select(sensors, row(sensors, ACCEL));
			sensors.notifyListeners(SWT.MouseDoubleClick, new Event());

			answerMessage("OK");
			click(find(shell, Button.class, "Generate PDT files"));
			shell.close();
		});
		assertEquals("[true 115, true 18, false 138]", listed.toString());
		assertEquals("new sensors stay out of the devices until ticked", "[[115:1]]", saved(a));
	}
}
