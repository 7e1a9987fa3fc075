/*
 * Modal dialog that edits one row of a lid-mode configuration table: mode ID, entry and exit
 * angles, two tolerances, a time hysteresis and an LCD direction. open() builds the spinners,
 * loads them from the given TableItem when editing, and runs the SWT event loop until the shell is
 * disposed. save() checks the angle order locally and lets the parent LidModeConfiguration
 * validate the whole row. It then either appends a new row through the parent or overwrites the
 * edited one, and marks the parent modified. fillData, save and the table row all use one fixed
 * order for the seven values.
 */
package galveRen.gui.configuration;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.wb.swt.SWTResourceManager;

import resources.CustomSpinner;

public class LidModeConfigurationModifier {

	protected Shell shlEditConfigurationValues;
	private Display display;
	private LidModeConfiguration _parent;
	/**
	 * Row being edited, or null for a new row; columns 0 to 6 are mode, entry angle, exit angle,
	 * t1Delta, t2Delta, Th and lcdDirection.
	 */
	private TableItem _currentItem = null;
	private CustomSpinner mode;
	private CustomSpinner entryAngle;
	private CustomSpinner t1Delta;
	private CustomSpinner exitAngle;
	private CustomSpinner t2Delta;
	private CustomSpinner Th;
	private CustomSpinner lcdDirection;
	
	private Label lblEntryAngleTolerance;
	private Label lblExitAngleTolerance;
	private Label lblTimeHysteresis;
	private Label lblLcdDirection;
	private Label lblModeId;
	private Label lblEntryAngle;
	private Label lblExitAngle;
	
	/**
	 * Lower bound of the mode spinner, so a mode ID of 0 cannot be entered in this dialog.
	 */
	private static final int MIN_MODE_VALUE = 1;
	private static final int ANGLE_MAXIMAL_VALUE = 360;
	private static final int LCD_DIRECTION_MAX_VALUE = 3;
	
