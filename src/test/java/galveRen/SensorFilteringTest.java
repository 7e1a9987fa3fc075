/*
 * Tests PdtFile.filterSensors against small filter XML files written into a temporary folder, on a
 * PDT with two devices that setUp builds before each test. One test checks which sensors survive a
 * valid filter. The other feeds malformed or invalid filters and checks that each one throws and
 * leaves the PDT equal to a clone taken beforehand.
 */
package galveRen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * sensor_filtering=: NewMainWindow.open runs PdtFile.filterSensors on the current PDT and keeps all
 * sensors when it fails.
 */
public class SensorFilteringTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private PdtFile _pdt;

	@Before
	public void setUp() {
		DataStore ds = DataStore.getInstance();
		// The DataStore is a shared singleton, so it is cleared first; otherwise devices from
		// earlier tests would remain.
		ds.clearData();
		// device 0: accelerometer, barometer instances 0 and 1, proximity of vendor 2; device 1: gyro
		_pdt = SamplePdt.newPdt(null, new Sensor(new Luid(115, 1, 1, 0, 2)), new Sensor(new Luid(49, 1, 1, 0, 2)),
				new Sensor(new Luid(49, 1, 1, 1, 2)), new Sensor(new Luid(18, 1, 2, 0, 2)));
		// Created after newPdt, so this second default device is Device Index 1 in the filter
		// files.
		ds.createNewDefaultDevice().addSensor(new Sensor(new Luid(118, 1, 1, 0, 2)));
	}

	private String xml(String content) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	@Test
	public void keepsOnlyTheNamedSensorsOfTheNamedDevices() throws Exception {
		// Only device 0 is named, so device 1's gyro stays. 0x31 is type 49 in hex, so barometer
		// instance 1 stays. The type-18 sensor matches vendor 2 and model 1. No sensor has type
		// 115 with vendor 3, so the accelerometer goes, and barometer instance 0 goes too.
		_pdt.filterSensors(xml("<SensorFiltering>\n"
				+ "\t<Device Index=\"0\">\n"
				+ "\t\t<Sensor SensorTypeId=\"0x31\" InstanceId=\"1\"/>\n"
				+ "\t\t<Sensor SensorTypeId=\"18\" VendorId=\"2\" ModelId=\"1\"/>\n"
				+ "\t\t<Sensor SensorTypeId=\"115\" VendorId=\"3\"/>\n"
				+ "\t</Device>\n"
				+ "</SensorFiltering>\n"));
		assertEquals("[[49:1, 18:0], [118:0]]", SamplePdt.sensorsByDevice(_pdt));
	}

	@Test
	public void badFilterFileLeavesThePdtAsItWas() throws Exception {
		// The clone is taken once, before any attempt, so a bad filter that changed the PDT would
		// also fail every later comparison.
		PdtFile before = _pdt.clone();
		String[] bad = {
				"<Filtering/>",
				"<SensorFiltering><Device Index=\"0\"/><Device Index=\"2\"/></SensorFiltering>",
				"<SensorFiltering><Device Index=\"1\"/><Device Index=\"1\"/></SensorFiltering>",
				"<SensorFiltering><Device Index=\"1\"/><Device Index=\"0\"><Sensor VendorId=\"1\"/></Device></SensorFiltering>",
				"<SensorFiltering><Device Index=\"1\"/><Device Index=\"0\"><Sensor SensorTypeId=\"abc\"/></Device></SensorFiltering>",
				"<SensorFiltering><Device Index=\"1\"/><Device Index=\"0\"><Sensor SensorTypeId=\"-1\"/></Device></SensorFiltering>",
				"<SensorFiltering><Device Index=\"0\"><Sensors/></Device></SensorFiltering>",
				"<SensorFiltering><Device Index=\"0\">" };
		for (String content : bad) {
			try {
				_pdt.filterSensors(xml(content));
				fail("accepted " + content);
			}
			catch (Exception e) {
				// NewMainWindow prints "Cannot filter the sensors: <message>" and keeps all sensors
			}
			// The bad content is the assertion message, so a failure shows which filter altered
			// the PDT.
			assertEquals(content, before, _pdt);
		}
	}
}
