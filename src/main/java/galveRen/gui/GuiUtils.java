/*
 * Small helpers shared by the editor windows: an unsaved-change tracker (WindowProperties),
 * matching a combo's text to one of its items, balloon tooltips, and background highlighting of
 * controls that carry validation issues.
 */
package galveRen.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolTip;

import resources.CustomSpinner;

public class GuiUtils {
	// Light background colours for the three issue levels.
	private static final Color ERROR_BACKGROUND = new Color(255, 204, 204);
	private static final Color WARNING_BACKGROUND = new Color(255, 255, 204);
	private static final Color INFO_BACKGROUND = new Color(204, 229, 255);

	/**
	 * Tracks whether a window holds unsaved changes. Every setModified call is reported to
	 * onModification.
	 */
	public static abstract class WindowProperties {
		private boolean _modified = false;

		protected abstract void onModification();

		public void setModified(boolean modified) {
			_modified = modified;
			onModification();
		}

		public boolean isModified() {
			return _modified;
		}
	}

	/**
	 * Sets the given combo selection according to the current value of the combo. The text is
	 * first matched to an item by name; otherwise, when it is a number (decimal or "0x" hex), to
	 * the first item holding the same number. An item that already is selected and matches
	 * stays selected. When nothing matches, the text is left as typed.
	 * @param combo a Combo containing numerical (Hex or decimal) values or names
	 * @return true if an item is selected
	 */
	public static boolean chooseComboItemByValue(Combo combo) {
		String text = combo.getText().trim();
		String[] items = combo.getItems();

		int current = combo.getSelectionIndex();
		if (current >= 0 && current < items.length && items[current].trim().equals(text)) {
			return true;
		}

		for (int i = 0; i < items.length; i++) {
			if (items[i].trim().equals(text)) {
				combo.select(i);
				return true;
			}
		}

		Long value = parseNumber(text);
		if (value != null) {
			for (int i = 0; i < items.length; i++) {
				if (value.equals(parseNumber(items[i].trim()))) {
					combo.select(i);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Parses decimal or "0x"/"0X" hexadecimal text; null when it is neither.
	 */
	private static Long parseNumber(String text) {
		try {
			if (text.startsWith("0x") || text.startsWith("0X")) {
				return Long.parseLong(text.substring(2), 16);
			}
			return Long.parseLong(text);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Shows a tooltip with the given text at a screen location.
	 * @param style ToolTip style bits, e.g. SWT.BALLOON
	 * @param autoHide whether the tooltip hides itself after a while
	 * @return the visible tooltip
	 */
	public static ToolTip showToolTip(Shell shell, Point location, String text, int style, boolean autoHide) {
		ToolTip toolTip = new ToolTip(shell, style);
		toolTip.setMessage(text);
		toolTip.setAutoHide(autoHide);
		toolTip.setLocation(location);
		toolTip.setVisible(true);
		return toolTip;
	}

	/**
	 * Shows a balloon pointing at the bottom middle of a control. It hides itself after a while.
	 * @return the visible balloon
	 */
	public static ToolTip showBalloon(Shell shell, Control control, String text) {
		Point size = control.getSize();
		Point location = control.toDisplay(size.x / 2, size.y);
		return showToolTip(shell, location, text, SWT.BALLOON | SWT.ICON_WARNING, true);
	}

	public static void highlightItemError(Object item) {
		highlightItem(item, ERROR_BACKGROUND);
	}

	public static void highlightItemWarning(Object item) {
		highlightItem(item, WARNING_BACKGROUND);
	}

	public static void highlightItemInfo(Object item) {
		highlightItem(item, INFO_BACKGROUND);
	}

	/**
	 * Sets the background of a control, or of a CustomSpinner's spinner.
	 */
	private static void highlightItem(Object item, Color color) {
		Control control = (item instanceof CustomSpinner) ? ((CustomSpinner)item).getBasicSpinner() : (Control)item;
		control.setBackground(color);
	}
}
