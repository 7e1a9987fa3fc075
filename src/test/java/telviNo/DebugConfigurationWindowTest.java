/*
 * These tests drive the debug configuration dialog through the SWT test support. Each test
 * registers whenShell handlers for the windows it expects, then starts either the main window
 * (start) or the dialog alone (TelviNoGui.main), and the handlers click through the widgets. A
 * message box is answered by calling answerMessage before the click that raises it. The returned
 * Message is then checked after the run ends. Results are read either from the DataStore singleton
 * or from trace_config, which is read back from the test folder with TelviNo.readTelviNo.
 */
package telviNo;

import static galveRen.gui.GuiTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import galveRen.BusPayloadI2c;
import galveRen.DataStore;
import galveRen.PdtFile;
import galveRen.SamplePdt;
import galveRen.gui.GuiTestSupport.Message;

/**
 * Edit > Manage Debug Configuration (TelviNoGui) from the main window: Save and Close keeps the
 * configuration in the DataStore and File > Save writes trace_config beside the PDT; Remove and
 * Close drops it and the next Save offers to delete the file.
 */
public class DebugConfigurationWindowTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * This is the per-test folder where pdt.bin and trace_config are written and read back.
	 */
	private File _dir;

	@Before
	public void setUp() throws Exception {
		// The null and non-null checks on getTelviNoData assume the store starts empty.
		DataStore.getInstance().clearData();
		_dir = tmp.newFolder();
	}

	/** The "Bus Information" group (rebuilt whenever the bus panel is cleared). */
	private static Group busPanel(Shell shell) {
		return find(shell, Group.class, "Bus Information");
	}

	/**
	 * This reads trace_config from _dir directly, apart from the DataStore. Asserting fileExists
	 * first makes a missing file fail plainly instead of failing inside the reader.
	 */
	private TelviNo savedConfig() throws Exception {
		TelviNo t = new TelviNo();
		t.setBinPath(new File(_dir, TelviNo.DEFAULT_FILE_NAME).getPath());
		assertTrue(t.fileExists());
		t.readTelviNo(t.readFile());
		return t;
	}

	@Test
	public void savedConfigurationIsWrittenBesideThePdtOnSave() throws Exception {
		final Message[] noBus = new Message[1];
		whenShell(MAIN, main -> {
			whenShell("Debug Configuration", shell -> {
				select(find(shell, Combo.class, null), "Broxton");
				click(find(shell, Button.class, "Trace over host"));
				// The I/O bus is enabled while the bus type is still unset, so the first Save and
				// Close is refused and the dialog stays open for the edits that follow.
				click(find(shell, Button.class, "Trace over I/O bus"));
				// bus enabled but N/A
				noBus[0] = answerMessage("OK");
				click(find(shell, Button.class, "Save and Close"));

				// Port 2 and address text "50", read as hex 0x50, give the BusPayloadI2c(2, 0x50,
				// 0) expected afterwards. The I2C payload carries speed 0.
				select(find(busPanel(shell), Combo.class, null), "I2C");
				find(busPanel(shell), Spinner.class, null).setSelection(2);
				find(busPanel(shell), Text.class, null).setText("50");
				click(find(shell, Button.class, "Buffer"));
				click(find(shell, Button.class, "Cyclic"));
				find(find(shell, Group.class, "Trace Mode"), Spinner.class, null).setSelection(12);
				click(find(shell, Button.class, "Warning"));
				click(find(shell, Button.class, "Emergency"));
				// untick the first major component with all its children
				Tree tree = find(shell, Tree.class, null);
				TreeItem first = tree.getItem(0);
				first.setChecked(false);
				Rectangle r = first.getBounds();
				Event down = new Event();
				down.x = r.x + 1;
				down.y = r.y + r.height / 2;
				tree.notifyListeners(SWT.MouseDown, down);
				click(find(shell, Button.class, "Save and Close"));
			});
			click(menu(main, "Edit", "Manage Debug Configuration"));
			assertNotNull(DataStore.getInstance().getTelviNoData());
			// The path is given for the file dialog that Save opens. Because pdt.bin is in _dir,
			// trace_config is written there too, where savedConfig looks for it.
			chooseFile(new File(_dir, "pdt.bin").getPath());
			click(menu(main, "File", "Save"));
			main.close();
		});
		// start runs the main window with the handlers above. It returns only after main.close,
		// and only then are the results checked.
		start(null);
		assertEquals("Invalid Bus Information", noBus[0].title);
		assertEquals("Please enter the bus information.", noBus[0].message);

		TelviNo t = savedConfig();
		assertEquals(TelviNo.TelviNoPlatform.BROXTON, t.getPlatform());
		assertTrue(t.isHostTraceEnabled());
		assertEquals(new BusPayloadI2c(2, 0x50, 0), t.getBusInfo());
		assertTrue(t.isTraceModeBufferEnabled() && t.isTraceModeBufferCyclic());
		assertFalse(t.isTraceModeBufferThread());
		assertEquals(12, t.getBufferSize());
		assertEquals(TelviNo.LOG_WARNING, t.getLowestPriority());
		assertArrayEquals(new boolean[TelviNo.MINOR_COMPONENT_MAX], t.getComponentFilterMajorContent(0));
		// Component 1 was not touched, so its first minor stays set.
		assertTrue(t.getComponentFilterMajorContent(1)[0]);
	}

	@Test
	public void removedConfigurationDeletesTheFileOnSave() throws Exception {
		// pdt.bin with a Galileo trace_config beside it
		PdtFile pdt = SamplePdt.saveNew(new File(_dir, "pdt.bin"));
		// Only the platform is set before writing. The Load below picks up this trace_config
		// beside pdt.bin, and the dialog then shows Galileo.
		TelviNo t = new TelviNo();
		t.setPlatform("Galileo");
		t.setBinPath(new File(_dir, TelviNo.DEFAULT_FILE_NAME).getPath());
		t.writeTelviNo();

		final String[] shown = new String[2];
		final Message[] remove = new Message[1];
		final Message[] delete = new Message[1];
		whenShell(MAIN, main -> {
			chooseFile(pdt.getPath());
			click(menu(main, "File", "Load"));
			whenShell("Debug Configuration", shell -> {
				List<Combo> combos = findAll(shell, Combo.class, null);
				shown[0] = combos.get(0).getText();
				shown[1] = find(busPanel(shell), Combo.class, null).getItems()[1];
				// Answering Yes to the removal prompt leaves the DataStore with no debug
				// configuration, which the check after the dialog expects.
				remove[0] = answerMessage("Yes");
				click(find(shell, Button.class, "Remove and Close"));
			});
			click(menu(main, "Edit", "Manage Debug Configuration"));
			assertNull(DataStore.getInstance().getTelviNoData());
			// Save finds a trace_config file but no configuration. Answering Yes to its prompt
			// deletes the file.
			delete[0] = answerMessage("Yes");
			click(menu(main, "File", "Save"));
			main.close();
		});
		start(null);
		assertEquals("Galileo", shown[0]);
		assertEquals("Galileo traces over UART or SPI", "UART", shown[1]);
		assertEquals("Removing All The Debug Configurations", remove[0].title);
		assertEquals("Existing Debug Configuration File", delete[0].title);
		assertFalse(new File(_dir, TelviNo.DEFAULT_FILE_NAME).exists());
	}

	/** Started alone (TelviNoGui.main, no main window): Save and Close, then Remove and Close. */
	@Test
	public void standaloneWindowSavesAndRemoves() {
		// With no main window, TelviNoGui.main runs the dialog by itself and returns when the
		// dialog closes.
		whenShell("Debug Configuration", shell -> {
			select(find(shell, Combo.class, null), "Broxton");
			click(find(shell, Button.class, "Save and Close"));
		});
		TelviNoGui.main(new String[0]);
		assertNoFailures();
		assertEquals(TelviNo.TelviNoPlatform.BROXTON, DataStore.getInstance().getTelviNoData().getPlatform());

		whenShell("Debug Configuration", shell -> {
			// The Message is not kept, because only the null result in the DataStore is checked.
			answerMessage("Yes");
			click(find(shell, Button.class, "Remove and Close"));
		});
		TelviNoGui.main(new String[0]);
		assertNoFailures();
		assertNull(DataStore.getInstance().getTelviNoData());
	}
}
