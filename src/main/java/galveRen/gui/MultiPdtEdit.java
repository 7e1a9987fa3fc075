/*
 * Provides a desktop window that loads PDT binary images into the shared DataStore, lets the user
 * edit which devices each sensor belongs to, and writes every loaded PDT file back to disk.
 * Loading (single file or a whole directory) feeds the DataStore, and refresh() then reloads the
 * two viewers bound to the store's global sensor list and device list. Selecting a sensor row
 * checks the devices that hold it. Toggling device rows pushes the full check state back onto the
 * Device objects. The widgets must be built by createContents() before any method touches the
 * tables or buttons, and the viewers need a default data-binding realm, which main() sets up.
 */
package galveRen.gui;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.beans.PojoObservables;
import org.eclipse.core.databinding.beans.PojoProperties;
import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.core.databinding.property.Properties;
import org.eclipse.jface.databinding.swt.SWTObservables;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.databinding.viewers.ObservableMapLabelProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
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
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.wb.swt.SWTResourceManager;

import galveRen.DataStore;
import galveRen.Device;
import galveRen.PdtFile;
import galveRen.Sensor;

/**
 * Main editor window; it also serves as the SensorModifierOpener for the sensor dialogs it opens,
 * so those dialogs call back into refresh() and addSensor() here.
 */
public class MultiPdtEdit implements SensorModifierOpener {
        
        /**
         * Lower bound in pixels enforced on the sensor table's columns by the shared resize
         * listener built in createContents().
         */
        protected static final int MINIMAL_COL_WIDTH = 50;
        /**
         * Static so main() and open() share one Display; createContents() reads it to centre the
         * shell.
         */
        private static Display display;
        private DataBindingContext m_bindingContext;
        /**
         * The DataStore singleton; this window and the add-devices dialog work on the same
         * instance, so changes made in either appear here after refresh().
         */
        private DataStore _dataStore = DataStore.getInstance();
        /**
         * Starts at the working directory and is shared by both load dialogs, so whichever dialog
         * ran last decides where the next one opens.
         */
        private String _lastDirPath = new File(".").getAbsolutePath();
        protected Shell shell;
        private Table sensorTable;
        private Table deviceTable;
        private Group grpDeviceVsPdt;
        private Button btnAddPhysicalSensor;
        private Button btnAddVirtualSensor;
        private TableViewer sensorTableViewer;
        private TableColumn tblclmnModel;
        private TableViewerColumn tableViewerColumnModel;
        private TableColumn tblclmnLuid;
        private TableViewerColumn tableViewerColumnLuid;
        private TableColumn tblclmnVendor;
        private TableViewerColumn tableViewerColumnVendor;
        private TableColumn tblclmnSensorType;
        private TableViewerColumn tableViewerColumnSensorType;
        private CheckboxTableViewer devicesTableViewer;
        private TableColumn tblclmnDevice;
        private TableViewerColumn tableViewerColumnDevice;
        private Button btnAddDevices;
        private Button btnAddPdtFile;
        private Button btnAddDirectory;
        private Button btnGeneratePdtFiles;
        private Button btnClearAll;
        private Label lblStatus;
        /**
         * When true, generatePdtFiles() sets an XML destination of "<pdt path>.xml" before saving
         * each file.
         */
        private boolean _autoExportXml = false;
        
        /**
         * Launch the application.
         */
        public static void main(String[] args) {
                // Assigned before the realm is looked up, because the realm is derived from this
                // display.
                display = Display.getDefault();
                //run the window inside the display's default data binding realm.
                Realm.runWithDefault(SWTObservables.getRealm(display), new Runnable() {

                        @Override
                        public void run() {
                                try {

                                        // Runs inside the default realm so the observables created
                                        // in initDataBindings() have a realm to attach to.
                                        MultiPdtEdit window = new MultiPdtEdit(false);
                                        window.open();
                                } catch (Exception e) {
                                        e.printStackTrace();
                                }
                        }
                });
        }

        /**
         * Set whether an XML copy is exported next to each generated PDT file.
         */
        public MultiPdtEdit(boolean autoExportXml) {
                // The flag is only read later in generatePdtFiles(), so it can be fixed once at
                // construction.
                _autoExportXml = autoExportXml;
        }
        
