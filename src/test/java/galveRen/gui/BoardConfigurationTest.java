package galveRen.gui;

import static galveRen.gui.GuiTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import galveRen.BoardDescriptionTable;
import galveRen.BusPayloadUart;
import galveRen.DataStore;
import galveRen.FormFactorTable;
import galveRen.HeciConfigurationTable;
import galveRen.I2cBoardDescriptionTable;
import galveRen.SamplePdt;

/**
 * Edit > Board Configuration (a new PDT is format 4): the I2C board, HECI and form-factor
 * dialogs, run from the main window; File > Save (Save As) writes the table into the PDT, which
 * is read back.
 */
public class BoardConfigurationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File _pdt;

	@Before
	public void setUp() throws Exception {
		DataStore.getInstance().clearData();
		_pdt = new File(tmp.newFolder(), "pdt.bin");
	}

	/**
	 * Starts the editor on a new PDT (format 4, one device), runs the steps in the dialog that the
	 * Board Configuration item opens, saves as pdt.bin and closes.
	 */
	private void editAndSave(String item, String dialogTitle, Consumer<Shell> steps) {
		whenShell(MAIN, main -> {
			whenShell(dialogTitle, steps);
			click(menu(main, "Edit", "Board Configuration", item));
			chooseFile(_pdt.getPath());
			click(menu(main, "File", "Save"));
			main.close();
		});
		start(null);
	}

	/** The table of that type in the saved PDT, read back from the file. */
	private BoardDescriptionTable savedTable(int type) throws Exception {
		for (BoardDescriptionTable t : SamplePdt.readBack(_pdt.getPath()).getBdtObjects()) {
			if (t.getType() == type)
				return t;
		}
		return null;
	}

	@Test
	public void i2cBusesAreAddedRefusedOnDuplicateInstanceDeletedAndSaved() throws Exception {
		final Message[] duplicate = new Message[1];
		final int[] rows = new int[1];
		editAndSave("Manage I2C Board Configuration", "I2C Board Specific Configuration", shell -> {
			Table table = find(shell, Table.class, null);
			Button add = find(shell, Button.class, "Add New Bus");
			Button save = find(shell, Button.class, "Save Bus Entry");
			// instance, then high/low/hold of standard, fast and high speed
			List<Spinner> fields = findAll(shell, Spinner.class, null);
			click(add);
			fields.get(1).setSelection(500);
			fields.get(9).setSelection(70);
			click(save);
			click(add);
			assertEquals(1, fields.get(0).getSelection());
			click(save);
			click(add);
			assertEquals("the lowest free instance", 2, fields.get(0).getSelection());
			fields.get(0).setSelection(0);
			duplicate[0] = answerMessage("OK");
			click(save);
			rows[0] = table.getItemCount();
			// the refused entry is still pending: selecting bus 1 asks to drop it
			answerMessage("Yes");
			select(table, 1);
			click(find(shell, Button.class, "Delete Bus"));
			click(find(shell, Button.class, "OK"));
			// an entry saved and then cancelled leaves the bus as it was
			whenShell("I2C Board Specific Configuration", again -> {
				select(find(again, Table.class, null), 0);
				findAll(again, Spinner.class, null).get(1).setSelection(600);
				click(find(again, Button.class, "Save Bus Entry"));
				answerMessage("OK");
				again.close();
			});
			Shell main = Arrays.stream(display().getShells()).filter(w -> w.getText().contains(MAIN)).findFirst().get();
			click(menu(main, "Edit", "Board Configuration", "Manage I2C Board Configuration"));
		});
		assertEquals("Invalid Bus Instance", duplicate[0].title);
		assertEquals("The instance ID already exists. You cannot create 2 buses with the same instance ID.", duplicate[0].message);
		assertEquals(2, rows[0]);

		I2cBoardDescriptionTable i2c = (I2cBoardDescriptionTable) savedTable(I2cBoardDescriptionTable.BDT_TYPE);
		assertEquals(1, i2c.getBuses().size());
		I2cBoardDescriptionTable.BusObject bus = i2c.getBuses().get(0);
		assertEquals(0, bus.instanceId);
		assertEquals(500, bus.stdSpeedHcnt);
		assertEquals(70, bus.highSpeedSdaHold);
	}

	@Test
	public void heciBusIsSaved() throws Exception {
		editAndSave("Manage Host Interface (HECI) Configuration", "Host Interface (HECI) Configuration", shell -> {
			List<Combo> combos = findAll(shell, Combo.class, null);
			// type, address (hidden), speed
			assertArrayEquals(new String[] { "N/A", "UART", "SPI" }, combos.get(0).getItems());
			select(combos.get(0), "UART");
			assertArrayEquals("speeds filtered for HECI", new String[] { "57600 bps", "115200 bps" }, combos.get(2).getItems());
			select(combos.get(2), "115200 bps");
			find(shell, Spinner.class, null).setSelection(2);
			click(find(shell, Button.class, "Enable RTS/CTS"));
			click(find(shell, Button.class, "Save and Close"));
		});
		BusPayloadUart bus = (BusPayloadUart) ((HeciConfigurationTable) savedTable(HeciConfigurationTable.BDT_TYPE)).getBus();
		assertEquals(2, bus.getBusIndex());
		assertEquals(4, bus.getBusSpeed());
		assertTrue(bus.isEnableRtsCts());
	}

	@Test
	public void formFactorIsSaved() throws Exception {
		editAndSave("Manage Form Factor", "Form Factor", shell -> {
			find(shell, Spinner.class, null).setSelection(7);
			click(find(shell, Button.class, "OK"));
		});
		assertEquals(7, ((FormFactorTable) savedTable(FormFactorTable.BDT_TYPE)).getFormFactor());
	}
}
