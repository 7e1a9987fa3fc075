/*
 * Shows a modal dialog for starting a new calibration. The user picks a sensor, then one of the
 * calibration editors that can handle it, and the chosen editor is opened. When no sensor is
 * given, the constructor collects the device's sensors that the opener does not show and that have
 * no configuration payload. Data binding lists those sensors in the upper table, and selecting one
 * rebuilds the editor list below. When a sensor is given, the sensor table is hidden, and open
 * skips the dialog entirely if only one editor fits. The rows of the lower table and
 * _calibrationSuggestions are kept in the same order, so a row index picks the editor.
 */
package galveRen.gui.calibration;

import java.util.ArrayList;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.beans.PojoObservables;
import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.core.databinding.property.Properties;
import org.eclipse.jface.databinding.swt.SWTObservables;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.databinding.viewers.ObservableMapLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.wb.swt.SWTResourceManager;

import galveRen.CalibrationPayload;
import galveRen.CalibrationPayload.PayloadFormatInfo;
import galveRen.Device;
import galveRen.PayloadUtils;
import galveRen.Sensor;

/**
 * Class for the "New Calibration" window. This class is responsible to show the available calibrations for a formerly selected or given Sensor.
 */
public class NewCalibration {
	private DataBindingContext m_bindingContext;

	protected Object result;
	protected Shell shell;
	private CalibrationEditorOpener _calibrationViewer = null;
	private Device _device = null;
	/**
	 * Non-null switches the dialog to single-sensor mode, in which the sensor table and its label
	 * are hidden.
	 */
	private Sensor _givenSensor = null; //Set only if it was given.
	/**
	 * Editors offered for the current sensor, in the same order as the rows of
	 * calibrationTypesTable.
	 */
	private ArrayList<CalibrationEditor> _calibrationSuggestions = new ArrayList<CalibrationEditor>();
	
	/**
	 * Filled only when no sensor is given. It is the input of the bound sensor table.
	 */
	private ArrayList<Sensor> _calibrationlessSensors = null; //The sensors that don't contatin any calibration data.
	
	private Table table;
	private TableViewer tableViewer;
	private Display display;
	private Button btnOk;
	private Table calibrationTypesTable;
	private TableViewer tableViewer_calibration_types;
	
	
	public static void main(String[] args) {
		// Data binding needs a default Realm, so the dialog is opened inside one tied to the SWT
		// display.
		Realm.runWithDefault(SWTObservables.getRealm(Display.getDefault()), new Runnable() {
		@Override
		public void run() {
			try {
				NewCalibration window = new NewCalibration(0, null, null);
				window.open();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}});
	}

	/**
	 * Create the dialog.
	 * @param style
	 * @param calibrationViewer
	 * @param givenSensor
	 */
	public NewCalibration(int style, CalibrationEditorOpener calibrationViewer, Sensor givenSensor) {
		_calibrationViewer = calibrationViewer;
		// The opener is dereferenced here, because its device supplies the sensors to choose from.
		_device = calibrationViewer.getCurrentDevice();
		if (givenSensor == null){
			//No sensor was given
			_calibrationlessSensors = new ArrayList<Sensor>(); 
			for (Sensor sensor : _device.getSensors()){
				// A sensor is listed only when the opener does not already show it and its
				// configuration payload is null.
				if (!calibrationViewer.hasSensorInTable(sensor) && sensor.getConfigurationPayload() == null){ //Getting calibrationLess sensors that there are no calibrations opened yet[by sensor.]
					_calibrationlessSensors.add(sensor);
				}
			}
		}
		else{
			_givenSensor = givenSensor; 
		}
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		display = Display.getDefault();
		createContents();
		// With a given sensor, the editor list is built before the shell is shown, so the dialog
		// can be skipped.
		if (_givenSensor != null){
			int suggestionsAmount = updateCalibrationsList(_givenSensor);
			// Zero suggestions can arise only when the format lookup gave null, because otherwise
			// the custom editor is always appended. In that case a warning is shown and null is
			// returned without opening the dialog.
			if (suggestionsAmount == 0){
				if (shell == null){
					System.err.println("Failed to show an error message - no avalible calibration types for this sensor.");
					return null;
				}
				//Show error message:
				MessageBox mb = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK | SWT.CANCEL);
				mb.setText("No Calibration Suggestions");
				mb.setMessage("There are no avalible calibration types for this sensor.");
				mb.open();
				shell.dispose();
				return null;
			}
			else if (suggestionsAmount == 1){
				//If here - there is no need to show this window at all.
				calibrationTypesTable.select(0); //Selecting the first (and only) index in the table.
				_calibrationSuggestions.get(0).open();
				shell.dispose();
				return result;
			}
		}
		shell.open();
		shell.layout();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}
	