        /**
         * Open the window.
         */
        public void open() {
                display = Display.getDefault();
                // Widgets must exist before the shell is opened and laid out; every other method
                // here assumes the tables and buttons are already created.
                createContents();
                shell.open();
                shell.layout();
                // Standard SWT event loop: open() blocks and returns only after the shell is
                // disposed, sleeping whenever no event is pending.
                while (!shell.isDisposed()) {
                        if (!display.readAndDispatch()) {
                                display.sleep();
                        }
                }
        }

        
        /**
         * Loads every regular file in one chosen directory, without descending into
         * subdirectories. Failures are gathered into a single warning instead of stopping the
         * batch.
         */
        public void loadDirectory() {

                DirectoryDialog dialog = new DirectoryDialog(shell);
                String dirPath = null;
                
                dialog.setFilterPath(_lastDirPath);
                dialog.setText("Load PDT binary image");
                
                dirPath = dialog.open();
                // A cancelled dialog returns null, and nothing changes.
                if (dirPath == null || dirPath.isEmpty()) {
                        return ;
                }
                
                File dir = new File(dirPath);
                if (dir.exists() == false || dir.isDirectory() == false) {
                        System.err.println("No such directory: " + dirPath);
                        return ;
                }
                
                // Remembered before loading, so the next dialog reopens here even if some files
                // fail.
                _lastDirPath = dir.getAbsolutePath();
                
                //load all of the files in the directory;
                String errTxt = "";
                for (File file : dir.listFiles()) {
                        if (file.isFile()) {
                                try {
                                        // Passes refresh=false so the viewers are refreshed once
                                        // after the loop rather than once per file.
                                        addPdtFrom(file.getAbsolutePath(), false);
                                } catch (Exception e) {
                                        // Each failure adds one line, e.g. a file "a.bin" failing
                                        // with message "bad header" adds "\n>>> 'a.bin': bad
                                        // header". The colon part is omitted when the exception
                                        // has no message.
                                        errTxt += "\n>>> '" + file.getName() + "'" + (e.getMessage() != null ? ": " + e.getMessage() : "");
                                }
                        }
                }

                if (errTxt.length() > 0) {
                        MessageBox msgBox = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
                        msgBox.setText("Loading Errors");
                        msgBox.setMessage("The following files could not be loaded:" + errTxt);
                        msgBox.open();
                }
                
                // Runs even when some files failed, so the files that did load are shown.
                refresh();
        }

        /**
         * Loads one user-chosen PDT image and refreshes at once; any failure is reported in an
         * error box, not thrown.
         */
        public void addPdtFile() {
                
                FileDialog dialog = new FileDialog(shell, SWT.OPEN);
                String path = null;
                
                dialog.setText("Load PDT binary image");
                dialog.setFilterPath(_lastDirPath);
                // A single filter entry naming both patterns, so the dialog lists .bin files
                // alongside all others.
                dialog.setFilterExtensions(new String[]{"*.bin;*.*"});
                path = dialog.open();
                if (path == null || path.isEmpty()) {
                        return ;
                }
                
                // Keeps the file's parent folder, so the next dialog of either kind starts beside
                // this file.
                _lastDirPath = new File(path).getParent();
                
                try {
                        addPdtFrom(path, true);
                } catch (final UnsupportedOperationException e) {
                        MessageBox msgBox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                        msgBox.setText("Loading Error");
                        msgBox.setMessage(new File(path).getName() + "Could not be loaded.");
                        msgBox.open();
                } catch (Exception e) {
                        MessageBox msgBox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                        msgBox.setText("Loading Error");
                        msgBox.setMessage(new File(path).getName() + ": " + e.getMessage());
                        msgBox.open();
                }
        }
        
