/*
 * Presents a modal dialog for editing the current PDT file's properties: format version, vendor
 * data version (stored as the SKU id), description and, in FDK runs, a preference for continuing
 * past critical issues. open builds the widgets with createContents, loads them with fillData and
 * then blocks in an event loop until the shell is disposed. Every edit listener sets the shared
 * _modified flag. saveData writes the values back to the DataStore and parent window and clears
 * the flag, and the shell-close listener asks for confirmation whenever the flag is still set.
 */
package galveRen.gui;

import java.util.concurrent.CancellationException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

import galveRen.DataStore;
import galveRen.IMainWindow;
import galveRen.PDTExternalInfo;
import galveRen.PdtPropertiesTable;

import resources.CustomSpinner;

public class Properties {

	protected Shell shlPdtFileProperties;
	private DataStore _dataStore = null;
	private IMainWindow _parent = null;
	private CustomSpinner formatVersion;
	private CustomSpinner dataVersion;
	/**
	 * Set by every edit listener and cleared after loading or saving; the close handler reads it
	 * to decide whether to warn about lost changes.
	 */
	private boolean _modified = false;
	private Display display;
	private Button btnUpgradeFormat;
	/**
	 * Created only when DataStore reports an FDK run, so it and btnEnableThecontinue stay null
	 * otherwise and every use checks for that.
	 */
	private TabItem tbtmAdvanced;
	private Button btnEnableThecontinue;
	private Text pdtDescription;

