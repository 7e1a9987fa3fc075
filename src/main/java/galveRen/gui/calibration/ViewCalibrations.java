/*
 * Shows a modal dialog listing every sensor calibration of one device and lets the user add, edit,
 * import from XML and delete them before committing. The dialog never edits sensor payloads
 * directly. It works on cloned payloads kept in two index-aligned lists, where entry i of each
 * list matches table row i, plus a list of sensors whose calibration was removed. Every mutation
 * calls setModified, so closing without saving asks for confirmation. Only saveCalibrationData
 * writes the copies and removals back to the sensors and notifies the parent window. The call
 * order is fixed: createContents must run before fillCalibrationData, because the latter uses the
 * table and buttons.
 */
package galveRen.gui.calibration;

import java.util.ArrayList;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.jface.databinding.swt.SWTObservables;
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
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.wb.swt.SWTResourceManager;

import galveRen.CalibrationParser;
import galveRen.CalibrationPayload;
import galveRen.Device;
import galveRen.IMainWindow;
import galveRen.Luid;
import galveRen.PayloadUtils;
import galveRen.Sensor;

/**
 * The class that represents the calibrations dialog
 */
public class ViewCalibrations implements CalibrationEditorOpener {
	/**
	 * The parent window
	 */
	private IMainWindow _parent = null;
	
	/**
	 * The calibrated device
	 */
	private Device _device = null;
	
	/**
	 * boolean that indicates if a change has been done to the calibrations data
	 */
	private boolean _modified = false;
	
	/**
	 * An array of the calibration copies in the table
	 */
	private ArrayList<CalibrationPayload> _calibrationCopies = new ArrayList<CalibrationPayload>();
	
	/**
	 * An array of the sensors that correspond to the calibration data in the array _calibrationCopies
	 */
	private ArrayList<Sensor> _sensorOfCalibrationCopies = new ArrayList<Sensor>();
	
	/**
	 * An array that contains the sensors of the removed calibrations by the user
	 */
	private ArrayList<Sensor> _removedCalibrationSensors = new ArrayList<Sensor>();
	
	/**
	 * SWT display object
	 */
	private Display display = null;
	
	/**
	 * The visual table
	 */
	private Table table;
	
	/**
	 * The visual table viewer
	 */
	private TableViewer tableViewer;
	
	/**
	 * Button that performs the edit action in the visual dialog
	 */
	private Button btnEdit;
	
	/**
	 * Button that performs the delete action in the visual dialog
	 */
	private Button btnDelete;
	
	/**
	 * The instance of this object
	 */
	private ViewCalibrations thisInstance = this; // For use in the Event Listeners
	
	/**
	 * Creates the object with the input values
	 * @param window the parent window
	 * @param device the calibrated device
	 */
	public ViewCalibrations(IMainWindow window, Device device) {
		// The device is only stored here. Widgets are not built until open, so the table-dependent
		// methods must not be called before then.
		_device = device;
		_parent = window;
	}

