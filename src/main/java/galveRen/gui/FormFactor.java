/*
 * Modal dialog that edits the form-factor table of the current PDT file: a single 1-byte value.
 * open() finds the file's FormFactorTable (or starts a new one), shows its value in a spinner and
 * runs the SWT event loop until the shell is disposed. OK writes the value into the table and adds
 * the table to the current PDT file, which replaces a table of the same type. The dialog has no
 * main window to mark modified.
 */
package galveRen.gui;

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

import galveRen.BoardDescriptionTable;
import galveRen.DataStore;
import galveRen.FormFactorTable;

import resources.CustomSpinner;

public class FormFactor {

	/**
	 * The form factor is a 1-byte field.
	 */
	private static final int FORM_FACTOR_MAX_VALUE = (int) Math.pow(2, 8) - 1;

	protected Shell shlFormFactor;
	private Display display;
	/**
	 * The current PDT's table, or a new one that reaches the file only on OK.
	 */
	private FormFactorTable _formFactorTable;
	private CustomSpinner formFactor;

	public FormFactor() {
	}

	/**
	 * Open the window
	 */
	public void open() {
		display = Display.getDefault();
		createContents();
		fillData();
		shlFormFactor.open();
		shlFormFactor.layout();
		while (!shlFormFactor.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/**
	 * Finds the current PDT's form-factor table and shows its value
	 */
	public void fillData() {
		_formFactorTable = null;
		for (BoardDescriptionTable bdt : DataStore.getInstance().getCurrentPdtFile().getBdtObjects()) {
			if (bdt instanceof FormFactorTable) {
				_formFactorTable = (FormFactorTable) bdt;
				break;
			}
		}
		if (_formFactorTable == null) {
			_formFactorTable = new FormFactorTable();
		}
		formFactor.setSelection(_formFactorTable.getFormFactor());
	}

	/**
	 * Stores the value in the table and the table in the current PDT file
	 */
	public void saveData() {
		_formFactorTable.setFormFactor(formFactor.getSelection());
		DataStore.getInstance().getCurrentPdtFile().addBdtObject(_formFactorTable);
		shlFormFactor.close();
	}

	/**
	 * Create contents of the window
	 */
	protected void createContents() {
		shlFormFactor = new Shell(SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE | SWT.MIN);
		shlFormFactor.setImage(SWTResourceManager.getImage(FormFactor.class, "/resources/Intel.ico"));
		shlFormFactor.setSize(320, 145);
		shlFormFactor.setText("Form Factor");

		final Rectangle monitor_rect = display.getPrimaryMonitor().getBounds();
		final Rectangle shell_rect = shlFormFactor.getBounds();
		final int x = monitor_rect.x + (monitor_rect.width - shell_rect.width) / 2;
		final int y = monitor_rect.y + (monitor_rect.height - shell_rect.height) / 2;
		shlFormFactor.setLocation(x, y);

		Group grpFormFactor = new Group(shlFormFactor, SWT.NONE);
		grpFormFactor.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.NORMAL));
		grpFormFactor.setText("Form Factor");
		grpFormFactor.setBounds(10, 10, 292, 57);

		Label lblFormFactor = new Label(grpFormFactor, SWT.NONE);
		lblFormFactor.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.NORMAL));
		lblFormFactor.setBounds(9, 25, 120, 15);
		lblFormFactor.setText("Form Factor Value:");

		formFactor = new CustomSpinner(grpFormFactor, SWT.BORDER, shlFormFactor);
		formFactor.setBounds(135, 20, 145, 23);
		formFactor.setMinimum(0);
		formFactor.setMaximum(FORM_FACTOR_MAX_VALUE); // 8 bits

		Button btnOK = new Button(shlFormFactor, SWT.NONE);
		btnOK.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				saveData();
			}
		});
		btnOK.setText("OK");
		btnOK.setBounds(146, 77, 75, 25);

		Button btnCancel = new Button(shlFormFactor, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shlFormFactor.close();
			}
		});
		btnCancel.setText("Cancel");
		btnCancel.setBounds(227, 77, 75, 25);
	}
}