	private int updateCalibrationsList(Sensor sensor){
		// Clearing the rows and rebuilding them from _calibrationSuggestions keeps row i tied to
		// editor i.
		calibrationTypesTable.removeAll();
		updateCalibrationSuggestions(sensor); //Now _calibrationSuggestions is up to date and contains all the approved calibrationEditors to 'sensor'.
		
		for (CalibrationEditor ce : _calibrationSuggestions){
			TableItem item = new TableItem(calibrationTypesTable, SWT.NONE);
			item.setText(ce.getCalibrationFormatName());
		}
		calibrationTypesTable.setEnabled(true);
		// OK is disabled because the rebuilt table has no selection. The calibration table's
		// selection listener enables it again.
		btnOk.setEnabled(false);
		
		return _calibrationSuggestions.size();
	}

	
	private void updateCalibrationSuggestions(Sensor sensor){
		// Cleared first so that switching sensors does not keep the previous sensor's editors.
		_calibrationSuggestions.clear();
		ArrayList<PayloadFormatInfo> calibrationCodeForSensor = null;
		ArrayList<Integer> possibleCalibrationFormats = sensor.getPossibleCalibrationFormats();
		
		//getting the calibrationCodes:
		try {
			// A thrown exception is printed and leaves the result null, which is handled below the
			// same as no known formats.
			calibrationCodeForSensor = CalibrationPayload.getCalibrationType(sensor.getLuid(), possibleCalibrationFormats, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (calibrationCodeForSensor == null) {
			System.err.println("calibrationCodesForSensor is null");
			return;
		}
		for (PayloadFormatInfo pfi : calibrationCodeForSensor) {
			if (pfi.dataType != 0) { // Only formats of data type 0 are offered.
				continue;
			}
			// Formats for which no editor is returned are left out of the list.
			CalibrationEditor ce = PayloadUtils.getCalibrationEditor(pfi.format, sensor, _calibrationViewer);
			if (ce != null){
				_calibrationSuggestions.add(ce);
			}
		}
		
		//Finally, adding the vendor Defined calibration Editor:
		_calibrationSuggestions.add(new CustomCalibrationEditor(_calibrationViewer, null, sensor));
	}
	
	public void openNewCalibrationWindow() {
		// Row index of the chosen calibration type, which is also its index into
		// _calibrationSuggestions.
		int index = calibrationTypesTable.getSelectionIndex();
		// && binds tighter than ||. It returns when no sensor row is selected and no sensor was
		// given, or when no calibration type is selected in either mode.
		if (table.getSelectionIndex() < 0 && _givenSensor == null || calibrationTypesTable.getSelectionIndex() < 0 ){
			return;
		}
		_calibrationSuggestions.get(index).open();
	}
	
	public void onOkClick(){
		// Hides this dialog while the chosen editor's open runs, then closes it. For
		// CustomCalibrationEditor, open returns only after its window is disposed.
		shell.setVisible(false);
		openNewCalibrationWindow();
		shell.close();
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		// The shell is application-modal, like the editors it opens.
		shell = new Shell(SWT.CLOSE | SWT.BORDER | SWT.APPLICATION_MODAL);
		shell.setImage(SWTResourceManager.getImage(NewCalibration.class, "/resources/Intel.ico"));
		shell.setSize(727, 489);
		shell.setText("New Calibration");
		
		//Center the "New Calibration" window on the screen:
		Rectangle monitorSize = display.getPrimaryMonitor().getBounds();
		Rectangle componentSize = shell.getBounds();
		int xPosToCenter = monitorSize.x + (monitorSize.width - componentSize.width) / 2;
		int yPosToCenter = monitorSize.y + (monitorSize.height - componentSize.height) / 2;
		shell.setLocation(xPosToCenter, yPosToCenter);
		
		Label lblSelectCalibrationType = new Label(shell, SWT.NONE);
		lblSelectCalibrationType.setFont(SWTResourceManager.getFont("Segoe UI", 10, SWT.BOLD));
		lblSelectCalibrationType.setBounds(14, 255, 318, 15);
		lblSelectCalibrationType.setText("Select a calibration type:");
		
		btnOk = new Button(shell, SWT.NONE);
		btnOk.setEnabled(false);
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				onOkClick();
			}
		});
		btnOk.setBounds(551, 425, 75, 25);
		btnOk.setText("OK");
		
