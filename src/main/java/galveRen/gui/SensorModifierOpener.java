/*
 * Callbacks a SensorModifier uses to report back to the window that opened it: adding a new
 * sensor, refreshing and marking the opener modified, selecting the saved sensor, and closing.
 */
package galveRen.gui;

import galveRen.Sensor;

public interface SensorModifierOpener {
	public void setModified();
	public void refresh();
	public void selectSensor(Sensor sensor);
	public void onSensorModifierClose(SensorModifier sensorModifier);
	public void addSensor(Sensor sensor);
}
