/*
 * Supplies icons and column text for the PDT tree and table viewers. getIssueImage maps an issue
 * type and an active flag to an icon file under /resources/. getObjectImage reduces a validatable
 * object's issues to the most severe one and asks getIssueImage for its icon; IssuesLabelProvider
 * reuses both as static helpers. getColumnHeader and getColumnText share column indices 0 to 9.
 * Column 0 carries the icon and object kind, and the other columns describe a sensor's LUID, bus
 * payload, GPIOs and calibration.
 */
package galveRen.gui.treeViewer;

import java.util.ArrayList;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.wb.swt.SWTResourceManager;

import galveRen.BusPayload;
import galveRen.Device;
import galveRen.IValidatable;
import galveRen.PdtFile;
import galveRen.Sensor;
import galveRen.validation.Validator.Issue;
import galveRen.validation.Validator.Issue.IssueType;

/**
 * Provides Labels / Images for the PDT_Editor TreeViewer / TableViewer
 */
public class PdtLabelProvider implements ITableLabelProvider
{
    private static final int ACTIVE_ISSUE = 1;
    private static final int IGNORED_ISSUE = 2;

    /**
     * Default Constructor
     */
    public PdtLabelProvider()
    {
    }

    /**
     * @param listener listener
     */
    @Override
    public void addListener(final ILabelProviderListener listener)
    {
    }

    @Override
    public void dispose()
    {
    }

    /**
     * @param element element
     * @param property property
     * @return False
     */
    @Override
    public boolean isLabelProperty(final Object element, final String property)
    {
        return false;
    }

    /**
     * @param listener listener
     */
    @Override
    public void removeListener(final ILabelProviderListener listener)
    {
    }

    /**
     * @param type of issue
     * @param active true if issue is active, false if ignored
     * @return The Image for the specified type of issue
     */
    public static Image getIssueImage(final IssueType type, final boolean active)
    {
        // Stays null for a type not matched below, in which case no image is returned.
        String fileName = null;
        if (type == null)
        {
            // A null type means there is nothing to report, shown with the OK icon.
            fileName = "OK.png";
        }
        else
        {
            switch (type)
            {
            case CRITICAL:
                // Active issues use the colored icon, ignored ones the gray variant of the same
                // type.
                fileName = active ? "error.png" : "error_gray.png";
                break;
            case WARNING:
                fileName = active ? "warning.png" : "warning_gray.png";
                break;
            case NOTIFICATION:
                fileName = active ? "info.png" : "info_gray.png";
                break;
            default:
                break;
            }
        }

        if (fileName != null)
        {
            // The path is resolved by SWTResourceManager relative to PdtContentProvider's class;
            // the image is obtained from SWTResourceManager, not created here.
            return SWTResourceManager.getImage(PdtContentProvider.class, "/resources/" + fileName);
        }
        return null;
    }

