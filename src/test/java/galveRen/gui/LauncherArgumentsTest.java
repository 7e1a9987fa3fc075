/*
 * Runs Launcher.main with command lines and checks what it prints, the files it writes, and the
 * window it opens or must not open. Tests that expect a window register whenShell steps first, and
 * the step closes the window so main returns. Tests that expect none go through
 * launchWithoutWindow, which captures output and disposes any shell that shows. config.txt,
 * written through withConfig, enables xml_from and the automatic export. freshStart runs again
 * between launches within one test, since Launcher keeps what it parsed in static fields.
 */
package galveRen.gui;

import static galveRen.gui.GuiTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import DataManager.Enums;
import galveRen.BusPayloadI2c;
import galveRen.DataStore;
import galveRen.Luid;
import galveRen.SamplePdt;
import galveRen.Sensor;
import packaging.NvarPackage;

/**
 * The command line as a user gives it to Launcher.main: version, xml_from, the input/output paths,
 * auto_xml, the start-up sensor import and filtering, ex_env, fdk_run, external_info and
 * silent_validation.
 */
public class LauncherArgumentsTest {

	/**
	 * Printed on the line after "ERROR: Unknown Argument: [...]."; the test at 836 checks the two
	 * lines together.
	 */
	private static final String USAGE = "Valid arguments: INPUT_PDT_PATH=<input pdt path>, OUTPUT_PDT_PATH=<output pdt path>.";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		freshStart();
	}

	/** Saves a PDT of one default device holding the given sensors. */
	private File pdt(String name, Sensor... sensors) throws Exception {
		File f = new File(tmp.getRoot(), name);
		SamplePdt.saveNew(f, sensors);
		return f;
	}

	/** A physical sensor of that type on I2C bus instance 0. */
	private static Sensor i2cSensor(int type) {
		Sensor s = new Sensor(new Luid(type, 1, 1, 0, 2));
		// The tests compare the shown PDT's sensor types with "[18]", the type they pass here.
		s.addPayload(new BusPayloadI2c(0, 0x1c, 0));
		return s;
	}

	private File file(String name, String content) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** The sensor types of the PDT shown in the window. */
	private static String sensorTypes() {
		// Types are listed in getAllSensors order and printed by List.toString, for example
		// "[18]", or "[]" for a PDT without sensors.
		ArrayList<Integer> types = new ArrayList<Integer>();
		for (Sensor s : DataStore.getInstance().getCurrentPdtFile().getAllSensors())
			types.add(s.getLuid().getSensorTypeId());
		return types.toString();
	}

	private static boolean shows(Shell shell, String text) {
		// A substring match over every Text control, so a status line that only contains the text
		// also counts.
		return findAll(shell, Text.class, null).stream().anyMatch(t -> t.getText().contains(text));
	}

	/** Runs a start that must show no window: one that shows anyway is closed and fails the test. */
	private static String launchWithoutWindow(String... args) {
		final boolean[] shown = new boolean[1];
		Runnable guard = () -> {
			for (Shell shell : display().getShells()) {
				shown[0] |= shell.isVisible();
				shell.dispose();
			}
		};
		// If main opens a blocking window after all, this timer disposes it after 5 s so main
		// returns and the test can fail rather than hang.
		display().timerExec(5000, guard);
		String output = captureOutput(() -> Launcher.main(args));
		// Cancels the timer when main returned first, so it cannot fire during a later test; the
		// direct run then removes any shell still left.
		display().timerExec(-1, guard);
		guard.run();
		assertFalse("a window was shown", shown[0]);
		return output;
	}

	@Test
	public void versionPrintsThePropertyAndOpensNoWindow() throws Exception {
		String output = launchWithoutWindow("VERSION");
		assertTrue(output, output.contains("Version=\"" + version() + "\""));
		assertTrue(output, output.contains("Initialization Succeeded"));
	}

	@Test
	public void xmlFromExportsAPdtOrAPackageWithoutAWindow() throws Exception {
		File pdt = pdt("pdt.bin", i2cSensor(18));
		NvarPackage p = new NvarPackage();
		p.setPdtGivenName("pdt");
		p.setBinPath(new File(tmp.getRoot(), p.getFileName()).getPath());
		p.setPdtContent(Files.readAllBytes(pdt.toPath()));
		p.writeNvarPackage();
		File pkg = new File(tmp.getRoot(), p.getFileName());
		File missing = new File(tmp.getRoot(), "missing.bin");

		String[] outputs = new String[3];
		// Without EXPORT_XML TRUE, xml_from is an unknown argument, as the test at 821 shows.
		withConfig("EXPORT_XML TRUE\n", () -> {
			outputs[0] = launchWithoutWindow("xml_from=" + pdt.getPath());
			freshStart();
			// Upper-case XML_FROM is accepted too, and a package is exported into
			// "<package>_XML_files".
			outputs[1] = launchWithoutWindow("XML_FROM=" + pkg.getPath());
			freshStart();
			outputs[2] = launchWithoutWindow("xml_from=" + missing.getPath());
		});
		String xml = new String(Files.readAllBytes(new File(pdt.getPath() + ".xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("FormatVersion"));
		assertTrue(new File(pkg.getPath() + "_XML_files", "PDT_content.xml").isFile());
		assertTrue(outputs[0] + outputs[1], (outputs[0] + outputs[1]).indexOf("Failed") < 0);
		// A missing input prints the failure and writes no .xml file.
		assertTrue(outputs[2], outputs[2].contains("Failed to export The XML representation: "));
		assertFalse(new File(missing.getPath() + ".xml").exists());
	}

	@Test
	public void badArgumentsAreReportedAndTheWindowOpensWithWhatCameBefore() throws Exception {
		File pdt = pdt("pdt.bin", i2cSensor(18));
		File out = new File(tmp.getRoot(), "out.bin");
		final String[] seen = new String[2];
		whenShell(MAIN, shell -> {
			seen[0] = shell.getText();
			seen[1] = sensorTypes();
			shell.close();
		});
		// without EXPORT_XML TRUE in config.txt, xml_from is not an argument: parsing stops there
		String output = captureOutput(() -> Launcher.main(new String[] {"ex_env=Mars", "input_pdt_path=" + pdt.getPath(),
				"xml_from=" + pdt.getPath(), "OUTPUT_PDT_PATH=" + out.getPath()}));
		assertNoFailures();
		// The rejected Mars leaves the execution environment null (838), and the lower-case
		// input_pdt_path is still taken: the title ends with its path.
		assertTrue(output, output.contains("Error while trying to parse the excution env. arguemnt: Mars"));
		assertTrue(output, output.contains("ERROR: Unknown Argument: [xml_from].\n" + USAGE));
		assertTrue(output, output.contains("Initialization Succeeded"));
		assertNull(DataStore.getInstance().getFdkExecutionEnv());
		assertTrue(seen[0], seen[0].endsWith(" - " + pdt.getPath()));
		assertEquals("[18]", seen[1]);
		assertFalse(new File(pdt.getPath() + ".xml").exists());
	}

	@Test
	public void outputPathTakesEverySaveAndDisablesSaveAs() throws Exception {
		File pdt = pdt("pdt.bin", i2cSensor(18));
		byte[] content = Files.readAllBytes(pdt.toPath());
		File out = new File(tmp.getRoot(), "out.bin");
		final boolean[] seen = new boolean[3];
		whenShell(MAIN, shell -> {
			seen[0] = menu(shell, "File", "Save As").getEnabled();
			click(find(shell, Button.class, "Save"));
			// With OUTPUT_PDT_PATH, Save writes to out. Nothing changed, so both files then hold
			// the input's bytes.
			seen[1] = shows(shell, "Saved. | Saving Destination: " + out.getPath());
			seen[2] = "[18]".equals(sensorTypes());
			shell.close();
		});
		Launcher.main(new String[] {"INPUT_PDT_PATH=" + pdt.getPath(), "OUTPUT_PDT_PATH=" + out.getPath()});
		assertNoFailures();
		assertFalse("Save As enabled", seen[0]);
		assertTrue("status", seen[1]);
		assertTrue("sensors", seen[2]);
		assertArrayEquals(content, Files.readAllBytes(out.toPath()));
		assertArrayEquals(content, Files.readAllBytes(pdt.toPath()));
	}

	@Test
	public void autoXmlExportsOnSave() throws Exception {
		File pdt = pdt("pdt.bin", i2cSensor(18));
		File xml = new File(pdt.getPath() + ".xml");
		withConfig("EXPORT_XML TRUE\n", () -> {
			whenShell(MAIN, shell -> {
				// withConfig allows a step to delete the file once the window shows.
				CONFIG.delete();
				// loading exported it already
				assertTrue(xml.delete());
				click(find(shell, Button.class, "Save"));
				shell.close();
			});
			Launcher.main(new String[] {"INPUT_PDT_PATH=" + pdt.getPath(), "AUTO_XML"});
		});
		assertNoFailures();
		assertTrue(xml.isFile());
	}

	@Test
	public void importAndFilterSensorsAtStart() throws Exception {
		// Fails at once, with a clear message, when the environment variable is missing.
		assertNotNull("INTEL_ISS_FDK must be set", System.getenv("INTEL_ISS_FDK"));
		File pdt = pdt("pdt.bin", i2cSensor(18));
		// Two sensors, of types 115 and 49; only 49 remains after the import and the filter.
		File dotO = file("fdk.o", "type=115 vendor=1 model=1 flags=2\ntype=49 vendor=1 model=1 flags=2 bus=I2C\n");
		File filter = file("filter.xml", "<SensorFiltering><Device Index=\"0\"><Sensor SensorTypeId=\"49\"/></Device></SensorFiltering>");
		final String[] types = new String[1];
		final Message[] closing = new Message[1];
		whenShell(MAIN, shell -> {
			types[0] = sensorTypes();
			closing[0] = closeModified(shell);
		});
		Launcher.main(new String[] {"INPUT_PDT_PATH=" + pdt.getPath(), "import_sensors_from=" + dotO.getPath(),
				"import_and_replace", "sensor_filtering=" + filter.getPath()});
		assertNoFailures();
		// import_and_replace dropped the proximity sensor, the filter the accelerometer
		assertEquals("[49]", types[0]);
		// The close asked "Closing the editor", which shows the import changed the PDT.
		assertEquals("changed PDT", "Closing the editor", closing[0].title);
	}

	@Test
	public void failedImportAndFilteringKeepTheLoadedSensors() throws Exception {
		File pdt = pdt("pdt.bin", i2cSensor(18));
		File missing = new File(tmp.getRoot(), "missing.o");
		// The root is not SensorFiltering, so filtering fails with the "Cannot filter" output and
		// the loaded sensor stays.
		File filter = file("filter.xml", "<Filtering/>");
		// Registered before main, since the import failure box shows before the main window does.
		final Message error = answerMessage("OK");
		final String[] types = new String[1];
		whenShell(MAIN, shell -> {
			types[0] = sensorTypes();
			shell.close();
		});
		String output = captureOutput(() -> Launcher.main(new String[] {"INPUT_PDT_PATH=" + pdt.getPath(),
				"import_sensors_from=" + missing.getPath(), "sensor_filtering=" + filter.getPath()}));
		assertNoFailures();
		assertEquals("Sensor Importing Failure", error.title);
		assertTrue(error.message, error.message.contains("missing.o"));
		assertTrue(output, output.contains("Cannot filter the sensors: "));
		assertEquals("[18]", types[0]);
	}

	@Test
	public void silentValidationSavesACleanPdtAtOnce() throws Exception {
		File pdt = pdt("pdt.bin", i2cSensor(18));
		File out = new File(tmp.getRoot(), "out.bin");
		// A PDT without issues is saved to out at once and no window shows; an unchanged PDT gives
		// identical bytes.
		launchWithoutWindow("INPUT_PDT_PATH=" + pdt.getPath(), "OUTPUT_PDT_PATH=" + out.getPath(), "silent_validation");
		assertArrayEquals(Files.readAllBytes(pdt.toPath()), Files.readAllBytes(out.toPath()));
	}

	@Test
	public void silentValidationWithIssuesWaitsForContinue() throws Exception {
		// the device has no sensors: a warning
		File pdt = pdt("pdt.bin");
		// The time is set to zero so that a save in place shows as a later modification time at
		// 950.
		pdt.setLastModified(0);
		final boolean[] banner = new boolean[1];
		final Message[] question = new Message[1];
		whenShell(MAIN, shell -> {
			banner[0] = shows(shell, "The following issues may require your attention. Click 'Continue' when you are ready to proceed.");
			Button cont = find(shell, Button.class, "Continue");
			assertTrue(cont.getEnabled());
			// Continue with warnings still open asks "Unresolved Issues"; Yes saves the PDT in
			// place.
			question[0] = answerMessage("Yes");
			click(cont);
		});
		Launcher.main(new String[] {"INPUT_PDT_PATH=" + pdt.getPath(), "silent_validation"});
		assertNoFailures();
		assertTrue("banner", banner[0]);
		assertEquals("Unresolved Issues", question[0].title);
		assertTrue("saved in place", pdt.lastModified() > 0);
	}

	@Test
	public void fdkProjectRunBlocksContinueOnCriticalIssuesUnlessExternalInfoAllows() throws Exception {
		// I2C instance 0, but the Simics environment wants instance 1: a critical issue
		File pdt = pdt("pdt.bin", i2cSensor(18));
		File allow = file("info.xml", "<PdtExtraInfo><Preferences AllowContinueOnCritical=\"True\"/></PdtExtraInfo>");
		String[] args = {"INPUT_PDT_PATH=" + pdt.getPath(), "ex_env=Simics", "fdk_run", "silent_validation"};
		final String[] tooltip = new String[1];
		final boolean[] enabled = new boolean[2];
		whenShell(MAIN, shell -> {
			Button cont = find(shell, Button.class, "Continue");
			enabled[0] = cont.getEnabled();
			// The tooltip sits on the button's parent, not on the button.
			tooltip[0] = cont.getParent().getToolTipText();
			shell.close();
		});
		Launcher.main(args);
		assertNoFailures();
		assertEquals(Enums.ExecutionEnvironments.SIMICS, DataStore.getInstance().getFdkExecutionEnv());
		assertEquals(DataStore.RunType.FDK_RUN_PROJECT, DataStore.getInstance().getRunType());
		assertFalse("Continue enabled despite a critical issue", enabled[0]);
		assertEquals("You cannot continue until all critical issues have been resolved.", tooltip[0]);

		// A second launch in the same test needs fresh static state.
		freshStart();
		whenShell(MAIN, shell -> {
			enabled[1] = find(shell, Button.class, "Continue").getEnabled();
			shell.close();
		});
		// The same four arguments plus external_info, whose AllowContinueOnCritical enables
		// Continue despite the critical issue.
		Launcher.main(new String[] {args[0], args[1], args[2], args[3], "external_info=" + allow.getPath()});
		assertNoFailures();
		assertTrue("AllowContinueOnCritical ignored", enabled[1]);
	}
}
