/*
 * Callbacks a calibration editor uses to return a new or edited payload to the dialog that opened
 * it.
 */
package galveRen.gui.calibration;

import galveRen.CalibrationPayload;
import galveRen.Device;
import galveRen.Sensor;

public interface CalibrationEditorOpener {
	public void refreshCalibrationData();
	public void addNewCalibration(Sensor sensor, CalibrationPayload payload);
	public void setModified();
	public boolean hasSensorInTable(Sensor sensor);
	public Device getCurrentDevice();
}
