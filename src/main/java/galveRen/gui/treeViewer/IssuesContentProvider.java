/*
 * Supplies a JFace tree of validation problems: a PDT file at the top, then devices, then sensors,
 * with each level's own active issues as leaves. getElements passes the viewer input to
 * getChildren. getChildren lists an element's own active issues, then only those child objects
 * that getObjectsWithActiveIssues finds still carrying an active issue, so clean branches never
 * appear. getParent walks back up through the DataStore singleton. hasChildren only tests whether
 * getChildren returned anything.
 */
package galveRen.gui.treeViewer;

import java.util.ArrayList;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

import galveRen.DataStore;
import galveRen.Device;
import galveRen.IValidatable;
import galveRen.PdtFile;
import galveRen.Sensor;
import galveRen.validation.Validator;

public class IssuesContentProvider implements ITreeContentProvider
{
    @Override
    public void dispose()
    {
    }

    @Override
    public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput)
    {
    }

    /**
     * Keeps the input order and builds a new list, leaving the input unchanged; an empty input
     * yields an empty list.
     */
    public static ArrayList<IValidatable> getObjectsWithActiveIssues(final ArrayList<IValidatable> objArray)
    {
        final ArrayList<IValidatable> returnArray = new ArrayList<>();
        for (final IValidatable obj : objArray)
        {
            if (obj.getAllActiveIssues().size() > 0)
            {
                returnArray.add(obj);
            }
        }

        return returnArray;
    }

    @Override
    public Object[] getChildren(final Object parentElement)
    {
        final ArrayList<Object> childArray = new ArrayList<>();

        if (parentElement instanceof PdtFile)
        {
            final PdtFile pdtFile = (PdtFile)parentElement;

            // A file with no active issues gets no children at all, so none of its devices are
            // listed.
            if (pdtFile.getAllActiveIssues().size() == 0)
            {
                return null;
            }

            // Own issues are added before devices, so the file's direct issues appear above the
            // device branches.
            childArray.addAll(pdtFile.getActiveIssues());

            childArray.addAll(getObjectsWithActiveIssues(new ArrayList<IValidatable>(pdtFile.getDevices())));

            return childArray.toArray();
        }
        else if (parentElement instanceof Device)
        {
            final Device device = (Device)parentElement;

            // Returns before collecting sensors when the device has nothing to show.
            if (device.getAllActiveIssues().size() == 0)
            {
                return new Object[0];
            }

            childArray.addAll(device.getActiveIssues());

            childArray.addAll(getObjectsWithActiveIssues(new ArrayList<IValidatable>(device.getSensors())));

            return childArray.toArray();
        }
        else if (parentElement instanceof Sensor)
        {
            final Sensor sensor = (Sensor)parentElement;

            if (sensor.getAllActiveIssues().size() == 0)
            {
                return new Object[0];
            }

            childArray.addAll(sensor.getActiveIssues());

            return childArray.toArray();
        }
        else if (parentElement instanceof ArrayList)
        {
            // A plain list input, such as one handed to getElements, is shown as it is, without
            // filtering for active issues.
            childArray.addAll((ArrayList<?>)parentElement);

            return childArray.toArray();
        }

        return new Object[0];
    }

    @Override
    public Object[] getElements(final Object inputElement)
    {
        return getChildren(inputElement);
    }

    @Override
    public Object getParent(final Object element)
    {
        final PdtFile pdtFile = DataStore.getInstance().getCurrentPdtFile();

        if (element instanceof PdtFile)
        {
            return DataStore.getInstance();
        }
        else if (element instanceof Device)
        {
            // Every device maps to DataStore's current PDT file rather than to a file looked up
            // from the device itself.
            return pdtFile;
        }
        else if (element instanceof Sensor)
        {
            final Sensor sensor = (Sensor)element;
            // A sensor may belong to several devices; the first one returned is reported as
            // parent, and null when no device holds it.
            final ArrayList<Device> devices = DataStore.getInstance().getDevicesOfSensor(sensor);
            if (devices.size() == 0)
            {
                return null;
            }
            return devices.get(0);
        }
        else if (element instanceof Validator.Issue)
        {
            // An issue's parent is the validatable object it was created for, which may be null.
            return ((Validator.Issue)element).getObject();
        }
        return null;
    }

    @Override
    public boolean hasChildren(final Object element)
    {
        // getChildren() returns null for a PDT file without active issues
        final Object[] children = getChildren(element);
        return children != null && children.length > 0;
    }
}
