/*
 * Replacement written from this project's callers; it is not the original outside widget
 * library. A whole-number field used like an SWT Spinner: it wraps an SWT Spinner placed
 * directly in the parent. The minimum defaults to 0 and the maximum to Integer.MAX_VALUE, so
 * values set before setMaximum are kept. A programmatic setSelection always fires the modify
 * listeners.
 */
package resources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

public class CustomSpinner {
	private final Spinner _spinner;

	/**
	 * @param parent composite the spinner is placed in
	 * @param style SWT style bits of the spinner (SWT.BORDER at every caller)
	 * @param shell the dialog's shell; accepted for the callers, not needed here
	 */
	public CustomSpinner(Composite parent, int style, Shell shell) {
		_spinner = new Spinner(parent, style);
		_spinner.setMinimum(0);
		_spinner.setMaximum(Integer.MAX_VALUE);
	}

	/**
	 * @return the wrapped SWT spinner, e.g. as a target for focus
	 */
	public Spinner getBasicSpinner() {
		return _spinner;
	}

	public void addModifyListener(ModifyListener listener) {
		_spinner.addModifyListener(listener);
	}

	/**
	 * Returns the value shown, clamped to [minimum, maximum]. Text being typed is read as it
	 * stands; text that is not a whole number gives the spinner's last accepted value.
	 */
	public int getSelection() {
		try {
			long value = Long.parseLong(_spinner.getText().trim());
			return (int)Math.max(_spinner.getMinimum(), Math.min(_spinner.getMaximum(), value));
		} catch (NumberFormatException e) {
			return _spinner.getSelection();
		}
	}

	/**
	 * Sets the value (clamped to the range by the spinner) and fires the modify listeners, also
	 * when the text shown stays the same.
	 */
	public void setSelection(int value) {
		String before = _spinner.getText();
		_spinner.setSelection(value);
		if (_spinner.getText().equals(before)) {
			_spinner.notifyListeners(SWT.Modify, new Event());
		}
	}

	/**
	 * @return the text as shown, a plain decimal number unless the user typed something else
	 */
	public String getText() {
		return _spinner.getText();
	}

	public void setMinimum(int value) {
		_spinner.setMinimum(value);
	}

	public void setMaximum(int value) {
		_spinner.setMaximum(value);
	}

	public boolean isEnabled() {
		return _spinner.isEnabled();
	}

	public void setEnabled(boolean enabled) {
		_spinner.setEnabled(enabled);
	}

	public void setBounds(int x, int y, int width, int height) {
		_spinner.setBounds(x, y, width, height);
	}

	public void setFont(Font font) {
		_spinner.setFont(font);
	}

	public void setToolTipText(String text) {
		_spinner.setToolTipText(text);
	}
}
