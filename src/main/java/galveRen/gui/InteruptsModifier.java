/*
 * Dialog that adds or edits one GPIO row of an InterruptsModifierOpener, such as GpioInfo. open
 * builds the shell, disables the parent shell, loads the info store, fills the Purpose and Mode
 * combos, pre-fills the fields when a line index was given, and then runs an event loop until the
 * shell is disposed. save checks the pin, purpose and mode, rejects a row identical to another
 * row, then adds or updates the row through the opener, marks it modified and closes. Static
 * helpers convert between purpose ids and names, using the sensor's possible GPIOs first and the
 * info store otherwise.
 */
package galveRen.gui;

import DataManager.Interrupt;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.jface.databinding.swt.SWTObservables;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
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
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

import galveRen.GpioPayload;
import galveRen.InformationStore;
import galveRen.Sensor;
import galveRen.gui.configuration.LidModeConfiguration;

public class InteruptsModifier {
	
	// Members
	private Display display;
	/**
	 * The opener supplies the parent shell and the row data, and receives the result of save.
	 */
	private InterruptsModifierOpener _parent;
	private InformationStore infoStore = null;
	
	// SWT members
	protected Object result;
	protected Shell shlInteruptsModifier;
	private Text textGpioID;
	private Label lblPurpose;
	private Label lblGpioId;
	private Label lblMode;
	private Button btnSave;
	/**
	 * -1 means a new row is being added; any other value is the index of the row being edited.
	 */
	private int _selectedLine = -1;
	private Combo purposeCombo;
	private Combo modeCombo;
	private Sensor _sensor;
	
