/*
 * Shows a modal SWT window for editing a vendor-defined calibration payload: a format ID, a
 * version and a block of raw bytes loaded from or exported to a binary file. open builds the
 * widgets, fills them from the given payload or from defaults when there is none, then runs the
 * event loop until the window is disposed. The bytes are edited in a working list,
 * _tempVendorData. They reach the payload only through saveData, which also adds a newly created
 * payload to the opener and asks it to refresh. A _modified flag is set by the spinners, by
 * loading a file and by Clear, and it decides whether closing the window asks for confirmation.
 */
package galveRen.gui.calibration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

import galveRen.CalibrationPayload;
import galveRen.CustomCalibrationPayload;
import galveRen.Sensor;

import resources.CustomSpinner;

/**
 * This class is responsible to show and edit Vendor defined data.
 * 
 */
public class CustomCalibrationEditor implements CalibrationEditor {
	/**
	 * This is the main GUI class
	 */
	protected Shell shlEditCalibration;
	
	/**
	 * Spinner for the calibration format ID, capped at CalibrationPayload.FORMAT_ID_MAX_VALUE.
	 * Values below 128 trigger a warning when saving.
	 */
	private CustomSpinner formatID;
	
	private Display display;
	
	/**
	 * Working copy of the vendor bytes. It stays null until fillData copies from an existing
	 * payload or a file is browsed, and it is handed to the payload only when saving.
	 */
	private ArrayList<Byte> _tempVendorData = null;
	/**
	 * Receives the new payload, the modified mark and the refresh request when saveData runs.
	 */
	private CalibrationEditorOpener _parent = null;
	private Sensor _sensor = null; //The sensor that we are working with.
	/**
	 * True once a field was changed after the last fill or save. The close listener reads it to
	 * decide whether to ask before closing.
	 */
	private boolean _modified = false;
	
	/**
	 * Payload being edited. Null means saveData builds a new payload and adds it to _parent.
	 */
	private CustomCalibrationPayload _data = null;
	
	private Button btnVenDataBrowse;
	private Button btnVenDataExport;
	private Label lblDataStatus;
	private Button btnClear;
	private Label versionLabel;
	private CustomSpinner spnVersion;
	/**
	 * Format ID text of the loaded payload. Saving with this value unchanged skips the
	 * reserved-range warning. It stays null for a new payload.
	 */
	private String _givenFormatId;
	
	/**
	 * Launch the application.
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			// Runs the editor with no opener, payload or sensor, so fillData takes its default
			// branch.
			CustomCalibrationEditor newCustomCalibration = new CustomCalibrationEditor(null, null, null); //calibrationViewer=null. The given payload will be null.
			newCustomCalibration.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The constructor for working with a given payload data.
	 * @param calibrationViewer
	 * @param payloadData
	 * @param sensor 
	 */
	public CustomCalibrationEditor(CalibrationEditorOpener calibrationViewer, CustomCalibrationPayload payloadData, Sensor sensor){
		_parent = calibrationViewer;
		_data = payloadData;
		_sensor = sensor;
	}
	
	@Override
	public void open(){
		// createContents must run before fillData, which writes into the spinners, label and
		// buttons it creates. The loop then blocks this call until the window is disposed by Save
		// and Close, Cancel or the title-bar close.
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
		// Text shown for this editor as a row in the list of calibration types offered for a
		// sensor.
		return "Vendor custom calibration data";
	}
	
	/**
	 * Allow the user to write the vendor defined data to a file
	 */
	public void exportVendorData(){
		// An empty list means there is nothing to write, so no dialog is shown.
		if (_tempVendorData != null && _tempVendorData.size() == 0){
			return;
		}
		
		//Prepare the dialog:
		FileDialog fd = new FileDialog(shlEditCalibration, SWT.SAVE);
		
		fd.setText("Export Vendor Data");
		fd.setFilterPath("C:/");
		String[] filterExt = {"*.*"};
		fd.setFilterExtensions(filterExt);
		
		//Opening the dialog:
		String path = fd.open();
		if (path != null && !path.isEmpty()){
			//Creating the byte[]:
			byte[] vendorData = new byte[_tempVendorData.size()];
			for (int i = 0; i < vendorData.length; i++){
				vendorData[i] = _tempVendorData.get(i);
			}
			//Writing the file:
			try{
				// Files.write with no options creates the file or truncates an existing one, so a
				// file already at the chosen path is replaced.
				Files.write(Paths.get(path), vendorData);
			}catch(IOException e){
				MessageBox mb = new MessageBox(shlEditCalibration, SWT.ICON_ERROR | SWT.OK);
				mb.setText("Exporting Vendor Data");
				mb.setMessage("Exporting The Vendor Data Failed");
				mb.open();
			}
		}
	}
	
