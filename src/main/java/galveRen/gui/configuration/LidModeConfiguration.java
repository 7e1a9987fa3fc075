/*
 * Presents a modal SWT dialog that edits a lid mode configuration payload through three linked
 * tables: mode rows with seven numeric columns, GPIO rows (purpose, purpose ID, pin, mode) and
 * action rows (mode ID, GPIO purpose ID or "-", action name). open builds the widgets and loads
 * the shared InformationStore. fillData then copies the payload and the parent dialog's GPIO cache
 * into the tables, and the event loop runs. Child dialogs add or edit rows through the public add,
 * check and update methods. Action rows refer to mode IDs and purpose IDs, so referenced mode and
 * GPIO rows cannot be edited or deleted. saveData parses every cell back into the payload,
 * replaces the parent's GPIO cache and closes the window.
 */
package galveRen.gui.configuration;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.wb.swt.SWTResourceManager;

import galveRen.InformationStore;
import galveRen.LidModeConfigurationPayload;
import galveRen.LidModeConfigurationPayload.ActionEntry;
import galveRen.LidModeConfigurationPayload.ActionInfo;
import galveRen.LidModeConfigurationPayload.TableEntry;
import galveRen.Sensor;
import galveRen.gui.GuiUtils;
import galveRen.gui.InterruptsModifierOpener;
import galveRen.gui.InteruptsModifier;
import galveRen.gui.SensorModifier;

/**
 * Acts as the owner passed to the GPIO, mode and action child dialogs. As an
 * InterruptsModifierOpener it exposes its GPIO table through the get, add and update methods
 * below.
 */
public class LidModeConfiguration implements InterruptsModifierOpener {

	/**
	 * Values of the default mode row that saveData puts first whenever the table has rows. Mode ID
	 * 0 rows are hidden on load, so this row is rebuilt on every save rather than shown or
	 * duplicated.
	 */
	private final static int DEFAULT_MODE_MODE_ID = 0;
	private final static int DEFAULT_MODE_ANGLE_VALUE = LidModeConfigurationPayload.ANGLE_MAX_VALUE;
	private final static int DEFAULT_MODE_OTHER_VALUE = 0;
	private final static int DEFAULT_MODE_TIME_HYSTERESIS_VALUE = 250;

	// the column index of the gpio purpose id (to check if the purpose id already exists).
	private final static int GPIO_PURPOSE_ID_COL_INDEX = 1;
	
	// this instance, passed to the child dialogs as their owner:
	private LidModeConfiguration _thisInstance = this;

	// represents the payload to be modified, retrieved from the PDT.
	private LidModeConfigurationPayload _payload = null;

	// represents the sensor to which this payload belongs.
	private Sensor _sensor = null;

	// represents the settings dialog, which opened this dialog (so we can tell it to show the payload we saved).
	private SensorModifier _parent;
	
	/**
	 * Top-level modal shell, created in createContents; its disposal ends the event loop in open.
	 */
	protected Shell shlLidMode;
	private Table configTable;
	private Table actionTable;
	private Display display;
	private Button btnConfigurationLineDelete;
	private Button btnConfigurationEditEntry;
	private Button btnDeleteAction;
	private Button btnAddAction;
	private Button btnEditAction;

	// true if the data of this dialog has been modified.
	private boolean _modified = false;
	private Button btnAddEntry;
	private Table interruptsTable;
	private Button btnAddGpio;
	private Button btnEditGpio;
	private Button btnRemoveGpio;

	/**
	 * Set in open before fillData runs. fillData and saveData use it to map between action values
	 * and names and to learn whether an action needs a GPIO.
	 */
	private InformationStore infoStore = null;

	// the column index of the lcd direction (to check if the book mode was already selected).
	private final static int LCD_DIRECTION_COL_INDEX = 6;

	// lcd direction 3: book mode

	private final static int BOOK_MODE_LCD_DIRECTION = 3;

	/**
	 * Enabled only while the configuration table has at least one row, as kept by
	 * refreshButtonsAfterConfNumChange.
	 */
	private Button btnSaveAndClose;

	/**
	 * Launch the application.
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			// Runs the dialog with no parent, payload or sensor; fillData returns at once without a
			// parent, so the tables start empty.
			LidModeConfiguration window = new LidModeConfiguration(null, null, null);
			window.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Constructs a dialog to modify the given payload information.
	 * @param parent
	 * @param payload The payload to edit.
	 */
	public LidModeConfiguration(SensorModifier parent, LidModeConfigurationPayload payload, Sensor sensor) {
		// Only stores references; no widgets exist until open calls createContents. A null payload
		// means a new configuration that saveData will create and register.
		_payload = payload;
		_sensor = sensor;
		_parent = parent;
	}

