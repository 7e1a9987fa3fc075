/*
 * The tests share the DataStore singleton and run one path: savePdt writes a one-sensor PDT and
 * its debug configuration, a package is built from them (directly with NvarPackage or through
 * Launcher.main), and loadPackage reads it back into a cleared store. Expected values are a clone
 * of the PDT and a copy of the debug bytes, both taken before the store is cleared. The failing
 * cases check the printed output and that no PDT, debug data or package file is left behind.
 */
package galveRen;

import static galveRen.gui.GuiTestSupport.captureOutput;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import galveRen.gui.Launcher;
import packaging.NvarPackage;
import telviNo.TelviNo;

/**
 * NVAR packages: written as NewMainWindow's Save does, built from an XML description as the
 * Launcher's pdt_package_from= / pdt_package_to= do, and loaded through DataStore.loadNVARPackage.
 */
public class NvarPackageTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DataStore _ds;

	@Before
	public void setUp() {
		_ds = DataStore.getInstance();
		// Clearing the singleton keeps the current PDT and debug data of an earlier test from
		// reaching this one.
		_ds.clearData();
	}

	/** A new PDT (one default device, one sensor) saved as "pdt.bin", and its debug configuration. */
	private PdtFile savePdt(File dir) throws Exception {
		PdtFile f = SamplePdt.newPdt(new File(dir, "pdt.bin").getPath(), new Sensor(new Luid(0x73, 1, 1, 0, 2)));
		_ds.saveToPdtBin(f);
		// The debug configuration becomes the store's TelviNo data, which callers read as the
		// expected debug bytes.
		_ds.setTelviNoData(SamplePdt.writeDebugConfig(dir));
		return f;
	}

	/** Loads the package as File > Load does with auto_xml. */
	private void loadPackage(String path) throws Exception {
		// Loading into an empty store means whatever is checked afterwards came from the package
		// alone.
		_ds.clearData();
		assertTrue(NvarPackage.isNVARPackage(path));
		_ds.setNVARPackageXml(path);
		_ds.loadNVARPackage(path);
		assertNotNull(_ds.getCurrentPdtFile());
	}

	@Test
	public void savedPackageLoadsBackWithItsXmlFolder() throws Exception {
		PdtFile saved = savePdt(tmp.getRoot());
		// The clone is taken before loadPackage clears the store, so the expected PDT does not
		// depend on the loaded one.
		PdtFile expected = saved.clone();
		// Copied now because clearData in loadPackage drops the TelviNo data.
		byte[] debugBytes = _ds.getTelviNoData().getBinaryContent();

		// NewMainWindow.saveFiles: the package beside the PDT, under NvarPackage's name.
		NvarPackage p = new NvarPackage();
		p.setPdtGivenName(saved.getPDTName());
		// The package lands in the PDT's own folder under NvarPackage's name, so pkg below
		// resolves to the same file.
		p.setBinPath(saved.getDirectoryPath() + File.separator + p.getFileName());
		p.setDebugConfContent(_ds.getTelviNoData().getBinaryContent());
		p.setPdtContent(saved.getPdtBinaryContent());
		p.writeNvarPackage();
		String pkg = new File(tmp.getRoot(), p.getFileName()).getPath();
		assertTrue(new File(pkg).isFile());

		loadPackage(pkg);
		assertEquals(expected, _ds.getCurrentPdtFile());
		// After loading, the PDT's path is the package path, not the pdt.bin it was built from.
		assertEquals(pkg, _ds.getCurrentPdtFile().getPath());
		assertArrayEquals(debugBytes, _ds.getTelviNoData().getBinaryContent());
		File xmlDir = new File(pkg + "_XML_files");
		assertTrue(new File(xmlDir, "PDT_content.xml").isFile());
		assertTrue(new File(xmlDir, TelviNo.DEFAULT_XML_FILE_NAME).isFile());
	}

	@Test
	public void plainPdtIsNotTakenForAPackage() throws Exception {
		String pdt = savePdt(tmp.getRoot()).getPath();
		_ds.clearData();
		assertFalse(NvarPackage.isNVARPackage(pdt));
		try {
			// This call must throw; the catch then checks that nothing was half-loaded.
			_ds.loadNVARPackage(pdt);
			fail("a plain PDT was loaded as a package");
		}
		catch (Exception e) {
			assertNull(_ds.getCurrentPdtFile());
			assertNull(_ds.getTelviNoData());
		}
		// loaded as what it is, it still reads
		assertEquals(1, SamplePdt.load(pdt).getDevices().get(0).getSensors().size());
	}

	@Test
	public void launcherBuildsPackageFromXmlDescription() throws Exception {
		File dir = tmp.newFolder("parts");
		PdtFile expected = savePdt(dir).clone();
		byte[] debugBytes = _ds.getTelviNoData().getBinaryContent();
		File xml = new File(dir, "package.xml");
		// The PDT path is relative to the description's folder while the debug path is absolute,
		// and the build must still succeed.
		Files.write(xml.toPath(), ("<PdtPackage Name=\"pdt\">\n\t<Pdt Path=\"pdt.bin\"/>\n"
				+ "\t<DebugConfiguration Path=\"" + new File(dir, "trace_config").getPath() + "\"/>\n</PdtPackage>\n")
				.getBytes(StandardCharsets.UTF_8));
		String pkg = new File(tmp.getRoot(), "built_nvar.bin").getPath();

		// Launcher.main reports only through printed text, so success and failure are judged by
		// the captured output.
		String output = captureOutput(() -> Launcher.main(new String[] { "pdt_package_from=" + xml.getPath(),
				"pdt_package_to=" + pkg }));
		assertTrue(output, output.contains("Initialization Succeeded"));

		loadPackage(pkg);
		assertEquals(expected, _ds.getCurrentPdtFile());
		assertArrayEquals(debugBytes, _ds.getTelviNoData().getBinaryContent());
	}

	@Test
	public void packageDescriptionNamingAMissingFileFails() throws Exception {
		File xml = tmp.newFile("package.xml");
		// Only a Pdt element is given, naming a file that does not exist in the temporary folder.
		Files.write(xml.toPath(), "<PdtPackage><Pdt Path=\"missing.bin\"/></PdtPackage>".getBytes(StandardCharsets.UTF_8));
		File pkg = new File(tmp.getRoot(), "out_nvar.bin");

		String output = captureOutput(() -> Launcher.main(new String[] { "pdt_package_from=" + xml.getPath(),
				"pdt_package_to=" + pkg.getPath() }));
		assertTrue(output, output.contains("Package building has failed: ") && output.contains("missing.bin"));
		assertFalse(output, output.contains("Initialization Succeeded"));
		// A failed build writes no partial package.
		assertFalse(pkg.exists());
	}
}
