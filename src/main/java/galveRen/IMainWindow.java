/*
 * What the dialogs opened from the main window may ask of it: mark the data as modified, redraw
 * it, and manage the Sensor Modifier windows it keeps open.
 */
package galveRen;

import java.util.ArrayList;

import galveRen.gui.SensorModifier;

public interface IMainWindow {

	/** Marks the shown data as changed and not yet saved. */
	public void setModified();

	/** Redraws the window from the current data. */
	public void refresh();

	/** The Sensor Modifier windows that are currently open. */
	public ArrayList<SensorModifier> getOpenedSensorModifiers();

	/** Closes every open Sensor Modifier window; throws CancellationException if one stays open. */
	public void closeAllSensorModifiers();

	public void addSensor(Sensor sensor);
}
