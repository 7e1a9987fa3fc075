/*
 * Shows a modal dialog for viewing and editing one Device's product ID, vendor ID, handling type
 * and exposure flags. open builds the widgets, fills them from the device, then runs the event
 * loop until the shell is disposed. The IDs live as hex text in the value column of a two-row
 * table. A Text placed by a TableEditor edits one cell at a time. checkTableValues validates a
 * cell as focus leaves it and validates everything again before saveData copies it back into the
 * device. The handling-type combo drives updateProperties, which can lock the table and write that
 * type's default IDs, and a _modified flag lets closing ask before unsaved edits are lost.
 */
package galveRen.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

import galveRen.Device;
import galveRen.Device.DeviceDefaults;
import galveRen.IMainWindow;

/**
 *
 * This class implements the Device Properties window.
 *
 *
 */
public class DeviceProperties
{
    /**
     * Index of the value column; column 0 holds the attribute name that getItemByAttributeName
     * matches against.
     */
    private static final int EDITABLE_COL = 1; // Column that holds values.
    /**
     * These strings are both the row labels shown to the user and the keys used to find those rows
     * again, so changing one changes the lookup as well.
     */
    private static final String PRODUCT_ID_ATTRIBUTE_NAME = "Product ID (Hex Value, Without 0x)"; //$NON-NLS-1$
    private static final String VENDOR_ID_ATTRIBUTE_NAME = "Vendor ID (Hex Value, Without 0x)"; //$NON-NLS-1$

    protected Shell shlProperties; // The properties dialog box itself.

    private IMainWindow _parent = null; // The main application's window.

    private Device _device = null; // The device whose properties will appear in the window.
    /**
     * Set by cell edits and by the expose-twice checkbox, and cleared at the end of fillData and
     * saveData; the shellClosed handler asks for confirmation only while it is true.
     */
    private boolean _modified = false; // Whether or not the user made any modifications to the device

    private Display display; // The application's Diplay.
    private Table table; // Table that will contain all of the device's properties

    /**
     * It holds at most one Text at a time; editRow, updateProperties, reportInvalidValue and
     * keyPressedHandler each dispose the current one before moving on.
     */
    private TableEditor editor; // Table editor for the table that contains all of the device's properties
    private Button btnCancel;
    private Button btnOk;
    /**
     * Raised by reportInvalidValue while its message box is open, so the editor's focusLost
     * handler does not re-validate and show a second error.
     */
    private boolean _ignoreFocusLostCallback = false;

    private Button btnExposeTwiceTo;
    private Button btnHost;
    private Button btnCsme;
    private Button btnInternalAlgorithms;
    /**
     * Read-only combo listing every DeviceDefaults friendly name; its text selects the defaults
     * updateProperties applies and decides whether the reserved vendor check runs.
     */
    private Combo deviceType;
    private Button deviceTypeHelpButton;

