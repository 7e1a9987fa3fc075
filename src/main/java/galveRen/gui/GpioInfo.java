/*
 * Shows a sensor's GPIO entries as rows in an SWT table inside a "GPIO Information" group, and
 * turns them back into a GpioPayload. fillData loads a payload into the table, and
 * gpioPayloadFromFields reads the rows back. The Add and Edit buttons and a double-click open an
 * InteruptsModifier dialog, which calls back through the InterruptsModifierOpener methods to read,
 * add or update rows and to flag the window as modified. drawGpioInfo must run before any method
 * that touches the table or the group, because it creates every widget these methods use.
 */
package galveRen.gui;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import galveRen.GpioPayload;
import galveRen.InformationStore;
import galveRen.Sensor;

public class GpioInfo implements InterruptsModifierOpener {
	public static final int DEFAULT_WIDTH = 630;	// default size
	public static final int DEFAULT_HEIGHT = 182;	// default size
	/**
	 * Receives the modified flag when setModified is called after a dialog saves a row.
	 */
	GuiUtils.WindowProperties _parentProperties = null;
	
	private Group gpioInfoGrp;
	private Composite _parent;
	private Point _position;
	private int _sizeX, _sizeY;
	
	private TableViewer interruptsTableViewer;
	private Table interruptsTable;
	private TableColumn tblclmnPurpose;
	private TableColumn tblclmnPurposeId;
	private TableColumn tblclmnGPIOID;
	private TableColumn tblclmnMode;
	private Button btnRemove;
	private Button btnEdit;
	
	/**
	 * Maps GPIO mode ids to names and back, both when the table is filled and when it is read.
	 */
	private InformationStore infoStore = null;
	/**
	 * Purpose names are resolved against this sensor's possible GPIOs, or against the info store
	 * when it is null.
	 */
	private Sensor _sensor = null;
	private Shell _shell;
	
	public GpioInfo(GuiUtils.WindowProperties sensorModifierProperties) throws Exception {
		infoStore = InformationStore.getInstance();
		_parentProperties = sensorModifierProperties;
	}
	
	/**
	 * Replaces this table's rows with text copies of every cell in the source table, then shares
	 * the source's sensor reference. The source must also be drawn, since its table items are
	 * read.
	 */
	public void copyGpioInfo(GpioInfo source) {
		if (gpioInfoGrp == null || gpioInfoGrp.isDisposed())
			throw new UnsupportedOperationException("You must draw the GPIO info before coping data into it.");
		
		// Items are taken before clear() so that copying a component into itself would still work
		// from the fetched array.
		TableItem[] itemsToCopy = source.getAllGpioLines();
		clear();
		for (TableItem item: itemsToCopy) {
			TableItem copy = new TableItem(interruptsTable, SWT.NONE);
			for (int j=0; j < item.getParent().getColumnCount(); j++) {
				copy.setText(j, item.getText(j));
			}
		}
		_sensor = source._sensor;
	}
	
	public void setModified() {
		_parentProperties.setModified(true);
	}
	
	/**
	 * A null payload leaves the table unchanged; otherwise each GPIO is appended after the
	 * existing rows, with its mode shown by name.
	 */
	public void fillData(GpioPayload payload) {
		if (payload != null) {
			for (GpioPayload.Gpio gpio : payload.getGpios())
				addGpioToTable(String.valueOf(gpio.getPurpose()),String.valueOf(gpio.getPinNumber()),infoStore.getGpioModeName(gpio.getModeGPIO()));
		}
	}
	
	/**
	 * Builds the payload from columns 1 to 3 (purpose id, pin, mode), ignoring the display name in
	 * column 0. A non-numeric purpose id or pin propagates a NumberFormatException.
	 */
	public GpioPayload gpioPayloadFromFields() throws Exception {
		
		GpioPayload payload = new GpioPayload(new ArrayList<GpioPayload.Gpio>());
		TableItem[] interrupts = interruptsTable.getItems();
		if (interrupts.length>0) {
			for (int i=0; i<interrupts.length; i++)
				
			{
				int purpose = Integer.valueOf(interrupts[i].getText(1));
				int pinNumber = Integer.valueOf(interrupts[i].getText(2));
				// The mode cell may hold a number or a mode name; e.g. "2" parses directly, while
				// a name such as one from fillData is mapped back through the info store.
				int modeGPIO = -1;
				try {
					modeGPIO = Integer.valueOf(interrupts[i].getText(3));
				} catch (NumberFormatException e) {
					modeGPIO = infoStore.getGpioModeId(interrupts[i].getText(3));
				}
				payload.addGpio(purpose, pinNumber, modeGPIO);
			}
		}
		return payload;
	}
	