	/**
	 * Launch the application.
	 * @param args IS NOT USED.
	 */
	public static void main(String[] args) {
		try {
			Properties window = new Properties(null, null);
			window.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * @wbp.parser.entryPoint
	 */
	public Properties(DataStore dataStore, IMainWindow parent) {
		_dataStore = dataStore;
		_parent = parent;
	}
	

	/**
	 * Open the window.
	 */
	public void open() {
		// The order matters: fillData writes into widgets that createContents makes, and the loop
		// below keeps open blocked until the dialog is closed.
		display = Display.getDefault();
		createContents();
		fillData();
		shlPdtFileProperties.open();
		shlPdtFileProperties.layout();
		while (!shlPdtFileProperties.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
	
	public void setModified() {
		_modified = true;
	}
	
	public void fillData(){
		
		// Without a data store or a current PDT file the widgets keep their defaults and _modified
		// is not reset.
		if ( _dataStore != null && _dataStore.getCurrentPdtFile() != null ) {
			
			// Setting these values fires the modify listeners and marks the dialog modified, which
			// is why the flag is cleared at the end.
			formatVersion.setSelection(_dataStore.getPdtFormatVersion());
			dataVersion.setSelection(_dataStore.getCurrentPdtFile().getSkuId());
			
			PdtPropertiesTable pdtPropertiesTable = 
				_dataStore.getCurrentPdtFile().getPdtPropertiesTable();

			// A file without a properties table leaves the description empty; saveData creates the
			// table when needed.
			if (pdtPropertiesTable != null) {
				pdtDescription.setText(pdtPropertiesTable.getPdtDescription());
			}
			
			setFormatUpgradeAvailability();
			
			if(tbtmAdvanced != null && !tbtmAdvanced.isDisposed()){
				// Preferences come from the DataStore singleton rather than _dataStore; if loading
				// throws, the error is printed and the checkbox keeps its current state.
				PDTExternalInfo externalInfo = DataStore.getInstance().getPDTExternalInfo();
				if(externalInfo != null)
				{
					PDTExternalInfo.ExternalPreferences preferences = null;
					try {
						preferences =  externalInfo.loadExternalPreferences();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					if(preferences != null && btnEnableThecontinue != null && !btnEnableThecontinue.isDisposed()){
						btnEnableThecontinue.setSelection(preferences.allowContinueOnCritical);
					}
					
				}
			}
			
			_modified = false;
		}
		
	}
	
	public void saveData(){
		if ( _dataStore != null && _dataStore.getCurrentPdtFile() != null) {
			// Saving is refused while sensor modifier windows are open: choosing No, or a
			// CancellationException while closing them, aborts the save with nothing written.
			if (_parent.getOpenedSensorModifiers().size() > 0) {
				MessageBox msgBox = new MessageBox(shlPdtFileProperties,SWT.YES | SWT.NO | SWT.ICON_WARNING);
				msgBox.setText("Opened Sensor Modifiers");
				msgBox.setMessage("In order to save the new PDT properties, all the sensor modifiers must be closed. Would you like to close them?");
				if (msgBox.open() == SWT.YES) {
					try {
						_parent.closeAllSensorModifiers();
					} catch (CancellationException e) {
						return;
					}
				} else {
					return;
				}
			}
			
			// The format version is applied first, so a rejected upgrade, shown with the
			// exception's message, stops the save before the SKU id, description or preferences
			// change.
			try {
				_dataStore.setPdtFormatVersion(formatVersion.getSelection());
			} catch (UnsupportedOperationException ex) {
				MessageBox msgBox = new MessageBox(shlPdtFileProperties,SWT.OK | SWT.ICON_ERROR);
				msgBox.setText("PDT Format Upgrade Failure");
				msgBox.setMessage("The following errors prevent the PDT format upgrade:\n" + ex.getMessage());
				msgBox.open();
				return;
			}
			
			_dataStore.getCurrentPdtFile().setSkuId(dataVersion.getSelection());
			
			PdtPropertiesTable pdtPropertiesTable = 
				_dataStore.getCurrentPdtFile().getPdtPropertiesTable();
			
			// A missing properties table is created and added to the file so the description
			// always has somewhere to be stored.
			if (pdtPropertiesTable == null) {
				pdtPropertiesTable = new PdtPropertiesTable();
				_dataStore.getCurrentPdtFile().addBdtObject(pdtPropertiesTable);
			}
			
			pdtPropertiesTable.setPdtDescription(pdtDescription.getText());

			if(tbtmAdvanced != null && !tbtmAdvanced.isDisposed()){
				
				// A fresh preferences object is written each time, taking only the continue flag
				// from the dialog; write failures are printed and do not stop the save.
				PDTExternalInfo.ExternalPreferences preferences = new PDTExternalInfo.ExternalPreferences();
				
				if( btnEnableThecontinue != null && !btnEnableThecontinue.isDisposed()){
					preferences.allowContinueOnCritical = btnEnableThecontinue.getSelection();
				}
				
				PDTExternalInfo externalInfo = DataStore.getInstance().getPDTExternalInfo();
				
				if( externalInfo != null){
					try {
						externalInfo.writeExternalPreferencesXml(preferences);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			}
			
			// Clearing the flag before close keeps the close handler from asking about unsaved
			// changes; the parent is then marked modified and refreshed.
			_modified = false;
			_parent.setModified();
			_parent.refresh();
			shlPdtFileProperties.close();
		}
	}

	public void setFormatUpgradeAvailability(){

		// The upgrade button is offered only while the format version is below 4, so after
		// upgrading to 4 it hides itself.
		if (formatVersion.getSelection() < DataStore.PDT_CURRENT_FORMAT_VERSION){
			btnUpgradeFormat.setVisible(true);
		} else {
			btnUpgradeFormat.setVisible(false);
		}
	}
	
	/**
	 * Create contents of the window.
	 * @wbp.parser.entryPoint
	 */
	protected void createContents() {
		shlPdtFileProperties = new Shell(SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE
				| SWT.MIN);
		shlPdtFileProperties.setImage(SWTResourceManager.getImage(Properties.class, "/resources/Intel.ico"));
		shlPdtFileProperties.addShellListener(new ShellAdapter() {
			@Override
			public void shellClosed(ShellEvent e) {
				if (_modified) {
					MessageBox msgBox = new  MessageBox(shlPdtFileProperties, SWT.CANCEL | SWT.OK | SWT.ICON_WARNING);
					msgBox.setText("Closing without saving");
					msgBox.setMessage("Some changes will be lost. Are you sure that you want to close the window without saving?");
					int pressedButton = msgBox.open();
					if ( pressedButton != SWT.OK) {
						e.doit = false;
					}
				}
			}
		});
		shlPdtFileProperties.setSize(411, 362);
		shlPdtFileProperties.setText("Properties");
		
		// Setting the dialog position to the center of the primary monitor
		final Rectangle monitor_bound = display.getPrimaryMonitor().getBounds();
		final Rectangle shell_bound = shlPdtFileProperties.getBounds();
		final int x = monitor_bound.x + (monitor_bound.width - shell_bound.width) / 2;
		final int y = monitor_bound.y + (monitor_bound.height - shell_bound.height) / 2;
		shlPdtFileProperties.setLocation(x,y);
		
		shlPdtFileProperties.setLayout(null);
		
		Button btnOk = new Button(shlPdtFileProperties, SWT.NONE);
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// saveData closes the shell only when it completes; if it aborts, the dialog stays
				// open.
				saveData();
			}
		});
		btnOk.setText("OK");
		btnOk.setBounds(238, 298, 75, 25);
		
		Button btnCancel = new Button(shlPdtFileProperties, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shlPdtFileProperties.close();
			}
		});
		btnCancel.setBounds(319, 298, 75, 25);
		btnCancel.setText("Cancel");
		
		TabFolder tabFolder = new TabFolder(shlPdtFileProperties, SWT.NONE);
		
		TabItem tbtmPdtFile = new TabItem(tabFolder, SWT.NONE);
		tbtmPdtFile.setText("PDT File");
		
		Group grpBasic = new Group(tabFolder, SWT.NONE);
		tbtmPdtFile.setControl(grpBasic);
		// Sized after the first tab has its control: GTK gives that control the folder's client
		// area only when the folder is resized (other tabs get theirs when they are picked).
		tabFolder.setBounds(10, 10, 385, 282);
		grpBasic.setText("Basic Properties");
		grpBasic.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
		
		Label lblFormatVersion = new Label(grpBasic, SWT.NONE);
		lblFormatVersion.setBounds(10, 30, 169, 15);
		lblFormatVersion.setText("PDT File Format Version:");
		
		Label lblDataVersion = new Label(grpBasic, SWT.NONE);
		lblDataVersion.setText("Vendor-defined Data Version:");
		lblDataVersion.setBounds(10, 58, 169, 15);
		
		formatVersion = new CustomSpinner(grpBasic, SWT.BORDER,shlPdtFileProperties);
		formatVersion.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				setModified();
			}
		});
		formatVersion.setMaximum(255);
		// The format version can't be typed here; it changes only through the upgrade button.
		formatVersion.setEnabled(false);
		formatVersion.setBounds(184, 27, 119, 22);
		
