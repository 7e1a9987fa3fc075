/*
 * Drives the real main window to check what its Issues tab shows and does. Each test registers its
 * steps with whenShell (and answerMessage for boxes) before start or Launcher.main blocks on the
 * window. The steps run later from the event loop and record what they see into final arrays and
 * lists, because the lambdas can only capture effectively final locals. The assertions run only
 * after the window has closed and assertNoFailures has rethrown the first failed step.
 */
package galveRen.gui;

import static galveRen.gui.DevicesAndSensorsTest.*;
import static galveRen.gui.GuiTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import galveRen.DataStore;
import galveRen.Device;
import galveRen.PdtFile;
import galveRen.SamplePdt;
import galveRen.gui.treeViewer.PdtLabelProvider;
import galveRen.validation.Validator.Issue.IssueType;

/**
 * The Issues tab of the main window: live validation icons, the issues of the selected rows, Fix
 * Issue, Show Description, and (FDK runs) Ignore Issue and Restore All Ignored Issues.
 */
public class IssuesPaneTest {

	/**
	 * The issues helper puts these texts after a row's text and a colon, so the expected lines
	 * read "Device 2: " followed by one of them.
	 */
	private static final String NO_SENSORS = "Warning: This device has no sensors.";
	private static final String NO_BUS = "Critical: There is currently no way to receive data from this sensor.";
	private static final String OUTDATED = "Warning: This device has an outdated Product ID and Vendor ID pair.";

	/**
	 * A new folder for each test holds the saved PDTs, and also the pdt_external_info.xml that the
	 * FDK test reads back from the folder's root.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		// Launcher and DataStore keep static state across tests in one JVM; without this, the
		// parsed arguments or run type of one test would carry into the next.
		freshStart();
	}

	private static Tree issuesTree(Shell shell) {
		// findAll walks children depth first. Index 0 is the PDT tree that tree(shell) returns,
		// because find takes the first match, so the issues tree is the second.
		return findAll(shell, Tree.class, null).get(1);
	}

	/** The issues tab as "row: issue, issue" lines. */
	private static List<String> issues(Shell shell) {
		// For example, device 2 with one issue gives "Device 2: Warning: This device has no
		// sensors."; a row without issues gives just "Device 2:".
		List<String> lines = new ArrayList<String>();
		for (TreeItem top : issuesTree(shell).getItems()) {
			String line = top.getText() + ":";
			for (TreeItem issue : top.getItems())
				line += " " + issue.getText();
			lines.add(line);
		}
		return lines;
	}

	/** Selects an issue row of the issues tab. */
	private static TreeItem selectIssue(Shell shell, int top, int issue) {
		Tree tree = issuesTree(shell);
		TreeItem item = tree.getItem(top).getItem(issue);
		// Unlike GuiTestSupport.select, setSelection sends no Selection event, so the issue only
		// counts once a later menu Show or double-click reads the selection.
		tree.setSelection(item);
		return item;
	}

	private static Image icon(IssueType type) {
		// The test at 690 compares with assertSame, so it needs the same type to give back the
		// same Image object.
		return PdtLabelProvider.getIssueImage(type, true);
	}

	/** Saves a PDT: one device with a physical sensor without a bus, one device without sensors. */
	private String pdtWithIssues() throws Exception {
		return pdt(tmp.getRoot(), 1, 0);
	}

	@Test
	public void iconsFollowValidationAndTheSelectedRowsListTheirIssues() throws Exception {
		String path = pdtWithIssues();
		final List<Image> icons = new ArrayList<Image>();
		final List<List<String>> listed = new ArrayList<List<String>>();
		final boolean[] sameFont = new boolean[1];
		whenShell(MAIN, shell -> {
			Tree tree = tree(shell);
			// Order: the root, device 1, its sensor, device 2; after the deletion, device 1 and
			// then the root again.
			icons.add(row(tree).getImage());
			icons.add(row(tree, 0).getImage());
			icons.add(row(tree, 0, 0).getImage());
			icons.add(row(tree, 1).getImage());
			select(tree, row(tree, 1));
			listed.add(issues(shell));
			// Keeps the font of the first issue row to compare after the selection changes.
			Font font = issuesTree(shell).getItem(0).getItem(0).getFont();
			select(tree, row(tree, 0, 0), row(tree, 1));
			listed.add(issues(shell));
			// Restyling the rows shares one font instead of making a new one each time.
			sameFont[0] = issuesTree(shell).getItem(0).getItem(0).getFont() == font;
			// Deleting the sensor leaves its device without sensors.
			select(tree, row(tree, 0, 0));
			// Registered before the click, so the poll is already waiting when the delete's
			// confirmation box blocks inside the click handler; the timer answers it from that
			// nested loop.
			answerMessage("OK");
			click(contextItem(tree, "Delete Item(s)"));
			icons.add(row(tree, 0).getImage());
			icons.add(row(tree).getImage());
			// The deletion changed the PDT, so closing asks a question, and closeModified agrees
			// to it.
			closeModified(shell);
		});
		start(path);
		// The sensor's critical issue makes its device and the root critical. Once the sensor is
		// gone, both show only the warning icon.
		assertEquals(List.of(icon(IssueType.CRITICAL), icon(IssueType.CRITICAL), icon(IssueType.CRITICAL),
				icon(IssueType.WARNING), icon(IssueType.WARNING), icon(IssueType.WARNING)), icons);
		assertEquals(List.of("Device 2: " + NO_SENSORS), listed.get(0));
		assertEquals(2, listed.get(1).size());
		// The sensor row's own text is not fixed here, so only its issue suffix is checked.
		assertTrue(listed.get(1).get(0), listed.get(1).get(0).endsWith(": " + NO_BUS));
		assertEquals("Device 2: " + NO_SENSORS, listed.get(1).get(1));
		assertTrue(sameFont[0]);
	}

