/*
 * Builds and runs a modal SWT window that edits the trace/debug configuration held in the
 * DataStore singleton. open() first builds the widgets in createContents, then loads _data into
 * them with fillData, and then runs the event loop until the shell is disposed. The platform combo
 * drives adjustWindowToPlatform, which enables or disables widgets for that platform. saveData
 * reads the widgets into a new TelviNo and stores it, and removeAndClose stores null instead.
 * The shared _properties modified flag decides whether closing the shell asks for confirmation,
 * and onTreeItemSelect keeps parent and child checkboxes in the component tree consistent.
 */
package telviNo;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.wb.swt.SWTResourceManager;

import galveRen.BiMap;
import galveRen.DataStore;
import galveRen.IMainWindow;
import galveRen.InformationStore;
import galveRen.gui.BusInfo;
import galveRen.gui.GuiUtils;

import resources.CustomSpinner;

////////////////////////////////////////////////////////////////////////////////////////////
public class TelviNoGui {


	///////////////////////////////////////////
	// local variables ////////////////////////
	///////////////////////////////////////////
	protected Shell shlDebugConfigurations;
	private Button btnSaveAndClose;
	private Button btnCancel;
	private Button btnTraceModeBufferEnabled;
	private Button btnTraceModeBufferCyclic;
	private Button btnTraceModeBlockThread;
	private Button btnEnableTraceOverHost;
	private Button btnEnableTraceOverBus;
	private Button btnEnableTraceOverLPK;
	private Button btnEnableDebugAgentOverHost;
	/**
	 * Config loaded into the widgets; may be null. Only fillData reads it, and saveData never
	 * writes it back because it always builds a fresh TelviNo.
	 */
	private TelviNo _data;
	private Display display;
	private Button btnRemoveAndClose;
	private CustomSpinner spnBufferSize;
	private Label lblBufferSize;

	private Group grpPriority;
	private Button btnPriorityEmergency;
	private Button btnPriorityAlert;
	private Button btnPriorityCritical;
	private Button btnPriorityError;
	private Button btnPriorityWarning;
	private Button btnPriorityNotice;
	private Button btnPriorityInfo;
	private Button btnPriorityDebug;
	
	private Group grpComponentFilter;
	private CheckboxTreeViewer checkboxTreeViewer;
	private Tree tree;
	/**
	 * Told through setModified after a successful save or remove. main passes null here.
	 */
	private IMainWindow _parent;
	private Combo platform;
	
	/**
	 * Created in createContents and drawn inside the trace-interfaces group. Its fields follow the
	 * trace-over-bus checkbox.
	 */
	private BusInfo _busInfo; 

	/**
	 * Dirty flag for the whole window, also handed to the BusInfo constructor. onModification is
	 * empty, so nothing reacts to changes at once; shellClosed only polls the flag.
	 */
	GuiUtils.WindowProperties _properties = new GuiUtils.WindowProperties() {

		@Override
		protected void onModification() {
		}
	};
	






	/**
	 * Launch the application.
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			// Standalone start: edits the config currently in the DataStore with no parent window.
			TelviNoGui window = new TelviNoGui(DataStore.getInstance().getTelviNoData(),null );
			window.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create the window without an existing debug configuration.
	 */
	public TelviNoGui(IMainWindow parent) {
		// _data stays null, so fillData disables Remove and Close and leaves the widget defaults
		// from createContents.
		this._parent = parent;
	}
	
	/**
	 * Create the window.
	 * @param data - pointer to data instance;
	 */
	public TelviNoGui(TelviNo data, IMainWindow parent) {
		
		this._data = data;
		this._parent = parent;
	}