	/**
	 * Opens the window standalone
	 */
	public static void main(String[] args) {
			try {
				LidModeConfigurationModifier window = new LidModeConfigurationModifier(null, null);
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
	public LidModeConfigurationModifier(LidModeConfiguration configuration, TableItem currentItem) {
		_parent = configuration;
		_currentItem = currentItem;
	}

	/**
	 * Open the window
	 */
	public void open() {
		display = Display.getDefault();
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
		// A new row keeps the spinners at the values createContents gave them.
		if (_currentItem == null) {
			return;
		}
		// Each cell must hold a decimal integer; Integer.valueOf throws NumberFormatException on
		// anything else, such as an empty cell, and the exception leaves open() before the shell
		// is shown.
		mode.setSelection(Integer.valueOf(_currentItem.getText(0)));
		entryAngle.setSelection(Integer.valueOf(_currentItem.getText(1)));
		exitAngle.setSelection(Integer.valueOf(_currentItem.getText(2)));
		t1Delta.setSelection(Integer.valueOf(_currentItem.getText(3)));
		t2Delta.setSelection(Integer.valueOf(_currentItem.getText(4)));
		Th.setSelection(Integer.valueOf(_currentItem.getText(5)));
		lcdDirection.setSelection(Integer.valueOf(_currentItem.getText(6)));
	}
	
	/**
	 * Saves all user-input values from the text fields into the <code>_currentItem</code> object
	 */
	public void save() {
		// Equal angles are accepted: entry 90 with exit 90 passes, while entry 120 with exit 90 is
		// rejected and the dialog stays open.
		if (entryAngle.getSelection() > exitAngle.getSelection()) {
			MessageBox mb = new MessageBox(this.shlEditConfigurationValues, SWT.ICON_ERROR | SWT.ABORT);
			mb.setText("Invalid Angle Values");
			mb.setMessage("The entry angle's value cannot be higher than the exit angle's value.");
			mb.open();
			return;
		}
		// Built from the spinners' text in the same column order fillData reads, so a saved row
		// reloads into the same fields.
		String[] values = {mode.getText(), entryAngle.getText(), exitAngle.getText(), t1Delta.getText(), t2Delta.getText(), Th.getText(), lcdDirection.getText()};
		
		try {
			// The parent may reject the row by throwing; its message is shown, nothing is written
			// to the table and the dialog stays open.
			_parent.checkNewConfiguration(values);
		}
		catch (Exception e) {
			MessageBox mb = new MessageBox(this.shlEditConfigurationValues, SWT.ICON_ERROR | SWT.ABORT);
			mb.setText("Invalid Configuration");
			mb.setMessage(e.getMessage());
			mb.open();
			return;
		}
		
		if (_currentItem == null) {
			_parent.addConfigurationLine(values);
		}
		else {
			// Editing overwrites all seven cells of the existing row; no new row is added.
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
		shlEditConfigurationValues.setImage(SWTResourceManager.getImage(LidModeConfigurationModifier.class, "/resources/Intel.ico"));
		shlEditConfigurationValues.setSize(361, 322);
		shlEditConfigurationValues.setText("Edit Configuration Values");
		
		final Rectangle monitor_rect = display.getPrimaryMonitor().getBounds();
		final Rectangle shell_rect = shlEditConfigurationValues.getBounds();
		final int x = monitor_rect.x + (monitor_rect.width - shell_rect.width)/2;
		final int y = monitor_rect.y + (monitor_rect.height - shell_rect.height)/2;
		shlEditConfigurationValues.setLocation(x, y);
		
		Group grpNewConfigurationValues = new Group(shlEditConfigurationValues, SWT.NONE);
		grpNewConfigurationValues.setBounds(10, 10, 333, 241);
		
		
		lblModeId = new Label(grpNewConfigurationValues, SWT.NONE);
		lblModeId.setBounds(9, 25, 126, 15);
		lblModeId.setText("Mode ID:");
		
		lblEntryAngle = new Label(grpNewConfigurationValues, SWT.NONE);
		lblEntryAngle.setBounds(9, 53, 126, 15);
		lblEntryAngle.setText("Entry Angle:");
		
		lblExitAngle = new Label(grpNewConfigurationValues, SWT.NONE);
		lblExitAngle.setBounds(9, 82, 126, 15);
		lblExitAngle.setText("Exit Angle:");
		
		mode = new CustomSpinner(grpNewConfigurationValues, SWT.BORDER, shlEditConfigurationValues);
		mode.setBounds(141, 20, 180, 23);
		mode.setMinimum(MIN_MODE_VALUE); // should be minimum 1
		mode.setMaximum((int) Math.pow(2, 8)-1); // 8 bits
		
		entryAngle = new CustomSpinner(grpNewConfigurationValues, SWT.BORDER, shlEditConfigurationValues);
		entryAngle.setBounds(141, 49, 180, 23);
		entryAngle.setMaximum(ANGLE_MAXIMAL_VALUE); // maximal angle value
		
		exitAngle = new CustomSpinner(grpNewConfigurationValues, SWT.BORDER, shlEditConfigurationValues);
		exitAngle.setBounds(141, 78, 180, 23);
		exitAngle.setMaximum(ANGLE_MAXIMAL_VALUE); // maximal angle value
		
		t1Delta = new CustomSpinner(grpNewConfigurationValues, SWT.BORDER, shlEditConfigurationValues);
		t1Delta.setBounds(141, 107, 180, 23);
		// (int) Math.pow(2, 16) - 1 = 65535, so t1Delta, t2Delta and Th range from 0 to 65535,
		// while mode runs from 1 to 255.
		t1Delta.setMaximum((int) Math.pow(2, 16)-1); // 16 bits
		
		t2Delta = new CustomSpinner(grpNewConfigurationValues, SWT.BORDER, shlEditConfigurationValues);
		t2Delta.setBounds(141, 136, 180, 23);
		t2Delta.setMaximum((int) Math.pow(2, 16)-1); // 16 bits
		
		Th = new CustomSpinner(grpNewConfigurationValues, SWT.BORDER, shlEditConfigurationValues);
		Th.setBounds(141, 166, 180, 23);
		Th.setMaximum((int) Math.pow(2, 16)-1); // 16 bits
		
		lcdDirection = new CustomSpinner(grpNewConfigurationValues, SWT.BORDER, shlEditConfigurationValues);
		lcdDirection.setBounds(141, 194, 180, 23);
		lcdDirection.setMaximum(LCD_DIRECTION_MAX_VALUE); // maximal LCD direction value
		
		// Labels pair with spinners by vertical position: this one sits beside t1Delta, "Exit
		// Angle Tolerance" beside t2Delta and "Time Hysteresis" beside Th.
		lblEntryAngleTolerance = new Label(grpNewConfigurationValues, SWT.NONE);
		lblEntryAngleTolerance.setBounds(9, 111, 126, 15);
		lblEntryAngleTolerance.setText("Entry Angle Tolerance:");
		
		lblExitAngleTolerance = new Label(grpNewConfigurationValues, SWT.NONE);
		lblExitAngleTolerance.setBounds(9, 140, 126, 15);
		lblExitAngleTolerance.setText("Exit Angle Tolerance:");
		
		lblTimeHysteresis = new Label(grpNewConfigurationValues, SWT.NONE);
		lblTimeHysteresis.setBounds(9, 169, 126, 15);
		lblTimeHysteresis.setText("Time Hysteresis:");

		
		lblLcdDirection = new Label(grpNewConfigurationValues, SWT.NONE);
		lblLcdDirection.setBounds(9, 198, 126, 15);
		lblLcdDirection.setText("LCD Direction:");
		
		Button btnOK = new Button(shlEditConfigurationValues, SWT.NONE);
		btnOK.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The dialog closes only when save() passes every check; Cancel closes without
				// touching the table.
				save();
			}
		});
		btnOK.setText("OK");
		btnOK.setBounds(189, 258, 75, 25);
		
		Button btnCancel = new Button(shlEditConfigurationValues, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shlEditConfigurationValues.close();
			}
		});
		btnCancel.setText("Cancel");
		btnCancel.setBounds(270, 258, 75, 25);
	}
}
