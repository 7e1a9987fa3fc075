/*
 * Modal dialog that edits the bus settings of an embedded-control configuration for a
 * SensorModifier. open() loads the InformationStore and builds the shell with a BusInfo panel and
 * two buttons. It then copies the parent's bus settings into the panel and runs the SWT event loop
 * until the shell is disposed. The _properties object is handed to BusInfo, and the close listener
 * reads it to warn about unsaved edits. Saving copies the panel back to the parent's BusInfo and
 * registers a newly created payload when none was given.
 */
package galveRen.gui.configuration;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

import galveRen.EcConfigurationPayload;
import galveRen.InformationStore;
import galveRen.Sensor;
import galveRen.gui.BusInfo;
import galveRen.gui.GuiUtils;
import galveRen.gui.SensorModifier;

public class EcConfiguration {

	private EcConfigurationPayload _payload = null;
	private Sensor _sensor = null;
	protected Shell shlEc;

	private Display display;
	private SensorModifier _parent;
	private InformationStore infoStore = null;
	private BusInfo _busInfo;

	/**
	 * Passed to BusInfo in createContents; its isModified() value decides whether closing the
	 * shell asks for confirmation.
	 */
	GuiUtils.WindowProperties _properties = new GuiUtils.WindowProperties() {
		@Override
		protected void onModification() {
			// no action needed; the modification status is only tracked for BusInfo
		}
	};
	
	/**
	 * Opens the window standalone
	 */
	public static void main(String[] args) {
			try {
				EcConfiguration window = new EcConfiguration(null, null,
						null);

				window.open();

			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * 
	 * @param modifier The opening object
	 * @param payload 	Specify a Payload to edit, 
	 * 					or null to add a new configuration
	 * @param sensor	Specify the Sensor in which this 
	 * 					configuration is found, or null when 
	 * 					adding a new configuration
	 */
	public EcConfiguration(SensorModifier modifier, EcConfigurationPayload payload,
			Sensor sensor) {
		_payload = payload;
		_sensor = sensor;
		_parent = modifier;
	}

	/**
	 * Open the window
	 */
	public void open() {
		display = Display.getDefault();
		// The store must load before any widget is built; on failure an error box is shown over
		// the opener's window and open returns without creating or running the window.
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

		shlEc.open();
		shlEc.layout();
		while (!shlEc.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/**
	 * Copies the parent's bus information into the window's bus fields
	 */
	public void fillData() {
		if (_payload != null) {

		}

		_busInfo.copyBusInfo(_parent.getBusInfo());
		
		// Reset after the copy so that loading the parent's values never counts as an edit, and
		// closing right away asks nothing.
		_properties.setModified(false);
	}

	/**
	 * Save all user entered values to the payload
	 */
	public void saveData() {
		EcConfigurationPayload payload = _payload;
		boolean isNew = false;
		if (payload == null) {
			payload = new EcConfigurationPayload();
			isNew = true;
		}
		// If the fields cannot be converted, the exception's message is shown, or its stack trace
		// when it has no message, and the window stays open with nothing copied to the parent.
		try {
			_busInfo.busPayloadFromFields();
		} catch (Exception e) {
			MessageBox mb = new MessageBox(this.shlEc, SWT.ICON_ERROR | SWT.ABORT);
			mb.setText("Bus Information");
			mb.setMessage(e.getMessage() != null ? e.getMessage() : "Unknown Error: " + Arrays.toString(e.getStackTrace()));
			mb.open();
			return;
		}
		// Only bus settings travel back: the panel's values overwrite the parent's BusInfo, and
		// the payload receives no field values here.
		_parent.getBusInfo().copyBusInfo(_busInfo);
		_payload = payload;
		// A payload given to the constructor is left where it is; only a newly created one is
		// added to the sensor, when there is one, and to the parent.
		if (isNew) {
			if (_sensor != null) {
				_sensor.addPayload(_payload);
			}
			_parent.addNewConfiguration(_payload);
		}
		// Clearing the flag before close() stops the close listener from asking to discard changes
		// that were just saved.
		_properties.setModified(false);
		_parent.setModified();
		this.shlEc.close();
	}
	
	/**
	 * Sets the given <code>combo</code> selection
	 * according to the current value of the <code>combo</code>
	 * 
	 * @param combo a <code>Combo</code> containing numerical (Hex or decimal) values
	 * @return the result of <code>GuiUtils.chooseComboItemByValue</code>
	 */
	public static boolean chooseComboItemByValue(Combo combo) {
		return GuiUtils.chooseComboItemByValue(combo);
	}
	
	/**
	 * Create contents of the window
	 */
	protected void createContents() {

		shlEc = new Shell(SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE | SWT.MIN);
		shlEc.addShellListener(new ShellAdapter() {
			@Override
			public void shellClosed(ShellEvent e) {
				// if the user hits the [close] button with unsaved changes, ask for confirmation
				if (_properties.isModified()) { // check the Modification status
					MessageBox mb = new MessageBox(shlEc, SWT.ICON_WARNING
							| SWT.OK | SWT.CANCEL);
					mb.setText("Closing The Configuration Window");
					mb.setMessage("Some changes will be lost. Are you sure that you want to continue?");
					if (mb.open() != SWT.OK) {
						// Setting doit to false vetoes the close; the Cancel button passes through
						// this same check because it calls close().
						e.doit = false;
						return;
					}
				}
			}
		});
		shlEc.setImage(SWTResourceManager.getImage(EcConfiguration.class,
				"/resources/Intel.ico"));
		shlEc.setSize(352, 234);
		shlEc.setText("Embedded Control Configuration");

		final Rectangle monitor_rect = display.getPrimaryMonitor().getBounds();
		final Rectangle shell_rect = shlEc.getBounds();
		// Centres the shell on the primary monitor: for a 1920x1080 monitor at (0,0) and this
		// 352x234 shell, x = (1920-352)/2 = 784 and y = (1080-234)/2 = 423.
		final int x = monitor_rect.x + (monitor_rect.width - shell_rect.width)
				/ 2;
		final int y = monitor_rect.y
				+ (monitor_rect.height - shell_rect.height) / 2;
		shlEc.setLocation(x, y);

		try {
			_busInfo = new BusInfo(_properties);
			
			_busInfo.drawBusInfo(shlEc, shlEc, new Point(10, 10), 326, 153);	
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		Button btnSaveAndClose = new Button(shlEc, SWT.NONE);
		btnSaveAndClose.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				saveData();
			}
		});
		btnSaveAndClose.setText("Save and Close");
		btnSaveAndClose.setBounds(143, 170, 112, 25);

		Button btnCancel = new Button(shlEc, SWT.NONE);
		btnCancel.setText("Cancel");
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shlEc.close();
			}
		});
		btnCancel.setBounds(261, 170, 75, 25);

	}
}
