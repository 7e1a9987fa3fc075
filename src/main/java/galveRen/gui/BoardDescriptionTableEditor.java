/*
 * Runs a modal SWT dialog that edits the list of I2C bus timing entries kept in the current PDT
 * file of the DataStore. open() builds the widgets, then fillData() loads the bus list, or a new
 * empty table, into _busObjects, and refresh() mirrors that list into the table one row per
 * object. Selecting a row copies that BusObject into ten spinners. Any spinner change sets
 * _busModified, which locks the table and OK/Cancel until the entry is saved or discarded through
 * onEntryExit(). OK writes the list back to the table, attaches it to the current PDT file and
 * flags the parent window as modified.
 */
package galveRen.gui;

import java.util.ArrayList;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.wb.swt.SWTResourceManager;

import galveRen.DataStore;
import galveRen.I2cBoardDescriptionTable;
import galveRen.IMainWindow;

import resources.CustomSpinner;

/**
 *
 * This is the GUI for the I2CBoardDescriptionTable
 */
public class BoardDescriptionTableEditor {

    //data fields
    private DataStore _dataStore;
    /**
     * Set to true by a saved bus entry and by Delete, and cleared by fillData() and OK; the
     * shellClosed listener asks for confirmation while it or _busModified is true.
     */
    private boolean _modified = false;// Was modification occur (and needs to be saved before exit)
    /**
     * Although initialised to true, createContents() resets it to false as its last step;
     * afterwards only the shared spinner ModifyListener sets it to true, always through
     * setBusModified so the table and OK/Cancel enablement stays in step.
     */
    private boolean _busModified = true; // is a bus entry was modified (and needs to be saved before exit)
    /**
     * Table row i always shows element i, because refresh() adds rows in list order, so table
     * selection indices are used directly as list indices in saveBus, editBusEntry and the Delete
     * handler.
     */
    private ArrayList< I2cBoardDescriptionTable.BusObject>  _busObjects= new ArrayList< I2cBoardDescriptionTable.BusObject>(); // holds all the busobjects that were read from the PDT

    protected Shell shlIc;
    /**
     * Used only to paint borders and to adapt the OK and Cancel buttons.
     */
    private final FormToolkit formToolkit = new FormToolkit(Display.getDefault());
    private Table table;
    private Display display;
    private CustomSpinner spnBusInstance;
    private CustomSpinner spnStdHct;
    private CustomSpinner spnStdLct;
    private CustomSpinner spnStdHold;
    private CustomSpinner spnFastHct;
    private CustomSpinner spnFastLct;
    private CustomSpinner spnFastHold;
    private CustomSpinner spnHighHct;
    private CustomSpinner spnHighLct;
    private CustomSpinner spnHighHold;
    private Group grpNote;
    private Group grpSelectedBusInformation;

    private I2cBoardDescriptionTable _i2cBdt;
    private Button btnDelete;
    private Button btnAdd;
    private Button btnOk;
    private Button btnCancel;
    private IMainWindow _parent;



