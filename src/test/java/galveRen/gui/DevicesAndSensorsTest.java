/*
 * GUI tests that drive the editor's main window through its tree context menu, double-clicks,
 * Ctrl+arrow keys and the Device Properties, Sensor Modifier and Move Sensors windows. Each test
 * first saves a PDT with pdt() and registers a whenShell handler for the main window. It then
 * calls start with that path (or null), and the handler drives the widgets. Lambdas can only
 * capture effectively final locals, so the handler writes what it sees into one-element arrays or
 * lists, and the assertions after start check them. All tests read devices and sensors from the
 * shared DataStore singleton.
 */
package galveRen.gui;

import static galveRen.gui.GuiTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import galveRen.DataStore;
import galveRen.Device;
import galveRen.Luid;
import galveRen.PdtFile;
import galveRen.SamplePdt;
import galveRen.Sensor;

/**
 * The device and sensor actions of the main window (tree context menu, double-click, keys, the Device
 * Properties and Move Sensors windows), run from Launcher.main as a user starts the editor.
 */
public class DevicesAndSensorsTest {

	/**
	 * Status bar prefix while the PDT has unsaved edits; other status text is appended after " |
	 * ", as the exact string checked in addDeviceStopsAtSix shows.
	 */
	static final String UNSAVED = "Unsaved Changes.";

	/**
	 * JUnit creates a fresh folder for each test and deletes it afterwards, so the PDT and object
	 * files from one test never reach another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		// Runs before each test, so every start begins from the state freshStart leaves.
		freshStart();
	}

	/**
	 * Saves a PDT whose default devices hold the given numbers of physical sensors (sensor types
	 * 1, 2, ... in order); returns its path.
	 */
	static String pdt(File dir, int... sensorsPerDevice) throws Exception {
		// The file is always named pdt.bin inside dir, so a second call on the same folder writes
		// over the first.
		PdtFile f = SamplePdt.newPdt(new File(dir, "pdt.bin").getPath());
		// newPdt made the first device
		for (int i = 1; i < sensorsPerDevice.length; i++)
			DataStore.getInstance().createNewDefaultDevice();
		// The type counter runs across all devices, so every sensor gets a distinct type: pdt(1,
		// 2) gives device 1 type [1] and device 2 types [2, 3]. With no arguments the PDT keeps
		// only newPdt's single empty device.
		int type = 1;
		for (int i = 0; i < sensorsPerDevice.length; i++) {
			for (int count = 0; count < sensorsPerDevice[i]; count++)
				f.getDevices().get(i).addSensor(new Sensor(new Luid(type++, 1, 1, 0, 2)));
		}
		// The returned path is what start() loads, so the tests see the PDT as saved on disk, not
		// as held in memory.
		return SamplePdt.saveAndClear(f).getPath();
	}

	private String pdt(int... sensorsPerDevice) throws Exception {
		return pdt(tmp.getRoot(), sensorsPerDevice);
	}

	/** Picks the driver in the Device Properties window. */
	static void chooseDriver(Shell dialog, Device.DeviceDefaults driver) {
		// The driver list is taken as the first Combo in the dialog. An SWT select() sends no
		// Selection event, so the listener is fired by hand to let the dialog react to the new
		// driver.
		Combo drivers = find(dialog, Combo.class, null);
		drivers.select(drivers.indexOf(driver.friendlyName));
		drivers.notifyListeners(SWT.Selection, new Event());
	}

	/** The PDT row, or the row reached by the given child indexes (device, then sensor). */
	static TreeItem row(Tree tree, int... path) {
		// The root row is the PDT itself. For example, row(tree) is the PDT, row(tree, 1) is the
		// second device and row(tree, 1, 0) is that device's first sensor.
		TreeItem item = tree.getItem(0);
		for (int i : path)
			item = item.getItem(i);
		return item;
	}

	/** The item of the control's right-click menu, as it is when the menu shows. */
	static MenuItem contextItem(org.eclipse.swt.widgets.Control control, String label) {
		Menu menu = control.getMenu();
		// The Show event lets the menu's own listener set each item's enabled state for the
		// current selection before it is read. Without it, isEnabled would reflect an earlier
		// selection.
		menu.notifyListeners(SWT.Show, new Event());
		for (MenuItem item : menu.getItems()) {
			if (label.equals(item.getText()))
				return item;
		}
		throw new AssertionError("No context menu item '" + label + "'");
	}

	/** A mouse double-click on the (selected) row. */
	static void doubleClickRow(Tree tree, TreeItem item) {
		// The handler acts on the selection, not on the event, which carries no coordinates, so
		// the row is selected first.
		select(tree, item);
		tree.notifyListeners(SWT.MouseDoubleClick, new Event());
	}