	/**
	 * Only the group and its direct children are toggled, which covers the table and the three
	 * buttons.
	 */
	public void setEnabled(boolean enable) {
		gpioInfoGrp.setEnabled(enable);
		
		Control allControls[] = gpioInfoGrp.getChildren();
		for (Control c : allControls) {
			c.setEnabled(enable);
		}
	}
	
	public void setSensor(Sensor s) {
		_sensor = s;
	}
	
	public void drawGpioInfo(Shell shell, Composite parent, Point position) {
		drawGpioInfo(shell, parent, position, DEFAULT_WIDTH, DEFAULT_HEIGHT);
	}
	
	public void setVisible(boolean visible) {
		gpioInfoGrp.setVisible(visible);
	}
	
	public boolean isVisible() {
		return gpioInfoGrp.isVisible();
	}
	
	public Point getSize() {
		return gpioInfoGrp.getSize();
	}
	
	public Group getControl() {
		return gpioInfoGrp;
	}
	
	public void clear() {
		interruptsTable.removeAll();
	}
	
	/**
	 * Shrinks a control by shrinkBy pixels. A table's columns each lose their share, shrinkBy /
	 * columnCount, and any other control recurses over the group's non-button children. E.g. with
	 * shrinkBy 100, a 220-pixel column becomes round(220 - 100 / 4) = 195; the 50-pixel minimum
	 * listener raises a column that would end narrower.
	 */
	public void resizeWidth(Control control, double shrinkBy, boolean resizeSelf) {
		
		if (control instanceof Table) {
			Table table = (Table) control;
			TableColumn allColumns[] = table.getColumns();
			for (TableColumn c : allColumns) {
				c.setWidth( (int) Math.round(c.getWidth() - shrinkBy / table.getColumnCount()));
			}
		} else {		// run on all components
			Control allControls[] = gpioInfoGrp.getChildren();
			for (Control c : allControls) {
				if (c != control && !(c instanceof Button)) {
					resizeWidth(c, shrinkBy, true);
				}
			}
		}
		
		// When resizeSelf is true the control itself also loses shrinkBy pixels, e.g. the 610-pixel
		// table becomes 510.
		if (resizeSelf)
			control.setSize( (int) Math.round((control.getSize().x - shrinkBy)), control.getSize().y);
	}
	
	/**
	 * shrinkBy is the shortfall from the default width, e.g. a group 530 wide gives 630 - 530 =
	 * 100. The group itself is not resized, because its width was already set by setBounds.
	 */
	public void resizeWidthAll() {
		int shrinkBy = DEFAULT_WIDTH - gpioInfoGrp.getSize().x;
		resizeWidth(gpioInfoGrp, shrinkBy, false);
	}
	
	/**
	 * Without a selection nothing opens. With several rows selected, as on a double-click, the
	 * first selected index is edited.
	 */
	public void editGPIO() {
		int selectedIdx = interruptsTable.getSelectionIndex();
		if (selectedIdx != -1) {
			InteruptsModifier im = new InteruptsModifier(this, _sensor, selectedIdx);
			im.open();
		} 
	}
	
	/**
	 * The dialog is created without a line index, so saving it appends a new row.
	 */
	public void addGPIO() {
		InteruptsModifier im = new InteruptsModifier(this, _sensor);
		interruptsTable.deselectAll();
		im.open();
	}
	
	/**
	 * Removes every selected row. Both buttons are disabled because the selection is gone and the
	 * selection listener only enables them.
	 */
	public void removeGPIO() {
		interruptsTable.remove(interruptsTable.getSelectionIndices());
		btnRemove.setEnabled(false);
		btnEdit.setEnabled(false);
	}
	
	public int[] getGpioSelectionIndices() {
		return interruptsTable.getSelectionIndices();
	}
	
	public int getGpioCount() {
		return interruptsTable.getItemCount();
	}
	
	/**
	 * Column order is purpose name, purpose id, pin, mode. The name is looked up from the id, so
	 * purposeId must be a decimal integer.
	 */
	public void addGpioToTable(String purposeId, String pinNumber, String modeGPIO) {
		TableItem newItem = new TableItem(interruptsTable, SWT.NONE);
		newItem.setText(new String[] {InteruptsModifier.getPurposeById(_sensor, Integer.valueOf(purposeId)) ,String.valueOf(purposeId), String.valueOf(pinNumber), String.valueOf(modeGPIO)});
	}
	
	/**
	 * Uses the keys "purposeID", "pinNumber" and "modeGpio"; the displayed purpose name is
	 * recomputed from the id and the sensor.
	 */
	public void updateGpioLine(int selectedLine, HashMap<String, String> gpioValues) {
		TableItem updatedItem = interruptsTable.getItem(selectedLine);
		updatedItem.setText(0, InteruptsModifier.getPurposeById(_sensor, Integer.valueOf(gpioValues.get("purposeID"))));
		updatedItem.setText(1, gpioValues.get("purposeID"));
		updatedItem.setText(2, gpioValues.get("pinNumber"));
		updatedItem.setText(3, gpioValues.get("modeGpio"));
	}
	
