/*
 * Presents an SWT dialog that creates or edits one sensor entry of a PDT and writes the result
 * back into a Sensor object. Callers construct it, optionally set validator highlights, a fix
 * description, flag marking or metadata-driven bus filling, and then call open(). open() builds
 * the widgets, loads InformationStore, fills the combos, copies the sensor's values into the
 * fields, applies highlights and runs the event loop until the shell is disposed. Every edit of
 * the basic-detail combos, the instance spinner or a flag checkbox goes through
 * getSensorLuidFromFields; the Luid it builds drives the dependency lookup, which calibration and
 * configuration buttons are enabled, the duplicate check and the final save. Calibration and
 * configuration payloads are kept as working fields and reach the Sensor only in saveSensorData,
 * which then notifies the SensorModifierOpener parent.
 */
package galveRen.gui;

import DataManager.Enums;
import DataManager.SensorData;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.jface.databinding.swt.SWTObservables;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.wb.swt.SWTResourceManager;

import galveRen.BusPayload;
import galveRen.CalibrationPayload;
import galveRen.ConfigurationPayload;
import galveRen.DataStore;
import galveRen.Device;
import galveRen.GpioPayload;
import galveRen.InformationStore;
import galveRen.Luid;
import galveRen.PayloadUtils;
import galveRen.PdtUpdateModes;
import galveRen.Sensor;
import galveRen.VirtualAcclCalibrationPayload;
import galveRen.VirtualGyroCalibrationPayload;
import galveRen.VirtualMagCalibrationPayload;
import galveRen.gui.calibration.CalibrationEditorOpener;
import galveRen.validation.Validator;

import resources.CustomSpinner;

/**
 * Implements CalibrationEditorOpener so the calibration and configuration editors it launches can
 * hand their payloads back through addNewCalibration, addNewConfiguration and
 * refreshCalibrationData.
 */
public class SensorModifier implements CalibrationEditorOpener {

	private static final String NO_CALIBRATION_TEXT = "No calibration or configuration data.";
	private static final String NEW_CALIBRATION_TEXT = "New Calibration";
	private static final String MODIFY_CALIBRATION_TEXT = "Modify Calibration";
	private static final String NEW_CONFIGURATION_TEXT = "New Configuration";
	private static final String MODIFY_CONFIGURATION_TEXT = "Modify Configuration";
	private static final String CUSTOM_VALUE_TEXT = "Custom value...";
	/**
	 * Height in pixels passed to drawBusInfo; it matches the 155-pixel height of the Sensor I/O
	 * and calibration groups, which share the same row.
	 */
	private static final int BUS_CALIB_HEIGHT = 155;
	/**
	 * Shown both by the "?" button next to the update-mode combo and as that button's tooltip.
	 */
	private static final String CALIBRATION_UPDATE_INFO_MESSAGE = "Upon updating your platform\u2019s PDT:\n" + "Keep: The calibration data entered here should be ignored; the calibration data already on the platform will be kept.\n" + "Overwrite: The calibration data entered here should overwrite the calibration data currently on the platform.\n" + "Append: The length of the calibration data entered here should be compared with that already present, and the extra bytes will be appended to the existing data.\n";
	private Display display;