	/** The status bar: the last read-only Text of the main window. */
	static String status(Shell shell) {
		// Relies on the status bar being created after every other Text of the main window.
		List<Text> texts = findAll(shell, Text.class, null);
		return texts.get(texts.size() - 1).getText();
	}

	private static Device device(int index) {
		return DataStore.getInstance().getCurrentPdtFile().getDevices().get(index);
	}

	/** The sensor types of a device's sensors, in order. */
	private static List<Integer> types(int deviceIndex) {
		List<Integer> types = new ArrayList<Integer>();
		for (Sensor s : device(deviceIndex).getSensors())
			types.add(s.getLuid().getSensorTypeId());
		return types;
	}

	/** The sensor types of every device, read in a step (closing the window clears the PDT). */
	static List<List<Integer>> layout() {
		List<List<Integer>> layout = new ArrayList<List<Integer>>();
		for (int i = 0; i < DataStore.getInstance().getCurrentPdtFile().getDevices().size(); i++)
			layout.add(types(i));
		return layout;
	}

	private static void typeInCell(Table table, int row, String text) {
		// Selecting the row first means the Text editor found inside the table belongs to that
		// row, so setText writes that row's cell.
		select(table, row);
		find(table, Text.class, null).setText(text);
	}

	@Test
	public void addDeviceStopsAtSix() {
		// enabled[0] is overwritten on each of the five rounds, so it ends holding the state just
		// before the fifth click, when there are 5 devices. enabled[1] is read after that click,
		// at 6 devices.
		final boolean[] enabled = new boolean[2];
		final String[] bar = new String[1];
		final int[] ids = new int[3];
		whenShell(MAIN, shell -> {
			Tree tree = tree(shell);
			for (int i = 0; i < 5; i++) {
				select(tree, row(tree));
				MenuItem add = contextItem(tree, "Add Device");
				enabled[0] = add.isEnabled();
				click(add);
			}
			enabled[1] = contextItem(tree, "Add Device").isEnabled();
			bar[0] = status(shell);
			ids[0] = tree.getItem(0).getItemCount();
			// Index 5 is the sixth device, the last one added; its IDs show the defaults a new
			// device gets.
			ids[1] = device(5).getVendorId();
			ids[2] = device(5).getProductId();
			// Five devices were added, so the window has unsaved changes; closeModified is used
			// here instead of the plain shell.close of the unchanged tests.
			closeModified(shell);
		});
		start(null);
		assertTrue(enabled[0]);
		assertFalse("refused at 6 devices", enabled[1]);
		assertEquals(UNSAVED + " | The maximum 6 devices has been reached", bar[0]);
		assertEquals(6, ids[0]);
		// The inbox driver's defaults.
		assertEquals(0x8087, ids[1]);
		assertEquals(0x0AC2, ids[2]);
	}

	@Test
	public void devicePropertiesRefuseAReservedVendorForAThirdPartyDriver() throws Exception {
		String path = pdt(1);
		final String[] title = new String[1];
		final Message[] refused = new Message[1];
		final String[] bar = new String[1];
		final int[] ids = new int[2];
		whenShell(MAIN, shell -> {
			Tree tree = tree(shell);
			// Registered before the double-click below that opens the window, so the handler is
			// ready when the dialog shows.
			whenShell("Properties", dialog -> {
				title[0] = dialog.getText();
				chooseDriver(dialog, Device.DeviceDefaults.EXTERNAL_VENDR_DRIVER);
				Table table = find(dialog, Table.class, null);
				// Down on the table before any row was edited selects the first row.
				Event down = new Event();
				down.keyCode = SWT.ARROW_DOWN;
				table.notifyListeners(SWT.KeyDown, down);
				assertEquals(0, table.getSelectionIndex());
				// Table row 0 is the product ID and row 1 the vendor ID, both read as hex: "12"
				// becomes 0x12 and "1234" becomes 0x1234. Vendor 8086 under the third-party driver
				// is refused first.
				typeInCell(table, 0, "12");
				typeInCell(table, 1, "8086");
				// The answer is queued before the OK click that raises the message; the dialog
				// stays open, so the vendor can be retyped and OK clicked again.
				refused[0] = answerMessage("OK");
				click(find(dialog, Button.class, "OK"));
				typeInCell(table, 1, "1234");
				click(find(dialog, Button.class, "OK"));
			});
			doubleClickRow(tree, row(tree, 0));
			bar[0] = status(shell);
			ids[0] = device(0).getVendorId();
			ids[1] = device(0).getProductId();
			closeModified(shell);
		});
		start(path);
		assertEquals("Device 1 of 1 Properties", title[0]);
		assertEquals("Invalid value", refused[0].title);
		assertTrue(refused[0].message, refused[0].message.startsWith("The vendor ID you entered is reserved for use by ")
				&& refused[0].message.endsWith(". Please choose another."));
		assertEquals(0x1234, ids[0]);
		assertEquals(0x12, ids[1]);
		assertTrue(bar[0], bar[0].startsWith(UNSAVED));
	}

