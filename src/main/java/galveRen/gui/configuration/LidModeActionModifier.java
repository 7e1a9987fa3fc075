/*
 * Modal dialog that edits one action row of a lid-mode configuration table: an action name, a mode
 * ID and, for actions that need one, a GPIO purpose ID. open() loads the InformationStore and
 * builds the widgets, with the action list taken from the store. It fills them from the given
 * TableItem if there is one, then runs the event loop until the shell is disposed. Saving
 * validates the values through the parent LidModeConfiguration. It then either appends a new row
 * through the parent or rewrites the edited row in place.
 */
package galveRen.gui.configuration;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.wb.swt.SWTResourceManager;

import galveRen.InformationStore;
import galveRen.LidModeConfigurationPayload;
import galveRen.gui.GuiUtils;

import resources.CustomSpinner;

public class LidModeActionModifier {

	protected Shell shlEditConfigurationValues;
	private Display display;
	private LidModeConfiguration _parent;
	/**
	 * Row being edited, or null when adding; column 0 holds the mode, 1 the GPIO purpose ID or
	 * "-", and 2 the action name.
	 */
	private TableItem _currentItem = null;
	private CustomSpinner mode;
	private CustomSpinner gpioPurposeId;
	private Combo action;
	
	private InformationStore infoStore = null;
	
