/*
 * Modal dialog that edits one step (brightness percent, lux value) of the ALS calibration steps
 * table. It opens empty when adding, or with the selected step's values when editing. OK hands
 * both values to AlsCalibrationEditor.updateStepModification, which overwrites the selected row
 * or appends one; if the user declines a duplicate there (CancellationException), the dialog
 * stays open.
 */
package galveRen.gui.calibration;

import java.util.concurrent.CancellationException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

import resources.CustomSpinner;

public class AlsCalibrationEditorDialog {

	/**
	 * Both step fields are 2-byte values in the payload.
	 */
	private static final int STEP_FIELD_MAX_VALUE = (int) Math.pow(2, 16) - 1;

	protected Shell shlEditStep;
	private Display display;
	private AlsCalibrationEditor _parent;
	/**
	 * Defaults shown when the dialog opens; null for a new step.
	 */
	private Integer _brightnessPercent = null;
	private Integer _luxValue = null;
	private CustomSpinner brightnessPercent;
	private CustomSpinner luxValue;

	/**
	 * Opens the dialog for a new step.
	 */
	public AlsCalibrationEditorDialog(AlsCalibrationEditor parent) {
		_parent = parent;
	}

	/**
	 * Opens the dialog for an existing step, with its values as defaults.
	 */
	public AlsCalibrationEditorDialog(AlsCalibrationEditor parent, int brightnessPercent, int luxValue) {
		_parent = parent;
		_brightnessPercent = brightnessPercent;
		_luxValue = luxValue;
	}

	/**
	 * Open the window
	 */
	public void open() {
		display = Display.getDefault();
		createContents();
		fillData();
		shlEditStep.open();
		shlEditStep.layout();
		while (!shlEditStep.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/**
	 * A new step keeps the spinners at 0.
	 */
	public void fillData() {
		if (_brightnessPercent != null) {
			brightnessPercent.setSelection(_brightnessPercent);
		}
		if (_luxValue != null) {
			luxValue.setSelection(_luxValue);
		}
	}

	/**
	 * Hands the step to the parent and closes; a declined duplicate keeps the dialog open.
	 */
	public void save() {
		try {
			_parent.updateStepModification(brightnessPercent.getSelection(), luxValue.getSelection());
		} catch (CancellationException e) {
			return;
		}
		shlEditStep.close();
	}

	/**
	 * Create contents of the window
	 */
	protected void createContents() {
		shlEditStep = new Shell(_parent.shlEditCalibration, SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE);
		shlEditStep.setImage(SWTResourceManager.getImage(AlsCalibrationEditorDialog.class, "/resources/Intel.ico"));
		shlEditStep.setSize(320, 175);
		shlEditStep.setText("Edit Step");

		final Rectangle monitor_rect = display.getPrimaryMonitor().getBounds();
		final Rectangle shell_rect = shlEditStep.getBounds();
		final int x = monitor_rect.x + (monitor_rect.width - shell_rect.width) / 2;
		final int y = monitor_rect.y + (monitor_rect.height - shell_rect.height) / 2;
		shlEditStep.setLocation(x, y);

		Group grpStep = new Group(shlEditStep, SWT.NONE);
		grpStep.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.NORMAL));
		grpStep.setText("Step");
		grpStep.setBounds(10, 10, 292, 86);

		Label lblBrightnessPercent = new Label(grpStep, SWT.NONE);
		lblBrightnessPercent.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.NORMAL));
		lblBrightnessPercent.setBounds(9, 25, 120, 15);
		lblBrightnessPercent.setText("Brightness Percent:");

		brightnessPercent = new CustomSpinner(grpStep, SWT.BORDER, shlEditStep);
		brightnessPercent.setBounds(135, 20, 145, 23);
		brightnessPercent.setMinimum(0);
		brightnessPercent.setMaximum(STEP_FIELD_MAX_VALUE); // 16 bits

		Label lblLuxValue = new Label(grpStep, SWT.NONE);
		lblLuxValue.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.NORMAL));
		lblLuxValue.setBounds(9, 54, 120, 15);
		lblLuxValue.setText("Lux Value:");

		luxValue = new CustomSpinner(grpStep, SWT.BORDER, shlEditStep);
		luxValue.setBounds(135, 49, 145, 23);
		luxValue.setMinimum(0);
		luxValue.setMaximum(STEP_FIELD_MAX_VALUE); // 16 bits

		Button btnOK = new Button(shlEditStep, SWT.NONE);
		btnOK.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				save();
			}
		});
		btnOK.setText("OK");
		btnOK.setBounds(146, 106, 75, 25);

		Button btnCancel = new Button(shlEditStep, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shlEditStep.close();
			}
		});
		btnCancel.setText("Cancel");
		btnCancel.setBounds(227, 106, 75, 25);
	}
}