	@Test
	public void descriptionsAndFixingAnIssueThroughTheDeviceProperties() throws Exception {
		PdtFile f = SamplePdt.newPdt(new File(tmp.getRoot(), "pdt.bin").getPath());
		// A reserved vendor with a product ID of neither driver.
		f.getDevices().get(0).setProductId(0x1234);
		SamplePdt.saveAndClear(f);
		final List<String> listed = new ArrayList<String>();
		final List<String> items = new ArrayList<String>();
		final Message[] descriptions = new Message[2];
		final String[] opened = new String[1];
		// Holds the foreground RGB of the first issue and then the first device's vendor and
		// product ID, all read after the fix.
		final Object[] after = new Object[3];
		whenShell(MAIN, shell -> {
			Tree tree = tree(shell);
			select(tree, row(tree, 0));
			listed.addAll(issues(shell));
			Tree issues = issuesTree(shell);
			// The issue without a fixer.
			selectIssue(shell, 0, 1);
			// The menu's Show listeners decide its items and their enabled state, so Show is sent
			// before the items are read.
			issues.getMenu().notifyListeners(SWT.Show, new Event());
			for (MenuItem item : issues.getMenu().getItems())
				items.add(item.getText() + (item.isEnabled() ? "" : " (disabled)"));
			// Each Show Description opens a message box, and the answer registered just before it
			// captures its texts.
			descriptions[0] = answerMessage("OK");
			click(contextItem(issues, "Show Description"));
			selectIssue(shell, 0, 0);
			descriptions[1] = answerMessage("OK");
			click(contextItem(issues, "Show Description"));
			items.add(contextItem(issues, "Fix Issue").getText());
			// Registered before the double-click at 592, which blocks in this dialog until its OK
			// is clicked. The asserts show that choosing the driver sets vendor 0x8087 and product
			// 0x0AC2.
			whenShell("Properties", dialog -> {
				opened[0] = dialog.getText();
				chooseDriver(dialog, Device.DeviceDefaults.INTEL_BASELINE_SENSORS);
				click(find(dialog, Button.class, "OK"));
			});
			// The fixer opens on MouseDoubleClick, not on the DefaultSelection that doubleClick
			// would send.
			issues.notifyListeners(SWT.MouseDoubleClick, new Event());
			RGB resolved = issues.getItem(0).getItem(0).getForeground().getRGB();
			after[0] = resolved;
			after[1] = DataStore.getInstance().getCurrentPdtFile().getDevices().get(0).getVendorId();
			after[2] = DataStore.getInstance().getCurrentPdtFile().getDevices().get(0).getProductId();
			// The fix may have left the PDT unsaved, so closeAny answers only if the status asks.
			closeAny(shell);
		});
		start(f.getPath());
		assertEquals(List.of("Device 1: " + OUTDATED + " " + NO_SENSORS), listed);
		// Outside an FDK run there is no "Ignore Issue".
		assertEquals(List.of("Fix Issue (No Immediate Fix) (disabled)", "Show Description", "Fix Issue"), items);
		assertEquals("Issue Description", descriptions[0].title);
		assertEquals("Consider deleting the device, or adding/moving sensors to the device.", descriptions[0].message);
		assertTrue(descriptions[1].message, descriptions[1].message.endsWith("\nDouble-click this issue to open the Device "
				+ "Properties window, where you can select your desired UMDF driver or change the Vendor ID."));
		assertEquals("Device 1 of 1 Properties", opened[0]);
		assertEquals("resolved: grey", new RGB(160, 160, 160), after[0]);
		assertEquals(0x8087, after[1]);
		assertEquals(0x0AC2, after[2]);
	}