        /**
         * Shared by both load paths. Parsing happens in the PdtFile constructor and
         * loadFromPdtBin, and any exception from them reaches the caller unchanged.
         */
        public void addPdtFrom(String pdtPath, boolean refresh) throws IOException, Exception {
                        PdtFile pdt = new PdtFile(pdtPath);
                        _dataStore.loadFromPdtBin(pdt);
                        // Resets the store's current-file marker after each load, so later store
                        // operations do not act on the file just loaded.
                        _dataStore.setCurrentPdtFile(null);

                        // The directory loader passes false to batch refreshes, and the
                        // single-file loader passes true.
                        if (refresh) {
                                refresh();
                        }
        }
       
        
        /**
         * Write every loaded PDT file to the disk
         */
        public void generatePdtFiles() {
                        // With nothing loaded, an error box is shown and no save is attempted.
                        if (_dataStore.getPdtFiles().size() == 0) {
                                MessageBox msgBox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                                msgBox.setText("Generating PDT files");
                                msgBox.setMessage("There are no PDT file to generate.");
                                msgBox.open();
                                return;
                        } 
                        
                        boolean pdtErrors = false;
                        
                        // Every file is attempted even after one fails; failures are only logged,
                        // and one summary box reports the result.
                        for (PdtFile pdtFile : _dataStore.getPdtFiles()) {
                                try {
                                        System.out.println("Saving " + pdtFile.getPath());
                                        // Must precede saveToPdtBin, since the destination is set
                                        // on the store rather than passed with the save call.
                                        // Example: "/pdt/x.bin" gets the XML target
                                        // "/pdt/x.bin.xml".
                                        if (_autoExportXml) {
                                                _dataStore.setXmlDestPath(new File(pdtFile.getPath() + ".xml"));
                                        }
                                        _dataStore.saveToPdtBin(pdtFile);
                                } catch (Exception e) {
                                        e.printStackTrace();
                                        pdtErrors = true;
                                }
                        }
                        
                        if (pdtErrors) {
                                MessageBox msgBox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                                msgBox.setText("Generating PDT files");
                                msgBox.setMessage("One or more of the PDT files failed to be generated.");
                                msgBox.open();
                        }
                        else {
                                MessageBox msgBox = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
                                msgBox.setText("Generating PDT files");
                                msgBox.setMessage("The PDT files have been generated successfully.");
                                msgBox.open();
                        }
        }
        
        /**
         * Mirrors one sensor's membership onto the device checklist and enables that table, which
         * starts disabled until the first sensor is selected.
         */
        public void updateDevicesPerSensorList(Sensor s) {
                
                deviceTable.setEnabled(true);
                
                //for each device:
                // if device contains sensor, check.
                // otherwise - uncheck
                ArrayList<Device> devs = _dataStore.getDevicesOfSensor(s);
                
                // All checks are cleared first, so a device that no longer holds the sensor does
                // not keep the tick left by an earlier selection.
                for (int i=0; i < deviceTable.getItemCount(); ++i) {
                        deviceTable.getItem(i).setChecked(false);
                }
                
                // Matches by object identity (==) against each row's data. A Device that is equal
                // but a separate instance would stay unchecked. With 3 devices holding the sensor
                // and 10 rows, this does 30 comparisons.
                for (Device d : devs) {
                        //find the device
                        for (int i=0; i < deviceTable.getItemCount(); ++i) {
                                Device rowDevice = (Device) deviceTable.getItem(i).getData();
                                if (rowDevice == d) {
                                        deviceTable.getItem(i).setChecked(true);
                                }
                        }
                }
        }
        
        /**
         * Pushes the whole checklist back to the model: every checked row gains the selected
         * sensor and every unchecked row loses it, not just the row that was clicked.
         */
        public void onDevicePerSensorSelection() {
                //get the selected sensor from sensorTable
                //iterate on the deviceTable, and for each checked device, add the sensor to it. Otherwise, remove it.
                if (sensorTable.getSelection().length == 0) {
                        System.err.println("sensorTable has no selection");
                        return;
                }

                // Only the first selected row is used; the sensor table is single-select because
                // it was not created with SWT.MULTI.
                Sensor s = (Sensor) sensorTable.getSelection()[0].getData();
                
                for (int i=0; i < deviceTable.getItemCount(); ++i) {
                        final Device d = (Device) deviceTable.getItem(i).getData();
                        // Reads the same Table as deviceTable through the viewer, so row i here is
                        // the row whose Device was fetched just above.
                        if (devicesTableViewer.getTable().getItem(i).getChecked()) {
                                d.addSensor(s);
                        }
                        else {
                                d.removeSensor(s);
                        }
                }
        }
        
        /**
         * Double-click handler: edits the first selected sensor in place and does nothing when no
         * row is selected.
         */
        public void editSelectedSensor() {
                if (sensorTable.getSelectionCount() == 0) {
                        return;
                }
                
                Sensor orig = ((Sensor) (sensorTable.getSelection()[0].getData()));
                
                //keep a copy of the sensor as it was before editing.
                Sensor copyBeforeEdit = orig.clone(); 
                
                //open sensor properties modifier
                new SensorModifier(this, null, orig, true).open();
                
                // Hands both the pre-edit copy and the edited instance to the store, in that
                // argument order.
                _dataStore.replaceSensor(copyBeforeEdit, orig);
        }
        