    /*
     * Get the Image for any of the PDT_Editor objects (PDT file, devices, sensors)
     */
    public static Image getObjectImage(final Object obj)
    {
        if (obj instanceof IValidatable)
        {
            // The issues are split below by isIgnored, so this list may hold both ignored and
            // non-ignored issues.
            final ArrayList<Issue> issues = ((IValidatable)obj).getAllActiveIssues();
            // Worst type seen so far in each group; null until the first issue of that group
            // arrives.
            IssueType issuesIgnoredMaxType = null;
            IssueType issuesActiveMaxType = null;

            for (final Issue issue : issues)
            {
                // IssueType ordinals run from CRITICAL (0) to NOTIFICATION (2), so compareTo(X) >
                // 0 means the recorded worst type is less severe than X, and X replaces it.
                // Example: active WARNING, ignored NOTIFICATION and ignored CRITICAL give WARNING
                // as the active maximum and CRITICAL as the ignored maximum.
                switch (issue._issueType)
                {
                case CRITICAL:
                    if (issue.isIgnored() && (issuesIgnoredMaxType == null
                        || issuesIgnoredMaxType.compareTo(IssueType.CRITICAL) > 0))
                    {
                        issuesIgnoredMaxType = IssueType.CRITICAL;
                    }
                    else if (!issue.isIgnored() && (issuesActiveMaxType == null
                        || issuesActiveMaxType.compareTo(IssueType.CRITICAL) > 0))
                    {
                        issuesActiveMaxType = IssueType.CRITICAL;
                    }
                    break;

                case WARNING:
                    if (issue.isIgnored() && (issuesIgnoredMaxType == null
                        || issuesIgnoredMaxType.compareTo(IssueType.WARNING) > 0))
                    {
                        issuesIgnoredMaxType = IssueType.WARNING;
                    }
                    else if (!issue.isIgnored() && (issuesActiveMaxType == null
                        || issuesActiveMaxType.compareTo(IssueType.WARNING) > 0))
                    {
                        issuesActiveMaxType = IssueType.WARNING;
                    }
                    break;

                case NOTIFICATION:
                    if (issue.isIgnored() && (issuesIgnoredMaxType == null
                        || issuesIgnoredMaxType.compareTo(IssueType.NOTIFICATION) > 0))
                    {
                        issuesIgnoredMaxType = IssueType.NOTIFICATION;
                    }
                    else if (!issue.isIgnored() && (issuesActiveMaxType == null
                        || issuesActiveMaxType.compareTo(IssueType.NOTIFICATION) > 0))
                    {
                        issuesActiveMaxType = IssueType.NOTIFICATION;
                    }
                    break;
                }
            }

            // Any non-ignored issue wins over ignored ones regardless of severity: an active
            // WARNING beside an ignored CRITICAL shows the colored warning icon. With no issues,
            // both values are null and getIssueImage(null, false) gives the OK icon.
            if (issuesActiveMaxType != null)
            {
                return getIssueImage(issuesActiveMaxType, true);
            }
            else
            {
                return getIssueImage(issuesIgnoredMaxType, false);
            }
        }

        return null;
    }

    /**
     * @param element element
     * @param columnIndex columnIndex
     * @return The Image for the specified column index of the specified element Line
     */
    @Override
    public Image getColumnImage(final Object element, final int columnIndex)
    {
        // Only the first column carries an icon.
        if (columnIndex != 0)
        {
            return null;
        }
        return getObjectImage(element);
    }

    /** Returns the column header for the specified column index */
    public static String getColumnHeader(final int columnIndex)
    {
        // Indices must match the cases in getColumnText; column 0 has an empty header because it
        // holds the icon and the object kind.
        switch (columnIndex)
        {
        case 0:
            return "";
        case 1:
            return "Sensor Type";
        case 2:
            return "Model";
        case 3:
            return "Instance";
        case 4:
            return "Flags";
        case 5:
            return "LUID";
        case 6:
            return "Bus Type";
        case 7:
            return "Bus Address";
        case 8:
            return "GPIO Interrupts";
        case 9:
            return "Calibration Set";
        }
        // An index outside 0 to 9 gives no header.
        return null;
    }

    /** Returns the column text for the specified column index of the specified element */
    @Override
    public String getColumnText(final Object element, final int columnIndex)
    {
        if (element instanceof PdtFile)
        {
            // Files and devices fill only column 0; their other columns fall through to null.
            if (columnIndex == 0)
            {
                return "PDT File";
            }
        }

        else if (element instanceof Device)
        {
            if (columnIndex == 0)
            {
                return ((Device)element).getDeviceShortName();
            }
        }
        else if (element instanceof Sensor)
        {
            final Sensor sens = (Sensor)element;
            // May be null for a sensor without a bus payload, in which case columns 6 and 7 show
            // nothing.
            final BusPayload busPayload = sens.getBusPayload();
            switch (columnIndex)
            {
            case 0:
                // Column 0 names the sensor kind from the LUID's physical flag, giving "Physical
                // Sensor" or "Virtual Sensor".
                return (sens.getLuid().getIsPhysical() ? "Physical" : "Virtual") + " Sensor";
            case 1:
                return sens.getLuid().getSensorTypeIdStr();
            case 2:
                return sens.getLuid().getSensorSubTypeIdStr();
            case 3:
                return String.valueOf(sens.getLuid().getInstanceId());
            case 4:
                return sens.getLuid().getFlagsStr();
            case 5:
                return sens.getLuid().getHexValue();
            case 6:
                return busPayload != null ? busPayload.getBusTypeName() : null;
            case 7:
                return busPayload != null ? busPayload.getFormattedHexBusAddress() : null;
            case 8:
                return sens.getUsedGPIOsStr();
            case 9:
                return sens.getCalibrationStatus();
            }
        }

        // Also reached for unknown element types and for sensor columns beyond 9.
        return null;
    }
}