		Button btnCancel = new Button(shell, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});
		btnCancel.setBounds(632, 425, 75, 25);
		btnCancel.setText("Cancel");
		
		Label lblSelectSensor = new Label(shell, SWT.NONE);
		lblSelectSensor.setText("Select a sensor:");
		lblSelectSensor.setFont(SWTResourceManager.getFont("Segoe UI", 10, SWT.BOLD));
		lblSelectSensor.setBounds(14, 10, 318, 15);
		
		tableViewer = new TableViewer(shell, SWT.BORDER | SWT.FULL_SELECTION);
		table = tableViewer.getTable();
		table.setLinesVisible(true);
		table.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The selected row's data is the bound Sensor element. Its editors replace the
				// lower list, and OK is disabled until a type is picked.
				Sensor sensor = (Sensor) table.getSelection()[0].getData();
				updateCalibrationsList(sensor);
			}
		});
		table.setHeaderVisible(true);
		table.setBounds(14, 33, 693, 216);
		
		ControlAdapter listener = new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				// Keeps every sensor column at least 50 pixels wide. A column dragged to 20 is set
				// back to 50.
				if (((TableColumn)e.getSource()).getWidth() < 50){
					((TableColumn)e.getSource()).setWidth(50);
				}
			}
		};
		
		TableViewerColumn tableViewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnSensorType = tableViewerColumn.getColumn();
		tblclmnSensorType.setWidth(215);
		tblclmnSensorType.addControlListener(listener);
		tblclmnSensorType.setText("Sensor Type");
		
		TableViewerColumn tableViewerColumn_1 = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnSensorModel = tableViewerColumn_1.getColumn();
		tblclmnSensorModel.setWidth(134);
		tblclmnSensorModel.addControlListener(listener);
		tblclmnSensorModel.setText("Sensor Model");
		
		TableViewerColumn tableViewerColumn_4 = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnFlags = tableViewerColumn_4.getColumn();
		tblclmnFlags.setWidth(212);
		tblclmnFlags.addControlListener(listener);
		tblclmnFlags.setText("Flags");
		
		TableViewerColumn tableViewerColumn_2 = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnInstance = tableViewerColumn_2.getColumn();
		tblclmnInstance.setWidth(101);
		tblclmnInstance.addControlListener(listener);
		tblclmnInstance.setText("Instance");
		
		tableViewer_calibration_types = new TableViewer(shell, SWT.BORDER | SWT.FULL_SELECTION);
		calibrationTypesTable = tableViewer_calibration_types.getTable();
		calibrationTypesTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// A double click with no selected row does nothing.
				if (calibrationTypesTable.getSelectionCount() == 0){
					return;
				}
				onOkClick(); //same as pressing on the OK button.
			}
		});
		calibrationTypesTable.setLinesVisible(true);
		calibrationTypesTable.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (calibrationTypesTable.getSelectionIndex() >= 0){
					btnOk.setEnabled(true);
				}
				else{
					btnOk.setEnabled(false);
				}
			}
		});
		calibrationTypesTable.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.NORMAL));
		calibrationTypesTable.setBounds(14, 280, 693, 125);
		
		TableViewerColumn tableViewerColumn_5 = new TableViewerColumn(tableViewer_calibration_types, SWT.NONE);
		TableColumn tblclmnCalibrationname = tableViewerColumn_5.getColumn();
		// Sized from the table width set just above: 693 - 30 gives a 663-pixel column.
		tblclmnCalibrationname.setWidth(calibrationTypesTable.getSize().x - 30);
		tblclmnCalibrationname.setText("CalibrationName");
		
		// Single-sensor layout: the calibration table takes the place and size of the hidden
		// sensor table, and its label moves into the sensor label's spot. The buttons and the
		// shell shrink by the table height less 50. With the 216-pixel table, the buttons move
		// from y 425 to 259 and the shell height drops from 489 to 323.
		if (_givenSensor != null){
			lblSelectSensor.setVisible(false);
			table.setVisible(false);
			calibrationTypesTable.setBounds(14, 33, 693, 216);
			lblSelectCalibrationType.setBounds(lblSelectSensor.getBounds());
			
			btnOk.setLocation(btnOk.getLocation().x, (btnOk.getLocation().y - table.getSize().y + 50));
			btnCancel.setLocation(btnCancel.getLocation().x, (btnCancel.getLocation().y - table.getSize().y + 50));
			shell.setSize(shell.getSize().x, (shell.getSize().y - table.getSize().y) + 50);
		}
		m_bindingContext = initDataBindings();
		
	}
	protected DataBindingContext initDataBindings() {
		DataBindingContext bindingContext = new DataBindingContext();
		//
		ObservableListContentProvider listContentProvider = new ObservableListContentProvider();
		// Each column shows one nested property of the Sensor, read through its luid. The property
		// names follow the column order: type, subtype, flags, instance.
		IObservableMap[] observeMaps = PojoObservables.observeMaps(listContentProvider.getKnownElements(), Sensor.class, new String[] {"luid.sensorTypeIdStr", "luid.sensorSubTypeIdStr", "luid.flagsStr", "luid.instanceId"});
		tableViewer.setLabelProvider(new ObservableMapLabelProvider(observeMaps));
		tableViewer.setContentProvider(listContentProvider);
		//
		IObservableList sensorsTableViewerListObserveList = Properties.<Sensor>selfList(Sensor.class).observe(_calibrationlessSensors);
		tableViewer.setInput(sensorsTableViewerListObserveList);
		//
		return bindingContext;
	}
}
