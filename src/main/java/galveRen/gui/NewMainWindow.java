/*
 * Runs the main SWT window of the PDT editor over the DataStore singleton. The window shows the
 * current PdtFile as a device/sensor tree and an issues tree. Loading, saving, importing, deleting
 * and moving first change the DataStore and then call refresh, which revalidates the PDT, redraws
 * the tree and recomputes which menu items are enabled. A tree selection runs treeSelectedActions,
 * which picks the current device, rebuilds the right-click menu, updates enablement and lists the
 * selection's issues. SensorModifier windows are tracked in _openedwindows, so that loading,
 * closing and deleting can stop while a sensor is open for editing.
 */
package galveRen.gui;

import telviNo.TelviNo;
import telviNo.TelviNoGui;

import java.awt.MouseInfo;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.jface.databinding.swt.SWTObservables;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.wb.swt.SWTResourceManager;

import packaging.NvarPackage;

import galveRen.About;
import galveRen.DataStore;
import galveRen.Device;
import galveRen.IMainWindow;
import galveRen.IValidatable;
import galveRen.InformationStore;
import galveRen.PdtFile;
import galveRen.Sensor;
import galveRen.UserPreferences;
import galveRen.exceptions.FeatureNotSupportedYetException;
import galveRen.gui.calibration.ViewCalibrations;
import galveRen.gui.treeViewer.IssuesContentProvider;
import galveRen.gui.treeViewer.IssuesLabelProvider;
import galveRen.gui.treeViewer.PdtContentProvider;
import galveRen.gui.treeViewer.PdtLabelProvider;
import galveRen.validation.Validator;
import galveRen.validation.Validator.Issue;

/**
 * 
 * This class represents the editor main window. It contains the data storage (_dataStore).
 * If used with arguments, it may get an input path of the PDT file to load.
 */
public class NewMainWindow implements IMainWindow, SensorModifierOpener{
	
	private static final String WINDOW_TITLE_TEXT = "Intel® Integrated Sensor Solution - Platform Description Table (PDT) Editor";

	// PROPERTIES
	private static final String FDK_DIR = InformationStore.getFDKPath();
	
	/** Indicates whether the import sensor/s feature is possible (FDK is installed) */
	public static final boolean IMPORT_POSSIBLE = FDK_DIR != null && (new File(FDK_DIR)).exists();
	
	/** indicates that the current displayed data is modified and not saved*/ 
	private boolean _modified = false;
	
	/** The data which is kept during work with the editor. this class uses the singleton pattern*/
	private DataStore _dataStore;
	
	/** Reference to this window, for use inside anonymous classes*/
	private NewMainWindow thisWindow = this;
	
	                // Form Toolkit data
	private final FormToolkit formToolkit = new FormToolkit(Display.getDefault());
	private MenuItem mntmSaveAs;
	private MenuItem mntmDeleteSelected;

	/**
	 * Set only by the argument-driven constructor, and only after the file was found to exist.
	 * open loads it before the shell is shown.
	 */
	private String _argsGivenInputPath = null;
	/**
	 * When true, the saving path given on the command line is restored after Load and New, and
	 * Save As is disabled, so every save goes to that one destination.
	 */
	private boolean _isArgsGivenOutputPath = false;
	private boolean _keepOnlyImportedSensors = false;
	/**
	 * When set, open saves at once and returns without showing the window if the PDT has no active
	 * issues. Otherwise it shows an explanatory message and renames the Save and Close button to
	 * Continue.
	 */
	private boolean _silentValidation = false;
	
	/**
	 * Every SensorModifier opened from this window is added here, and onSensorModifierClose
	 * removes it again. refreshEnablement reads the list to block deleting or moving sensors that
	 * are being edited. Loading, New and closing the shell iterate over a copy of it to close
	 * those windows first.
	 */
	private ArrayList<SensorModifier> _openedwindows = new ArrayList<SensorModifier>();

	private DataBindingContext m_bindingContext;
	
	protected Shell shlIntelrIsh;
	private Combo devicesCombo;
	private Text statusBar;
	private MenuItem mntmCalibration;
	private MenuItem mntmManageIcBoard;
	private Display display;
	private boolean _autoExportXml;
	/**
	 * Stays null unless setImportProperties accepted a path. open imports from it after loading
	 * and before the first refresh.
	 */
	private String _importExternalFilesPath = null;
	private String _sensorFilteringXmlPath;
	private MenuItem mntmAddPhysicalSensor;
	private MenuItem mntmAddVirtualSensor;
	private MenuItem mntmImportSensor;
	private MenuItem mntmHostInterfaceheci;
	private MenuItem mntmManageFormFactor;
	private MenuItem mntmRestoreIgnored;
	private Menu mntmBdt;
	private MenuItem mntmTreeRightMoveDevice;
	private MenuItem mntmTreeRightCloneSensor;
	private MenuItem mntmTreeRightDelete;
	private MenuItem mntmTreeRightModify;
	private MenuItem mntmTreeRightAddPhysical;
	private MenuItem mntmTreeRightAddVirtual;
	private MenuItem mntmTreeRightAddDevice;
	private MenuItem mntmTreeRightImportSensor;
	private MenuItem mntmFixIssue;
	private MenuItem mntmShowDescription;
	private MenuItem mntmIgnoreIssue;
	private TreeViewer treeViewer;
	private Tree tree;
	private TreeViewer issuesTreeViewer;
	private Tree issuesTree;
	/**
	 * Holds the balloon currently shown over the issues tree. It is hidden and dropped before a
	 * new balloon is shown, and whenever the issues tree is rebuilt.
	 */
	ToolTip issueTooltip = null;
	private Text mainMessage;
	private Button saveAndCloseButton;
	private Composite continueNoteComposite;
	private SashForm sashForm;
	
	/**
	 * Interactive constructor. It registers an empty PdtFile with a null path in the DataStore, so
	 * the first Save goes through Save As.
	 */
	public NewMainWindow(boolean autoExportXml){
		this._autoExportXml = autoExportXml;
		PdtFile file = new PdtFile("");
		file.setPath(null);
		DataStore.getInstance().addPdtFile(file);
	}
	
	/**
	 * Argument-driven constructor. It throws if inputPath is given but does not exist, and records
	 * the path for open to load. It registers a PdtFile whose path is outputPath, which may be
	 * null, so the user can still save there even when loading later fails.
	 */
	public NewMainWindow(String inputPath, String outputPath, boolean silentValidation, boolean autoExportXml) throws Exception{
		
		this._silentValidation = silentValidation;
		this._autoExportXml = autoExportXml;
		
		if (inputPath != null){
			File file = new File(inputPath);
			if (file == null || !file.exists())
				throw new Exception("Invalid input path");
			
			this._argsGivenInputPath = inputPath;
		}
		
		if (outputPath != null)
			this._isArgsGivenOutputPath = true;
		
		// In arguments-based execution - always create a PDT so the user can save it even if the files are not loaded
		DataStore.getInstance().addPdtFile(new PdtFile(outputPath));
	}
	