		dataVersion = new CustomSpinner(grpBasic, SWT.BORDER, shlPdtFileProperties);
		dataVersion.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				setModified();
			}
		});
		dataVersion.setMaximum(255);
		dataVersion.setBounds(184, 55, 119, 22);
		
		btnUpgradeFormat = new Button(grpBasic, SWT.NONE);
		btnUpgradeFormat.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Jumps straight to format 4 and re-runs the visibility check, which hides this
				// button.
				formatVersion.setSelection(DataStore.PDT_CURRENT_FORMAT_VERSION);
				setModified();
				setFormatUpgradeAvailability();
			}
		});
		btnUpgradeFormat.setBounds(10, 219, 274, 25);
		btnUpgradeFormat.setText("Upgrade PDT Format To The Lastest Version (4)");
		btnUpgradeFormat.setVisible(false);
		
		Label lblDescription = new Label(grpBasic, SWT.NONE);
		lblDescription.setText("Description:");
		lblDescription.setBounds(10, 86, 75, 15);
		
		pdtDescription = new Text(grpBasic, SWT.BORDER);
		pdtDescription.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				setModified();
			}
		});
		pdtDescription.setBounds(91, 83, 212, 21);
		pdtDescription.setTextLimit(50);
		
		if(DataStore.getInstance().isFdkRun()){
			tbtmAdvanced = new TabItem(tabFolder, SWT.NONE);
			tbtmAdvanced.setText("Advanced");
			
			Composite cmpAdvanced = new Composite(tabFolder, SWT.NONE);
			tbtmAdvanced.setControl(cmpAdvanced);
			
			btnEnableThecontinue = new Button(cmpAdvanced, SWT.CHECK);
			btnEnableThecontinue.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					setModified();  
				}
			});
			btnEnableThecontinue.setBounds(10, 10, 357, 16);
			btnEnableThecontinue.setText("Allow me to continue even if there are critical issues.");
			
			Label lblNote = new Label(cmpAdvanced, SWT.NONE);
			lblNote.setBounds(10, 32, 357, 46);
			lblNote.setText("Clicking \"Continue\" when your project has critical issues will cause\r\nfirmware instability and unexpected behavior.");
		}
	}
}