	/**
	 * Launch the application.
	 * @param args
	 */
	public static void main(final String[] args) {
		// Runs the dialog inside the default data-binding realm on the default display.
		Realm.runWithDefault(SWTObservables.getRealm(Display.getDefault()), new Runnable() {
			public void run() {
				try {
					InteruptsModifier window = new InteruptsModifier(null, null);
					window.open();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Create the dialog.
	 * @wbp.parser.constructor
	 */
	public InteruptsModifier(InterruptsModifierOpener parent, Sensor sensor) {
		_parent = parent;
		_sensor = sensor;
	}
	
	public InteruptsModifier(InterruptsModifierOpener parent, Sensor sensor, int selectedLine) {
		_parent = parent;
		_sensor = sensor;
		_selectedLine = selectedLine;
	}
	
	/**
	 * Fills the combo boxes with "possible values"
	 */
	private void initScreen() {
		// Purpose names come from the sensor's possible GPIOs when it has them, otherwise from
		// every purpose name in the info store. Mode names always come from the info store.
		ArrayList<String> purposes = new ArrayList<String>();
		
		if (_sensor != null && _sensor.getPossibleGpio() != null) {			// get all the possible Purpose values for the current sensor
			for (Interrupt interrupt : _sensor.getPossibleGpio())
				purposes.add(interrupt.getName());
		} else {
			purposes.addAll(infoStore.getAllGpioPurposeNames());
		}
		
		// update the "Purpose" combo
		for (String purpose : purposes) 
			purposeCombo.add(purpose);
		
		// update the "Mode" combo
		for (String gpioMode : infoStore.getAllGpioModesNames()) 
			modeCombo.add(gpioMode);
	}
	
	private void fillGpioData() {
		
		if (_selectedLine == -1)		// add new entry
			return;
		
		// Reads the row being edited from the opener, using the keys written by its getLineValues.
		HashMap<String, String> values = _parent.getLineValues(_selectedLine);
		
		// choose the correct Purpose:
		int purposeId = Integer.valueOf(values.get("purposeID"));
		// The name is set as text and then matched to a combo item. An id with no known name shows
		// as its number, e.g. "7".
		purposeCombo.setText(getPurposeById(_sensor, purposeId));
		GuiUtils.chooseComboItemByValue(purposeCombo);
		
		// fill GPIO ID
		textGpioID.append(values.get("pinNumber"));
		
		// Handle GPIO mode
		int modeGpioId = -1;
		try {
			modeGpioId = Integer.valueOf(values.get("modeGpio"));
			// A numeric cell is shown as the number; a mode name falls into the catch and is shown
			// as the name itself.
			modeCombo.setText(String.valueOf(modeGpioId));
		} catch (NumberFormatException e) {		// parsing a string returned from the info store
			modeCombo.setText(values.get("modeGpio"));
		}
		GuiUtils.chooseComboItemByValue(modeCombo);
	}
	
	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		// The display must be set before createContents, which centres the shell on its primary
		// monitor.
		display = Display.getDefault();
		createContents();
		
		try {
			infoStore = InformationStore.getInstance();
		} catch (Exception e) {
			MessageBox mb = new MessageBox(shlInteruptsModifier, SWT.ICON_ERROR | SWT.ABORT);
			mb.setText("Cannot load file");
			mb.setMessage("Cannot load the sensor definitions file - the file is missing or damaged. Aborting.");
			mb.open();
			// Closing re-enables the parent shell that createContents disabled.
			shlInteruptsModifier.close();
			return null;
		}
		
		// initScreen needs infoStore, and fillGpioData needs the combos already filled so that its
		// values can be matched to items.
		shlInteruptsModifier.open();
		shlInteruptsModifier.layout();
		display = Display.getDefault();
		initScreen();
		fillGpioData();
		// Blocks until the shell is disposed, by Save and Close, Cancel or the close box.
		while (!shlInteruptsModifier.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}
	
	/**
	 * Stops at the first failed check with an error box and leaves the dialog open; only a fully
	 * valid entry reaches the opener.
	 */
	public void save() {
		
		int purpose = -1;
		int gpio =-1;
		int mode = -1;
		
		// verify "ISS GPIO ID" text box
		try {
			// Text that is not an integer, or lies outside [0,18], is routed to the same error box
			// by throwing NumberFormatException.
			gpio = Integer.valueOf(textGpioID.getText());
			if (gpio<0 || gpio > GpioPayload.GPIO_ID_FIELD_MAX_VALUE) {
				throw (new NumberFormatException());	
			}
		} catch (NumberFormatException e) {
			MessageBox mb = new MessageBox(shlInteruptsModifier, SWT.ICON_ERROR | SWT.ABORT);
			mb.setText("Input Error");
			mb.setMessage("Invalid GPIO ID value. Please enter an integer in the range [0,18].");
			mb.open();
			return;
		}
		
		// verify "Purpose" combo box
		if (purposeCombo.getSelectionIndex()<0) { // no predefined value selected (filtering)
			// The combos are editable, so typed text without a matching item must be a number,
			// e.g. "12", within the purpose field's range.
			try {
				purpose = Integer.valueOf(purposeCombo.getText());
				if (purpose<0 || purpose > GpioPayload.GPIO_PURPOSE_FIELD_MAX_VALUE) {
					throw (new NumberFormatException());	
				}
			} catch (NumberFormatException e) {
				MessageBox mb = new MessageBox(shlInteruptsModifier, SWT.ICON_ERROR | SWT.ABORT);
				mb.setText("Invalid Purpose Value");
				mb.setMessage("Invalid Purpose value. Please choose a value from the list or enter an integer in the range [" + 0 + "," + (GpioPayload.GPIO_PURPOSE_FIELD_MAX_VALUE) + "].");
				mb.open();
				purposeCombo.setFocus();
				return;
			}
		} else {
			// A selected item is a purpose name and is converted to its id; a name that is not
			// found gives -1.
			purpose = getIdByPurposeName(_sensor, purposeCombo.getText().trim());
		}
		
		
		// Same rule as for the purpose: typed text must be a numeric mode within range, and a
		// selected item is mapped from name to id.
		if (modeCombo.getSelectionIndex()<0) { // no predefined value selected (filtering)
			try {
				mode = Integer.valueOf(modeCombo.getText());
				if (mode<0 || mode > GpioPayload.GPIO_MODE_FIELD_MAX_VALUE) {
					throw (new NumberFormatException());	
				}
			} catch (NumberFormatException e) {
				MessageBox mb = new MessageBox(shlInteruptsModifier, SWT.ICON_ERROR | SWT.ABORT);
				mb.setText("Invalid Model Value");
				mb.setMessage("Invalid GPIO mode value. Please choose a value from the list or enter an integer in the range [" + 0 + "," + (GpioPayload.GPIO_MODE_FIELD_MAX_VALUE) + "].");
				mb.open();
				modeCombo.setFocus();
				return;
			}
		} else {
			mode = infoStore.getGpioModeId(modeCombo.getText().trim());
		}
		
		// Compares against rows in their stored form: purpose id as a number string, pin as typed
		// and mode as its name.
		if (tableContainsNonSelectedGpioEntry(String.valueOf(purpose), textGpioID.getText(), infoStore.getGpioModeName(mode))) {
			MessageBox mb = new MessageBox(shlInteruptsModifier, SWT.ICON_ERROR | SWT.ABORT);
			mb.setText("Entry Already Exists");
			mb.setMessage("The GPIO entry that you're trying to add already exists.");
			mb.open();
			return;
		}
		
		// In add mode the row is appended; in edit mode the same row index is overwritten.
		if (_selectedLine == -1) {
			_parent.addGpioToTable(String.valueOf(purpose),textGpioID.getText(),infoStore.getGpioModeName(mode));
		} else {
			HashMap<String, String> values  = new HashMap<String,String>();
			values.put("purpose", infoStore.getGpioPurposeName(purpose));
			values.put("purposeID", String.valueOf(purpose));
			values.put("pinNumber", textGpioID.getText());
			values.put("modeGpio", infoStore.getGpioModeName(mode));
			_parent.updateGpioLine(_selectedLine,values);
		}
		// Closing fires shellClosed, which re-enables the parent shell.
		_parent.setModified();
		shlInteruptsModifier.close();
	}
	
	/**
	 * Returns true if any row other than the one being edited matches all three strings, so saving
	 * an edited row unchanged is not rejected as a duplicate.
	 */
	public boolean tableContainsNonSelectedGpioEntry(String purposeId, String pinNumber, String modeGpio) {
		
		for (int i=0; i<_parent.getGpioCount(); i++) {
			if (_selectedLine != i) {
				HashMap<String, String> values = _parent.getLineValues(i);
				if (values.get("purposeID").equals(purposeId) && values.get("pinNumber").equals(pinNumber) && values.get("modeGpio").equals(modeGpio)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/*==================================================================================================================================================
	 			Static methods and utility functions 	
	====================================================================================================================================================*/

	public static String getPurposeById(Sensor sensor, int purposeId) {
		
		// without sensor-specific purposes, fall back to the info store data
		if (sensor == null || sensor.getPossibleGpio() == null) {
			// If the info store cannot be loaded, the stack trace is printed and the numeric
			// fallback below is returned.
			try {
				return InformationStore.getInstance().getGpioPurposeName(purposeId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// When the sensor lists possible GPIOs, the info store is not consulted at all, even
			// if no entry matches.
			for (Interrupt interrupt : sensor.getPossibleGpio()) {
				if (interrupt.getPurposeId() == purposeId)
					return interrupt.getName();
			}
		}
		
		// Reached when no name was found, so the id is shown as its decimal text, e.g. 7 becomes
		// "7".
		return String.valueOf(purposeId);
	}
	
	/**
	 * Reverse of getPurposeById: the sensor's list is searched by exact name when present,
	 * otherwise the info store; -1 means not found or the store failed.
	 */
	public static int getIdByPurposeName(Sensor sensor, String name) {
		
		// without sensor-specific purposes, fall back to the info store data
		if (sensor == null || sensor.getPossibleGpio() == null) {
			try {
				Integer purposeId = InformationStore.getInstance().getGpioPurposeId(name);
				return (purposeId==null?-1:purposeId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			for (Interrupt interrupt : sensor.getPossibleGpio()) {
				if (interrupt.getName().equals(name))
					return interrupt.getPurposeId();
			}
		}
		
		return -1;
	}
	
	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		// The dialog is a child of the opener's shell, so getShell must return a live shell.
		shlInteruptsModifier = new Shell(_parent.getShell(), SWT.TITLE | SWT.CLOSE | SWT.MIN);
		shlInteruptsModifier.setImage(SWTResourceManager.getImage(InteruptsModifier.class, "/resources/Intel.ico"));
		shlInteruptsModifier.addShellListener(new ShellAdapter() {
			@Override
			public void shellClosed(ShellEvent e) {
				// Re-enables the parent whenever the dialog closes, by save, Cancel or the
				// window's close box.
				_parent.getShell().setEnabled(true);
			}
		});
		shlInteruptsModifier.setSize(419, 207);
		shlInteruptsModifier.setText("GPIO Modifier");
		
		// Disabling the parent makes the dialog behave modally without a modal style.
		_parent.getShell().setEnabled(false);
		
		Rectangle mon = display.getPrimaryMonitor().getBounds();
		Rectangle win = shlInteruptsModifier.getBounds();
		
		// Centres on the primary monitor, e.g. a monitor 1920 wide at x 0 places the 419-wide
		// shell at (1920 - 419) / 2 = 750.
		int xPos = mon.x + (mon.width - win.width) / 2;
		int yPos = mon.y + (mon.height - win.height) / 2;
		shlInteruptsModifier.setLocation(xPos,yPos);
		
		Group group = new Group(shlInteruptsModifier, SWT.NONE);
		group.setBounds(10, 10, 393, 120);
		
		lblPurpose = new Label(group, SWT.NONE);
		lblPurpose.setBounds(22, 25, 68, 15);
		lblPurpose.setText("Purpose:");
		
		// SWT.NONE leaves the combo editable, so free text is possible and save must handle a
		// missing selection.
		purposeCombo = new Combo(group, SWT.NONE);
		purposeCombo.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// On losing focus, typed text is matched to a list item with the helper for the
				// opener's type; other opener types keep the text as typed.
				if (_parent instanceof SensorModifier) {
					GuiUtils.chooseComboItemByValue(purposeCombo);
				} else if (_parent instanceof LidModeConfiguration) {
					LidModeConfiguration.chooseComboItemByValue(purposeCombo);
				}
			}
		});
		purposeCombo.setBounds(95, 22, 275, 23);
		
		textGpioID = new Text(group, SWT.BORDER);
		textGpioID.setBounds(95, 52, 275, 21);
		
		lblGpioId = new Label(group, SWT.NONE);
		lblGpioId.setText("ISS GPIO ID:");
		lblGpioId.setBounds(22, 55, 70, 15);
		
		lblMode = new Label(group, SWT.NONE);
		lblMode.setText("Mode:");
		lblMode.setBounds(22, 82, 68, 15);
		
		modeCombo = new Combo(group, SWT.NONE);
		modeCombo.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				if (_parent instanceof SensorModifier) {
					GuiUtils.chooseComboItemByValue(modeCombo);
				} else if (_parent instanceof LidModeConfiguration) {
					LidModeConfiguration.chooseComboItemByValue(modeCombo);
				}
			}
		});
		modeCombo.setBounds(95, 79, 275, 23);
		
		// Save validates the entry and closes only on success; Cancel closes without changing the
		// table.
		btnSave = new Button(shlInteruptsModifier, SWT.NONE);
		btnSave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				save();
			}
		});
		btnSave.setBounds(206, 143, 116, 25);
		btnSave.setText("Save and Close");
		
		Button btnCancel = new Button(shlInteruptsModifier, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shlInteruptsModifier.close();
			}
		});
		btnCancel.setBounds(328, 143, 75, 25);
		btnCancel.setText("Cancel");
	}
}