    /**
     * Launch the application.
     *
     * @param args Command line arguments, ignored.
     */
    public static void main(String[] args)
    {
        try
        {
            // Builds the dialog without a parent window or device; open blocks until the shell is
            // disposed.
            DeviceProperties window = new DeviceProperties(null, null);
            window.open();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Create the dialog.
     * @param parent The main application's window.
     * @param device The device whose properties are to be viewed.
     */
    public DeviceProperties(IMainWindow parent, Device device)
    {
        // Only stores references; no widgets exist until open calls createContents.
        this._parent = parent;
        this._device = device;
    }

    /**
     * This method is called whenever a modification is made to a property.
     */
    public void setModified()
    {
        _modified = true;
    }

    /**
     * Add a single line to the properties table with the supplied attribute name and value.
     * As of now, all values are treated as Strings.
     *
     * @param attributeName The name of the new property being added.
     * @param value The value of the new property.
     */
    public void addLine(String attributeName, String value)
    {
        // Rows are appended in call order, so fillData's two calls put the product ID row at index
        // 0 and the vendor ID row at index 1; the table must already exist, so this works only
        // after createContents.
        TableItem tmpItem = new TableItem(table, SWT.NONE);
        tmpItem.setText(new String[] {attributeName, value});
    }

    /**
     * This method fills the table with the Device's current values.
     * It is used when the dialog box is first opened.
     */
    public void fillData()
    {
        if (_device == null)
            return;

        // IDs are shown as lowercase hex with no prefix, e.g. product ID 4660 appears as "1234",
        // matching the Integer.parseInt(..., 16) used when reading them back.
        addLine(PRODUCT_ID_ATTRIBUTE_NAME, Integer.toHexString(_device.getProductId()));
        addLine(VENDOR_ID_ATTRIBUTE_NAME, Integer.toHexString(_device.getVendorId()));

        btnHost.setSelection(_device.getExposeDeviceToHost());
        btnCsme.setSelection(_device.getExposeDeviceToCsme());
        btnInternalAlgorithms.setSelection(_device.getExposeDeviceToInternalAlgos());
        btnExposeTwiceTo.setSelection(_device.getExposeTwice());

        // Picks the handling type whose default vendor and product IDs both equal the device's;
        // setText on the read-only combo selects that entry.
        boolean matched = false;
        for (Device.DeviceDefaults d : Device.DeviceDefaults.values())
        {
            if(_device.getVendorId() == d.vendorID &&
                    _device.getProductId() == d.productID)
            {
                deviceType.setText(d.friendlyName);
                matched = true;
                break;
            }
        }

        // A device that matches no set of defaults is shown as EXTERNAL_VENDR_DRIVER.
        if(!matched)
        {
            deviceType.setText(Device.DeviceDefaults.EXTERNAL_VENDR_DRIVER.friendlyName);
        }
        // Runs after the combo is set, so a forceDefaults type overwrites the IDs just loaded; for
        // an editable type the table starts enabled, previouslyEditable is true, and the device's
        // own IDs stay.
        updateProperties();
        // Cleared last so the dialog starts with no pending changes, whatever the loading steps
        // above did.
        _modified = false;
    }

    /**
     * Gather all values from the table to the device object.
     */
    public void saveData()
    {
        if (_device == null)
            return;

        // Validating with a null attribute checks both IDs, reports only the first problem and
        // resets nothing; on failure the dialog stays open and the device is untouched.
        TableItem tmpItem;

        // Ensure that the main values are valid.
        if (!checkTableValues(null))
            return;

        // Get the new main values.
        tmpItem = getItemByAttributeName(PRODUCT_ID_ATTRIBUTE_NAME);
        // Parsing cannot throw here because checkTableValues has just accepted both hex strings;
        // e.g. "7fff" becomes 32767.
        _device.setProductId(Integer.parseInt(tmpItem.getText(EDITABLE_COL), 16));

        tmpItem = getItemByAttributeName(VENDOR_ID_ATTRIBUTE_NAME);
        _device.setVendorId(Integer.parseInt(tmpItem.getText(EDITABLE_COL), 16));

        _device.setExposeDeviceToHost(btnHost.getSelection());
        _device.setExposeDeviceToCsme(btnCsme.getSelection());
        _device.setExposeDeviceToInternalAlgos(btnInternalAlgorithms.getSelection());

        _device.setExposeTwice(btnExposeTwiceTo.getSelection());

        // Reset the modified flags.
        _modified = false;
        // The dialog's own flag is already cleared, so the close below skips the discard prompt;
        // the parent is flagged instead because the device object was changed through its setters.
        if(_parent != null)
        {
            _parent.setModified();
        }
        shlProperties.close();
    }

    /**
     * Open the dialog.
     */
    public void open()
    {
        // Widgets must exist before fillData writes into them. The loop below keeps this call
        // blocking until the shell is disposed by OK, Cancel or the close box.
        display = Display.getDefault();
        createContents();
        fillData();
        shlProperties.open();
        shlProperties.layout();
        while (!shlProperties.isDisposed())
        {
            if (!display.readAndDispatch())
            {
                display.sleep();
            }
        }
    }

    /**
     * Linear scan of column 0 that returns the first row whose label equals attributeName exactly,
     * or null if none; the ID labels are present only after fillData has added them.
     */
    private TableItem getItemByAttributeName(String attributeName)
    {
        for (TableItem tmpItem : table.getItems())
        {
            if (tmpItem.getText(0).equals(attributeName))
            {
                return tmpItem;
            }
        }

        return null;
    }

    /**
     * This method reports an invalid value for an attribute to the user with a message box.
     * @param errorMessage The message to show the user.
     * @param attributeName The name of the attribute whose value is invalid.
     * @param updateText This will reset the value of the attribute with the given name in the table if set to true.
     * @param defaultValue The value the attribute is reset to.
     */
    public void reportInvalidValue(String errorMessage, String attributeName, boolean updateText, int defaultValue)
    {
        MessageBox tmpMsgBox = new MessageBox(shlProperties, SWT.ICON_ERROR | SWT.OK);
        tmpMsgBox.setText("Invalid value"); //$NON-NLS-1$
        tmpMsgBox.setMessage(errorMessage);

        // Disable the focus out listener temporarily so that closing this message-box will not cause another invalid message to appear.
        _ignoreFocusLostCallback = true;

        // Dispose the table editing pane, if one is open.
        if(editor != null && editor.getEditor() != null && !editor.getEditor().isDisposed())
        {
            // Disposing the Text also takes focus away from it, which is the other reason the flag
            // is raised before this step.
            editor.getEditor().dispose();
        }

        // Show the user the reported error message.
        tmpMsgBox.open();

        // Re-enable the focus-out listeners.
        _ignoreFocusLostCallback = false;

        // Reset the value to the valid default (if the user asked for it)
        if(updateText)
        {
            // Only single-field checks ask for a reset; e.g. a bad product ID becomes
            // Integer.toHexString of the EXTERNAL_VENDR_DRIVER product ID. The editor is already
            // gone, so this write does not pass through its ModifyListener.
            getItemByAttributeName(attributeName).setText(EDITABLE_COL, Integer.toHexString(defaultValue));
        }
    }

    /**
     * This method goes over all of a device's complex values to ensure that they
     * are of the correct type.
     *
     * It can be called in two ways:
     *   1. Especially with the first parameter set, this function will go over a single
     *      attribut'e value to ensure that it is of the correct type once it loses focus.
     *      In this case, it reports the invalid value, and returns false.
     *   2. When no parameter is given, we will pre-check before trying to get any of the values.
     *      In this case, it will only report the first such violation seen, and will not set it to the default value.
     * @param attributeToCheck The name of the attribute whose value is to be checked for validity.
     * @return Whether or not all of the values are valid.
     */
    public boolean checkTableValues(String attributeToCheck)
    {
        // Check the product ID for validity.
        if(attributeToCheck == null || attributeToCheck.equals(PRODUCT_ID_ATTRIBUTE_NAME))
        {
            try
            {
                int newVal;
                // Malformed hex and out-of-range values both end in NumberFormatException, so they
                // share one message; e.g. "8000" parses to 32768, above 0x7FFF, and is rejected,
                // as is "0".
                newVal = Integer.parseInt(getItemByAttributeName(PRODUCT_ID_ATTRIBUTE_NAME).getText(EDITABLE_COL), 16);
                if (newVal < Device.MINIMAL_PRODUCT_ID || newVal > Device.MAXIMAL_PRODUCT_ID)
                    throw new NumberFormatException();
            }
            catch(NumberFormatException nfe)
            {
                // updateText is attributeToCheck != null, so a focus-lost check resets the cell to
                // the default, while the saveData pre-check leaves the user's text in place for
                // correction.
                reportInvalidValue("Product ID must be a non negative integer in the range [" +  //$NON-NLS-1$
                        Device.MINIMAL_PRODUCT_ID + ", " +  Integer.toHexString(Device.MAXIMAL_PRODUCT_ID) + "]", //$NON-NLS-1$  //$NON-NLS-2$
                        PRODUCT_ID_ATTRIBUTE_NAME, attributeToCheck != null, DeviceDefaults.EXTERNAL_VENDR_DRIVER.productID);
                return false;
            }
        }


        if(attributeToCheck == null || attributeToCheck.equals(VENDOR_ID_ATTRIBUTE_NAME))
        {
            // Check the vendor ID for validity.
            try
            {
                int newVal;
                // Same hex parse as for the product ID; the upper bound comes from
                // Device.MAXIMAL_VENDOR_ID.
                newVal = Integer.parseInt(getItemByAttributeName(VENDOR_ID_ATTRIBUTE_NAME).getText(EDITABLE_COL), 16);
                if (newVal < Device.MINIMAL_VENDOR_ID || newVal > Device.MAXIMAL_VENDOR_ID)
                    throw new NumberFormatException();

                // The Vendor ID must NOT be from the Intel reserved range.
                if(DeviceDefaults.getDeviceDefaults(deviceType.getText()) == DeviceDefaults.EXTERNAL_VENDR_DRIVER)
                {
                    // The reserved list in Device is consulted only when the combo shows
                    // EXTERNAL_VENDR_DRIVER; for the other handling types these IDs are accepted.
                    for (int intelReservedVendorID : Device.INTEL_RESERVED_VENDOR_IDS)
                    {
                        if(newVal == intelReservedVendorID)
                        {
                            reportInvalidValue("The vendor ID you entered is reserved for use by Intel. Please choose another.", //$NON-NLS-1$
                                    VENDOR_ID_ATTRIBUTE_NAME, attributeToCheck != null, DeviceDefaults.EXTERNAL_VENDR_DRIVER.vendorID);
                            return false;
                        }
                    }
                }
            }
            catch(NumberFormatException nfe)
            {
                reportInvalidValue("Vendor ID must be a non negative hexadecimal number in the range [" +  //$NON-NLS-1$
                        Device.MINIMAL_VENDOR_ID + ", " +  Integer.toHexString(Device.MAXIMAL_VENDOR_ID) + "]", //$NON-NLS-1$  //$NON-NLS-2$
                        VENDOR_ID_ATTRIBUTE_NAME, attributeToCheck != null, DeviceDefaults.EXTERNAL_VENDR_DRIVER.vendorID);
                return false;
            }
        }

        // Reached only when every checked attribute passed; with a null argument the product ID is
        // always checked before the vendor ID.
        return true;
    }

    /**
     * Shared by the table and by every editor Text. selectedIndex holds the selection index, -1
     * when nothing is selected. Enter, keypad Enter or Space validates the row being edited, then
     * opens an editor on the selected row, selecting row 0 first if nothing is selected. Up and
     * Down validate, close the editor and move the selection by one. setSelection fires no
     * selection event, so moving does not open an editor.
     */
    public void keyPressedHandler(KeyEvent e)
    {
        // Check what keys were hit, and act accordingly.
        // Either open the current row for editing, or move the selection up or down.
        int selectedIndex = table.getSelectionIndex();
        // The attribute validated is the one the editor last covered, which need not be the
        // selected row; before any row was edited, every attribute is checked.
        String attributeToCheck = editor.getItem() != null ? editor.getItem().getText(0) : null;
        if(e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR || e.keyCode == SWT.SPACE)
        {
            if(selectedIndex < 0)
            {
                table.deselectAll();
                table.select(0);
            }

            // Check that the values are valid.
            if (!checkTableValues(attributeToCheck))
                return;

            // Place the cursor in the value column for the current row.
            editRow(table.getItem(table.getSelectionIndex()));
        }
        else
        {
            // The bounds keep the index in range: on row 0 Up does nothing, and on the last row
            // Down does nothing.
            if(e.keyCode == SWT.ARROW_UP && selectedIndex > 0)
            {
                // Check that the values are valid.
                if (!checkTableValues(attributeToCheck))
                    return;
                if(editor.getEditor() != null)
                    editor.getEditor().dispose();
                table.deselectAll();
                table.setSelection(selectedIndex-1);
            }
            else if(e.keyCode == SWT.ARROW_DOWN && selectedIndex < table.getItemCount()-1)
            {
                // Check that the values are valid.
                if (!checkTableValues(attributeToCheck))
                    return;
                if(editor.getEditor() != null)
                    editor.getEditor().dispose();
                table.deselectAll();
                table.setSelection(selectedIndex+1);
            }
        }
    }

    /**
     * Applies the combo's DeviceDefaults to the table. A forceDefaults type disables the table and
     * always writes its IDs. Going from disabled to enabled writes the new type's IDs once as a
     * starting point. Switching between two editable types keeps what the user typed. Unknown
     * combo text leaves everything unchanged.
     */
    public void updateProperties()
    {
        DeviceDefaults curDeviceDefaults = DeviceDefaults.getDeviceDefaults(deviceType.getText());
        if(curDeviceDefaults == null)
            return;

        // Verify if the values were previously not editable by the user
        boolean previouslyEditable = table.getEnabled();
        // previouslyEditable has to be read before setEnabled below changes the table's state.
        boolean setEditable = !curDeviceDefaults.forceDefaults;

        // Any open editor is disposed and detached first, so no Text stays over a table that may
        // be about to be disabled.
        if(editor != null)
        {
            if(editor.getEditor() != null)
            {
                table.deselectAll();
                editor.getEditor().dispose();
                editor.setEditor(null);
            }
        }

        table.setEnabled(setEditable);

        // If the table values were previously not editable, fill the appropriate
        // default values.
        if(!previouslyEditable && table.getEnabled() || curDeviceDefaults.forceDefaults)
        {
            // && binds tighter than ||, so the test reads (was disabled and is now enabled) or
            // forced; e.g. switching from a forced type to an editable one seeds the editable
            // type's default IDs.
            getItemByAttributeName(PRODUCT_ID_ATTRIBUTE_NAME).setText(EDITABLE_COL, Integer.toHexString(curDeviceDefaults.productID));
            getItemByAttributeName(VENDOR_ID_ATTRIBUTE_NAME).setText(EDITABLE_COL, Integer.toHexString(curDeviceDefaults.vendorID));
        }
    }

    /**
     * This method places the cursor on a single item in the table so that its values can be edited by the user.
     * @param item The {@link TableItem} to be edited.
     */
    public void editRow(final TableItem item)
    {
        // Clean up any previous editor control
        Control oldEditor = editor.getEditor();
        // Only one editor exists at a time; the old Text is disposed even when item is null, which
        // just ends editing.
        if (oldEditor != null)
            oldEditor.dispose();

        // Identify the selected row
        if (item == null)
        {
            return;
        }

        // The control that will be the editor must be a child of the Table
        final Text newEditor = new Text(table, SWT.NONE);
        // Takes the table's font and the cell's current text, so the overlay matches the cell it
        // covers.
        newEditor.setFont(table.getFont());
        newEditor.setText(item.getText(EDITABLE_COL));

        // Key presses in the text box are handled the same way as key presses in the table.
        newEditor.addKeyListener(new KeyAdapter()
            {
                @Override
                public void keyPressed(KeyEvent e)
                {
                    keyPressedHandler(e);
                }

            });

        // When the text box changes due to user input,
        // the value in the table will be synchronized appropriately.
        newEditor.addModifyListener(new ModifyListener()
        {
        @Override
        public void modifyText(ModifyEvent e)
        {
            // Reads the Text through the editor rather than newEditor and writes it back into the
            // cell on every change, so the table always holds the live value that checkTableValues
            // and saveData read.
            Text txtValue = (Text)(editor.getEditor());
            editor.getItem().setText(EDITABLE_COL, txtValue.getText());
            setModified();
        }
        });

        // The editor listens to focus-lost events, so that entering the new
        // field's editor will lead to the old editor being evaluated for validity
        // (and probably corrected).
        newEditor.addFocusListener(new FocusAdapter()
        {
        @Override
        public void focusLost(FocusEvent e)
        {
            // Ignore focus loss caused by showing an error message.
            if (_ignoreFocusLostCallback)
                return;

            // Make sure that the edited value is valid.
            String attributeToCheck =  editor.getItem().getText(0);
            // Validates the row the editor covers; an invalid value is reported, and reset by
            // reportInvalidValue, before the empty-text step is reached.
            if (!checkTableValues(attributeToCheck))
                return;

            // An emptied field becomes "0"; that write goes through the ModifyListener, so the
            // cell and _modified follow it.
            if(((Text)editor.getEditor()).getText().length() == 0)
                ((Text)editor.getEditor()).setText("0"); //$NON-NLS-1$
        }
        });

        // Open the edit window and focus on it.
        newEditor.selectAll();
        // setEditor below ties the Text to item's value column; the alignment, grabHorizontal and
        // minimumWidth set in createContents size it.
        newEditor.setFocus();

        // Inform the editor which control and table item are to be associated with one another.
        editor.setEditor(newEditor, item, EDITABLE_COL);
    }


    /**
     * Create contents of the dialog.
     */
    protected void createContents()
    {
        // Application modal, so the main window takes no input while the dialog is open.
        shlProperties = new Shell(SWT.CLOSE | SWT.MIN | SWT.TITLE | SWT.APPLICATION_MODAL);

        shlProperties.setImage(SWTResourceManager.getImage(DeviceProperties.class, "/resources/Intel.ico")); //$NON-NLS-1$
        shlProperties.addShellListener(new ShellAdapter()
            {
                @Override
                public void shellClosed(ShellEvent e)
                {
                    // If the user tries closing the window when it has some
                    // unsaved modifications, ask him for permission.
                    if (_modified)
                    {
                        MessageBox tmpMsgBox = new MessageBox(shlProperties, SWT.ICON_WARNING | SWT.OK | SWT.CANCEL);
                        tmpMsgBox.setText("Closing without saving"); //$NON-NLS-1$
                        tmpMsgBox
                        .setMessage("Some changes will be lost. Are you sure that you want to close the window without saving?"); //$NON-NLS-1$
                        // Anything but OK cancels the close by clearing e.doit; this covers both
                        // the close box and the Cancel button, which also calls close.
                        if (tmpMsgBox.open() != SWT.OK)
                        {
                            e.doit = false;
                            return;
                        }
                    }
                }
            });
        shlProperties.setSize(400, 476);
        shlProperties.setText((_device != null ? _device.getDeviceName() : "Device") + " Properties"); //$NON-NLS-1$

        // Attempt to place the window in the center of the screen
        Rectangle screenBounds = display.getPrimaryMonitor().getBounds();
        Rectangle shellBounds = shlProperties.getBounds();

        // Centres on the primary monitor; e.g. a 1920x1080 monitor at the origin and this 400x476
        // shell give x = 760 and y = 302.
        int x = screenBounds.x + (screenBounds.width - shellBounds.width) / 2;
        int y = screenBounds.y + (screenBounds.height - shellBounds.height) / 2;

        shlProperties.setLocation(x, y);

        // With no layout manager, every widget below is placed by the pixel bounds passed to
        // setBounds.
        shlProperties.setLayout(null);

        btnOk = new Button(shlProperties, SWT.NONE);
        btnOk.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // saveData closes the dialog only when validation passes; otherwise the dialog
                // stays open with the error shown.
                saveData();
            }
        });
        btnOk.setBounds(228, 415, 75, 25);
        btnOk.setText("OK"); //$NON-NLS-1$