	@Test
	public void deleteAsksAndKeepsOneDevice() throws Exception {
		// The layout is device 1 [1] and device 2 [2, 3]. Selecting both devices disables Delete.
		// Deleting sensor 2 is cancelled, and deleting device 1 with OK removes it and its sensor,
		// leaving [[2, 3]].
		String path = pdt(1, 2);
		final boolean[] enabled = new boolean[2];
		final Message[] asked = new Message[1];
		final List<List<Integer>> after = new ArrayList<List<Integer>>();
		whenShell(MAIN, shell -> {
			Tree tree = tree(shell);
			select(tree, row(tree, 0), row(tree, 1));
			enabled[0] = contextItem(tree, "Delete Item(s)").isEnabled();
			select(tree, row(tree, 1, 0));
			answerMessage("Cancel");
			click(contextItem(tree, "Delete Item(s)"));
			select(tree, row(tree, 0));
			enabled[1] = contextItem(tree, "Delete Item(s)").isEnabled();
			asked[0] = answerMessage("OK");
			click(contextItem(tree, "Delete Item(s)"));
			after.addAll(layout());
			closeModified(shell);
		});
		start(path);
		assertFalse("every device selected", enabled[0]);
		assertTrue(enabled[1]);
		assertEquals("Deleting Items", asked[0].title);
		// The device and its sensor: two items.
		assertEquals("Are you sure that you want to delete the selected items?", asked[0].message);
		assertEquals("the cancelled deletion kept the sensor", List.of(List.of(2, 3)), after);
	}

	@Test
	public void addSensorsOpenTheSensorModifierOnTheCurrentDeviceAndOkAddsTheSensor() throws Exception {
		// Two empty devices; selecting device 2 makes it the current device, so the new sensor,
		// type 1000 with vendor 2000, lands there and the layout becomes [[], [1000]].
		String path = pdt(0, 0);
		final String[] titles = new String[1];
		final boolean[] physical = new boolean[1];
		final Luid[] added = new Luid[1];
		final List<List<Integer>> after = new ArrayList<List<Integer>>();
		whenShell(MAIN, shell -> {
			Tree tree = tree(shell);
			select(tree, row(tree, 1));
			whenShell("Sensor Modifier", modifier -> {
				titles[0] = modifier.getText();
				physical[0] = !findAll(modifier, Label.class, "Physical Sensor").isEmpty();
				List<Combo> combos = findAll(modifier, Combo.class, null);
				// Sensor Type, Vendor and Model typed as numbers.
				combos.get(0).setText("1000");
				combos.get(1).setText("2000");
				combos.get(2).setText("300");
				click(find(modifier, Button.class, "OK"));
			});
			click(contextItem(tree, "Add Physical Sensor"));
			after.addAll(layout());
			added[0] = device(1).getSensors().get(0).getLuid();
			// Add Virtual Sensor opens the same way on the current device: SensorModifierTest covers it.
			closeModified(shell);
		});
		start(path);
		assertEquals("Device 2 of 2 - Sensor Modifier", titles[0]);
		assertTrue("physical", physical[0]);
		assertEquals(List.of(List.of(), List.of(1000)), after);
		assertEquals(2000, added[0].getVendorId());
		assertTrue(added[0].getIsPhysical());
	}

	@Test
	public void sensorItemsNeedOneCurrentDeviceAndRoomBelow64Sensors() throws Exception {
		// Device 1 holds types 1 to 63 and device 2 holds type 64, so the PDT is at 64 sensors.
		// With a sensor of device 2 selected, every add, import and clone item, in both the
		// context menu and the Sensors menu, is off.
		String path = pdt(63, 1);
		final boolean[] items = new boolean[7];
		final String[] bar = new String[1];
		whenShell(MAIN, shell -> {
			Tree tree = tree(shell);
			// With two devices selected there is no single current device: Add Physical Sensor is
			// off, while Move Sensor(s) stays on.
			select(tree, row(tree, 0), row(tree, 1));
			items[0] = contextItem(tree, "Add Physical Sensor").isEnabled();
			items[1] = contextItem(tree, "Move Sensor(s) to Device").isEnabled();
			select(tree, row(tree, 1, 0));
			items[2] = contextItem(tree, "Add Physical Sensor").isEnabled();
			items[3] = contextItem(tree, "Add Virtual Sensor").isEnabled();
			items[4] = contextItem(tree, "Import Sensor(s)").isEnabled();
			items[5] = contextItem(tree, "Clone Sensor").isEnabled();
			items[6] = menu(shell, "Sensors", "Add Physical Sensor").isEnabled();
			bar[0] = status(shell);
			shell.close();
		});
		start(path);
		assertFalse("two devices selected", items[0]);
		assertTrue("two devices", items[1]);
		for (int i = 2; i < items.length; i++)
			assertFalse("item " + i + " at 64 sensors", items[i]);
		assertTrue(bar[0], bar[0].startsWith("The maximum 64 sensors has been reached."));
	}

