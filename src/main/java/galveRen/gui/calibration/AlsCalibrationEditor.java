/*
 * Presents an SWT dialog for editing one ambient light calibration payload: a format ID, a
 * multiplier and a table of brightness-percent and lux steps. open() builds the widgets, loads the
 * payload (or defaults for a new one) and runs the event loop until the shell is disposed. The
 * step dialog calls back into updateStepModification, which edits the selected row or appends one.
 * saveData validates the fields and copies them into the payload or hands a new one to the opener.
 * The _modified flag is shared across handlers and decides whether closing asks for confirmation.
 */
package galveRen.gui.calibration;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

import galveRen.AlsCalibrationPayload;
import galveRen.AlsCalibrationPayload.Step;
import galveRen.Sensor;

import resources.DoubleHolder;

/**
 * The ALS calibration editor dialog.
 *
 */
public class AlsCalibrationEditor implements CalibrationEditor{
	/**
	 * Format IDs below this value have no multiplier, so commitFormatVersionChanges disables that
	 * field for them.
	 */
	private final static int MINIMUM_FORMAT_FOR_MULTIPLIER = 1;
	private final static int DOUBLE_PRECISION = 2;
	
	protected Shell shlEditCalibration;
	private Text formatIDText;
	private Display display;
	
	/**
	 * Receives the saved payload and is told to mark itself modified and refresh after every
	 * successful save.
	 */
	private CalibrationEditorOpener _parent = null;
	
	/**
	 * Set by any edit to the format field, steps or table; cleared after loading and saving so
	 * only real user changes trigger the close warning.
	 */
	private boolean _modified = false;
	/**
	 * Payload being edited, or null for a new calibration; it changes only when saveData succeeds.
	 */
	private AlsCalibrationPayload _data = null;
	private Sensor _sensor = null;
	private Table table;
	private Button btnEdit;
	private Button btnDelete;
	private DoubleHolder multiplierText;
	private Label lblMultiplierNote;
	private Button btnUpgradeToLatest;
	private Button btnAddNew;
	private Label lblMultiplier;
	
	/**
	 * Open the test class without parent (for testing purposes).
	 *
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			// All three arguments are null, so fillData takes the new-calibration branch.
			AlsCalibrationEditor window = new AlsCalibrationEditor(null, null, null);
			window.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * AlsCalibrationEditor constructor.
	 *
	 * @param opener The parent dialog.
	 * @param payload The calibration data from the sensor's payload table.
	 * 		If the data is null, new calibration is being added.
	 * @param sensor The desired sensor associated with the calibration payload.
	 */
	public AlsCalibrationEditor(CalibrationEditorOpener opener, AlsCalibrationPayload payload, Sensor sensor) {
		_parent = opener;
		_data = payload;
		_sensor = sensor;
	}
	
