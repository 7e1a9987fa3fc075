package galveRen.gui;

import static galveRen.gui.GuiTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import galveRen.DataStore;
import galveRen.Luid;
import galveRen.PdtFile;
import galveRen.SamplePdt;
import galveRen.Sensor;
import packaging.NvarPackage;

/**
 * The File menu (New, Load, Save, Save As, Properties, Exit), the Save and Close button and the
 * About box, driven in the main window that Launcher opens.
 */
public class FileMenuTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		DataStore.getInstance().clearData();
	}

	/** Writes a PDT of that format (one device, one sensor), with a trace_config beside it if asked. */
	private String writePdt(File dir, String name, int format, boolean withDebugConfig) throws Exception {
		DataStore.getInstance().clearData();
		DataStore.getInstance().setPdtFormatVersion(format);
		PdtFile f = SamplePdt.saveNew(new File(dir, name), new Sensor(new Luid(0x73, 1, 1, 0, 2)));
		if (withDebugConfig)
			SamplePdt.writeDebugConfig(dir);
		return f.getPath();
	}

	/** File > Load of that file. */
	private static void load(Shell shell, String path) {
		chooseFile(path);
		click(menu(shell, "File", "Load"));
	}

	private static PdtFile current() {
		return DataStore.getInstance().getCurrentPdtFile();
	}

	/**
	 * Load of a PDT with its trace_config; Save As refuses the reserved name, then writes PDT,
	 * trace_config and package; Load of the package; New.
	 */
	@Test
	public void loadSaveAsReloadPackageAndNew() throws Exception {
		File in = tmp.newFolder("in");
		File out = tmp.newFolder("out");
		String pdt = writePdt(in, "pdt.bin", 4, true);
		String copy = new File(out, "copy.bin").getPath();
		String pkg = new File(out, NvarPackage.getFileName("copy")).getPath();
		final Message[] reserved = new Message[1];

		whenShell(MAIN, shell -> {
			load(shell, pdt);
			assertTrue(shell.getText(), shell.getText().endsWith(pdt));
			assertEquals(1, tree(shell).getItem(0).getItem(0).getItemCount());
			assertNotNull("trace_config beside the PDT is loaded", DataStore.getInstance().getTelviNoData());

			chooseFile(new File(out, "trace_config").getPath());
			reserved[0] = answerMessage("Cancel");
			click(menu(shell, "File", "Save As"));
			assertEquals(0, out.list().length);

			chooseFile(copy);
			click(menu(shell, "File", "Save As"));
			assertTrue(shell.getText(), shell.getText().endsWith(copy));

			load(shell, pkg);
			assertEquals(pkg, current().getPath());
			assertNotNull("the package's debug configuration", DataStore.getInstance().getTelviNoData());
			assertEquals(1, current().getAllSensors().size());

			click(menu(shell, "File", "New"));
			assertNull(current().getPath());
			assertEquals(0, tree(shell).getItem(0).getItem(0).getItemCount());
			assertNull("New drops the debug configuration", DataStore.getInstance().getTelviNoData());
			shell.close();
		});
		start(null);

		assertEquals("Invalid Filename", reserved[0].title);
		assertEquals("The filename you entered is reserved. Please choose another.", reserved[0].message);
		assertArrayEquals(Files.readAllBytes(new File(in, "trace_config").toPath()), Files.readAllBytes(new File(out, "trace_config").toPath()));
		assertTrue(NvarPackage.isNVARPackage(pkg));
		assertEquals(1, SamplePdt.readBack(copy).getAllSensors().size());
	}

	/**
	 * Save As onto an NVAR package warns though its name has no ".bin". Cancel keeps it and
	 * asks for a file again; OK saves the PDT there and the package beside it.
	 */
	@Test
	public void saveAsOntoAPackageWarns() throws Exception {
		String pdt = writePdt(tmp.getRoot(), "pdt.bin", 4, false);
		File pkgx = new File(tmp.getRoot(), "pkgx");
		NvarPackage old = new NvarPackage();
		old.setPdtContent(Files.readAllBytes(new File(pdt).toPath()));
		old.setBinPath(pkgx.getPath());
		old.writeNvarPackage();
		final long packageSize = pkgx.length();
		final Message[] warnings = new Message[2];
		final boolean[] keptOnCancel = new boolean[1];

		whenShell(MAIN, shell -> {
			load(shell, pdt);
			chooseFile(pkgx.getPath());
			warnings[0] = answerMessage("Cancel");
			// the file dialog opens again once Cancel is answered
			poll("the Cancel answer", () -> {
				if (!warnings[0].shown())
					return false;
				keptOnCancel[0] = pkgx.length() == packageSize;
				chooseFile(pkgx.getPath());
				warnings[1] = answerMessage("OK");
				return true;
			});
			click(menu(shell, "File", "Save As"));
			shell.close();
		});
		start(null);

		assertEquals("Warning", warnings[0].title);
		assertTrue(warnings[0].message, warnings[0].message.endsWith("under the name '" + NvarPackage.getFileName("pkgx")));
		assertTrue("Cancel keeps the package", keptOnCancel[0]);
		assertTrue(warnings[1].shown());
		assertEquals(1, SamplePdt.readBack(pkgx.getPath()).getAllSensors().size());
		assertTrue(NvarPackage.isNVARPackage(new File(tmp.getRoot(), NvarPackage.getFileName("pkgx")).getPath()));
	}

	/** Properties: SKU and description; Exit with unsaved changes (Cancel keeps the window); Save in place. */
	@Test
	public void propertiesMarkModifiedAndSaveInPlace() throws Exception {
		String pdt = writePdt(tmp.getRoot(), "pdt.bin", 4, false);
		final Message[] closing = new Message[1];

		whenShell(MAIN, shell -> {
			load(shell, pdt);

			whenShell("Properties", props -> {
				Group basic = find(props, Group.class, "Basic Properties");
				for (Control field : new Control[] { findAll(props, Spinner.class, null).get(1), find(props, Text.class, null) })
					assertTrue("the PDT File tab shows its fields", field.getSize().x > 0 && field.getLocation().y + field.getSize().y <= basic.getSize().y);
				assertFalse(find(props, Button.class, "Upgrade PDT Format To The Lastest Version (4)").isVisible());
				findAll(props, Spinner.class, null).get(1).setSelection(7);
				find(props, Text.class, null).setText("Lab board");
				click(find(props, Button.class, "OK"));
			});
			click(menu(shell, "File", "Properties"));

			closing[0] = answerMessage("Cancel");
			click(menu(shell, "File", "Exit"));
			assertFalse("Cancel keeps the window", shell.isDisposed());

			click(menu(shell, "File", "Save"));
			assertTrue("status Saved.", findAll(shell, Text.class, null).stream().anyMatch(t -> t.getText().startsWith("Saved.")));
			shell.close();
		});
		start(null);

		assertEquals("Closing the editor", closing[0].title);
		assertEquals("Some changes will be lost. Are you sure that you want to close the application?", closing[0].message);
		PdtFile saved = SamplePdt.readBack(pdt);
		assertEquals(7, saved.getSkuId());
		assertEquals("Lab board", saved.getPdtPropertiesTable().getPdtDescription());
	}

	/**
	 * Properties: the upgrade button of an old PDT. The main window never keeps an old format
	 * (loading upgrades or resets it), so the step puts the loaded PDT back to format 3 before
	 * opening Properties.
	 */
	@Test
	public void propertiesUpgradeAnOldFormat() throws Exception {
		String pdt = writePdt(tmp.getRoot(), "pdt.bin", 4, false);
		final int[] shown = new int[1];

		whenShell(MAIN, shell -> {
			load(shell, pdt);
			DataStore.getInstance().setPdtFormatVersion(3);

			whenShell("Properties", props -> {
				Spinner format = findAll(props, Spinner.class, null).get(0);
				shown[0] = format.getSelection();
				Button upgrade = find(props, Button.class, "Upgrade PDT Format To The Lastest Version (4)");
				assertTrue(upgrade.isVisible());
				click(upgrade);
				assertFalse(upgrade.isVisible());
				assertEquals(4, format.getSelection());
				click(find(props, Button.class, "OK"));
			});
			click(menu(shell, "File", "Properties"));
			assertEquals(4, DataStore.getInstance().getPdtFormatVersion());

			closeModified(shell);
		});
		start(null);
		assertEquals(3, shown[0]);
	}

	/** An old-format PDT asks to be upgraded; Yes keeps its content at format 4, No gives an empty PDT. */
	@Test
	public void oldFormatAsksForUpgrade() throws Exception {
		String pdt = writePdt(tmp.getRoot(), "old.bin", 3, false);
		final Message[] prompt = new Message[1];

		whenShell(MAIN, shell -> {
			prompt[0] = answerMessage("Yes");
			load(shell, pdt);
			assertEquals(4, DataStore.getInstance().getPdtFormatVersion());
			assertEquals(1, current().getAllSensors().size());

			answerMessage("No");
			load(shell, pdt);
			assertEquals(4, DataStore.getInstance().getPdtFormatVersion());
			assertEquals(0, current().getAllSensors().size());
			assertNull(current().getPath());
			shell.close();
		});
		start(null);

		assertEquals("Old PDT Format", prompt[0].title);
		assertTrue(prompt[0].message, prompt[0].message.contains("(version 3)"));
	}

	/** Load: a template keeps the previous saving path; a file of another format or a broken PDT resets to a new PDT. */
	@Test
	public void loadingTemplateAndFailures() throws Exception {
		String template = writePdt(tmp.getRoot(), "board.pdtTemplate", 4, false);
		File text = tmp.newFile("notes.txt");
		Files.write(text.toPath(), "not a PDT".getBytes());
		File broken = tmp.newFile("broken.bin");
		Files.write(broken.toPath(), new byte[] {4, 0, 2});
		final Message[] failures = new Message[2];

		whenShell(MAIN, shell -> {
			load(shell, template);
			assertEquals(1, current().getAllSensors().size());
			assertNull("a template is never the saving path", current().getPath());

			failures[0] = answerMessage("OK");
			load(shell, text.getPath());
			assertEquals(0, current().getAllSensors().size());

			load(shell, template);
			failures[1] = answerMessage("OK");
			load(shell, broken.getPath());
			assertEquals(0, current().getAllSensors().size());
			assertEquals(1, current().getDevices().size());
			assertNull(current().getPath());
			shell.close();
		});
		start(null);

		// the first byte of the text ('n' = 110) is read as the format version
		assertEquals("Loading failure", failures[0].title);
		assertTrue(failures[0].message, failures[0].message.startsWith("The format version of the PDT file (110) is not supported"));
		assertEquals("PDT loading failure", failures[1].title);
		assertEquals("Cannot load and parse the specified file. Loading failed.", failures[1].message);
	}

	/** Save and Close on a new PDT asks for a name, saves and closes the window. */
	@Test
	public void saveAndCloseSavesANewPdt() throws Exception {
		String pdt = new File(tmp.getRoot(), "new.bin").getPath();
		whenShell(MAIN, shell -> {
			chooseFile(pdt);
			click(find(shell, Button.class, "Save and Close"));
		});
		start(null);

		assertTrue(new File(pdt).isFile());
		assertTrue(new File(tmp.getRoot(), NvarPackage.getFileName("new")).isFile());
	}

	/** About shows the version from Properties.txt. */
	@Test
	public void aboutShowsVersion() throws Exception {
		final String version = version();
		whenShell(MAIN, shell -> {
			whenShell("SWT Application", about -> {
				find(about, Label.class, version);
				find(about, Label.class, "Supported PDT format versions: 0 to 4");
				click(find(about, Button.class, "Close"));
			});
			// the only item of the About menu
			click(menu(shell, "About").getMenu().getItem(0));
			shell.close();
		});
		start(null);
	}
}