    public static void main(String[] args) {
        try {
            // With a null DataStore, fillData() returns right after setting group visibility, so
            // the dialog opens with an empty bus list and no backing table.
            BoardDescriptionTableEditor window = new BoardDescriptionTableEditor(null,null);
            window.open();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Only stores its arguments; no widget exists until open() is called.
     */
    public BoardDescriptionTableEditor(DataStore dataStore, IMainWindow parent) {
    	_dataStore = dataStore;
    	_parent = parent;
	}
	/**
     * open the window
     */
    public void open() {
        display = Display.getDefault();
        // createContents() must run before fillData(), because fillData() and the methods it calls
        // use table, the groups and the buttons; the loop below blocks until the shell is
        // disposed.
        createContents();
        fillData();
        shlIc.open();
        shlIc.layout();
        while (!shlIc.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        formToolkit.dispose();
    }

    /**
     * fill the gui form with the data from the PDT
     * if any
     */
    public void fillData()
    {
		// Runs before the null check so that, even without a DataStore, the note group shows when
		// no row is selected.
		setModifierVisibility();
    	if (_dataStore == null)
    	{// for testing purposes
    		return;
    	}
		I2cBoardDescriptionTable i2cBdt = _dataStore.getCurrentPdtFile().getI2cBdt();
		//if no BDT was found, make a new one
		if (i2cBdt == null)
		{
			// A new table created here reaches the PDT file only when OK calls addBdtObject.
			i2cBdt = new I2cBoardDescriptionTable();
		}
		// A copy is edited, so Cancel leaves the PDT's table as it was; OK puts the copy in its place.
		_i2cBdt = i2cBdt.clone();
		_busObjects = _i2cBdt.getBuses();
		refresh();
		// Both flags are cleared after loading so that the initial fill counts as neither a
		// pending bus edit nor an unsaved dialog change.
		setBusModified(false);
		_modified = false;
    }
    /**
     * Writes the spinner values into the selected BusObject or, when no row is selected, into a
     * new one that is appended. Example: with instances 0 and 2 stored and a new entry set to 2,
     * the loop finds bus 2, shows the error and returns false without changing the list.
     */
    public boolean saveBus()
    {
    	boolean isNew = false;
    	I2cBoardDescriptionTable.BusObject busObject = null;
    	// getSelectionIndex() is -1 with no selection, which is the state after addNewBus(),
    	// because its refresh() clears all rows.
    	if (table.getSelectionIndex() >= 0)
    	{
    		busObject = _busObjects.get(table.getSelectionIndex());
    	}
    	if (busObject == null)
    	{
    		busObject = new I2cBoardDescriptionTable.BusObject();
    		isNew = true;
    	}
    	//check for duplicate instance
    	for (I2cBoardDescriptionTable.BusObject b : _busObjects)
    	{
    		// Compares by reference, so an edited bus may keep its own instance ID without being
    		// reported as a duplicate of itself.
    		if (b != busObject &&  spnBusInstance.getSelection() == b.instanceId)
    		{
    			//duplicate instance
    			MessageBox warning = new MessageBox(shlIc,SWT.ICON_ERROR | SWT.ABORT);
    			warning.setText("Invalid Bus Instance");
    			warning.setMessage("The instance ID already exists. You cannot create 2 buses with the same instance ID.");
    			warning.open();
    			return false;
    		}
    	}
    	busObject.instanceId = spnBusInstance.getSelection();
    	busObject.stdSpeedHcnt = spnStdHct.getSelection();
    	busObject.stdSpeedLcnt = spnStdLct.getSelection();
    	busObject.stdSpeedSdaHold = spnStdHold.getSelection();
    	busObject.fastSpeedHcnt = spnFastHct.getSelection();
    	busObject.fastSpeedLcnt = spnFastLct.getSelection();
    	busObject.fastSpeedSdaHold = spnFastHold.getSelection();
    	busObject.highSpeedHcnt = spnHighHct.getSelection();
    	busObject.highSpeedLcnt = spnHighLct.getSelection();
    	busObject.highSpeedSdaHold = spnHighHold.getSelection();
    	if (isNew)
    	{
    		_busObjects.add(busObject);
    	}
    	refresh();
		// The rebuilt table has no selection, so the edit group is hidden to match.
		setModifierVisibility(false);
		return true;
    }
    public void refresh()
    {
		// removeAll() also drops the selection, which is why Delete is disabled here until a row
		// is selected again.
		table.removeAll();
		btnDelete.setEnabled(false);
		for (I2cBoardDescriptionTable.BusObject b : _busObjects)
		{
			TableItem item = new TableItem(table,SWT.NONE);
			item.setText(new String[] {String.valueOf(b.instanceId)});
		}
    }
    /**
     * Finds the smallest non-negative instance ID not yet used. Example: with IDs 0, 1 and 3, i =
     * 0 and i = 1 match, and i = 2 is chosen; the loop ends because the list is finite.
     */
    public void addNewBus()
    {
    	for (int i = 0;; ++i)
    	{
    		boolean exist = false;
    		for (I2cBoardDescriptionTable.BusObject bus : _busObjects)
    		{
    			if (bus.instanceId == i)
    			{
    				exist = true;
    				break;
    			}
    		}
    		if (!exist)
    		{
    			spnBusInstance.setSelection(i);
    			//ensure all the fields are zero-ed
    			spnStdHct.setSelection(0);
    			spnStdLct.setSelection(0);
    			spnStdHold.setSelection(0);
    			spnFastHct.setSelection(0);
    			spnFastLct.setSelection(0);
    			spnFastHold.setSelection(0);
    			spnHighHct.setSelection(0);
    			spnHighLct.setSelection(0);
    			spnHighHold.setSelection(0);
    			// The setSelection calls above fire the shared ModifyListener, so the pending flag
    			// is cleared here and a freshly prepared entry does not count as an unsaved edit.
    			setBusModified(false);
    			// Clearing the selection makes the later saveBus() treat the entry as new and
    			// append it.
    			refresh();
    			setModifierVisibility(true);
    			return;
    		}
    	}
    }
    public void editBusEntry(SelectionEvent event) throws Exception
    {
		// Holds the number of selected rows, not an index; zero means the user deselected
		// everything.
		int selectionCount = table.getSelectionCount();

		if (selectionCount == 0)
		{// deselecting all elements
			setModifierVisibility(false);
			return;
		}

		// May throw when the user refuses to discard pending edits; the exception reaches the
		// table listener before any spinner is overwritten.
		onEntryExit();
		I2cBoardDescriptionTable.BusObject busItem = _busObjects.get(table.getSelectionIndex());
		spnBusInstance.setSelection(busItem.instanceId);
		spnStdHct.setSelection(busItem.stdSpeedHcnt);
		spnStdLct.setSelection(busItem.stdSpeedLcnt);
		spnStdHold.setSelection(busItem.stdSpeedSdaHold);
		spnFastHct.setSelection(busItem.fastSpeedHcnt);
		spnFastLct.setSelection(busItem.fastSpeedLcnt);
		spnFastHold.setSelection(busItem.fastSpeedSdaHold);
		spnHighHct.setSelection(busItem.highSpeedHcnt);
		spnHighLct.setSelection(busItem.highSpeedLcnt);
		spnHighHold.setSelection(busItem.highSpeedSdaHold);

		// Loading the spinners above fired the ModifyListener, so the flag is reset to reflect
		// that nothing has been changed by the user yet.
		setBusModified(false);
		// Shows the edit group only when exactly one row is selected, so a multi-row selection
		// leaves the note visible even though the spinners were loaded.
		setModifierVisibility();
    }
    /**
     * handle exit of a bus entry
     * @throws Exception if the user declines to discard unsaved changes
     */
    public void onEntryExit() throws Exception {

		//check if a field was modified, remind the user to save or cancel his changes.
		if (_busModified)
		{
			// YES continues; NO throws, and every caller catches the exception, sets doit to false
			// and returns without acting.
			MessageBox mb = new MessageBox(shlIc, SWT.ICON_WARNING|SWT.YES|SWT.NO);
			mb.setText("Unsaved Modification");
			mb.setMessage("Your last changes weren't saved. Are you sure that you want to continue?");
			if (mb.open() == SWT.NO)
			{
				throw new Exception("The user has canceled the last action");
			}
		}
		// Runs both when no edit was pending and when the user agreed to discard one, re-enabling
		// the table and OK/Cancel.
		setBusModified(false);
    }
    public void setModifierVisibility()
    {
    	// Zero or several selected rows count as not visible.
    	setModifierVisibility(table.getSelectionCount() == 1);
    }
    public void setModifierVisibility(boolean visible)
    {
		// The two groups overlap in the same area of the shell, so exactly one of them is shown at
		// a time.
		grpNote.setVisible(!visible);
		grpSelectedBusInformation.setVisible(visible);
    }
	/**
	 * set the block entry and the OK/cancel buttons
	 * 
	 * @param modified
	 */
	private void setBusModified(boolean modified) {

		//block the pdt entry selection
		table.setEnabled(!modified);//table
		// OK and Cancel are disabled together with the table, so the dialog cannot be committed or
		// closed through these buttons while a bus edit is pending.
		btnOk.setEnabled(!modified);
		btnCancel.setEnabled(!modified);

		_busModified = modified;
	}
    /**
     * -----------------------------------------------------------------------------------------------------
     *            GUI CODE
     * -----------------------------------------------------------------------------------------------------
     */
    /**
     *  Create contents of the window.
     */
    protected void createContents() {
        // APPLICATION_MODAL blocks input to the application's other windows while this editor is
        // open.
        shlIc = new Shell(SWT.APPLICATION_MODAL | SWT.CLOSE | SWT.MIN | SWT.TITLE);
 	    shlIc.addShellListener(new ShellAdapter() {
		@Override
		public void shellClosed(ShellEvent e) {
			//on exit, check if data wasn't saved
			if (_modified || _busModified)
			{
				MessageBox mb = new MessageBox(shlIc, SWT.ICON_WARNING | SWT.OK| SWT.CANCEL);
				mb.setText("Closing without saving");
				mb.setMessage("Some changes will be lost. Are you sure that you want to close the window without saving?");
				//did the user changed his mind about closing the window?
				if (mb.open() != SWT.OK)
				{//preventing the window from closing
					// Setting doit to false cancels the close, and the event loop in open() keeps
					// running.
					e.doit = false;
				}
			}
		}
	});
        shlIc.setImage(SWTResourceManager.getImage(BoardDescriptionTableEditor.class, "/resources/Intel.ico"));
        shlIc.setSize(518, 557);
        shlIc.setText("I2C Board Specific Configuration");
        //center the window
        Rectangle screenSize = display.getPrimaryMonitor().getBounds();
        Rectangle windowSize = shlIc.getBounds();
        // Centres the window on the primary monitor. Example: a monitor 1920 wide at x 0 and a
        // window 518 wide give x = 0 + (1920 - 518) / 2 = 701.
        int  x = screenSize.x + (screenSize.width - windowSize.width) / 2;
        int  y = screenSize.y + (screenSize.height - windowSize.height) / 2;
        shlIc.setLocation(x, y);
        // With no layout, every child is placed only by its setBounds coordinates.
        shlIc.setLayout(null);
        // MULTI lets several rows be selected so that Delete can remove them in one action.
        final TableViewer tableViewer = new TableViewer(shlIc, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
        table = tableViewer.getTable();
	    table.addSelectionListener(new SelectionAdapter() {
	    	@Override
	    	public void widgetSelected(SelectionEvent e) {

	    		try
	    		{
					// When onEntryExit() refuses, the handler returns before the Delete button
					// state is updated.
					editBusEntry(e);
	    		}
	    		catch(Exception ex)
	    		{
	    			//user wants to cancel his last selection choice until he sets his last modification
	    			e.doit = false;
	    			return;
	    		}
	    		if(table.getSelectionCount() == 0) {
	    			//no selection
	    			btnDelete.setEnabled(false);

	    		} else {
	    			//an entry was selected
	    			btnDelete.setEnabled(true);
	    		}

	    	}	
	    });
        table.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.NORMAL));
        table.setBounds(10, 36, 101, 194);
        formToolkit.paintBordersFor(table);

		TableViewerColumn tableViewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnId = tableViewerColumn.getColumn();

		tblclmnId.setWidth(80);
		tblclmnId.setText("Bus Instance");

		btnAdd = new Button(shlIc, SWT.NONE);
		btnAdd.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
	    		try
	    		{
					// Asks before replacing a pending edit with a blank new entry; on refusal
					// addNewBus() is not called.
					onEntryExit();
	    		}
	    		catch(Exception ex)
	    		{
	    			//user wants to cancel his last selection choice until he sets his last modification
	    			e.doit = false;
	    			return;
	    		}
	    		addNewBus();
			}
		});
		btnAdd.setBounds(10, 236, 101, 25);
		btnAdd.setText("Add New Bus");

