/*
 * GUI tests for the calibration windows: the device's calibration list reached from the main
 * window, its Browse import of XML, the New Calibration chooser, and the editors for 3D motion,
 * vendor custom, ALS and calibrated accelerometer data. Each test resets the store and adds
 * sensors to the first device of a fresh PDT. It then registers whenShell handlers that drive each
 * window as it appears, record what it shows into final arrays and close it. After that it opens
 * the window or program, and asserts on the arrays once that call returns. Editors opened directly
 * report back to an Opener, whose fields record what they hand over.
 */
package galveRen.gui.calibration;

import static galveRen.gui.GuiTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.jface.databinding.swt.DisplayRealm;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import galveRen.AlsCalibrationPayload;
import galveRen.CalibrationPayload;
import galveRen.CustomCalibrationPayload;
import galveRen.DataStore;
import galveRen.Device;
import galveRen.GeneralCalibrationPayload;
import galveRen.IMainWindow;
import galveRen.Luid;
import galveRen.PdtFile;
import galveRen.SamplePdt;
import galveRen.Sensor;
import galveRen.VirtualAcclCalibrationPayload;
import galveRen.gui.SensorModifier;

/**
 * Edit > Manage Device Calibrations, the New Calibration chooser and the calibration editors.
 */
public class CalibrationsTest {

	/**
	 * Holds the PDT file and the XML and binary files the tests write; JUnit creates and deletes
	 * it around each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * First device of the PDT built in setUp; sensors are added to it, and Opener gives it to the
	 * editors as the current device.
	 */
	private Device _device;

	/** What an editor hands back to the window that opened it. */
	private class Opener implements CalibrationEditorOpener {
		/**
		 * The last sensor and payload passed to addNewCalibration; added stays null when an editor
		 * changes an existing payload in place.
		 */
		Sensor sensor;
		CalibrationPayload added;
		/**
		 * Counts setModified calls; one save should give exactly one.
		 */
		int modified;

		public void refreshCalibrationData() {
		}

		public void addNewCalibration(Sensor s, CalibrationPayload p) {
			sensor = s;
			added = p;
		}

		public void setModified() {
			modified++;
		}

		public boolean hasSensorInTable(Sensor s) {
			return false;
		}

		public Device getCurrentDevice() {
			return _device;
		}
	}

	@Before
	public void setUp() {
		DataStore.getInstance().clearData();
		// A PDT with no path; the first test saves it through DataStore's current PDT, which
		// therefore holds these sensors.
		_device = SamplePdt.newPdt(null).getDevices().get(0);
	}

	private Sensor addSensor(int type, int flags) {
		// Sub type 1, vendor 1 and instance 0 are the values the Browse test writes into its XML,
		// so those entries can be matched to these sensors.
		return SamplePdt.add(_device, new Luid(type, 1, 1, 0, flags));
	}

	/** A 3D motion calibration: identity matrix and axis mapping, the given X offset. */
	private static GeneralCalibrationPayload motionCalibration(int offsetX) {
		GeneralCalibrationPayload p = new GeneralCalibrationPayload();
		HashMap<String, Double> matrix = new HashMap<String, Double>();
		// The keys run from Mat11 to Mat33; r == c puts 1.0 on Mat11, Mat22 and Mat33 and 0.0
		// elsewhere, so every row holds exactly one non-zero entry.
		for (int r = 1; r <= 3; r++)
			for (int c = 1; c <= 3; c++)
				matrix.put("Mat" + r + c, r == c ? 1.0 : 0.0);
		p.setFractionalMatrix(matrix);
		HashMap<String, Integer> offset = new HashMap<String, Integer>();
		offset.put("OffsetX", offsetX);
		offset.put("OffsetY", 0);
		offset.put("OffsetZ", 0);
		p.setOffset(offset);
		p.setAxisMapping(0x10101);
		return p;
	}

