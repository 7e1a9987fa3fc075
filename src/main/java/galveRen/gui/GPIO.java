/*
 * Modal "Manage GPIO" dialog for virtual sensors, whose inline GPIO panel in the SensorModifier
 * is hidden. It draws its own GpioInfo panel and copies the caller's rows into it, so the user
 * edits a copy. "Save and Close" copies the rows back into the caller's GpioInfo and marks it
 * modified; Cancel discards the copy.
 */
package galveRen.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class GPIO {

	protected Shell shlManageGpio;
	private Display display;
	/**
	 * The caller's (drawn) GPIO panel; it receives the rows on save.
	 */
	private GpioInfo _parentGpioInfo;
	private GpioInfo _gpioInfo;

	/**
	 * Tracks edits in the dialog's own panel; it is not shared with the caller.
	 */
	GuiUtils.WindowProperties _properties = new GuiUtils.WindowProperties() {
		@Override
		protected void onModification() {
			// no action needed
		}
	};

	/**
	 * @param gpioInfo The GPIO panel of the opening sensor modifier
	 */
	public GPIO(GpioInfo gpioInfo) {
		_parentGpioInfo = gpioInfo;
	}

	/**
	 * Open the window
	 */
	public void open() throws Exception {
		display = Display.getDefault();
		createContents();
		_gpioInfo.copyGpioInfo(_parentGpioInfo);
		shlManageGpio.open();
		shlManageGpio.layout();
		while (!shlManageGpio.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/**
	 * Copies the rows back to the caller and marks it modified
	 */
	public void saveData() {
		_parentGpioInfo.copyGpioInfo(_gpioInfo);
		_parentGpioInfo.setModified();
		shlManageGpio.close();
	}

	/**
	 * Create contents of the window
	 */
	protected void createContents() throws Exception {
		// Made first: it throws if the information store cannot load, before any shell exists.
		_gpioInfo = new GpioInfo(_properties);

		shlManageGpio = new Shell(SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE | SWT.MIN);
		shlManageGpio.setImage(SWTResourceManager.getImage(GPIO.class, "/resources/Intel.ico"));
		shlManageGpio.setSize(656, 270);
		shlManageGpio.setText("Manage GPIO");

		final Rectangle monitor_rect = display.getPrimaryMonitor().getBounds();
		final Rectangle shell_rect = shlManageGpio.getBounds();
		final int x = monitor_rect.x + (monitor_rect.width - shell_rect.width) / 2;
		final int y = monitor_rect.y + (monitor_rect.height - shell_rect.height) / 2;
		shlManageGpio.setLocation(x, y);

		_gpioInfo.drawGpioInfo(shlManageGpio, shlManageGpio, new Point(10, 10), GpioInfo.DEFAULT_WIDTH, GpioInfo.DEFAULT_HEIGHT);

		Button btnSaveAndClose = new Button(shlManageGpio, SWT.NONE);
		btnSaveAndClose.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				saveData();
			}
		});
		btnSaveAndClose.setText("Save and Close");
		btnSaveAndClose.setBounds(447, 200, 112, 25);

		Button btnCancel = new Button(shlManageGpio, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shlManageGpio.close();
			}
		});
		btnCancel.setText("Cancel");
		btnCancel.setBounds(565, 200, 75, 25);
	}
}
