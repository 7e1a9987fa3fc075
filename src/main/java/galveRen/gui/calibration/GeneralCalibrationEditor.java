/*
 * Edits one motion-sensor calibration payload in a modal window: a 3x3 scaling and rotation matrix
 * of doubles, an integer X/Y/Z offset, a 3x3 axis-mapping matrix of -1/0/1 values, and a block of
 * vendor-defined bytes. open() builds the widgets, fills them from the payload or from identity
 * defaults, and then runs the event loop until the shell is disposed. Every edit widget sets the
 * shared _modified flag, and the close handler reads it to ask before discarding changes. Saving
 * checks the input, writes the widget values into the existing payload or a new one, tells the
 * opener, and closes. Vendor bytes are kept in the working list _tempVendorData, which fillData
 * copies in, import and clear change, and saveData hands to the payload.
 */
package galveRen.gui.calibration;

import Jama.Matrix;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;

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
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

import galveRen.GeneralCalibrationPayload;
import galveRen.Sensor;

import resources.CustomSpinner;
import resources.DoubleHolder;

public class GeneralCalibrationEditor implements CalibrationEditor {
	/**
	 * Number of fractional digits given to each DoubleHolder cell of the scaling matrix.
	 */
	final static private int DOUBLE_PRECISION = 4;
	
	private Display display = null;
	protected Shell shlEditCalibration = null;

	/**
	 * Shows the format ID. The widget is disabled, and saveData parses its text with
	 * Integer.valueOf, so it must always hold an integer string; fillData always sets one.
	 */
	private Text formatID;
	
	/**
	 * Working copy of the vendor bytes. It stays null until browseVendorData, fillData or saveData
	 * creates it, and it reaches the payload only when saveData runs.
	 */
	private ArrayList <Byte> _tempVendorData = null;
	
	/**
	 * Opener that is notified on save. It is null when launched from main, and then saving only
	 * updates _data.
	 */
	private CalibrationEditorOpener _parent = null;
	private Sensor _sensor = null;
	/**
	 * Dirty flag. The modify listeners, a file import and Clear set it, fillData and saveData clear
	 * it, and the shell's close handler reads it.
	 */
	private boolean _modified = false;
	
	/**
	 * Payload being edited. When it is null, saveData creates a new payload and registers it with
	 * the opener.
	 */
	private GeneralCalibrationPayload _data = null;

	/**
	 * Cells of the scaling matrix, named by row then column: mat12 is row 1, column 2, which is
	 * how saveData lays them out in tempMat.
	 */
	private DoubleHolder mat33;
	private DoubleHolder mat23;
	private DoubleHolder mat13;
	private DoubleHolder mat12;
	private DoubleHolder mat22;
	private DoubleHolder mat32;
	private DoubleHolder mat31;
	private DoubleHolder mat21;
	private DoubleHolder mat11;

	/**
	 * Offset spinners, then the axis-mapping spinners; as with the matrix cells, xy is row X,
	 * column Y.
	 */
	private CustomSpinner offsetX;
	private CustomSpinner offsetY;
	private CustomSpinner offsetZ;
	private CustomSpinner zx;
	private CustomSpinner zy;
	private CustomSpinner zz;
	private CustomSpinner yz;
	private CustomSpinner yy;
	private CustomSpinner yx;
	private CustomSpinner xx;
	private CustomSpinner xy;
	private CustomSpinner xz;
	
	private Button btnVenDataBrowse;
	private Button btnVenDataExport;
	/**
	 * Shows "Contains Data" or "No Data" for the vendor bytes, kept in step by
	 * updateVendorDataComponents.
	 */
	private Label lblDataStatus;
	private Button btnClear;
	private Label lblRowX;
	private Label lblRowY;
	private Label lblRowZ;
	private Label lblColumnX;
	private Label lblColumnY;
	private Label lblColumnZ;

	/**
	 * Launch the application.
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			// Runs standalone with no opener, payload or sensor, so the editor starts from
			// defaults and the offset group shows no units.
			GeneralCalibrationEditor window = new GeneralCalibrationEditor(null, null, null);
			window.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Constructor
	 * @param parent the parent caller
	 * @param body the calibration payload (if null, the general editor will create a new payload)
	 * @param sensor The sensor to which the calibration belongs
	 */
	public GeneralCalibrationEditor (final CalibrationEditorOpener parent, final GeneralCalibrationPayload body, final Sensor sensor) {
		// Only stores the references; no widgets exist until open() calls createContents.
		_parent = parent;
		_data = body;
		_sensor = sensor;
	}
	
