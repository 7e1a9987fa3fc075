/*
 * Writes small ".o" text files into a temporary folder and imports them into the single default
 * device of a new PDT through DataStore.importSensors. It checks the device's sensors as
 * type:vendor:subtype:instance strings. One test covers import from a file, from a folder and with
 * replace. The other checks that a bad file or a missing path throws with the file's name in the
 * message and leaves the PDT unchanged.
 */
package galveRen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import DataManager.Enums;
import galveRen.gui.NewMainWindow;

/**
 * Sensor import from FDK ".o" files, as import_sensors_from= (and import_and_replace) run it:
 * NewMainWindow.importSensors -> DataStore.importSensors on the current PDT.
 */
public class SensorImportTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DataStore _ds;
	private Device _device;

	@Before
	public void setUp() {
		_ds = DataStore.getInstance();
		_ds.clearData();
		// a new PDT, as NewMainWindow.clearDataAndCreatePdt makes it
		_device = SamplePdt.newPdt(null).getDevices().get(0);
	}

	private File dotO(File dir, String name, String content) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** "type:vendor:model:instance" of every sensor of the device. */
	private ArrayList<String> luids() {
		ArrayList<String> res = new ArrayList<String>();
		for (Sensor s : _device.getSensors()) {
			Luid l = s.getLuid();
			res.add(l.getSensorTypeId() + ":" + l.getVendorId() + ":" + l.getSensorSubTypeId() + ":" + l.getInstanceId());
		}
		return res;
	}

	@Test
	public void importAddsMergesAndReplaces() throws Exception {
		// The import test fails here unless the INTEL_ISS_FDK environment variable is set and
		// NewMainWindow reports import as possible.
		assertNotNull("INTEL_ISS_FDK must be set", System.getenv("INTEL_ISS_FDK"));
		assertTrue(NewMainWindow.IMPORT_POSSIBLE);

		// a.o has a comment line, then one sensor line with no instance field, which shows up as
		// instance 0 in luids().
		File a = dotO(tmp.getRoot(), "a.o", "# proximity\ntype=18 vendor=1 model=1 flags=2\n");
		File folder = tmp.newFolder("fdk");
		// b.o uses space-separated fields on one line and semicolon-separated fields on the other.
		// The second line gives instance 1.
		File b = dotO(folder, "b.o", "type=115 vendor=1 model=1 flags=2 bus=I2C addresses=0x1c\n"
				+ "type=49;vendor=1;model=1;instance=1;flags=2\n");

		_ds.importSensors(a.getPath(), false, _ds.getCurrentPdtFile(), null);
		assertEquals("[18:1:1:0]", luids().toString());

		// a folder: every ".o" file in it
		_ds.importSensors(folder.getPath(), false, _ds.getCurrentPdtFile(), null);
		assertEquals("[18:1:1:0, 115:1:1:0, 49:1:1:1]", luids().toString());
		// Index 1 is the 115 sensor from b.o, whose bus=I2C adds I2C to its possible bus types.
		assertTrue(_device.getSensors().get(1).getPossibleBusTypes().contains(Enums.BusTypes.I2C));

		// import_and_replace: sensors already there are merged, not added twice; others go
		_ds.importSensors(b.getPath(), true, _ds.getCurrentPdtFile(), null);
		// With replace true, the type-18 sensor from a.o, which b.o lacks, is removed, and 115 and
		// 49 remain once each.
		assertEquals("[115:1:1:0, 49:1:1:1]", luids().toString());
	}

	@Test
	public void badSensorFileLeavesThePdtAsItWas() throws Exception {
		File a = dotO(tmp.getRoot(), "a.o", "type=18 vendor=1 model=1 flags=2\n");
		_ds.importSensors(a.getPath(), false, _ds.getCurrentPdtFile(), null);
		// The clone is taken after a successful import, so the failing imports are compared
		// against a PDT that already has a sensor.
		PdtFile before = _ds.getCurrentPdtFile().clone();

		File bad = dotO(tmp.getRoot(), "bad.o", "type=115 vendor=1 model=1\ntype=49 vendor=1 speed=3\n");
		String[] paths = {bad.getPath(), new File(tmp.getRoot(), "none.o").getPath()};
		for (String path : paths) {
			try {
				_ds.importSensors(path, true, _ds.getCurrentPdtFile(), null);
				fail("imported " + path);
			}
			catch (Exception e) {
				// The message must name the file, for example "bad.o" or "none.o".
				assertTrue(e.getMessage(), e.getMessage().contains(new File(path).getName()));
			}
			// Even with replace true, a failed import must neither add nor remove sensors.
			assertEquals(before, _ds.getCurrentPdtFile());
		}
	}
}