	/**
	 * Opens the window standalone
	 */
	public static void main(String[] args) {
			try {
				LidModeActionModifier window = new LidModeActionModifier(null, null);
				window.open();
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	

	
	/**
	 * 
	 * @param configuration	The opening configuration object
	 * @param currentItem The item to edit, or null in case of new
	 */
	public LidModeActionModifier(LidModeConfiguration configuration, TableItem currentItem) {
		_parent = configuration;
		_currentItem = currentItem;
	}

	/**
	 * Open the window
	 */
	public void open() {
		display = Display.getDefault();
		// createContents needs the store to list the actions, so a load failure shows an error over
		// the opener's window and returns before any widget is built.
		try {
			infoStore = InformationStore.getInstance();
		} catch (Exception e) {
			MessageBox mb = new MessageBox(_parent.getShell(), SWT.ICON_ERROR | SWT.ABORT);
    		mb.setText("Cannot load file");
    		mb.setMessage("Cannot load the sensor definitions file - the file is missing or damaged. Aborting.");
    		mb.open();
    		return;
		}
		createContents();
		fillData();
		shlEditConfigurationValues.open();
		shlEditConfigurationValues.layout();
		while (!shlEditConfigurationValues.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
	
	/**
	 * Fills all values from the <code>_currentItem</code> object into the numeric fields
	 */
	public void fillData() {
		if (_currentItem == null) {
			return;
		}
		// Every item is compared without stopping, so if two actions share a name the last match
		// stays selected; if none matches, the selection is left unchanged.
		for (int i = 0; i < action.getItemCount(); i++)	{
			if (action.getItem(i).equals(_currentItem.getText(2)))	{
				action.select(i);
			}
		}
		mode.setSelection(Integer.valueOf(_currentItem.getText(0)));
		// The GPIO column is parsed only while its field is enabled, because save writes "-" for a
		// disabled field and Integer.valueOf would throw NumberFormatException on it.
		if (gpioPurposeId.isEnabled()) {
			gpioPurposeId.setSelection(Integer.valueOf(_currentItem.getText(1)));
		}
	}
	
	/**
	 * Saves all user-input values from the combo boxes and numeric fields into the <code>_currentItem</code> object
	 */
	public void save() {
		// The combo is read-only, so empty text means no action was chosen; the dialog stays open
		// and nothing is written.
		if (this.action.getText().equals("")) {
			MessageBox mb = new MessageBox(this.shlEditConfigurationValues, SWT.ICON_ERROR | SWT.ABORT);
			mb.setText("Action Is Missing");
			mb.setMessage("The 'Action' filed has not been set");
			mb.open();
			return;
		}
		
		try {
			// Which checkActionValues overload runs depends on whether the chosen action uses a
			// GPIO; any exception it throws is shown with its message and the table row is left
			// untouched.
			if (gpioPurposeId.isEnabled()) {
				_parent.checkActionValues(mode.getSelection(), gpioPurposeId.getSelection()); 
			}
			else {
				_parent.checkActionValues(mode.getSelection());
			}
		}
		catch (Exception e) {
			MessageBox mb = new MessageBox(this.shlEditConfigurationValues, SWT.ICON_ERROR | SWT.ABORT);
			mb.setText("Value Mismatch");
			mb.setMessage(e.getMessage());
			mb.open();
			return;
		}
		
		// A disabled GPIO field is stored as "-" instead of its number, which is why fillData
		// reads that column only for enabled fields.
		String[] values = {mode.getText(), this.gpioPurposeId.isEnabled() ? this.gpioPurposeId.getText() : "-", this.action.getText()};
		
		if (_currentItem == null) {
			_parent.addActionLine(values);
		}
		else {
			// Editing rewrites all three cells of the existing row; no new row is added.
			_currentItem.setText(values);
		}
		_parent.setModified();
		shlEditConfigurationValues.close();
	}
	
	/**
	 * Create contents of the window
	 */
	protected void createContents() {
		shlEditConfigurationValues = new Shell(SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE | SWT.MIN);
		shlEditConfigurationValues.setImage(SWTResourceManager.getImage(LidModeActionModifier.class, "/resources/Intel.ico"));
		shlEditConfigurationValues.setSize(333, 209);
		shlEditConfigurationValues.setText("Edit Action Values");
		
		final Rectangle monitor_rect = display.getPrimaryMonitor().getBounds();
		final Rectangle shell_rect = shlEditConfigurationValues.getBounds();
		final int x = monitor_rect.x + (monitor_rect.width - shell_rect.width)/2;
		final int y = monitor_rect.y + (monitor_rect.height - shell_rect.height)/2;
		shlEditConfigurationValues.setLocation(x, y);
		
		Group grpNewActionValues = new Group(shlEditConfigurationValues, SWT.NONE);
		grpNewActionValues.setBounds(10, 10, 297, 129);
		
		action = new Combo(grpNewActionValues, SWT.READ_ONLY);
		action.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// enable the GPIO purpose ID only for actions that need a GPIO
				LidModeConfigurationPayload.ActionInfo plmActionByName = infoStore.getPlmActionByName(action.getText());
				// An action name the store cannot resolve leaves the GPIO field's enabled state as
				// it was.
				if (plmActionByName != null) {
					gpioPurposeId.setEnabled(plmActionByName.needGpio); 
				}
			}
		});
		action.setBounds(107, 24, 170, 23);
		action.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				GuiUtils.chooseComboItemByValue(LidModeActionModifier.this.action);
			}

		});
		// Items keep the order returned by getAllPlmActions, and the modify listener looks each
		// chosen name up again with getPlmActionByName.
		for (LidModeConfigurationPayload.ActionInfo actionInfo : infoStore.getAllPlmActions()) {
			action.add(actionInfo.name);
		}
		
		Label lblModeId = new Label(grpNewActionValues, SWT.NONE);
		lblModeId.setBounds(10, 59, 81, 15);
		lblModeId.setText("Mode ID:");
		
		Label lblGpioPurposeId = new Label(grpNewActionValues, SWT.NONE);
		lblGpioPurposeId.setBounds(10, 88, 91, 15);
		lblGpioPurposeId.setText("GPIO Purpose ID:");
		
		mode = new CustomSpinner(grpNewActionValues, SWT.BORDER, shlEditConfigurationValues);
		mode.setBounds(107, 53, 170, 23);
		mode.setMaximum((int) Math.pow(2, 8)-1); // 8 bits
		
		gpioPurposeId = new CustomSpinner(grpNewActionValues, SWT.BORDER, shlEditConfigurationValues);
		gpioPurposeId.setBounds(107, 82, 170, 23);
		gpioPurposeId.setMaximum((int) Math.pow(2, 8)-1); // 8 bits
		
		Label lblAction = new Label(grpNewActionValues, SWT.NONE);
		lblAction.setBounds(10, 30, 81, 15);
		lblAction.setText("Action:");
		
		Button btnOK = new Button(shlEditConfigurationValues, SWT.NONE);
		btnOK.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The dialog closes only when save() passes every check; Cancel closes without
				// writing to the table.
				save();
			}
		});
		btnOK.setText("OK");
		btnOK.setBounds(161, 145, 75, 25);
		
		Button btnCancel = new Button(shlEditConfigurationValues, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shlEditConfigurationValues.close();
			}
		});
		btnCancel.setBounds(242, 145, 75, 25);
		btnCancel.setText("Cancel");
	}
}
