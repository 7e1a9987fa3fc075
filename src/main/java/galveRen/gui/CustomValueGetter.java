/*
 * Small modal dialog opened by SensorModifier when the "Custom value..." item of a basic-details
 * combo is chosen. It asks for a number; OK writes the number as text into the source combo,
 * leaving no item selected so the caller parses it as an integer, and moves the focus to the next
 * control in tab order. Cancel leaves the combo as the caller left it (empty).
 */
package galveRen.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class CustomValueGetter {

	protected Shell shlCustomValue;
	private Display display;
	private SensorModifier _parent;
	/**
	 * The combo that receives the typed value.
	 */
	private Combo _source;
	/**
	 * Gets the focus after OK.
	 */
	private Control _next;
	private Text valueText;

	/**
	 * @param parent The opening sensor modifier
	 * @param source The combo that receives the value
	 * @param next The control that gets the focus after OK
	 */
	public CustomValueGetter(SensorModifier parent, Combo source, Control next) {
		_parent = parent;
		_source = source;
		_next = next;
	}

	/**
	 * Open the window
	 */
	public void open() {
		display = Display.getDefault();
		createContents();
		shlCustomValue.open();
		shlCustomValue.layout();
		while (!shlCustomValue.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/**
	 * Writes the typed number into the source combo and moves the focus on. Text that is not a
	 * non-negative integer is refused and the dialog stays open; range checks are left to the
	 * caller.
	 */
	public void save() {
		String value = valueText.getText().trim();
		try {
			if (Integer.valueOf(value) < 0) {
				throw new NumberFormatException();
			}
		} catch (NumberFormatException e) {
			MessageBox mb = new MessageBox(shlCustomValue, SWT.ICON_ERROR | SWT.OK);
			mb.setText("Invalid Value");
			mb.setMessage("Please enter a non-negative integer.");
			mb.open();
			valueText.setFocus();
			return;
		}
		// deselectAll also empties the combo's text, so it comes first.
		_source.deselectAll();
		_source.setText(value);
		shlCustomValue.close();
		_next.setFocus();
	}

	/**
	 * Create contents of the window
	 */
	protected void createContents() {
		shlCustomValue = new Shell(_parent.getShell(), SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE);
		shlCustomValue.setImage(SWTResourceManager.getImage(CustomValueGetter.class, "/resources/Intel.ico"));
		shlCustomValue.setSize(300, 140);
		shlCustomValue.setText("Custom Value");

		final Rectangle monitor_rect = display.getPrimaryMonitor().getBounds();
		final Rectangle shell_rect = shlCustomValue.getBounds();
		final int x = monitor_rect.x + (monitor_rect.width - shell_rect.width) / 2;
		final int y = monitor_rect.y + (monitor_rect.height - shell_rect.height) / 2;
		shlCustomValue.setLocation(x, y);

		Label lblValue = new Label(shlCustomValue, SWT.NONE);
		lblValue.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.NORMAL));
		lblValue.setBounds(10, 17, 100, 15);
		lblValue.setText("Custom value:");

		valueText = new Text(shlCustomValue, SWT.BORDER);
		valueText.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.NORMAL));
		valueText.setBounds(116, 14, 158, 21);

		Button btnOK = new Button(shlCustomValue, SWT.NONE);
		btnOK.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				save();
			}
		});
		btnOK.setText("OK");
		btnOK.setBounds(118, 66, 75, 25);
		// Enter in the text field presses OK.
		shlCustomValue.setDefaultButton(btnOK);

		Button btnCancel = new Button(shlCustomValue, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shlCustomValue.close();
			}
		});
		btnCancel.setText("Cancel");
		btnCancel.setBounds(199, 66, 75, 25);
	}
}
