/*
 * Shows a fixed-size modal About window with a logo, the product description, the version string
 * and the supported PDT format versions, closed by a Close button. main installs the display's
 * data-binding realm as the default and opens the window inside it. open fetches the version
 * first, then builds the widgets, then runs the SWT event loop until the shell is disposed. The
 * static display is shared by main, open and the centering code in createContents.
 */
package galveRen;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.jface.databinding.swt.SWTObservables;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.wb.swt.SWTResourceManager;

public class About {
	/**
	 * Static so that main and the window share it. open assigns it again before createContents
	 * uses it for centering, so open also works when main never ran.
	 */
	private static Display display;
	private DataBindingContext m_bindingContext;
	
	public static void main(String[] args) 
	{
		display = Display.getDefault();
		// Data binding needs a default realm. run blocks in open's event loop, so the display's
		// realm stays the default for as long as the window is shown.
		Realm.runWithDefault(SWTObservables.getRealm(display), new Runnable() {
			public void run() 
			{
				try {
					About window = new About();
					window.open();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Reads the version property.
	 */
	public String getVersionString()
	{
		String version = null;
		// Any failure to get the store is printed and leaves _infoStore as it was (null on a first
		// call), so the method falls back instead of throwing.
		try 
		{
			_infoStore = InformationStore.getInstance();
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		if(_infoStore != null)
		{
			version = _infoStore.getProperty(InformationStore.PROPERTY_NAME_VERSION);
		}
		// A missing store and a missing property both end in the placeholder text, so callers
		// always get a non-null string.
		if(version == null)
		{
			System.err.println("Could not find the 'version' property.");
			version = "<Unknown Version>";
		}
		return version;
	}
	
	private String _version = null;
	
	/**
	 * Open the window.
	 */
	public void open() {
		// Must run before createContents, which puts _version into the version label.
		_version = getVersionString();
		display = Display.getDefault();
		createContents();
		shell.open();
		shell.layout();		

		// Blocks until the shell is disposed, which the Close button causes through shell.close().
		// Sleeping when no event is pending avoids a busy loop.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		formToolkit.dispose();
	}

	/**
	 * Create contents of the window.
	 */
	protected Shell shell;
	private InformationStore _infoStore;
	private final FormToolkit formToolkit = new FormToolkit(Display.getDefault());
	protected void createContents() {
		shell = new Shell(SWT.APPLICATION_MODAL | SWT.BORDER);
		shell.setSize(600, 204);
		shell.setText("SWT Application");	
		
		Composite composite = new Composite(shell, SWT.BORDER);
		composite.setBounds(23, 22, 188, 156);
		formToolkit.adapt(composite);
		formToolkit.paintBordersFor(composite);
				
		// center 
		Rectangle bounds = display.getPrimaryMonitor().getBounds();
		Rectangle rect = shell.getBounds();
		// Centers the window on the primary monitor. For a 1920x1080 monitor at 0,0 and this
		// 600x204 shell, x = (1920 - 600) / 2 = 660 and y = (1080 - 204) / 2 = 438.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		shell.setLocation(x, y);
		// With no layout, each child keeps the absolute bounds it is given below.
		shell.setLayout(null);
		
		Label lblIntel = new Label(composite, SWT.NONE);
		lblIntel.setBounds(10, 10, 162, 136);
		lblIntel.setImage(SWTResourceManager.getImage(About.class, "/resources/intelLogo.PNG"));
		
		formToolkit.adapt(lblIntel, true, true);
		
		Label lblDescription = new Label(shell, SWT.NONE);
		lblDescription.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.BOLD));
		lblDescription.setBounds(232, 22, 356, 52);
		lblDescription.setText("Intel\u00AE Integrated Sensor Solution\r\nPlatform Description Table (PDT) Editor");
		
		Label lblVersion = new Label(shell, SWT.NONE);
		lblVersion.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.NORMAL));
		lblVersion.setBounds(232, 70, 58, 25);
		lblVersion.setText("Version:");
		
		Label lblVersionNum = new Label(shell, SWT.NONE);
		lblVersionNum.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.NORMAL));
		lblVersionNum.setText(_version);
		lblVersionNum.setBounds(296, 70, 269, 25);
		
		Button btnClose = new Button(shell, SWT.NONE);
		btnClose.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});
		btnClose.setBounds(513, 167, 75, 25);
		formToolkit.adapt(btnClose, true, true);
		btnClose.setText("Close");
		
		Label lblPdtFormatVersion = new Label(shell, SWT.NONE);
		// Supported PDT format versions range from 0 to 4
		if (DataStore.MIN_SUPPORTED_PDT_VERSION == DataStore.MAX_SUPPORTED_PDT_VERSION)
		{
			lblPdtFormatVersion.setText("Supported PDT format version: " + DataStore.MIN_SUPPORTED_PDT_VERSION);
		}
		else
		{
			lblPdtFormatVersion.setText("Supported PDT format versions: " + DataStore.MIN_SUPPORTED_PDT_VERSION + " to " +
					DataStore.MAX_SUPPORTED_PDT_VERSION);
		}
		lblPdtFormatVersion.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.NORMAL));
		lblPdtFormatVersion.setBounds(232, 101, 300, 25);
		
		m_bindingContext = initDataBindings();

	}
	protected DataBindingContext initDataBindings() {
		DataBindingContext bindingContext = new DataBindingContext();
		return bindingContext;
	}
}