	/**
	 * Open the window.
	 */
	public void open() {
		// Must be set before createContents, which uses it to center the shell on the primary
		// monitor.
		display = Display.getDefault();
		createContents();
		// Needs the widgets built by createContents, so the order of these two calls matters.
		fillData ();
		shlDebugConfigurations.open();
		shlDebugConfigurations.layout();
		// open blocks here until the shell is disposed, after a save, a remove, a cancel or an
		// accepted window close.
		while (!shlDebugConfigurations.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
	
	/**
	 * this method handle a selected/checked item in the tree.
	 * the logic is first check all the children's of the node and then the parent if needed.
	 * @param item - checked/selected item in the tree.
	 */
	public void onTreeItemSelect ( TreeItem item) {
		// Raised before the null check, so a click on empty tree space also marks the window
		// modified.
		_properties.setModified(true);
		TreeItem parent;
		
		if (null == item)
		{
			return;
		}
		//select in all the children
		TreeItem[] items = item.getItems();
		if (null != items)
		{
			for (TreeItem childItem : items) {
				childItem.setChecked(item.getChecked());
			} 
		}
		
		//check also if needed on parent
		parent = item.getParentItem();
		
		if (null == parent)
		{
			return;
		}

		
		// The parent ends checked only when every child is checked. Each checked sibling sets it
		// true, and the first unchecked one sets it false and returns. Example: siblings [checked,
		// unchecked] give true, then false.
		items = parent.getItems();
		for (TreeItem siblingItem : items) {
			
			//one child is unchecked => unselect the parent and return.
			if (siblingItem.getChecked() == false)
			{
				parent.setChecked(false);
				return;
			}
			parent.setChecked(true);			
		}

		
	}
	
	/**
	 * This method will fill the tree with all the debug config components and sub components 
	 */
	public void buildComponentFilterTree ()
	{
		TreeItem majorItem;
		TreeItem childItem;
		
		// Clears old nodes so rebuilding on every fillData call does not duplicate majors.
		tree.removeAll();
	
		InformationStore store = null;
		// getInstance may throw. The trace is printed, store stays null, and the method returns
		// with an empty tree.
		try
		{
		  store = InformationStore.getInstance();
		} catch ( Exception ex)
		{
			
			ex.printStackTrace();
		}
		
		if (null == store)
		{
		
			System.err.println ("Unable to load the information store");
			return;
		}
		BiMap<Integer, String> bimap; 
		// Keys are major component ids and values are their display names. Major nodes follow the
		// HashMap key order, and fillData and saveData address majors by tree position, not by
		// key.
		HashMap<Integer,String> all = store.getAllDebugConfFilterMaskNames();
		
		for (Integer key : all.keySet())
		{
			//create major node in the tree.
		    majorItem = new TreeItem(tree,SWT.NONE);
		    majorItem.setText(new String[] {all.get(key)});
		    
		    //create all the child nodes.
		    bimap = store.getDebugConfFilterMaskChildren(key);
		    // Forward map from child id to display name. Child nodes follow its key-set order,
		    // which is the index j used in fillData and saveData.
		    for (Integer child : bimap.getForwardMap().keySet())
		    {
			    childItem = new TreeItem (majorItem,SWT.NONE);
			    childItem.setText(new String[] {bimap.getForward(child)});
		    }
		    majorItem.setExpanded(false);
	
		    //checked all (default);
		    majorItem.setChecked(true);
		    // Every major starts checked, and the call cascades this to its children, so all
		    // components are selected by default. It also raises the modified flag.
		    onTreeItemSelect (majorItem);
		    
		   //add listener for selection
			tree.addListener(SWT.MouseDown, new Listener() {
				// On a mouse press, getItem finds the node under the cursor, or null when there is
				// none, and passes it to onTreeItemSelect.
				public void handleEvent(Event event) {
			        //the user as click the tree, lets see what was selected.
					Point pt = new Point(event.x, event.y);
					TreeItem selectedNode = tree.getItem(pt);
					onTreeItemSelect (selectedNode);
					
				}
			});
		    
		}
	}
		
	/**
	 * This method will adjust the edit widgets by the selected platform.
	 */
	public void adjustWindowToPlatform ()
	{
		// Bus types offered by BusInfo: UART and SPI for GALILEO, I2C for every other platform.
		ArrayList<String> busTypes = new ArrayList<String>();
		// Host trace and the trace buffer widgets are enabled unless the platform is GALILEO.
		boolean enableHostTrace 	   = true;
		boolean enableTraceBuffer	   = true;

        // Runs on every platform adjustment, including the one at the end of createContents, so
        // Save is enabled even before any edit.
        btnSaveAndClose.setEnabled(true);
	    // custom for GALILEO
		if ( platform.getText().equals( TelviNo.TelviNoPlatform.GALILEO.getName() ) ) 
		{
			busTypes.add("UART");
			busTypes.add("SPI");
			enableHostTrace = false;
			enableTraceBuffer = false;
		} else {
			busTypes.add("I2C");
		}
		
		// custom for BROXTON
		if ( platform.getText().equals( TelviNo.TelviNoPlatform.BROXTON.getName() ) ) 
		{
			// Only BROXTON can enable the LPK checkbox. When it is disabled its selection stays,
			// but saveData skips it.
			btnEnableTraceOverLPK.setEnabled(true);
		} 
		else 
		{
			btnEnableTraceOverLPK.setEnabled(false);
		}
		
		// Filtering and then clearing resets any entered bus fields on each platform change. This
		// is why fillData fills the bus fields only after calling this method.
		_busInfo.filterBusTypes(busTypes);
		_busInfo.clear();
		_busInfo.setEnabled( btnEnableTraceOverBus.getSelection() );
		
		
		//adjust the widgets according to the defined vales.
		btnEnableTraceOverHost.setEnabled(enableHostTrace);
		btnTraceModeBufferEnabled.setEnabled(enableTraceBuffer);
		btnTraceModeBufferCyclic.setEnabled(enableTraceBuffer);
		spnBufferSize.setEnabled(enableTraceBuffer);
		lblBufferSize.setEnabled(enableTraceBuffer);

        
	}
	
	/**
	 * load data from class member "_data" to the GUI Object.
	 * "_data" can be "null" if there is no debug configuration.
	 */
	@SuppressWarnings("deprecation")
	public void fillData ()
	
	{		
		TreeItem[] majorItems;
		TreeItem[] children;
		
		// Rebuilt before the null check, so even without data every component starts checked.
		buildComponentFilterTree();
		
		if (null == _data)
		{
			btnRemoveAndClose.setEnabled(false);
			// The tree building raised the flag; an unchanged window closes without a prompt.
			_properties.setModified(false);
			return;
		}
		
		btnRemoveAndClose.setEnabled(true);
		
		// Platform
		if (_data.getPlatform() != null)
		{
			// Matched by display name. If no entry matches, the selection from createContents
			// (index 0) stays.
			for ( int i=0; i<platform.getItemCount(); i++ )
			{
				if ( platform.getItem(i).equals( _data.getPlatform().getName() ) )
				{
					platform.select( i );
					break;
				}
			}
		}

		// Must come before the bus fields are filled, because it clears BusInfo and sets enabled
		// states from the platform.
		adjustWindowToPlatform();
		
		// Trace interfaces
		btnEnableTraceOverHost.setSelection(_data.isHostTraceEnabled());
		btnEnableTraceOverLPK.setSelection(_data.isLpkEnabled());
		btnEnableDebugAgentOverHost.setSelection(_data.isHostDbgEnable());
		btnEnableTraceOverBus.setSelection( _data.getBusInfo() != null );

		// Bus fields are enabled only when the stored config has bus info; otherwise they are left
		// as cleared above.
		_busInfo.setEnabled( btnEnableTraceOverBus.getSelection() );
		if ( _data.getBusInfo() != null )
		{
			_busInfo.fillData( _data.getBusInfo() );
		}
		
		// Trace Mode
		btnTraceModeBufferEnabled.setSelection(_data.isTraceModeBufferEnabled());
		btnTraceModeBufferCyclic.setSelection(_data.isTraceModeBufferCyclic());
		btnTraceModeBlockThread.setSelection(_data.isTraceModeBufferThread());
		spnBufferSize.setSelection(_data.getBufferSize());

		// Lowest Priority
		btnPriorityEmergency.setSelection(false);
		btnPriorityAlert.setSelection(false);
		btnPriorityCritical.setSelection(false);
		btnPriorityError.setSelection(false);
		btnPriorityWarning.setSelection(false);
		btnPriorityNotice.setSelection(false);
		btnPriorityInfo.setSelection(false);
		btnPriorityDebug.setSelection(false);
		switch ( _data.getLowestPriority() )
		{
			case TelviNo.LOG_EMERG: btnPriorityEmergency.setSelection(true);
					break;
			case TelviNo.LOG_ALERT: btnPriorityAlert.setSelection(true);
					break;
			case TelviNo.LOG_CRIT: btnPriorityCritical.setSelection(true);
					break;
			case TelviNo.LOG_ERR: btnPriorityError.setSelection(true);
					break;
			case TelviNo.LOG_WARNING: btnPriorityWarning.setSelection(true);
					break;
			case TelviNo.LOG_NOTICE: btnPriorityNotice.setSelection(true);
					break;
			case TelviNo.LOG_INFO: btnPriorityInfo.setSelection(true);
					break;
			case TelviNo.LOG_DEBUG: btnPriorityDebug.setSelection(true);
					break;
			default:
					break;
		}

		//get a list a major component:
		majorItems = tree.getItems();
		//toggle selection according the DBG_CONF.
		for (int i=0; i<majorItems.length; i++)
		{
			boolean[] majorArray;
			if ( (majorArray = _data.getComponentFilterMajorContent(i)).length>=i && null != majorItems[i])
			{
				children = majorItems[i].getItems();
				for (int j=0; j<majorItems[i].getItemCount(); j++)
				{
					TreeItem item = children[j];
					item.setChecked(majorArray[j]);
					//open only if needed.
						if (majorArray[j] && !majorItems[i].getChecked())
						{
							majorItems[i].setExpanded(true);
						}
					// Recomputes the major's checkbox from its children after each child changes.
					onTreeItemSelect(item);	
				}
			}
		}
		
		// Loading raised the flag through onTreeItemSelect. It is cleared so an unchanged window
		// closes without a prompt.
		_properties.setModified(false);
	}
	
	/**
	 * This method will build a new debug configuration from the GUI data
	 * and set it to the data-store.
	 */
	@SuppressWarnings("deprecation")
	public void saveData ()
	{
		boolean[] majorArray;
		TreeItem[] majorItems;
		TreeItem[] children;
		// A fresh config rather than an edit of _data. Fields whose widgets are disabled keep this
		// object's defaults.
		TelviNo newConfig = new TelviNo();

		// Trace interfaces
		if ( btnEnableTraceOverBus.getSelection() == true )
		{
			try {
				newConfig.setBusInfo( _busInfo.busPayloadFromFields() );
			} catch (Exception e) {
				e.printStackTrace();
				MessageBox msgBox = new MessageBox(shlDebugConfigurations,SWT.ICON_ERROR | SWT.ABORT);
				msgBox.setText("Invalid Bus Information");
				msgBox.setMessage(e.getMessage());
				msgBox.open();
				return;
			}
			if ( newConfig.getBusInfo() == null )
			{
				MessageBox msgBox = new MessageBox(shlDebugConfigurations,SWT.ICON_ERROR | SWT.ABORT);
				msgBox.setText("Invalid Bus Information");
				msgBox.setMessage("Please enter the bus information.");
				msgBox.open();
				return;
			}
		}
		else
		{
			newConfig.setBusInfo(null);
		}
		
		// Platform
		newConfig.setPlatform( platform.getText() );
		if ( btnEnableTraceOverHost.isEnabled() ) newConfig.setHostTraceEnabled(btnEnableTraceOverHost.getSelection());
		if ( btnEnableTraceOverLPK.isEnabled() ) newConfig.setLpkEnabled(btnEnableTraceOverLPK.getSelection());
		newConfig.setHostDbgEnable(btnEnableDebugAgentOverHost.getSelection());
		
		// Trace Mode
		if ( btnTraceModeBufferEnabled.isEnabled() ) newConfig.setTraceModeBufferEnabled(btnTraceModeBufferEnabled.getSelection());
		if ( btnTraceModeBufferCyclic.isEnabled() ) newConfig.setTraceModeBufferCyclic(btnTraceModeBufferCyclic.getSelection());
		newConfig.setTraceModeBufferThread(btnTraceModeBlockThread.getSelection());
		if ( spnBufferSize.isEnabled() ) newConfig.setBufferSize( spnBufferSize.getSelection() );

		// Lowest Priority
		if ( btnPriorityEmergency.getSelection() )
		{
			newConfig.setLowestPriority(TelviNo.LOG_EMERG);
		}
		else if ( btnPriorityAlert.getSelection() )
		{
			newConfig.setLowestPriority(TelviNo.LOG_ALERT);
		}
		else if ( btnPriorityCritical.getSelection() )
		{
			newConfig.setLowestPriority(TelviNo.LOG_CRIT);
		}
		else if ( btnPriorityError.getSelection() )
		{
			newConfig.setLowestPriority(TelviNo.LOG_ERR);
		}
		else if ( btnPriorityWarning.getSelection() )
		{
			newConfig.setLowestPriority(TelviNo.LOG_WARNING);
		}
		else if ( btnPriorityNotice.getSelection() )
		{
			newConfig.setLowestPriority(TelviNo.LOG_NOTICE);
		}
		else if ( btnPriorityInfo.getSelection() )
		{
			newConfig.setLowestPriority(TelviNo.LOG_INFO);
		}
		else if ( btnPriorityDebug.getSelection() )
		{
			newConfig.setLowestPriority(TelviNo.LOG_DEBUG);
		}
		
		
		//get a list a major component:
		majorItems = tree.getItems();
		//toggle selection according the DBG_CONF.
		for (int i=0; i<majorItems.length; i++)
		{
			// Each major gets a new 16-entry array. Child j's checked state goes to index j, and
			// entries without a child stay false.
			if (i <= (majorArray = new boolean[TelviNo.MINOR_COMPONENT_MAX]).length )
			{
				if ( null != majorItems[i])
				{
					children = majorItems[i].getItems();
					for (int j=0; j<majorItems[i].getItemCount(); j++)
					{
						majorArray[j] = children[j].getChecked();
					}
				}
				newConfig.setComponentFilterMajorContent(i, majorArray);
			}
		}
		
		// Replaces the stored config, then clears the dirty flag so shellClosed does not prompt,
		// and notifies the parent before closing.
		DataStore.getInstance().setTelviNoData(newConfig);
		_properties.setModified(false);
		if (this._parent != null)
			this._parent.setModified();
		shlDebugConfigurations.close();
		return;
	}
	/**
	 * this method will remove the debug configuration from the data-store
	 * after prompting a message.
	 */
	@SuppressWarnings("deprecation")
	public void removeAndClose ()
	{
		// Only YES stores null and closes the window. NO leaves the window and the stored config
		// as they were.
		MessageBox dialog = new MessageBox(shlDebugConfigurations, SWT.ICON_WARNING | SWT.YES | SWT.NO);
		dialog.setText("Removing All The Debug Configurations");
        dialog.setMessage("Are you sure that you want to remove all the debug configurations?");
        if (dialog.open() == SWT.YES )
        {
        	DataStore.getInstance().setTelviNoData(null);
    		_properties.setModified(false);
    		if (this._parent != null)
    			this._parent.setModified();
        	shlDebugConfigurations.close();
        	return;
        }
	}

	/**
	 * Shared by the checkbox and combo-free listeners: any such edit enables Save and marks the
	 * window modified.
	 */
	public void onFieldModification() {
        btnSaveAndClose.setEnabled(true);
		_properties.setModified(true);
	}
	
	/**
	 * Create contents of the window.
	 */
	@SuppressWarnings("deprecation")
	protected void createContents() {
		// APPLICATION_MODAL blocks input to the application's other windows while this one is
		// open.
		shlDebugConfigurations = new Shell(SWT.CLOSE | SWT.MIN | SWT.TITLE | SWT.APPLICATION_MODAL);
		shlDebugConfigurations.addShellListener(new ShellAdapter() {
			@Override
			public void shellClosed(ShellEvent e) {

				// Runs for Cancel, the title-bar close and the close() calls after a save or
				// remove. Those paths clear the flag first, so only unsaved edits prompt, and
				// setting doit to false cancels the close.
				if ( _properties.isModified() )
				{
					MessageBox dialog = new MessageBox( shlDebugConfigurations, SWT.ICON_WARNING | SWT.OK | SWT.CANCEL );
					dialog.setText("Unsaved Changes");
			        dialog.setMessage("Some changes will be lost. Are you sure that you want to close the window?");
			        if ( dialog.open() != SWT.OK )
			        {
			        	e.doit = false;
			        }
				}
			}
		});
		shlDebugConfigurations.setImage(SWTResourceManager.getImage(TelviNoGui.class, "/resources/Intel.ico"));
		shlDebugConfigurations.setSize(606, 689);
		shlDebugConfigurations.setText("Debug Configuration");

		// center the window on the primary monitor
		Rectangle monitor = display.getPrimaryMonitor().getBounds();
		Rectangle rect = shlDebugConfigurations.getBounds();
		// Example: a 1920-wide monitor at x 0 and the 606-wide shell give x = (1920 - 606) / 2 =
		// 657.
		int x = monitor.x + (monitor.width - rect.width) / 2;
		int y = monitor.y + (monitor.height - rect.height) / 2;
		shlDebugConfigurations.setLocation(x, y);
		
		// With no layout, every widget below is placed by absolute setBounds coordinates.
		shlDebugConfigurations.setLayout(null);
		
		Group grpPlatform = new Group(shlDebugConfigurations, SWT.NONE);
		grpPlatform.setText("Platform");
		grpPlatform.setBounds(10, 10, 580, 55);
		
		platform = new Combo(grpPlatform, SWT.READ_ONLY);
		platform.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Adjusts only when a real entry is selected, so a negative index never reaches
				// adjustWindowToPlatform.
				if ( platform.getSelectionIndex() >= 0 ) 
				{
					adjustWindowToPlatform();
				}
			}
		});
		platform.setBounds(10, 22, 236, 23);
		platform.removeAll();
		// Entries follow the enum's declaration order, and index 0 is the default until fillData
		// selects the stored platform.
		for (TelviNo.TelviNoPlatform platformType : TelviNo.TelviNoPlatform.values()) 
		{
			platform.add(platformType.getName());
		}
		platform.select(0);
		
