/*
 * Modal dialog that moves selected sensors to another device of the current PDT file. The
 * constructor works out which devices to offer. open builds the shell, binds that list to a
 * three-column table and runs its own event loop until the shell is disposed. A double-click or OK
 * calls moveSensors, which detaches each sensor from every device holding it, adds it to the
 * chosen device, marks the parent window modified and closes the dialog.
 */
package galveRen.gui;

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
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.wb.swt.SWTResourceManager;

import galveRen.DataStore;
import galveRen.Device;
import galveRen.IMainWindow;
import galveRen.Sensor;

public class MoveSensors
{
	/**
	 * Lower bound enforced by the column resize listener.
	 */
	protected static final int MINIMAL_COL_WIDTH = 50;
	private DataBindingContext m_bindingContext;
	protected Shell shlMoveSensorTo;
	private Display display;
	private Table devicesTable;
	private ArrayList<Device> _devices = null;
	private ArrayList<Sensor> _sensorsToMove = null;
	private TableViewer tableViewer;
	/**
	 * Notified through setModified after a move.
	 */
	private IMainWindow _parent;
	/**
	 * Kept as a field because the table selection listener enables it.
	 */
	private Button btnOk;

	/**
	 * Launch the application.
	 * @param args
	 */
	public static void main(String[] args)
	{

		// Runs the dialog inside the default display realm that its data binding needs.
		Realm.runWithDefault(SWTObservables.getRealm(Display.getDefault()), new Runnable()
		{
			public void run()
			{
				try
				{
					MoveSensors window = new MoveSensors(null, null);
					window.open();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the window.
	 * @wbp.parser.constructor
	 */
	public MoveSensors(IMainWindow parent, ArrayList<Sensor> sensorsToMove)
	{
		_parent = parent;
		// collect the devices to which the sensors currently belong
		ArrayList<Device> devices = DataStore.getInstance().getCurrentPdtFile()
		        .getDevices();
		// Collects, without duplicates (checked with contains), every device that currently holds
		// at least one of the sensors.
		ArrayList<Device> holdingDevices = new ArrayList<Device>();

		for (Sensor sensor : sensorsToMove)
		{
			for (Device device : DataStore.getInstance()
			        .getDevicesOfSensor(sensor))
			{
				if (!holdingDevices.contains(device))
				{
					holdingDevices.add(device);
				}
			}
		}
		
		// With no holding device, the constructor returns early and leaves _devices and
		// _sensorsToMove null, so moveSensors returns without acting.
		if (holdingDevices.size() == 0)
		{
			return;
		}

		// if the sensors are only on the same device, that device can not be the target as well.
		_devices = new ArrayList<Device>();

		for (Device device : devices)
		{
			// The exclusion applies only when exactly one device holds the sensors, compared by
			// identity. With two or more holders every device is offered, e.g. sensors on A and B
			// list both A and B.
			if (holdingDevices.size() <= 1 && holdingDevices.get(0) == device)
			{
				continue;
			}
			else
			{
				_devices.add(device);
			}
		}

		_sensorsToMove = sensorsToMove;
	}

	/**
	 * This method is called when the on of the following events happen:
	 * 1) dobule click on a table item
	 * 2) select 1 table item -> click on "OK"
	 * it will move the sensors from all the devices they belong to, to the selected device
	 */
	public void moveSensors()
	{
		// Acts only with exactly one selected row. That row's data is the Device element the
		// viewer placed there.
		if (devicesTable.getSelectionCount() != 1 || _sensorsToMove == null)
		{
			return;
		}

		// there is only 1 item selected
		Device newDeviceWithSensors = (Device) devicesTable.getSelection()[0].getData();

		for (Sensor sensor : _sensorsToMove)
		{
			// remove sensors from all the devices to which they belong
			ArrayList<Device> devices = DataStore.getInstance().getDevicesOfSensor(sensor);
			if (devices != null)
			{
				for (Device device : devices)
				{
					device.removeSensor(sensor);
				}
			}

			newDeviceWithSensors.addSensor(sensor);
		}
		// _parent must be non-null whenever a move happens.
		_parent.setModified();
		shlMoveSensorTo.close();
	}

	/**
	 * Open the window.
	 */
	public void open()
	{
		display = Display.getDefault();
		createContents();

		shlMoveSensorTo.open();
		shlMoveSensorTo.layout();

		// Event loop
		while (!shlMoveSensorTo.isDisposed())
		{
			if (!display.readAndDispatch())
			{
				display.sleep();
			}
		}
	}

	/**
	 *  Method gets the resolution of the monitor and center the dialog
	 */
	private void centerWindow()
	{
		Rectangle monitorRect = display.getPrimaryMonitor().getBounds();
		Rectangle dialogRect = shlMoveSensorTo.getBounds();
		// Centers the dialog on the primary monitor using the size set in createContents. For
		// example, a 1920x1080 monitor at 0,0 and the 489x247 dialog give x = 715 and y = 416.
		int x = monitorRect.x + (monitorRect.width - dialogRect.width) / 2;
		int y = monitorRect.y + (monitorRect.height - dialogRect.height) / 2;

		shlMoveSensorTo.setLocation(x, y);
	}

	/**
	 * Create contents of the window.
	 */
	protected void createContents()
	{
		// APPLICATION_MODAL blocks the other windows while the loop in open runs.
		shlMoveSensorTo = new Shell(SWT.CLOSE | SWT.TITLE | SWT.APPLICATION_MODAL);
		shlMoveSensorTo.setImage(SWTResourceManager.getImage(SensorModifier.class, "/resources/Intel.ico"));
		shlMoveSensorTo.setSize(489, 247);
		shlMoveSensorTo.setText("Move Sensor(s) to Device");

		Label lblPleaseSelectThe = new Label(shlMoveSensorTo, SWT.NONE);
		lblPleaseSelectThe.setBounds(10, 10, 463, 49);
		lblPleaseSelectThe
		        .setText("Please select the target device from the list below.\r\nTo add a new device, click \u2018Cancel\u2019, right-click on the sensor tree, and select \r\n\u2018Add Device\u2019.");

		tableViewer = new TableViewer(shlMoveSensorTo, SWT.BORDER | SWT.FULL_SELECTION);
		devicesTable = tableViewer.getTable();
		devicesTable.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{	
				if (devicesTable.getSelectionCount() > 0)
				{
					btnOk.setEnabled(true);
				}
				else
				{
					btnOk.setEnabled(false);
				}
			}
		});

		devicesTable.addMouseListener(new MouseAdapter()
		{
			public void mouseDoubleClick(MouseEvent e)
			{
				moveSensors();
			}
		});
		devicesTable.setLinesVisible(true);
		devicesTable.setHeaderVisible(true);
		devicesTable.setBounds(10, 65, 463, 112);

		// get resize listener
		ControlAdapter resizeColAdapter = new ControlAdapter()
		{
			@Override
			public void controlResized(ControlEvent e)
			{
				// Any column dragged narrower than MINIMAL_COL_WIDTH is reset to it.
				TableColumn column = (TableColumn) e.getSource();
				if (column.getWidth() < MINIMAL_COL_WIDTH)
					column.setWidth(MINIMAL_COL_WIDTH);
			}
		};

		// The column order must match the property order in initDataBindings: deviceShortName,
		// productId, hexVendorId.
		TableViewerColumn tableViewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnDeviceName = tableViewerColumn.getColumn();
		tblclmnDeviceName.setWidth(150);
		tblclmnDeviceName.addControlListener(resizeColAdapter);
		tblclmnDeviceName.setText("Device Name");

		TableViewerColumn productID = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnProductId = productID.getColumn();
		tblclmnProductId.setWidth(142);
		tblclmnProductId.addControlListener(resizeColAdapter);
		tblclmnProductId.setText("Product ID");

		TableViewerColumn vendorID = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnVendorId = vendorID.getColumn();
		tblclmnVendorId.setWidth(142);
		tblclmnVendorId.addControlListener(resizeColAdapter);
		tblclmnVendorId.setText("Vendor ID (Hex)");

		Button btnCancel = new Button(shlMoveSensorTo, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				shlMoveSensorTo.close();
			}
		});
		btnCancel.setBounds(398, 183, 75, 25);
		btnCancel.setText("Cancel");

		btnOk = new Button(shlMoveSensorTo, SWT.NONE);
		// OK starts disabled and is enabled by the selection listener once a row is selected.
		btnOk.setEnabled(false);
		btnOk.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				moveSensors();
			}
		});
		btnOk.setBounds(317, 183, 75, 25);
		btnOk.setText("OK");

		centerWindow();
		m_bindingContext = initDataBindings();
	}

	protected DataBindingContext initDataBindings()
	{
		DataBindingContext bindingContext = new DataBindingContext();
		// init tables contents
		ObservableListContentProvider listContentProvider = new ObservableListContentProvider();
		// The label provider observes these three Device properties on each element the content
		// provider knows, one property per column, in order.
		IObservableMap[] observeMaps = PojoObservables.observeMaps(listContentProvider.getKnownElements(),
		        Device.class, new String[] { "deviceShortName", "productId", "hexVendorId" });
		ObservableMapLabelProvider labelProvider = new ObservableMapLabelProvider(observeMaps);

		tableViewer.setLabelProvider(labelProvider);
		tableViewer.setContentProvider(listContentProvider);

		// The device list is wrapped as an observable list and becomes the viewer input. The
		// returned context holds no bindings.
		IObservableList deviceListObservable = Properties.<Device>selfList(Device.class).observe(_devices);
		tableViewer.setInput(deviceListObservable);

		return bindingContext;
	}
}