	/**
	 * Allow the user to load the vendor defined data from a file (binary files only). 
	 */
	public void browseVendorData() {
		// Confirmation is asked only when bytes are already held, because the list is emptied
		// once the new file is read.
		if (_tempVendorData != null && _tempVendorData.size() > 0){
			MessageBox mb = new MessageBox(shlEditCalibration, SWT.OK | SWT.CANCEL | SWT.ICON_WARNING);
			mb.setText("Loading New Vendor Defined Data");
			mb.setMessage("Loading new data will override the old data. Do you want to continue?");
			if (mb.open() != SWT.OK){
				return;
			}
		}
		
		// The working list is created here if needed; it is emptied only once a file within the
		// size limit has been read.
		if (_tempVendorData == null){
			_tempVendorData = new ArrayList<Byte>();
		}
		
		//Prepare the dialog:
		FileDialog fd = new FileDialog(shlEditCalibration, SWT.OPEN);
		
		fd.setText("Import Vendor Data");
		fd.setFilterPath("C:/");
		String[] filterExt = {"*.*"};
		fd.setFilterExtensions(filterExt);
		
		//Opening the dialog:
		String path = fd.open();
		if (path != null && !path.isEmpty()){
			//Getting the data as a byte array
			byte[] vendorData = null;
			try {
				vendorData = Files.readAllBytes(Paths.get(path));
				// Files above 65000 bytes are rejected before any byte is copied. For example, a
				// 70000-byte file shows the size error and returns with the list left as it was.
				int maxSize = CustomCalibrationPayload.BINARY_DATA_MAX_SIZE;
				//Checking the vendorData size:
				if (vendorData.length > maxSize){
					MessageBox mb = new MessageBox(shlEditCalibration, SWT.ICON_ERROR | SWT.OK);
					mb.setText("Loading Failed");
					mb.setMessage("The size of the selected file (" + vendorData.length + " bytes) exceeds the maximal file size (" + maxSize + " bytes).");
					mb.open();
					return;
				}
				//Creating the ArrayList:
				_tempVendorData.clear();
				for (int i = 0; i < vendorData.length; i++){
					_tempVendorData.add(vendorData[i]);
				}
			} catch (IOException e) {
				MessageBox mb = new MessageBox(shlEditCalibration, SWT.ICON_ERROR | SWT.OK);
				mb.setText("Loading Failed");
				mb.setMessage("Loading the new data failed");
				mb.open();
			}
			// This is also reached after a read failure, so the status label and buttons follow
			// whatever the list now holds. Once a path was chosen, the editor counts as modified
			// either way.
			updateVendorDataComponents();
			_modified = true;
		}
	}
	
	/**
	 * Update the components when loading new vendor defined data. 
	 */
	public void updateVendorDataComponents(){
		//Update the data label:
		if (_tempVendorData != null && _tempVendorData.size() > 0){
			lblDataStatus.setText("Contains Data");
			//Enable the Export and the Clear buttons.
			btnVenDataExport.setEnabled(true);
			btnClear.setEnabled(true);
		}
		else{
			lblDataStatus.setText("No Data");
			//Disable the Export and the Clear buttons.
			btnVenDataExport.setEnabled(false);
			btnClear.setEnabled(false);
		}
	}
	