		// Both the normal and the default-selection events count as a user edit.
		SelectionListener selectionListener = new SelectionListener() {
		      public void widgetSelected(SelectionEvent event) {
		    	  onFieldModification();
		      }
		      public void widgetDefaultSelected(SelectionEvent event) {
		    	  onFieldModification();
		      }
		    };
		
		Group grpTraceInterfaces = new Group(shlDebugConfigurations, SWT.NONE);
		grpTraceInterfaces.setText("Trace Interfaces");
		grpTraceInterfaces.setBounds(10, 71, 348, 252);
		
		btnEnableTraceOverHost = new Button(grpTraceInterfaces, SWT.CHECK);
		btnEnableTraceOverHost.setToolTipText("Transmit trace information to a trace tool located on the same device as the Intel Integrated Sensor Solution.");
		btnEnableTraceOverHost.setBounds(10, 23, 192, 16);
		btnEnableTraceOverHost.setText("Trace over host");
		btnEnableTraceOverHost.addSelectionListener(selectionListener);

		btnEnableTraceOverLPK = new Button(grpTraceInterfaces, SWT.CHECK);
		btnEnableTraceOverLPK.setToolTipText("Use the Little Peak connection to transmit trace information to another device that is connected via USB. Only available on the Broxton platform.");
		btnEnableTraceOverLPK.setText("Trace over LPK");
		btnEnableTraceOverLPK.setBounds(10, 45, 172, 16);
		btnEnableTraceOverLPK.addSelectionListener(selectionListener);