	/**
	 * Returns the row under the same four keys that updateGpioLine and the dialog's duplicate
	 * check read.
	 */
	public HashMap<String, String> getLineValues(int selectedLine) {
		HashMap<String, String> values  = new HashMap<String,String>();
		TableItem item = interruptsTable.getItem(selectedLine);
		values.put("purpose",item.getText(0));
		values.put("purposeID",item.getText(1));
		values.put("pinNumber", item.getText(2));
		values.put("modeGpio", item.getText(3));
		return values;
	}
	
	public TableItem[] getAllGpioLines() {
		return interruptsTable.getItems();
	}
	
	/**
	 * The dialog uses this shell as its parent and disables it while it is open.
	 */
	public Shell getShell() {
		return _shell;
	}
	
	/**
	 * Creates the group, the four-column table and the Add, Edit and Remove buttons at fixed pixel
	 * positions inside the given bounds. The shell is kept so that getShell can return it to the
	 * dialog.
	 */
	public void drawGpioInfo(Shell shell, Composite parent, Point position, int sizeX, int sizeY) {
		
		_shell = shell;
		
		_parent = parent;
		_position = position;
		_sizeX = sizeX; _sizeY = sizeY;
		
		gpioInfoGrp = new Group(parent, SWT.NONE);
		gpioInfoGrp.setText("GPIO Information");
		gpioInfoGrp.setBounds(position.x, position.y, sizeX, sizeY);
		
		interruptsTableViewer = new TableViewer(gpioInfoGrp, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);         
		interruptsTable = interruptsTableViewer.getTable();     
		interruptsTable.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Remove works on any selection, while Edit needs exactly one row.
				if (interruptsTable.getSelectionCount() > 0) {
					btnRemove.setEnabled(true);
					if (interruptsTable.getSelectionCount() == 1) { 
						btnEdit.setEnabled(true);
					} else {				// enable "edit" button only for a single selection
						btnEdit.setEnabled(false);
					}
				}
			}
		});
		interruptsTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				editGPIO();
			}
		});
		interruptsTable.setLinesVisible(true); 
		interruptsTable.setHeaderVisible(true);
		// The table and buttons use absolute coordinates made for the default 630-pixel width.
		interruptsTable.setBounds(10, 20, 610, 121); 
		
		// keeps every column at least 50 pixels wide
		ControlAdapter listener = new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				TableColumn column = (TableColumn) e.getSource();
				if (column.getWidth() < 50) {
					column.setWidth(50);
				}
			}
		};
		
		tblclmnPurpose = new TableColumn(interruptsTable, SWT.NONE);
		tblclmnPurpose.setWidth(220);
		// Only the Purpose column is fixed; the other three can be dragged but not below 50
		// pixels.
		tblclmnPurpose.setResizable(false);
		tblclmnPurpose.addControlListener(listener);
		tblclmnPurpose.setText("Purpose");
		
		tblclmnPurposeId = new TableColumn(interruptsTable, SWT.NONE);
		tblclmnPurposeId.setWidth(120);
		tblclmnPurposeId.addControlListener(listener);
		tblclmnPurposeId.setText("Purpose ID");
		
		tblclmnGPIOID = new TableColumn(interruptsTable, SWT.NONE);
		tblclmnGPIOID.setWidth(120);
		tblclmnGPIOID.addControlListener(listener);
		tblclmnGPIOID.setText("ISS GPIO ID");
		
		tblclmnMode = new TableColumn(interruptsTable, SWT.NONE);
		tblclmnMode.setWidth(120);
		tblclmnMode.addControlListener(listener);
		tblclmnMode.setText("Mode");
		
		Button btnAdd = new Button(gpioInfoGrp, SWT.NONE);
		btnAdd.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addGPIO();
			}
		});
		btnAdd.setBounds(383, 147, 75, 25);
		btnAdd.setText("Add");
		
		btnRemove = new Button(gpioInfoGrp, SWT.NONE);
		btnRemove.setEnabled(false);
		btnRemove.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				removeGPIO();
			}
		});
		btnRemove.setBounds(545, 147, 75, 25);
		btnRemove.setText("Remove");
		
		btnEdit = new Button(gpioInfoGrp, SWT.NONE);
		btnEdit.setEnabled(false);
		btnEdit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				editGPIO();
			}
		});
		btnEdit.setBounds(464, 147, 75, 25);
		btnEdit.setText("Edit");
		
		// For another width, resizeWidthAll shrinks the table and its columns to fit the group.
		if (sizeX != DEFAULT_WIDTH)
			resizeWidthAll();
	}
}