        private void addNewPhysicalSensor() {
                // The boolean after the null separates the two entry points: true here for a
                // physical sensor, false in addNewVirtualSensor.
                new SensorModifier(this, null, true, null, true).open();
        }

        private void addNewVirtualSensor() {
                new SensorModifier(this, null, false, null, true).open();
        }

        public void addNewDevices() {
                // Opens the add-devices dialog on the same DataStore instance, so devices it adds
                // land in the list the devices viewer observes.
                new MultiPdtEditAddDevices(this, this._dataStore).open();
        }

        //////- implements SensorModifierOpener
        
        @Override
        public void setModified() {
        }

        /**
         * Called after loads, clears and by sensor dialogs through SensorModifierOpener; it tidies
         * the store, then redraws both tables.
         */
        @Override
        public void refresh() {
                // Duplicates are removed before the viewers redraw, so the sensor table never
                // shows them.
                _dataStore.removeDuplicatedGlobalSensors();
                // Generation is enabled only when at least one device exists; generatePdtFiles()
                // separately checks that PDT files are loaded.
                if (_dataStore.getDevices().size() > 0) {
                        this.btnGeneratePdtFiles.setEnabled(true);
                }
                else {
                        this.btnGeneratePdtFiles.setEnabled(false);
                }
                
                // The POJO observables read values through getters without listening for changes,
                // so the tables show new store contents only after these explicit refreshes.
                // Setting the input again hands the new rows to the label maps, which show only
                // the elements that the content provider knows.
                sensorTableViewer.setInput(sensorTableViewer.getInput());
                devicesTableViewer.setInput(devicesTableViewer.getInput());
                sensorTableViewer.refresh();
                devicesTableViewer.refresh();
                // New device rows start unticked: the selected sensor's ticks are set again, so
                // the next click on a device row does not remove it from them.
                if (sensorTable.getSelectionCount() > 0)
                        updateDevicesPerSensorList((Sensor) sensorTable.getSelection()[0].getData());
        }

        @Override
        public void selectSensor(Sensor s) {
        }

        /**
         * implements SensorModifierOpener
         */
        @Override
        public void onSensorModifierClose(SensorModifier sensorModifier) {
        }
        