	/**
	 * Open the dialog.
	 */
	@Override
	public void open() {
		// createContents must run before fillData, because fillData writes into the widgets it
		// creates; open() then blocks here until the shell is disposed.
		display = Display.getDefault();
		createContents();
		fillData();
		shlEditCalibration.open();
		shlEditCalibration.layout();
		while (!shlEditCalibration.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
	
	@Override
	public String getCalibrationFormatName() {
		return "Intel Ambient Light Calibration";
	}
	
	/**
	 * Enable/disable buttons depending on the current state of the steps table.
	 */
	public void refreshButtonsEnablement() {
		//Add button
		if (table.getItemCount()>=AlsCalibrationPayload.MAX_NUMBER_OF_STEPS) {
			btnAddNew.setEnabled(false);
		}
		else {
			btnAddNew.setEnabled(true);
		}
		//Edit button
		if (table.getSelectionCount()==1) {
			btnEdit.setEnabled(true);
		}
		else {
			btnEdit.setEnabled(false);
		}
		//Delete button
		if (table.getSelectionCount()>0) {
			btnDelete.setEnabled(true);
		}
		else {
			btnDelete.setEnabled(false);
		}
	}
	
	/**
	 * Opens a modifying/adding steps dialog.
	 * If an editable step is selected, its fields will be used as defaults; otherwise - empty values.
	 */
	public void editSelectedStep() {
		// Editing works on a single row only, so a multi-row selection does nothing.
		if (table.getSelectionCount()>1) {
			return;
		}
		int index = table.getSelectionIndex();
		if (index>=0) { 
			// Columns 0 and 1 always hold decimal text written by addNewStep or setText, so the
			// parse gives the step's current values as dialog defaults.
			new AlsCalibrationEditorDialog(this,Integer.valueOf(table.getItem(index).getText(0)),Integer.valueOf(table.getItem(index).getText(1))).open();
		}
		else { 
			new AlsCalibrationEditorDialog(this).open();	
		}
	}
	
	/**
	 * Saves the ALS calibration data from this dialog to the payload of the parent dialog's table.
	 * In case of invalid values of the calibration data, a message box is shown.
	 * The method also checks the number of steps.
	 */
	public void saveData() {
		AlsCalibrationPayload data = null;
		boolean newEntry = false;
		if  (_data==null) {
			data = new AlsCalibrationPayload();
			newEntry = true;
		}
		else {
			// The clone takes the new values, so a failed check leaves _data untouched; _data
			// changes only through copyContent at the end.
			data = _data.clone(); //In case of an invalid data
		}
		
		// The format field is disabled and only ever filled by code with an integer, so this parse
		// expects a number.
		data.setFormatID(Integer.valueOf(formatIDText.getText()));
		try {
			// Any negative value is routed to the same error box as a parse failure, and the
			// method returns with the dialog still open.
			double multiplier = multiplierText.getValue();
			if (multiplier<0) {
				throw new NumberFormatException();
			}
			data.setMultiplier(multiplier);
		}
		catch (NumberFormatException e) {
			MessageBox box = new MessageBox(shlEditCalibration, SWT.ICON_ERROR|SWT.OK);
			box.setText("Invalid Multiplier Value");
			box.setMessage("The '" + lblMultiplier.getText().replace(":", "") + "' value must be a non-negative integer.");
			box.open();
			return;
		}
		
		// For example, two rows fail here and show the message; the user must add a row before
		// saving.
		if (table.getItemCount()<AlsCalibrationPayload.MIN_NUMBER_OF_STEPS||table.getItemCount()>AlsCalibrationPayload.MAX_NUMBER_OF_STEPS) {
			MessageBox box = new MessageBox(shlEditCalibration, SWT.ICON_ERROR|SWT.OK);
			box.setText("Invalid Number Of Steps");
			box.setMessage("The number of steps must be between 3 and 15.");
			box.open();
			return;
		}
		//Copy the steps from the table to the dialog's local instance.
		ArrayList <Step> steps = new ArrayList<Step>();
		for (int i=0; i<table.getItemCount(); i++) {
			Step currentStep = new Step();
			currentStep._brightnessPercent = Integer.valueOf(table.getItem(i).getText(0));
			currentStep._luxValue = Integer.valueOf(table.getItem(i).getText(1));
			steps.add(currentStep);
		}
		data.setSteps(steps);
	 	// A new payload is handed to the opener; an existing one is updated in place with
	 	// copyContent, so the opener's reference stays valid.
	 	if (newEntry) {
			_parent.addNewCalibration(_sensor, data);
		}
		else {
			_data.copyContent(data);
		}
		
		// Cleared before close() so the shellClosed listener does not ask about unsaved changes.
		_modified = false;
		_parent.setModified();
		_parent.refreshCalibrationData();
		shlEditCalibration.close();
	}
	
	/**
	 * Updates the text of a modified/added step. If the step already appears in the table, the user will be warned.
	 *
	 * @param brightnessPercent The updated brightness percent.
	 * @param luxValue The updated lux value.
	 */
	public void updateStepModification(int brightnessPercent,int luxValue) {
		// Only unselected rows are compared, so saving an edited row with its own unchanged values
		// gives no warning; after a confirmed duplicate the loop stops, so only one warning
		// appears.
		for (int i=0; i<table.getItemCount(); i++) {
			if (!table.isSelected(i)) {
				if (table.getItem(i).getText(0).equals(String.valueOf(brightnessPercent)) 
						&& table.getItem(i).getText(1).equals(String.valueOf(luxValue))) {
					MessageBox box = new MessageBox(shlEditCalibration,SWT.ICON_WARNING|SWT.YES|SWT.NO);
					box.setText("Duplicated Stpes");
					box.setMessage("The steps table already contains the (" + brightnessPercent + "," + luxValue + ") step." +
						" Are you sure that you want to create the duplication?");
					if (box.open()!=SWT.YES) {
						// Declining leaves the table unchanged and passes the exception to the
						// calling step dialog.
						throw new CancellationException();
					}
					else {
						break;
					}
				}
			}
		}
		int index = table.getSelectionIndex();
		// A selected row is overwritten; with no selection, as the Create New button arranges, a
		// row is appended.
		if (index>=0) { //null selection means new step was added
			table.getItem(index).setText(0,String.valueOf(brightnessPercent));
			table.getItem(index).setText(1,String.valueOf(luxValue));
		}
		else {
			addNewStep(brightnessPercent, luxValue);
		}
		_modified = true;
	}

	/**
	 * Adds a new step to the steps table.
	 *
	 * @param brightnessPercent The step's brightness percent.
	 * @param luxValue The step's lux value.
	 */
	public void addNewStep(int brightnessPercent, int luxValue) {
		TableItem item=new TableItem(table,SWT.NULL);
		item.setText(new String[] {String.valueOf(brightnessPercent), String.valueOf(luxValue)});
		// The new row becomes selected, so loading several steps leaves the last one selected
		// until fillData clears the selection.
		table.setSelection(item);
		refreshButtonsEnablement();
	}
	
	/**
	 * Activates / deactivates the 'upgrade to latest format' button and other partial upgrade
	 * options depending on the current format version.
	 */
	public void commitFormatVersionChanges() {
		int formatID = Integer.valueOf(formatIDText.getText());
		// The upgrade button is shown only while the format is older than the latest version from
		// the payload.
		if (formatID<AlsCalibrationPayload.getLatestFormatVersion()) {
			btnUpgradeToLatest.setVisible(true);
		}
		else {
			btnUpgradeToLatest.setVisible(false);
		}
		
		if (formatID < MINIMUM_FORMAT_FOR_MULTIPLIER) {
			lblMultiplier.setEnabled(false);
			multiplierText.setEnabled(false);		
			lblMultiplierNote.setVisible(true);
		}
		else {
			lblMultiplier.setEnabled(true);
			multiplierText.setEnabled(true);
			lblMultiplierNote.setVisible(false);
		}
	}
	
	/**
	 * Fills the passed calibration data into the corresponding GUI fields of the current dialog.
	 */
	public void fillData() {
		if (_data!=null) {
			formatIDText.setText(String.valueOf(_data.getFormatID()));
			// Called after the format is set, so the multiplier field is enabled or disabled
			// according to the loaded format ID.
			commitFormatVersionChanges();
			multiplierText.setValue(_data.getMultiplier());
			
			for (Step step : _data.getSteps()) {
				addNewStep(step._brightnessPercent, step._luxValue);
			}
			table.setSelection(-1);
			refreshButtonsEnablement();
			
			// setText on the format field fires its modify listener and sets _modified, so the
			// flag is reset after loading.
			_modified = false;
		}
		else {
			formatIDText.setText(String.valueOf(AlsCalibrationPayload.getLatestFormatVersion()));
			_modified = false;
			commitFormatVersionChanges();
		}
	}
	
	/**
	 * The GUI design of the dialog.
	 */
	protected void createContents() {
		shlEditCalibration = new Shell(SWT.TITLE | SWT.CLOSE | SWT.MIN | SWT.APPLICATION_MODAL);
		shlEditCalibration.addShellListener(new ShellAdapter() {
			@Override
			public void shellClosed(ShellEvent e) {
				if (_modified) {
					MessageBox box = new MessageBox(shlEditCalibration,SWT.ICON_WARNING|SWT.OK|SWT.CANCEL);
					box.setText("Closing The 'Edit Calibration' Window");
					box.setMessage("Unsaved changes will be lost. Are you sure that you want to close the 'Edit Calibration' window?");
					if (box.open()!=SWT.OK) {
						e.doit = false;
					}
				}
			}
		});
		shlEditCalibration.setImage(SWTResourceManager.getImage(AlsCalibrationEditor.class, "/resources/Intel.ico"));

		shlEditCalibration.setSize(489, 534);
		shlEditCalibration.setText("Calibration Modifier");
		
		Rectangle pRect = display.getPrimaryMonitor().getBounds();
		Rectangle sRect = shlEditCalibration.getBounds();
		// Centres the shell on the primary monitor; for a 1920x1080 monitor at 0,0 the 489x534
		// shell goes to x=715, y=273.
		int x = pRect.x+(pRect.width-sRect.width)/2;
		int y = pRect.y+(pRect.height-sRect.height)/2;
		shlEditCalibration.setLocation(x,y);
		
		Group group = new Group(shlEditCalibration, SWT.NONE);
		group.setBounds(10, 10, 462, 85);
		
		formatIDText = new Text(group, SWT.BORDER);
		formatIDText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				_modified = true;
			}
		});
		// The format ID is never typed by the user; it changes only through fillData and the
		// upgrade button.
		formatIDText.setEnabled(false);
		formatIDText.setBounds(144, 19, 142, 21);
		