	/**
	 * Launch the application.
	 * @param args
	 */
	public static void main(String[] args) {
		// SWT data binding needs a default Realm bound to the display thread, so the dialog is
		// opened inside Realm.runWithDefault.
		Realm.runWithDefault(SWTObservables.getRealm(Display.getDefault()), new Runnable() {
			@Override
			public void run() {
				try {
					System.err.println("Run only from application");
					// The placeholder device has zero ids and the parent window is null.
					ViewCalibrations window = new ViewCalibrations(null, new Device(0, 0, 0, 0, null));
					window.open();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Open the window.
	 */
	public void open() {
		// The display must be assigned before createContents, which reads the primary monitor
		// bounds from it to center the shell.
		display = Display.getDefault();
		createContents();
		shlCalibrations.open();
		// The table is filled after the shell is shown, then the shell is laid out again.
		fillCalibrationData();
		shlCalibrations.layout();
		// This is a standard SWT event loop, so open blocks the caller until the shell is disposed
		// by Save and Close, Cancel or the close box.
		while (!shlCalibrations.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
	
	/**
	 * Checks if a sensor calibration is represented in the table
	 * @param sens the sensor to check its calibration
	 * @return true if the sensor calibration is in the table false otherwise
	 */
	@Override
	public boolean hasSensorInTable(Sensor sens) {
		// The lookup relies on Sensor.equals and scans the whole list, so it is linear in the
		// number of rows.
		return _sensorOfCalibrationCopies.contains(sens);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addNewCalibration(Sensor sens, CalibrationPayload cp) {
		// Remove the calibration data for the sensor if it is already in the table
		for (int i = 0; i < _sensorOfCalibrationCopies.size(); ++i) {
			// Any existing row for this sensor is deleted first, so each sensor has at most one
			// row. An imported file can therefore replace an existing calibration.
			if (_sensorOfCalibrationCopies.get(i).equals(sens)) {
				int[] index = new int[1];
				index[0] = i;
				deleteCalibrationFromTable(index);
				break;
			}
		}
		
		// Add the new calibration object
		_sensorOfCalibrationCopies.add(sens);
		// Both lists are appended together, so the new row's table index equals the new list
		// index.
		_calibrationCopies.add(cp);
		// ArrayList.remove(Object) drops only the first match, and it does nothing when the sensor
		// was never removed.
		_removedCalibrationSensors.remove(sens);
		
		// Add it to the calibration table
		addCalibrationToTable(sens, cp, true);
		
		// Unlike addCalibrationFromSensor, this path marks the dialog as dirty, because the row
		// did not come from the device.
		setModified();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Device getCurrentDevice() {
		return _device;
	}
	
	/**
	 * Saves all the modified calibration data
	 */
	public void saveCalibrationData() {
		// Modify the calibrations and add newly added calibrations
		for (int i = 0; i < _calibrationCopies.size(); ++i) {
			// Each copy is written back by swapping the sensor's current payload for the edited or
			// newly added copy at the same index.
			Sensor s = _sensorOfCalibrationCopies.get(i);
			s.replacePayload(s.getCalibrationPayload(), _calibrationCopies.get(i));
		}
		
		// Delete removed calibrations
		for (Sensor sens : _removedCalibrationSensors) {
			// Removals run after replacements. A sensor that was deleted and then re-added was
			// already taken off this list by addNewCalibration, so it keeps its new payload.
			sens.removeCalibrationPayloads();
		}
		
		_parent.setModified();
		_parent.refresh();
		// The flag is cleared before close so the shellClosed listener does not show the "changes
		// will be lost" warning after a successful save.
		_modified = false;
		shlCalibrations.close();
	}
	
	/**
	 * Opens the edit dialog according if the selection of the sensors
	 */
	public void openCalibrationEditorScreen() {
		int index = table.getSelectionIndex();
		// Editing needs exactly one selected row. No selection, reported as -1, or a
		// multi-selection leaves things unchanged.
		if (index < 0 || table.getSelectionCount() > 1) {
			return;
		}
		
		// The editor receives the cloned payload and this dialog as its opener, so edits change
		// only the copy until Save and Close.
		CalibrationPayload cp = _calibrationCopies.get(index);
		Sensor sens = _sensorOfCalibrationCopies.get(index);
		
		try {
			PayloadUtils.openCalibrationWindow(cp, sens, this);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// The New button state is re-evaluated after the editor returns, because the editor may
		// have added calibrations through addNewCalibration.
		refreshCalibrationData();
	}
	
	/**
	 * Deletes all the calibrations by an array of table indices
	 * @param indices the array that represents table rows indices
	 */
	public void deleteCalibrationFromTable(int[] indices) {
		if (indices == null || indices.length == 0) {
			return;
		}
		// All rows are removed from the widget in one call. The two lists are then trimmed to stay
		// aligned with the rows.
		table.remove(indices);
		
		int count = 0;
		for (int i = 0; i < indices.length; ++i) {
			// Each removal shifts later list entries left by one, so the original index is reduced
			// by the number already removed. This assumes ascending indices; for {1, 3}, elements
			// 1 and then 3 - 1 = 2 are removed.
			_calibrationCopies.remove(indices[i] - count);
			Sensor currentSens = _sensorOfCalibrationCopies.remove(indices[i] - count);
			_removedCalibrationSensors.add(currentSens);
			count++;
		}
		
		setDeleteEnablement();
		// The rows that justified Edit are now gone, so Edit is disabled. No selection event fires
		// to do this.
		btnEdit.setEnabled(false); // All the selected items are removed
		
		setModified();
	}
	
	/**
	 * Adds a calibration payload to the table according to a sensor
	 * @param sens the corresponding sensor to the payload row
	 * @param cp the calibration payload that will be written in the row
	 */
	public void addCalibrationToTable(Sensor sens, CalibrationPayload cp) {
		// Rows added this way come from existing device data, so they keep the default text color.
		addCalibrationToTable(sens, cp, false);
	}
	
	/**
	 * Adds a calibration payload to the table according to a sensor
	 * @param sens the corresponding sensor to the payload row
	 * @param cp the calibration payload that will be written in the row
	 * @param isNew flag that indicates if the calibration is newly created or imported
	 * to set the color of the text in the row and show a visual indication
	 *  - green for newly added sensors and black for imported sensors
	 */
	public void addCalibrationToTable(Sensor sens, CalibrationPayload cp, boolean isNew) {
		TableItem item = new TableItem(table,SWT.NONE);
		// The five cells follow the column order created in createContents: type, model, flags,
		// instance id, then calibration format.
		item.setText(new String[] {sens.getLuid().getSensorTypeIdStr(), sens.getLuid().getSensorSubTypeIdStr(), sens.getLuid().getFlagsStr(), String.valueOf(sens.getLuid().getInstanceId()), cp.getCalibrationFormatString()});
		
		if (isNew) {
			// An RGB value of (0, 102, 0) gives the dark green that marks a row added in this
			// session.
			item.setForeground(new Color(display, 0, 102, 0)); // new Sensor
		}
		
		setDeleteEnablement();
	}
	
	/**
	 * Adds a calibration to the table according to a sensor
	 * @param sens the sensor to add
	 */
	public void addCalibrationFromSensor(Sensor sens) {
		// The payload is cloned so later edits affect only the copy; the sensor keeps its original
		// until saveCalibrationData replaces it.
		CalibrationPayload cp = sens.getCalibrationPayload().clone();
		_calibrationCopies.add(cp);
		_sensorOfCalibrationCopies.add(sens);
		addCalibrationToTable(sens, cp);
	}
	
	/**
	 * Sets the enablement of the delete buton according to the selection of the table
	 */
	public void setDeleteEnablement() {
		// Delete is enabled only when the table has rows and at least one is selected.
		if (table.getItemCount() > 0 && table.getSelectionCount() > 0) {
			btnDelete.setEnabled(true);
		} else {
			btnDelete.setEnabled(false);
		}
	}
	
	/**
	 * Adds a calibration object to the table from a calibration file according to the selected file
	 */
	public void browseFromCalibrationFile() {
		
		FileDialog fd = new FileDialog(shlCalibrations, SWT.OPEN);		
		String fileName = null;
		
		fd.setText("Browse Calibration Data From File");
		fd.setFilterPath("C:/");
		String[] filterExt = { "*.xml" };
		fd.setFilterExtensions(filterExt);
		
		fileName = fd.open();
		
		// A cancelled dialog returns null, and in that case nothing is parsed.
		if (fileName == null || fileName.isEmpty()) {
			return; // No file was selected
		}
		
		CalibrationParser parser = new CalibrationParser(fileName);
		
		// Any parse exception aborts the import with an error box, and no rows are changed.
		try {
			parser.parse();
		} catch (Exception ex) {
			MessageBox mb = new MessageBox(shlCalibrations, SWT.ICON_ERROR | SWT.OK);
			mb.setText("Operation Failed");
			mb.setMessage("Failed to browse calibration data from file");
			mb.open();
			return;
		}
		
		ArrayList<CalibrationPayload> cpArray = parser.getLoadedPayloads();
		// The LUID list is index-aligned with the payload list, so entry i names the sensor that
		// payload i belongs to.
		ArrayList<Luid> luidArray = parser.getLuidsOfLoadedPayloads();
		String missingSensors = "";
		
		// Every LUID is checked before any row is added, so the import is all-or-nothing. One
		// unknown sensor rejects the whole file.
		for (int i = 0; i < luidArray.size(); ++i) {
			if (_device.getSensorByLuid(luidArray.get(i)) == null) { // A payload of a sensor that does not exist in the device
				// Each missing LUID is added as its own bullet line to the error message.
				missingSensors += "* " + luidArray.get(i).toString() + "\n";
			}
		}
		
		if (missingSensors.length() > 0) {
			MessageBox mb = new MessageBox(shlCalibrations, SWT.ICON_ERROR | SWT.OK);
			mb.setText("Operation Failed");
			mb.setMessage("The calibration file contains data of sensors that do not exist in the PDT:\n" + missingSensors + "Browsing failed.");
			mb.open();
			return;
		}
		
		for (int i = 0; i < cpArray.size(); ++i) {
			// Each payload goes through addNewCalibration, so it replaces any existing row for
			// that sensor and shows in green.
			addNewCalibration(_device.getSensorByLuid(luidArray.get(i)), cpArray.get(i));
		}
		
		refreshCalibrationData();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setModified() {
		_modified = true;
	}

	/**
	 * Fills the calibration table with all the sensors that have calibration
	 */
	private void fillCalibrationData() {
		// The device name is put before the title set in createContents, giving "<device> -
		// Calibrations". Calling this twice would add the prefix twice.
		shlCalibrations.setText(_device.getDeviceName() + " - " + shlCalibrations.getText());
		for (Sensor sens : _device.getSensorsThatHasCalibrations()) {
			// These initial rows use addCalibrationFromSensor, which does not call setModified.
			// Simply opening the dialog therefore never triggers the close warning.
			addCalibrationFromSensor(sens);
		}
		refreshCalibrationData();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void refreshCalibrationData() {
		// New starts disabled and is enabled only when at least one device sensor has no row yet.
		// With every sensor listed, there is nothing left to add.
		btnNew.setEnabled(false);
		
		for (Sensor s : _device.getSensors()) {
			if (!hasSensorInTable(s)) {
				btnNew.setEnabled(true);
				break;
			}
		}
	}
	
	/**
	 * The binding context is created by initDataBindings but holds no bindings.
	 */
	private DataBindingContext m_bindingContext;

	/**
	 * The dialog shell is created in createContents and is used as the parent for every message
	 * box and file dialog.
	 */
	protected Shell shlCalibrations;
	
	/**
	 * This is the New button, which refreshCalibrationData enables or disables.
	 */
	private Button btnNew;

	/**
	 * Create contents of the window.
	 */
	protected void createContents() {
		// APPLICATION_MODAL blocks input to the other windows while the calibration dialog is
		// open.
		shlCalibrations = new Shell(SWT.TITLE | SWT.CLOSE | SWT.MIN
				| SWT.APPLICATION_MODAL);
		shlCalibrations.addShellListener(new ShellAdapter() {
			@Override
			public void shellClosed(final ShellEvent event) {
				// The user is warned only when setModified has run since the last save. Any answer
				// other than OK sets doit to false, which cancels the close.
				if (_modified) {
					MessageBox messageBox = new MessageBox(shlCalibrations, SWT.OK | SWT.CANCEL | SWT.ICON_WARNING);
					messageBox.setText("Closing the calibration window");
					messageBox.setMessage("Some changes will be lost. Are you sure that you want to close the 'Calibrations' window?");					
					int buttonId = messageBox.open();

					if (buttonId != SWT.OK) {
						event.doit = false;
					}
				}
			}
		});
		shlCalibrations.setImage(SWTResourceManager.getImage(ViewCalibrations.class, "/resources/Intel.ico"));
		shlCalibrations.setSize(851, 396);
		shlCalibrations.setText("Calibrations");
		Rectangle screenSize = display.getPrimaryMonitor().getBounds();
		Rectangle windowSize = shlCalibrations.getBounds();
		
		// The window is centered on the primary monitor. For a 1920-pixel-wide screen at x = 0 and
		// this 851-pixel shell, x = (1920 - 851) / 2 = 534.
		int x = screenSize.x + (screenSize.width - windowSize.width) / 2;
		int y = screenSize.y + (screenSize.height - windowSize.height) / 2;
		shlCalibrations.setLocation(x, y);
		
		// MULTI allows several rows to be selected for deletion, while FULL_SELECTION highlights
		// whole rows.
		tableViewer = new TableViewer(shlCalibrations, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		table = tableViewer.getTable();
		table.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A selection event with no item clears the selection, so the button states below
				// see zero selected rows.
				if (e.item == null) {
					table.setSelection(-1);
				}
				
				// Edit works on exactly one row, matching the guard in
				// openCalibrationEditorScreen.
				if (table.getSelectionCount() == 1) {
					btnEdit.setEnabled(true);
				} else {
					btnEdit.setEnabled(false);
				}
				setDeleteEnablement();
			}
		});
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				openCalibrationEditorScreen();
			}
		});
		table.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.NORMAL));
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		table.setBounds(10, 10, 825, 282);
		
		ControlAdapter columnResizeListener = new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				// One listener is shared by all columns and snaps any column narrower than 50
				// pixels back to 50.
				if (((TableColumn)e.getSource()).getWidth() < 50) { // Prevent resizing to small columns
					((TableColumn)e.getSource()).setWidth(50);
				}
			}
		};
		
		TableColumn tblColType = new TableColumn(table, SWT.NONE);
		tblColType.setWidth(190);
		tblColType.addControlListener(columnResizeListener);
		tblColType.setText("Sensor Type");
		
		TableColumn tblColModel = new TableViewerColumn(tableViewer, SWT.NONE).getColumn();
		tblColModel.setWidth(140);
		tblColModel.addControlListener(columnResizeListener);
		tblColModel.setText("Sensor Model");
		
		TableColumn tblColFlags = new TableViewerColumn(tableViewer, SWT.NONE).getColumn();
		tblColFlags.setWidth(180);
		tblColFlags.addControlListener(columnResizeListener);
		tblColFlags.setText("Flags");
		
		TableColumn tblColInstance = new TableViewerColumn(tableViewer, SWT.NONE).getColumn();
		tblColInstance.setWidth(60);
		tblColInstance.addControlListener(columnResizeListener);
		tblColInstance.setText("Instance");
		
		TableColumn tblColFormat = new TableViewerColumn(tableViewer, SWT.NONE).getColumn();
		tblColFormat.setWidth(220);
		tblColFormat.addControlListener(columnResizeListener);
		tblColFormat.setText("Calibration Format");
		
		Button btnSaveAndClose = new Button(shlCalibrations, SWT.NONE);
		btnSaveAndClose.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				saveCalibrationData();
			}
		});
		btnSaveAndClose.setBounds(653, 332, 101, 25);
		btnSaveAndClose.setText("Save and Close");
		
		btnDelete = new Button(shlCalibrations, SWT.NONE);
		btnDelete.setEnabled(false);
		btnDelete.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				MessageBox messageBox = new MessageBox(shlCalibrations, SWT.ICON_WARNING | SWT.YES | SWT.NO);
				messageBox.setText("Deleting Calibration");
				messageBox.setMessage("Are you sure that you want to delete the calibration of the selected sensors?");					
				int buttonId = messageBox.open();

				// Only an explicit No aborts the deletion. Any other return value goes on to
				// delete the selected rows.
				switch(buttonId) {
					case SWT.NO:
						return;
				}
				
				// The selected indices are passed to deleteCalibrationFromTable, which relies on
				// them being ascending for its index offset.
				deleteCalibrationFromTable(table.getSelectionIndices());
				refreshCalibrationData();
			}
		});
		btnDelete.setBounds(760, 298, 75, 25);
		btnDelete.setText("Delete");
		
		Button btnBrowse = new Button(shlCalibrations, SWT.NONE);
		btnBrowse.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				browseFromCalibrationFile();
			}
		});
		btnBrowse.setBounds(10, 298, 75, 25);
		btnBrowse.setText("Browse");
		
		btnEdit = new Button(shlCalibrations, SWT.NONE);
		btnEdit.setEnabled(false);
		btnEdit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				openCalibrationEditorScreen();
			}
		});
		btnEdit.setBounds(679, 298, 75, 25);
		btnEdit.setText("Edit");
		
		btnNew = new Button(shlCalibrations, SWT.NONE);
		btnNew.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// thisInstance is used because "this" inside the anonymous adapter would refer to
				// the adapter, not the dialog. The new-calibration dialog reports back through the
				// CalibrationEditorOpener methods.
				NewCalibration nc = new NewCalibration(0, thisInstance, null);
				nc.open();
			}
		});
		btnNew.setBounds(598, 298, 75, 25);
		btnNew.setText("New");
		
		Button btnCancel = new Button(shlCalibrations, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Closing goes through the shellClosed listener, so unsaved changes still trigger
				// the warning.
				shlCalibrations.close();
			}
		});
		btnCancel.setBounds(760, 332, 75, 25);
		btnCancel.setText("Cancel");
		m_bindingContext = initDataBindings();

	}
	
	protected DataBindingContext initDataBindings() {
		// The returned context is empty, since no observables are bound.
		DataBindingContext bindingContext = new DataBindingContext();

		return bindingContext;
	}
}
