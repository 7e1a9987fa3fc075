/*
 * Adds an SDO configuration to a SensorModifier by passing all editing to InteruptsModifier, which
 * works on the parent's GPIO information. open() creates a bare modal shell and runs the GPIO
 * editor. It then calls saveData, which registers a new payload with the parent only when at least
 * one GPIO line exists. Finally it runs the event loop until the shell is disposed.
 */
package galveRen.gui.configuration;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import galveRen.SdoConfigurationPayload;
import galveRen.Sensor;
import galveRen.gui.InteruptsModifier;
import galveRen.gui.SensorModifier;

public class SdoConfiguration {

	private SdoConfigurationPayload _payload = null;
	private Sensor _sensor = null;
	protected Shell shell;

	private Display display;
	private SensorModifier _parent;
	
	/**
	 * Opens the window standalone
	 */
	public static void main(String[] args) {
		try {
			SdoConfiguration window = new SdoConfiguration(null, null, null);
			window.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @wbp.parser.constructor
	 * @param modifier The opening object
	 * @param payload 	Specify a Payload to edit, 
	 * 					or null to add a new configuration
	 * @param sensor	Specify the Sensor in which this 
	 * 					configuration is found, or null when 
	 * 					adding a new configuration
	 */
	public SdoConfiguration(SensorModifier modifier,
			SdoConfigurationPayload payload, Sensor sensor) {
		_payload = payload;
		_sensor = sensor;
		_parent = modifier;
	}

	/**
	 * Open the window
	 */
	public void open() {
		display = Display.getDefault();
		createContents();
		// Without a parent there is no GPIO information to edit, so open returns right after
		// creating the shell.
		if(_parent==null){
			return;
		}
		// A count below 1 opens the editor without a row index.
		if (_parent.getGpioInfo().getGpioCount() < 1) {
			InteruptsModifier inter = new InteruptsModifier(
					_parent.getGpioInfo(), _sensor);
			inter.open();
		} else {
			// GPIO lines exist - open the modifier at the first row
			final int row = 0;
			InteruptsModifier inter = new InteruptsModifier(
					_parent.getGpioInfo(), _sensor, row);
			inter.open();
		}
		saveData();
		// Main loop - exit when the shell disposes
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
	/**
	 * Save all user entered values to the payload
	 */
	public void saveData() {
		SdoConfigurationPayload payload = _payload;
		if (payload == null) {
			payload = new SdoConfigurationPayload();
		}
		// Registering the payload and marking the parent modified happen only with a parent and a
		// non-zero GPIO count; otherwise nothing is saved.
		if((_parent!=null) && (_parent.getGpioInfo().getGpioCount()!=0)){
			_payload = payload;
			_parent.addNewConfiguration(_payload);
			_parent.setModified();
			this.shell.close();
			return;
		}
		// Nothing saved (no GPIO row): the hidden shell closes too, or open() would wait for it
		// forever.
		this.shell.close();
	}
	/**
	 * Create contents of the window
	 */
	protected void createContents() {

		shell = new Shell(SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE | SWT.MIN);
	}

}