	public static void main(String[] args) {
		
		// JFace data binding needs a default Realm tied to the SWT display. Running the whole
		// window inside this Runnable provides that Realm for the event loop in open, which only
		// returns when the shell is disposed.
		Realm.runWithDefault(SWTObservables.getRealm(Display.getDefault()), new Runnable() {
			
			@Override
			public void run() {
				try {
					NewMainWindow window = new NewMainWindow(false);
					window.open();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void open() {
		// _dataStore and display must be set before createContents. createContents uses display to
		// centre the shell, and the shell listeners call refresh, which reads _dataStore.
		_dataStore = DataStore.getInstance();
		display = Display.getDefault();
		createContents();
		
		
		// Open files if given as arguments
		if (_argsGivenInputPath != null)
			loadFrom(_argsGivenInputPath, false);
		
		// The snapshot is taken after loading but before importing and filtering. The equals test
		// below therefore marks the window modified only when importing or filtering actually
		// changed the PDT.
		PdtFile file = _dataStore.getCurrentPdtFile().clone();
		

		// Import and filter sensors if requested
		if (_importExternalFilesPath != null){
			// The second argument is the keep-only-imported flag from setImportProperties. A
			// failure shows an error box and leaves the PDT as loaded.
			importSensors(_importExternalFilesPath, _keepOnlyImportedSensors);
		}
		if (_dataStore.getCurrentPdtFile() != null){
			if (_sensorFilteringXmlPath != null){
				try {
					// If filtering fails, only a message is printed and the unfiltered sensors are
					// kept.
					_dataStore.getCurrentPdtFile().filterSensors(_sensorFilteringXmlPath);
				}
				catch (Exception e) {
					System.err.println("Cannot filter the sensors: " + e.getMessage());
				}
			}
			
			// Set as modified if the PDT has changed...
			if (!_dataStore.getCurrentPdtFile().equals(file))
				setModified();
		}

		refresh();
		
		if (_silentValidation){
			// With no PDT, or no active issues, the data is saved straight away (through Save As
			// when there is no path). open then returns before the shell is opened or the event
			// loop runs. A CancellationException from a cancelled Save As propagates out of open.
			if (_dataStore.getCurrentPdtFile() == null || !_dataStore.getCurrentPdtFile().hasActiveIssues()){
				quickSave();	
				return;
			}
			// Otherwise the hidden message is shown above the tree. The tree is shrunk by the
			// message's height and moved down by the same amount, and the message's exclude flag
			// is cleared so the grid layout gives it room.
			mainMessage.setText("The following issues may require your attention. Click 'Continue' when you are ready to proceed.\nTo resolve an issue, select an item with an error, warning, or information icon, and read the details in the Issues pane below.");
			tree.setSize(tree.getSize().x, tree.getSize().y - mainMessage.getSize().y);
			tree.setLocation(tree.getLocation().x, tree.getLocation().y + mainMessage.getSize().y);
			((GridData) mainMessage.getLayoutData()).exclude = false;
			saveAndCloseButton.setText("Continue");
		}
		
		// Fully expand tree
		treeViewer.expandAll();
		
		// With a fixed output path, Save As is disabled so the destination cannot be changed from
		// the menu.
		if (_isArgsGivenOutputPath)
			mntmSaveAs.setEnabled(false);
		updateStatus("");
		
		shlIntelrIsh.open();
		shlIntelrIsh.layout();
		shlIntelrIsh.forceActive();
		
		// Dispatches events until the shell is disposed and sleeps whenever the queue is empty, so
		// open blocks until the window closes.
		while (!shlIntelrIsh.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/**
	 * Sets the "import sensors" properties that were given as command line parameters.
	 * @param importPath
	 * @param importedSensorsOnly
	 */
	public void setImportProperties(String importPath, boolean importedSensorsOnly) {
		// Without an FDK installation, a non-null import path is refused with a console message
		// and neither field changes, so open imports nothing. A null path is always accepted and
		// switches importing off.
		if (!IMPORT_POSSIBLE && importPath != null){
			System.err.println("Error: Install the Intel(R) ISS FDK in order to enable sensor importing.");
			return;
		}
		this._importExternalFilesPath = importPath;
		this._keepOnlyImportedSensors = importedSensorsOnly;
	}

	/**
	 * Sets the properties for the sensor filtering feature.
	 * @param xmlPath
	 */
	public void setSensorFilteringProperties(String xmlPath) {
		_sensorFilteringXmlPath = xmlPath;
	}

	/** Filles in the given data in the appropriate controls */
	@Override
	public void refresh(){
		
		fillData();
		
		String title = WINDOW_TITLE_TEXT;
		// Example: a displayed path "C:\p\pdt.bin" gives the base title followed by " -
		// C:\p\pdt.bin". A missing PDT or an empty displayed path leaves the base title.
		if (_dataStore.getCurrentPdtFile() != null && _dataStore.getCurrentPdtFile().getDisplayedPath().length() > 0)
			title += " - " + _dataStore.getCurrentPdtFile().getDisplayedPath();
		shlIntelrIsh.setText(title);
		
		// The board configuration submenu and its items are enabled only for PDT format version 4
		// or later. loadFrom can upgrade older files to 4 when the user agrees.
		boolean isFormatAtLeast4 = _dataStore.getPdtFormatVersion() >= 4;
		
		mntmBdt.setEnabled(isFormatAtLeast4);
		mntmManageIcBoard.setEnabled(isFormatAtLeast4);
		mntmHostInterfaceheci.setEnabled(isFormatAtLeast4);
		mntmManageFormFactor.setEnabled(isFormatAtLeast4);

		// Runs last so the enablement rules see the tree that fillData has just rebuilt.
		refreshEnablement();
	}
	
	/** Sets the data as modified */
	@Override
	public void setModified(){
		_modified = true;
		updateStatus("Unsaved Changes.");
	}
	
	/**
	 * Joins the given message, the limit notices for 6 devices and 64 sensors, and the saving
	 * destination with " | ". Example: message "Saved.", 6 devices, 10 sensors and path "a.bin"
	 * give "Saved. | The maximum 6 devices has been reached | Saving Destination: a.bin". An empty
	 * message with no notices gives an empty bar.
	 */
	public void updateStatus(String statusMessage){
		
		String statusBarMessage = statusMessage;
		
		String informationBarMessage = "";
		if (_dataStore.getCurrentPdtFile() != null)
		{
			if (_dataStore.getCurrentPdtFile().getDevices().size() >= 6)
			{
				informationBarMessage += (informationBarMessage.length() > 0 ? " | " : "") + "The maximum " + 6 + " devices has been reached";
			}
			
			if (_dataStore.getCurrentPdtFile().getAllSensors().size() >= 64)
			{
				informationBarMessage += (informationBarMessage.length() > 0 ? " | " : "") + "The maximum " + 64 + " sensors has been reached.";
			}
			
			if (_dataStore.getCurrentPdtFile().getPath() != null && !_dataStore.getCurrentPdtFile().getPath().isEmpty()){
				{
					String savingDestinationText = (informationBarMessage.length() > 0 ? " | " : "") + "Saving Destination: " + _dataStore.getCurrentPdtFile().getPath();
					informationBarMessage+= savingDestinationText;
				}
				
			}
		}
		
		if (!informationBarMessage.isEmpty()){
			// The separator is added only when a non-empty message precedes the notices, so an
			// empty message gives no leading " | ".
			statusBarMessage += (statusMessage != null && statusMessage.length() > 0 ? " | " : "") + informationBarMessage;
		}
		
		this.statusBar.setText(statusBarMessage);
	}
	
	/** Loads the PDT and sensors data, parses it and displays it in the screen. */
	public void loadFrom(String filePath, boolean refreshAfterSuccessfulLoad)
	{
		// The saving path is read before clearDataAndCreatePdt replaces the current PdtFile, so it
		// can be put back below for templates and for a fixed output path.
		String originalSavingPath = _dataStore.getCurrentPdtFile().getPath();
		
		try {
			clearDataAndCreatePdt(false);
			System.out.println("Loading files: " + filePath);
			
			// An NVAR package replaces all data with the PdtFile read from the package. When
			// automatic export is on, the XML destination is set before reading. A package that
			// yields no current PdtFile is treated as a bad file and reaches the general failure
			// handler.
			if (NvarPackage.isNVARPackage(filePath)){
				DataStore.getInstance().clearData();
				
				// If the user set that the XML should be exported
				if (_autoExportXml)
					DataStore.getInstance().setNVARPackageXml(filePath);
				
				DataStore.getInstance().loadNVARPackage(filePath);
				
				if (DataStore.getInstance().getCurrentPdtFile() == null)
					throw new Exception("Bad PDT file");
			}
			
			else{
				// Set the saving path to be like the loading path so that Saving will be in place
				_dataStore.getCurrentPdtFile().setPath(filePath);
				// Automatic export sets the XML destination next to the binary by appending
				// ".xml", e.g. "pdt.bin" gives "pdt.bin.xml".
				if (_autoExportXml)
					_dataStore.setXmlDestPath(new File(filePath + ".xml"));
				
				// Load the PDT file
				_dataStore.loadFromPdtBin(_dataStore.getCurrentPdtFile());
				
				// Create a debug config object to check if its file exists
				TelviNo telviNoFile = new TelviNo();
				// The debug configuration is looked for in the PDT's directory under TelviNo's
				// own file name. It is loaded only if that file exists, so a missing file is not
				// an error.
				telviNoFile.setBinPath(_dataStore.getCurrentPdtFile().getDirectoryPath() + File.separator +
						telviNoFile.getFileName());
				
				// If the user chose to export XML 
				if (_autoExportXml)
					telviNoFile.setXmlPath(telviNoFile.getBinPath() + ".xml");
				
				// Load the file if it exists
				if (telviNoFile.fileExists())
					_dataStore.loadDebugConfig(telviNoFile);
			}
		}
		catch (FeatureNotSupportedYetException e) {
			// Every failure path replaces the data with a fresh PDT that holds one default device
			// and refreshes it, so partly loaded data is never shown. Only the message text
			// depends on the exception type.
			clearDataAndCreatePdt(true);
			System.err.println("Your version of the PDT Editor is older than the one that was used to create this PDT binary file. You will need to open it using a newer version. Object: " + e.getThrowingObject());
			MessageBox messageBox = new MessageBox(shlIntelrIsh, SWT.ICON_ERROR | SWT.OK);
			messageBox.setText("Loading failure");
			messageBox.setMessage("Your version of the PDT Editor is older than the one that was used to create this PDT binary file. You will need to open it using a newer version.");
			messageBox.open();
		}
		catch (UnsupportedOperationException e) {
			clearDataAndCreatePdt(true);
			System.err.println(e.getMessage());
			MessageBox messageBox = new MessageBox(shlIntelrIsh, SWT.ICON_ERROR | SWT.OK);
			messageBox.setText("Loading failure");
			messageBox.setMessage(e.getMessage());
			messageBox.open();
		}
		catch (Exception e) {
			e.printStackTrace();
			clearDataAndCreatePdt(true);
			System.err.println("Cannot load and parse the specified file. Loading failed.");
			MessageBox messageBox = new MessageBox(shlIntelrIsh, SWT.ICON_ERROR | SWT.OK);
			messageBox.setText("PDT loading failure");
			messageBox.setMessage("Cannot load and parse the specified file. Loading failed.");
			messageBox.open();
		}
		
		// The flag is cleared whether or not loading succeeded, because the shown data is either
		// the loaded file or a fresh PDT.
		_modified = false;
		
		// For a ".pdttemplate" file (any letter case, since the name is lower-cased first) or a
		// command-line output path, the saving path captured before loading is put back. Saving
		// then never writes over the template and never leaves the fixed destination. After a
		// failed load this applies to the fresh PDT as well.
		if (filePath.toLowerCase().endsWith(".pdttemplate") || _isArgsGivenOutputPath)
			_dataStore.getCurrentPdtFile().setPath(originalSavingPath);
		
		// Formats older than this editor supports cannot be shown. Yes upgrades the in-memory data
		// to version 4. No resets to an empty PDT and returns before the "Loaded." status.
		if (!DataStore.getInstance().isPdtFormatVersionSupportEditing()){
			
			MessageBox messageBox = new MessageBox(shlIntelrIsh, SWT.ICON_WARNING | SWT.YES | SWT.NO);
			messageBox.setText("Old PDT Format");
			messageBox.setMessage("The PDT file that you are attempting to load is of an old format " +
					" (version " + DataStore.getInstance().getPdtFormatVersion() +
					") and cannot be displayed using this editor. Would you " +
					"like to upgrade the file to the newest format (" + DataStore.PDT_CURRENT_FORMAT_VERSION +
					") so it can be loaded?");
			if (messageBox.open() != SWT.YES)
			{
				clearDataAndCreatePdt(true);
				treeViewer.expandAll();
				return;
			}
			else{
				DataStore.getInstance().setPdtFormatVersion(DataStore.PDT_CURRENT_FORMAT_VERSION);
			}
		}
		
		// The caller chooses whether to refresh. open passes false because it refreshes later,
		// after importing and filtering.
		if (refreshAfterSuccessfulLoad)
			refresh();

		// Fully expand tree
		treeViewer.expandAll();
		
		updateStatus("Loaded.");
	}
	
	/**
	 * Throws CancellationException if the user declines to lose unsaved changes. Each open
	 * SensorModifier is then asked to close, iterating over a copy of _openedwindows. If one stays
	 * open, CancellationException is thrown as well.
	 */
	private void preLoadingActions() {
		
		// Make sure the user knows that data is modified
		if (_modified){
			MessageBox messageBox = new MessageBox(shlIntelrIsh, SWT.ICON_WARNING | SWT.OK | SWT.CANCEL);
			messageBox.setText("Modified PDT file");
			messageBox.setMessage("Some changes will be lost. Are you sure that you want to continue?");
			if (messageBox.open() == SWT.CANCEL)
				throw new CancellationException();
		}
		
		// Make sure that there are no opened "Sensor Modifier" windows
		ArrayList<SensorModifier> windowsToClose = new ArrayList<SensorModifier>(_openedwindows);
		for (SensorModifier sm : windowsToClose) {
			sm.shlSensorModifier.close();
			if (!sm.shlSensorModifier.isDisposed())
				throw new CancellationException();
		}
	}

	/** Loads an existing PDT file and fills in the GUI with the read data*/
	public void loadPDT(){
		
		try {
			// A CancellationException here means the user chose to keep the unsaved data, or a
			// Sensor Modifier stayed open, so loading is abandoned without a message.
			preLoadingActions();
		}
		catch (CancellationException e) {
			return;	
		}
		
		FileDialog fileBrowser = new FileDialog(shlIntelrIsh, SWT.OPEN);
		String postFileName = null;
	
		fileBrowser.setText("Load files");
		
		File workingDirectory = UserPreferences.getInstance().getWorkingDirectory();
		// The dialog starts in the current PDT's directory when it has a path, else in the
		// remembered working directory, else in ".".
		fileBrowser.setFilterPath(
				_dataStore.getCurrentPdtFile() != null && _dataStore.getCurrentPdtFile().getPath() != null ? _dataStore.getCurrentPdtFile().getDirectoryPath() :
					workingDirectory != null ? workingDirectory.getAbsolutePath() : "."); 
		// One filter entry holds all three patterns, so a single filter choice shows templates,
		// binaries and every other file together.
		fileBrowser.setFilterExtensions(new String[]{"*.pdtTemplate;*.bin;*.*"});
		postFileName = fileBrowser.open();
		if (postFileName == null || postFileName.isEmpty()){
			return; // User cancelled the load operation
		}
		// Passes true because the window is already showing and must be redrawn with the new data.
		loadFrom(postFileName, true);
		
		// Store the last loading directory
		UserPreferences.getInstance().setWorkingDirectory(postFileName);
	}

	/** Saves debug configuration files to the specified files*/
	private void writeDebugConfigData(TelviNo telviNo) throws Exception {
		// A present configuration is written next to the PDT under TelviNo's file name, with an
		// XML copy when automatic export is on. With no configuration, an existing "trace_config"
		// file in that directory is offered for deletion, and it is kept only if the user answers
		// No.
		if (telviNo != null)
		{
			System.out.println("Saving debug configurations...");
			telviNo.setBinPath(_dataStore.getCurrentPdtFile().getDirectoryPath() + File.separator + telviNo.getFileName());
			if (_autoExportXml)
				telviNo.setXmlPath(telviNo.getBinPath() + ".xml");
			telviNo.writeTelviNo();
		}
		else
		{
			// No debug configuration is set:
			// Check if the user wants to delete an existing file anyway
			TelviNo existingTelviNo = new TelviNo();
			String dbgPath = _dataStore.getCurrentPdtFile().getDirectoryPath() + File.separator + "trace_config";
			existingTelviNo.setBinPath(dbgPath);
			if (existingTelviNo.fileExists())
			{
				MessageBox messageBox = new MessageBox(shlIntelrIsh, SWT.ICON_INFORMATION | SWT.YES | SWT.NO);
				messageBox.setText("Existing Debug Configuration File");
				messageBox.setMessage("Your current settings do not include a debug configuration, but the selected folder contains such a file. Would you like to delete it?");
				if (messageBox.open() == SWT.YES)
				{
					new File(dbgPath).delete();
				}
			}
		}
	}

	/** Saves the current data to the current PDT file path*/
	private void saveFiles() {
		// Returns without a message when there is no path; quickSave routes that case to Save As
		// instead.
		if (_dataStore.getCurrentPdtFile().getPath() == null || _dataStore.getCurrentPdtFile().getPath().isEmpty())
			return;
				
		try {
			// Ignored issues are stored first. A failure there is only printed and does not stop
			// the PDT from being saved.
			_dataStore.getCurrentPdtFile().saveAllIgnoredIssues();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		try {
			
			// Whether the destination is an NVAR package is decided from the file currently at the
			// saving path.
			boolean isDestinationNVARPackage = NvarPackage.isNVARPackage(_dataStore.getCurrentPdtFile().getPath());
						
			// If the user chose to export XML
			if (_autoExportXml)
				_dataStore.setXmlDestPath(new File(_dataStore.getCurrentPdtFile().getPath() + ".xml"));
			
			TelviNo telviNo = DataStore.getInstance().getTelviNoData();
			
			NvarPackage nvarPackage = new NvarPackage();
			nvarPackage.setPdtGivenName(_dataStore.getCurrentPdtFile().getPDTName());
			
			// For an NVAR destination, only the package is written, at the chosen path itself.
			// Otherwise the PDT binary is written to the path, the debug configuration is written
			// or removed, and the package is written in the same directory under NvarPackage's
			// file name. Both branches pack the debug configuration content, when present,
			// together with the PDT's binary content.
			if (isDestinationNVARPackage){
				// If the destination file is an NVAR file, save normally
				nvarPackage.setBinPath(_dataStore.getCurrentPdtFile().getPath());
			}
			else{
				// Save the PDT as a binary
				_dataStore.saveToPdtBin(_dataStore.getCurrentPdtFile());
				
				// Write or remove debug config data
				writeDebugConfigData(telviNo);
				
				nvarPackage.setBinPath(_dataStore.getCurrentPdtFile().getDirectoryPath() + File.separator + nvarPackage.getFileName());
			}
			
			if (telviNo != null){
				nvarPackage.setDebugConfContent(telviNo.getBinaryContent());
			}
			
			nvarPackage.setPdtContent(_dataStore.getCurrentPdtFile().getPdtBinaryContent());
			
			nvarPackage.writeNvarPackage();
			
			// The flag is cleared and "Saved." shown only after the package write succeeds. Any
			// exception leaves the window marked as modified.
			_modified = false;
		
			updateStatus("Saved.");
			
		} catch (UnsupportedOperationException e) {
			System.err.println("Saving failed: " + e.getMessage());
			MessageBox messageBox = new MessageBox(shlIntelrIsh, SWT.ICON_ERROR | SWT.OK);
			messageBox.setText("Saving failure");
			messageBox.setMessage(e.getMessage());
			messageBox.open();
		} catch (Exception e) {
			System.err.println("Saving failed: " + e.getMessage());
			MessageBox messageBox = new MessageBox(shlIntelrIsh, SWT.ICON_ERROR | SWT.OK);
			messageBox.setText("Saving failure");
			messageBox.setMessage("Saving failed");
			messageBox.open();
			return;
		}
	}
	
	/** Shows up a dialog for choosing a path and saves the opened file(s) to it*/
	private void saveFilesAs(){
		
		// Throws CancellationException when the user closes the file dialog or cancels the
		// reserved-name message, and the menu and button handlers catch it. The loop shows the
		// dialog again whenever postFileName is reset to null by a rejected name.
		FileDialog fileBrowser = new FileDialog(shlIntelrIsh, SWT.SAVE);
		fileBrowser.setText("Save As");
		File workingDirectory = UserPreferences.getInstance().getWorkingDirectory();
		fileBrowser.setFilterPath(
				_dataStore.getCurrentPdtFile() != null && _dataStore.getCurrentPdtFile().getPath() != null ? _dataStore.getCurrentPdtFile().getDirectoryPath() :
					workingDirectory != null ? workingDirectory.getAbsolutePath() : "."); 
		fileBrowser.setFilterExtensions(new String[]{"*.bin;*.*"});
		
		
		String postFileName = null;
		// Loop until a correct filename is chosen
		while (postFileName == null)
		{
			postFileName = fileBrowser.open();
			if (postFileName == null || postFileName.isEmpty()){
				throw new CancellationException("Saving was canceled by user."); // User cancelled the save operation
			}
			
			File destinationFile = new File(postFileName);
					
			// Check reserved filenames
			if (destinationFile.getName().equals("trace_config")){
				
				MessageBox messageBox = new MessageBox(shlIntelrIsh, SWT.ICON_ERROR | SWT.OK | SWT.CANCEL);
				messageBox.setText("Invalid Filename");
				messageBox.setMessage("The filename you entered is reserved. Please choose another.");
				postFileName = null;
				if (messageBox.open() != SWT.OK)
					throw new CancellationException("Saving was canceled by user.");
			}	
				
			try{
				
				// Warn the user before overwriting an NVAR package
				if (destinationFile.isFile() && NvarPackage.isNVARPackage(postFileName)){
					String name = destinationFile.getName();
					MessageBox messageBox = new MessageBox(shlIntelrIsh, SWT.ICON_WARNING | SWT.OK | SWT.CANCEL);
					messageBox.setText("Warning");
					messageBox.setMessage("You are currently saving a PDT binary file, but the file you " +
							"selected is an NVAR package. If you continue, the NVAR package will be " +
							"overwritten; you will be able to find your new NVAR package " +
							"in the same folder, under the name '" + 
							NvarPackage.getFileName(name.contains(".bin") ? name.substring(0, name.lastIndexOf(".bin")) : name));
					if (messageBox.open() != SWT.OK)
						postFileName = null;
					else
						destinationFile.delete();
				}
			}
			catch (Exception e){ }
		}
		// The path is set before saveFiles because saveFiles always saves to the current PdtFile's
		// path. refresh then shows the new path in the title.
		_dataStore.getCurrentPdtFile().setPath(postFileName);
		saveFiles();
		
		// Refersh the window so the title will be displayed correctly
		refresh();
		
		// Store the last loading directory
		UserPreferences.getInstance().setWorkingDirectory(postFileName);
	}
	
	/** Saves; if possible, saves in place, otherwise opens 'Save As' */
	private void quickSave() {

		// Saves in place when a non-empty path exists. Otherwise Save As runs and its
		// CancellationException is passed on, so each caller decides what cancelling means (Save
		// and Close uses it to keep the window open).
		if (_dataStore.getCurrentPdtFile().getPath() != null && !_dataStore.getCurrentPdtFile().getPath().isEmpty())
			saveFiles();
		
		else{
			saveFilesAs();
		}
	}
	
	
	/** Clears data from all trees and creates a new PDT file with a default device.
	 * If refreshAfter is true, then the GUI is also refreshed*/
	public void clearDataAndCreatePdt(boolean refreshAfter){
		
		// Clear current data
		tree.removeAll();
		// Both trees are emptied before the DataStore is cleared, so no tree item keeps showing
		// removed objects. The new PdtFile has an empty name and a null path, so the next Save
		// goes through Save As. A default device is always created, so the PDT never starts empty
		// of devices.
		issuesTree.removeAll();
		_dataStore.clearData();
		
		// Create a new PDT
		PdtFile file = new PdtFile("");
		file.setPath(null);
		_dataStore.addPdtFile(file);
		
		// Create default device
		_dataStore.createNewDefaultDevice();
		
		if (refreshAfter)
			refresh();	
	}
	
	//---SensorModifierOpener Functions------------------------------------------------
	
	@Override
	public void onSensorModifierClose(SensorModifier sensorModifierWindow){
		// Removing the window here is what lets delete and move be enabled again for its sensor.
		_openedwindows.remove(sensorModifierWindow);
	}
	
	/**
	 * 
	 * @return The first opened sensor modifier of a specific sensor. null if it wasn't opened by this window.
	 */
	private SensorModifier getOpenedSensorModifier(Sensor sensor){
		// A linear search that compares sensors with equals and returns the first match. Windows
		// whose getSensor is null are skipped.
		for (int i = 0; i < _openedwindows.size(); i++){
			SensorModifier modifier = _openedwindows.get(i);
			if (modifier.getSensor() != null && modifier.getSensor().equals(sensor)){
				return modifier;
			}
		}
		
		return null;
	}
	
	/** Opens multiple "Sensor Modifier" windows, for editing selected sensors
	 * 
	 * @param sensorsToEdit List of sensors to edit*/
	private void openSensorModifiers(ArrayList<Sensor> sensorsToEdit){
		if (sensorsToEdit == null || sensorsToEdit.size() == 0)
			return;
		
		for (Sensor sensor : sensorsToEdit) {			
			// If such a sensor modifier is already opened - just focus on it
			SensorModifier mod = getOpenedSensorModifier(sensor);
			// An editor already open for this sensor is focused instead of opening a second one.
			if (mod != null){
				mod.shlSensorModifier.setFocus();
				continue;
			}
			
			// If it is not opened, create a new one
			mod = new SensorModifier(this, _dataStore.getDevicesOfSensor(sensor).get(0), sensor, false);
			_openedwindows.add(mod);
			treeSelectedActions();
			mod.open();
		}
	}
	
	/**
	 * Selects an item in the tree.
	 * @param item
	 */
	private void selectItem(Object item){
		// A programmatic selection does not raise the tree's SWT selection event.
		// treeSelectedActions is therefore called directly, so the current device, menus and
		// issues match the new selection. Passing true to setSelection reveals the item.
		tree.deselectAll();
		StructuredSelection selection = new StructuredSelection(item);
		treeViewer.setSelection(selection, true);
		treeSelectedActions();
	}
	
	/** Adds a new device to the PDT */
	private void addNewDevice(){
		// The new device is selected after refresh, so it becomes the current device and its
		// issues are shown.
		Device device = _dataStore.createNewDefaultDevice();
		setModified();
		refresh();
		selectItem(device);
	}
	
	/** Adds a new physical sensor to currentDevice */
	private void addNewPhysicalSensor(){
		// Adding a sensor needs a current device. updateCurrentDevice sets it to null for
		// ambiguous selections, and then these actions do nothing.
		if(_dataStore.getCurrentDevice() == null)
			return;
		
		SensorModifier sensorCreator = new SensorModifier(this, _dataStore.getCurrentDevice(), true, null, false);
		_openedwindows.add(sensorCreator);
		sensorCreator.open();
	}
	
	/** Adds a new virtual sensor to currentDevice */
	private void addNewVirtualSensor(){
		if(_dataStore.getCurrentDevice() == null)
			return;
		
		SensorModifier sensorCreator = new SensorModifier(this, _dataStore.getCurrentDevice(), false, null, false);
		_openedwindows.add(sensorCreator);
		sensorCreator.open();
	}
	
	/**
	 * Changes the value of the current device according to the tree selection:
	 * If exactly 1 device is selected, or 1 sensor from just 1 device is selected.
	 * If otherwise there's no single device relevant, current device is set to null.
	 */
	private void updateCurrentDevice(){
		// Two or more selected devices give null at once. Otherwise the single selected device and
		// the devices of every selected sensor must all be the same object. Example: device D1
		// selected with a sensor of D2 starts at D1, then meets D2 and gives null. One sensor
		// listed under both D1 and D2 also gives null.
		Device currentDevice = null;
		ArrayList<Sensor> selectedSensors = getSelectedSensors();
		ArrayList<Device> selectedDevices = getSelectedDevices();
		
		// First check devices:
		if (selectedDevices != null){
			if (selectedDevices.size() == 1)
				currentDevice = selectedDevices.get(0);
			else if (selectedDevices.size() > 1){
				_dataStore.setCurrentDevice(null);
				return;
			}
		}
		// Then check the devices of the selected sensors:
		if (selectedSensors.size() > 0){
			for (Sensor sensor : selectedSensors) {
				for (Device device : DataStore.getInstance().getDevicesOfSensor(sensor)) {
					if (currentDevice == null)
						currentDevice = device;
					// Different device found - set to null
					else if (device != currentDevice){
						_dataStore.setCurrentDevice(null);
						return;
					}
				}
			}
		}
		_dataStore.setCurrentDevice(currentDevice);
	}
	
	/**
	 * Depth-first search below item using identity (==), not equals. The item passed in is never
	 * tested itself, only its descendants.
	 */
	private TreeItem getTreeItemOfObjectHelper(TreeItem item, Object data){
		for (TreeItem itemChild : item.getItems()) {
			if (itemChild.getData() == data)
				return itemChild;
			
			TreeItem resultItem = getTreeItemOfObjectHelper(itemChild, data);
			if (resultItem != null)
				return resultItem;
		}
		
		return null;
	}
	
	public TreeItem getTreeItemOfObject(Object data){
		// Every top-level row and the rows below it are searched, whatever row is scrolled to the
		// top.
		for (TreeItem top : tree.getItems()) {
			TreeItem resultItem = top.getData() == data ? top : getTreeItemOfObjectHelper(top, data);
			if (resultItem != null)
				return resultItem;
		}
		return null;
	}
	
	/**
	 * @return A list of all selected devices
	 */
	private ArrayList<Device> getSelectedDevices(){
		// Only rows whose data is a Device are counted; sensors under a selected device are not
		// added here.
		ArrayList<Device> devices = new ArrayList<Device>();
		TreeItem[] items = tree.getSelection();
		
		for (TreeItem i : items) {
			if (i.getData() instanceof Device)
				devices.add((Device)i.getData());
		}

		return devices;
	}
	
	/**
	 * @return A list of all selected sensors
	 */
	private ArrayList<Sensor> getSelectedSensors(){
		// A selected PdtFile adds all its sensors, a Device adds its own sensors, and a Sensor
		// adds itself. Duplicates can occur: device D1 holding s1 and s2, selected together with
		// s1, gives [s1, s2, s1].
		ArrayList<Sensor> sensors = new ArrayList<>();
		TreeItem[] items = tree.getSelection();
		
		for (TreeItem i : items) {
			if (i.getData() instanceof PdtFile)
				sensors.addAll(((PdtFile) i.getData()).getAllSensors());
			else if (i.getData() instanceof Device)
				sensors.addAll(((Device) i.getData()).getSensors());
			else if (i.getData() instanceof Sensor)
				sensors.add((Sensor) i.getData());
		}
		
		return sensors;
	}
	
	/**
	 * Actions to do when the tree selection change:
	 * enables/disables the add and import sensor menu items.
	 */
	private void setAddSensorsEnablement(){
		// Adding sensors needs fewer than 64 sensors in the whole PDT and a single current device,
		// and importing also needs IMPORT_POSSIBLE. The null and isDisposed checks are needed
		// because the right-click items stay null until that menu first opens, and are then
		// disposed and recreated each time it is shown.
		boolean enabled = _dataStore.getCurrentPdtFile().getAllSensors().size() < 64 &&
				DataStore.getInstance().getCurrentDevice() != null;
		
		if (mntmAddPhysicalSensor != null && !(mntmAddPhysicalSensor.isDisposed()))
			mntmAddPhysicalSensor.setEnabled(enabled);
		if (mntmTreeRightAddPhysical != null && !(mntmTreeRightAddPhysical.isDisposed()))
			mntmTreeRightAddPhysical.setEnabled(enabled);
		if (mntmAddVirtualSensor != null && !(mntmAddVirtualSensor.isDisposed()))
			mntmAddVirtualSensor.setEnabled(enabled);
		if (mntmTreeRightAddVirtual != null && !(mntmTreeRightAddVirtual.isDisposed()))
			mntmTreeRightAddVirtual.setEnabled(enabled);
		if (mntmImportSensor != null && !(mntmImportSensor.isDisposed()))
			mntmImportSensor.setEnabled(IMPORT_POSSIBLE && enabled);
		if (mntmTreeRightImportSensor != null && !(mntmTreeRightImportSensor.isDisposed()))
			mntmTreeRightImportSensor.setEnabled(IMPORT_POSSIBLE && enabled);
	}
	
	/**
	 * Actions to do when the tree selection change:
	 * enables/disables the Add Device menu item.
	 */
	private void setAddDeviceEnablement(){
		// Allowed below 6 devices, the same limit that updateStatus reports.
		boolean enabled = _dataStore.getCurrentPdtFile().getDevices().size() < 6;
		if (mntmTreeRightAddDevice != null && !(mntmTreeRightAddDevice.isDisposed()))
			mntmTreeRightAddDevice.setEnabled(enabled);
	}
	
	/**
	 * Actions to do when the tree selection change:
	 * enables/disables the Edit Item menu item.
	 */
	private void setEditEnablement(){
		
		// Only a single selected row holding a Sensor or a Device can be edited; the PdtFile row
		// cannot.
		boolean enabled = tree.getSelectionCount() == 1 &&
			tree.getSelection()[0].getData() != null &&
			(tree.getSelection()[0].getData() instanceof Sensor ||
					tree.getSelection()[0].getData() instanceof Device);
				
		if (mntmTreeRightModify != null && !mntmTreeRightModify.isDisposed())
			mntmTreeRightModify.setEnabled(enabled);
	}
	
	/**
	 * Actions to do when the tree selection change:
	 * enables/disables "Move to..." buttons.
	 * @param controlledSelectedSensors true if none of the selected sensors is
	 * currently edited in a Sensor Modifier window.
	 */
	private void setMoveToDeviceEnablement(boolean controlledSelectedSensors){
		
		// Moving needs no selected sensor open for editing, at least one selected sensor, and more
		// than one device to move to.
		boolean enabled = controlledSelectedSensors && getSelectedSensors().size() > 0 &&
			_dataStore.getCurrentPdtFile() != null && _dataStore.getCurrentPdtFile().getDevices() != null &&
			_dataStore.getCurrentPdtFile().getDevices().size() > 1;
		
		if (mntmTreeRightMoveDevice != null && !mntmTreeRightMoveDevice.isDisposed())
			mntmTreeRightMoveDevice.setEnabled(enabled);
	}
	
	/**
	 * Actions to do when the tree selection change:
	 * enables/disables "Clone" buttons.
	 */
	private void setCloneEnablement(){
		
		// Counted through getSelectedSensors, so a selected device holding exactly one sensor also
		// qualifies. There must also be room below 64 sensors for the copy.
		boolean enabled = getSelectedSensors().size() == 1 && _dataStore.getCurrentPdtFile().getAllSensors().size() < 64;
		
		if (mntmTreeRightCloneSensor != null && !mntmTreeRightCloneSensor.isDisposed())
			mntmTreeRightCloneSensor.setEnabled(enabled);
	}
	
	
	
	/** Set the enablement of every feature that changes upon tree change */
	private void refreshEnablement(){
		setAddSensorsEnablement();
		setAddDeviceEnablement();

		// This item exists only on FDK runs, hence the null check. It is enabled only when the PDT
		// has ignored issues to restore.
		if (mntmRestoreIgnored != null && !mntmRestoreIgnored.isDisposed())
			mntmRestoreIgnored.setEnabled(_dataStore.getCurrentPdtFile() != null && _dataStore.getCurrentPdtFile().hasIgnoredIssues());
		
		// Calibrations need a current device with at least one sensor.
		if (mntmCalibration != null && !mntmCalibration.isDisposed())
			mntmCalibration.setEnabled(
					_dataStore.getCurrentDevice() != null && _dataStore.getCurrentDevice().getSensors().size() > 0);
			
		// Make sure the user cannot continue if there are critical issues
		try {
			
			boolean enable = true;
			        
			// Only FDK_RUN_PROJECT runs with critical issues can disable Continue, and then only
			// if the external preferences do not set allowContinueOnCritical. Any exception is
			// printed and leaves the button's enablement unchanged. The explanation is placed as
			// the tooltip of the composite around the button.
			if (DataStore.getInstance().getRunType() == DataStore.RunType.FDK_RUN_PROJECT &&
					DataStore.getInstance().getCurrentPdtFile().hasCriticalIssues())
			{
				enable = DataStore.getInstance().getPDTExternalInfo() != null &&
						DataStore.getInstance().getPDTExternalInfo().loadExternalPreferences() != null &&
						DataStore.getInstance().getPDTExternalInfo().loadExternalPreferences().allowContinueOnCritical == true;
			}
			
			saveAndCloseButton.setEnabled(enable);
			continueNoteComposite.setToolTipText(enable ? "" : "You cannot continue until all critical issues have been resolved.");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Enable/disable edit and delte according to selection
		if (getSelectedSensors().size() + getSelectedDevices().size() <= 0)
		{
			setDeleteEnablement(false);
			if (mntmTreeRightDelete != null && !mntmTreeRightDelete.isDisposed())
				mntmTreeRightDelete.setEnabled(false);
			if (mntmTreeRightModify != null && !mntmTreeRightModify.isDisposed())
				mntmTreeRightModify.setEnabled(false);
			if (mntmTreeRightMoveDevice != null && !mntmTreeRightMoveDevice.isDisposed())
				mntmTreeRightMoveDevice.setEnabled(false);
			if (mntmTreeRightCloneSensor != null && !mntmTreeRightCloneSensor.isDisposed())
				mntmTreeRightCloneSensor.setEnabled(false);
			return;
		}
		
		/** indicates whether at least one of the Selected Sensors is in edit mode (accessed through a Sensor Modifier window) */
		boolean sensorInEdit = false;
		// The selection counts as being edited if any open SensorModifier holds one of the
		// selected sensors, compared with equals. getSelectedSensors is rebuilt from the tree on
		// every comparison.
		for (int i = 0; i < _openedwindows.size(); i++){
			SensorModifier mod = _openedwindows.get(i);
			if (mod == null)
				continue;
			for (int j = 0; j < getSelectedSensors().size(); j++){
				if (mod.getSensor() != null && mod.getSensor().equals(getSelectedSensors().get(j))){
					sensorInEdit = true;
					break;
				}
			}
		}
		
		/** indicates whether not all defined devices are currently selected*/
		boolean atLeastOneDeviceRemains = getSelectedDevices().size() != _dataStore.getCurrentPdtFile().getDevices().size();
		
		// Delete is enabled if:
		// (1) NONE of the sensors that are selected is currently in edit mode (appear on a SensorModifier window).
		// (2) NOT all devices are currently selected. Otherwise, at least one device must stay.
		setDeleteEnablement(!sensorInEdit && atLeastOneDeviceRemains);
		
		// Edit is enabled if there's exactly 1 selected sensor OR 1 selected device
		setEditEnablement();
				
		// "Move to device" is enabled even if only 1 sensor is selected (in case there are two devices).
		setMoveToDeviceEnablement(!sensorInEdit);
		// Clone depends only on the selection count and the 64-sensor limit, not on whether the
		// sensor is being edited.
		setCloneEnablement();
	}
	
	private void fixSelectedIssue(){
		// Acts only on a single selected Issue, and an issue without a fixer is left alone. If the
		// fixer targets a sensor that is already open in a SensorModifier, an error box on that
		// window stops here, so the same sensor is never changed from two places. After the fixer
		// runs, the PDT is revalidated and the issue rows restyled, so resolved issues appear
		// greyed out.
		if (issuesTree.getSelectionCount() != 1)
			return;
		
		TreeItem item = issuesTree.getSelection()[0];
		if (!(item.getData() instanceof Issue))
			return;
		
		Issue currentIssue = (Issue) item.getData();
		
		if (currentIssue.hasFixer()){
			
			// Make sure there is no other open sensor modifier
			// that now manages the sensor
			Sensor modifiedSensor = currentIssue.fixer.getModifiedSensor();
			if (modifiedSensor != null){
				SensorModifier sensorEditor = getOpenedSensorModifier(modifiedSensor);
				if (sensorEditor != null){
					MessageBox messageBox = new MessageBox(sensorEditor.shlSensorModifier, SWT.ICON_ERROR | SWT.OK);
					messageBox.setText("Already Open");
					messageBox.setMessage("The Sensor Modifier window needed to address this issue " +
							"is already open. Close the window and try again.");
					messageBox.open();
					return;
				}
			}
			
			currentIssue.fixer.fix();
			_dataStore.getCurrentPdtFile().checkValidity(new Validator());
			shapeIssuesTreeItems(issuesTree.getTopItem());
		}
		// NOTE: if !currentIssue.hasFixer() - nothing happens
	}
	
	/**
	 * Three styles. An issue no longer found in the PDT's issues gets gray (160,160,160), italic
	 * Arial 9, and its fixer is cleared so Fix Issue stays disabled for it. An
	 * ignored issue gets lighter gray (192) italic. An active issue gets black normal text. Rows
	 * that are not Issues are left untouched.
	 */
	public void shapeIssueItem(TreeItem item){
		
		if (item.getData() == null || !(item.getData() instanceof Issue))
			return;

		Issue issue = (Issue)item.getData();
		
		// Non existing ones
		if (!_dataStore.getCurrentPdtFile().getAllIssues().contains(issue)){
			
			// Remove the "Fix" option because the sensor has changed
			issue.fixer = null;
			
			item.setForeground(new Color(Display.getCurrent(), 160, 160, 160));
			item.setFont(SWTResourceManager.getFont("Arial", 9, SWT.ITALIC));
			return;
		}
			
		// Ignored issues
		if (_dataStore.getCurrentPdtFile().getAllIgnoredIssues() != null &&
				_dataStore.getCurrentPdtFile().getAllIgnoredIssues().contains(issue)){
			item.setForeground(new Color(Display.getCurrent(), 192, 192, 192));
			item.setFont(SWTResourceManager.getFont("Arial", 9, SWT.ITALIC));	
			return;
		}
		
		// Active Issues
		item.setForeground(new Color(Display.getCurrent(), 0, 0, 0));
		item.setFont(SWTResourceManager.getFont("Arial", 9, SWT.NORMAL));
		
	}
		
	/** Format the color of the tree items according to their status*/
	public void shapeIssuesTreeItems(TreeItem item){
		
		// Restyles this row and then its children depth-first. A null item, as from an empty
		// tree's getTopItem, ends the recursion.
		if (item == null)
			return;
		
		shapeIssueItem(item);
		
		// Run recursively on all children of this item
		TreeItem[] children = item.getItems();
		for (TreeItem child : children)
			shapeIssuesTreeItems(child);	
	}
	
	/**
	 * Returns the issue's description followed by the fixer's description on a new line. The
	 * result is empty for rows that are not Issues or that have neither text, which disables Show
	 * Description and stops the hover balloon.
	 */
	public String getIssueDescription(TreeItem issueItem){
		String description = "";
		
		if (issueItem.getData() instanceof Issue){
		
			Issue issue = (Issue) issueItem.getData();			
			if (issue.description != null)
				description += issue.description;
			if(issue.hasFixer()){
				description += "\n" + issue.fixer.getFixDescription();
			}
		}
		
		return description;
	}
	
	public void createIssuesRightClickMenu() {	
		// A new menu is attached on every call, and refreshIssuesTree calls this each time; the
		// menu it replaces is disposed. The menu's items are disposed and rebuilt each time it is
		// shown, so they always match the current selection. Unless exactly one Issue is
		// selected, the menu opens empty.
		if (issuesTree.getMenu() != null)
			issuesTree.getMenu().dispose();
		final Menu rightMenu = new Menu(issuesTree);
		issuesTree.setMenu(rightMenu);
		rightMenu.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {
				MenuItem[] menuItems = rightMenu.getItems();
				for (int i = 0; i < menuItems.length; i++) {
					menuItems[i].dispose();
				}
				
				if (issuesTree.getSelectionCount() != 1 || issuesTree.getSelection()[0].getData() == null || !(issuesTree.getSelection()[0].getData() instanceof Issue))
					return;
				
				
				// Create "Fix" item
				mntmFixIssue = new MenuItem(rightMenu, SWT.NONE);
				mntmFixIssue.setText("Fix Issue");
				mntmFixIssue.addSelectionListener(new SelectionListener() {
					public void widgetSelected(SelectionEvent e) {
						fixSelectedIssue();
					}
					
					public void widgetDefaultSelected(SelectionEvent e) {}
				});
				
				// Create "Show description" item
				mntmShowDescription = new MenuItem(rightMenu, SWT.NONE);
				mntmShowDescription.setText("Show Description");
				mntmShowDescription.addSelectionListener(new SelectionListener() {
					public void widgetSelected(SelectionEvent e) {
						
						if (issuesTree.getSelectionCount() != 1)
							return;
						TreeItem treeItem = issuesTree.getSelection()[0];
						MessageBox messageBox = new MessageBox(shlIntelrIsh, SWT.ICON_INFORMATION | SWT.OK);
						messageBox.setText("Issue Description");
						messageBox.setMessage(getIssueDescription(treeItem));
						messageBox.open();
					}
					
					public void widgetDefaultSelected(SelectionEvent e) {}
				});
				
				// In case we are on FDK, allow ignoring issues 
				if (DataStore.getInstance().isFdkRun()){
					// Create "Ignore Issue" item
					mntmIgnoreIssue = new MenuItem(rightMenu, SWT.NONE);
					mntmIgnoreIssue.setText("Ignore Issue");
					mntmIgnoreIssue.addSelectionListener(new SelectionListener() {
						public void widgetSelected(SelectionEvent e) {
							_dataStore.getCurrentPdtFile().ignoreIssue((Issue) issuesTree.getSelection()[0].getData());
							shapeIssueItem(issuesTree.getSelection()[0]);
							treeViewer.refresh();
						}
						
						public void widgetDefaultSelected(SelectionEvent e) {}
					});
				}
				
				// Set whether they should be enabled or not
				mntmFixIssue.setEnabled(false);
				mntmShowDescription.setEnabled(getIssueDescription(issuesTree.getSelection()[0]).length() > 0);
				
				if (mntmIgnoreIssue != null)
					mntmIgnoreIssue.setEnabled(((Issue) issuesTree.getSelection()[0].getData()).isIgnorable());
				
				if (((Issue) issuesTree.getSelection()[0].getData()).hasFixer()){
					mntmFixIssue.setEnabled(true);
				}
				else{
					
					mntmFixIssue.setText(mntmFixIssue.getText() + " (No Immediate Fix)");
				}
			}
		});
	}
	
	/**
	 * Lists only the selected main-tree rows that are IValidatable and have active issues, so an
	 * empty selection shows an empty issues tree. The balloon is hidden first because its row is
	 * about to be replaced. After the new input is set, the tree is expanded, its menu rebuilt and
	 * its rows styled.
	 */
	private void refreshIssuesTree(){
		
		if (issueTooltip != null){
			issueTooltip.setVisible(false);
			issueTooltip = null;
		}
		
		ArrayList<IValidatable> issuable = new ArrayList<IValidatable>();
		
		// If there are sensor/device(s) selected - show their issues exclusively
		TreeItem[] items = tree.getSelection();
		for (TreeItem item : items) {
			if (item.getData() instanceof IValidatable && ((IValidatable)item.getData()).getAllActiveIssues().size() > 0)
			{
				issuable.add((IValidatable)item.getData());
			}
		}
		
		issuesTreeViewer.setInput(issuable);
		
		issuesTreeViewer.expandAll();
				
		createIssuesRightClickMenu();
		
		shapeIssuesTreeItems(issuesTree.getTopItem());
	}
	
	/**
	 * The current device is set first because the right-click menu and the enablement rules read
	 * it. Issues are refreshed last.
	 */
	private void treeSelectedActions(){
		updateCurrentDevice();
		createRightClickMenuItem();
		refreshEnablement();
		refreshIssuesTree();
	}
	
	/** Deletes all devices and sensors that are selected*/
	public void deleteSelected()
	{
		// Nothing happens when nothing is selected or when every device is selected, so at least
		// one device always remains. Selected sensors include those inside selected devices, and
		// each is removed from every device, since a sensor can be listed under several devices.
		// Devices are then removed from the PdtFile, their rows from the viewer, and the issues
		// tree is cleared.
		ArrayList<Sensor> selectedSensors = getSelectedSensors();
		ArrayList<Device> selectedDevices = getSelectedDevices();
		int numOfItemsToDelete = selectedSensors.size() + selectedDevices.size();
		
		if (numOfItemsToDelete == 0 || getSelectedDevices().size() >= _dataStore.getCurrentPdtFile().getDevices().size()){
			return;
		}
		
		MessageBox messageBox = new MessageBox(shlIntelrIsh, SWT.ICON_WARNING | SWT.OK | SWT.CANCEL);
		messageBox.setText("Deleting Items");
		
		String deleteString = "Are you sure that you want to delete the selected item";
		if (numOfItemsToDelete > 1)
			deleteString += "s";
		deleteString += "?";
		
		messageBox.setMessage(deleteString);
		if (messageBox.open() != SWT.OK)
			return;
		
		// Clearing the selection first ensures no selected row refers to an object that is about
		// to be removed.
		tree.deselectAll();
		
		// Delete from sensors' devices
		for (Device deviceToScanInSensors : _dataStore.getCurrentPdtFile().getDevices())
			for (Sensor sensorToDelete : selectedSensors)
				deviceToScanInSensors.removeSensor(sensorToDelete);
				
		// Delete the Devices from the PdtFile's list
		for (Device deviceToDeleteFromList : selectedDevices)
			_dataStore.getCurrentPdtFile().removeDevice(deviceToDeleteFromList);
				
		treeViewer.remove(selectedSensors.toArray());
		treeViewer.remove(selectedDevices.toArray());
		
		// Delete from issues tree
		issuesTreeViewer.setInput(null);
		
		// refresh revalidates the reduced PDT. Delete stays disabled because nothing is selected
		// any more.
		refresh();
		setDeleteEnablement(false);
		setModified();
	}
	
	public void moveSensorsToDevice()
	{		
		ArrayList<Sensor> selectedSensors = getSelectedSensors();
		
		if (selectedSensors == null || selectedSensors.size() == 0)
			return;
		
		// The tree is refreshed once open returns, so any moves made in that window are shown.
		new MoveSensors(this, selectedSensors).open();
		refresh();
	}
	
	/** Opens a window for managing the calibrations of _dataStore.getCurrentDevice(). */
	public void openEditCalibrationWindow()
	{
		if (_dataStore.getCurrentDevice() == null)
			return;
		
		// Calibrations are managed for the current device only; the method does nothing when the
		// selection leaves it null.
		new ViewCalibrations(this, _dataStore.getCurrentDevice()).open();
	}
	
	/**
	 * Opens a new Sensor Modifier window with the values of the selected
	 * sensor in it.
	 */
	public void cloneSensor()
	{
		if (_dataStore.getCurrentDevice() == null)
			return;
		
		ArrayList<Sensor> selectedSensors = getSelectedSensors();
		
		if (selectedSensors == null || selectedSensors.size() != 1 ||
				selectedSensors.get(0) == null)
			return;
		
		Sensor selectedSensor = selectedSensors.get(0);
		
		// The LUID's physical flag decides between a physical and a virtual editor, and the
		// selected sensor is passed as the template. The editor is bound to the current device and
		// tracked like any other SensorModifier.
		SensorModifier sensorCreator = new SensorModifier(this, _dataStore.getCurrentDevice(),
				selectedSensor.getLuid().getIsPhysical(), selectedSensor, false);
		_openedwindows.add(sensorCreator);
		sensorCreator.open();
	}
	
	public void editDevice(Device selectedDevice)
	{
		new DeviceProperties(thisWindow, selectedDevice).open();
	}

	/** Opens an edit sensor window for the single selected sensor (devices aren't included)*/
	public void editSensors()
	{		
		ArrayList<Sensor> selectedSensors = getSelectedSensors();
		ArrayList<Device> selectedDevices = getSelectedDevices();
		
		// Does nothing if any device is selected. Selecting more than one sensor opens nothing
		// either.
		if (selectedSensors == null || selectedDevices != null && selectedDevices.size() > 0)
			return;
		
		if (selectedSensors.size() == 1)
			openSensorModifiers(selectedSensors);
	}

	private void onTreeDoubleClick(MouseEvent e) {
		
		// A double-click on a device opens its properties, and on anything else it tries the
		// sensor editor, which ignores PdtFile rows.
		if (tree.getSelectionCount() != 1)
			return;
		
		TreeItem selectedItem = tree.getSelection()[0];
		
		if (selectedItem.getData() instanceof Device)
			editDevice((Device) tree.getSelection()[0].getData());
		else
			editSensors();
	}
	
	public void deviceSelected(){

		// The last combo entry stands for adding a device. It is accepted only below 6 devices and
		// after the user confirms. The selected index then becomes the current device. Declining
		// returns without changing the current device.
		int selectedIndex = devicesCombo.getSelectionIndex();
		
		// If "Add new device" is selected
		if (selectedIndex == devicesCombo.getItemCount() - 1 && _dataStore.getCurrentPdtFile().getDevices().size() < 6)
		{
			MessageBox messageBox = new MessageBox(shlIntelrIsh, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
			messageBox.setText("Creating a new device");
			messageBox.setMessage("You are about to create a new device. Do you want to continue?");
			if (messageBox.open() != SWT.YES)
				return;
			
			_dataStore.createNewDefaultDevice();
			setModified();
		}
		 
		_dataStore.setCurrentDevice(selectedIndex);
		
		fillData();
		refresh();
	}
	
	/** Fills in appropriate data for all the program (tree, lists, etc.). It should be called
	 * only after the _dataStore data was changed, or the specific PdtFile was changed*/
	public void fillData(){		
		
		// Validate the current PDT
		DataStore.getInstance().getCurrentPdtFile().checkValidity(new Validator());

		// Create the whole needed data
		treeViewer.refresh();
		// fillData first revalidates the whole PDT with a new Validator, so the tree's icons match
		// the data. Delete stays disabled until the next selection recomputes it.
		setDeleteEnablement(false);
	
		// Keep the status bar text and the modified state
		String exStatusBarMessage = statusBar.getText();
		// The status text and the modified flag are read and written back unchanged around the
		// rebuild.
		boolean exModifiedState = _modified;
		statusBar.setText(exStatusBarMessage);
		_modified = exModifiedState;
	}
	
	/**
	 * Creates a new PDT File and fills the GUI with the new data
	 */
	public void newFile(){
		// Asks only when there are unsaved changes; any answer but OK keeps the data.
		if (_modified) {
			MessageBox messageBox = new MessageBox(shlIntelrIsh, SWT.ICON_WARNING | SWT.OK | SWT.CANCEL);
			messageBox.setText("Creating a new PDT file");
			messageBox.setMessage("Some changes will be lost. Are you sure that you want to continue?");
			if (messageBox.open() != SWT.OK)
				return;
		}
		
		try {
			// If a SensorModifier stays open, New is abandoned and the data is left untouched.
			closeAllSensorModifiers();
		}
		catch (CancellationException e) {
			return;	
		}
		
		// Save information about the connected file before replacing it
		String oldFileFullPath = _dataStore.getCurrentPdtFile().getPath();
		
		// The old path was captured before this call because the call replaces the PdtFile. It is
		// restored only for a command-line output path.
		clearDataAndCreatePdt(true);
		
		// Keep old file path
		if (_isArgsGivenOutputPath)
			_dataStore.getCurrentPdtFile().setPath(oldFileFullPath);
		
		setDeleteEnablement(false);
		refresh();
		
		// Fully expand tree
		treeViewer.expandAll();
		
		// New starts unmodified even though a default device was created.
		_modified = false;
		
		updateStatus("New PDT file.");
	}
	
	/** Sets the enablement of the delete menu items; they are never enabled when all devices are selected
	 * 
	 * @param isEnabled*/
	public void setDeleteEnablement(boolean isEnabled) {
		
		// Requires fewer selected devices than exist, as well as the requested flag. The
		// non-short-circuit & always evaluates the device counts. Example: with 2 devices, both
		// selected, 2 < 2 is false, so delete stays disabled whatever isEnabled is.
		boolean enableFinal = getSelectedDevices().size() < _dataStore.getCurrentPdtFile().getDevices().size() & isEnabled;
		
		if (mntmDeleteSelected != null && !mntmDeleteSelected.isDisposed())
			mntmDeleteSelected.setEnabled(enableFinal);
		
		if (mntmTreeRightDelete != null && !mntmTreeRightDelete.isDisposed())
			mntmTreeRightDelete.setEnabled(enableFinal);
	}

	@Override
	public ArrayList<SensorModifier> getOpenedSensorModifiers() {
		// Returns the live tracking list itself, so changes made by a caller affect
		// refreshEnablement and the close loops.
		return _openedwindows;
	}
	
	/**
	 * Closes all the Sensor Modifier windows that are currently opened.
	 * If a window stays open, a CancellationException is thrown.
	 */
	@Override
	public void closeAllSensorModifiers(){

		// Close all the child windows to prevent display errors.
		ArrayList<SensorModifier> windowsToClose = new ArrayList<SensorModifier>(_openedwindows);
		// A copy is iterated so removals from _openedwindows while windows close do not disturb
		// the loop. The first window still open after close stops the loop with
		// CancellationException, and later windows are not asked.
		for (SensorModifier sm : windowsToClose) {
			sm.shlSensorModifier.close();
			if (!sm.shlSensorModifier.isDisposed())
				throw new CancellationException();
		}
	}

	@Override
	public void addSensor(Sensor sensorToAdd) {
		// Adding a sensor through IMainWindow is not supported by this window and always throws.
		throw new UnsupportedOperationException();	
	}

	/**
	 * Imports the sensors in the given sensorsPath to the current PDT.
	 */
	public void importSensors(String sensorsPath, boolean areFdkPaths) {
		// Imports into the current PdtFile. A failure shows the exception's message when it has
		// one. There is no refresh here: open and importSensor refresh after their imports.
		try {
			DataStore.getInstance().importSensors(sensorsPath, areFdkPaths, _dataStore.getCurrentPdtFile(), null);
		} catch (Exception e) {
			e.printStackTrace();
			MessageBox messageBox = new MessageBox(shlIntelrIsh, SWT.ICON_ERROR | SWT.OK);
			messageBox.setText("Sensor Importing Failure");
			String msg = "Failed to load the sensors from the given path";
			if (e.getMessage() != null && !e.getMessage().isEmpty())
				msg += ": " + e.getMessage();
			messageBox.setMessage(msg);
			messageBox.open();
		}
	}

	/**
	 * Opens a File dialog or a directory dialog to enable
	 * the importing of sensors from given .o files or folders.
	 */
	public void importSensor(boolean isFile) {
		
		// isFile true lets the user pick several .o files; false picks one directory. The dialogs
		// start where the Load dialog would.
		String[] chosenPaths = null;
		
		FileDialog fileDialog;
		DirectoryDialog directoryDialog;
		
		File workingDirectory = UserPreferences.getInstance().getWorkingDirectory();
		String startPath = _dataStore.getCurrentPdtFile() != null && _dataStore.getCurrentPdtFile().getPath() != null ? _dataStore.getCurrentPdtFile().getDirectoryPath() :
			workingDirectory != null ? workingDirectory.getAbsolutePath() : ".";
		
		if (isFile){
			fileDialog = new FileDialog(shlIntelrIsh, SWT.MULTI);
			fileDialog.setText("Import Sensor");
			fileDialog.setFilterPath(startPath);
			fileDialog.setFilterExtensions(new String[] {"*.o"});
			String fileName = fileDialog.open();
			// update file name
			if (fileName != null)
				chosenPaths = fileDialog.getFileNames();
			if (chosenPaths == null || chosenPaths.length == 0)
				return;
			// Add the directory:
			for (int i = 0; i < chosenPaths.length; i++){
				// getFileNames returns bare names relative to the dialog's final filter path, so
				// each is joined to it, e.g. "C:\src" and "a.o" give "C:\src\a.o".
				chosenPaths[i] = fileDialog.getFilterPath() + File.separator + chosenPaths[i];
			}
		}
		else{
			directoryDialog = new DirectoryDialog(shlIntelrIsh, SWT.OPEN);
			directoryDialog.setText("Import Sensor");
			directoryDialog.setFilterPath(startPath);
			chosenPaths = new String[1];
			chosenPaths[0] = directoryDialog.open();
			if (chosenPaths[0] == null || chosenPaths[0].isEmpty())
				return;
		}
		
		// Actually import - loop all paths and import them:
		PdtFile beforeImport = _dataStore.getCurrentPdtFile().clone();
		for (int i = 0; i < chosenPaths.length; i++) {
			// Each path is imported separately, so a failing path shows its own error box and the
			// remaining paths still import.
			importSensors(chosenPaths[i], false);
		}
		// As in open: modified only if the import changed the PDT.
		if (!_dataStore.getCurrentPdtFile().equals(beforeImport))
			setModified();
		
		refresh();
		
		// Store the last loading directory
		if (chosenPaths != null && chosenPaths.length >= 1)
			UserPreferences.getInstance().setWorkingDirectory(chosenPaths[0]);
	}
	
	/**
	 * Switches the location of the single selected sensor with its
	 * previous (when chooseNextSensor == false) or next (when
	 * chooseNextSensor == true) sensor in its device.
	 * 
	 * @param chooseNextSensor
	 *            true for next, false for previous.
	 */
	public void changeSensorLocation(boolean chooseNextSensor){
		Device currentDevice = _dataStore.getCurrentDevice();
		
		if (getSelectedSensors().size() != 1)
			return;
		
		// The sensor is moved by +1 or -1 within the current device. That device comes from the
		// selection, so the sensor's own device is used when it belongs to only one.
		currentDevice.moveSensor(getSelectedSensors().get(0), (chooseNextSensor ? 1 : -1));
		setModified();
		refresh();
	}
	
	/** Create right click items */
	public void createRightClickMenuItem() {	
		// As with the issues menu, a new menu is attached on each call, replacing and disposing
		// the previous one, and its items are disposed and rebuilt every time it is shown.
		// refreshEnablement runs at the end because new items start enabled. The item fields are
		// reassigned on each show, which is why other methods check them for null and disposal.
		if (tree.getMenu() != null)
			tree.getMenu().dispose();
		final Menu rightMenu = new Menu(tree);
		tree.setMenu(rightMenu);
		rightMenu.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {
				
				MenuItem[] menuItems = rightMenu.getItems();
				for (int i = 0; i < menuItems.length; i++) {
					menuItems[i].dispose();
				}
				
				mntmTreeRightModify = new MenuItem(rightMenu, SWT.NONE);
				mntmTreeRightModify.setText("Edit Item");
				mntmTreeRightModify.addSelectionListener(new SelectionListener() {
					public void widgetSelected(SelectionEvent e) {
						if (tree.getSelectionCount() == 1){
							if (tree.getSelection()[0].getData() instanceof Device)
								editDevice((Device) tree.getSelection()[0].getData());
							else if (tree.getSelection()[0].getData() instanceof Sensor)
								editSensors();
						}
					}
					
					public void widgetDefaultSelected(SelectionEvent e) {	
					}
				});

				mntmTreeRightDelete = new MenuItem(rightMenu, SWT.NONE);
				mntmTreeRightDelete.setText("Delete Item(s)");
				mntmTreeRightDelete.addSelectionListener(new SelectionListener() {
					public void widgetSelected(SelectionEvent e) {
						deleteSelected();
					}
					
					public void widgetDefaultSelected(SelectionEvent e) {
					}
				});
				
				mntmTreeRightCloneSensor = new MenuItem(rightMenu, SWT.NONE);
				mntmTreeRightCloneSensor.setText("Clone Sensor");
				mntmTreeRightCloneSensor.addSelectionListener(new SelectionListener() {
					public void widgetSelected(SelectionEvent e) {
						cloneSensor();
					}
					
					public void widgetDefaultSelected(SelectionEvent e) {
					}
				});
				
				mntmTreeRightMoveDevice = new MenuItem(rightMenu, SWT.NONE);
				mntmTreeRightMoveDevice.setText("Move Sensor(s) to Device");
				mntmTreeRightMoveDevice.addSelectionListener(new SelectionListener() {
					public void widgetSelected(SelectionEvent e) {
						moveSensorsToDevice();
					}
					
					public void widgetDefaultSelected(SelectionEvent e) {
					}
				});
				
				new MenuItem(rightMenu, SWT.SEPARATOR);
				
				mntmTreeRightAddPhysical = new MenuItem(rightMenu, SWT.NONE);
				mntmTreeRightAddPhysical.setText("Add Physical Sensor");
				mntmTreeRightAddPhysical.addSelectionListener(new SelectionListener() {
					public void widgetSelected(SelectionEvent e) {
						addNewPhysicalSensor();
					}
					
					public void widgetDefaultSelected(SelectionEvent e) {
					}
				});
				
				mntmTreeRightAddVirtual = new MenuItem(rightMenu, SWT.NONE);
				mntmTreeRightAddVirtual.setText("Add Virtual Sensor");
				mntmTreeRightAddVirtual.addSelectionListener(new SelectionListener() {
					public void widgetSelected(SelectionEvent e) {
						addNewVirtualSensor();
					}
					
					public void widgetDefaultSelected(SelectionEvent e) {
					}
				});
				
				mntmTreeRightImportSensor = new MenuItem(rightMenu, SWT.NONE);
				mntmTreeRightImportSensor.setText("Import Sensor(s)");
				mntmTreeRightImportSensor.addSelectionListener(new SelectionListener() {
					public void widgetSelected(SelectionEvent e) {
						importSensor(true);
					}
					
					public void widgetDefaultSelected(SelectionEvent e) {
					}
				});
				
				mntmTreeRightAddDevice = new MenuItem(rightMenu, SWT.NONE);
				mntmTreeRightAddDevice.setText("Add Device");
				mntmTreeRightAddDevice.addSelectionListener(new SelectionListener() {
					public void widgetSelected(SelectionEvent e) {
						addNewDevice();
					}
					
					public void widgetDefaultSelected(SelectionEvent e) {
					}
				});
				
				refreshEnablement();
			}
		});
	}

	protected void createContents() {
		
		shlIntelrIsh = new Shell(SWT.SHELL_TRIM);
		shlIntelrIsh.setImage(SWTResourceManager.getImage(NewMainWindow.class, "/resources/Intel.ico"));
		// Activation fires, for example, when focus returns from a child dialog that changed the
		// DataStore, so the view is rebuilt each time.
		shlIntelrIsh.addShellListener(new ShellAdapter() {
			@Override
			public void shellActivated(ShellEvent e) {
				refresh();
			}
			@Override
			public void shellClosed(ShellEvent e) {
				// Make sure the user knows that data is modified
				if (_modified){
					MessageBox messageBox = new MessageBox(shlIntelrIsh, SWT.OK | SWT.CANCEL | SWT.ICON_WARNING );
					messageBox.setText("Closing the editor");
					messageBox.setMessage("Some changes will be lost. Are you sure that you want to close the application?");
					int buttonID = messageBox.open();
					if (buttonID != SWT.OK){
						e.doit = false;
						return;
					}
				}
				
				// Make sure that there are no opened "Sensor Modifier" windows
				ArrayList<SensorModifier> windowsToClose = new ArrayList<SensorModifier>(_openedwindows);
				for (SensorModifier sm : windowsToClose) {
					sm.shlSensorModifier.close();
					if (!sm.shlSensorModifier.isDisposed()){
						e.doit = false;
						return;
					}
				}
								
				clearDataAndCreatePdt(true);
			}
		});
		shlIntelrIsh.setSize(964, 679);
		shlIntelrIsh.setText(WINDOW_TITLE_TEXT);
		
		// Centres the shell on the primary monitor. Example: a 1920×1080 monitor at (0,0) with the
		// 964×679 shell gives x = (1920−964)/2 = 478 and y = (1080−679)/2 = 200, using integer
		// division.
		Rectangle dm = display.getPrimaryMonitor().getBounds();
		Rectangle rect = shlIntelrIsh.getBounds();
		int x = dm.x + (dm.width - rect.width) / 2;
		int y = dm.y + (dm.height - rect.height) / 2;
		shlIntelrIsh.setLocation(x, y);
		
		Menu menu = new Menu(shlIntelrIsh, SWT.BAR);
		shlIntelrIsh.setMenuBar(menu);
		
		MenuItem mntmFile = new MenuItem(menu, SWT.CASCADE);
		mntmFile.setText("File");
		
		Menu menu_1 = new Menu(mntmFile);
		mntmFile.setMenu(menu_1);
		
		MenuItem newMi = new MenuItem(menu_1, SWT.NONE);
		newMi.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				newFile();	
			}
		});
		newMi.setText("New");
		
		MenuItem loadMi = new MenuItem(menu_1, SWT.NONE);
		loadMi.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				loadPDT();
			}
		});
		loadMi.setText("Load");
		
		MenuItem saveMi = new MenuItem(menu_1, SWT.NONE);
		saveMi.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A cancelled Save As is ignored here and leaves the data unsaved and still marked
				// as modified.
				try {
					quickSave();
				} catch (CancellationException e1) {
					// In this case - User canceled the operation in the FileDialog
				}
			}
		});
		saveMi.setText("Save");
		
		mntmSaveAs = new MenuItem(menu_1, SWT.NONE);
		mntmSaveAs.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					saveFilesAs();
				} catch (CancellationException e1) {
					System.out.println("Saving operation was cancelled by user");
				}
			}
		});
		mntmSaveAs.setText("Save As");
		
		new MenuItem(menu_1, SWT.SEPARATOR);
		
		MenuItem mntmProperties = new MenuItem(menu_1, SWT.NONE);
		mntmProperties.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				// thisWindow is used because inside the anonymous adapter, this refers to the
				// adapter.
				Properties properties = new Properties(_dataStore, thisWindow);
				properties.open();
			}
		});
		mntmProperties.setText("Properties");
		
		new MenuItem(menu_1, SWT.SEPARATOR);
		
		MenuItem exitMi = new MenuItem(menu_1, SWT.NONE);
		exitMi.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shlIntelrIsh.close();
			}
		});
		exitMi.setText("Exit");
		
		MenuItem mntmEdit = new MenuItem(menu, SWT.CASCADE);
		mntmEdit.setText("Edit");
		
		Menu menu_2 = new Menu(mntmEdit);
		mntmEdit.setMenu(menu_2);
		
		mntmDeleteSelected = new MenuItem(menu_2, SWT.NONE);
		mntmDeleteSelected.setEnabled(false);
		mntmDeleteSelected.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				deleteSelected();
			}
		});
		mntmDeleteSelected.setText("Delete Selection");
		
		MenuItem mntmBoardConfiguration = new MenuItem(menu_2, SWT.CASCADE);
		mntmBoardConfiguration.setText("Board Configuration");
		
		// refresh enables or disables this whole submenu, and each of its items, by the PDT format
		// version.
		mntmBdt = new Menu(mntmBoardConfiguration);
		mntmBoardConfiguration.setMenu(mntmBdt);
		
		mntmManageIcBoard = new MenuItem(mntmBdt, SWT.NONE);
		mntmManageIcBoard.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				new BoardDescriptionTableEditor(DataStore.getInstance(), thisWindow).open();
			}
		});
		mntmManageIcBoard.setText("Manage I2C Board Configuration");
		
		mntmHostInterfaceheci = new MenuItem(mntmBdt, SWT.NONE);
		mntmHostInterfaceheci.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				new HeciConfiguration().open();
			}
		});
		mntmHostInterfaceheci.setText("Manage Host Interface (HECI) Configuration");
		
		mntmManageFormFactor = new MenuItem(mntmBdt, SWT.NONE);
		mntmManageFormFactor.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				new FormFactor().open();
			}
		});
		mntmManageFormFactor.setText("Manage Form Factor");
		
		MenuItem mntmManageDebugConfig = new MenuItem(menu_2, SWT.NONE);
		mntmManageDebugConfig.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				new TelviNoGui(DataStore.getInstance().getTelviNoData(), thisWindow).open();
			}
		});
		mntmManageDebugConfig.setText("Manage Debug Configuration");
		
		mntmCalibration = new MenuItem(menu_2, SWT.NONE);
		mntmCalibration.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				openEditCalibrationWindow();
			}
		});
		mntmCalibration.setText("Manage Device Calibrations");
		
		// In case we are on FDK, allow restoring ignored issues
		if (DataStore.getInstance().isFdkRun()){
			// Created only on FDK runs. Restoring clears every ignored issue and refreshes, so
			// those issues count again.
			mntmRestoreIgnored = new MenuItem(menu_2, SWT.NONE);
			mntmRestoreIgnored.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (_dataStore.getCurrentPdtFile() == null)
						return;
					_dataStore.getCurrentPdtFile().clearAllIgnoredIssues();
					refresh();
				}
			});
			mntmRestoreIgnored.setText("Restore All Ignored Issues");
		}
		
		MenuItem mntmSensor = new MenuItem(menu, SWT.CASCADE);
		mntmSensor.setText("Sensors");
		
		Menu menu_3 = new Menu(mntmSensor);
		mntmSensor.setMenu(menu_3);
		
		mntmAddPhysicalSensor = new MenuItem(menu_3, SWT.NONE);
		mntmAddPhysicalSensor.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addNewPhysicalSensor();
			}
		});
		mntmAddPhysicalSensor.setText("Add Physical Sensor");
		
		mntmAddVirtualSensor = new MenuItem(menu_3, SWT.NONE);
		mntmAddVirtualSensor.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addNewVirtualSensor();
			}
		});
		mntmAddVirtualSensor.setText("Add Virtual Sensor");
		
		mntmImportSensor = new MenuItem(menu_3, SWT.NONE);
		mntmImportSensor.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				importSensor(true);
			}
		});
		mntmImportSensor.setText("Import Sensor(s)");
		
		MenuItem mntmHelp = new MenuItem(menu, SWT.CASCADE);
		mntmHelp.setText("About");
		
		Menu menu_5 = new Menu(mntmHelp);
		mntmHelp.setMenu(menu_5);
		
		MenuItem mntmAbout = new MenuItem(menu_5, SWT.NONE);
		mntmAbout.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				new About().open();
			}
		});
		mntmAbout.setText("About Intel® Integrated Sensor Solution PDT Editor");
		
		// Keeps every tree column at least 50 pixels wide
		final ControlAdapter resizeTreeColumn = new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				if(((TreeColumn)e.getSource()).getWidth() < 50)
					((TreeColumn)e.getSource()).setWidth(50);
			}
		};
		GridLayout gl_shlIntelrIsh= new GridLayout();gl_shlIntelrIsh.numColumns = 1;
		shlIntelrIsh.setLayout(gl_shlIntelrIsh);
		
		mainMessage = new Text(shlIntelrIsh, SWT.BORDER | SWT.MULTI);
		GridData gd_mainMessage = new GridData();
		gd_mainMessage.verticalSpan = 10;
		gd_mainMessage.horizontalSpan = 5;
		gd_mainMessage.horizontalAlignment = SWT.FILL;
		gd_mainMessage.grabExcessHorizontalSpace = true;
		// The message is left out of the grid layout until silent validation in open turns it on.
		gd_mainMessage.exclude = true;
		mainMessage.setLayoutData(gd_mainMessage);
		mainMessage.setEditable(false);
		mainMessage.setBackground(SWTResourceManager.getColor(SWT.COLOR_INFO_BACKGROUND));
		sashForm = new SashForm(shlIntelrIsh, SWT.VERTICAL);
		GridData gridData = new GridData();
		gridData.verticalAlignment = SWT.FILL;
		gridData.verticalSpan = 5;
		gridData.horizontalSpan = 5;
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalAlignment = SWT.FILL;
		gridData.grabExcessHorizontalSpace = true;
		sashForm.setLayoutData(gridData);

		treeViewer = new TreeViewer(sashForm, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		tree = treeViewer.getTree();
		// Both selection and focus run the selection actions, so the enablement is current again
		// after focus returns from another window.
		tree.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				treeSelectedActions();
			}
		});
		tree.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				treeSelectedActions();
			}
		});
		tree.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Delete deletes the selection. Ctrl+Up and Ctrl+Down move the single selected
				// sensor within its device.
				if (e.keyCode == SWT.DEL)
					deleteSelected();
				else if ((e.stateMask & SWT.CONTROL) == SWT.CONTROL && tree.getSelectionCount() == 1){
					Object data = tree.getSelection()[0].getData();
					if (e.keyCode == SWT.ARROW_UP){
						changeSensorLocation(false);
					}
					else if (e.keyCode == SWT.ARROW_DOWN)
						changeSensorLocation(true);
					
					// The same object is selected again after the move because refresh rebuilds
					// the rows, and this keeps the moved sensor highlighted.
					selectItem(data);
				}
			}
		});
		tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				onTreeDoubleClick(e);
			}
		});
		tree.setFont(SWTResourceManager.getFont("Segoe UI", 10, SWT.NORMAL));	
		tree.setLinesVisible(true);
		tree.setHeaderVisible(true);
		tree.setLocation(11, 10);
		formToolkit.paintBordersFor(tree);
		
		TreeViewerColumn treeViewerColumnSensor = new TreeViewerColumn(treeViewer, SWT.NONE);
		TreeColumn trclmnSensor = treeViewerColumnSensor.getColumn();
		trclmnSensor.setWidth(180);
		
		TreeViewerColumn treeViewerColumnSensorType = new TreeViewerColumn(treeViewer, SWT.NONE);
		TreeColumn trclmnSensorType = treeViewerColumnSensorType.getColumn();
		trclmnSensorType.setWidth(200);
		
		TreeViewerColumn treeViewerColumnModel = new TreeViewerColumn(treeViewer, SWT.NONE);
		TreeColumn trclmnModel = treeViewerColumnModel.getColumn();
		trclmnModel.setWidth(150);
		
		TreeViewerColumn treeViewerColumnInstance = new TreeViewerColumn(treeViewer, SWT.NONE);
		TreeColumn trclmnInstance = treeViewerColumnInstance.getColumn();
		trclmnInstance.setWidth(60);
		
		TreeViewerColumn treeViewerColumnFlags = new TreeViewerColumn(treeViewer, SWT.NONE);
		TreeColumn trclmnFlags = treeViewerColumnFlags.getColumn();
		trclmnFlags.setWidth(142);
		
		TreeViewerColumn treeViewerColumnLuid = new TreeViewerColumn(treeViewer, SWT.NONE);
		TreeColumn trclmnLuid = treeViewerColumnLuid.getColumn();
		trclmnLuid.setWidth(125);
		
		TreeViewerColumn treeViewerColumnBusType = new TreeViewerColumn(treeViewer, SWT.NONE);
		TreeColumn trclmnBusType = treeViewerColumnBusType.getColumn();
		trclmnBusType.setWidth(100);
		
		TreeViewerColumn treeViewerColumnBusAddress = new TreeViewerColumn(treeViewer, SWT.NONE);
		TreeColumn trclmnBusAddress = treeViewerColumnBusAddress.getColumn();
		trclmnBusAddress.setWidth(100);
		
		TreeViewerColumn treeViewerColumnGpioInterrupts = new TreeViewerColumn(treeViewer, SWT.NONE);
		TreeColumn trclmnGpioInterrupts = treeViewerColumnGpioInterrupts.getColumn();
		trclmnGpioInterrupts.setWidth(110);
		
		TreeViewerColumn treeViewerColumnCalibrationSet = new TreeViewerColumn(treeViewer, SWT.NONE);
		TreeColumn trclmnCalibrationSet = treeViewerColumnCalibrationSet.getColumn();
		trclmnCalibrationSet.setWidth(110);
		
		// PdtLabelProvider supplies the header text by index, so indices 0 to 9 must follow the
		// order in which the columns were created.
		trclmnSensor.setText(PdtLabelProvider.getColumnHeader(0));
		trclmnSensorType.setText(PdtLabelProvider.getColumnHeader(1));
		trclmnModel.setText(PdtLabelProvider.getColumnHeader(2));
		trclmnInstance.setText(PdtLabelProvider.getColumnHeader(3));
		trclmnFlags.setText(PdtLabelProvider.getColumnHeader(4));
		trclmnLuid.setText(PdtLabelProvider.getColumnHeader(5));
		trclmnBusType.setText(PdtLabelProvider.getColumnHeader(6));
		trclmnBusAddress.setText(PdtLabelProvider.getColumnHeader(7));
		trclmnGpioInterrupts.setText(PdtLabelProvider.getColumnHeader(8));
		trclmnCalibrationSet.setText(PdtLabelProvider.getColumnHeader(9));
		
		trclmnSensor.addControlListener(resizeTreeColumn);	
		trclmnSensorType.addControlListener(resizeTreeColumn);
		trclmnModel.addControlListener(resizeTreeColumn);
		trclmnInstance.addControlListener(resizeTreeColumn);
		trclmnFlags.addControlListener(resizeTreeColumn);
		trclmnLuid.addControlListener(resizeTreeColumn);
		trclmnBusType.addControlListener(resizeTreeColumn);
		trclmnBusAddress.addControlListener(resizeTreeColumn);	
		trclmnGpioInterrupts.addControlListener(resizeTreeColumn);
		trclmnCalibrationSet.addControlListener(resizeTreeColumn);		
		treeViewer.setContentProvider(new PdtContentProvider());
		treeViewer.setLabelProvider(new PdtLabelProvider());
		// The DataStore singleton is the viewer's input, and PdtContentProvider derives the rows
		// from it.
		treeViewer.setInput(DataStore.getInstance());
		
		Composite composite_1 = new Composite(shlIntelrIsh, SWT.NONE);
		GridLayout gl_composite_1 = new GridLayout(3, false);
		composite_1.setLayout(gl_composite_1);
		GridData gd_composite_1 = new GridData();gd_composite_1.horizontalAlignment = SWT.FILL;
		composite_1.setLayoutData(gd_composite_1);
				
		statusBar = new Text(composite_1, 2080);
		statusBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
		statusBar.setEditable(false);
		statusBar.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_LIGHT_SHADOW));
		statusBar.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.NORMAL));
		statusBar.setText("Status bar");
		
		Composite composite_4 = new Composite(composite_1, SWT.NONE);
		
		Button btnSave = new Button(composite_4, SWT.NONE);
		btnSave.setSize(75, 24);
		btnSave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					quickSave();
				} catch (CancellationException e1) {
					// In this case - User canceled the save As...
				}
			}
		});
		formToolkit.adapt(btnSave, true, true);
		btnSave.setText("Save");
		
		continueNoteComposite = new Composite(composite_1, SWT.NONE);
		// refreshEnablement can disable this button on FDK project runs with critical issues.
		saveAndCloseButton = new Button(continueNoteComposite, SWT.NONE);
		saveAndCloseButton.setSize(118, 24);
		formToolkit.adapt(saveAndCloseButton, true, true);
		saveAndCloseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Saves first, through Save As when there is no path, and a cancelled Save As
				// keeps the window open. Under silent validation with issues left, the user is
				// asked; answering No keeps the window open even though the data is already saved.
				try {
					// Save the data
					quickSave();
					
					// Ask the user if there are problems with the PDT
					if (_silentValidation && _dataStore.getCurrentPdtFile() != null && _dataStore.getCurrentPdtFile().hasActiveIssues()){
						MessageBox messageBox = new MessageBox(shlIntelrIsh, SWT.ICON_WARNING | SWT.YES | SWT.NO);
						messageBox.setText("Unresolved Issues");
						messageBox.setMessage("There are some unresolved issues. Are you sure you want to continue?");
						if (messageBox.open() != SWT.YES)
							return;
					}
				}
				catch (CancellationException e1){
					// Return if the user cancelled the "Save As..." operation
					return;
				}
				
				shlIntelrIsh.close();
			}
		});
		saveAndCloseButton.setText("Save and Close");
		composite_1.setTabList(new Control[]{composite_4, continueNoteComposite, statusBar});
		
		TabFolder tabFolder = new TabFolder(sashForm, SWT.NONE);
		tabFolder.setBounds(10, 420, 938, 170);
		formToolkit.adapt(tabFolder);
		formToolkit.paintBordersFor(tabFolder);
		
		TabItem tbtmIssues = new TabItem(tabFolder, SWT.NONE);
		tbtmIssues.setText("Issues");
		
		issuesTreeViewer = new TreeViewer(tabFolder, SWT.BORDER);
		issuesTreeViewer.setContentProvider(new IssuesContentProvider());
		issuesTreeViewer.setLabelProvider(new IssuesLabelProvider());
		
		issuesTree = issuesTreeViewer.getTree();
		issuesTree.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseHover(MouseEvent e) {
				
				if (issueTooltip != null){
					issueTooltip.setVisible(false);
					issueTooltip = null;
				}
				
				// Any previous balloon is hidden first. Rows with an empty description show no
				// balloon.
				TreeItem treeItem = issuesTree.getItem(new Point(e.x, e.y));
				if (treeItem == null)
					return;
				
				if (getIssueDescription(treeItem).length() > 0){
					// The pointer position comes from AWT's MouseInfo in screen coordinates,
					// offset by 5 pixels so the balloon does not sit under the cursor. Focus is
					// then returned to the issues tree.
					Point loc = new Point((int) MouseInfo.getPointerInfo().getLocation().getX() + 5, (int) MouseInfo.getPointerInfo().getLocation().getY() + 5);
					issueTooltip = GuiUtils.showToolTip(shlIntelrIsh, loc, getIssueDescription(treeItem), SWT.BALLOON, false);
					issuesTree.setFocus();
				}
			}
		});
		issuesTree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				
				// A double-click acts like the Fix Issue menu item on the selected issue.
				fixSelectedIssue();
			}
			@Override
			public void mouseUp(MouseEvent e) {
				
			}
		});
		issuesTree.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
			}
		});
		issuesTree.setFont(SWTResourceManager.getFont("Segoe UI", 10, SWT.NORMAL));
		tbtmIssues.setControl(issuesTree);
		formToolkit.paintBordersFor(issuesTree);
		
		// The tree gets about 5/7 of the height and the issues tab gets 2/7.
		sashForm.setWeights(new int[] {5, 2});
		m_bindingContext = initDataBindings();
	}
	protected DataBindingContext initDataBindings() {
		// Returns an empty context; no bindings are created.
		return new DataBindingContext();
	}
	
	@Override
	public void selectSensor(Sensor sensor) {
		// Selects the sensor's row and runs the selection actions, just as a user click would.
		selectItem(sensor);
		
	}
}