		Label lblFormatID = new Label(group, SWT.NONE);
		lblFormatID.setEnabled(false);
		lblFormatID.setBounds(10, 22, 128, 15);
		lblFormatID.setText("Calibration Format ID:");
		
		multiplierText = new DoubleHolder(group, SWT.BORDER,shlEditCalibration,DOUBLE_PRECISION);
		multiplierText.setMinimum(0);
		multiplierText.setMaximum(AlsCalibrationPayload.SCALE_FACTOR_MAX_VALUE);
		// Default shown for a new payload; fillData overwrites it when a payload exists.
		multiplierText.setValue(1.0);
		multiplierText.setEnabled(false);
		multiplierText.setBounds(144, 46, 142, 21);
		
		lblMultiplier = new Label(group, SWT.NONE);
		lblMultiplier.setText("Multiplier:");
		lblMultiplier.setEnabled(false);
		lblMultiplier.setBounds(10, 49, 128, 15);
		
		lblMultiplierNote = new Label(group, SWT.NONE);
		lblMultiplierNote.setBounds(292, 49, 160, 15);
		lblMultiplierNote.setText("(Available from format " + MINIMUM_FORMAT_FOR_MULTIPLIER + ")");
		
		btnUpgradeToLatest = new Button(group, SWT.NONE);
		btnUpgradeToLatest.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Writes the latest format version into the field, then re-applies the button
				// and multiplier enablement for that value.
				formatIDText.setText(String.valueOf(AlsCalibrationPayload.getLatestFormatVersion()));
				commitFormatVersionChanges();
			}
		});
		btnUpgradeToLatest.setBounds(292, 17, 142, 25);
		btnUpgradeToLatest.setText("Upgrade to latest format");
		
		Group steps = new Group(shlEditCalibration,SWT.NONE);
		steps.setText("Steps");
		steps.setBounds(9, 101, 463, 356);
		
		table = new Table(steps, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		table.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				editSelectedStep();
			}
		});
		table.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				refreshButtonsEnablement();
			}
		});
		table.setBounds(10, 23, 443, 292);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
		ControlAdapter adapter = new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				// Stops the user from dragging either column narrower than 50 pixels.
				if (((TableColumn)e.getSource()).getWidth() < 50) {
					((TableColumn)e.getSource()).setWidth(50);
				}
			}
		};
		
		TableColumn tblclmnBrightnessPercent = new TableColumn(table, SWT.NULL);
		tblclmnBrightnessPercent.setWidth(204);
		tblclmnBrightnessPercent.addControlListener(adapter);
		tblclmnBrightnessPercent.setText("Brightness Percent");
		
		TableColumn tblclmnLuxValue = new TableColumn(table, SWT.NULL);
		tblclmnLuxValue.setWidth(212);
		tblclmnLuxValue.addControlListener(adapter);
		tblclmnLuxValue.setText("Lux Value");
		
		btnAddNew = new Button(steps, SWT.NONE);
		btnAddNew.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Clearing the selection first makes editSelectedStep open an empty dialog and
				// makes updateStepModification append rather than overwrite.
				table.setSelection(-1);
				refreshButtonsEnablement();
				editSelectedStep();
			}
		});
		btnAddNew.setBounds(216, 321, 75, 25);
		btnAddNew.setText("Create New");
		
		btnEdit = new Button(steps, SWT.NONE);
		btnEdit.setEnabled(false);
		btnEdit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				editSelectedStep();
			}
		});
		btnEdit.setText("Edit");
		btnEdit.setBounds(297, 321, 75, 25);
		
		btnDelete = new Button(steps, SWT.NONE);
		btnDelete.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Removes every selected row at once; the step count is checked against 3 to 15
				// only on save.
				table.remove(table.getSelectionIndices());
				refreshButtonsEnablement();
				_modified = true;
			}
		});
		btnDelete.setEnabled(false);
		btnDelete.setText("Delete");
		btnDelete.setBounds(378, 321, 75, 25);
		
		Button btnSave = new Button(shlEditCalibration, SWT.NONE);
		btnSave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				saveData();
			}
		});
		btnSave.setBounds(280, 470, 111, 25);
		btnSave.setText("Save and Close");
		
		Button btnCancel = new Button(shlEditCalibration, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shlEditCalibration.close();
			}
		});
		btnCancel.setBounds(397, 470, 75, 25);
		btnCancel.setText("Cancel");
	}
}
