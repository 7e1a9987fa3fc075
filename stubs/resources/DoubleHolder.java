/*
 * Replacement written from this project's callers; it is not the original outside widget
 * library. A decimal number field: it wraps an SWT Text placed directly in the parent and shows
 * values with a fixed number of fractional digits. Values are clamped to [minimum, maximum] when
 * set and when read. Text is parsed with '.' as decimal separator whatever the locale.
 */
package resources;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DoubleHolder {
	private final Text _text;
	private final int _precision;
	private double _minimum = -Double.MAX_VALUE;
	private double _maximum = Double.MAX_VALUE;

	/**
	 * @param parent composite the field is placed in
	 * @param style SWT style bits of the text field
	 * @param shell the dialog's shell; accepted for the callers, not needed here
	 * @param precision number of fractional digits kept and shown
	 */
	public DoubleHolder(Composite parent, int style, Shell shell, int precision) {
		_text = new Text(parent, style);
		_precision = precision;
		setValue(0);
	}

	/**
	 * Parses the text, rounds it to the precision and clamps it to the range.
	 * @throws NumberFormatException when the text is not a finite decimal number
	 */
	public double getValue() {
		BigDecimal value = new BigDecimal(_text.getText().trim()).setScale(_precision, RoundingMode.HALF_UP);
		return clamp(value.doubleValue());
	}

	/**
	 * Shows the value, clamped to the range, with the precision's number of fractional digits.
	 * The modify listeners run when the text changes.
	 */
	public void setValue(double value) {
		_text.setText(BigDecimal.valueOf(clamp(value)).setScale(_precision, RoundingMode.HALF_UP).toPlainString());
	}

	public void setMinimum(double minimum) {
		_minimum = minimum;
	}

	public void setMaximum(double maximum) {
		_maximum = maximum;
	}

	private double clamp(double value) {
		return Math.max(_minimum, Math.min(_maximum, value));
	}

	public void addModifyListener(ModifyListener listener) {
		_text.addModifyListener(listener);
	}

	public void setEnabled(boolean enabled) {
		_text.setEnabled(enabled);
	}

	public void setBounds(int x, int y, int width, int height) {
		_text.setBounds(x, y, width, height);
	}

	public void setFont(Font font) {
		_text.setFont(font);
	}
}