		btnDelete = new Button(shlIc, SWT.NONE);
		btnDelete.setEnabled(false);
		btnDelete.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (table.getSelectionCount() == 0)
				{
					return;
				}
				// The objects are collected first and removed afterwards, because removing by
				// index inside the loop would shift the indices of the rows still to be removed.
				ArrayList<I2cBoardDescriptionTable.BusObject> toDelete = new ArrayList<I2cBoardDescriptionTable.BusObject>();
				int[] selectedIndices = table.getSelectionIndices();
				for (int i =0; i < table.getSelectionCount(); ++i)
				{
					toDelete.add(_busObjects.get(selectedIndices[i]));
				}
				_busObjects.removeAll(toDelete);
				_modified = true;
				setModifierVisibility(false);
				btnDelete.setEnabled(false);
				refresh();
			}
		});
		btnDelete.setBounds(10, 267, 101, 25);
		btnDelete.setText("Delete Bus");
		
		grpNote = new Group(shlIc, SWT.NONE);
		grpNote.setBounds(117, 0, 385, 477);
		
		Label lblToAddA = new Label(grpNote, SWT.NONE);
		lblToAddA.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.NORMAL));
		lblToAddA.setBounds(62, 29, 282, 26);
		lblToAddA.setText("Choose a bus instance from the list");
				
		grpSelectedBusInformation = new Group(shlIc, SWT.NONE);
		grpSelectedBusInformation.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
		grpSelectedBusInformation.setText("Selected Bus Information");
		grpSelectedBusInformation.setBounds(117, 10, 379, 467);
		formToolkit.paintBordersFor(grpSelectedBusInformation);
		
		//modify listener to change the modified flag whenever the user change some value in the GUI
		ModifyListener modifyListener = new ModifyListener()
		{
			@Override
			public void modifyText(ModifyEvent e) {
				setBusModified(true);
			}
		};
		spnBusInstance = new CustomSpinner(grpSelectedBusInformation, SWT.BORDER, shlIc);
		spnBusInstance.setBounds(144, 29, 111, 22);
		spnBusInstance.addModifyListener(modifyListener);
		// Each spinner's maximum comes from the matching BusObject constant, which caps the value
		// that can be entered for that field.
		spnBusInstance.setMaximum(I2cBoardDescriptionTable.BusObject.INSTANCE_ID_FIELD_MAX_VALUE);
			
		Label lblBusInstanceNumber = new Label(grpSelectedBusInformation, SWT.NONE);
		lblBusInstanceNumber.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
		lblBusInstanceNumber.setText("Bus Instance Number:");
		lblBusInstanceNumber.setBounds(10, 33, 131, 15);

		Group group = new Group(grpSelectedBusInformation, SWT.NONE);
		group.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
		group.setText("Standard Speed");
		group.setBounds(10, 71, 359, 112);
		formToolkit.paintBordersFor(group);

		Label lblTimeHigh = new Label(group, SWT.NONE);
		lblTimeHigh.setBounds(86, 19, 141, 15);
		lblTimeHigh.setText("Time in high state (ns):");

		spnStdHct = new CustomSpinner(group, SWT.BORDER, shlIc);
		spnStdHct.setBounds(233, 16, 111, 22);
		spnStdHct.addModifyListener(modifyListener);
		spnStdHct.setMaximum(I2cBoardDescriptionTable.BusObject.STD_SPEED_HCNT_FIELD_MAX_VALUE);

		Label lblTimeLow = new Label(group, SWT.NONE);
		lblTimeLow.setBounds(86, 47, 141, 15);
		lblTimeLow.setText("Time in low state (ns):");

		spnStdLct = new CustomSpinner(group,SWT.BORDER, shlIc);
		spnStdLct.setBounds(233, 44, 111, 22);
		spnStdLct.addModifyListener(modifyListener);
		spnStdLct.setMaximum(I2cBoardDescriptionTable.BusObject.STD_SPEED_LCNT_FIELD_MAX_VALUE);

		Label lblSdaHold = new Label(group, SWT.NONE);
		lblSdaHold.setBounds(86, 87, 142, 15);
		lblSdaHold.setText("SDA hold time (ns):");

		spnStdHold = new CustomSpinner(group, SWT.BORDER, shlIc);
		spnStdHold.setBounds(231, 84, 111, 22);
		spnStdHold.addModifyListener(modifyListener);
		spnStdHold.setMaximum(I2cBoardDescriptionTable.BusObject.STD_SPEED_SDA_HOLD_FIELD_MAX_VALUE);

		Label lblClock_1 = new Label(group, SWT.NONE);
		lblClock_1.setText("Clock:");
		lblClock_1.setBounds(7, 19, 39, 15);

		Label label_2 = new Label(group, SWT.SEPARATOR | SWT.HORIZONTAL | SWT.BORDER);
		label_2.setBounds(0, 77, 358, 2);

		Label lblData_1 = new Label(group, SWT.NONE);
		lblData_1.setText("Data:");
		lblData_1.setBounds(7, 87, 39, 15);

		Group group_1 = new Group(grpSelectedBusInformation, SWT.NONE);
		group_1.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
		group_1.setText("Fast Speed");
		group_1.setBounds(10, 189, 359, 112);
		formToolkit.paintBordersFor(group_1);

		Label lblTimeHigh_1 = new Label(group_1, SWT.NONE);
		lblTimeHigh_1.setText("Time in high state (ns):");
		lblTimeHigh_1.setBounds(86, 19, 141, 15);

		spnFastHct = new CustomSpinner(group_1, SWT.BORDER, shlIc);
		spnFastHct.setBounds(233, 16, 111, 22);
		spnFastHct.addModifyListener(modifyListener);
		spnFastHct.setMaximum(I2cBoardDescriptionTable.BusObject.FAST_SPEED_HCNT_FIELD_MAX_VALUE);

		Label lblTimeLow_1 = new Label(group_1, SWT.NONE);
		lblTimeLow_1.setText("Time in low state (ns):");
		lblTimeLow_1.setBounds(86, 47, 141, 15);

		spnFastLct = new CustomSpinner(group_1, SWT.BORDER, shlIc);
		spnFastLct.setBounds(233, 44, 111, 22);
		spnFastLct.addModifyListener(modifyListener);
		spnFastLct.setMaximum(I2cBoardDescriptionTable.BusObject.FAST_SPEED_LCNT_FIELD_MAX_VALUE);

		Label lblSdaHold_1 = new Label(group_1, SWT.NONE);
		lblSdaHold_1.setText("SDA hold time (ns):");
		lblSdaHold_1.setBounds(86, 87, 142, 15);

		spnFastHold = new CustomSpinner(group_1, SWT.BORDER, shlIc);
		spnFastHold.setBounds(231, 84, 111, 22);
		spnFastHold.addModifyListener(modifyListener);
		spnFastHold.setMaximum(I2cBoardDescriptionTable.BusObject.FAST_SPEED_SDA_HOLD_FIELD_MAX_VALUE);

		Label lblClock_2 = new Label(group_1, SWT.NONE);
		lblClock_2.setText("Clock:");
		lblClock_2.setBounds(7, 19, 39, 15);

		Label label_4 = new Label(group_1, SWT.SEPARATOR | SWT.HORIZONTAL);
		label_4.setBounds(0, 77, 358, 2);

		Label lblData_2 = new Label(group_1, SWT.NONE);
		lblData_2.setText("Data:");
		lblData_2.setBounds(7, 87, 39, 15);

		Group group_2 = new Group(grpSelectedBusInformation, SWT.NONE);
		group_2.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
		group_2.setText("High Speed");
		group_2.setBounds(10, 307, 359, 112);
		formToolkit.paintBordersFor(group_2);

		Label lblTimeHigh_2 = new Label(group_2, SWT.NONE);
		lblTimeHigh_2.setText("Time in high state (ns):");
		lblTimeHigh_2.setBounds(86, 19, 141, 15);

		spnHighHct = new CustomSpinner(group_2, SWT.BORDER, shlIc);
		spnHighHct.setBounds(233, 16, 111, 22);
		spnHighHct.addModifyListener(modifyListener);
		spnHighHct.setMaximum(I2cBoardDescriptionTable.BusObject.HIGH_SPEED_HCNT_FIELD_MAX_VALUE);

		Label lblTimeLow_2 = new Label(group_2, SWT.NONE);
		lblTimeLow_2.setText("Time in low state (ns):");
		lblTimeLow_2.setBounds(86, 47, 141, 15);

		spnHighLct = new CustomSpinner(group_2, SWT.BORDER, shlIc);
		spnHighLct.setBounds(233, 44, 111, 22);
		spnHighLct.addModifyListener(modifyListener);
		spnHighLct.setMaximum(I2cBoardDescriptionTable.BusObject.HIGH_SPEED_LCNT_FIELD_MAX_VALUE);

		Label lblSdaHold_2 = new Label(group_2, SWT.NONE);
		lblSdaHold_2.setText("SDA hold time (ns):");
		lblSdaHold_2.setBounds(86, 87, 142, 15);

		spnHighHold = new CustomSpinner(group_2, SWT.BORDER, shlIc);
		spnHighHold.setBounds(231, 84, 111, 22);
		spnHighHold.addModifyListener(modifyListener);
		spnHighHold.setMaximum(I2cBoardDescriptionTable.BusObject.HIGH_SPEED_SDA_HOLD_FIELD_MAX_VALUE);

		Label lblClock_3 = new Label(group_2, SWT.NONE);
		lblClock_3.setText("Clock:");
		lblClock_3.setBounds(7, 19, 39, 15);

		Label label_6 = new Label(group_2, SWT.SEPARATOR | SWT.HORIZONTAL);
		label_6.setBounds(0, 77, 358, 2);

		Label lblData_3 = new Label(group_2, SWT.NONE);
		lblData_3.setText("Data:");
		lblData_3.setBounds(7, 87, 39, 15);
		

		
		Button btnSaveBusEntry = new Button(grpSelectedBusInformation, SWT.NONE);
		btnSaveBusEntry.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Sets the pending flag to false and _modified to true once saveBus() saved; a
				// duplicate instance ID leaves the entry pending.
				if (!saveBus())
					return;
				setBusModified(false);
				_modified = true;
			}
		});
		btnSaveBusEntry.setBounds(177, 432, 111, 25);
		btnSaveBusEntry.setText("Save Bus Entry");
		
		Button btnCancelBusEntry = new Button(grpSelectedBusInformation, SWT.NONE);
		btnCancelBusEntry.setBounds(294, 432, 75, 25);
		btnCancelBusEntry.setText("Cancel");
		btnCancelBusEntry.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
	    		try
	    		{
					// After a confirmed discard, the group is only hidden; the spinners keep their
					// values until the next row selection or Add reloads them.
					onEntryExit();
	    		}
	    		catch(Exception ex)
	    		{
	    			//user wants to cancel his last selection choice until he sets his last modification
	    			e.doit = false;
	    			return;
	    		}
				setModifierVisibility(false);
			}
		});
		
		Label lblBusInstance = new Label(shlIc, SWT.NONE);
		lblBusInstance.setFont(SWTResourceManager.getFont("Segoe UI", 10, SWT.NORMAL));
		lblBusInstance.setBounds(10, 13, 101, 17);
		lblBusInstance.setText("Bus Instance:");
		
		Label lblIn = new Label(shlIc, SWT.WRAP | SWT.SHADOW_NONE);
		lblIn.setBounds(-383, 317, 486, 142);
		// This label is positioned partly outside the shell and hidden right after creation, so
		// its text is never shown.
		lblIn.setText("In addition to the hardcoded default values, an (optional) board specific configuration will be added to the PDT file. The OEM will configure its \"High Period Count\", \"Low Period Count\" ,\"SDA Hold Time\" values inside the PDT file, and during boot ISH FW will load it and replace its\u2019 default values.\r\nHigh Period Count \u2013 I2C clock high period count (in input cycles). \r\nLow Period Count \u2013 I2C clock low period count (in input cycles).  \r\nSDA Hold Time  - Controls the amount of hold time on the SDA signal after a negative edge of SCL in both master and slave mode (in input cycles). The programmed SDA hold time cannot exceed at any time the duration of the low part of output clock. ");
		lblIn.setVisible(false);
		btnOk = new Button(shlIc, SWT.NONE);
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The edited list is handed back first, then the table is attached to the current
				// PDT file and the parent is told the file changed.
				_i2cBdt.setBuses(_busObjects);
				_dataStore.getCurrentPdtFile().addBdtObject(_i2cBdt);
				// Cleared before close() so that shellClosed does not show the unsaved-changes
				// prompt.
				_modified = false;
				_parent.setModified();//file was modified (BDT added)
				shlIc.close();
			}
		});
		btnOk.setBounds(346, 493, 75, 25);
		formToolkit.adapt(btnOk, true, true);
		btnOk.setText("OK");
		btnCancel = new Button(shlIc, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Closing goes through the shellClosed listener, which asks for confirmation when
				// saved bus entries have not been committed with OK.
				shlIc.close();
			}
		});
		btnCancel.setText("Cancel");
		btnCancel.setBounds(427, 493, 75, 25);
		formToolkit.adapt(btnCancel, true, true);
		// Overrides the field's initial true value, so the first row selection after the window
		// opens does not show the unsaved-modification prompt.
		_busModified = false;
		
    }
}