	/**
	 * Open the window.
	 */
	public void open() {
		// The display must be set before createContents, which reads the primary monitor bounds
		// from it to center the shell.
		display = Display.getDefault();
		createContents();

		// The store is loaded after the shell exists so the error box has a parent. On failure
		// open returns before fillData and before the event loop, so the window is never shown.
		try {
			infoStore = InformationStore.getInstance();
		} catch (Exception e) {
			MessageBox mb = new MessageBox(shlLidMode, SWT.ICON_ERROR | SWT.ABORT);
			mb.setText("Cannot load file");
			mb.setMessage("Cannot load the sensor definitions file - the file is missing or damaged. Aborting.");
			mb.open();
			return;
		}

		fillData();

		// Dispatches events until the shell is disposed, either by saveData closing it or by a
		// close that the shellClosed listener allows.
		shlLidMode.open();
		shlLidMode.layout();
		while (!shlLidMode.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	@Override
	public void setModified() {
		_modified = true;
	}

	/**
	 * Fill the data in the tables.
	 */
	public void fillData() {
		
		// Without an opening Sensor Modifier (standalone launch) there is nothing to load. A new
		// configuration (no payload) has no modes or actions yet but shows the sensor's GPIO rows,
		// which saveData writes back to the sensor.
		if (_parent == null) return;
		
		// Clearing first lets fillData run again without duplicating rows.
		configTable.removeAll();
		interruptsTable.removeAll();
		actionTable.removeAll();

		// get the table entries
		ArrayList<TableEntry> entries = (_payload != null) ? _payload.getTableEntries() : new ArrayList<TableEntry>();
		ArrayList<ActionEntry> actionEntries = (_payload != null) ? _payload.getActionEntries() : new ArrayList<ActionEntry>();

		// add the entries to the table visually:
		for (LidModeConfigurationPayload.TableEntry entry : entries) {
			// skip the default entries:
			if (entry.modeId == LidModeConfiguration.DEFAULT_MODE_MODE_ID)
				continue;

			// Cells are added as text in column order: mode ID, entry angle, exit angle, t1, t2,
			// th, LCD direction. saveData parses them back in the same order. Each add also
			// refreshes the Add and Save buttons, so Add is off once fifteen rows are loaded.
			addConfigurationLine(new String[]{
					String.valueOf(entry.modeId),
					String.valueOf(entry.entryAngle),
					String.valueOf(entry.exitAngle),
					String.valueOf(entry.t1Delta),
					String.valueOf(entry.t2Delta),
					String.valueOf(entry.th),
					String.valueOf(entry.lcdDirection)
			});
		}

		// load the gpio table:
		for (TableItem item : _parent.getGpioInfo().getAllGpioLines()) {
			// GPIO rows come from the parent dialog's GPIO cache rather than from the payload,
			// copying all four visible columns including the purpose name.
			addGpioLine(new String[] {
					item.getText(0),
					item.getText(1),
					item.getText(2),
					item.getText(3)
			});
		}

		// load actions to the action table:
		for (ActionEntry entry : actionEntries) {

			// Each stored action value is resolved to its ActionInfo so the row can show the
			// action name. saveData reverses this by looking the name up again, so the name column
			// is what carries the action through a round trip.
			LidModeConfigurationPayload.ActionInfo action = infoStore.getPlmActionById(entry.value);
			
			// Actions that need no GPIO show "-" in the purpose column. checkActionValues treats
			// such a row as clashing with any other action for the same mode.
			String gpioId = "-";
			if (action.needGpio) {
				gpioId = String.valueOf(entry.gpioPurposeId);
			}

			addActionLine(new String[] {
					String.valueOf(entry.mode),
					gpioId,
					action.name
			});
		}

		// Loading rows is not a user change, so the flag is reset after the tables are filled.
		_modified = false;
	}


	/**
	 * Extracts the payload information.
	 */
	public void saveData() {
		// A null payload means this dialog is creating a new configuration. newPayload records
		// that so the payload is registered with the sensor and parent only at the end.
		boolean newPayload = false;
		if (_payload == null) {
			 _payload = new LidModeConfigurationPayload();
			 newPayload = true;
		}

		// Both lists are built only from the current table contents, never from the old payload,
		// so rows deleted in the dialog are not carried over.
		ArrayList<TableEntry> tableEntries = new ArrayList<TableEntry>();
		ArrayList<ActionEntry> actionEntries = new ArrayList<ActionEntry>();

		// set the default mode if there are more than 0 rows
		if (configTable.getItemCount() > 0) {
			// The default row is written only when at least one user row exists. Example: rows for
			// modes 1 and 2 are saved as modes 0, 1 and 2. Mode 0 uses ANGLE_MAX_VALUE for both
			// angles, 250 for time hysteresis and 0 everywhere else.
			TableEntry defaultEntry = new TableEntry();
			defaultEntry.modeId = DEFAULT_MODE_MODE_ID;
			defaultEntry.entryAngle = DEFAULT_MODE_ANGLE_VALUE;
			defaultEntry.exitAngle = DEFAULT_MODE_ANGLE_VALUE;
			defaultEntry.t1Delta = DEFAULT_MODE_OTHER_VALUE;
			defaultEntry.t2Delta = DEFAULT_MODE_OTHER_VALUE;
			defaultEntry.th = DEFAULT_MODE_TIME_HYSTERESIS_VALUE;
			defaultEntry.lcdDirection = DEFAULT_MODE_OTHER_VALUE;
			tableEntries.add(defaultEntry);
		}
		
		// add each entry in the configuration table
		for (int i = 0; i < configTable.getItemCount(); i++) {
			// Each cell is parsed with Integer.valueOf. Any non-numeric text throws
			// NumberFormatException and aborts the save before the payload is touched.
			TableItem tableItem = configTable.getItem(i);

			TableEntry tableEntry = new TableEntry();
			tableEntry.modeId = Integer.valueOf(tableItem.getText(0));
			tableEntry.entryAngle = Integer.valueOf(tableItem.getText(1));
			tableEntry.exitAngle = Integer.valueOf(tableItem.getText(2));
			tableEntry.t1Delta = Integer.valueOf(tableItem.getText(3));
			tableEntry.t2Delta = Integer.valueOf(tableItem.getText(4));
			tableEntry.th = Integer.valueOf(tableItem.getText(5));
			tableEntry.lcdDirection = Integer.valueOf(tableItem.getText(6));

			tableEntries.add(tableEntry);
		}

		for (int i = 0; i < actionTable.getItemCount(); i++) {
			TableItem actionItem = actionTable.getItem(i);

			// The action is found by its displayed name in column 2. Its needGpio flag decides
			// whether column 1 is parsed, since that column holds "-" otherwise.
			ActionInfo action = infoStore.getPlmActionByName(actionItem.getText(2));

			ActionEntry actionEntry = new ActionEntry();
			actionEntry.value = action.value;
			actionEntry.mode = Integer.valueOf(actionItem.getText(0));

			if (action.needGpio) {
				actionEntry.gpioPurposeId = Integer.valueOf(actionItem.getText(1));
			}
			
			actionEntries.add(actionEntry);
		}

		// set the payload:
		_payload.setTableEntries(tableEntries);
		_payload.setActionEntries(actionEntries);

		// update the gpio information cache of the settings dialog
		_parent.getGpioInfo().clear();
		// The parent's GPIO cache, cleared just above, is refilled from this dialog's GPIO table
		// with purpose ID, pin number and GPIO mode. The purpose name in column 0 is not passed.
		for (int i = 0; i < interruptsTable.getItemCount(); i++) {
			// 0: purpose, 1: purpose id, 2: pin number, 3: gpio mode
			TableItem gpioItem = interruptsTable.getItem(i);

			_parent.getGpioInfo().addGpioToTable(
					gpioItem.getText(1),	// purpose id
					gpioItem.getText(2),	// pin number
					gpioItem.getText(3)		// gpio mode
			);
		}

		// Only a newly created payload is attached to the sensor (when one was given) and
		// announced to the parent; an existing payload was edited in place.
		if (newPayload) {
			if (_sensor != null) {
				_sensor.addPayload(_payload);
			}
			_parent.addNewConfiguration(_payload);
		}

		// Clearing the flag before close keeps the shellClosed listener from warning about changes
		// that were just saved. The parent is marked modified because its payload and GPIO cache
		// changed.
		_modified = false;
		_parent.setModified();
		shlLidMode.close();
	}

	/**
	 * adds a GPIO to the table.
	 */
	public void addGPIO() {
		// The GPIO selection is cleared before the add dialog opens, so getGpioSelectionIndices
		// reports no row while adding.
		InteruptsModifier dialog = new InteruptsModifier(this, _sensor);
		interruptsTable.deselectAll();
		dialog.open();
	}

	/**
	 * modifies the selected GPIO row.
	 */
	public void editGPIO() {

		// one or more entries may be selected:
		TableItem[] selectedEntries = interruptsTable.getSelection();
		// Editing is refused if the purpose ID (column 1) of any selected GPIO row appears in the
		// action table's GPIO purpose ID column, which is also column 1. This keeps an action from
		// pointing at a changed purpose.
		for (int i = 0; i < selectedEntries.length; i++) {
			for (int j = 0; j < actionTable.getItemCount(); j++) {
				TableItem currentActionRow = actionTable.getItem(j);
				if (currentActionRow.getText(GPIO_PURPOSE_ID_COL_INDEX).equals(selectedEntries[i].getText(GPIO_PURPOSE_ID_COL_INDEX))) {
					MessageBox mb = new MessageBox(shlLidMode, SWT.ICON_ERROR | SWT.ABORT);
					mb.setText("Cannot Edit The GPIO Row");
					mb.setMessage("The 'Action Table' contains an entry with the 'purpose' value of the " +
							"modified entry. Please remove the entry from the action table first.");
					mb.open();
					return;
				}
			}
		}

		// When several rows are selected, only the first selected index is passed to the edit
		// dialog.
		int index = interruptsTable.getSelectionIndex();

		// ignore. there must be an item selected when this action is called.
		if (index == -1) { return; }

		InteruptsModifier dialog = new InteruptsModifier(this, _sensor, index);
		dialog.open();
	}

	/**
	 * removes an item from the GPIO table.
	 */
	public void removeGPIO() {

		// Removes every selected row at once. The Delete button checks action references before
		// calling this; removeGPIO itself does not. Edit and Delete are disabled because the
		// selection is gone, and Add may come back now that the count dropped.
		interruptsTable.remove(interruptsTable.getSelectionIndices());
		btnRemoveGpio.setEnabled(false);
		btnEditGpio.setEnabled(false);
		refreshAddGpioEnablement();
	}

	/**
	 * checks the table size and enables/disables the add and save & close buttons.
	 * call it every time the configuration table size changes.
	 */
	public void refreshButtonsAfterConfNumChange() {
		// allow save & close only if there's at least one entry in the table:
		if (configTable.getItemCount() < 1) {
			btnSaveAndClose.setEnabled(false);
		} else {
			btnSaveAndClose.setEnabled(true);
		}

		// refresh the add entry button:

		if (configTable.getItemCount() >= LidModeConfigurationPayload.MAX_ROWS_IN_CONF_TABLE) {
			// Fifteen rows is the limit here, as for the GPIO and action tables. The test is >=,
			// so Add turns off as soon as the fifteenth row exists.
			btnAddEntry.setEnabled(false);
		} else {
			btnAddEntry.setEnabled(true);
		}
	}

	/**
	 * Disables GPIO Add once the table holds fifteen rows. It is called after every GPIO row added
	 * through addGpioLine and after every removal.
	 */
	public void refreshAddGpioEnablement() {
		if (interruptsTable.getItemCount() >= LidModeConfigurationPayload.MAX_ROWS_IN_GPIO_TABLE) {
			btnAddGpio.setEnabled(false);
		} else {
			btnAddGpio.setEnabled(true);
		}
	}

	/**
	 * Keeps the action buttons in step with the table: Add is off at fifteen rows, and Edit and
	 * Delete are on whenever at least one row is selected. Unlike the table's own selection
	 * listener, this also enables Edit for a multi-row selection.
	 */
	public void refreshActionButtonsEnablement() {

		// refresh the add button:
		if (actionTable.getItemCount() >= LidModeConfigurationPayload.MAX_ROWS_IN_ACTION_TABLE) {
			btnAddAction.setEnabled(false);
		} else {
			btnAddAction.setEnabled(true);
		}

		// refresh the delete and edit buttons (if nothing is selected they should be disabled):
		if (actionTable.getSelectionCount() == 0) {
			btnEditAction.setEnabled(false);
			btnDeleteAction.setEnabled(false);
		} else {
			btnEditAction.setEnabled(true);
			btnDeleteAction.setEnabled(true);
		}
	}

	/**
	 * throws an exception if the given line of values is invalid.
	 * 
	 * @param newValues The new values.
	 * @throws Exception If the current values are invalid.
	 */
	public void checkNewConfiguration(String[] newValues) throws Exception {

		// The selected row is skipped so an edited row is not compared with itself. The Add button
		// clears the selection first, so a new row is compared with every row.
		for (int i = 0; i < configTable.getItemCount(); i++) {
			if (configTable.getSelectionIndex() == i) {
				continue;
			}

			// Example: with rows for modes 1 and 2 and nothing selected, new values starting with
			// "2" throw. While row 2 itself is selected for editing, "2" is accepted.
			if (configTable.getItem(i).getText(0).equals(newValues[0])) {
				throw new Exception("The configuration table cannot contain two entries with the same mode ID.");
			}
			
			// Only one row may use LCD direction 3. Example: if another row has direction 3 and
			// newValues[6] is "3", this throws. If newValues[6] is "1", the outer test still
			// matches but the inner one does not.
			if (configTable.getItem(i).getText(LCD_DIRECTION_COL_INDEX).equals(String.valueOf(BOOK_MODE_LCD_DIRECTION))) {
				if (configTable.getItem(i).getText(LCD_DIRECTION_COL_INDEX).equals(newValues[LCD_DIRECTION_COL_INDEX])) {
					throw new Exception("The configuration table cannot contain two entries with LCD direction 3 (book mode).");
				}
			}
		}

	}

	/**
	 * add the line of values to the config table.
	 * @param values The new values. (must have 7 elements)
	 */
	public void addConfigurationLine(String[] values) {
		// Values are stored exactly as given; checks such as checkNewConfiguration are separate
		// and are not called here.
		new TableItem(configTable, SWT.NONE).setText(values);
		refreshButtonsAfterConfNumChange();
	}

	/**
	 * Expects four strings in column order: purpose name, purpose ID, pin number and GPIO mode.
	 */
	public void addGpioLine(String[] values) {
		new TableItem(interruptsTable, SWT.NONE).setText(values);
		refreshAddGpioEnablement();
	}

	/**
	 * Expects three strings: mode ID, GPIO purpose ID or "-", and action name. The name must match
	 * a known action for saveData to resolve it.
	 */
	public void addActionLine(String[] values) {
		new TableItem(actionTable, SWT.NONE).setText(values);
		refreshActionButtonsEnablement();
	}

	/**
	 * checks whether combination of the pair mode id + purpose id (if needed) already exists, or if the mode id or purpose id don't exist.
	 */
	public void checkActionValues(int modeId) throws Exception {
		// Used for actions without a GPIO. -1 skips the GPIO table lookup, and because it is below
		// 0, any other action row for the same mode counts as a duplicate.
		checkActionValues(modeId, -1);
	}

	/**
	 * Throws when the mode/purpose pair clashes with another action row, when the mode ID is
	 * missing from the configuration table, or when a purpose ID of 0 or more is missing from the
	 * GPIO table. The checks run in that order, so the first failure's message is the one
	 * reported.
	 */
	public void checkActionValues(int modeId, int purposeId) throws Exception {

		TableItem[] tableItems = actionTable.getItems();

		// check if a row with this mode-id (and purpose id, if necessary) already exists:

		// iterate through the rows of the table:
		for (int i = 0; i < tableItems.length; i++) {

			// The selected row is the one being edited, so it is excluded. The Add button
			// deselects everything first.
			if (i == actionTable.getSelectionIndex()) {
				continue;
			}

			// Rows for other modes never clash. Example: with a row for mode 2 and purpose 5,
			// adding mode 2 with purpose 6 passes, while adding mode 2 with purpose 5 or with no
			// GPIO (-1) throws. A row showing "-" for mode 2 blocks any further action for mode 2.
			if (!tableItems[i].getText(0).equals(String.valueOf(modeId))) { continue; }
			
			// the row has no purpose id, no purpose id is sent, or it's the same purpose id:
			if (tableItems[i].getText(1).trim().equals("-") || 
					purposeId < 0 || 
					tableItems[i].getText(1).equals(String.valueOf(purposeId))) {
				throw new Exception("An action with this combination of 'Mode ID' and 'GPIO Purpose ID' already exists.");
			}
		}

		// check if the mode id exists:
		boolean modeNotFound = true;
		// Mode IDs are compared as text, so column 0 must hold the plain decimal form that
		// String.valueOf produces.
		TableItem[] configTableItems = configTable.getItems();
		for (int i = 0; i < configTableItems.length; i++) {
			if (configTableItems[i].getText(0).equals(String.valueOf(modeId))) {
				modeNotFound = false;
				break;
			}
		}
		if (modeNotFound) {
			throw new Exception("The Mode ID does not exist in the configuration table");
		}

		// Negative IDs mean no GPIO and skip this lookup; 0 and above must appear in the GPIO
		// table's purpose ID column.
		if (purposeId >= 0) {
			// check if the purpose id exists:
			boolean purposeNotFound = true;
			TableItem[] gpioItems = interruptsTable.getItems();
			for (int i = 0; i < gpioItems.length; i++) {
				if (gpioItems[i].getText(1).equals(String.valueOf(purposeId))) {
					purposeNotFound = false;
					break;
				}
			}
	
			if (purposeNotFound) {
				throw new Exception("The purpose ID does not exist in the GPIO table");
			}
		}
	}

	/**
	 * Refuses to edit while any selected mode ID is used by an action row, since changing it would
	 * leave that action without its mode. Otherwise it opens the mode dialog only when exactly one
	 * row is selected and does nothing for zero or several.
	 */
	public void editConfigurationTableItem() {

		// one or more entries may be selected:
		TableItem[] selectedEntries = configTable.getSelection();
		for (int i = 0; i < selectedEntries.length; i++) {
			for (int j = 0; j < actionTable.getItemCount(); j++) {
				TableItem currentActionRow = actionTable.getItem(j);
				if (currentActionRow.getText(0).equals(selectedEntries[i].getText(0))) {
					MessageBox mb = new MessageBox(shlLidMode, SWT.ICON_ERROR | SWT.ABORT);
					mb.setText("Cannot Edit The Configuration Row");
					mb.setMessage("The 'Action Table' contains an entry with the 'mode ID' of the " +
							"modified entry. Please remove the entry from the action table first.");
					mb.open();
					return;
				}
			}
		}

		if (selectedEntries.length != 1) {
			return;
		}

		LidModeConfigurationModifier editDialog =
				new LidModeConfigurationModifier(_thisInstance, selectedEntries[0]);

		editDialog.open();
	}

	/**
	 * Opens the GPIO dialog for a single selected row by its index. Unlike editGPIO, it does not
	 * check the action table for references.
	 */
	public void editGpioTableItem() {

		TableItem[] selectedEntries = interruptsTable.getSelection();
		if (selectedEntries.length != 1) {
			return;
		}

		InteruptsModifier editDialog = new InteruptsModifier(_thisInstance, _sensor, interruptsTable.indexOf(selectedEntries[0]));
		editDialog.open();
	}

	/**
	 * Opens the action dialog on the single selected row; nothing happens with zero or several
	 * rows selected.
	 */
	public void editActionTableItem() {

		TableItem[] selectedEntries = actionTable.getSelection();
		if (selectedEntries.length != 1) {
			return;
		}

		LidModeActionModifier editDialog = new LidModeActionModifier(_thisInstance, selectedEntries[0]);

		editDialog.open();
	}

	/**
	 * Selects the item of the given combo box by its value, using GuiUtils.
	 * @param combo
	 */
	public static boolean chooseComboItemByValue(Combo combo) {
		// Delegates to GuiUtils and returns its result unchanged.
		return GuiUtils.chooseComboItemByValue(combo);
	}

	@Override
	public int[] getGpioSelectionIndices() {
		// Reports the current GPIO selection to the InterruptsModifierOpener caller; it is empty
		// right after addGPIO clears it.
		return interruptsTable.getSelectionIndices();
	}

	@Override
	public int getGpioCount() {
		return interruptsTable.getItemCount();
	}

	@Override
	public HashMap<String, String> getLineValues(int gpioLineIndex) {
		// Keys map to GPIO columns: purpose 0, purposeID 1, pinNumber 2, modeGpio 3.
		// updateGpioLine reads the same keys back.
		HashMap<String, String> hashMap = new HashMap<String, String>();

		TableItem item = interruptsTable.getItem(gpioLineIndex);

		hashMap.put("purpose", item.getText(0));
		hashMap.put("purposeID", item.getText(1));
		hashMap.put("pinNumber", item.getText(2));
		hashMap.put("modeGpio", item.getText(3));

		return hashMap;
	}

	@Override
	public void addGpioToTable(String purposeID, String pinNumber,
			String modeGpio) {
		// The purpose name is derived from the sensor by parsing purposeID, so a non-numeric ID
		// throws NumberFormatException before any row is added. Going through addGpioLine keeps
		// the fifteen-row Add limit in effect.
		this.addGpioLine(new String[] {
				InteruptsModifier.getPurposeById(_sensor, Integer.valueOf(purposeID)),
				String.valueOf(purposeID),
				String.valueOf(pinNumber),
				String.valueOf(modeGpio)
		});
	}

	@Override
	public void updateGpioLine(int gpioLineIndex,
			HashMap<String, String> hashMap) {

		// Overwrites all four cells of an existing row and derives column 0 from purposeID, as
		// addGpioToTable does. getItem throws IllegalArgumentException for an index outside the
		// table.
		TableItem item = interruptsTable.getItem(gpioLineIndex);

		item.setText(0, InteruptsModifier.getPurposeById(_sensor, Integer.valueOf(hashMap.get("purposeID"))));
		item.setText(1, hashMap.get("purposeID"));
		item.setText(2, hashMap.get("pinNumber"));
		item.setText(3, hashMap.get("modeGpio"));
	}

	@Override
	public Shell getShell() {
		// Returns the dialog shell, which is null until open has run createContents.
		return shlLidMode;
	}

	/**
	 * Create contents of the window.
	 */
	protected void createContents() {
		// APPLICATION_MODAL blocks input to the application's other windows while this one is
		// open.
		shlLidMode = new Shell(SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE | SWT.MIN);
		shlLidMode.addShellListener(new ShellAdapter() {
			@Override
			public void shellClosed(ShellEvent e) {
				// Only unsaved changes prompt. Save and Close clears _modified first, and Cancel
				// reaches this same check because it just calls close.
				if (_modified) {
					MessageBox dialog = 
							new MessageBox(shlLidMode, SWT.ICON_WARNING | SWT.OK | SWT.CANCEL);
					dialog.setText("Closing The Configuration Window");

					// Set the text
					dialog.setMessage("Some changes will be lost. Are you sure that you want to continue?");

					// Open the message box; anything but OK cancels closure of the window
					if (dialog.open() != SWT.OK) {
						e.doit = false;
						return;
					}
				}
			}
		});
		shlLidMode.setImage(SWTResourceManager.getImage(LidModeConfiguration.class, "/resources/Intel.ico"));
		shlLidMode.setSize(766, 578);
		shlLidMode.setText("Platform Lid Mode Configuration");
		// Centers the shell on the primary monitor. Example: a 1920x1080 monitor at 0,0 and the
		// 766x578 shell give x = (1920 - 766) / 2 = 577 and y = (1080 - 578) / 2 = 251.
		Rectangle monitor_bounds = display.getPrimaryMonitor().getBounds();
		Rectangle dialog_bounds = shlLidMode.getBounds();
		int x = monitor_bounds.x + (monitor_bounds.width - dialog_bounds.width) / 2;
		int y = monitor_bounds.y + (monitor_bounds.height - dialog_bounds.height) / 2;
		shlLidMode.setLocation(x, y);
		
		Group grpLidModeConfiguration = new Group(shlLidMode, SWT.NONE);
		grpLidModeConfiguration.setText("Lid Mode Configuration Table");
		grpLidModeConfiguration.setBounds(10, 10, 730, 263);
		
		// MULTI allows several rows to be selected; the Delete handler accepts that, while the
		// Edit paths act only on one row.
		TableViewer configTableViewer = new TableViewer(grpLidModeConfiguration, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		configTable = configTableViewer.getTable();
		configTable.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Edit needs exactly one selected row, and Delete needs one or more.
				int selectionCount = configTable.getSelectionCount();
				if (selectionCount == 1) {
					btnConfigurationEditEntry.setEnabled(true);
					btnConfigurationLineDelete.setEnabled(true);
				} else {
					btnConfigurationEditEntry.setEnabled(false);
					if (selectionCount > 1) {
						btnConfigurationLineDelete.setEnabled(true);
					} else {
						btnConfigurationLineDelete.setEnabled(false);
					}

				}
			}
		});
		configTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				editConfigurationTableItem();
			}
		});
		configTable.setBounds(11, 22, 710, 171);
		configTable.setHeaderVisible(true);
		configTable.setLinesVisible(true);
		
		// keeps every column at least 50 pixels wide
		ControlAdapter defaultColumnAdapter = new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				// Shared by the columns of all three tables; any resize below 50 pixels, whether
				// by the user or by code, snaps back to 50.
				if (((TableColumn)e.getSource()).getWidth() < 50) {
					((TableColumn)e.getSource()).setWidth(50);
				}
			}
		};
		
		TableViewerColumn configTableModeIdCol = new TableViewerColumn(configTableViewer, SWT.NONE);
		TableColumn modeIdCol = configTableModeIdCol.getColumn();
		modeIdCol.setWidth(70);
		modeIdCol.addControlListener(defaultColumnAdapter);
		modeIdCol.setText("Mode ID");
		
		TableViewerColumn configTableEntryAngleCol = new TableViewerColumn(configTableViewer, SWT.NONE);
		TableColumn entryAngleCol = configTableEntryAngleCol.getColumn();
		entryAngleCol.setWidth(80);
		entryAngleCol.addControlListener(defaultColumnAdapter);
		entryAngleCol.setText("Entry Angle");
		
		TableViewerColumn configTableExitAngleCol = new TableViewerColumn(configTableViewer, SWT.NONE);
		TableColumn exitAngleCol = configTableExitAngleCol.getColumn();
		exitAngleCol.setWidth(80);
		exitAngleCol.addControlListener(defaultColumnAdapter);
		exitAngleCol.setText("Exit Angle");
		
		TableViewerColumn configTableT1Col = new TableViewerColumn(configTableViewer, SWT.NONE);
		TableColumn entryAngleToleranceCol = configTableT1Col.getColumn();
		entryAngleToleranceCol.setWidth(130);
		entryAngleToleranceCol.addControlListener(defaultColumnAdapter);
		entryAngleToleranceCol.setText("Entry Angle Tolerance");
		
		TableViewerColumn configTableT2Col = new TableViewerColumn(configTableViewer, SWT.NONE);
		TableColumn exitAngleToleranceCol = configTableT2Col.getColumn();
		exitAngleToleranceCol.setWidth(120);
		exitAngleToleranceCol.addControlListener(defaultColumnAdapter);
		exitAngleToleranceCol.setText("Exit Angle Tolerance");
		
		TableViewerColumn configTableThCol = new TableViewerColumn(configTableViewer, SWT.NONE);
		TableColumn timeHysteresisCol = configTableThCol.getColumn();
		timeHysteresisCol.setWidth(100);
		timeHysteresisCol.addControlListener(defaultColumnAdapter);
		timeHysteresisCol.setText("Time Hysteresis");
		
		TableViewerColumn configTableLcdDirCol = new TableViewerColumn(configTableViewer, SWT.NONE);
		TableColumn lcdDirectionCol = configTableLcdDirCol.getColumn();
		lcdDirectionCol.setWidth(97);
		lcdDirectionCol.addControlListener(defaultColumnAdapter);
		lcdDirectionCol.setText("LCD Direction");

		// add
		btnAddEntry = new Button(grpLidModeConfiguration, SWT.NONE);
		btnAddEntry.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Clearing the selection makes checkNewConfiguration compare the new row with
				// every existing row.
				configTable.setSelection(new int[] {});
				LidModeConfigurationModifier addDialog = new LidModeConfigurationModifier(_thisInstance, null);
				addDialog.open();
			}
		});
		btnAddEntry.setBounds(485, 199, 75, 25);
		btnAddEntry.setText("Add");

		// edit
		btnConfigurationEditEntry = new Button(grpLidModeConfiguration, SWT.NONE);		
		btnConfigurationEditEntry.setEnabled(false);
		btnConfigurationEditEntry.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				editConfigurationTableItem();
			}
		});
		btnConfigurationEditEntry.setBounds(565, 199, 75, 25);
		btnConfigurationEditEntry.setText("Edit");

		// delete
		btnConfigurationLineDelete = new Button(grpLidModeConfiguration, SWT.NONE);
		btnConfigurationLineDelete.setEnabled(false);
		btnConfigurationLineDelete.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Deletion is all or nothing. If any selected mode ID is referenced by an action
				// row, the error is shown and no row is removed.
				int[] selections = configTable.getSelectionIndices();

				// one or more entries may be selected:
				TableItem[] deletedEntries = configTable.getSelection();
				for (int i = 0; i < deletedEntries.length; i++) {
					for (int j = 0; j < actionTable.getItemCount(); j++) {
						TableItem currentActionRow = actionTable.getItem(j);
						if (currentActionRow.getText(0).equals(deletedEntries[i].getText(0))) {
							MessageBox mb = new MessageBox(shlLidMode, SWT.ICON_ERROR | SWT.ABORT);
							mb.setText("Cannot Delete The Configuration Row");
							mb.setMessage("The 'Action Table' contains an entry with the 'mode ID' of " +
									"one of the deleted entries. Please remove the entry from the action table first.");
							mb.open();
							return;
						}
					}
				}

				if (selections.length > 0) {
					configTable.remove(selections);
				}

				// The selection is gone after removal, so Edit and Delete are disabled. The row
				// count change may re-enable Add or disable Save and Close.
				btnConfigurationEditEntry.setEnabled(false);
				btnConfigurationLineDelete.setEnabled(false);

				refreshButtonsAfterConfNumChange();
				setModified();
			}
		});
		btnConfigurationLineDelete.setBounds(646, 199, 75, 25);
		btnConfigurationLineDelete.setText("Delete");
		
		Label lblNoteDefaultMode = new Label(grpLidModeConfiguration, SWT.NONE);
		lblNoteDefaultMode.setBounds(10, 238, 531, 15);
		lblNoteDefaultMode.setText("* A default mode with mode ID 0 is automatically added to the table for undetected states.");
		
		Group grpActionTable = new Group(shlLidMode, SWT.NONE);
		grpActionTable.setText("Action Table");
		grpActionTable.setBounds(382, 279, 358, 214);
		
		TableViewer actionTableViewer = new TableViewer(grpActionTable, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		actionTable = actionTableViewer.getTable();
		actionTable.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int selectionCount = actionTable.getSelectionCount();
				if (selectionCount == 1) {
					btnEditAction.setEnabled(true);
					btnDeleteAction.setEnabled(true);
				} else {
					btnEditAction.setEnabled(false);
					if (selectionCount > 1) {
						btnDeleteAction.setEnabled(true);
					} else {
						btnDeleteAction.setEnabled(false);
					}
				}
			}
		});
		actionTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				editActionTableItem();
			}
		});
		actionTable.setBounds(10, 24, 333, 149);
		actionTable.setLinesVisible(true);
		actionTable.setHeaderVisible(true);
		
		// Action columns are 0 mode ID, 1 GPIO purpose ID or "-", and 2 action name. saveData,
		// checkActionValues and the reference checks read these indices.
		TableColumn tblclmnModeId = new TableColumn(actionTable, SWT.NONE);
		tblclmnModeId.setWidth(100);
		tblclmnModeId.addControlListener(defaultColumnAdapter);
		tblclmnModeId.setText("Mode ID");
		
		TableColumn tblclmnGpioPurposeId = new TableColumn(actionTable, SWT.NONE);
		tblclmnGpioPurposeId.setWidth(100);
		tblclmnGpioPurposeId.addControlListener(defaultColumnAdapter);
		tblclmnGpioPurposeId.setText("GPIO Purpose ID");
		
		TableViewerColumn actionTableViewerColumnAction = new TableViewerColumn(actionTableViewer, SWT.NONE);
		TableColumn tblclmnAction = actionTableViewerColumnAction.getColumn();
		tblclmnAction.setWidth(100);
		tblclmnAction.addControlListener(defaultColumnAdapter);
		tblclmnAction.setText("Action");

		btnAddAction = new Button(grpActionTable, SWT.NONE);
		btnAddAction.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Deselecting makes checkActionValues compare the new action with every row.
				actionTable.deselectAll();
				LidModeActionModifier addDialog = new LidModeActionModifier(_thisInstance, null);
				addDialog.open();
			}
		});
		btnAddAction.setText("Add");
		btnAddAction.setBounds(106, 179, 75, 25);
		
		btnEditAction = new Button(grpActionTable, SWT.NONE);
		btnEditAction.setEnabled(false);
		btnEditAction.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				editActionTableItem();
			}
		});
		btnEditAction.setText("Edit");
		btnEditAction.setBounds(187, 179, 75, 25);
		
		btnDeleteAction = new Button(grpActionTable, SWT.NONE);
		btnDeleteAction.setEnabled(false);
		btnDeleteAction.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// No other table refers to action rows, so they are removed without a reference
				// check.
				int[] selections = actionTable.getSelectionIndices();
				if (selections.length > 0) {
					actionTable.remove(selections);
				}

				refreshActionButtonsEnablement();
				setModified();
			}
		});
		btnDeleteAction.setText("Delete");
		btnDeleteAction.setBounds(268, 179, 75, 25);
		
		btnSaveAndClose = new Button(shlLidMode, SWT.NONE);
		btnSaveAndClose.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				saveData();
			}
		});
		btnSaveAndClose.setText("Save and Close");
		btnSaveAndClose.setBounds(547, 513, 112, 25);
		
		Button btnCancel = new Button(shlLidMode, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Closing runs the shellClosed listener, which asks for confirmation when there
				// are unsaved changes.
				shlLidMode.close();
			}
		});
		btnCancel.setBounds(665, 513, 75, 25);
		btnCancel.setText("Cancel");
		
		Group grpGpio = new Group(shlLidMode, SWT.NONE);
		grpGpio.setBounds(10, 279, 366, 214);
		grpGpio.setText("GPIO");
		
		TableViewer interruptsTableViewer = new TableViewer(grpGpio, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		interruptsTable = interruptsTableViewer.getTable();
		interruptsTable.setLinesVisible(true);
		interruptsTable.setHeaderVisible(true);
		interruptsTable.setBounds(10, 20, 346, 153);
		interruptsTable.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Remove is enabled for any selection and Edit only for exactly one. An empty
				// selection leaves both buttons as they were.
				if (interruptsTable.getSelectionCount() > 0) {
					btnRemoveGpio.setEnabled(true);

					if (interruptsTable.getSelectionCount() == 1) {
						btnEditGpio.setEnabled(true);
					} else {
						btnEditGpio.setEnabled(false);
					}
				}
			}
		});
		interruptsTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// Double-click goes through editGPIO, so the action-reference check applies here
				// too.
				editGPIO();
			}
		});
		
		// GPIO columns are 0 purpose name, 1 purpose ID, 2 pin number and 3 GPIO mode.
		// GPIO_PURPOSE_ID_COL_INDEX, getLineValues and saveData rely on this order.
		TableColumn tblclmnPurpose = new TableColumn(interruptsTable, SWT.NONE);
		tblclmnPurpose.addControlListener(defaultColumnAdapter);
		tblclmnPurpose.setWidth(109);
		tblclmnPurpose.setText("Purpose");
		
		TableColumn tblclmnPurposeId = new TableColumn(interruptsTable, SWT.NONE);
		tblclmnPurposeId.setWidth(69);
		tblclmnPurposeId.addControlListener(defaultColumnAdapter);
		tblclmnPurposeId.setText("Purpose ID");
		
		TableColumn tblclmnIssGpio = new TableColumn(interruptsTable, SWT.NONE);
		tblclmnIssGpio.setWidth(74);
		tblclmnIssGpio.addControlListener(defaultColumnAdapter);
		tblclmnIssGpio.setText("ISS GPIO ID");
		
		TableColumn tblclmnMode = new TableColumn(interruptsTable, SWT.NONE);
		tblclmnMode.setWidth(63);
		tblclmnMode.addControlListener(defaultColumnAdapter);
		tblclmnMode.setText("Mode");
		
		btnAddGpio = new Button(grpGpio, SWT.NONE);
		btnAddGpio.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addGPIO();
			}
		});
		btnAddGpio.setText("Add");
		btnAddGpio.setBounds(119, 179, 75, 25);
		
		btnRemoveGpio = new Button(grpGpio, SWT.NONE);
		btnRemoveGpio.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				// one or more entries may be selected:
				TableItem[] deletedEntries = interruptsTable.getSelection();
				// All or nothing, like the mode Delete: any selected purpose ID used by an action
				// row blocks removal of every selected row.
				for (int i = 0; i < deletedEntries.length; i++) {
					for (int j = 0; j < actionTable.getItemCount(); j++) {
						TableItem currentActionRow = actionTable.getItem(j);
						if (currentActionRow.getText(GPIO_PURPOSE_ID_COL_INDEX).equals(deletedEntries[i].getText(GPIO_PURPOSE_ID_COL_INDEX))) {
							MessageBox mb = new MessageBox(shlLidMode, SWT.ICON_ERROR | SWT.ABORT);
							mb.setText("Cannot Delete The GPIO Row");
							mb.setMessage("The 'Action Table' contains an entry with the 'purpose' of " +
									"one of the deleted entries. Please remove the entry from the action table first.");
							mb.open();
							return;
						}
					}
				}

				removeGPIO();
			}
		});
		btnRemoveGpio.setText("Delete");
		btnRemoveGpio.setEnabled(false);
		btnRemoveGpio.setBounds(281, 179, 75, 25);
		
		btnEditGpio = new Button(grpGpio, SWT.NONE);
		btnEditGpio.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				editGPIO();
			}
		});
		btnEditGpio.setText("Edit");
		btnEditGpio.setEnabled(false);
		btnEditGpio.setBounds(200, 179, 75, 25);
	}
}
