/*
 * Abstract base for fixes attached to validation issues. A subclass is built for a sensor, a
 * device or a PDT file, optionally with the issue it addresses; fix() then applies the change and
 * getFixDescription() labels it. The getModified accessors return whichever targets the
 * constructor stored, and any target that constructor did not set stays null. Implementing the
 * calibration-editor and sensor-modifier opener interfaces lets a fixer serve where those
 * interfaces are expected. Most of those callbacks are empty; only adding a calibration, the
 * sensor check and the device lookup act, and they act on the stored targets.
 */
package galveRen.validation;

import galveRen.CalibrationPayload;
import galveRen.Device;
import galveRen.PdtFile;
import galveRen.Sensor;
import galveRen.gui.SensorModifier;
import galveRen.gui.SensorModifierOpener;
import galveRen.gui.calibration.CalibrationEditorOpener;

/**
 * Base class to be extended by the custom fixers of the validation issues.
 */
public abstract class Fixer implements CalibrationEditorOpener, SensorModifierOpener
{
    protected Sensor _sensor; // Will hold if the fixer is operating on a sensor issue
    protected Device _device; // Will hold if the fixer is operating on a device issue
    protected PdtFile _pdtFile; // Will hold if the fixer is operating on a pdt file issue
    protected Validator.Issue _issue; // Will hold the issue which the fixer is addressing
    /**
     * Free text set by callers through setIssueMessage; it is not derived from _issue.
     */
    private String _issueMessage;

    /**
     * @param sensor A fixer for a sensor
     */
    public Fixer(final Sensor sensor)
    {
        _sensor = sensor;
    }

    /**
     * @param sensor the sensor
     * @param issue The issue to fix
     */
    public Fixer(final Sensor sensor, final Validator.Issue issue)
    {
        // Delegating to the single-target constructor sets only _sensor, so _device and _pdtFile
        // stay null.
        this(sensor);
        _issue = issue;
    }

    /**
     * @param device A fixer for a device
     */
    public Fixer(final Device device)
    {
        _device = device;
    }

    /**
     * @param device The device
     * @param issue The issue to fix
     */
    public Fixer(final Device device, final Validator.Issue issue)
    {
        this(device);
        _issue = issue;
    }

    /**
     * @param pdtFile A fixer for a pdt file
     */
    public Fixer(final PdtFile pdtFile)
    {
        _pdtFile = pdtFile;
    }

    /**
     * @param pdtFile The PDT file
     * @param issue The issue to fix
     */
    public Fixer(final PdtFile pdtFile, final Validator.Issue issue)
    {
        this(pdtFile);
        _issue = issue;
    }

    /**
     * @param sensor A fixer for a sensor
     * @param device the device holding the sensor
     * @param pdtFile the PDT file holding the device
     */
    public Fixer(final Sensor sensor, final Device device, final PdtFile pdtFile)
    {
        // Set the sensor
        _sensor = sensor;
        // Set the device (may be the same the sensor belongs to)
        _device = device;
        // Set the PDT file
        _pdtFile = pdtFile;
    }

    /**
     * @param issue The issue to fix
     * @param sensor A fixer for a sensor
     * @param device the device holding the sensor
     * @param pdtFile the PDT file holding the device
     */
    public Fixer(final Validator.Issue issue, final Sensor sensor, final Device device, final PdtFile pdtFile)
    {
        // Sets all three targets first, then the issue.
        this(sensor, device, pdtFile);
        _issue = issue;
    }

    /**
     * Perform the fix
     */
    public abstract void fix();

    /**
     * Returns a brief display string describing how fix() acts.
     */
    public abstract String getFixDescription();

    public PdtFile getModifiedPdtFile()
    {
        return _pdtFile;
    }

    public Device getModifiedDevice()
    {
        return _device;
    }

    public Sensor getModifiedSensor()
    {
        return _sensor;
    }

    public String getIssueMessage()
    {
        // Never returns null: an unset message reads as an empty string.
        return _issueMessage != null ? _issueMessage : "";
    }

    public void setIssueMessage(final String message)
    {
        _issueMessage = message;
    }

    @Override
    public void refreshCalibrationData()
    {

    }

    @Override
    public void addNewCalibration(final Sensor sens, final CalibrationPayload calibrationPayload)
    {
        // The payload goes to the fixer's own sensor, not to the sens argument; nothing happens
        // when no sensor was stored.
        if (_sensor != null)
        {
            _sensor.addPayload(calibrationPayload);
        }
    }

    @Override
    public void addSensor(final Sensor sensor)
    {

    }

    @Override
    public void setModified()
    {

    }

    @Override
    public boolean hasSensorInTable(final Sensor sensor)
    {
        // Reference comparison: true only for the exact sensor object this fixer holds.
        return sensor == _sensor;
    }

    @Override
    public Device getCurrentDevice()
    {
        // Null unless a constructor taking a device was used.
        return _device;
    }

    @Override
    public void refresh()
    {

    }

    @Override
    public void selectSensor(final Sensor sensor)
    {

    }

    @Override
    public void onSensorModifierClose(final SensorModifier sensorModifier)
    {

    }
}
