/*
 * Saving and loading PDT binaries through DataStore: the round trip of every part of a PDT, old
 * format versions and their upgrade, and the files and contents the loader and writer refuse.
 */
package galveRen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.xml.bind.DatatypeConverter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import galveRen.exceptions.FeatureNotSupportedYetException;

public class PdtBinaryTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private DataStore store = DataStore.getInstance();

	@Before
	@After
	public void clearStore() {
		store.clearData();
	}

	/** A PDT with every kind of content is saved and loaded back equal, SDT order kept. */
	@Test
	public void fullPdtSurvivesSaveAndLoad() throws Exception {
		File file = folder.newFile("full.bin");
		PdtFile saved = SamplePdt.saveAndClear(SamplePdt.build(file.getPath()));

		byte[] bytes = Files.readAllBytes(file.toPath());
		assertEquals(4, bytes[0]); // FormatVersion
		assertEquals(7, bytes[1]); // SkuId
		assertEquals(bytes.length, (bytes[2] & 0xFF) | (bytes[3] & 0xFF) << 8); // PdtTotalSize

		PdtFile loaded = SamplePdt.load(file.getPath());
		assertEquals(saved, loaded);
		assertEquals(luids(saved.getSensorsThatHasPayloads()), luids(loaded.getSensorsThatHasPayloads()));
		// The update modes and every field come back too: the loaded PDT writes the same bytes.
		assertArrayEquals(bytes, loaded.getPdtBinaryContent());
	}

	/** A version 1 file (no board tables, GPIO reserved byte second) loads and upgrades to 4. */
	@Test
	public void oldFormatFileLoadsAndUpgrades() throws Exception {
		File file = folder.newFile("v1.bin");
		Files.write(file.toPath(), bytes(
				1, 0, 58, 0, // FormatVersion 1, SkuId, PdtTotalSize
				1, 0, // HDT: NumDevices, Reserved
				28, 0, 0xC2, 0x0A, 0x87, 0x80, 1, 0, 0, 0, 0, 2, // Device1: Length, ProductId, VendorId, HostIdMask, Reserved, Flags, NumOfSensors
				0x76, 0, 1, 0, 1, 0, 0, 0x0A, // gyrometer (type 0x76), vendor 1, model 1, instance 0, physical + Android extended
				0x73, 0, 1, 0, 100, 0, 0, 0x01, // calibrated (virtual) accelerometer, vendor 1, model 100
				1, 0, // SDT: NumSensorEntries, Reserved
				0x76, 0, 1, 0, 1, 0, 0, 0x0A, // SensorEntry1: the gyrometer
				10, 0, 0, 1, // DataLength, updateModeByte, NumPayloads
				1, 0, 6, 0, 1, 0, // GPIO payload: InfoId, Reserved, DataLength, NumGPIO
				2, 0, 9, 4)); // Purpose, Reserved, PinNumber, ModeGPIO

		PdtFile pdt = SamplePdt.load(file.getPath());
		assertEquals(1, store.getPdtFormatVersion());
		assertFalse(store.isPdtFormatVersionSupportEditing());
		Sensor gyro = pdt.getDevices().get(0).getSensor(0);
		GpioPayload.Gpio gpio = gyro.getGpioPayload().getGpios().get(0);
		assertEquals(Arrays.asList(2, 9, 4), Arrays.asList(gpio.getPurpose(), gpio.getPinNumber(), gpio.getModeGPIO()));

		// The upgrade gives the Android extended type its own id and a calibration to the
		// calibrated accelerometer.
		store.setPdtFormatVersion(4);
		assertEquals(new Luid(0x241, 1, 1, 0, 2), gyro.getLuid());
		assertEquals(new VirtualAcclCalibrationPayload(), pdt.getDevices().get(0).getSensor(1).getCalibrationPayload());

		SamplePdt.saveAndClear(pdt);
		PdtFile reloaded = SamplePdt.load(file.getPath());
		assertTrue(store.isPdtFormatVersionSupportEditing());
		assertEquals(pdt, reloaded);
	}

	/** Saved in an old format, the sensors keep their content and the board tables are left out. */
	@Test
	public void savedInOldFormatKeepsSensorsWithoutBoardTables() throws Exception {
		File file = folder.newFile("v2.bin");
		PdtFile saved = SamplePdt.build(file.getPath());
		// Calibrated motion sensor calibrations exist from format 4 on.
		for (Sensor s : saved.getAllSensors()) {
			s.getPayloads().removeIf(p -> p instanceof AgmVirtualCalibrationPayload);
		}
		store.setPdtFormatVersion(2);
		SamplePdt.saveAndClear(saved);

		PdtFile loaded = SamplePdt.load(file.getPath());
		assertEquals(2, store.getPdtFormatVersion());
		assertTrue(loaded.getBdtObjects().isEmpty());
		assertEquals(saved.getDevices(), loaded.getDevices());
	}

	/** An upgrade that would give two sensors the same LUID is refused and the version kept. */
	@Test
	public void upgradeRefusesDuplicateLuid() {
		PdtFile pdt = new PdtFile(null);
		Device d = new Device(0x0AC2, 0x8087, 1, 0, store);
		d.addSensor(new Sensor(new Luid(0x76, 1, 1, 0, 0x0A)));
		d.addSensor(new Sensor(new Luid(0x241, 1, 1, 0, 0x02)));
		pdt.addDevice(d);
		store.addPdtFile(pdt);
		store.setPdtFormatVersion(3);
		try {
			store.setPdtFormatVersion(4);
			fail();
		} catch (UnsupportedOperationException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("A LUID duplication will be created: type: 577"));
		}
		assertEquals(3, store.getPdtFormatVersion());
	}

	/**
	 * The loader refuses an unsupported version, a truncated file, unknown entry, table and
	 * payload types and a second file of another version, and drops the refused file.
	 */
	@Test
	public void unsupportedCorruptAndMixedFilesAreRefused() throws Exception {
		byte[] good = SamplePdt.build(null).getPdtBinaryContent();

		assertRefused(bytes(5, 0, 4, 0), UnsupportedOperationException.class,
				"The format version of the PDT file (5) is not supported in this version of the PDT editor. "
						+ "The minimal supported format version is 0 and the maximal is 4.");
		PdtFile truncated = assertRefused(Arrays.copyOf(good, good.length / 2), Exception.class, null);
		assertFalse(store.getPdtFiles().contains(truncated));
		assertNull(store.getCurrentPdtFile());

		assertEquals(0, good[4]); // PdtEntry1 Type (BDT)
		assertRefused(patch(good, 4, 5), Exception.class, "Invalid PDT entry type");
		assertEquals(I2cBoardDescriptionTable.BDT_TYPE, good[8]); // BdtElement1 Type
		assertRefused(patch(good, 8, 9), Exception.class, "Unreconized BDT type");
		int sdoPayload = sdtEntryPayload(good, new Luid(1026, 1, 1, 0, 0));
		assertEquals(CalibrationPayload.INFO_ID, good[sdoPayload]);
		assertRefused(patch(good, sdoPayload, 9), Exception.class, "Error: Unrecognized info ID of payload (9).");

		store.loadFromPdtBin(new PdtFile(null), good);
		assertRefused(bytes(2, 0, 6, 0, 0, 0), UnsupportedOperationException.class, "All the PDT files must have the same format version.");
		assertEquals(1, store.getPdtFiles().size());
	}

	/** A board table element of length 0 is skipped; the tables after it are read. */
	@Test
	public void emptyBoardTableIsSkipped() throws Exception {
		PdtFile pdt = new PdtFile(null);
		pdt.addBdtObject(new HeciConfigurationTable()); // no bus: written with Length 0
		FormFactorTable formFactor = new FormFactorTable();
		formFactor.setFormFactor(2);
		pdt.addBdtObject(formFactor);

		PdtFile loaded = new PdtFile(null);
		store.loadFromPdtBin(loaded, pdt.getPdtBinaryContent());
		assertEquals(Arrays.asList(formFactor), loaded.getBdtObjects());
	}

	/** A PDT above 65535 bytes is refused and nothing is written. */
	@Test
	public void oversizedPdtIsNotSaved() throws Exception {
		File file = new File(folder.getRoot(), "big.bin");
		PdtFile pdt = new PdtFile(file.getPath());
		Device d = new Device(0x0AC2, 0x8087, 1, 0, store);
		for (int instance = 0; instance < 2; instance++) {
			Sensor s = new Sensor(new Luid(18, 1, 1, instance, 2));
			CustomCalibrationPayload data = new CustomCalibrationPayload();
			data.setData(new ArrayList<Byte>(Collections.nCopies(33000, (byte) 0)));
			s.addPayload(data);
			d.addSensor(s);
		}
		pdt.addDevice(d);
		try {
			store.saveToPdtBin(pdt);
			fail();
		} catch (UnsupportedOperationException e) {
			assertEquals("The PDT file exceeds the maximal file size (65535) bytes.", e.getMessage());
		}
		assertFalse(file.exists());
	}

	/**
	 * The main window compares the PDT with a copy taken after loading to tell whether importing
	 * or filtering changed it; a loaded PDT must equal its copy.
	 */
	@Test
	public void loadedPdtEqualsItsCopy() throws Exception {
		PdtFile sample = SamplePdt.build(null);
		byte[] content = sample.getPdtBinaryContent();
		int ecPayload = sdtEntryPayload(content, SamplePdt.EC_LUID);
		content[ecPayload + 5] = 1; // EC configuration Version (after InfoId, Reserved, DataLength, FormatId)

		PdtFile loaded = new PdtFile(null);
		store.loadFromPdtBin(loaded, content);
		assertNotEquals(sample, loaded);
		assertEquals(loaded, loaded.clone());
	}

	/** Loads the content as a new file and returns it; fails unless refused as expected. */
	private PdtFile assertRefused(byte[] content, Class<? extends Exception> type, String message) {
		PdtFile pdt = new PdtFile(null);
		try {
			store.loadFromPdtBin(pdt, content);
			fail("loaded");
		} catch (Exception e) {
			assertTrue(e.toString(), type.isInstance(e));
			if (type == Exception.class) {
				// These reach the general "cannot load and parse" message of the main window.
				assertFalse(e.toString(), e instanceof UnsupportedOperationException || e instanceof FeatureNotSupportedYetException);
			}
			if (message != null)
				assertEquals(message, e.getMessage());
		}
		return pdt;
	}

	/** The position of the first payload's InfoId in the SDT entry of the sensor with the LUID. */
	private static int sdtEntryPayload(byte[] content, Luid luid) {
		byte[] luidBytes = DatatypeConverter.parseHexBinary(luid.getHexValue());
		// The HDT lists the LUID first, the SDT entry holds its last occurrence.
		for (int i = content.length - luidBytes.length; i >= 0; i--) {
			if (Arrays.equals(luidBytes, Arrays.copyOfRange(content, i, i + luidBytes.length)))
				return i + luidBytes.length + 4; // after DataLength, updateModeByte, NumPayloads
		}
		throw new AssertionError("LUID not found");
	}

	private static ArrayList<Luid> luids(ArrayList<Sensor> sensors) {
		ArrayList<Luid> res = new ArrayList<Luid>();
		for (Sensor s : sensors) {
			res.add(s.getLuid());
		}
		return res;
	}

	private static byte[] patch(byte[] content, int position, int value) {
		byte[] res = content.clone();
		res[position] = (byte) value;
		return res;
	}

	static byte[] bytes(int... values) {
		byte[] res = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			res[i] = (byte) values[i];
		}
		return res;
	}
}
