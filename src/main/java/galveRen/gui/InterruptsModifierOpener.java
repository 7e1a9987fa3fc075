/*
 * Callbacks an InteruptsModifier dialog uses on the table of GPIO lines that opened it: reading,
 * adding and updating lines, marking the opener modified, and the shell to use as parent. Line
 * values are keyed "purpose", "purposeID", "pinNumber" and "modeGpio".
 */
package galveRen.gui;

import java.util.HashMap;

import org.eclipse.swt.widgets.Shell;

public interface InterruptsModifierOpener {
	public void setModified();
	public int[] getGpioSelectionIndices();
	public int getGpioCount();
	public HashMap<String, String> getLineValues(int line);
	public void addGpioToTable(String purposeID, String pinNumber, String modeGpio);
	public void updateGpioLine(int line, HashMap<String, String> gpioValues);
	public Shell getShell();
}