	/**
	 * Open the window.
	 */
	@Override
	public void open() {
		display = Display.getDefault();
		// Order matters: fillData writes into widgets that createContents makes, and both run
		// before the shell is shown so the first frame already shows the data.
		createContents();
		fillData();
		shlEditCalibration.open();
		shlEditCalibration.layout();
		
		// Blocks here, dispatching events, until the shell is disposed by Save and Close, Cancel
		// or the title-bar close.
		while (!shlEditCalibration.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
	
	/**
	 * Browse for a file to export the data to.
	 */
	public void exportVendorData () {
		// An empty list has nothing to write, so this returns before any dialog is shown.
		if (_tempVendorData != null && _tempVendorData.size() == 0)
			return;
		
		byte [] dataByte = null;
		
		FileDialog dialog = new FileDialog (shlEditCalibration, SWT.SAVE);
		String fileName = null;

		dialog.setText("Export Vendor Data");
		dialog.setFilterPath("C:/");
		dialog.setFilterExtensions (new String[] {"*.*"});
		
		fileName = dialog.open();
		
		if (fileName != null && !fileName.isEmpty()) {
			// Unboxes the list into a plain byte array in the same order, as Files.write needs.
			dataByte = new byte[_tempVendorData.size()];
			
			for (int i = 0; i < dataByte.length; i++) {
				dataByte[i] = _tempVendorData.get(i).byteValue();
			}
			
			try {
				// Files.write with no options creates the file or truncates an existing one before
				// writing.
				Files.write(Paths.get(fileName), dataByte);
			} catch (IOException e) {
				/// An error occurred when trying to write the data
				MessageBox error = new MessageBox (shlEditCalibration, SWT.ICON_ERROR | SWT.OK);
				error.setText("Exporting Vendor Data");
				error.setMessage("Exporting The Vendor Data Failed");
				error.open();
			}
		}
	}
	
	@Override
	/**
	 * Return the format name
	 */
	public String getCalibrationFormatName() {
		// Fixed display name for this payload format.
		return "Intel 3D Motion Sensor Calibration";
	}
	
	/**
	 * Browse for a file to import the new data from.
	 */
	public void browseVendorData() {
		
		// Asks before replacing existing bytes; choosing Cancel leaves the list and the UI
		// unchanged.
		if (_tempVendorData != null && _tempVendorData.size() > 0) {
			MessageBox msg = new MessageBox (shlEditCalibration, SWT.OK | SWT.ICON_WARNING | SWT.CANCEL);
			msg.setText("Loading New Vendor Defined Data");
			msg.setMessage("Loading new data will override the old one. Do you want to continue?");
			
			int selection = msg.open();
			
			if (selection != SWT.OK)
				return;
		}
		
		// Creates the list on first use; it is emptied only once a file has been chosen.
		if (_tempVendorData == null) {
			_tempVendorData = new ArrayList <Byte>();
		}
		
		
		byte [] dataByte = null;
		
		FileDialog dialog = new FileDialog (shlEditCalibration, SWT.OPEN);
		String fileName = null;
		
		dialog.setText("Import Vendor Data");
		dialog.setFilterPath("C:/");
		dialog.setFilterExtensions (new String[] {"*.*"});
		
		fileName = dialog.open(); /// Get the user's file
		
		if (fileName != null && !fileName.isEmpty()) {
			_tempVendorData.clear();
			try {
				// Reads the whole file into memory at once and then boxes each byte into the list,
				// so the list length equals the file size.
				dataByte = Files.readAllBytes(Paths.get(fileName)); /// Get the new data
				
				for (int i = 0; i < dataByte.length; i++) {
					_tempVendorData.add(dataByte[i]);
				}
				
			} catch (IOException e) {
				// readAllBytes throws before any byte is added, so after a failed read the list
				// stays empty.
				MessageBox msg = new MessageBox (shlEditCalibration, SWT.ICON_ERROR | SWT.OK);
				msg.setText("Loading Failed");
				msg.setMessage("The loading of the new data failed");
				msg.open();
			}
			
			// Refreshes the status label and buttons and marks the window dirty, whether the read
			// succeeded or not.
			updateVendorDataComponents();
			_modified = true;
		}
		
	}
	
	/**
	 * Update vendor data components
	 */
	public void updateVendorDataComponents () {
		// Export and Clear are enabled only when at least one byte is held; a null or empty list
		// shows "No Data".
		if (_tempVendorData != null && _tempVendorData.size() > 0) {
			lblDataStatus.setText("Contains Data");
			btnVenDataExport.setEnabled(true);
			btnClear.setEnabled(true);
		}
		
		else {
			lblDataStatus.setText("No Data");
			btnVenDataExport.setEnabled(false);
			btnClear.setEnabled(false);
		}
	}

	/**
	 * Throws an exception in case of missing or ambiguous input
	 * @throws Exception
	 */
	public void checkInput() throws Exception {
		// Rejects a scaling row that is exactly zero in all three cells. The test is exact, so a
		// row such as (0.0001, 0, 0) passes.
		if ((mat11.getValue() == 0 && mat12.getValue() == 0 && mat13.getValue() == 0)
				|| (mat21.getValue() == 0 && mat22.getValue() == 0 && mat23.getValue() == 0)
				||(mat31.getValue() == 0 && mat32.getValue() == 0 && mat33.getValue() == 0)){
		throw new Exception("The scaling matrix cannot hold a line of zeros");
		}
		else if ((xx.getSelection() == 0 && xy.getSelection() == 0 && xz.getSelection() == 0)
				|| (yx.getSelection() == 0 && yy.getSelection() == 0 && yz.getSelection() == 0)
				||(zx.getSelection() == 0 && zy.getSelection() == 0 && zz.getSelection() == 0)){
		throw new Exception("The axis mapping matrix cannot hold a line of zeros");
		}
	}
	
	/**
	 * Save the data into the struct
	 */
	public void saveData () {
		boolean newBody = false; /// Marks if we should add the new body to the parent's payload list
		
		try {
			// Hard errors stop the save and keep the window open. The matrix checks below are
			// warnings that the user may choose to override.
			checkInput ();
		}
		catch (Exception e) {
			MessageBox msg = new MessageBox (shlEditCalibration, SWT.ICON_ERROR | SWT.OK);
			msg.setText("Invalid Input");
			msg.setMessage(e.getMessage());
			msg.open();
			return;
		}
		
		GeneralCalibrationPayload data = _data;
		
		// Editing an existing payload changes it in place; only a missing payload gets a fresh
		// object and the newBody flag.
		if (data == null) {
			data = new GeneralCalibrationPayload ();
			newBody = true;
		}
		
		// Integer.valueOf throws NumberFormatException on non-numeric text; the disabled field
		// holds only what fillData wrote.
		data.setFormatID(Integer.valueOf(formatID.getText()));
		
		/// Check the scaling matrix
		{
			double [][] tempMat = {
					{mat11.getValue(), mat12.getValue(), mat13.getValue()},
					{mat21.getValue(), mat22.getValue(), mat23.getValue()},
					{mat31.getValue(), mat32.getValue(), mat33.getValue()}
			};
			
			// Wraps the cells in a Jama Matrix so the payload's own validator can judge them. OK
			// goes on with the save; Cancel or closing the box returns with the window still open.
			if (!GeneralCalibrationPayload.isValidScalingMatrix(new Matrix (tempMat))) {
				MessageBox msg = new MessageBox (shlEditCalibration, SWT.OK | SWT.ICON_WARNING | SWT.CANCEL);
				msg.setText("Bad Scaling and Rotation Matrix Values");
				msg.setMessage("The values you entered in the Scaling and Rotation Matrix could not have been outputted by Intel’s Calibration Tool. An invalid matrix will result in data loss.\n\nWe recommend that you click Cancel and double-check the values.");
				
				if (msg.open() != SWT.OK) {
					return;
				}
			}
		}
		
		/// Check the axis mapping
		{
			double [][] tempMat = {
					{xx.getSelection(), xy.getSelection(), xz.getSelection()},
					{yx.getSelection(), yy.getSelection(), yz.getSelection()},
					{zx.getSelection(), zy.getSelection(), zz.getSelection()}
			};
			
			// Same pattern for the axis mapping; the message states the rule that each row and
			// column has exactly one entry of 1 or -1.
			if (!GeneralCalibrationPayload.isValidAxisMapping(new Matrix (tempMat))) {
				MessageBox msg = new MessageBox (shlEditCalibration, SWT.OK | SWT.ICON_WARNING | SWT.CANCEL);
				msg.setText("Bad Axis Mapping Values");
				msg.setMessage("The values you entered in the axis mapping matrix are invalid and will result in data loss. Each row and column in the matrix must contain two elements equal to 0 and one element equal to 1 or -1.\n\nClick Cancel to return to the window and fix the issue.");
				
				if (msg.open() != SWT.OK) {
					return;
				}
			}
		}
		
		/// Get the fractional matrix
		{
			// Key names Mat11..Mat33 must match those fillData reads back, or a reopened editor
			// will not find them.
			HashMap <String, Double> fractionalMatrix = new HashMap <String, Double> ();
			fractionalMatrix.put("Mat11", mat11.getValue());
			fractionalMatrix.put("Mat12", mat12.getValue());
			fractionalMatrix.put("Mat13", mat13.getValue());
			fractionalMatrix.put("Mat21", mat21.getValue());
			fractionalMatrix.put("Mat22", mat22.getValue());
			fractionalMatrix.put("Mat23", mat23.getValue());
			fractionalMatrix.put("Mat31", mat31.getValue());
			fractionalMatrix.put("Mat32", mat32.getValue());
			fractionalMatrix.put("Mat33", mat33.getValue());
			data.setFractionalMatrix(fractionalMatrix);
		}
		
		/// Get the offset
		{
			// Writes into the map that getOffset returns instead of replacing it with a new one.
			data.getOffset().put("OffsetX", offsetX.getSelection());
			data.getOffset().put("OffsetY", offsetY.getSelection());
			data.getOffset().put("OffsetZ", offsetZ.getSelection());
		}
		
		/// Get the axis mapping
		{
			HashMap <String, Integer> axisMapping = new HashMap <String, Integer> ();
			axisMapping.put("XX", xx.getSelection());
			axisMapping.put("XY", xy.getSelection());
			axisMapping.put("XZ", xz.getSelection());
			axisMapping.put("YX", yx.getSelection());
			axisMapping.put("YY", yy.getSelection());
			axisMapping.put("YZ", yz.getSelection());
			axisMapping.put("ZX", zx.getSelection());
			axisMapping.put("ZY", zy.getSelection());
			axisMapping.put("ZZ", zz.getSelection());
			
			// setAxisMapping is declared to throw. On failure the stack trace is printed and the
			// method returns without notifying the opener or closing.
			try {
				data.setAxisMapping(axisMapping);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
		
		// Makes sure a non-null list is handed to the payload, even if no vendor data was ever
		// loaded.
		if (_tempVendorData == null)
			_tempVendorData = new ArrayList <Byte> ();
		
		data.setVendorDefinedData(_tempVendorData);
		
		// Only a newly created payload is added to the opener; an existing one was changed in
		// place and just needs a refresh and the modified mark.
		if (_parent != null) {
			if (newBody) {
				_parent.addNewCalibration(_sensor, data);
			}
			
			_parent.refreshCalibrationData();
			_parent.setModified ();
		}
		
		// Keeps the saved payload and clears the dirty flag before close(), so the shellClosed
		// handler does not ask for confirmation after a save.
		_data = data;
		_modified = false;
		shlEditCalibration.close();
	}
	
	/**
	 * Fill the window with data from the calibration body
	 */
	public void fillData () {
		// Defaults for a new payload: identity scaling matrix, zero offset, and an identity axis
		// mapping in which X, Y and Z each map to themselves. These pass checkInput.
		if (_data == null) {
			formatID.setText("0");
			
			/// A starting identity matrix
			mat11.setValue(1);
			mat12.setValue(0);
			mat13.setValue(0);
			mat21.setValue(0);
			mat22.setValue(1);
			mat23.setValue(0);
			mat31.setValue(0);
			mat32.setValue(0);
			mat33.setValue(1);
			
			offsetX.setSelection(0);
			offsetY.setSelection(0);
			offsetZ.setSelection(0);
			
			xx.setSelection(1);
			xy.setSelection(0);
			xz.setSelection(0);
			yx.setSelection(0);
			yy.setSelection(1);
			yz.setSelection(0);
			zx.setSelection(0);
			zy.setSelection(0);
			zz.setSelection(1);
			
			// setText on formatID fires its ModifyListener and sets _modified, so the flag is
			// reset after the programmatic fill.
			_modified = false;
			return;
		}
		
		// Reads the same keys that saveData writes; each map must already contain every key used
		// here.
		formatID.setText(String.valueOf(_data.getFormatID()));
		
		mat11.setValue(_data.getFractionalMatrix().get("Mat11"));
		mat12.setValue(_data.getFractionalMatrix().get("Mat12"));
		mat13.setValue(_data.getFractionalMatrix().get("Mat13"));
		mat21.setValue(_data.getFractionalMatrix().get("Mat21"));
		mat22.setValue(_data.getFractionalMatrix().get("Mat22"));
		mat23.setValue(_data.getFractionalMatrix().get("Mat23"));
		mat31.setValue(_data.getFractionalMatrix().get("Mat31"));
		mat32.setValue(_data.getFractionalMatrix().get("Mat32"));
		mat33.setValue(_data.getFractionalMatrix().get("Mat33"));
		
		offsetX.setSelection(_data.getOffset().get("OffsetX"));
		offsetY.setSelection(_data.getOffset().get("OffsetY"));
		offsetZ.setSelection(_data.getOffset().get("OffsetZ"));
		
		xx.setSelection(_data.getAxisMappingTable().get("XX"));
		xy.setSelection(_data.getAxisMappingTable().get("XY"));
		xz.setSelection(_data.getAxisMappingTable().get("XZ"));
		
		yx.setSelection(_data.getAxisMappingTable().get("YX"));
		yy.setSelection(_data.getAxisMappingTable().get("YY"));
		yz.setSelection(_data.getAxisMappingTable().get("YZ"));
		
		zx.setSelection(_data.getAxisMappingTable().get("ZX"));
		zy.setSelection(_data.getAxisMappingTable().get("ZY"));
		zz.setSelection(_data.getAxisMappingTable().get("ZZ"));
		
		// Copies the bytes one by one into the working list, so Browse and Clear work on that copy
		// rather than on the payload's own list until save.
		if (_tempVendorData == null)
			_tempVendorData = new ArrayList <Byte> ();
		
		_tempVendorData.clear();
		
		if (_data.getVendorDefinedData() != null) {
			for (Byte el : _data.getVendorDefinedData()) {
				_tempVendorData.add(el);
			}
		}
		
		// Brings the status label and the Export and Clear buttons in line with the copied bytes.
		updateVendorDataComponents();
		
		// The programmatic updates above went through the modify listeners, so the window starts
		// clean.
		_modified = false;
	}
	
	/**
	 * Return the units of the offset values for the sensor's type
	 */
	public String getOffsetUnits() {
		// With no sensor there are no units, and createContents then leaves the suffix off the
		// offset group title.
		if (_sensor == null)
			return "";
		
		// Picks the unit string from the sensor type id; any type not listed returns an empty
		// string.
		switch (_sensor.getLuid().getSensorTypeId()) {
			case 115: /// Accelerometer
				return "microgo";
			case 118: /// Gyrometer
				return "10^-5 dps";
			case 527: /// Compass
				return "microGauss";
			default: return "";
		}
		
	}
	
	/**
	 * Create contents of the window.
	 */
	protected void createContents() {
		// Application-modal window with close, minimize and title only, so it cannot be resized or
		// maximized. All children below use fixed pixel bounds.
		shlEditCalibration = new Shell(SWT.CLOSE | SWT.MIN | SWT.TITLE | SWT.APPLICATION_MODAL);
		shlEditCalibration.addShellListener(new ShellAdapter() {
			@Override
			public void shellClosed(ShellEvent e) {
				// Runs for every close path: the title bar, Cancel, and saveData. Setting e.doit
				// to false vetoes the close when the user picks Cancel on the warning.
				if (_modified) {
					MessageBox msg = new MessageBox (shlEditCalibration, SWT.OK | SWT.ICON_WARNING | SWT.CANCEL);
					msg.setText("Closing The 'Edit Calibration' Window");
					msg.setMessage("Some changes will be lost. Are you sure that you want to close the 'Calibration Modifier' window?");
					
					if (msg.open() != SWT.OK) {
						e.doit = false;
						return;
					}
				}
			}
		});
		
		/// Set the image
		shlEditCalibration.setImage(SWTResourceManager.getImage(GeneralCalibrationEditor.class, "/resources/Intel.ico"));
		
		// Fixed size, since all controls are placed at absolute positions rather than by a layout.
		shlEditCalibration.setSize(489, 592);
		shlEditCalibration.setText("Calibration Modifier");
		
		/// Get the size of the primary monitor
		Rectangle primaryRect = display.getPrimaryMonitor().getBounds();
		Rectangle clientRect = shlEditCalibration.getBounds();
		
		/// Center the window on the primary monitor
		int x, y;
		// Centers on the primary monitor. For example, a 1920x1080 monitor at (0,0) and a 489x592
		// shell give x = (1920-489)/2 = 715 and y = (1080-592)/2 = 244.
		x = primaryRect.x + (primaryRect.width - clientRect.width) / 2;
		y = primaryRect.y + (primaryRect.height - clientRect.height) / 2;
		shlEditCalibration.setLocation(x, y);
		
		Group identityGroup = new Group(shlEditCalibration, SWT.NONE);
		identityGroup.setBounds(10, 10, 462, 62);
		
		formatID = new Text(identityGroup, SWT.BORDER);
		formatID.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				_modified = true;
			}
		});
		// Displayed only; the ID is set by fillData and cannot be typed.
		formatID.setEnabled(false);
		formatID.setBounds(144, 19, 142, 21);
		
		Label lblCalibrationFormatId = new Label(identityGroup, SWT.NONE);
		lblCalibrationFormatId.setEnabled(false);
		lblCalibrationFormatId.setBounds(10, 22, 128, 15);
		lblCalibrationFormatId.setText("Calibration Format ID:");
		
		Group scalingGroup = new Group(shlEditCalibration, SWT.NONE);
		scalingGroup.setText("Scaling and Rotation");
		scalingGroup.setBounds(10, 78, 462, 183);
		
		Group matrixGroup = new Group(scalingGroup, SWT.NONE);
		matrixGroup.setText("Matrix");
		matrixGroup.setBounds(10, 24, 272, 129);
		
		// Each of the nine cells follows the same pattern: range -10 to 10, DOUBLE_PRECISION
		// decimals, and a listener that marks the window dirty. The rows sit at y = 24, 57 and 90,
		// the columns at x = 10, 96 and 182.
		mat11 = new DoubleHolder(matrixGroup, SWT.BORDER, shlEditCalibration, DOUBLE_PRECISION);
		mat11.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				_modified = true;
			}
		});
		mat11.setBounds(10, 24, 80, 27);
		mat11.setMaximum(GeneralCalibrationPayload.MATRIX_CELL_ABS_MAX_VALUE);
		mat11.setMinimum(-GeneralCalibrationPayload.MATRIX_CELL_ABS_MAX_VALUE);
		mat11.setFont(SWTResourceManager.getFont("Segoe UI", 10, SWT.NORMAL));
		
		mat12 = new DoubleHolder(matrixGroup, SWT.BORDER, shlEditCalibration, DOUBLE_PRECISION);
		mat12.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				_modified = true;
			}
		});
		mat12.setBounds(96, 24, 80, 27);
		mat12.setMaximum(GeneralCalibrationPayload.MATRIX_CELL_ABS_MAX_VALUE);
		mat12.setMinimum(-GeneralCalibrationPayload.MATRIX_CELL_ABS_MAX_VALUE);
		mat12.setFont(SWTResourceManager.getFont("Segoe UI", 10, SWT.NORMAL));
		
		mat13 = new DoubleHolder(matrixGroup, SWT.BORDER, shlEditCalibration, DOUBLE_PRECISION);
		mat13.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				_modified = true;
			}
		});
		mat13.setBounds(182, 24, 80, 27);
		mat13.setMaximum(GeneralCalibrationPayload.MATRIX_CELL_ABS_MAX_VALUE);
		mat13.setMinimum(-GeneralCalibrationPayload.MATRIX_CELL_ABS_MAX_VALUE);
		mat13.setFont(SWTResourceManager.getFont("Segoe UI", 10, SWT.NORMAL));
		
		mat21 = new DoubleHolder(matrixGroup, SWT.BORDER, shlEditCalibration, DOUBLE_PRECISION);
		mat21.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				_modified = true;
			}
		});
		mat21.setBounds(10, 57, 80, 27);
		mat21.setMaximum(GeneralCalibrationPayload.MATRIX_CELL_ABS_MAX_VALUE);
		mat21.setMinimum(-GeneralCalibrationPayload.MATRIX_CELL_ABS_MAX_VALUE);
		mat21.setFont(SWTResourceManager.getFont("Segoe UI", 10, SWT.NORMAL));
		
		mat22 = new DoubleHolder(matrixGroup, SWT.BORDER, shlEditCalibration, DOUBLE_PRECISION);
		mat22.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				_modified = true;
			}
		});
		mat22.setBounds(96, 57, 80, 27);
		mat22.setMaximum(GeneralCalibrationPayload.MATRIX_CELL_ABS_MAX_VALUE);
		mat22.setMinimum(-GeneralCalibrationPayload.MATRIX_CELL_ABS_MAX_VALUE);
		mat22.setFont(SWTResourceManager.getFont("Segoe UI", 10, SWT.NORMAL));
		
		mat23 = new DoubleHolder(matrixGroup, SWT.BORDER, shlEditCalibration, DOUBLE_PRECISION);
		mat23.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				_modified = true;
			}
		});
		mat23.setBounds(182, 57, 80, 27);
		mat23.setMaximum(GeneralCalibrationPayload.MATRIX_CELL_ABS_MAX_VALUE);
		mat23.setMinimum(-GeneralCalibrationPayload.MATRIX_CELL_ABS_MAX_VALUE);
		mat23.setFont(SWTResourceManager.getFont("Segoe UI", 10, SWT.NORMAL));
		
		mat31 = new DoubleHolder(matrixGroup, SWT.BORDER, shlEditCalibration, DOUBLE_PRECISION);
		mat31.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				_modified = true;
			}
		});
		mat31.setBounds(10, 90, 80, 27);
		mat31.setMaximum(GeneralCalibrationPayload.MATRIX_CELL_ABS_MAX_VALUE);
		mat31.setMinimum(-GeneralCalibrationPayload.MATRIX_CELL_ABS_MAX_VALUE);
		mat31.setFont(SWTResourceManager.getFont("Segoe UI", 10, SWT.NORMAL));
		
		mat32 = new DoubleHolder(matrixGroup, SWT.BORDER, shlEditCalibration, DOUBLE_PRECISION);
		mat32.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				_modified = true;
			}
		});
		mat32.setBounds(96, 90, 80, 27);
		mat32.setMaximum(GeneralCalibrationPayload.MATRIX_CELL_ABS_MAX_VALUE);
		mat32.setMinimum(-GeneralCalibrationPayload.MATRIX_CELL_ABS_MAX_VALUE);
		mat32.setFont(SWTResourceManager.getFont("Segoe UI", 10, SWT.NORMAL));
		
		mat33 = new DoubleHolder(matrixGroup, SWT.BORDER, shlEditCalibration, DOUBLE_PRECISION);
		mat33.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				_modified = true;
			}
		});
		mat33.setBounds(182, 90, 80, 27);
		mat33.setMaximum(GeneralCalibrationPayload.MATRIX_CELL_ABS_MAX_VALUE);
		mat33.setMinimum(-GeneralCalibrationPayload.MATRIX_CELL_ABS_MAX_VALUE);
		mat33.setFont(SWTResourceManager.getFont("Segoe UI", 10, SWT.NORMAL));
		
		
		Group offsetGroup = new Group(scalingGroup, SWT.NONE);
		// The title depends on _sensor, which the constructor sets before open(). For example, a
		// sensor of type 118 gives "Offset (10^-5 dps)".
		offsetGroup.setText("Offset" + (getOffsetUnits().length() > 0 ? " (" + getOffsetUnits() + ")" : ""));
		offsetGroup.setBounds(315, 24, 137, 129);
		
		offsetX = new CustomSpinner(offsetGroup, SWT.BORDER, shlEditCalibration);
		offsetX.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				_modified = true;
			}
		});
		
		offsetX.setBounds(10, 24, 80, 27);
		// Offsets may take any int value, so no range is imposed beyond the int type itself.
		offsetX.setMaximum(Integer.MAX_VALUE);
		offsetX.setMinimum(Integer.MIN_VALUE);
		offsetX.setFont(SWTResourceManager.getFont("Segoe UI", 10, SWT.NORMAL));
		
		offsetY = new CustomSpinner(offsetGroup, SWT.BORDER, shlEditCalibration);
		offsetY.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				_modified = true;
			}
		});
		
		offsetY.setBounds(10, 57, 80, 27);
		offsetY.setMaximum(Integer.MAX_VALUE);
		offsetY.setMinimum(Integer.MIN_VALUE);
		offsetY.setFont(SWTResourceManager.getFont("Segoe UI", 10, SWT.NORMAL));
		
		offsetZ = new CustomSpinner(offsetGroup, SWT.BORDER, shlEditCalibration);
		offsetZ.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				_modified = true;
			}
		});
		
		offsetZ.setBounds(10, 90, 80, 27);
		offsetZ.setMaximum(Integer.MAX_VALUE);
		offsetZ.setMinimum(Integer.MIN_VALUE);
		offsetZ.setFont(SWTResourceManager.getFont("Segoe UI", 10, SWT.NORMAL));
		
		// The "+" between the matrix group and the offset group reads as matrix plus offset.
		Label label = new Label(scalingGroup, SWT.NONE);
		label.setFont(SWTResourceManager.getFont("Segoe UI", 10, SWT.NORMAL));
		label.setBounds(295, 82, 11, 15);
		label.setText("+");
		
		Group grpAxisMapping = new Group(shlEditCalibration, SWT.NONE);
		grpAxisMapping.setText("Axis Mapping");
		grpAxisMapping.setBounds(10, 267, 463, 157);
		
		// Axis-mapping spinners are limited to -1, 0 and 1. The rows X, Y and Z sit at y = 43, 76
		// and 109, and the columns at x of about 127, 191 and 255, under the X/Y/Z header labels.
		xx = new CustomSpinner(grpAxisMapping, SWT.BORDER, shlEditCalibration);
		xx.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				_modified = true;
			}
		});
		
		xx.setMaximum(1);
		xx.setMinimum(-1);
		xx.setFont(SWTResourceManager.getFont("Segoe UI", 10, SWT.NORMAL));
		xx.setBounds(127, 43, 58, 27);
		
		xy = new CustomSpinner(grpAxisMapping, SWT.BORDER, shlEditCalibration);
		xy.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				_modified = true;
			}
		});
		
		xy.setMaximum(1);
		xy.setMinimum(-1);
		xy.setFont(SWTResourceManager.getFont("Segoe UI", 10, SWT.NORMAL));
		xy.setBounds(191, 43, 58, 27);
		
		xz = new CustomSpinner(grpAxisMapping, SWT.BORDER, shlEditCalibration);
		xz.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				_modified = true;
			}
		});
		
		xz.setMaximum(1);
		xz.setMinimum(-1);
		xz.setFont(SWTResourceManager.getFont("Segoe UI", 10, SWT.NORMAL));
		xz.setBounds(254, 43, 58, 27);
		
		yx = new CustomSpinner(grpAxisMapping, SWT.BORDER, shlEditCalibration);
		yx.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				_modified = true;
			}
		});
		
		yx.setMaximum(1);
		yx.setMinimum(-1);
		yx.setFont(SWTResourceManager.getFont("Segoe UI", 10, SWT.NORMAL));
		yx.setBounds(127, 76, 58, 27);
		
		yy = new CustomSpinner(grpAxisMapping, SWT.BORDER, shlEditCalibration);
		yy.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				_modified = true;
			}
		});
		
		yy.setMaximum(1);
		yy.setMinimum(-1);
		yy.setFont(SWTResourceManager.getFont("Segoe UI", 10, SWT.NORMAL));
		yy.setBounds(191, 76, 58, 27);
		
		yz = new CustomSpinner(grpAxisMapping, SWT.BORDER, shlEditCalibration);
		yz.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				_modified = true;
			}
		});
		
		yz.setMaximum(1);
		yz.setMinimum(-1);
		yz.setFont(SWTResourceManager.getFont("Segoe UI", 10, SWT.NORMAL));
		yz.setBounds(255, 76, 58, 27);
		
		zx = new CustomSpinner(grpAxisMapping, SWT.BORDER, shlEditCalibration);
		zx.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				_modified = true;
			}
		});
		zx.setMaximum(1);
		zx.setMinimum(-1);
		zx.setFont(SWTResourceManager.getFont("Segoe UI", 10, SWT.NORMAL));
		zx.setBounds(127, 109, 58, 27);
		
		zy = new CustomSpinner(grpAxisMapping, SWT.BORDER, shlEditCalibration);
		zy.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				_modified = true;
			}
		});
		
		zy.setMaximum(1);
		zy.setMinimum(-1);
		zy.setFont(SWTResourceManager.getFont("Segoe UI", 10, SWT.NORMAL));
		zy.setBounds(191, 109, 58, 27);
		
		zz = new CustomSpinner(grpAxisMapping, SWT.BORDER, shlEditCalibration);
		zz.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				_modified = true;
			}
		});
		
		zz.setMaximum(1);
		zz.setMinimum(-1);
		zz.setFont(SWTResourceManager.getFont("Segoe UI", 10, SWT.NORMAL));
		zz.setBounds(255, 109, 58, 27);
		
		// Row labels on the left ("X =", "Y =", "Z =") and column labels across the top name each
		// axis-mapping cell.
		lblRowX = new Label(grpAxisMapping, SWT.NONE);
		lblRowX.setBounds(98, 48, 23, 15);
		lblRowX.setText("X =");
		
		lblRowY = new Label(grpAxisMapping, SWT.NONE);
		lblRowY.setText("Y =");
		lblRowY.setBounds(98, 81, 23, 15);
		
		lblRowZ = new Label(grpAxisMapping, SWT.NONE);
		lblRowZ.setText("Z =");
		lblRowZ.setBounds(98, 114, 23, 15);
		
		lblColumnX = new Label(grpAxisMapping, SWT.NONE);
		lblColumnX.setBounds(153, 22, 32, 15);
		lblColumnX.setText("X");
		
		lblColumnY = new Label(grpAxisMapping, SWT.NONE);
		lblColumnY.setText("Y");
		lblColumnY.setBounds(214, 22, 32, 15);
		
		lblColumnZ = new Label(grpAxisMapping, SWT.NONE);
		lblColumnZ.setText("Z");
		lblColumnZ.setBounds(277, 22, 32, 15);
		
		Group vendorDataGroup = new Group(shlEditCalibration, SWT.NONE);
		vendorDataGroup.setText("Vendor-Defined Data");
		vendorDataGroup.setBounds(9, 430, 463, 82);
		
		btnVenDataBrowse = new Button(vendorDataGroup, SWT.NONE);
		btnVenDataBrowse.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Import is always available; browseVendorData itself asks before it overwrites
				// bytes already held.
				browseVendorData ();
			}
		});
		btnVenDataBrowse.setBounds(10, 44, 75, 25);
		btnVenDataBrowse.setText("Browse");
		
		btnVenDataExport = new Button(vendorDataGroup, SWT.NONE);
		btnVenDataExport.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				exportVendorData ();
			}
		});
		// Export and Clear start disabled; updateVendorDataComponents enables them once bytes are
		// present.
		btnVenDataExport.setEnabled(false);
		btnVenDataExport.setBounds(172, 44, 75, 25);
		btnVenDataExport.setText("Export");
		
		lblDataStatus = new Label(vendorDataGroup, SWT.NONE);
		lblDataStatus.setBounds(10, 23, 443, 15);
		lblDataStatus.setText("No Data");
		
		btnClear = new Button(vendorDataGroup, SWT.NONE);
		btnClear.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Asks only when there is data to lose. The button is enabled only in that state,
				// so the confirmation shows on every normal click.
				if (_tempVendorData != null && _tempVendorData.size() > 0) {
					MessageBox msg = new MessageBox (shlEditCalibration, SWT.OK | SWT.ICON_WARNING | SWT.CANCEL);
					msg.setText("Clearing The Vendor Defined Data");
					msg.setMessage("You are about to clear the vendor defined data. Do you want to continue?");
					
					int selection = msg.open();
					
					if (selection != SWT.OK)
						return;
				}
				
				_tempVendorData.clear();
				// Switches the label back to "No Data" and disables Export and Clear now that the
				// list is empty.
				updateVendorDataComponents();
				_modified = true;
			}
		});
		btnClear.setEnabled(false);
		btnClear.setBounds(91, 44, 75, 25);
		btnClear.setText("Clear");
		
		Button btnSaveAndClose = new Button(shlEditCalibration, SWT.NONE);
		btnSaveAndClose.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// saveData closes the shell itself, but only on success; on invalid input or a
				// cancelled warning the window stays open.
				saveData();
			}
		});
		btnSaveAndClose.setBounds(270, 528, 122, 25);
		btnSaveAndClose.setText("Save and Close");
		
		Button btnCancel = new Button(shlEditCalibration, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Cancel goes through close(), so the shellClosed handler still asks for
				// confirmation when there are unsaved changes.
				shlEditCalibration.close();
			}
		});
		btnCancel.setBounds(398, 528, 75, 25);
		btnCancel.setText("Cancel");
	}
}
