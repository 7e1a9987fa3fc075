/*
 * Opens a modal editor for one virtual accelerometer, gyrometer or magnetometer calibration
 * payload. It either edits an existing payload or creates a new one for data type 2, 3 or 4. open
 * builds the widgets, fills them through fillData and blocks in its event loop until the shell is
 * disposed. Edits set the shared _modified flag, which the close handler checks before discarding
 * changes. saveData copies the widget values into the payload, registers a new payload with the
 * CalibrationEditorOpener and refreshes it before closing.
 */
package galveRen.gui.calibration;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

import galveRen.AgmVirtualCalibrationPayload;
import galveRen.CalibrationPayload;
import galveRen.Sensor;
import galveRen.VirtualAcclCalibrationPayload;
import galveRen.VirtualGyroCalibrationPayload;
import galveRen.VirtualMagCalibrationPayload;

import resources.CustomSpinner;

public class AgmVirtualCalibrationEditor implements
		CalibrationEditor {
	
	/** 
	 * Maximal angle value.
	 */
	private static final int ANGLE_MAXIMAL_VALUE = 360;

	protected Shell shlEditCalibration;
	private Text formatID;
	private Display display;
	private int _dataType;
	private CalibrationEditorOpener _parent = null;
	private Sensor _sensor = null;
	private boolean _modified = false;
	/**
	 * Null means a new payload of type _dataType is created on save; after a save it holds the
	 * saved payload.
	 */
	private AgmVirtualCalibrationPayload _data = null;
	private Label versionLabel;
	private CustomSpinner spnVersion;
	private String _givenFormatId;
	private Group grpData;
	private Label lblLidAngle;
	private CustomSpinner angle;
	private Button btnBaseSensor;

	/**
	 * Launch the application.
	 * @param args IS NOT USED.
	 */
	public static void main(String[] args) {
		try {
			AgmVirtualCalibrationEditor window = new AgmVirtualCalibrationEditor(null, VirtualAcclCalibrationPayload.CALIBRATION_TYPE, null);
			window.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Construct an instance of Virtual AGM Calibration Editor for an existing payload.
	 */
	public AgmVirtualCalibrationEditor(CalibrationEditorOpener parent, AgmVirtualCalibrationPayload data, Sensor sensor) 
	{
		// This constructor requires an existing payload; the null case belongs to the data-type
		// constructor.
		if(data == null)
		{
			throw new UnsupportedOperationException("Wrong usage of constructor. For null payload use the other constructor.");
		}
		_parent = parent;
		_data = data;
		_sensor = sensor;
	}
	
	/**
	 * Construct an instance of Virtual AGM Calibration Editor for a new
	 * calibration of the given data type.
	 */
	public AgmVirtualCalibrationEditor(CalibrationEditorOpener parent, int dataType, Sensor sensor) 
	{
		_parent = parent;
		_dataType = dataType;
		_sensor = sensor;
	}

	/**
	 * Open the window.
	 */
	@Override
	public void open() {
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
		// An existing payload supplies its own name; otherwise the name follows the data type, and
		// any type other than 2, 3 or 4 gets the generic virtual AGM name.
		if(_data != null)
		{
			return _data.getCalibrationDataString();
		}
		switch (_dataType) {
		case VirtualAcclCalibrationPayload.CALIBRATION_TYPE:
			return "Calibrated Accelerometer Calibration";
		case VirtualGyroCalibrationPayload.CALIBRATION_TYPE:
			return "Calibrated Gyrometer Calibration";
		case VirtualMagCalibrationPayload.CALIBRATION_TYPE:
			return "Calibrated Magnetometer Calibration";
		default:
			return "Virtual AGM Calibration";
		}
	}
	
	/**
	 * Save all the data
	 */
	public void saveData(){
		
		
		boolean newPayload = false;
				
		AgmVirtualCalibrationPayload vcalibration = _data;
		if(_data == null)
		{
			// Only data types 2, 3 and 4 map to payload classes; any other type throws before
			// anything is written.
			switch (_dataType) {
			case VirtualAcclCalibrationPayload.CALIBRATION_TYPE:
				vcalibration = new VirtualAcclCalibrationPayload();
				break;
			case VirtualGyroCalibrationPayload.CALIBRATION_TYPE:
				vcalibration = new VirtualGyroCalibrationPayload();
				break;
			case VirtualMagCalibrationPayload.CALIBRATION_TYPE:
				vcalibration = new VirtualMagCalibrationPayload();
				break;
			default:
				throw new UnsupportedOperationException("Unrecognized calibration data type.");
			}
			newPayload = true;
		}
	
		// The format ID is parsed back from the disabled text field, which fillData set either to
		// the payload's ID or to 1 for a new payload.
		vcalibration.setFormatID(Integer.valueOf(formatID.getText()));
		vcalibration.setVersion(spnVersion.getSelection());
		// The lid angle is stored even when "Sensor in Base" is unchecked and the angle spinner is
		// disabled.
		vcalibration.setSensorInBase(btnBaseSensor.getSelection());
		vcalibration.setLidAngle(angle.getSelection());
		
		// Only a newly created payload is handed to the parent; an existing one was changed in
		// place.
		if (newPayload) {
			_parent.addNewCalibration(_sensor, vcalibration);
		}
		
		_data = vcalibration;
		// Cleared before close so the close handler does not warn; the parent is then marked
		// modified and its calibration data refreshed.
		_modified = false;
		_parent.setModified();
		_parent.refreshCalibrationData();
		shlEditCalibration.close();
	}
	
	/**
	 * Fill all the data in relevant parts of the window.
	 */
	public void fillData(){
		// New payloads get format ID 1 and version 0. The type check here matches saveData, so an
		// unknown type fails as soon as the window opens. The checkbox and angle keep their
		// initial state, leaving the angle disabled.
		if (_data == null) {
			switch (_dataType) {
			case VirtualAcclCalibrationPayload.CALIBRATION_TYPE:
				formatID.setText(String.valueOf(VirtualAcclCalibrationPayload.LATEST_FORMAT_ID));
				break;
			case VirtualGyroCalibrationPayload.CALIBRATION_TYPE:
				formatID.setText(String.valueOf(VirtualGyroCalibrationPayload.LATEST_FORMAT_ID));
				break;
			case VirtualMagCalibrationPayload.CALIBRATION_TYPE:
				formatID.setText(String.valueOf(VirtualMagCalibrationPayload.LATEST_FORMAT_ID));
				break;
			default:
				throw new UnsupportedOperationException("Unrecognized calibration data type.");
			}
			spnVersion.setSelection(0);
			// Setting the fields fires their modify listeners, so the flag is reset after filling.
			_modified = false;
		} else {
			formatID.setText(String.valueOf(_data.getFormatID()));
			_givenFormatId = String.valueOf(_data.getFormatID());
			spnVersion.setSelection(_data.getVersion());
			btnBaseSensor.setSelection(_data.getSensorInBase());
			angle.setSelection(_data.getLidAngle());
			// Runs after the checkbox is restored so the angle's enabled state matches the loaded
			// payload.
			setFieldsAvailability();
			_modified = false;
		}		
	}
	
	/**
	 * Set all the enable/disable states of fields
	 */
	public void setFieldsAvailability(){
		// The lid angle applies only when the sensor is in the base; unchecking the box disables
		// both the spinner and its label.
		angle.setEnabled(btnBaseSensor.getSelection());
		lblLidAngle.setEnabled(btnBaseSensor.getSelection());
	}

	/**
	 * Create contents of the window.
	 */
	protected void createContents() {
		shlEditCalibration = new Shell(SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE | SWT.MIN);
		shlEditCalibration.addShellListener(new ShellAdapter() {
			// OK discards the edits and lets the shell close; Cancel or dismissing the box sets
			// doit to false.
			public void shellClosed(ShellEvent e) {
				if (_modified) {
					MessageBox msgBox = new MessageBox(shlEditCalibration,SWT.CANCEL | SWT.OK | SWT.ICON_WARNING);
					msgBox.setText("Closing The 'Edit Calibration' Window");
					msgBox.setMessage("Some changes will be lost. Are you sure that you want to close the 'Calibration Modifier' window?");
					int answer = msgBox.open();
					if (answer != SWT.OK) {
						e.doit = false;
					}
				}
			}
		});
		shlEditCalibration.setImage(SWTResourceManager.getImage(AgmVirtualCalibrationEditor.class, "/resources/Intel.ico"));
		shlEditCalibration.setSize(489, 268);
		shlEditCalibration.setText("Calibration Modifier");
		
		// Setting the dialog position to the center of the primary monitor
		final Rectangle monitor_bound = display.getPrimaryMonitor().getBounds();
		final Rectangle shell_bound = shlEditCalibration.getBounds();
		// Centres the shell on the primary monitor, e.g. a 1920x1080 monitor at 0,0 and this
		// 489x268 shell give x = 1431 / 2 = 715 and y = 812 / 2 = 406.
		final int x = monitor_bound.x + (monitor_bound.width - shell_bound.width) / 2;
		final int y = monitor_bound.y + (monitor_bound.height - shell_bound.height) / 2;
		shlEditCalibration.setLocation(x,y);
		
		Group grpFormat = new Group(shlEditCalibration, SWT.NONE);
		grpFormat.setBounds(10, 10, 462, 83);
		
		formatID = new Text(grpFormat, SWT.BORDER);
		// Disabled, so the format ID changes only through fillData.
		formatID.setEnabled(false);
		formatID.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				_modified = true;
				
			}
		});
		formatID.setBounds(144, 19, 142, 21);
		
		Label lblFormatId = new Label(grpFormat, SWT.NONE);
		lblFormatId.setBounds(10, 22, 128, 15);
		lblFormatId.setText("Calibration Format ID:");
		
		versionLabel = new Label(grpFormat, SWT.NONE);
		versionLabel.setText("Calibration Version:");
		versionLabel.setBounds(10, 49, 128, 15);
		
		spnVersion = new CustomSpinner(grpFormat, SWT.BORDER, shlEditCalibration);
		spnVersion.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				_modified = true;
				
			}
		});
		spnVersion.setBounds(144, 46, 142, 21);
		spnVersion.setMaximum(CalibrationPayload.VERSION_MAX_VALUE);
		
		Button btnSave = new Button(shlEditCalibration, SWT.NONE);
		btnSave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				saveData();
			}
		});
		btnSave.setBounds(272, 204, 119, 25);
		btnSave.setText("Save and Close");
		
		Button btnCancel = new Button(shlEditCalibration, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shlEditCalibration.close();
			}
		});
		btnCancel.setBounds(397, 204, 75, 25);
		btnCancel.setText("Cancel");
		
		grpData = new Group(shlEditCalibration, SWT.NONE);
		grpData.setText("Data");
		grpData.setBounds(10, 99, 462, 83);
		
		lblLidAngle = new Label(grpData, SWT.NONE);
		lblLidAngle.setEnabled(false);
		lblLidAngle.setText("Fixed Lid Orientation (degrees):");
		lblLidAngle.setBounds(10, 54, 175, 15);
		
		btnBaseSensor = new Button(grpData, SWT.CHECK);
		btnBaseSensor.setBounds(10, 27, 93, 16);
		btnBaseSensor.setText("Sensor in Base");
		// Both selection events mark the editor modified and update the angle fields' enabled
		// state.
		btnBaseSensor.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				_modified = true;  
				setFieldsAvailability();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				_modified = true;  
				setFieldsAvailability();
			}
		});
		
		angle = new CustomSpinner(grpData, SWT.BORDER, shlEditCalibration);
		angle.setEnabled(false);
		angle.setMaximum(ANGLE_MAXIMAL_VALUE);
		angle.setBounds(190, 51, 142, 22);
		angle.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				_modified = true;
			}
		});

	}
}
