/*
 * A window that edits one calibration payload format. open returns only after the window is
 * disposed.
 */
package galveRen.gui.calibration;

public interface CalibrationEditor {
	public void open();
	public String getCalibrationFormatName();
}
