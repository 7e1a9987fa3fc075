/*
 * Modal dialog of the multi-PDT editor that adds a number of default devices to one of the loaded
 * PDT files. The file is chosen by path from the DataStore's list. OK creates the devices in that
 * file through the DataStore, restores the store's current file and calls the editor's refresh(),
 * so its devices table shows them.
 */
package galveRen.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

import galveRen.DataStore;
import galveRen.PdtFile;

import resources.CustomSpinner;

public class MultiPdtEditAddDevices {

	/**
	 * Upper bound of the count spinner: the device limit of one PDT file.
	 */
	private static final int MAX_DEVICES_TO_ADD = 6;

	protected Shell shlAddDevices;
	private Display display;
	private MultiPdtEdit _parent;
	private DataStore _dataStore;
	/**
	 * Item i is the path of _dataStore.getPdtFiles().get(i).
	 */
	private Combo pdtFileCombo;
	private CustomSpinner numberOfDevices;
	private Button btnOk;

	/**
	 * @param parent The opening multi-PDT editor; refreshed after devices are added
	 * @param dataStore The store holding the loaded PDT files
	 */
	public MultiPdtEditAddDevices(MultiPdtEdit parent, DataStore dataStore) {
		_parent = parent;
		_dataStore = dataStore;
	}

	/**
	 * Open the window
	 */
	public void open() {
		display = Display.getDefault();
		createContents();
		fillData();
		shlAddDevices.open();
		shlAddDevices.layout();
		while (!shlAddDevices.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/**
	 * Lists the loaded PDT files; OK stays disabled when there is none.
	 */
	public void fillData() {
		for (PdtFile pdt : _dataStore.getPdtFiles()) {
			pdtFileCombo.add(pdt.getPath());
		}
		if (pdtFileCombo.getItemCount() > 0) {
			pdtFileCombo.select(0);
		}
		btnOk.setEnabled(pdtFileCombo.getItemCount() > 0);
	}

	/**
	 * Adds the default devices to the chosen file and refreshes the editor
	 */
	public void addDevices() {
		PdtFile pdt = _dataStore.getPdtFiles().get(pdtFileCombo.getSelectionIndex());
		// createNewDefaultDevice adds to the current file; the editor keeps no current file
		// after loading, so the previous one is restored afterwards.
		PdtFile previous = _dataStore.getCurrentPdtFile();
		_dataStore.setCurrentPdtFile(pdt);
		for (int i = 0; i < numberOfDevices.getSelection(); i++) {
			_dataStore.createNewDefaultDevice();
		}
		_dataStore.setCurrentPdtFile(previous);
		_parent.refresh();
		shlAddDevices.close();
	}

	/**
	 * Create contents of the window
	 */
	protected void createContents() {
		shlAddDevices = new Shell(SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE);
		shlAddDevices.setImage(SWTResourceManager.getImage(MultiPdtEditAddDevices.class, "/resources/Intel.ico"));
		shlAddDevices.setSize(460, 150);
		shlAddDevices.setText("Add Devices");

		final Rectangle monitor_rect = display.getPrimaryMonitor().getBounds();
		final Rectangle shell_rect = shlAddDevices.getBounds();
		final int x = monitor_rect.x + (monitor_rect.width - shell_rect.width) / 2;
		final int y = monitor_rect.y + (monitor_rect.height - shell_rect.height) / 2;
		shlAddDevices.setLocation(x, y);

		Label lblPdtFile = new Label(shlAddDevices, SWT.NONE);
		lblPdtFile.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.NORMAL));
		lblPdtFile.setBounds(10, 15, 120, 15);
		lblPdtFile.setText("PDT File:");

		pdtFileCombo = new Combo(shlAddDevices, SWT.READ_ONLY);
		pdtFileCombo.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.NORMAL));
		pdtFileCombo.setBounds(136, 10, 308, 23);

		Label lblNumberOfDevices = new Label(shlAddDevices, SWT.NONE);
		lblNumberOfDevices.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.NORMAL));
		lblNumberOfDevices.setBounds(10, 45, 120, 15);
		lblNumberOfDevices.setText("Number of Devices:");

		numberOfDevices = new CustomSpinner(shlAddDevices, SWT.BORDER, shlAddDevices);
		numberOfDevices.setBounds(136, 40, 100, 23);
		numberOfDevices.setMinimum(1);
		numberOfDevices.setMaximum(MAX_DEVICES_TO_ADD);
		numberOfDevices.setSelection(1);

		btnOk = new Button(shlAddDevices, SWT.NONE);
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addDevices();
			}
		});
		btnOk.setText("OK");
		btnOk.setBounds(288, 82, 75, 25);

		Button btnCancel = new Button(shlAddDevices, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shlAddDevices.close();
			}
		});
		btnCancel.setText("Cancel");
		btnCancel.setBounds(369, 82, 75, 25);
	}
}