        @Override
        public void addSensor(Sensor sensor) {
                // Adds the sensor to the global list the sensor table observes; it appears there
                // on the next refresh().
                _dataStore.addGlobalSensor(sensor);     
        }
        
        
        /**
         * Create contents of the window.
         */
        protected void createContents() {
                // No SWT.RESIZE or SWT.MAX style, so the fixed-pixel layout below cannot be
                // stretched by the user.
                shell = new Shell(SWT.CLOSE | SWT.TITLE | SWT.MIN);
                shell.setImage(SWTResourceManager.getImage(MultiPdtEdit.class, "/resources/Intel.ico"));
                shell.setSize(1022, 557);
                shell.setText("Acme\u00AE Integrated Sensor Solution - Platform Description Table (PDT) Editor");
                
                Rectangle monitorBounds = display.getPrimaryMonitor().getBounds();
                Rectangle shellBounds = shell.getBounds();
                // Centres the shell on the primary monitor. Example: a 1920x1080 monitor at (0,0)
                // with the 1022x557 shell gives x=(1920-1022)/2=449 and y=(1080-557)/2=261.
                int x = monitorBounds.x + (monitorBounds.width - shellBounds.width) / 2;
                int y = monitorBounds.y + (monitorBounds.height - shellBounds.height) / 2;
                shell.setLocation(x, y);
                
                // A null layout means every widget below is placed by its absolute setBounds call.
                shell.setLayout(null);
                
                Group grpSensorVsDevices = new Group(shell, SWT.NONE);
                grpSensorVsDevices.setText("Sensor VS. Devices");
                grpSensorVsDevices.setBounds(10, 107, 987, 358);
        
                sensorTableViewer = new TableViewer(grpSensorVsDevices, SWT.BORDER | SWT.FULL_SELECTION);
                sensorTable = sensorTableViewer.getTable();
                sensorTable.setLinesVisible(true);
                sensorTable.setHeaderVisible(true);
                sensorTable.addMouseListener(new MouseAdapter() {
                        @Override
                        public void mouseDoubleClick(MouseEvent e) {
                                editSelectedSensor();
                        }
                });
                
                // Selecting a sensor row refreshes the device checklist for that sensor. The first
                // selected item exists because a selection event has just fired.
                sensorTable.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent event) {
                          Sensor sensor = (Sensor) sensorTable.getSelection()[0].getData();
                          updateDevicesPerSensorList(sensor);
                        }
                });
                sensorTable.setBounds(10, 22, 671, 296);
                
                // One listener shared by all sensor columns: a column dragged to, say, 30 pixels
                // is set back to 50. The Device column does not use it.
                ControlAdapter minColWidth = new ControlAdapter() {
                        @Override
                        public void controlResized(ControlEvent e) {
                                if (((TableColumn)e.getSource()).getWidth() < MINIMAL_COL_WIDTH) {
                                        ((TableColumn)e.getSource()).setWidth(MINIMAL_COL_WIDTH);
                                }
                        }
                };
                
                // Column order must match the property order in initDataBindings(), since the
                // label provider maps column i to observed property i. Physical, Sensor Type,
                // Model, Vendor and Luid map to isPhysical, sensorTypeIdStr, sensorSubTypeIdStr,
                // vendorIdStr and hexValue.
                TableColumn tblclmnPhysical = new TableViewerColumn(sensorTableViewer, SWT.NONE).getColumn();
                tblclmnPhysical.setWidth(67);
                tblclmnPhysical.setText("Physical");
                tblclmnPhysical.addControlListener(minColWidth);
        
        
                tableViewerColumnSensorType = new TableViewerColumn(sensorTableViewer, SWT.NONE);
                tblclmnSensorType = tableViewerColumnSensorType.getColumn();
                tblclmnSensorType.setWidth(172);
                tblclmnSensorType.setText("Sensor Type");
                tblclmnSensorType.addControlListener(minColWidth);
                
                tableViewerColumnModel = new TableViewerColumn(sensorTableViewer, SWT.NONE);
                tblclmnModel = tableViewerColumnModel.getColumn();
                tblclmnModel.setWidth(128);
                tblclmnModel.setText("Model");
                tblclmnModel.addControlListener(minColWidth);
                
                tableViewerColumnVendor = new TableViewerColumn(sensorTableViewer, SWT.NONE);
                tblclmnVendor = tableViewerColumnVendor.getColumn();
                tblclmnVendor.setWidth(117);
                tblclmnVendor.setText("Vendor");
                tblclmnVendor.addControlListener(minColWidth);
                
                tableViewerColumnLuid = new TableViewerColumn(sensorTableViewer, SWT.NONE);
                tblclmnLuid = tableViewerColumnLuid.getColumn();
                tblclmnLuid.setWidth(155);
                tblclmnLuid.setText("Luid");
                tblclmnLuid.addControlListener(minColWidth);
                
                
                devicesTableViewer = CheckboxTableViewer.newCheckList(grpSensorVsDevices, SWT.BORDER |  SWT.FULL_SELECTION);
                deviceTable = devicesTableViewer.getTable();
                deviceTable.setHeaderVisible(true);
                deviceTable.setLinesVisible(true);
                // On a checkbox table this also fires when a box is toggled, so each tick is
                // written straight to the Device objects.
                deviceTable.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                                onDevicePerSensorSelection();
                        }
                });
                deviceTable.setBounds(687, 22, 285, 265);
                // Stays disabled until updateDevicesPerSensorList() runs, so no device can be
                // toggled before a sensor is chosen.
                deviceTable.setEnabled(false);
                tableViewerColumnDevice = new TableViewerColumn(devicesTableViewer, SWT.NONE);
                tblclmnDevice = tableViewerColumnDevice.getColumn();
                tblclmnDevice.setWidth(257);
                tblclmnDevice.setText("Device");
                
                btnAddPhysicalSensor = new Button(grpSensorVsDevices, SWT.NONE);
                btnAddPhysicalSensor.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                                //add a physical sensor to the DataStore.
                                addNewPhysicalSensor();
                        }
                });
                btnAddPhysicalSensor.setText("Add Physical Sensor");
                btnAddPhysicalSensor.setBounds(10, 324, 118, 25);
                
                btnAddVirtualSensor = new Button(grpSensorVsDevices, SWT.NONE);
                btnAddVirtualSensor.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                                //add a virtual sensor to the DataStore
                                addNewVirtualSensor();
                        }
                });
                btnAddVirtualSensor.setText("Add Virtual Sensor");
                btnAddVirtualSensor.setBounds(134, 324, 109, 25);
                
                btnAddDevices = new Button(grpSensorVsDevices, SWT.NONE);
                btnAddDevices.setBounds(687, 293, 285, 25);
                btnAddDevices.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e)
                        {
                                //add new device to the dataStore.
                                addNewDevices();
                        }
                });
                btnAddDevices.setText("Add Devices");
                
                // Top group holding the load and clear buttons, separate from the sensor/device
                // group below.
                grpDeviceVsPdt = new Group(shell, SWT.NONE);
                grpDeviceVsPdt.setBounds(10, 10, 314, 90);
                
                btnAddPdtFile = new Button(grpDeviceVsPdt, SWT.NONE);
                btnAddPdtFile.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                                addPdtFile();
                        }
                });
                btnAddPdtFile.setText("Load PDT File");
                btnAddPdtFile.setBounds(10, 21, 118, 25);
                
                btnAddDirectory = new Button(grpDeviceVsPdt, SWT.NONE);
                btnAddDirectory.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                                loadDirectory();
                        }
                });
                btnAddDirectory.setText("Load Directory");
                btnAddDirectory.setBounds(134, 21, 118, 25);
                
                btnClearAll = new Button(grpDeviceVsPdt, SWT.NONE);
                btnClearAll.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                                // Clears the store, then refreshes so both tables empty and the
                                // generate button is disabled again.
                                _dataStore.clearData();
                                refresh();
                        }
                });
                btnClearAll.setBounds(10, 52, 118, 25);
                btnClearAll.setText("Clear All");
                
                btnGeneratePdtFiles = new Button(shell, SWT.NONE);
                // Starts disabled; refresh() enables it once the store holds at least one device.
                btnGeneratePdtFiles.setEnabled(false);
                btnGeneratePdtFiles.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            generatePdtFiles();
                        }
                });
                btnGeneratePdtFiles.setText("Generate PDT files");
                btnGeneratePdtFiles.setBounds(832, 493, 174, 25);
                
                lblStatus = new Label(shell, SWT.NONE);
                lblStatus.setFont(SWTResourceManager.getFont("Segoe UI", 10, SWT.BOLD));
                lblStatus.setBounds(10, 501, 779, 17);
                lblStatus.setText("Status");
                // Created hidden; nothing in this class makes it visible.
                lblStatus.setVisible(false);
        
                // Must run after both viewers exist, since it sets their providers and inputs.
                m_bindingContext = initDataBindings();
                
                

        }
        /**
         * Wires both viewers to the DataStore through observable content and label providers. The
         * returned context has no bindings registered on it here.
         */
        protected DataBindingContext initDataBindings() {
                
                DataBindingContext bindingContext = new DataBindingContext();
                ObservableListContentProvider contentProvider = new ObservableListContentProvider();
                // Each map follows one nested "luid.*" property for every sensor the content
                // provider currently knows, so labels are read from the sensor's luid object.
                IObservableMap[] observeMaps = PojoObservables.observeMaps(contentProvider.getKnownElements(), Sensor.class, new String[]{ "luid.isPhysical", "luid.sensorTypeIdStr", 
                                                                                                                                                                                "luid.sensorSubTypeIdStr", "luid.vendorIdStr", "luid.hexValue" });
                this.sensorTableViewer.setLabelProvider(new ObservableMapLabelProvider(observeMaps));
                this.sensorTableViewer.setContentProvider(contentProvider);
                
                
                // Observes the store's global sensor list object itself, so the table shows that
                // list's elements in their list order.
                IObservableList sensorsObserveList = Properties.<Sensor>selfList(Sensor.class).observe(_dataStore.getGlobalSensors());
                this.sensorTableViewer.setInput(sensorsObserveList);

                //====
                
                ObservableListContentProvider devicesContentProvider = new ObservableListContentProvider();
                // The devices table shows one text per device, taken from its
                // deviceNameWithPdtPath property.
                IObservableMap observeMap = PojoObservables.observeMap(devicesContentProvider.getKnownElements(), Device.class, "deviceNameWithPdtPath");
                this.devicesTableViewer.setLabelProvider(new ObservableMapLabelProvider(observeMap));
                this.devicesTableViewer.setContentProvider(devicesContentProvider);
                // Reads the store's "devices" property by getter, which is what refresh() reloads
                // when it refreshes the devices viewer.
                IObservableList devicesObserveList = PojoProperties.list("devices").observe(_dataStore);
                this.devicesTableViewer.setInput(devicesObserveList);
                return bindingContext;
        }

}
