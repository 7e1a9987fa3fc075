/*
 * Modal dialog that edits the host interface (HECI) configuration table of the current PDT file:
 * one optional bus. open() finds the file's HeciConfigurationTable (or starts a new one), builds a
 * BusInfo panel limited to the HECI bus types and speeds, loads the table's bus into it and runs
 * the SWT event loop until the shell is disposed. Saving builds the bus payload from the panel
 * ("N/A" gives no bus), stores it in the table and adds the table to the current PDT file, which
 * replaces a table of the same type. The dialog has no main window to mark modified.
 */
package galveRen.gui;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

import galveRen.BoardDescriptionTable;
import galveRen.BusPayload;
import galveRen.DataStore;
import galveRen.HeciConfigurationTable;
import galveRen.InformationStore;

public class HeciConfiguration {

	protected Shell shlHeci;
	private Display display;
	private InformationStore infoStore = null;
	private BusInfo _busInfo;
	/**
	 * The current PDT's table, or a new one that reaches the file only on save.
	 */
	private HeciConfigurationTable _heciTable;

	/**
	 * Passed to BusInfo; its isModified() value decides whether closing the shell asks for
	 * confirmation.
	 */
	GuiUtils.WindowProperties _properties = new GuiUtils.WindowProperties() {
		@Override
		protected void onModification() {
			// no action needed; the modification status is only tracked for BusInfo
		}
	};

	public HeciConfiguration() {
	}

	/**
	 * Open the window
	 */
	public void open() {
		display = Display.getDefault();
		try {
			infoStore = InformationStore.getInstance();
			_busInfo = new BusInfo(_properties);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		createContents();
		fillData();

		shlHeci.open();
		shlHeci.layout();
		while (!shlHeci.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/**
	 * Finds the current PDT's HECI table and loads its bus into the panel
	 */
	public void fillData() {
		_heciTable = null;
		for (BoardDescriptionTable bdt : DataStore.getInstance().getCurrentPdtFile().getBdtObjects()) {
			if (bdt instanceof HeciConfigurationTable) {
				_heciTable = (HeciConfigurationTable) bdt;
				break;
			}
		}
		if (_heciTable == null) {
			_heciTable = new HeciConfigurationTable();
		}
		_busInfo.fillData(_heciTable.getBus());

		// Loading the values is not an edit.
		_properties.setModified(false);
	}

	/**
	 * Stores the panel's bus in the table and the table in the current PDT file
	 */
	public void saveData() {
		BusPayload bus;
		try {
			bus = _busInfo.busPayloadFromFields();
		} catch (Exception e) {
			MessageBox mb = new MessageBox(this.shlHeci, SWT.ICON_ERROR | SWT.ABORT);
			mb.setText("Bus Information");
			mb.setMessage(e.getMessage() != null ? e.getMessage() : "Unknown Error: " + Arrays.toString(e.getStackTrace()));
			mb.open();
			return;
		}
		// null ("N/A") leaves the table without a bus.
		_heciTable.setBus(bus);
		DataStore.getInstance().getCurrentPdtFile().addBdtObject(_heciTable);

		_properties.setModified(false);
		this.shlHeci.close();
	}

	/**
	 * Create contents of the window
	 */
	protected void createContents() {
		shlHeci = new Shell(SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE | SWT.MIN);
		shlHeci.addShellListener(new ShellAdapter() {
			@Override
			public void shellClosed(ShellEvent e) {
				// if the user hits the [close] button with unsaved changes, ask for confirmation
				if (_properties.isModified()) {
					MessageBox mb = new MessageBox(shlHeci, SWT.ICON_WARNING | SWT.OK | SWT.CANCEL);
					mb.setText("Closing The Configuration Window");
					mb.setMessage("Some changes will be lost. Are you sure that you want to continue?");
					if (mb.open() != SWT.OK) {
						e.doit = false;
						return;
					}
				}
			}
		});
		shlHeci.setImage(SWTResourceManager.getImage(HeciConfiguration.class, "/resources/Intel.ico"));
		shlHeci.setSize(352, 234);
		shlHeci.setText("Host Interface (HECI) Configuration");

		final Rectangle monitor_rect = display.getPrimaryMonitor().getBounds();
		final Rectangle shell_rect = shlHeci.getBounds();
		final int x = monitor_rect.x + (monitor_rect.width - shell_rect.width) / 2;
		final int y = monitor_rect.y + (monitor_rect.height - shell_rect.height) / 2;
		shlHeci.setLocation(x, y);

		// The filters must be set before drawing, since drawBusInfo fills the type list.
		_busInfo.filterBusTypes(infoStore.getHeciConfigRelevantBusTypes());
		_busInfo.setBusSpeedFilter(infoStore.getHeciConfigRelevantBusSpeeds());
		_busInfo.drawBusInfo(shlHeci, shlHeci, new Point(10, 10), BusInfo.DEFAULT_WIDTH, BusInfo.DEFAULT_HEIGHT);

		Button btnSaveAndClose = new Button(shlHeci, SWT.NONE);
		btnSaveAndClose.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				saveData();
			}
		});
		btnSaveAndClose.setText("Save and Close");
		btnSaveAndClose.setBounds(143, 170, 112, 25);

		Button btnCancel = new Button(shlHeci, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shlHeci.close();
			}
		});
		btnCancel.setText("Cancel");
		btnCancel.setBounds(261, 170, 75, 25);
	}
}