	/*
	 * Save the current data to the PDT
	 */
	public void saveData() {
		// Records that no payload was given, so the one built here must be registered with the
		// opener after the checks pass.
		boolean addNew = false;
		//Make a new CustomCalibrationPayload with the current data and add it to the CalibrationViewer's table.
		CustomCalibrationPayload payload = _data;
		if (payload == null){
			payload = new CustomCalibrationPayload();
			addNew = true;
		}
		
		//Setting the data to the payload (copy from data gathered from the GUI's components).
		try{
			//Checking for Intel-reserved values.
			if (CalibrationPayload.CUSTOM_RANGE_MIN_FORMATID > formatID.getSelection() && !(formatID.getText().equals(_givenFormatId))){
				MessageBox mb = new MessageBox(shlEditCalibration, SWT.ICON_WARNING | SWT.YES | SWT.NO);
				mb.setText("Illegal value");
				mb.setMessage("The minimum value for 'Calibration Format ID' is 128. Values that are lower then this value are Intel-reserved. Are you sure that you want to continue?");
				if (mb.open() == SWT.NO){
					return;
				}
			}
			// Parses the spinner's text rather than its selection. Text that is not an integer
			// raises NumberFormatException and ends in the generic error below.
			if (Integer.valueOf(spnVersion.getText()) < 0){
				MessageBox mb = new MessageBox(shlEditCalibration, SWT.ICON_ERROR | SWT.OK);
				mb.setText("Illegal value");
				mb.setMessage("The value of the 'Version' field cannot be less then zero.");
				mb.open();
				return;
			}
		}
		catch (NumberFormatException e) {
			MessageBox mb = new MessageBox(shlEditCalibration, SWT.ICON_ERROR | SWT.OK);
			mb.setText("Illegal value");
			mb.setMessage("One of the fields contains an illegal value");
			mb.open();
			return;
		}
		// Fields are copied into the payload only after every check has passed, so a rejected save
		// leaves _data unchanged.
		payload.setFormatID(formatID.getSelection());
		payload.setVersion(spnVersion.getSelection());
		payload.setVendorDefinedData(_tempVendorData); //There is no need to copy the ArrayList, because we have creatied new one and all the data is OK.
		
		
		//Adding it to the CalibrationViewer if needed:
		if (addNew){
			// Only a payload created in this method is added. An existing payload has just been
			// changed in place through the setters above.
			_parent.addNewCalibration(_sensor, payload);
		}
		
		//Copy it to the _data:
		_data = payload;
		// Cleared before close, so the close listener does not warn about changes that were just
		// saved.
		_modified = false;
		_parent.setModified();
		_parent.refreshCalibrationData();
		shlEditCalibration.close();
	}
	
	/**
	 * Fills the editor with the {@link CustomCalibrationPayload}'s data.
	 */
	public void fillData() {
		// With no payload, the spinners get 128 and 0, and 128 is the lowest value that passes the
		// reserved-range check in saveData. The vendor list and its buttons are left as they are.
		if (_data == null){
			formatID.setSelection(CalibrationPayload.CUSTOM_RANGE_MIN_FORMATID);
			spnVersion.setSelection(0);
			_modified = false;
			return;
		}

		formatID.setSelection(_data.getFormatID());
		_givenFormatId = String.valueOf(_data.getFormatID());
		spnVersion.setSelection(_data.getVersion());
		
		//Copying the vendorDefined data.
		if (_tempVendorData == null){
			_tempVendorData = new ArrayList<Byte>();
		}
		_tempVendorData.clear();
		if (_data.getVendorDefinedData() != null){
			for(Byte b : _data.getVendorDefinedData()){
				_tempVendorData.add(b);
			}
		}
		updateVendorDataComponents();
		// Reset last so that values written while filling are not taken as user changes.
		_modified = false;
	}