	@Test
	public void aSensorIssueIsFixedInASensorModifierUnlessOneIsOpenForIt() throws Exception {
		String path = pdt(tmp.getRoot(), 1);
		final Message[] blocked = new Message[1];
		final String[] fixer = new String[1];
		whenShell(MAIN, shell -> {
			Tree tree = tree(shell);
			// Runs while the editor opened at 627 is still up. Double-clicking the sensor's issue
			// must then be refused with a message box rather than open a second editor.
			whenShell("Sensor Modifier", editor -> {
				select(tree, row(tree, 0, 0));
				selectIssue(shell, 0, 0);
				blocked[0] = answerMessage("OK");
				issuesTree(shell).notifyListeners(SWT.MouseDoubleClick, new Event());
				click(find(editor, Button.class, "Cancel"));
			});
			doubleClickRow(tree, row(tree, 0, 0));
			select(tree, row(tree, 0, 0));
			selectIssue(shell, 0, 0);
			// The first editor is closed by now, so the fixer opens its own Sensor Modifier,
			// registered before the double-click at 634.
			whenShell("Sensor Modifier", modifier -> {
				fixer[0] = modifier.getText();
				click(find(modifier, Button.class, "Cancel"));
			});
			issuesTree(shell).notifyListeners(SWT.MouseDoubleClick, new Event());
			shell.close();
		});
		start(path);
		assertEquals("Already Open", blocked[0].title);
		assertEquals("The Sensor Modifier window needed to address this issue is already open. Close the window and try again.",
				blocked[0].message);
		// The fixer's editor is not bound to a device: no "Device N of M" in its title.
		assertEquals("Sensor Modifier", fixer[0]);
	}

	/** Closes the main window, agreeing to lose changes if it asks. */
	private static void closeAny(Shell shell) {
		// The answer is registered only when needed. An answerMessage with no box times out after
		// the poll deadline and records a failure.
		if (status(shell).startsWith(UNSAVED))
			answerMessage("OK");
		shell.close();
	}

	@Test
	public void fdkRunIgnoresNonCriticalIssuesSavesThemAndRestoresThem() throws Exception {
		String path = pdtWithIssues();
		final boolean[] enabled = new boolean[4];
		final Object[] seen = new Object[4];
		whenShell(MAIN, shell -> {
			Tree tree = tree(shell);
			// Nothing has been ignored yet, so the Edit item starts disabled.
			MenuItem restore = menu(shell, "Edit", "Restore All Ignored Issues");
			enabled[0] = restore.isEnabled();
			select(tree, row(tree, 0, 0));
			selectIssue(shell, 0, 0);
			// The sensor's issue is critical, and Ignore Issue is expected to be disabled for it.
			enabled[1] = contextItem(issuesTree(shell), "Ignore Issue").isEnabled();
			select(tree, row(tree, 1));
			selectIssue(shell, 0, 0);
			MenuItem ignore = contextItem(issuesTree(shell), "Ignore Issue");
			enabled[2] = ignore.isEnabled();
			// Ignoring device 2's warning greys its issue row to (192,192,192) and replaces the
			// row's warning icon.
			click(ignore);
			seen[0] = issuesTree(shell).getItem(0).getItem(0).getForeground().getRGB();
			seen[1] = row(tree, 1).getImage();
			// The Edit menu follows once the tree is clicked again.
			select(tree, row(tree, 1));
			enabled[3] = menu(shell, "Edit", "Restore All Ignored Issues").isEnabled();
			// Saving writes the ignored issue into pdt_external_info.xml beside the PDT, which 688
			// reads back.
			click(menu(shell, "File", "Save"));
			// Restoring after the save leaves the file holding the ignored issue, while the
			// in-memory PDT has none and device 2 shows the warning icon again.
			click(menu(shell, "Edit", "Restore All Ignored Issues"));
			seen[2] = row(tree, 1).getImage();
			seen[3] = DataStore.getInstance().getCurrentPdtFile().hasIgnoredIssues();
			closeAny(shell);
		});
		// Launcher.main is called directly to pass fdk_run, and assertNoFailures then does what
		// start does afterwards.
		Launcher.main(new String[] { "INPUT_PDT_PATH=" + path, "fdk_run" });
		assertNoFailures();
		assertFalse("nothing ignored yet", enabled[0]);
		assertFalse("critical", enabled[1]);
		assertTrue(enabled[2]);
		assertEquals("ignored: light grey", new RGB(192, 192, 192), seen[0]);
		assertNotSame(icon(IssueType.WARNING), seen[1]);
		assertTrue(enabled[3]);
		String saved = Files.readString(new File(tmp.getRoot(), "pdt_external_info.xml").toPath());
		assertTrue(saved, saved.contains("This device has no sensors."));
		assertSame(icon(IssueType.WARNING), seen[2]);
		assertEquals(false, seen[3]);
	}
}