	@Test
	public void editSensorOpensOneModifierAndBlocksItsDeletion() throws Exception {
		String path = pdt(2);
		final int[] modifiers = new int[1];
		final boolean[] shown = new boolean[2];
		final String[] bar = new String[1];
		whenShell(MAIN, shell -> {
			Tree tree = tree(shell);
			whenShell("Sensor Modifier", modifier -> {
				// The sensor's values: type 2, typed as a number.
				shown[0] = findAll(modifier, Combo.class, null).get(0).getText().contains("2");
				// The second double-click happens while the modifier opened by the first is still
				// showing; the count below proves no second modifier was created.
				doubleClickRow(tree, row(tree, 0, 1));
				modifiers[0] = (int) java.util.Arrays.stream(display().getShells())
						.filter(s -> !s.isDisposed() && s.getText().endsWith("Sensor Modifier")).count();
				shown[1] = contextItem(tree, "Delete Item(s)").isEnabled();
				// An edit that the modifier keeps stops File > Load; dropping it lets Load go on.
				SensorModifierTest.choose(findAll(modifier, Combo.class, null).get(0), "Proximity");
				PdtFile before = DataStore.getInstance().getCurrentPdtFile();
				// chooseFile queues the path for the file dialog that File > Load opens. Cancel on
				// the prompt keeps both the modifier and the current PDT, and OK drops the edit,
				// disposes the modifier and lets the load go on.
				chooseFile(path);
				answerMessage("Cancel");
				click(menu(shell, "File", "Load"));
				assertSame("Load waits for the modifier", before, DataStore.getInstance().getCurrentPdtFile());
				answerMessage("OK");
				click(menu(shell, "File", "Load"));
				assertTrue(modifier.isDisposed());
			});
			// This first double-click on the second sensor (type 2) opens the modifier whose
			// handler is registered above.
			doubleClickRow(tree, row(tree, 0, 1));
			bar[0] = status(shell);
			shell.close();
		});
		start(path);
		assertTrue(shown[0]);
		assertEquals("a second double-click focuses the open editor", 1, modifiers[0]);
		assertFalse("the sensor is being edited", shown[1]);
		// The Proximity edit was dropped and the same file reloaded, so the status must not report
		// unsaved changes.
		assertFalse(bar[0], bar[0].startsWith(UNSAVED));
	}

	@Test
	public void anUnchangedCloneIsRefusedAsDuplicate() throws Exception {
		String path = pdt(1);
		final Message[] refused = new Message[1];
		final String[] title = new String[1];
		final List<List<Integer>> after = new ArrayList<List<Integer>>();
		whenShell(MAIN, shell -> {
			Tree tree = tree(shell);
			// Clone Sensor copies the selected sensor into a modifier. OK on the unchanged copy
			// raises the duplicate message, and Cancel then closes the modifier without adding
			// anything, leaving [[1]].
			select(tree, row(tree, 0, 0));
			whenShell("Sensor Modifier", modifier -> {
				title[0] = modifier.getText();
				refused[0] = answerMessage("OK");
				click(find(modifier, Button.class, "OK"));
				click(find(modifier, Button.class, "Cancel"));
			});
			click(contextItem(tree, "Clone Sensor"));
			after.addAll(layout());
			shell.close();
		});
		start(path);
		assertEquals("Device 1 of 1 - Sensor Modifier", title[0]);
		assertEquals("Duplicated Sensor", refused[0].title);
		assertEquals(List.of(List.of(1)), after);
	}