	private File file(String name, byte[] content) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), content);
		return f;
	}

	/**
	 * Boxes the bytes so they can be compared by List equality with getVendorDefinedData; {9, 8,
	 * 7, 6} becomes [9, 8, 7, 6].
	 */
	private static List<Byte> bytes(byte[] content) {
		List<Byte> res = new ArrayList<Byte>();
		for (byte b : content)
			res.add(b);
		return res;
	}

	/** Opens a window that needs the data-binding realm (as Launcher.main does). */
	private static void inRealm(Runnable open) {
		// Runs open with the display's realm as the default realm for the duration of the call.
		Realm.runWithDefault(DisplayRealm.getRealm(display()), open);
	}

	private static Button button(Composite root, String text) {
		return find(root, Button.class, text);
	}

	/** Through the main window: edit, add (New Calibration chooser), delete, then Save and Close; Cancel discards. */
	@Test
	public void manageDeviceCalibrationsWritesBackOnlyOnSaveAndClose() throws Exception {
		// The accelerometer comes first and has no calibration, and the gyrometer has one with X
		// offset 7, so the view starts with one row and New has one sensor to offer.
		addSensor(115, 2);
		addSensor(118, 2).addPayload(motionCalibration(7));
		PdtFile pdt = DataStore.getInstance().getCurrentPdtFile();
		pdt.setPath(new File(tmp.getRoot(), "pdt.bin").getPath());
		// The PDT is written to pdt.bin before the store is cleared, so start below loads it from
		// the file.
		SamplePdt.saveAndClear(pdt);
		final String[] seen = new String[4];
		final List<Sensor> sensors = new ArrayList<Sensor>();
		// The handlers nest in the order the windows appear: the main window, the calibration
		// view, then the editor or chooser the view opens.
		whenShell(MAIN, main -> {
			whenShell("- Calibrations", view -> {
				seen[0] = view.getText();
				Table table = find(view, Table.class, null);
				seen[1] = table.getItemCount() + " " + table.getItem(0).getText(4);
				// a double click opens the editor of the row
				select(table, 0);
				whenShell("Calibration Modifier", editor -> {
					Group offset = find(editor, Group.class, "Offset (10^-5 dps)");
					// The gyrometer's editor shows its offsets in 10^-5 dps; the first spinner
					// must show the X offset of 7 set above.
					seen[2] = findAll(offset, Spinner.class, null).get(0).getText();
					click(button(editor, "Cancel"));
				});
				table.notifyListeners(SWT.MouseDoubleClick, new Event());
				// New: the accelerometer (the only sensor without a row), 3D motion calibration, X offset 5
				whenShell("New Calibration", chooser -> {
					Table sensorTable = findAll(chooser, Table.class, null).get(0);
					Table types = findAll(chooser, Table.class, null).get(1);
					// The chooser lists one sensor, the accelerometer; both type rows are read
					// after it is selected.
					select(sensorTable, 0);
					seen[3] = sensorTable.getItemCount() + " " + types.getItem(0).getText() + " / " + types.getItem(1).getText();
					select(types, 0);
					whenShell("Calibration Modifier", editor -> {
						// The accelerometer's offset group is in microgo, unlike the gyrometer's;
						// X is set to 5.
						findAll(find(editor, Group.class, "Offset (microgo)"), Spinner.class, null).get(0).setSelection(5);
						click(button(editor, "Save and Close"));
					});
					click(button(chooser, "OK"));
				});
				click(button(view, "New"));
				// The new row comes last and is drawn in RGB 0, 102, 0; once both sensors have
				// rows, New is off.
				assertEquals(2, table.getItemCount());
				assertEquals(new RGB(0, 102, 0), table.getItem(1).getForeground().getRGB());
				assertFalse("every sensor has a row", button(view, "New").getEnabled());
				// delete the gyrometer's calibration
				select(table, 0);
				Message confirm = answerMessage("Yes");
				click(button(view, "Delete"));
				assertEquals("Deleting Calibration", confirm.title);
				assertEquals(1, table.getItemCount());
				// Save and Close writes the table back into the device, and the sensors are read
				// right after.
				click(button(view, "Save and Close"));
			});
			click(menu(main, "Edit", "Manage Device Calibrations"));
			// The list holds the device's Sensor objects themselves, and the asserts run after the
			// cancelled view below, so finding offset 5 still on the accelerometer shows that
			// Cancel kept its calibration.
			sensors.addAll(DataStore.getInstance().getCurrentDevice().getSensors());
			// a deletion that is cancelled changes nothing
			whenShell("- Calibrations", view -> {
				// Row 0 is now the accelerometer's, the only row left; the OK answers the message
				// that Cancel shows.
				select(find(view, Table.class, null), 0);
				answerMessage("Yes");
				click(button(view, "Delete"));
				answerMessage("OK");
				click(button(view, "Cancel"));
			});
			click(menu(main, "Edit", "Manage Device Calibrations"));
			closeModified(main);
		});
		// The asserts below rely on start returning only after closeModified has closed the main
		// window.
		start(pdt.getPath());
		assertEquals("Device 1 of 1 - Calibrations", seen[0]);
		assertTrue(seen[1], seen[1].matches("1 \\S+ 3D Motion Sensor Calibration"));
		assertEquals("7", seen[2]);
		assertTrue(seen[3], seen[3].matches("1 \\S+ 3D Motion Sensor Calibration / Vendor custom calibration data"));
		// Index 0 is the accelerometer, added first; its new payload keeps the X offset typed in
		// the editor.
		GeneralCalibrationPayload added = (GeneralCalibrationPayload) sensors.get(0).getCalibrationPayload();
		assertEquals(Integer.valueOf(5), added.getOffset().get("OffsetX"));
		assertNull(sensors.get(1).getCalibrationPayload());
	}

	/**
	 * Browse: an ISS/Calibration file adds its calibrations; one sensor not in the PDT refuses the whole file, a
	 * file without ISS/Calibration fails.
	 */
	@Test
	public void browseAddsTheCalibrationsOfAFileOrRefusesItAll() throws Exception {
		final Sensor als = addSensor(65, 2);
		final Sensor accel = addSensor(115, 2);
		// Each step pairs a lux value with a scale; a multiplier of 510 over a divider of 255 is
		// read as 2.0, as asserted below.
		String alsXml = "<Sensor SensorTypeId=\"65\" SubTypeId=\"1\" VendorId=\"1\" InstanceId=\"0\" Flags=\"2\">"
				+ "<CalibrationData Version=\"0\" FormatId=\"1\"><Steps NumOfSteps=\"3\">"
				+ "<Step><Lux value=\"10\"/><Scale value=\"1\"/></Step><Step><Lux value=\"100\"/><Scale value=\"50\"/></Step>"
				+ "<Step><Lux value=\"1000\"/><Scale value=\"100\"/></Step></Steps>"
				+ "<Multiplier Divider=\"255\">510</Multiplier></CalibrationData></Sensor>";
		// Three OEM bytes in hex, 01, 02 and FF, which as signed Java bytes are 1, 2 and -1.
		String customXml = "<Sensor SensorTypeId=\"115\" SubTypeId=\"1\" VendorId=\"1\" InstanceId=\"0\" Flags=\"2\">"
				+ "<CalibrationData Version=\"3\" FormatId=\"200\"><OEMCustomData DataLength=\"3\">0102FF</OEMCustomData>"
				+ "</CalibrationData></Sensor>";
		// No sensor of type 49 is in this PDT, so bad.xml is refused as a whole, and its matching
		// ALS entry adds no row.
		String unknownXml = customXml.replace("\"115\"", "\"49\"");
		final File good = file("good.xml", ("<ISS><Calibration>" + alsXml + customXml + "</Calibration></ISS>").getBytes(StandardCharsets.UTF_8));
		final File bad = file("bad.xml", ("<ISS><Calibration>" + alsXml + unknownXml + "</Calibration></ISS>").getBytes(StandardCharsets.UTF_8));
		final File other = file("other.xml", "<ISS><Other/></ISS>".getBytes(StandardCharsets.UTF_8));
		final Message[] refused = new Message[2];
		final int[] rows = new int[2];
		final int[] modified = new int[1];
		// A main window whose only working method is setModified, counted in modified[0]; the
		// others do nothing or return an empty list.
		IMainWindow window = new IMainWindow() {
			public void setModified() {
				modified[0]++;
			}

			public void refresh() {
			}

			public ArrayList<SensorModifier> getOpenedSensorModifiers() {
				return new ArrayList<SensorModifier>();
			}

			public void closeAllSensorModifiers() {
			}

			public void addSensor(Sensor sensor) {
			}
		};
		whenShell("- Calibrations", view -> {
			Table table = find(view, Table.class, null);
			// Each chooseFile comes before the Browse whose file dialog it serves; other.xml goes
			// first, so its message lands in refused[1].
			chooseFile(other.getPath());
			refused[1] = answerMessage("OK");
			click(button(view, "Browse"));
			chooseFile(bad.getPath());
			refused[0] = answerMessage("OK");
			click(button(view, "Browse"));
			rows[0] = table.getItemCount();
			chooseFile(good.getPath());
			click(button(view, "Browse"));
			rows[1] = table.getItemCount();
			click(button(view, "Save and Close"));
		});
		// The view works on _device directly, with the stub as its main window.
		inRealm(() -> new ViewCalibrations(window, _device).open());
		assertNoFailures();
		assertEquals("Failed to browse calibration data from file", refused[1].message);
		assertEquals("Operation Failed", refused[0].title);
		assertTrue(refused[0].message, refused[0].message.startsWith(
				"The calibration file contains data of sensors that do not exist in the PDT:\n* type: 49 "));
		assertTrue(refused[0].message, refused[0].message.endsWith("\nBrowsing failed."));
		assertEquals(0, rows[0]);
		assertEquals(2, rows[1]);
		// One setModified call in all, over three browses and Save and Close.
		assertEquals(1, modified[0]);
		AlsCalibrationPayload alsCalibration = (AlsCalibrationPayload) als.getCalibrationPayload();
		assertEquals(3, alsCalibration.getSteps().size());
		assertEquals(50, alsCalibration.getSteps().get(1)._brightnessPercent);
		assertEquals(100, alsCalibration.getSteps().get(1)._luxValue);
		assertEquals(2.0, alsCalibration.getMultiplier(), 0);
		CustomCalibrationPayload custom = (CustomCalibrationPayload) accel.getCalibrationPayload();
		assertEquals(200, custom.getFormatID());
		assertEquals(3, custom.getVersion());
		assertEquals(bytes(new byte[] { 1, 2, -1 }), custom.getVendorDefinedData());
	}

	/**
	 * 3D motion editor: a zero row of the matrix is refused; vendor data is browsed, exported and saved, and kept
	 * when a later Browse is cancelled.
	 */
	@Test
	public void motionEditorRefusesAZeroRowAndKeepsVendorData() throws Exception {
		final Sensor accel = addSensor(115, 2);
		final GeneralCalibrationPayload payload = motionCalibration(0);
		final byte[] vendor = { 9, 8, 7, 6 };
		final File in = file("vendor.bin", vendor);
		final File out = new File(tmp.getRoot(), "exported.bin");
		final Message[] refused = new Message[1];
		final boolean[] openAfterRefusal = new boolean[1];
		Opener opener = new Opener();
		whenShell("Calibration Modifier", editor -> {
			List<Text> matrix = findAll(find(editor, Group.class, "Matrix"), Text.class, null);
			// Each row of the identity has one non-zero entry, so setting the fifth field to 0
			// gives the line of zeros that the refusal asserted below names; the editor stays open
			// after it.
			matrix.get(4).setText("0");
			refused[0] = answerMessage("OK");
			click(button(editor, "Save and Close"));
			openAfterRefusal[0] = !editor.isDisposed();
			matrix.get(4).setText("1");
			Group vendorGroup = find(editor, Group.class, "Vendor-Defined Data");
			chooseFile(in.getPath());
			click(button(vendorGroup, "Browse"));
			chooseFile(out.getPath());
			click(button(vendorGroup, "Export"));
			// a cancelled file dialog keeps the bytes
			answerMessage("OK");
			cancelFile();
			click(button(vendorGroup, "Browse"));
			click(button(editor, "Save and Close"));
		});
		// An existing payload is edited in place: it gets the vendor bytes itself, opener.added
		// stays null, and setModified is called once.
		new GeneralCalibrationEditor(opener, payload, accel).open();
		assertNoFailures();
		assertEquals("Invalid Input", refused[0].title);
		assertEquals("The scaling matrix cannot hold a line of zeros", refused[0].message);
		assertTrue(openAfterRefusal[0]);
		assertArrayEquals(vendor, Files.readAllBytes(out.toPath()));
		assertEquals(bytes(vendor), payload.getVendorDefinedData());
		assertNull("an existing calibration is edited in place", opener.added);
		assertEquals(1, opener.modified);
	}

	/**
	 * Vendor custom editor, opened at once by New Calibration for a sensor with no other calibration type: a file
	 * over 65000 bytes is refused and keeps the bytes held, as a cancelled Browse does, a format below 128 asks first,
	 * Export writes the bytes.
	 */
	@Test
	public void customEditorChecksFileSizeAndReservedFormats() throws Exception {
		// A sensor type with no calibration type but vendor custom, so New Calibration opens that
		// editor at once.
		final Sensor barometer = addSensor(49, 2);
		final File big = file("big.bin", new byte[65001]);
		final byte[] vendor = { 1, 2, 3 };
		final File in = file("vendor.bin", vendor);
		final File out = new File(tmp.getRoot(), "exported.bin");
		final Message[] messages = new Message[3];
		final String[] status = new String[1];
		final boolean[] openAfterNo = new boolean[1];
		Opener opener = new Opener();
		whenShell("Calibration Modifier", editor -> {
			Group vendorGroup = find(editor, Group.class, "Vendor-defined Data (Binary files only)");
			chooseFile(big.getPath());
			messages[0] = answerMessage("OK");
			click(button(vendorGroup, "Browse"));
			status[0] = findAll(vendorGroup, Label.class, null).get(0).getText();
			chooseFile(in.getPath());
			click(button(vendorGroup, "Browse"));
			chooseFile(out.getPath());
			click(button(vendorGroup, "Export"));
			// with bytes held, a file over the limit and a cancelled file dialog keep them
			Message overwrite = answerMessage("OK");
			chooseFile(big.getPath());
			// The second OK is queued only once the overwrite question has shown, so it answers
			// the size refusal that follows rather than the question.
			poll("the overwrite answer", () -> {
				if (!overwrite.shown())
					return false;
				answerMessage("OK");
				return true;
			});
			click(button(vendorGroup, "Browse"));
			answerMessage("OK");
			cancelFile();
			click(button(vendorGroup, "Browse"));
			// Format 5 is below 128: No keeps the editor open, and Yes then saves.
			findAll(editor, Spinner.class, null).get(0).setSelection(5);
			messages[1] = answerMessage("No");
			click(button(editor, "Save and Close"));
			openAfterNo[0] = !editor.isDisposed();
			messages[2] = answerMessage("Yes");
			click(button(editor, "Save and Close"));
		});
		// The new payload reaches opener.addNewCalibration together with the barometer, holding
		// the bytes of vendor.bin despite the refused big file and the cancelled Browse.
		inRealm(() -> new NewCalibration(0, opener, barometer).open());
		assertNoFailures();
		assertEquals("Loading Failed", messages[0].title);
		assertEquals("The size of the selected file (65001 bytes) exceeds the maximal file size (65000 bytes).", messages[0].message);
		assertEquals("No Data", status[0]);
		assertEquals("Illegal value", messages[1].title);
		assertTrue(openAfterNo[0]);
		assertTrue(messages[2].shown());
		assertArrayEquals(vendor, Files.readAllBytes(out.toPath()));
		CustomCalibrationPayload added = (CustomCalibrationPayload) opener.added;
		assertSame(barometer, opener.sensor);
		assertEquals(5, added.getFormatID());
		assertEquals(bytes(vendor), added.getVendorDefinedData());
	}

	/** Adds a step through Create New and the step dialog. */
	private static void addStep(Shell editor, int brightness, int lux) {
		whenShell("Edit Step", dialog -> {
			List<Spinner> fields = findAll(dialog, Spinner.class, null);
			// The first spinner takes the brightness and the second the lux value, as the lux of
			// 300 asserted below shows.
			fields.get(0).setSelection(brightness);
			fields.get(1).setSelection(lux);
			click(button(dialog, "OK"));
		});
		click(button(editor, "Create New"));
	}

	/** ALS editor: fewer than 3 steps are refused; a duplicated step asks first; the steps are saved. */
	@Test
	public void alsEditorNeedsThreeStepsAndAsksBeforeADuplicate() throws Exception {
		final Sensor als = addSensor(65, 2);
		final Message[] messages = new Message[2];
		final boolean[] dialogOpenAfterNo = new boolean[1];
		Opener opener = new Opener();
		whenShell("Calibration Modifier", editor -> {
			addStep(editor, 10, 100);
			addStep(editor, 20, 200);
			messages[0] = answerMessage("OK");
			// Two steps are below the minimum of 3, so Save and Close is refused and the editor
			// stays open.
			click(button(editor, "Save and Close"));
			// the same step again: No keeps the dialog open, another lux value is taken
			whenShell("Edit Step", dialog -> {
				List<Spinner> fields = findAll(dialog, Spinner.class, null);
				fields.get(0).setSelection(20);
				fields.get(1).setSelection(200);
				messages[1] = answerMessage("No");
				click(button(dialog, "OK"));
				dialogOpenAfterNo[0] = !dialog.isDisposed();
				fields.get(1).setSelection(300);
				click(button(dialog, "OK"));
			});
			click(button(editor, "Create New"));
			click(button(editor, "Save and Close"));
		});
		// With a null payload the editor builds a new one, with format 1 and multiplier 1.0, and
		// hands it to opener.addNewCalibration.
		new AlsCalibrationEditor(opener, null, als).open();
		assertNoFailures();
		assertEquals("Invalid Number Of Steps", messages[0].title);
		assertEquals("The number of steps must be between 3 and 15.", messages[0].message);
		assertEquals("Duplicated Stpes", messages[1].title);
		assertTrue(dialogOpenAfterNo[0]);
		AlsCalibrationPayload added = (AlsCalibrationPayload) opener.added;
		assertEquals(3, added.getSteps().size());
		assertEquals(300, added.getSteps().get(2)._luxValue);
		assertEquals(1, added.getFormatID());
		assertEquals(1.0, added.getMultiplier(), 0.01);
	}

	/** A calibrated virtual accelerometer of a format-4 PDT: New Calibration offers its editor, which saves the lid data. */
	@Test
	public void virtualAccelerometerEditorSavesSensorInBaseAndLidAngle() throws Exception {
		// Flags 1, unlike the 2 of the other tests' sensors; the chooser offers this sensor the
		// calibrated accelerometer type first, and that row is selected.
		final Sensor accel = addSensor(115, 1);
		final String[] types = new String[1];
		Opener opener = new Opener();
		whenShell("New Calibration", chooser -> {
			Table typeTable = findAll(chooser, Table.class, null).get(1);
			types[0] = typeTable.getItem(0).getText() + " / " + typeTable.getItem(1).getText();
			select(typeTable, 0);
			whenShell("Calibration Modifier", editor -> {
				click(button(editor, "Sensor in Base"));
				findAll(editor, Spinner.class, null).get(1).setSelection(90);
				click(button(editor, "Save and Close"));
			});
			click(button(chooser, "OK"));
		});
		inRealm(() -> new NewCalibration(0, opener, accel).open());
		assertNoFailures();
		assertEquals("Calibrated Accelerometer Calibration / Vendor custom calibration data", types[0]);
		VirtualAcclCalibrationPayload added = (VirtualAcclCalibrationPayload) opener.added;
		assertEquals(1, added.getFormatID());
		assertTrue(added.getSensorInBase());
		assertEquals(90, added.getLidAngle());
	}
}
