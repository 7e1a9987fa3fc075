/*
 * Launches the program with no arguments while a handler on the main window records its tree and
 * closes it; the output must report initialization, and the current PDT must be new, with no path
 * and one device.
 */
package galveRen.gui;

import static galveRen.gui.GuiTestSupport.*;
import static org.junit.Assert.*;

import org.eclipse.swt.widgets.Tree;
import org.junit.Test;

import galveRen.DataStore;

public class LauncherStartTest {

	@Test
	public void startOpensTheMainWindowWithANewPdt() {
		final int[] rows = new int[2];
		whenShell(MAIN, shell -> {
			Tree tree = tree(shell);
			rows[0] = tree.getItemCount();
			rows[1] = tree.getItem(0).getItemCount();
			assertEquals("PDT File", tree.getItem(0).getText(0));
			shell.close();
		});
		String output = captureOutput(() -> Launcher.main(new String[0]));
		assertNoFailures();
		assertTrue(output.contains("Initialization Succeeded"));
		assertEquals(1, rows[0]);
		assertEquals("one default device", 1, rows[1]);
		assertNull(DataStore.getInstance().getCurrentPdtFile().getPath());
	}
}