	/**
	 * Create contents of the window.
	 */
	protected void createContents() {
		// The shell is application-modal, so the rest of the application waits while the editor is
		// open.
		shlEditCalibration = new Shell(SWT.CLOSE | SWT.TITLE | SWT.MIN | SWT.APPLICATION_MODAL);
		// Every close path passes through this listener: Cancel, the title-bar button and the
		// close at the end of saveData. With unsaved changes, any answer but OK sets doit to false
		// and the window stays open.
		shlEditCalibration.addShellListener(new ShellAdapter() {
			@Override
			public void shellClosed(ShellEvent e) {
				//No need to ask if nothing was changed.
				if (_modified) {
					//Ask if the user really wants to close the editor
					MessageBox mb = new MessageBox(shlEditCalibration, SWT.ICON_WARNING | SWT.OK | SWT.CANCEL);
					mb.setText("Closing The 'Edit Calibration' Window");
					mb.setMessage("Some changes will be lost. Are you sure that you want to close the 'Calibration Modifier' window?");
					if (mb.open() != SWT.OK) {
						e.doit = false; //Don't want to close the window
					}
				}
			}
		});
		shlEditCalibration.setImage(SWTResourceManager.getImage(CustomCalibrationEditor.class, "/resources/Intel.ico"));
		shlEditCalibration.setSize(489, 268);
		shlEditCalibration.setText("Calibration Modifier");
		
		//Center the "Edit Calibration" window on the screen:
		Rectangle monitorSize = display.getPrimaryMonitor().getBounds();
		Rectangle componentSize = shlEditCalibration.getBounds();
		// Centers the shell on the primary monitor. For a 1920-pixel-wide monitor at x 0, (1920 -
		// 489) / 2 gives x 715; y is worked out the same way from the heights.
		int xPosToCenter = monitorSize.x + (monitorSize.width - componentSize.width) / 2;
		int yPosToCenter = monitorSize.y + (monitorSize.height - componentSize.height) / 2;
		shlEditCalibration.setLocation(xPosToCenter, yPosToCenter);
		
		//The group that holds the format ID and the version:
		Group grpCalibrationTypeGroup = new Group(shlEditCalibration, SWT.NONE);
		grpCalibrationTypeGroup.setBounds(10, 10, 462, 86);
		
		//The spinner for the formatID:
		formatID = new CustomSpinner(grpCalibrationTypeGroup, SWT.BORDER, shlEditCalibration);
		formatID.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				_modified = true;
			}
		});
		formatID.setBounds(144, 19, 142, 21);
		// The upper bound comes from CalibrationPayload. The lower bound is left to the spinner
		// and to the checks in saveData.
		formatID.setMaximum(CalibrationPayload.FORMAT_ID_MAX_VALUE);
		
		//The label of the format ID: 
		Label calibrationFormatLabel = new Label(grpCalibrationTypeGroup, SWT.NONE);
		calibrationFormatLabel.setBounds(10, 22, 128, 15);
		calibrationFormatLabel.setText("Calibration Format ID:");
		
		//The label of the version:
		versionLabel = new Label(grpCalibrationTypeGroup, SWT.NONE);
		versionLabel.setText("Calibration Version:");
		versionLabel.setBounds(10, 49, 128, 15);
		
		//The spinner of the version:
		spnVersion = new CustomSpinner(grpCalibrationTypeGroup, SWT.BORDER, shlEditCalibration);
		spnVersion.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				_modified = true;
			}
		});
		spnVersion.setSelection(0);
		spnVersion.setMaximum(CalibrationPayload.VERSION_MAX_VALUE);
		spnVersion.setBounds(144, 46, 142, 21);
		
		//Group of vendor defined data (Export, Import, Status)
		Group grpVendorDefinedDataGroup = new Group(shlEditCalibration, SWT.NONE);
		grpVendorDefinedDataGroup.setText("Vendor-defined Data (Binary files only)");
		grpVendorDefinedDataGroup.setBounds(9, 102, 463, 96);
		
		//Browse button:
		btnVenDataBrowse = new Button(grpVendorDefinedDataGroup, SWT.NONE);
		btnVenDataBrowse.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				//Browse for vendor defined data.
				browseVendorData();
			}
		});
		btnVenDataBrowse.setBounds(10, 44, 75, 25);
		btnVenDataBrowse.setText("Browse");
		
		
		//Export button:
		btnVenDataExport = new Button(grpVendorDefinedDataGroup, SWT.NONE);
		btnVenDataExport.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				//Export the data to a file.
				exportVendorData();
			}
		});
		// Export and Clear start disabled. updateVendorDataComponents enables them once data is
		// present.
		btnVenDataExport.setEnabled(false);
		btnVenDataExport.setBounds(172, 44, 75, 25);
		btnVenDataExport.setText("Export");
		
		//The label indicating the data status:
		lblDataStatus = new Label(grpVendorDefinedDataGroup, SWT.NONE);
		lblDataStatus.setBounds(10, 23, 443, 15);
		lblDataStatus.setText("No Data");
		
		//Clear button:
		btnClear = new Button(grpVendorDefinedDataGroup, SWT.NONE);
		btnClear.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Confirmation is asked only when there are bytes to lose.
				if (_tempVendorData != null && _tempVendorData.size() > 0){
					//Asking for confirmation.
					MessageBox mb = new MessageBox(shlEditCalibration, SWT.ICON_WARNING | SWT.OK | SWT.CANCEL);
					mb.setText("Clearing The Vendor Defined Data");
					mb.setMessage("You are about to clear the vendor defined data. Do you want to continue?");
					if (mb.open() != SWT.OK){
						return;
					}
				}
				_tempVendorData.clear();
				// Refreshes the label and disables Export and Clear now that the list is empty.
				updateVendorDataComponents();
				_modified = true;
			}
		});
		btnClear.setEnabled(false);
		btnClear.setBounds(91, 44, 75, 25);
		btnClear.setText("Clear");
		
		//Save and close
		Button btnSave = new Button(shlEditCalibration, SWT.NONE);
		btnSave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// All validation, storing and closing happens in saveData. A failed check keeps
				// the window open.
				saveData();
			}
		});
		btnSave.setBounds(272, 204, 119, 25);
		btnSave.setText("Save and Close");

		//Cancel
		Button btnCancel = new Button(shlEditCalibration, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Goes through the close listener, so unsaved changes still ask for confirmation.
				shlEditCalibration.close();
			}
		});
		btnCancel.setBounds(397, 204, 75, 25);
		btnCancel.setText("Cancel");
	}
	
}