        btnCancel = new Button(shlProperties, SWT.NONE);
        btnCancel.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Goes through shellClosed, so unsaved edits still prompt for confirmation.
                shlProperties.close();
            }
        });
        btnCancel.setBounds(309, 415, 75, 25);
        btnCancel.setText("Cancel"); //$NON-NLS-1$

        Group grpBasicProperties = new Group(shlProperties, SWT.NONE);
        grpBasicProperties.setText("Basic Properties"); //$NON-NLS-1$
        grpBasicProperties.setBounds(10, 10, 374, 237);


        // Populate all of the device's properties in a table
        table = new Table(grpBasicProperties, SWT.BORDER | SWT.FULL_SELECTION | SWT.HIDE_SELECTION);
        // Keys pressed on the table itself use the same handler as keys pressed in the editor
        // Text.
        table.addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent e)
            {
                keyPressedHandler(e);
            }
        });
        table.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.NORMAL)); //$NON-NLS-1$
        table.setBounds(10, 51, 354, 176);

        table.setLinesVisible(true);

        // Column 0 (250 px) holds attribute names and column EDITABLE_COL (100 px) holds the
        // values.
        TableColumn tmpColumn = new TableColumn(table, SWT.NONE);
        tmpColumn.setWidth(250);
        tmpColumn.setText("New Column"); //$NON-NLS-1$

        tmpColumn = new TableColumn(table, SWT.NONE);
        tmpColumn.setWidth(100);
        tmpColumn.setText("New Column"); //$NON-NLS-1$

        // Table editor that places a text box over the selected value cell.
        editor = new TableEditor(table);

        Group grpFlags = new Group(shlProperties, SWT.NONE);
        grpFlags.setText("Flags"); //$NON-NLS-1$
        grpFlags.setBounds(10, 353, 374, 56);

        btnExposeTwiceTo = new Button(grpFlags, SWT.CHECK);
        btnExposeTwiceTo.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                setModified();
            }
        });
        btnExposeTwiceTo.setBounds(10, 23, 154, 16);
        btnExposeTwiceTo.setText("Expose twice to host"); //$NON-NLS-1$

        Group grpExposeDeviceTo = new Group(shlProperties, SWT.NONE);
        grpExposeDeviceTo.setText("Expose Device To"); //$NON-NLS-1$
        grpExposeDeviceTo.setBounds(10, 253, 374, 94);

        btnHost = new Button(grpExposeDeviceTo, SWT.CHECK);
        btnHost.addListener(SWT.Selection, e -> setModified());
        btnHost.setBounds(10, 22, 93, 16);
        btnHost.setText("Host"); //$NON-NLS-1$

        btnCsme = new Button(grpExposeDeviceTo, SWT.CHECK);
        btnCsme.addListener(SWT.Selection, e -> setModified());
        btnCsme.setText("CSME"); //$NON-NLS-1$
        btnCsme.setBounds(10, 44, 93, 16);

        btnInternalAlgorithms = new Button(grpExposeDeviceTo, SWT.CHECK);
        btnInternalAlgorithms.addListener(SWT.Selection, e -> setModified());
        btnInternalAlgorithms.setText("Internal Algorithms"); //$NON-NLS-1$
        btnInternalAlgorithms.setBounds(10, 66, 123, 16);

        Label lblTheDeviceWill = new Label(grpBasicProperties, SWT.NONE);
        lblTheDeviceWill.setBounds(10, 25, 166, 15);
        lblTheDeviceWill.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD)); //$NON-NLS-1$
        lblTheDeviceWill.setText("The device will be handled by:"); //$NON-NLS-1$

        // On a READ_ONLY combo setText only selects values already in the list, so fillData and
        // updateProperties depend on the list being filled below first.
        deviceType = new Combo(grpBasicProperties, SWT.READ_ONLY);
        deviceType.setBounds(182, 22, 163, 23);

        deviceTypeHelpButton = new Button(grpBasicProperties, SWT.NONE);

        deviceTypeHelpButton.addSelectionListener(new SelectionAdapter()
        {
            // When clicked, a help message is displayed to the user.
            public void widgetSelected(SelectionEvent e)
            {
                MessageBox tmpMsgBox = new MessageBox(shlProperties, SWT.ICON_INFORMATION | SWT.OK);
                tmpMsgBox.setText("Description"); //$NON-NLS-1$
                tmpMsgBox.setMessage("(This drop-down menu is only relevant when your sensor data is being sent to a Windows OS.)\n\n" +
                        "Almost all of your sensors should be handled by the Microsoft inbox driver. However, it cannot recognize sensors with non-standard HID properties. " +
                "The presence of one such sensor in a device may prevent all of the sensors in that device from being recognized. Therefore, such sensors should be placed in a separate device, to be handled by a different UMDF driver.\n\n" +
                "You can use the Intel-provided UMDF driver to handle sensors with non-standard HID properties. Alternatively, if you have a UMDF driver of your own you\u2019d like to use, select \u201cthird-party\u201d, and enter the Product ID and Device ID that your driver uses to recognize this device."); //$NON-NLS-1$

                tmpMsgBox.open();
            }
        });
        deviceTypeHelpButton.setVisible(true);
        deviceTypeHelpButton.setText("?"); //$NON-NLS-1$
        deviceTypeHelpButton.setBounds(347, 22, 17, 23);

        // Each user choice re-applies the defaults, which may overwrite or lock the ID rows.
        deviceType.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    // Apply the defaults of the selected device type.
                    updateProperties();
                }
            });

            // Lists every DeviceDefaults constant by friendly name in enum order;
            // getDeviceDefaults maps the chosen name back to its constant.
            deviceType.removeAll();
            for(DeviceDefaults d : DeviceDefaults.values())
            {
                deviceType.add(d.friendlyName);
            }

        // Left-aligned, full-width overlay at least 50 pixels wide, applied by every later
        // setEditor call.
        editor.horizontalAlignment = SWT.LEFT;
        editor.grabHorizontal = true;
        editor.minimumWidth = 50;

        // Handle the clicking of a table item
        table.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    // Clicking a row opens its editor straight away; e.item is the clicked
                    // TableItem.
                    editRow((TableItem)e.item);
                }
            });
        }
}
