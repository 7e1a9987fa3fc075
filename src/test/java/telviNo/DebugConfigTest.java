package telviNo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import galveRen.BusPayload;
import galveRen.BusPayloadI2c;
import galveRen.BusPayloadSpi;
import galveRen.BusPayloadUart;
import galveRen.DataStore;

/**
 * The debug configuration file "trace_config", written as NewMainWindow's Save does
 * (writeTelviNo next to the PDT) and read as its Load does (DataStore.loadDebugConfig).
 */
public class DebugConfigTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		DataStore.getInstance().clearData();
	}

	/** A configuration as TelviNoGui.saveData builds it, with one trace bus. */
	private static TelviNo config(String platform, BusPayload bus) {
		TelviNo t = new TelviNo();
		t.setBusInfo(bus);
		t.setPlatform(platform);
		t.setHostTraceEnabled(true);
		t.setHostDbgEnable(true);
		t.setTraceModeBufferEnabled(true);
		t.setTraceModeBufferThread(true);
		t.setBufferSize(12);
		t.setLowestPriority(TelviNo.LOG_WARNING);
		boolean[] minors = new boolean[TelviNo.MINOR_COMPONENT_MAX];
		minors[0] = true;
		minors[15] = true;
		t.setComponentFilterMajorContent(3, minors);
		t.setComponentFilterMajorContent(15, new boolean[] {false, true});
		return t;
	}

	/** Saves t as "trace_config" in a new folder, with the auto_xml copy. */
	private File save(TelviNo t) throws Exception {
		File dir = tmp.newFolder();
		t.setBinPath(dir.getPath() + File.separator + t.getFileName());
		t.setXmlPath(t.getBinPath() + ".xml");
		t.writeTelviNo();
		return new File(t.getBinPath());
	}

	/** Loads the "trace_config" in the folder as NewMainWindow.loadFrom does. */
	private static TelviNo load(File dir) {
		TelviNo t = new TelviNo();
		t.setBinPath(dir.getPath() + File.separator + t.getFileName());
		assertTrue(t.fileExists());
		DataStore.getInstance().loadDebugConfig(t);
		return DataStore.getInstance().getTelviNoData();
	}

	@Test
	public void everyTraceBusIsWrittenAndReadBackEqual() throws Exception {
		// I2C keeps no speed in the file, so the I2C bus is given speed 0.
		BusPayload[] buses = {
				new BusPayloadI2c(2, 0x50, 0),
				new BusPayloadUart(3, 7, true),
				new BusPayloadSpi(0, 0x21, 5, true, false) };
		String[] platforms = {"Broxton", "Galileo", "Galileo"};
		for (int i = 0; i < buses.length; i++) {
			TelviNo saved = config(platforms[i], buses[i]);
			File bin = save(saved);
			assertEquals(TelviNo.DEFAULT_FILE_NAME, bin.getName());
			assertTrue(new File(bin.getPath() + ".xml").isFile());
			// with the DMA interface bit (7) of TraceInterfaces set too
			byte[] b = Files.readAllBytes(bin.toPath());
			b[9] |= (byte) 0x80;
			Files.write(bin.toPath(), b);

			TelviNo loaded = load(bin.getParentFile());
			assertEquals(buses[i], loaded.getBusInfo());
			assertEquals(saved.getPlatform(), loaded.getPlatform());
			assertTrue(loaded.isHostTraceEnabled() && loaded.isHostDbgEnable());
			assertTrue(loaded.isTraceModeBufferEnabled() && loaded.isTraceModeBufferThread());
			assertEquals(12, loaded.getBufferSize());
			assertEquals(TelviNo.LOG_WARNING, loaded.getLowestPriority());
			assertArrayEquals(saved.getComponentFilterMajorContent(3), loaded.getComponentFilterMajorContent(3));
			assertTrue(loaded.getComponentFilterMajorContent(15)[1]);
			assertArrayEquals(Files.readAllBytes(bin.toPath()), loaded.getBinaryContent());
		}
	}

	@Test
	public void fileLayoutMatchesTheFirmwareFormat() throws Exception {
		TelviNo t = config("Broxton", new BusPayloadI2c(2, 0x50, 0));
		t.setHostDbgEnable(false);
		t.setTraceModeBufferCyclic(true);
		// mask 16 set again: bit 1 unchecked, bit 0 checked
		t.setComponentFilterMajorContent(15, new boolean[] {true, false});
		byte[] b = Files.readAllBytes(save(t).toPath());
		// PartialDbgData: address 0x50 in bits 17-23, port 2 in bits 24-25, I2C and host trace.
		assertArrayEquals(new byte[] {0x00, 0x00, (byte) 0xA0, (byte) 0xC2}, copy(b, 0, 4));
		// PartialDbgDataMask default, then FullDbgData: size, interfaces HECI|I2C, port|platform<<2,
		// address, host debug, trace mode buffer|cyclic|block thread, buffer size, priority, reserved.
		assertArrayEquals(new byte[] {0x00, 0x00, (byte) 0xFF, (byte) 0xFF,
				0x28, 0x03, 0x06, 0x50, 0x00, 0x0B, 12, 4, 0}, copy(b, 4, 17));
		// Sixteen 16-bit filter masks: mask 4 = bits 0 and 15, mask 16 = bit 0.
		assertEquals(17 + 32, b.length);
		assertArrayEquals(new byte[] {0x01, (byte) 0x80}, copy(b, 17 + 6, 17 + 8));
		assertArrayEquals(new byte[] {0x01, 0x00}, copy(b, 17 + 30, 17 + 32));

		// UART: interface bit 3, details port|rtscts<<4, speed, reserved.
		b = Files.readAllBytes(save(config("Galileo", new BusPayloadUart(3, 7, true))).toPath());
		assertEquals(0x09, b[9]);
		assertEquals(0x08, b[10]);
		assertArrayEquals(new byte[] {0x13, 7, 0}, copy(b, 49, 52));
		assertEquals(52, b.length);

		// SPI: interface bit 4, details address, phase|polarity<<1, speed.
		b = Files.readAllBytes(save(config("Galileo", new BusPayloadSpi(0, 0x21, 5, false, true))).toPath());
		assertEquals(0x11, b[9]);
		assertArrayEquals(new byte[] {0x21, 2, 5}, copy(b, 49, 52));
		assertEquals(52, b.length);
	}

	@Test
	public void fileWithBadSizeOrInconsistentCopiesIsRefused() throws Exception {
		File bin = save(config("Broxton", new BusPayloadI2c(2, 0x50, 0)));
		byte[] good = Files.readAllBytes(bin.toPath());
		// {offset, value}: FullDbgDataSize, TraceInterfaces without I2C, TraceInterfaces without
		// HECI, another I2C address, HostDbgEnabled off, truncated file.
		int[][] patches = {{8, 0x27}, {9, 0x01}, {9, 0x02}, {11, 0x51}, {12, 0x00}, {-1, 0}};
		for (int[] p : patches) {
			byte[] bad = p[0] < 0 ? copy(good, 0, 30) : good.clone();
			if (p[0] >= 0)
				bad[p[0]] = (byte) p[1];
			Files.write(bin.toPath(), bad);
			try {
				load(bin.getParentFile());
				fail("accepted a file patched at " + p[0]);
			}
			catch (UnsupportedOperationException e) {
				assertEquals("Cannot load and parse the debug configurations file.", e.getMessage());
			}
			assertNull(DataStore.getInstance().getTelviNoData());
		}
	}

	private static byte[] copy(byte[] b, int from, int to) {
		return java.util.Arrays.copyOfRange(b, from, to);
	}
}
