/*
 * Labels the issues tree. Objects get text from their short name or toString, plus an icon for
 * their most severe issue. Issue leaves show their prefixed message and a colored or gray icon,
 * depending on whether they are ignored.
 */
package galveRen.gui.treeViewer;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

import galveRen.Device;
import galveRen.PdtFile;
import galveRen.Sensor;
import galveRen.validation.Validator;

public class IssuesLabelProvider extends LabelProvider
{

    @Override
    public void addListener(final ILabelProviderListener listener)
    {
    }

    @Override
    public void dispose()
    {

    }

    /**
     * Returning false means no property change ever requires an element to be relabeled.
     */
    @Override
    public boolean isLabelProperty(final Object element, final String property)
    {
        return false;
    }

    @Override
    public void removeListener(final ILabelProviderListener listener)
    {

    }

    @Override
    public Image getImage(final Object object)
    {
        // Non-null for any validatable object, since getObjectImage falls back to the OK icon;
        // null for anything else, so issues go on to the branch below.
        final Image img = PdtLabelProvider.getObjectImage(object);

        if (img != null)
        {
            return img;
        }

        if (object instanceof Validator.Issue)
        {
            final Validator.Issue issue = (Validator.Issue)object;
            // Ignored issues get the gray variant of their type's icon, active ones the colored
            // one.
            return PdtLabelProvider.getIssueImage(issue._issueType, !issue.isIgnored());
        }

        return null;
    }

    @Override
    public String getText(final Object element)
    {
        if (element instanceof PdtFile)
        {
            return "PDT File";
        }
        else if (element instanceof Device)
        {
            return ((Device)element).getDeviceShortName();
        }
        else if (element instanceof Sensor)
        {
            return ((Sensor)element).toString();
        }
        else if (element instanceof Validator.Issue)
        {
            return ((Validator.Issue)element).getMessage();
        }

        // Element types not handled above get a null label.
        return null;
    }
}