	/**
	 * Standalone launch: no parent, no device, a new physical sensor and no template, run inside
	 * the default data-binding realm of the default display.
	 */
	public static void main(String[] args) {
		Realm.runWithDefault(SWTObservables.getRealm(Display.getDefault()), new Runnable() {
			public void run() {
				try {
					SensorModifier window = new SensorModifier(null, null, true, null, false);
					window.open();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	protected Shell shlSensorModifier;
	/**
	 * Lets the anonymous shell listener pass this dialog to the parent's onSensorModifierClose.
	 */
	protected SensorModifier _thisModifier = this;
	/**
	 * Sensor being edited; null for a new sensor until saveSensorData stores the sensor it
	 * created.
	 */
	private Sensor _sensor;
	private Device _device;
	/**
	 * Used only when neither an edited sensor nor a template is given, and by initScreen to choose
	 * between physical and virtual sensor-type names.
	 */
	private boolean _newPhysicalSensor;
	/**
	 * Reset to false on every model edit; while true, onModelLostFocus suppresses the range
	 * warning.
	 */
	private boolean _modelValIntelRangeNotified = false;
	/**
	 * Cleared, together with _enableModel, when the sensor carries metadata;
	 * refreshCalibrationData then keeps the combo disabled whatever the payload state.
	 */
	private boolean _enableSensorType = true;
	private boolean _enableModel = true;
	/**
	 * Working calibration payload, a clone of the sensor's payload or one returned by the editor;
	 * written into the sensor only on save.
	 */
	private CalibrationPayload _calibration = null;
	/**
	 * Cleared for sensors with metadata so refreshCalibrationData never re-enables the Calibrated
	 * checkbox.
	 */
	private boolean _calibratedFlagEditable = true;
	private Text sensorTypeIdText;
	private CustomSpinner instanceText;
	private Label lblSensorType;
	private Label lblSensorModelId;
	private Label lblVendorId;
	private Label lblInstance;
	private Group grpBasicDetails;
	private Group grpFlags;
	private Button btnCheckButtonCalibrated;
	private Button btnCheckButtonPhysical;
	private Button btnCheckButtonMsExt;
	private Button btnCheckButtonAndroidExt;
	private Button btnCheckButtonSynthetic;
	private Button btnCheckButtonNotExposed;
	private Button btnCheckButtonCustom;
	private TableViewer interruptsTableViewer;
	private SensorModifierOpener _parent;
	private Button btnSave;
	private Button btnCancel;
	private Label lblIsPhysicalSensor;
	private Combo sensorTypeIdCombo;
	private InformationStore infoStore = null;
	private Combo vendorIDCombo;
	private Combo modelIDCombo;
	private ToolTip modelHoverTooltip;
	private Label lblCalibrationType;
	private Button btnCalibrationDelete;
	private Button btnCalibrationModify;
	private Group calibrationGroup;
	private Label note;
	private Button sensorTypeInfoButton;
	/**
	 * Text shown by the three "?" info buttons and tooltips; empty while no payload locks the
	 * fields.
	 */
	private String _fieldLockedInfoText = "";
	/**
	 * Template sensor for the new-sensor constructor: its values prefill the fields and its
	 * metadata is copied into the sensor created on save.
	 */
	private Sensor _initialValuesHolder = null;
	private Button btnConfigurationDelete;
	private ConfigurationPayload _configuration;
	private Button btnConfigurationModify;
	private Button modelInfoButton;
	private boolean _modal;
	private Button calibratedInfoButton;
	/**
	 * Must be set before open(), because fillSensorData reads it once to decide whether to
	 * autofill the bus panel from metadata.
	 */
	private boolean _setBusFieldsFromMetadata = false;
	/**
	 * Highlight levels set by the highlight* methods before open(); null means the area is not
	 * highlighted.
	 */
	private Validator.Issue.IssueType _highlightFlags = null;
	private Validator.Issue.IssueType _highlightBus = null;
	private Validator.Issue.IssueType _highlightCalibration = null;
	private Validator.Issue.IssueType _highlightGpio = null;
	private Validator.Issue.IssueType _highlightBusInstance;
	private Validator.Issue.IssueType _highlightBasic;
	private Validator.Issue.IssueType _highlightSensorInstance;
	/**
	 * When non-null before open(), showFixDescription adds a read-only banner with this text above
	 * the groups.
	 */
	private String _fixDescription;
	/**
	 * Starts true, is replaced by the sensor's own value in fillSensorData, becomes true whenever
	 * a flag checkbox is clicked, and is copied into every Luid built from the fields.
	 */
	private boolean _flagsModified = true;
	/**
	 * Set through markFlagsModified; open() ORs it into _flagsModified after the sensor's data has
	 * been loaded.
	 */
	private boolean _setFlagsModified = false;
	private Group grpDependencies;

	private Table dependenciesTable;
	private TableColumn tblclmnType;
	private TableViewerColumn tblVwrClmDependencyType;
	private TableColumn tblclmnDpnSensType;
	private TableViewerColumn tblVwrClmDependencySensType;
	private TableColumn tblclmnDpnVendor;
	private TableViewerColumn tblVwrClmDependencyVendor;
	private TableColumn tblclmnDpnModel;
	private TableViewerColumn tblVwrClmDependencyModel;
	private TableColumn tblclmnDpnInstance;
	private TableViewerColumn tblVwrClmDependencyInstance;
	private TableColumn tblclmnDpnFlags;
	private TableViewerColumn tblVwrClmDependencyFlags;
	private Group grpSensorIo;
	private BusInfo _busInfo;
	private GpioInfo _gpioInfo;

	/**
	 * Unsaved-change tracker shared with BusInfo and GpioInfo, so edits inside those panels also
	 * mark the dialog modified and trigger the close prompt.
	 */
	GuiUtils.WindowProperties _properties = new GuiUtils.WindowProperties() {
		protected void onModification() {
		}
	};

	private Button btnManageGpio;
	private Combo cmbCalibUpdateMode;
	private Button btnUpdateModeInfo;
	private Label lblUponPdtUpdate;

	/**
	 * Constructor for a new sensor; the passed sensor is only a template and is never modified
	 * itself.
	 */
	public SensorModifier(SensorModifierOpener parent, Device device, boolean newPhysicalSensor, Sensor sensor, boolean modal) {
		_device = device;
		_parent = parent;
		_newPhysicalSensor = newPhysicalSensor;
		_initialValuesHolder = sensor;
		_modal = modal;
	}

	/**
	 * Constructor for editing; the passed sensor is the object updated in place when the user
	 * presses OK.
	 */
	public SensorModifier(SensorModifierOpener parent, Device device, Sensor oldSensor, boolean modal) {
		_device = device;
		_sensor = oldSensor;
		_parent = parent;
		_modal = modal;
	}

	/**
	 * Order matters: widgets must exist before fields can be filled, and InformationStore must
	 * load before initScreen reads type and vendor names. If loading fails an error box is shown
	 * and the method returns without ever opening the shell. Blocks until the shell is disposed.
	 */
	public void open() {
		display = Display.getDefault();
		createContents();
		try {
			infoStore = InformationStore.getInstance();
		} catch (Exception e) {
			e.printStackTrace();
			MessageBox messageBox = new MessageBox(shlSensorModifier, SWT.ICON_ERROR | SWT.ABORT);
			messageBox.setText("Cannot load file");
			messageBox.setMessage("Cannot load the sensor definitions file - the file is missing or damaged. Aborting.");
			messageBox.open();
			return;
		}
		initScreen();
		fillSensorData();

		_flagsModified = _flagsModified || _setFlagsModified; // _flagsModified should be false only if it is false in the Sensor object (after filling sensor data), and _setFlagsModfied is false.
		highlightControls();
		// Filling the fields fires the modify listeners, which mark the dialog modified; clearing
		// the flag here means closing an untouched dialog does not prompt.
		_properties.setModified(false);
		shlSensorModifier.open();
		shlSensorModifier.layout();
		// Standard SWT loop; it sleeps when no events are pending and exits once the shell has
		// been disposed by save or close.
		while (!shlSensorModifier.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/**
	 * Changes the height of the window and moves the buttons down/up to match
	 * the new window height. Recenters the window.
	 * 
	 * @param difference
	 *            the number of pixels to add to the window height
	 */
	public void changeWindowHeight(int difference) {
		// Only Save and Cancel move; every other control keeps its position, so a negative
		// difference shrinks the window without shifting the panels above.
		shlSensorModifier.setSize(shlSensorModifier.getSize().x, shlSensorModifier.getSize().y + difference);
		// Update the button's location.
		btnSave.setLocation(btnSave.getLocation().x, btnSave.getLocation().y + difference);
		btnCancel.setLocation(btnCancel.getLocation().x, btnCancel.getLocation().y + difference);
		centerWindow();
	}

	/**
	 * Hides the bus and GPIO panels and shows the dependencies and sensor I/O
	 * panels when the sensor is virtual.
	 */
	public void adjustWindowToPhysical(boolean isPhysical) {
		// For a physical sensor only the label changes; the bus and GPIO panels stay as
		// createContents left them.
		if (isPhysical)
			lblIsPhysicalSensor.setText("Physical Sensor");
		else
			lblIsPhysicalSensor.setText("Virtual Sensor");
		if (!isPhysical) {
			_busInfo.setVisible(false);
			_gpioInfo.setVisible(false);
			// grpDependencies is created 182 pixels tall, the same height passed to drawGpioInfo,
			// so when the GPIO panel reports that height the difference is 0 and the window keeps
			// its size. Calling this twice with false would apply the difference twice.
			int difference = _gpioInfo.getSize().y + 10 - (grpDependencies.getSize().y + 10);
			changeWindowHeight(-difference);
			grpDependencies.setVisible(true);
			grpSensorIo.setVisible(true);
		}
	}

	/**
	 * Picks the control that receives a GPIO highlight: the GPIO panel for physical sensors, or
	 * the Manage GPIO button that stands in for it when the panel is hidden for virtual sensors.
	 */
	private ArrayList<Control> getGpioControls() {
		ArrayList<Control> array = new ArrayList<Control>();
		if (btnCheckButtonPhysical.getSelection())
			array.add(_gpioInfo.getControl());
		else
			array.add(btnManageGpio);
		return array;
	}

	/**
	 * Rebuilds the dependencies table, which is used only for virtual sensors. A temporary sensor
	 * is built from the fields without error dialogs; if no valid Luid can be built, the table is
	 * simply cleared and disabled.
	 */
	private void refreshDependencies() {
		if (btnCheckButtonPhysical.getSelection())
			return;
		Sensor sensor = null;
		Luid sensorLuidFromFields = getSensorLuidFromFields(true);
		if (sensorLuidFromFields != null)
			sensor = new Sensor(sensorLuidFromFields);
		ArrayList<SensorData> dependencies = null;
		if (sensor != null) {
			// When the identifying part of the Luid still matches the edited sensor, its own
			// dependency list is shown; otherwise the default dependencies for the new Luid are
			// loaded from InformationStore.
			if (_sensor != null && _sensor.getLuid().staticEquals(sensorLuidFromFields))
				sensor = _sensor;
			else
				infoStore.setDependenciesInfoToSensor(sensor);
			dependencies = sensor.getDependencies();
		}
		dependenciesTable.removeAll();
		if ((dependencies == null) || (dependencies.size() == 0)) {
			dependenciesTable.setEnabled(false);
		} else {
			// Without an open PDT file fulfillment cannot be checked, so the table stays empty and
			// disabled even though dependencies exist.
			if (DataStore.getInstance().getCurrentPdtFile() == null)
				return;
			dependenciesTable.setEnabled(true);
			// Dependencies the current PDT does not satisfy for this sensor; each row is matched
			// against this list by Luid.
			ArrayList<SensorData> unfulfilled = DataStore.getInstance().getCurrentPdtFile().getUnfulfilledDependencies(sensor);
			for (SensorData dependency : dependencies) { // Add all the relevant dependencies.
				TableItem item = new TableItem(dependenciesTable, SWT.NONE);
				DependenciesUtils.initInfoStore();
				// The six strings are in the same order as the columns created in createContents:
				// type, sensor type, vendor, model, instance, flags.
				item.setText(new String[] { dependency.getDependencyType().name(), DependenciesUtils.getDependencySensorType(dependency), DependenciesUtils.getDependencyVendor(dependency), DependenciesUtils.getDependencyModel(dependency), String.valueOf(DependenciesUtils.getDependencyInstance(dependency, sensor)), DependenciesUtils.getDependencyFlags(dependency) });

				// Put in state - according to fulfillment.

				boolean fulfilled = true;
				if (unfulfilled != null) {
					Luid dependentSensorLuid = new Luid(dependency);
					for (SensorData sensorData : unfulfilled) {
						if (new Luid(sensorData).equals(dependentSensorLuid)) {
							// The dependency is in the list of unfulfilled dependencies.
							fulfilled = false;
							break;
						}
					}
				}
				// Unfulfilled mandatory dependencies are shown in red, other unfulfilled ones in
				// blue, and fulfilled ones in grey italic text.
				if (!fulfilled)
					if (dependency.getDependencyType() == Enums.DependencyTypes.MANDATORY)
						item.setForeground(new Color(Display.getCurrent(), 0xFF, 0x00, 0x00));
					else
						item.setForeground(new Color(Display.getCurrent(), 0x00, 0x00, 0xCC));
				else {
					// Make the dependency look like it is disabled.
					item.setForeground(new Color(Display.getCurrent(), 0xA0, 0xA0, 0xA0));
					item.setFont(SWTResourceManager.getFont("Arial", 9, SWT.ITALIC));
				}

			}

		}
	}

	/**
	 * Init Sensor Modifier's data.
	 */
	public void initScreen() {
		// Sensor-type names are filtered by physical versus virtual. The custom-value entry is
		// added last in each combo, and onBasicInfoFieldSelection relies on that position.
		for (String name : infoStore.getAllSensorTypeNames((((_sensor != null) && (_sensor.getLuid().getIsPhysical())) || (_newPhysicalSensor))))
			sensorTypeIdCombo.add(name);
		sensorTypeIdCombo.add(CUSTOM_VALUE_TEXT);
		for (String vendor : infoStore.getAllVendorNames())
			vendorIDCombo.add(vendor);
		vendorIDCombo.add(CUSTOM_VALUE_TEXT);
		updateModelList();
		refreshDependencies();
	}

	/**
	 * Rebuilds the model list for the current sensor type and vendor. removeAll and setText fire
	 * modify listeners, so the current text and the modified flag are saved first and restored
	 * afterwards.
	 */
	public void updateModelList() {
		String current = modelIDCombo.getText();
		boolean oldModificationValue = _properties.isModified();
		modelIDCombo.removeAll();
		Integer sensorTypeId = infoStore.getSensorTypeId(sensorTypeIdCombo.getText(), btnCheckButtonPhysical.getSelection());
		Integer vendorId = infoStore.getVendorId(vendorIDCombo.getText());
		// If either the type or the vendor name is unknown, for example a typed number, the list
		// holds only the custom-value entry.
		if ((sensorTypeId != null) && (vendorId != null)) {
			ArrayList<String> models = infoStore.getAllModelsOfVendorAndSensorType(btnCheckButtonPhysical.getSelection(), sensorTypeId, vendorId);
			if ((models != null) && (models.size() != 0)) {
				for (String model : models) {
					modelIDCombo.add(model);
				}
			}
		}
		modelIDCombo.add(CUSTOM_VALUE_TEXT);
		// Restores the previous text so that a model already chosen or typed survives the rebuild.
		modelIDCombo.setText(current);
		GuiUtils.chooseComboItemByValue(modelIDCombo);
		_properties.setModified(oldModificationValue);
	}

	/**
	 * Chooses the source of the values: the edited sensor, else the template, else a blank sensor
	 * whose physical flag comes from the constructor.
	 */
	public void fillSensorData() {
		Sensor toModify = _sensor;
		if (_device != null)
			shlSensorModifier.setText(_device.getDeviceName() + " - " + shlSensorModifier.getText());
		if (toModify == null) {
			if (_initialValuesHolder != null)
				toModify = _initialValuesHolder;
			else {
				btnCheckButtonPhysical.setSelection(_newPhysicalSensor);
				adjustWindowToPhysical(_newPhysicalSensor);
			}
		}
		// From PDT format 4 on, the Microsoft and Android extension flags cannot be changed and
		// Synthetic is hidden.
		if (DataStore.getInstance().getPdtFormatVersion() >= 4) {
			btnCheckButtonMsExt.setEnabled(false);
			btnCheckButtonAndroidExt.setEnabled(false);
			btnCheckButtonSynthetic.setVisible(false);
		}
		if (toModify != null) {
			adjustWindowToPhysical(toModify.getLuid().getIsPhysical());
			// handle the flags.
			btnCheckButtonCalibrated.setSelection(toModify.getLuid().getIsCalibrated());
			btnCheckButtonPhysical.setSelection(toModify.getLuid().getIsPhysical());
			btnCheckButtonMsExt.setSelection(toModify.getLuid().getIsMsExt());
			btnCheckButtonAndroidExt.setSelection(toModify.getLuid().getIsAndroidExt());
			btnCheckButtonSynthetic.setSelection(toModify.getLuid().getIsSynthetic());
			btnCheckButtonNotExposed.setSelection(toModify.getLuid().getIsNotExposed());
			btnCheckButtonCustom.setSelection(toModify.getLuid().getIsCustom());
			// Sensors with metadata have fixed calibrated flag, type, model and vendor; the stored
			// enable flags make refreshCalibrationData keep them locked.
			if (toModify.isMetadataAvailable()) {
				btnCheckButtonCalibrated.setEnabled(false);
				_calibratedFlagEditable = false;
				_enableSensorType = false;
				_enableModel = false;
				vendorIDCombo.setEnabled(false);
			}
			if (toModify.getLuid().isCodeDefinesNotExposed())
				btnCheckButtonNotExposed.setEnabled(false);
			if (toModify.getLuid().isCodeDefinesCustom())
				btnCheckButtonCustom.setEnabled(false);
			// end of flags handling.
			sensorTypeIdCombo.setText(infoStore.getSensorTypeName(toModify.getLuid().getSensorTypeId(), toModify.getLuid().getIsPhysical()));
			GuiUtils.chooseComboItemByValue(sensorTypeIdCombo);
			vendorIDCombo.setText(infoStore.getVendorName(toModify.getLuid().getVendorId()));
			GuiUtils.chooseComboItemByValue(vendorIDCombo);
			updateModelList();
			modelIDCombo.setText(infoStore.getModelName(toModify.getLuid().getIsPhysical(), toModify.getLuid().getSensorTypeId(),
					toModify.getLuid().getVendorId(), toModify.getLuid().getSensorSubTypeId(), toModify.getLuid().getFlags()));
			GuiUtils.chooseComboItemByValue(modelIDCombo);
			instanceText.setSelection(toModify.getLuid().getInstanceId());

			PdtUpdateModes.SensorUpdateModes sensorUpdateMode = toModify.getSensorUpdateMode();
			if (sensorUpdateMode != null) {
				// The friendly name is written as text and then matched to the read-only combo's
				// item.
				cmbCalibUpdateMode.setText(sensorUpdateMode.calibrationUpdateMode.getFriendlyName());
				GuiUtils.chooseComboItemByValue(cmbCalibUpdateMode);
			}
			if (toModify.getCalibrationPayload() != null) {
				// Edits act on these copies and reach the sensor only through replacePayload in
				// saveSensorData.
				_calibration = toModify.getCalibrationPayload().clone();
			}
			if (toModify.getConfigurationPayload() != null) {
				_configuration = toModify.getConfigurationPayload().clone();
			}
			// Runs after both payloads are known, because its state depends on whether either
			// exists.
			refreshCalibrationData();
			_busInfo.fillData(toModify.getBusPayload(), toModify);

			GpioPayload gpioPayload = toModify.getGpioPayload();
			if (gpioPayload != null)
				_gpioInfo.fillData(gpioPayload);

			// Runs after fillData so that values derived from metadata take priority over the
			// stored bus payload.
			if (_setBusFieldsFromMetadata)
				_busInfo.autofillBusFromMetadata(toModify);

			_flagsModified = toModify.getLuid().isFlagsModified();
		}
	}

	public Shell getShell() {
		return shlSensorModifier;
	}

	/**
	 * Called after any change that can alter the Luid: it re-evaluates which add buttons are
	 * available and refreshes the dependencies.
	 */
	private void onLuidFieldModification() {
		enableConfAndCalibAddButtons();
		refreshDependencies();
	}

	/**
	 * Builds a Luid from the fields, or returns null on bad input, showing an error dialog unless
	 * silent. A combo with no selected item holds typed text and is parsed as an integer: "7"
	 * gives 7 if it lies in [0, max], while "abc" or a negative number fails. A selected item is
	 * resolved by name, and an unknown name yields -1.
	 */
	public Luid getSensorLuidFromFields(boolean silent) {
		/**
		 * Scan the Basic Details Fields.
		 */
		int sensorTypeIdVal, vendorIdVal, modelIdVal;
		if (sensorTypeIdCombo.getSelectionIndex() < 0) {
			try {
				sensorTypeIdVal = Integer.valueOf(sensorTypeIdCombo.getText());
				if ((sensorTypeIdVal < 0) || (sensorTypeIdVal > Luid.SENSOR_TYPE_FIELD_MAX_VALUE))
					throw new NumberFormatException();
			} catch (NumberFormatException e) {
				if (!silent) {
					MessageBox messageBox = new MessageBox(shlSensorModifier, SWT.ICON_ERROR | SWT.ABORT);
					messageBox.setText("Invalid Sensor Type Value");
					messageBox.setMessage("Invalid sensor type value. Please choose a value from the list or enter an integer in the range [0," + Luid.SENSOR_TYPE_FIELD_MAX_VALUE + "].");
					messageBox.open();
					sensorTypeIdCombo.setFocus();
				}
				return null;
			}
		} else {
			Integer id = infoStore.getSensorTypeId(sensorTypeIdCombo.getText().trim(), btnCheckButtonPhysical.getSelection());
			sensorTypeIdVal = (id != null) ? id : -1;
		}

		if (vendorIDCombo.getSelectionIndex() < 0) {
			try {
				vendorIdVal = Integer.valueOf(vendorIDCombo.getText());
				if ((vendorIdVal < 0) || (vendorIdVal > Luid.VENDOR_FIELD_MAX_VALUE))
					throw new NumberFormatException();
			} catch (NumberFormatException e) {
				if (!silent) {
					MessageBox messageBox = new MessageBox(shlSensorModifier, SWT.ICON_ERROR | SWT.ABORT);
					messageBox.setText("Invalid Vendor Value");
					messageBox.setMessage("Invalid vendor value. Please choose a value from the list or enter an integer in the range [0," + Luid.VENDOR_FIELD_MAX_VALUE + "].");
					messageBox.open();
					vendorIDCombo.setFocus();
				}
				return null;
			}
		} else {
			Integer id = infoStore.getVendorId(vendorIDCombo.getText().trim());
			vendorIdVal = (id != null) ? id : -1;
		}

		if (modelIDCombo.getSelectionIndex() < 0) {
			try {
				modelIdVal = Integer.valueOf(modelIDCombo.getText());
			} catch (NumberFormatException e) {
				if (!silent) {
					MessageBox messageBox = new MessageBox(shlSensorModifier, SWT.ICON_ERROR | SWT.ABORT);
					messageBox.setText("Invalid Sensor Model Value");
					messageBox.setMessage("Invalid sensor model value. Please choose a value from the list or enter an integer in the range [0," + Luid.MODEL_FIELD_MAX_VALUE + "].");
					messageBox.open();
					modelIDCombo.setFocus();
				}
				return null;
			}
		} else {
			Integer id = infoStore.getModelId(btnCheckButtonPhysical.getSelection(), sensorTypeIdVal, vendorIdVal, modelIDCombo.getText().trim());
			modelIdVal = (id != null) ? id : -1;
		}
		// Spinner values are already bounded by setMaximum(INSTANCE_FIELD_MAX_VALUE).
		int instanceVal = instanceText.getSelection();
		try {
			// The Luid starts with flags 0, and each flag is then set from its checkbox; a
			// NumberFormatException from the Luid constructor is reported as a generic input
			// error.
			Luid newSensorLuid = new Luid(sensorTypeIdVal, modelIdVal, vendorIdVal, instanceVal, 0);
			newSensorLuid.setIsCalibrated(btnCheckButtonCalibrated.getSelection());
			newSensorLuid.setIsPhysical(btnCheckButtonPhysical.getSelection());
			newSensorLuid.setIsMsExt(btnCheckButtonMsExt.getSelection());
			newSensorLuid.setIsAndroidExt(btnCheckButtonAndroidExt.getSelection());
			newSensorLuid.setIsSynthetic(btnCheckButtonSynthetic.getSelection());
			newSensorLuid.setIsNotExposed(btnCheckButtonNotExposed.getSelection());
			newSensorLuid.setIsCustom(btnCheckButtonCustom.getSelection());
			newSensorLuid.setFlagsModified(_flagsModified);
			return newSensorLuid;
		} catch (NumberFormatException e) {
			if (!silent) {
				MessageBox messageBox = new MessageBox(shlSensorModifier, SWT.ICON_ERROR | SWT.ABORT);
				messageBox.setText("Input Error");
				messageBox.setMessage("One of the basic details fields does not contain a valid number");
				messageBox.open();
			}
			return null;
		}
	}

	/**
	 * Warns when a numeric model id falls in the reserved range. The value is accepted if it
	 * equals the sensor's metadata model ids or exceeds the upper bound of the range; non-numeric
	 * text, such as a name picked from the list, leaves the combo unchanged.
	 */
	public void onModelLostFocus() {
		try {
			boolean acceptedValue = false;
			int newModelValue = Integer.valueOf(modelIDCombo.getText());
			if ((_sensor != null) && (_sensor.getLuid() != null) && (_sensor.getLuid().isModelIdEqualToMetadatas(newModelValue)))
				acceptedValue = true;
			else if (newModelValue > Luid.MODEL_ID_INTEL_MANAGED_RANGE[1])
				acceptedValue = true;
			if (acceptedValue || _modelValIntelRangeNotified) {
				if ((modelHoverTooltip != null) && (!modelHoverTooltip.isDisposed())) {
					modelHoverTooltip.setVisible(false);
					modelHoverTooltip.dispose();
					modelHoverTooltip = null;
				}
				// White background and no balloon for accepted values; otherwise a light-yellow
				// background and a balloon naming the reserved range.
				modelIDCombo.setBackground(new Color(display, 255, 255, 255));
			} else {
				modelIDCombo.setBackground(new Color(display, 255, 255, 204));
				modelHoverTooltip = GuiUtils.showBalloon(shlSensorModifier, modelIDCombo, "The value you entered under Model is in the range managed by Intel (" + "[" + Luid.MODEL_ID_INTEL_MANAGED_RANGE[0] + "," + Luid.MODEL_ID_INTEL_MANAGED_RANGE[1] + "]" + ").");
			}
		} catch (NumberFormatException e) {
			return;
		}
	}

	/**
	 * Add the default calibration implementation to the sensor if there isn't
	 * already one and there is an APPROPRIATE virtual calibration
	 * implementation for this sensor.
	 */
	public void autoAddDefaultCalibration() {
		// Only the first format entry returned for the current Luid decides which default payload
		// is created; format ids other than those listed leave the sensor without a payload.
		if ((_calibration == null) && (_configuration == null)) { // If there is no calibration/configuration payload.
			Sensor newSensorObject = null;
			ArrayList<CalibrationPayload.PayloadFormatInfo> calibrationType = null;

			try {
				// A null Luid from invalid fields, or any exception from the lookup, makes the
				// method return without adding anything.
				Luid currentLuid = getSensorLuidFromFields(true);
				calibrationType = CalibrationPayload.getCalibrationType(currentLuid, -1, false);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			if (calibrationType == null) { // If there is no calibration/configuration implementation.
				return;
			}

			Integer calibrationFormatId = calibrationType.get(0).format;
			if (calibrationFormatId == null)
				return;
			switch (calibrationFormatId) {
			case VirtualAcclCalibrationPayload.CALIBRATION_TYPE: // Virtual Accelerometer Calibration Format
				_calibration = new VirtualAcclCalibrationPayload();
				break;
			case VirtualGyroCalibrationPayload.CALIBRATION_TYPE: // Virtual Gyro Calibration Format
				_calibration = new VirtualGyroCalibrationPayload();
				break;
			case VirtualMagCalibrationPayload.CALIBRATION_TYPE: // Virtual Compass Calibration Format
				_calibration = new VirtualMagCalibrationPayload();
				break;
			default:
				return;
			}
		}

	}

	/**
	 * Steps run in order: build the Luid, copy metadata flags, reject duplicates, read the bus, GPIO
	 * and update mode fields, then replace dependencies, update mode, payloads, bus and GPIO,
	 * register and close. Each error shows a dialog and returns before an existing sensor is
	 * changed.
	 */
	public void saveSensorData() {
		/*
		 * Save basic sensor data.
		 */
		boolean newSensor = false;
		Sensor sensor = _sensor;
		if (sensor == null) {
			newSensor = true;
			sensor = new Sensor(new Luid(0, 0, 0, 0, 0)); // dummy initialization - the luid will be overwritten later.
			// A new sensor created from a template inherits its metadata, so isMetadataAvailable
			// below can hold for it too.
			if (_initialValuesHolder != null)
				sensor.updateMetaData(_initialValuesHolder);
		}

		Luid newSensorLuid = getSensorLuidFromFields(false);
		if (newSensorLuid == null) // Input error - message has been displayed by getSensorLuidFromFields().
			return;

		// Metadata-derived flag bits of the current Luid are kept on the new one.
		if (sensor.isMetadataAvailable())
			newSensorLuid.setMetadataFlags(sensor.getLuid());

		// Duplicates are checked only when editing inside a device with an open PDT file; _sensor
		// is passed as the entry being edited.
		if ((_device != null) && (DataStore.getInstance().getCurrentPdtFile() != null) && (DataStore.getInstance().getCurrentPdtFile().containsSensorWithEquivalentLuid(newSensorLuid, _sensor, false))) {
			MessageBox messageBox = new MessageBox(shlSensorModifier, SWT.ICON_ERROR | SWT.ABORT);
			messageBox.setText("Duplicated Sensor");
			messageBox.setMessage("The PDT already contains a sensor with the same basic details and flags. Such duplications are forbidden.");
			messageBox.open();
			return;
		}

		// The bus and GPIO fields are read before the sensor is changed, so a refused value leaves
		// an edited sensor as it was.
		BusPayload busPayload;
		GpioPayload gpioPayload;
		try {
			// An exception's message, usually a validation text from BusInfo, is shown to the user.
			busPayload = _busInfo.busPayloadFromFields();
		} catch (Exception e) {
			MessageBox messageBox = new MessageBox(shlSensorModifier, SWT.ICON_ERROR | SWT.ABORT);
			messageBox.setText("Bus Information");
			messageBox.setMessage((e.getMessage() != null) ? e.getMessage() : "Unknown Error: " + e);
			messageBox.open();
			return;
		}

		try {
			gpioPayload = _gpioInfo.gpioPayloadFromFields();
		} catch (Exception e) {
			MessageBox messageBox = new MessageBox(shlSensorModifier, SWT.ICON_ERROR | SWT.ABORT);
			messageBox.setText("GPIO Information");
			messageBox.setMessage((e.getMessage() != null) ? e.getMessage() : "Unknown Error: " + e);
			messageBox.open();
			return;
		}

		PdtUpdateModes.SensorUpdateModes sensorUpdateMode = new PdtUpdateModes.SensorUpdateModes();
		try {
			// Maps the combo text back to its enum value; a failure shows a dialog and puts focus
			// on the combo.
			sensorUpdateMode.calibrationUpdateMode = PdtUpdateModes.CalibrationUpdateMode.getValueOfName(cmbCalibUpdateMode.getText());
		} catch (Exception e) {
			MessageBox messageBox = new MessageBox(shlSensorModifier, SWT.ICON_ERROR | SWT.OK);
			messageBox.setText("Invalid value");
			messageBox.setMessage("Please choose one the value for the calibration update mode from the list.");
			messageBox.open();
			cmbCalibUpdateMode.setFocus();
			return;
		}

		// When the identifying part of the Luid changes, the old dependencies no longer apply.
		if ((sensor.getLuid() != null) && (!sensor.getLuid().staticEquals(newSensorLuid))) {
			sensor.setDependencies(null); // Drop the dependencies that belong to the old Luid.
		}
		sensor.setLuid(newSensorLuid);
		sensor.setSensorUpdateMode(sensorUpdateMode);

		// Runs before payloads are written, so a sensor saved without a payload gets a default
		// virtual calibration when one fits its Luid.
		autoAddDefaultCalibration();
		if (_calibration == null)
			sensor.removeCalibrationPayloads();
		else
			sensor.replacePayload(sensor.getCalibrationPayload(), _calibration);

		if (_configuration == null)
			sensor.removeConfigurationPayloads();
		else
			sensor.replacePayload(sensor.getConfigurationPayload(), _configuration);

		// A null bus payload removes all bus payloads.
		if (busPayload == null)
			sensor.removeAllBusPayloads();
		else
			sensor.replacePayload(sensor.getBusPayload(), busPayload);

		// A GPIO payload with no GPIOs is treated the same as none.
		if ((gpioPayload == null) || (gpioPayload.getGpios().size() == 0))
			sensor.removeAllGpioPayloads();
		else
			sensor.replacePayload(sensor.getGpioPayload(), gpioPayload);

		// New sensors go into the device when there is one, otherwise directly to the parent, if
		// any (the standalone main has neither).
		if (newSensor) {
			if (_device != null)
				_device.addSensor(sensor);
			else if (_parent != null)
				_parent.addSensor(sensor);
		}

		_sensor = sensor;
		// Cleared before close() so shellClosed does not ask to discard changes; close() still
		// notifies the parent through onSensorModifierClose before the saved sensor is selected.
		_properties.setModified(false);
		if (_parent != null) {
			_parent.refresh();
			_parent.setModified();
		}
		shlSensorModifier.close();
		if (_parent != null)
			_parent.selectSensor(_sensor);
	}

	/**
	 * Opens the calibration editor with the current working payload (null for a new one) on a
	 * temporary sensor carrying the field Luid and the edited sensor's metadata. The result comes
	 * back through addNewCalibration; exceptions are only printed.
	 */
	public void editCalibration() {
		Luid newSensorLuid = getSensorLuidFromFields(false);

		if (newSensorLuid == null) // Input error - message has been displayed by getSensorLuidFromFields().
			return;

		Sensor tempSensorHolder = new Sensor(newSensorLuid);
		/*
		 * save sensor metadata
		 */
		if (_sensor != null)
			tempSensorHolder.updateMetaData(_sensor);
		try {
			PayloadUtils.openCalibrationWindow(_calibration, tempSensorHolder, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void refresh() {
		interruptsTableViewer.refresh();
	}

	public Sensor getSensor() {
		return _sensor;
	}

	/**
	 * Returns the raw combo text, which may be a model name or a typed number.
	 */
	public String getModelId() {
		return modelIDCombo.getText() == null ? "" : modelIDCombo.getText();
	}

	private void onTextboxModification() {
		setModified();
	}

	/**
	 * Selecting the last item, the custom-value entry, clears the combo and opens
	 * CustomValueGetter, which receives the next control in tab order. A vendor combo with 5
	 * vendors has 6 items, so selecting index 5 opens the getter.
	 */
	private void onBasicInfoFieldSelection(Combo source, Control next) {
		GuiUtils.chooseComboItemByValue(source);
		if (source.getSelectionIndex() == (source.getItemCount() - 1)) {
			source.setText("");
			source.deselectAll();
			new CustomValueGetter(this, source, next).open();
		}
	}

	@Override
	public void addNewCalibration(Sensor reference, CalibrationPayload newPayload) {
		_calibration = newPayload;
		refreshCalibrationData();
		setModified();
	}

	@Override
	public boolean hasSensorInTable(Sensor s) {
		// Compares by identity, so only the exact edited instance matches.
		return (s == _sensor);
	}

	@Override
	public Device getCurrentDevice() {
		return _device;
	}

	@Override
	public void setModified() {
		_properties.setModified(true);
	}

	/**
	 * Stores the configuration from the configuration editor and refreshes the field locks and
	 * buttons.
	 */
	public void addNewConfiguration(ConfigurationPayload newPayload) {
		_configuration = newPayload;
		refreshCalibrationData();
		setModified();
	}

	/**
	 * Copies another BusInfo's field values into this dialog's bus panel.
	 */
	public void fillBusFields(BusInfo firmWareInfo) {
		_busInfo.copyBusInfo(firmWareInfo);
	}

	/**
	 * Must be called before open() to have an effect.
	 */
	public void setBusInfoFromMetadata(boolean state) {
		_setBusFieldsFromMetadata = state;
	}

	public BusInfo getBusInfo() {
		return _busInfo;
	}

	public GpioInfo getGpioInfo() {
		return _gpioInfo;
	}

	/**
	 * Checks for disposal first because it can run after the dialog has closed.
	 */
	public void setCalibUpdateModeEnabled(boolean enable) {
		if (lblUponPdtUpdate != null && !lblUponPdtUpdate.isDisposed())
			lblUponPdtUpdate.setEnabled(enable);
		if (cmbCalibUpdateMode != null && !cmbCalibUpdateMode.isDisposed())
			cmbCalibUpdateMode.setEnabled(enable);
	}

	@Override
	public void refreshCalibrationData() {
		boolean hasCalibration = (_calibration != null);
		boolean hasConfiguration = (_configuration != null);

		// Refresh data fields and buttons.
		if (hasConfiguration) {
			lblCalibrationType.setText("Configuration Format:\n" + _configuration.getConfigurationFormatString());
			btnCalibrationDelete.setEnabled(false);
			btnCalibrationModify.setEnabled(false);
			btnConfigurationModify.setEnabled(true);
			btnConfigurationModify.setText(MODIFY_CONFIGURATION_TEXT);
			btnConfigurationDelete.setEnabled(true);
			// select() takes an index, so this relies on the combo items having been added in enum
			// order with getValue equal to the position.
			cmbCalibUpdateMode.select(PdtUpdateModes.CalibrationUpdateMode.OVERWRITE.getValue()); // A configuration is always overwritten on PDT update.
			setCalibUpdateModeEnabled(false);
		} else if (hasCalibration) {
			lblCalibrationType.setText("Calibration Format:\n" + _calibration.getCalibrationFormatString());
			btnCalibrationDelete.setEnabled(true);
			btnCalibrationModify.setEnabled(true);
			btnCalibrationModify.setText(MODIFY_CALIBRATION_TEXT);
			btnConfigurationModify.setEnabled(false);
			btnConfigurationDelete.setEnabled(false);
			setCalibUpdateModeEnabled(true);
		} else {
			lblCalibrationType.setText(NO_CALIBRATION_TEXT);
			btnCalibrationDelete.setEnabled(false);
			btnCalibrationModify.setText(NEW_CALIBRATION_TEXT);
			btnConfigurationModify.setText(NEW_CONFIGURATION_TEXT);
			btnConfigurationDelete.setEnabled(false);
			setCalibUpdateModeEnabled(false);
			cmbCalibUpdateMode.select(PdtUpdateModes.CalibrationUpdateMode.DEFAULT.getValue()); // Without calibration/configuration data use the default update mode.
			// Only in the no-payload state do the New buttons depend on which formats exist for
			// the current Luid.
			enableConfAndCalibAddButtons();
		}

		// Refresh behavior of mandatory fields.
		sensorTypeIdCombo.setEnabled(_enableSensorType && !((hasCalibration) || (hasConfiguration)));
		_fieldLockedInfoText = ((hasCalibration) ? "In order to modify this field, the sensor calibration data must first be deleted." : (hasConfiguration) ? "In order to modify this field, the sensor configuration data must first be deleted." : "");
		sensorTypeIdCombo.setToolTipText(_fieldLockedInfoText);
		sensorTypeInfoButton.setToolTipText(_fieldLockedInfoText);

		modelIDCombo.setEnabled(_enableModel && !((hasCalibration) || (hasConfiguration)));
		sensorTypeInfoButton.setVisible(_enableSensorType && ((hasCalibration) || (hasConfiguration)));

		modelInfoButton.setToolTipText(_fieldLockedInfoText);
		modelInfoButton.setVisible(_enableModel && ((hasCalibration) || (hasConfiguration)));

		// A metadata-locked Calibrated flag stays disabled and its "?" stays hidden whatever the
		// payload state.
		btnCheckButtonCalibrated.setEnabled(_calibratedFlagEditable && !((hasCalibration) || (hasConfiguration)));
		calibratedInfoButton.setToolTipText(_fieldLockedInfoText);
		calibratedInfoButton.setVisible(_calibratedFlagEditable && ((hasCalibration) || (hasConfiguration)));
	}

	/**
	 * Does nothing while a payload exists. Invalid fields disable both New buttons; otherwise both
	 * are disabled and each format entry for the Luid enables the calibration or configuration
	 * button according to its data type.
	 */
	public void enableConfAndCalibAddButtons() {
		if ((_calibration != null) || (_configuration != null))
			return;
		Luid currentLuid = getSensorLuidFromFields(true);
		if (currentLuid == null) {
			if ((btnCalibrationModify != null) && (!btnCalibrationModify.isDisposed()))
				btnCalibrationModify.setEnabled(false);
			if ((btnConfigurationModify != null) && (!btnConfigurationModify.isDisposed()))
				btnConfigurationModify.setEnabled(false);
			return;
		}
		btnCalibrationModify.setEnabled(false);
		btnConfigurationModify.setEnabled(false);
		try {
			ArrayList<CalibrationPayload.PayloadFormatInfo> calibrationTypes = CalibrationPayload.getCalibrationType(currentLuid, -1, false);
			for (CalibrationPayload.PayloadFormatInfo payload : calibrationTypes) {
				if (payload.dataType == CalibrationPayload.CALIBRATION_TYPE)// Calibration data type
					btnCalibrationModify.setEnabled(true);
				else if (payload.dataType == CalibrationPayload.CONFIGURATION_TYPE)// Configuration data type
					btnConfigurationModify.setEnabled(true);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}
	}

	/**
	 * Like editCalibration but for the configuration editor; an exception's message is shown as an
	 * information dialog, for example when no configuration format applies.
	 */
	public void editSensorConfiguration() {
		Luid newSensorLuid = getSensorLuidFromFields(false);
		if (newSensorLuid == null)
			return;
		Sensor tempSensorHolder = new Sensor(newSensorLuid);
		/*
		 * save sensor metadata
		 */
		if (_sensor != null)
			tempSensorHolder.updateMetaData(_sensor);
		try {
			PayloadUtils.openConfigurationWindow(_configuration, tempSensorHolder, this);
		} catch (Exception e) {
			MessageBox message = new MessageBox(shlSensorModifier, SWT.ICON_INFORMATION | SWT.OK);
			message.setText("Sensor Configuration");
			message.setMessage(e.getMessage());
			message.open();
		}
	}

	/**
	 * Adds a read-only info-colored banner at y 33, 43 pixels tall, moves only direct Group and
	 * Button children down by its height and grows the shell by the same amount. Labels are not
	 * moved. It runs from createContents, so setFixDescription must be called before open().
	 */
	private void showFixDescription() {
		if (_fixDescription == null)
			return;
		Text toDisplay = new Text(shlSensorModifier, SWT.BORDER | SWT.MULTI | SWT.SHADOW_NONE);
		toDisplay.setBackground(SWTResourceManager.getColor(SWT.COLOR_INFO_BACKGROUND));
		toDisplay.setEditable(false);
		toDisplay.setBounds(10, 33, 630, 43);
		toDisplay.setText(_fixDescription);
		// Move the groups and buttons down below the description.
		Control[] children = shlSensorModifier.getChildren();
		for (int i = 0; i < children.length; i++) {
			if ((children[i] instanceof Group) || (children[i] instanceof Button))
				children[i].setBounds(children[i].getBounds().x, children[i].getBounds().y + toDisplay.getBounds().height, children[i].getBounds().width, children[i].getBounds().height);
		}
		shlSensorModifier.setSize(shlSensorModifier.getSize().x, shlSensorModifier.getSize().y + toDisplay.getBounds().height);
	}

	public void setFixDescription(String description) {
		_fixDescription = description;
	}
	
	/**
	 * Collects each highlighted control with its level and applies error, warning or info styling.
	 * Keys are controls, so if two areas map to the same control the later put wins.
	 * highlightBusInfo(WARNING), for example, gives the bus panel warning styling.
	 */
	public void highlightControls() {
		HashMap<Object, Validator.Issue.IssueType> allToHighlight = new HashMap<>();
		if (_highlightBasic != null)
			allToHighlight.put(grpBasicDetails, _highlightBasic);
		if (_highlightSensorInstance != null)
			allToHighlight.put(instanceText, _highlightSensorInstance);
		if (_highlightBus != null)
			allToHighlight.put(_busInfo.getControl(), _highlightBus);
		if (_highlightCalibration != null)
			allToHighlight.put(calibrationGroup, _highlightCalibration);
		if (_highlightFlags != null)
			allToHighlight.put(grpFlags, _highlightFlags);
		if (_highlightGpio != null)
			for (Control item : getGpioControls())
				allToHighlight.put(item, _highlightGpio);
		if (_highlightBusInstance != null)
			allToHighlight.put(_busInfo.getBusInstanceControl(), _highlightBusInstance);

		// Applying the highlights.
		for (Object control : allToHighlight.keySet()) {
			switch (allToHighlight.get(control)) {
			case CRITICAL:
				GuiUtils.highlightItemError(control);
				break;
			case WARNING:
				GuiUtils.highlightItemWarning(control);
				break;
			case NOTIFICATION:
				GuiUtils.highlightItemInfo(control);
				break;
			default:
				break;
			}
		}
	}

	public void highlightBasicInfo(Validator.Issue.IssueType issueType) {
		_highlightBasic = issueType;
	}

	public void highlightSensorInstance(Validator.Issue.IssueType issueType) {
		_highlightSensorInstance = issueType;
	}

	public void highlightBusInfo(Validator.Issue.IssueType issueType) {
		_highlightBus = issueType;
	}

	public void highlightFlagsInfo(Validator.Issue.IssueType issueType) {
		_highlightFlags = issueType;
	}

	public void highlightCalibrationInfo(Validator.Issue.IssueType issueType) {
		_highlightCalibration = issueType;
	}

	public void highlightGpioInfo(Validator.Issue.IssueType issueType) {
		_highlightGpio = issueType;
	}

	public void highlightBusInstance(Validator.Issue.IssueType issueType) {
		_highlightBusInstance = issueType;
	}

	/**
	 * Must be called before open(); when true the saved Luid is marked as flags-modified even if
	 * no checkbox is touched.
	 */
	public void markFlagsModified(boolean shouldMark) {
		_setFlagsModified = shouldMark;
	}

	/**
	 * Create contents of the window.
	 */
	protected void createContents() {
		// A modal dialog adds APPLICATION_MODAL, which blocks input to the application's other
		// shells while it is open.
		int style = SWT.CLOSE | SWT.TITLE | SWT.MIN;
		if (_modal)
			style = style | SWT.APPLICATION_MODAL;
		shlSensorModifier = new Shell(style);
		shlSensorModifier.setImage(SWTResourceManager.getImage(SensorModifier.class, "/resources/Intel.ico"));
		shlSensorModifier.addShellListener(new ShellAdapter() {
			@Override
			public void shellClosed(ShellEvent e) {
				// Closing with unsaved changes asks first; answering other than OK vetoes the
				// close by setting doit to false, so the parent is not notified.
				if (_properties.isModified()) {
					MessageBox messageBox = new MessageBox(shlSensorModifier, SWT.ICON_WARNING | SWT.OK | SWT.CANCEL);
					messageBox.setText("Closing the Sensor Modifier");
					messageBox.setMessage("Some changes will be lost. Are you sure that you want to close the 'Sensor Modifier' window?");
					if (messageBox.open() != SWT.OK) {
						e.doit = false;
						return;
					}
				}
				if (_parent != null)
					_parent.onSensorModifierClose(_thisModifier);
			}

			@Override
			public void shellActivated(ShellEvent e) {
				// Reloads dependencies whenever the window is activated, for example after
				// returning from another window that changed the PDT.
				refreshDependencies();
			}
		});
		// Initial size; it is changed later by showFixDescription and adjustWindowToPhysical, and
		// the window is centered again at the end of setup.
		shlSensorModifier.setSize(666, 600);
		shlSensorModifier.setText("Sensor Modifier");
		centerWindow();

		grpBasicDetails = new Group(shlSensorModifier, SWT.NONE);
		grpBasicDetails.setText("Basic Details");
		grpBasicDetails.setBounds(10, 41, 326, 134);

		sensorTypeIdCombo = new Combo(grpBasicDetails, SWT.NONE);
		sensorTypeIdCombo.setBounds(113, 18, 199, 23);
		sensorTypeIdCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				onTextboxModification();
				GuiUtils.chooseComboItemByValue(sensorTypeIdCombo);
				onBasicInfoFieldSelection(sensorTypeIdCombo, vendorIDCombo);
				onLuidFieldModification();
			}
		});
		sensorTypeIdCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				onTextboxModification();
				onLuidFieldModification();
			}
		});
		sensorTypeIdCombo.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// The model list is rebuilt only when focus leaves, not on each keystroke.
				GuiUtils.chooseComboItemByValue(sensorTypeIdCombo);
				updateModelList();
			}
		});

		vendorIDCombo = new Combo(grpBasicDetails, SWT.NONE);
		vendorIDCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				GuiUtils.chooseComboItemByValue(vendorIDCombo);
				onBasicInfoFieldSelection(vendorIDCombo, modelIDCombo);
			}
		});
		vendorIDCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				onTextboxModification();
			}
		});
		vendorIDCombo.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				GuiUtils.chooseComboItemByValue(vendorIDCombo);
				updateModelList();
			}
		});
		vendorIDCombo.setBounds(113, 45, 199, 23);

		modelIDCombo = new Combo(grpBasicDetails, SWT.NONE);
		modelIDCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				GuiUtils.chooseComboItemByValue(modelIDCombo);
				onBasicInfoFieldSelection(modelIDCombo, instanceText.getBasicSpinner());
			}
		});
		modelIDCombo.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				GuiUtils.chooseComboItemByValue(modelIDCombo);
				onModelLostFocus();
			}
		});
		modelIDCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				onTextboxModification();
				onLuidFieldModification();
				// Any model edit re-arms the reserved-range warning for the next focus loss.
				_modelValIntelRangeNotified = false;
			}
		});
		modelIDCombo.setBounds(113, 74, 199, 23);

		// The two modify listeners both run on every change; the second also refreshes
		// Luid-dependent state.
		instanceText = new CustomSpinner(grpBasicDetails, SWT.BORDER, shlSensorModifier);
		instanceText.setMaximum(Luid.INSTANCE_FIELD_MAX_VALUE);
		instanceText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				onTextboxModification();
			}
		});
		instanceText.setBounds(113, 103, 199, 23);
		instanceText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				onTextboxModification();
				onLuidFieldModification();
			}
		});

		lblInstance = new Label(grpBasicDetails, SWT.NONE);
		lblInstance.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
		lblInstance.setBounds(10, 104, 97, 15);
		lblInstance.setText("Instance:");

		lblVendorId = new Label(grpBasicDetails, SWT.NONE);
		lblVendorId.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
		lblVendorId.setBounds(10, 50, 97, 15);
		lblVendorId.setText("Vendor:");

		lblSensorModelId = new Label(grpBasicDetails, SWT.NONE);
		lblSensorModelId.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
		lblSensorModelId.setBounds(10, 77, 74, 15);
		lblSensorModelId.setText("Model:");

		lblSensorType = new Label(grpBasicDetails, SWT.NONE);
		lblSensorType.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
		lblSensorType.setBounds(10, 21, 74, 15);
		lblSensorType.setText("Sensor Type:");

		sensorTypeInfoButton = new Button(grpBasicDetails, SWT.NONE);
		// The three "?" buttons start hidden; refreshCalibrationData shows them when a payload
		// locks their field.
		sensorTypeInfoButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				MessageBox message = new MessageBox(shlSensorModifier, SWT.ICON_INFORMATION | SWT.OK);
				message.setText("Sensor Type");
				message.setMessage(_fieldLockedInfoText);
				message.open();
			}
		});
		sensorTypeInfoButton.setBounds(90, 21, 17, 15);
		sensorTypeInfoButton.setText("?");
		sensorTypeInfoButton.setVisible(false);

		modelInfoButton = new Button(grpBasicDetails, SWT.NONE);
		modelInfoButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				MessageBox message = new MessageBox(shlSensorModifier, SWT.ICON_INFORMATION | SWT.OK);
				message.setText("Sensor Model");
				message.setMessage(_fieldLockedInfoText);
				message.open();
			}
		});
		modelInfoButton.setVisible(false);
		modelInfoButton.setText("?");
		modelInfoButton.setBounds(90, 77, 17, 15);

		grpFlags = new Group(shlSensorModifier, SWT.NONE);
		grpFlags.setText("Flags");
		grpFlags.setBounds(342, 41, 298, 134);

		btnCheckButtonCalibrated = new Button(grpFlags, SWT.CHECK);
		btnCheckButtonCalibrated.setToolTipText("This sensor is, in and of itself, a dynamic calibration of another sensor.");
		btnCheckButtonCalibrated.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				_flagsModified = true;
				onLuidFieldModification();
			}
		});
		btnCheckButtonCalibrated.setBounds(10, 23, 70, 16);
		btnCheckButtonCalibrated.setText("Calibrated");

		btnCheckButtonMsExt = new Button(grpFlags, SWT.CHECK);
		btnCheckButtonMsExt.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				_flagsModified = true;
				onLuidFieldModification();
			}
		});
		btnCheckButtonMsExt.setText("Microsoft extended");
		btnCheckButtonMsExt.setBounds(145, 23, 129, 16);
		// The Microsoft, Android and Synthetic checkboxes are created hidden, but their selections
		// are still loaded from and written into the Luid.
		btnCheckButtonMsExt.setVisible(false);

		btnCheckButtonAndroidExt = new Button(grpFlags, SWT.CHECK);
		btnCheckButtonAndroidExt.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				_flagsModified = true;
				onLuidFieldModification();
			}
		});
		btnCheckButtonAndroidExt.setText("Android extended ");
		btnCheckButtonAndroidExt.setBounds(145, 45, 129, 16);
		btnCheckButtonAndroidExt.setVisible(false);

		btnCheckButtonNotExposed = new Button(grpFlags, SWT.CHECK);
		btnCheckButtonNotExposed.setToolTipText("This sensor will not be visible to the host.");
		btnCheckButtonNotExposed.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				_flagsModified = true;
				onLuidFieldModification();
			}
		});
		btnCheckButtonNotExposed.setText("Not Exposed");
		btnCheckButtonNotExposed.setBounds(10, 45, 93, 16);

		btnCheckButtonCustom = new Button(grpFlags, SWT.CHECK);
		btnCheckButtonCustom.setToolTipText("This sensor will be exposed to the host only as an unrecognized, custom sensor.");
		btnCheckButtonCustom.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				_flagsModified = true;
				onLuidFieldModification();
			}
		});
		btnCheckButtonCustom.setText("Custom");
		btnCheckButtonCustom.setBounds(10, 67, 93, 16);

		btnCheckButtonSynthetic = new Button(grpFlags, SWT.CHECK);
		btnCheckButtonSynthetic.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				_flagsModified = true;
				onLuidFieldModification();
			}
		});
		btnCheckButtonSynthetic.setEnabled(false);
		btnCheckButtonSynthetic.setText("Synthetic");
		btnCheckButtonSynthetic.setBounds(145, 67, 93, 16);
		btnCheckButtonSynthetic.setVisible(false);

		calibratedInfoButton = new Button(grpFlags, SWT.NONE);
		calibratedInfoButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				MessageBox message = new MessageBox(shlSensorModifier, SWT.ICON_INFORMATION | SWT.OK);
				message.setText("The Calibrated Flag");
				message.setMessage(_fieldLockedInfoText);
				message.open();
			}
		});
		calibratedInfoButton.setVisible(false);
		calibratedInfoButton.setText("?");
		calibratedInfoButton.setBounds(86, 24, 17, 15);
		try {
			// The bus panel sits at (10, 181) with width 326, limited to sensor-relevant bus
			// types; a failure here is only printed.
			_busInfo = new BusInfo(_properties);
			_busInfo.filterBusTypes(InformationStore.getInstance().getSensorRelevantBusTypes());
			_busInfo.drawBusInfo(shlSensorModifier, shlSensorModifier, new Point(10, 181), BusInfo.DEFAULT_WIDTH, BUS_CALIB_HEIGHT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Occupies the same bounds as the bus panel and is shown in its place for virtual sensors.
		grpSensorIo = new Group(shlSensorModifier, SWT.NONE);
		grpSensorIo.setText("Sensor I/O");
		grpSensorIo.setBounds(10, 181, 326, BUS_CALIB_HEIGHT);
		grpSensorIo.setVisible(false);

		btnManageGpio = new Button(grpSensorIo, SWT.NONE);
		btnManageGpio.setBounds(10, 24, 133, 25);
		btnManageGpio.setText("Manage GPIO");
		btnManageGpio.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// Edits the shared GPIO model in a separate dialog, since the inline GPIO
					// panel is hidden for virtual sensors.
					new GPIO(_gpioInfo).open();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		try {
			_gpioInfo = new GpioInfo(_properties);
			// _sensor is still null here for a new sensor.
			_gpioInfo.setSensor(_sensor);
			_gpioInfo.drawGpioInfo(shlSensorModifier, shlSensorModifier, new Point(10, 342), GpioInfo.DEFAULT_WIDTH, GpioInfo.DEFAULT_HEIGHT);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Keep the dependency columns at least 50 pixels wide.
		ControlAdapter resizeListener = new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				if (((TableColumn) e.getSource()).getWidth() < 50)
					((TableColumn) e.getSource()).setWidth(50);
			}
		};
		// Overlaps the GPIO panel area and replaces it for virtual sensors.
		grpDependencies = new Group(shlSensorModifier, SWT.NONE);
		grpDependencies.setText("Dependencies");
		grpDependencies.setBounds(10, 340, 630, 182);
		grpDependencies.setVisible(false);
		final TableViewer tableViewer =
		new TableViewer(grpDependencies, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		dependenciesTable = tableViewer.getTable();
		dependenciesTable.setTouchEnabled(true);
		dependenciesTable.setBounds(10, 20, 610, 152);
		dependenciesTable.setLinesVisible(true);
		dependenciesTable.setHeaderVisible(true);

		tblVwrClmDependencyType = new TableViewerColumn(tableViewer, SWT.NONE);
		tblclmnType = tblVwrClmDependencyType.getColumn();
		tblclmnType.setWidth(110);
		tblclmnType.setText("Dependency Type");

		tblclmnType.addControlListener(resizeListener);

		tblVwrClmDependencySensType = new TableViewerColumn(tableViewer, SWT.NONE);
		tblclmnDpnSensType = tblVwrClmDependencySensType.getColumn();
		tblclmnDpnSensType.setWidth(100);
		tblclmnDpnSensType.setText("Sensor Type");

		tblclmnDpnSensType.addControlListener(resizeListener);

		tblVwrClmDependencyVendor = new TableViewerColumn(tableViewer, SWT.NONE);
		tblclmnDpnVendor = tblVwrClmDependencyVendor.getColumn();
		tblclmnDpnVendor.setWidth(100);
		tblclmnDpnVendor.setText("Vendor");

		tblclmnDpnVendor.addControlListener(resizeListener);

		tblVwrClmDependencyModel = new TableViewerColumn(tableViewer, SWT.NONE);
		tblclmnDpnModel = tblVwrClmDependencyModel.getColumn();
		tblclmnDpnModel.setWidth(130);
		tblclmnDpnModel.setText("Model");

		tblclmnDpnModel.addControlListener(resizeListener);

		tblVwrClmDependencyInstance = new TableViewerColumn(tableViewer, SWT.NONE);
		tblclmnDpnInstance = tblVwrClmDependencyInstance.getColumn();
		tblclmnDpnInstance.setWidth(57);
		tblclmnDpnInstance.setText("Instance");

		tblclmnDpnInstance.addControlListener(resizeListener);

		tblVwrClmDependencyFlags = new TableViewerColumn(tableViewer, SWT.NONE);
		tblclmnDpnFlags = tblVwrClmDependencyFlags.getColumn();
		tblclmnDpnFlags.setWidth(100);
		tblclmnDpnFlags.setText("Flags");

		tblclmnDpnFlags.addControlListener(resizeListener);

		btnSave = new Button(shlSensorModifier, SWT.NONE);
		btnSave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				saveSensorData();
			}
		});
		// Save and Cancel start at y 536 and are shifted by changeWindowHeight and
		// showFixDescription.
		btnSave.setBounds(462, 536, 86, 25);
		btnSave.setText("OK");

		btnCancel = new Button(shlSensorModifier, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Goes through shellClosed, so unsaved changes still trigger the confirmation
				// prompt.
				shlSensorModifier.close();
			}
		});
		btnCancel.setBounds(554, 536, 86, 25);
		btnCancel.setText("Cancel");

		lblIsPhysicalSensor = new Label(shlSensorModifier, SWT.NONE);
		lblIsPhysicalSensor.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD | SWT.ITALIC));
		lblIsPhysicalSensor.setBounds(10, 10, 101, 15);
		lblIsPhysicalSensor.setText("Physical/Virtual ");

		// Hidden and disabled; its selection is set only by code, defaults to true and decides
		// whether the fields are read as a physical or a virtual sensor.
		btnCheckButtonPhysical = new Button(shlSensorModifier, SWT.CHECK);
		btnCheckButtonPhysical.setBounds(117, 9, 93, 16);
		btnCheckButtonPhysical.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				return;
			}
		});
		btnCheckButtonPhysical.setEnabled(false);
		btnCheckButtonPhysical.setSelection(true);
		btnCheckButtonPhysical.setText("Physical");
		btnCheckButtonPhysical.setVisible(false);

		calibrationGroup = new Group(shlSensorModifier, SWT.NONE);
		calibrationGroup.setBounds(342, 181, 298, BUS_CALIB_HEIGHT);
		calibrationGroup.setText("Calibration and Configuration");

		lblCalibrationType = new Label(calibrationGroup, SWT.NONE);
		lblCalibrationType.setBounds(10, 20, 278, 35);
		lblCalibrationType.setText(NO_CALIBRATION_TEXT);

		btnCalibrationDelete = new Button(calibrationGroup, SWT.NONE);
		btnCalibrationDelete.setEnabled(false);
		btnCalibrationDelete.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Deleting a calibration needs no confirmation; the type, model and flag fields
				// unlock again through the refresh.
				_calibration = null;
				setModified();
				refreshCalibrationData();
			}
		});
		btnCalibrationDelete.setBounds(153, 61, 135, 25);
		btnCalibrationDelete.setText("Delete Calibration");

		btnCalibrationModify = new Button(calibrationGroup, SWT.NONE);
		btnCalibrationModify.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				editCalibration();
			}
		});
		btnCalibrationModify.setText("New Calibration");
		btnCalibrationModify.setBounds(10, 61, 137, 25);

		btnConfigurationDelete = new Button(calibrationGroup, SWT.NONE);
		btnConfigurationDelete.setEnabled(false);
		btnConfigurationDelete.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int dialogResult;
				boolean clearPanel;
				// For a configuration that owns bus or GPIO data, the user is asked per visible
				// panel: Yes clears the panel, No keeps it, and Cancel aborts the whole delete. A
				// hidden panel is cleared without asking.
				if (_configuration != null) {
					if (_configuration.controlsBusData()) {
						dialogController: {
							clearPanel = true;
							if (_busInfo.isVisible()) {
								MessageBox messageBox = new MessageBox(shlSensorModifier, SWT.ICON_WARNING | SWT.YES | SWT.NO | SWT.CANCEL);
								messageBox.setText("Deleting Bus Information");
								messageBox.setMessage("The configuration that you're about to delete contains bus information. Do " + "you want to delete the bus information?");
								dialogResult = messageBox.open();
								if (dialogResult == SWT.CANCEL)
									return;
								clearPanel = (dialogResult != SWT.NO);
							}
							// Leaving the labelled block skips the clear when the user chose No.
							if (!clearPanel)
								break dialogController;
							_busInfo.clear();
						}
					}
					if (_configuration.controlsGpioData()) {
						dialogController: {
							clearPanel = true;
							if ((_gpioInfo != null) && (_gpioInfo.isVisible())) {
								MessageBox messageBox = new MessageBox(shlSensorModifier, SWT.ICON_WARNING | SWT.YES | SWT.NO | SWT.CANCEL);
								messageBox.setText("Deleting GPIO Information");
								messageBox.setMessage("The configuration that you're about to delete contains GPIO information. Do " + "you want to delete the GPIO information?");
								dialogResult = messageBox.open();
								if (dialogResult == SWT.CANCEL)
									return;
								clearPanel = (dialogResult != SWT.NO);
							}
							if (!clearPanel)
								break dialogController;
							_gpioInfo.clear();
						}
					}
					_configuration = null;
				}
				setModified();
				refreshCalibrationData();
			}
		});
		btnConfigurationDelete.setBounds(153, 92, 137, 25);
		btnConfigurationDelete.setText("Delete Configuration");

		btnConfigurationModify = new Button(calibrationGroup, SWT.NONE);
		btnConfigurationModify.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				editSensorConfiguration();
			}
		});
		btnConfigurationModify.setText("New Configuration");
		btnConfigurationModify.setBounds(10, 92, 137, 25);

		lblUponPdtUpdate = new Label(calibrationGroup, SWT.NONE);
		lblUponPdtUpdate.setBounds(33, 126, 103, 15);
		lblUponPdtUpdate.setText("Upon PDT Update:");

		cmbCalibUpdateMode = new Combo(calibrationGroup, SWT.READ_ONLY);
		cmbCalibUpdateMode.setBounds(153, 123, 135, 23);
		// Items are added in enum order, which the index-based select calls in
		// refreshCalibrationData depend on.
		for (PdtUpdateModes.CalibrationUpdateMode calibrationUpdateModeValue : PdtUpdateModes.CalibrationUpdateMode.values()) {
			cmbCalibUpdateMode.add(calibrationUpdateModeValue.getFriendlyName());
		}
		cmbCalibUpdateMode.select(0);
		// Stays disabled until a calibration exists.
		setCalibUpdateModeEnabled(false);
		btnUpdateModeInfo = new Button(calibrationGroup, SWT.NONE);
		btnUpdateModeInfo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				MessageBox message = new MessageBox(shlSensorModifier, SWT.ICON_INFORMATION | SWT.OK);
				message.setText("Calibration Data Update Mode");
				message.setMessage(CALIBRATION_UPDATE_INFO_MESSAGE);
				message.open();
			}
		});
		btnUpdateModeInfo.setBounds(10, 126, 17, 15);
		btnUpdateModeInfo.setVisible(true);
		btnUpdateModeInfo.setText("?");
		btnUpdateModeInfo.setToolTipText(CALIBRATION_UPDATE_INFO_MESSAGE);

		// Created with no text.
		note = new Label(shlSensorModifier, SWT.NONE);
		note.setBounds(10, 541, 445, 15);

		// Tab order runs across both columns of groups and then to the buttons.
		shlSensorModifier.setTabList(new Control[] { grpBasicDetails, grpFlags, _busInfo.getControl(), grpSensorIo, calibrationGroup, _gpioInfo.getControl(), grpDependencies, btnCheckButtonPhysical, btnSave, btnCancel });
		centerWindow();
		// Runs after every control exists, so the banner shifts all groups and buttons.
		showFixDescription();
		initDataBindings();
	}

	/**
	 * Centers on the primary monitor: a 1920x1080 monitor at (0, 0) and a 666x600 shell give x =
	 * (1920 - 666) / 2 = 627 and y = (1080 - 600) / 2 = 240.
	 */
	private void centerWindow() {
		Rectangle displaySize = display.getPrimaryMonitor().getBounds();
		Rectangle frameSize = shlSensorModifier.getBounds();
		int x = displaySize.x + (displaySize.width - frameSize.width) / 2;
		int y = displaySize.y + (displaySize.height - frameSize.height) / 2;
		shlSensorModifier.setLocation(x, y);
	}

	/**
	 * Creates an empty binding context with no bindings, so every field is synchronized by the
	 * listeners above.
	 */
	protected DataBindingContext initDataBindings() {
		DataBindingContext bindingContext = new DataBindingContext();
		return bindingContext;
	}
}
