/*
 * Supplies the rows of the main JFace tree: the DataStore input gives one row, the current PDT
 * file; a PDT file gives its devices, and a device its sensors in Device.getSensors() order.
 * A sensor held by several devices appears under each of them. getParent walks back up through
 * the DataStore singleton, as IssuesContentProvider does.
 */
package galveRen.gui.treeViewer;

import java.util.ArrayList;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

import galveRen.DataStore;
import galveRen.Device;
import galveRen.PdtFile;
import galveRen.Sensor;

public class PdtContentProvider implements ITreeContentProvider
{
	@Override
	public void dispose()
	{
	}

	@Override
	public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput)
	{
	}

	@Override
	public Object[] getElements(final Object inputElement)
	{
		return getChildren(inputElement);
	}

	@Override
	public Object[] getChildren(final Object parentElement)
	{
		if (parentElement instanceof DataStore)
		{
			// No row at all while no PDT file is current.
			final PdtFile pdtFile = ((DataStore)parentElement).getCurrentPdtFile();
			return (pdtFile == null) ? new Object[0] : new Object[] { pdtFile };
		}
		else if (parentElement instanceof PdtFile)
		{
			return ((PdtFile)parentElement).getDevices().toArray();
		}
		else if (parentElement instanceof Device)
		{
			return ((Device)parentElement).getSensors().toArray();
		}
		return new Object[0];
	}

	@Override
	public Object getParent(final Object element)
	{
		if (element instanceof PdtFile)
		{
			return DataStore.getInstance();
		}
		else if (element instanceof Device)
		{
			return DataStore.getInstance().getCurrentPdtFile();
		}
		else if (element instanceof Sensor)
		{
			// A sensor may belong to several devices; the first one is reported as parent.
			final ArrayList<Device> devices = DataStore.getInstance().getDevicesOfSensor((Sensor)element);
			if (devices.size() == 0)
			{
				return null;
			}
			return devices.get(0);
		}
		return null;
	}

	@Override
	public boolean hasChildren(final Object element)
	{
		return getChildren(element).length > 0;
	}
}