		btnEnableTraceOverBus = new Button(grpTraceInterfaces, SWT.CHECK);
		btnEnableTraceOverBus.setToolTipText("Use an I2C, UART, or SPI bus to transmit trace information.");
		btnEnableTraceOverBus.addSelectionListener(new SelectionListener() {
		      public void widgetSelected(SelectionEvent event) {
		        // Besides marking the window modified, toggling this checkbox enables or disables
		        // the bus fields to match.
		        _busInfo.setEnabled( ((Button)event.getSource()).getSelection() );
		    	onFieldModification();
		      }
		      public void widgetDefaultSelected(SelectionEvent event) {
			        _busInfo.setEnabled( ((Button)event.getSource()).getSelection() );
			    	onFieldModification();
		      }
		    });

		btnEnableTraceOverBus.setText("Trace over I/O bus");
		btnEnableTraceOverBus.setBounds(10, 67, 164, 16);
		
		// If the BusInfo constructor throws, createContents returns here and the rest of the
		// window is not built.
		_busInfo = null;
		try {
			_busInfo = new BusInfo(_properties);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		_busInfo.drawBusInfo(shlDebugConfigurations, grpTraceInterfaces, new Point(10, 90));
		_busInfo.setEnabled(false);
		// Speed is disabled for the I2C bus type and instance for SPI.
		_busInfo.disableSpeedForType ("I2C");
		_busInfo.disableInstanceForType ("SPI");
		

		
		
		Group grpTraceMode = new Group(shlDebugConfigurations, SWT.NONE);
		grpTraceMode.setText("Trace Mode");
		grpTraceMode.setBounds(10, 329, 258, 151);
		
		btnTraceModeBufferEnabled = new Button(grpTraceMode, SWT.CHECK);
		btnTraceModeBufferEnabled.setToolTipText("The trace module includes a buffer, which can be used to prevent loss of messages that come in too rapidly to be sent.");
		btnTraceModeBufferEnabled.setBounds(10, 24, 165, 16);
		btnTraceModeBufferEnabled.setText("Buffer");		
		btnTraceModeBufferEnabled.addSelectionListener(selectionListener);

		btnTraceModeBufferCyclic = new Button(grpTraceMode, SWT.CHECK);
		btnTraceModeBufferCyclic.setToolTipText("If the buffer is full and a new message comes in, overwrite the oldest message instead of discarding the new one.");
		btnTraceModeBufferCyclic.setText("Cyclic");
		btnTraceModeBufferCyclic.setBounds(20, 46, 155, 16);
		btnTraceModeBufferCyclic.addSelectionListener(selectionListener);

		btnTraceModeBlockThread = new Button(grpTraceMode, SWT.CHECK);
		btnTraceModeBlockThread.setToolTipText("Whenever a trace message is sent, the firmware should wait for it to be received before continuing to run.");
		btnTraceModeBlockThread.setText("Thread blocking");
		btnTraceModeBlockThread.setBounds(10, 116, 165, 16);

		spnBufferSize = new CustomSpinner ( grpTraceMode, 2048, shlDebugConfigurations );
		spnBufferSize.setBounds(80, 74, 72, 22);
		spnBufferSize.setMaximum(TelviNo.BUFFER_SIZE_MAX_VALUE);
		spnBufferSize.setToolTipText("The size of the buffer, in bytes.");
		// Spinner edits mark the window modified but, unlike the checkboxes, do not enable Save
		// themselves.
		spnBufferSize.addModifyListener( new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				_properties.setModified(true);
			}
		});
		
		lblBufferSize = new Label(grpTraceMode, SWT.NONE);
		lblBufferSize.setText("Buffer size:");
		lblBufferSize.setBounds(10, 77, 64, 15);
		
		Label separator = new Label(grpTraceMode, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setBounds(10, 108, 214, 2);
		// Attached after the spinner and label are built, but it is the same shared listener as
		// the other checkboxes.
		btnTraceModeBlockThread.addSelectionListener(selectionListener);
		
		btnSaveAndClose = new Button(shlDebugConfigurations, SWT.NONE);
		btnSaveAndClose.setToolTipText("Save the current debug configuration.");
		// Starts disabled, but the adjustWindowToPlatform call at the end of this method enables
		// it.
		btnSaveAndClose.setEnabled(false);
		btnSaveAndClose.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				saveData();
			}
		});
		btnSaveAndClose.setBounds(246, 626, 127, 25);
		btnSaveAndClose.setText("Save and Close");
		
		btnCancel = new Button(shlDebugConfigurations, SWT.NONE);
		btnCancel.setToolTipText("Close the window and cancel all changes.");
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shlDebugConfigurations.close();
			}
		});
		btnCancel.setBounds(515, 626, 75, 25);
		btnCancel.setText("Cancel");
		
		btnRemoveAndClose = new Button(shlDebugConfigurations, SWT.NONE);
		btnRemoveAndClose.setToolTipText("Do not create a trace_config file at all when saving this PDT binary file.");
		// fillData enables it only when a config was loaded, because there is nothing to remove
		// otherwise.
		btnRemoveAndClose.setEnabled(false);
		btnRemoveAndClose.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				removeAndClose ();
			}
		});

		btnRemoveAndClose.setBounds(377, 626, 132, 25);
		btnRemoveAndClose.setText("Remove and Close");
		
		grpPriority = new Group(shlDebugConfigurations, SWT.NONE);
		grpPriority.setToolTipText("This is a list of message types, in descending order of importance. The trace agent will receive all messages of the selected type and higher.");
		grpPriority.setText("Lowest Priority");
		grpPriority.setBounds(364, 71, 226, 252);
		
		// Emergency is the default choice. The eight radios share grpPriority as one group, and
		// their order matches the values 0 to 7 used in fillData and saveData.
		btnPriorityEmergency = new Button(grpPriority, SWT.RADIO);
		btnPriorityEmergency.setToolTipText("This is a list of message types, in descending order of importance. The trace agent will receive all messages of the selected type and higher.");
		btnPriorityEmergency.setSelection(true);
		btnPriorityEmergency.setBounds(10, 21, 90, 16);
		btnPriorityEmergency.setText("Emergency");
		
		btnPriorityAlert = new Button(grpPriority, SWT.RADIO);
		btnPriorityAlert.setToolTipText("This is a list of message types, in descending order of importance. The trace agent will receive all messages of the selected type and higher.");
		btnPriorityAlert.setText("Alert");
		btnPriorityAlert.setBounds(10, 43, 90, 16);
		
		btnPriorityCritical = new Button(grpPriority, SWT.RADIO);
		btnPriorityCritical.setToolTipText("This is a list of message types, in descending order of importance. The trace agent will receive all messages of the selected type and higher.");
		btnPriorityCritical.setText("Critical");
		btnPriorityCritical.setBounds(10, 65, 90, 16);
		
		btnPriorityError = new Button(grpPriority, SWT.RADIO);
		btnPriorityError.setToolTipText("This is a list of message types, in descending order of importance. The trace agent will receive all messages of the selected type and higher.");
		btnPriorityError.setText("Error");
		btnPriorityError.setBounds(10, 87, 90, 16);
		
		btnPriorityWarning = new Button(grpPriority, SWT.RADIO);
		btnPriorityWarning.setToolTipText("This is a list of message types, in descending order of importance. The trace agent will receive all messages of the selected type and higher.");
		btnPriorityWarning.setText("Warning");
		btnPriorityWarning.setBounds(10, 109, 112, 16);
		
		btnPriorityNotice = new Button(grpPriority, SWT.RADIO);
		btnPriorityNotice.setToolTipText("This is a list of message types, in descending order of importance. The trace agent will receive all messages of the selected type and higher.");
		btnPriorityNotice.setText("Notice");
		btnPriorityNotice.setBounds(10, 131, 112, 16);
		
		btnPriorityInfo = new Button(grpPriority, SWT.RADIO);
		btnPriorityInfo.setToolTipText("This is a list of message types, in descending order of importance. The trace agent will receive all messages of the selected type and higher.");
		btnPriorityInfo.setText("Info");
		btnPriorityInfo.setBounds(10, 153, 90, 16);

		btnPriorityDebug = new Button(grpPriority, SWT.RADIO);
		btnPriorityDebug.setToolTipText("This is a list of message types, in descending order of importance. The trace agent will receive all messages of the selected type and higher.");
		btnPriorityDebug.setText("Debug");
		btnPriorityDebug.setBounds(10, 175, 90, 16);
		
		grpComponentFilter = new Group(shlDebugConfigurations, SWT.NONE);
		grpComponentFilter.setToolTipText("Only messages originating from the selected components will be transmitted.");
		grpComponentFilter.setText("Components");
		grpComponentFilter.setBounds(274, 329, 316, 279);
		
		// SWT.CHECK gives every item a checkbox. buildComponentFilterTree fills the nodes, and
		// onTreeItemSelect keeps the parent and child checks consistent.
		tree = new Tree(grpComponentFilter, SWT.BORDER | SWT.CHECK | SWT.H_SCROLL | SWT.V_SCROLL);
		tree.setToolTipText("Only messages originating from the selected components will be transmitted.");
		tree.setBounds(10, 25, 296, 244);
		
		Group grpDebugConfig = new Group(shlDebugConfigurations, SWT.NONE);
		grpDebugConfig.setText("Debug Config");
		grpDebugConfig.setBounds(10, 486, 258, 122);
		
		btnEnableDebugAgentOverHost = new Button(grpDebugConfig, SWT.CHECK);
		btnEnableDebugAgentOverHost.setToolTipText("Allow a debugging agent full read and write access to the firmware. (You will also need to separately activate this setting in the BIOS or using a secure token, depending on your platform.) ");
		btnEnableDebugAgentOverHost.setBounds(10, 23, 238, 16);
		btnEnableDebugAgentOverHost.setText("Enable debug agent over host");
		btnEnableDebugAgentOverHost.addSelectionListener(selectionListener);
		
		// Applies the default platform's enabled states before any data is loaded, then clears the
		// dirty flag so building the window does not count as an edit.
		adjustWindowToPlatform ();
		_properties.setModified(false);
	}
}