	@Test
	public void moveSensorsToAnotherDevice() throws Exception {
		// The layout is device 1 [1, 2], device 2 [] and device 3 [3]. Both sensors of device 1
		// are moved to the first device offered, device 2, giving [[], [1, 2], [3]].
		String path = pdt(2, 0, 1);
		final List<String> offered = new ArrayList<String>();
		final boolean[] ok = new boolean[1];
		final String[] bar = new String[1];
		final List<List<Integer>> after = new ArrayList<List<Integer>>();
		whenShell(MAIN, shell -> {
			Tree tree = tree(shell);
			select(tree, row(tree, 0, 0), row(tree, 0, 1));
			whenShell("Move Sensor(s) to Device", dialog -> {
				Table table = find(dialog, Table.class, null);
				for (TableItem item : table.getItems())
					offered.add(item.getText(0) + " " + item.getText(1) + " " + item.getText(2));
				Button okButton = find(dialog, Button.class, "OK");
				select(table, 0);
				ok[0] = okButton.isEnabled();
				click(okButton);
			});
			click(contextItem(tree, "Move Sensor(s) to Device"));
			bar[0] = status(shell);
			after.addAll(layout());
			closeModified(shell);
		});
		start(path);
		// The source device is not offered.
		assertEquals(List.of("Device 2 2754 8087", "Device 3 2754 8087"), offered);
		assertTrue(ok[0]);
		assertEquals(List.of(List.of(), List.of(1, 2), List.of(3)), after);
		assertTrue(bar[0], bar[0].startsWith(UNSAVED));
	}

	@Test
	public void ctrlUpAndDownReorderTheSelectedSensor() throws Exception {
		String path = pdt(3);
		final List<List<Integer>> orders = new ArrayList<List<Integer>>();
		final boolean[] stays = new boolean[1];
		final String[] bar = new String[1];
		whenShell(MAIN, shell -> {
			Tree tree = tree(shell);
			select(tree, row(tree, 0, 0));
			// Sensor type 1 starts first in [1, 2, 3]. Two Ctrl+Down presses take it to the end, a
			// third leaves [2, 3, 1] unchanged, and Ctrl+Up brings it back to [2, 1, 3]. The
			// handler listens for KeyUp with the CONTROL state mask, so those are the events sent.
			for (int key : new int[] { SWT.ARROW_DOWN, SWT.ARROW_DOWN, SWT.ARROW_DOWN, SWT.ARROW_UP }) {
				Event e = new Event();
				e.keyCode = key;
				e.stateMask = SWT.CONTROL;
				tree.notifyListeners(SWT.KeyUp, e);
				orders.add(types(0));
			}
			// After the last move the sensor of type 1 sits at index 1; it must still be the
			// selected row.
			stays[0] = tree.getSelection()[0].getData() == device(0).getSensors().get(1);
			bar[0] = status(shell);
			closeModified(shell);
		});
		start(path);
		assertEquals(List.of(List.of(2, 1, 3), List.of(2, 3, 1), List.of(2, 3, 1), List.of(2, 1, 3)), orders);
		assertTrue("the moved sensor stays selected", stays[0]);
		// The order is saved (it is the order of the sensors in the file).
		assertTrue(bar[0], bar[0].startsWith(UNSAVED));
	}

	@Test
	public void importSensorsFromObjectFiles() throws Exception {
		// Device 1 holds [1] and device 2 is empty. The good file's type=115 becomes a sensor of
		// the selected device 2. The bad file has only a vendor, so its import fails with a
		// message and adds nothing.
		String path = pdt(1, 0);
		File good = tmp.newFile("accel.o");
		Files.writeString(good.toPath(), "type=115 vendor=1 model=1 flags=2 bus=I2C addresses=0x1c\n");
		File bad = new File(tmp.newFolder(), "bad.o");
		Files.writeString(bad.toPath(), "vendor=1\n");
		final Message[] failure = new Message[1];
		final String[] bar = new String[1];
		final List<List<Integer>> after = new ArrayList<List<Integer>>();
		whenShell(MAIN, shell -> {
			Tree tree = tree(shell);
			// Device 2 stays selected for both imports; the second import goes through the Sensors
			// menu rather than the context menu, and only the first changes the layout.
			select(tree, row(tree, 1));
			chooseFile(good.getPath());
			click(contextItem(tree, "Import Sensor(s)"));
			bar[0] = status(shell);
			chooseFile(bad.getPath());
			failure[0] = answerMessage("OK");
			click(menu(shell, "Sensors", "Import Sensor(s)"));
			after.addAll(layout());
			closeModified(shell);
		});
		start(path);
		assertEquals("imported into the selected device", List.of(List.of(1), List.of(115)), after);
		assertTrue(bar[0], bar[0].startsWith(UNSAVED));
		assertEquals("Sensor Importing Failure", failure[0].title);
		assertTrue(failure[0].message, failure[0].message.startsWith("Failed to load the sensors from the given path: "));
	}
}
