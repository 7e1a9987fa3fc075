/*
 * Collects validation Issues in a list and defines the Issue type used across the editor. Each
 * Issue records a severity, the validatable object it concerns and that object's element name. It
 * also holds a message stored without its severity prefix and, optionally, a Fixer. Issues match
 * by element name and message only, which is how isIgnored and isIgnorable find them in the
 * current PDT file's ignored list and in the object's active list.
 */
package galveRen.validation;

import java.util.ArrayList;

import galveRen.DataStore;
import galveRen.IValidatable;

public class Validator
{
    /** Issue class */
    public static class Issue
    {
        /**
         * The order of the constants matters: their ordinals make compareTo rank CRITICAL before
         * WARNING before NOTIFICATION, which PdtLabelProvider relies on to pick the worst issue.
         */
        public static enum IssueType implements Comparable<IssueType>
        {
            // Needs to be sorted by importance... The first member has the highest importance
            CRITICAL(0, "Critical"), WARNING(1, "Warning"), NOTIFICATION(2, "Notification");

            int _value;
            String _name;

            IssueType(final int value, final String name)
            {
                _value = value;
                _name = name;
            }

            /**
             * For example, WARNING gives "Warning: ".
             */
            public String getPrefix()
            {
                return _name + ": ";
            }
        }

        public IssueType _issueType;
        public String element;
        private String message;
        public String description; // Intended as a place for further explanations
        private IValidatable object = null; // Hold a reference to the object
        public Fixer fixer;

        public Issue(final IssueType type, final IValidatable object)
        {
            _issueType = type;
            this.object = object;
            if (object != null)
            {
                // The element name is captured once here, and a later setObject does not update
                // it; with a null object it stays null.
                element = object.getElementName();
            }
        }

        public void setType(final IssueType type)
        {
            _issueType = type;
        }

        public boolean isCritical()
        {
            return _issueType == IssueType.CRITICAL;
        }

        public boolean hasFixer()
        {
            return fixer != null;
        }

        public String getElement()
        {
            return this.element;
        }

        public String getBasicMessage()
        {
            return this.message;
        }

        public void setBasicMessage(final String message)
        {
            this.message = message;
        }

        public String getMessage()
        {
            // The prefix comes from the current type, so after setType the same message reads with
            // the new prefix.
            return _issueType.getPrefix() + message;
        }

        public void setMessage(final String message)
        {
            // Strips the current type's prefix so getMessage does not double it: for a WARNING
            // issue, setMessage("Warning: Bad address") stores "Bad address", and getMessage
            // returns "Warning: Bad address".
            if (message.startsWith(_issueType.getPrefix()))
            {
                this.message = message.substring(_issueType.getPrefix().length());
            }
            else
            {
                this.message = message;
            }
        }

        public Object getObject()
        {
            return object;
        }

        public void setObject(final IValidatable object)
        {
            this.object = object;
        }

        @Override
        public boolean equals(final Object obj) {
            if (!(obj instanceof Issue)) return false;

            final Issue issue = (Issue) obj;

            // Null-safe comparison of element and message only. Type, object, description and
            // fixer are not compared, so equal text at different severities still matches.
            return ((this.element == null && issue.element == null) || (this.element != null && this.element.equals(issue.element)))
                && ((this.message == null && issue.message == null) || (this.message != null && this.message.equals(issue.message)));
        }

        public boolean isIgnorable()
        {
            // Critical issues and issues already ignored can never be ignored. When the issue has
            // no object, the object's active-list check is skipped.
            return this._issueType != IssueType.CRITICAL && !isIgnored()
                && (this.object == null || this.object.getActiveIssues().contains(this));
        }

        public boolean isIgnored()
        {
            // False when there is no current PDT file or it has no ignored list; otherwise the
            // lookup matches with equals, not by identity.
            return DataStore.getInstance().getCurrentPdtFile() != null
                    && DataStore.getInstance().getCurrentPdtFile().getAllIgnoredIssues() != null
                    && DataStore.getInstance().getCurrentPdtFile().getAllIgnoredIssues().contains(this);
        }


    }

    private ArrayList<Issue> _issues = new ArrayList<>();

    /**
     * Checks if there are any issues in this Validator
     */
    public boolean hasIssues()
    {
        return _issues.size() > 0;
    }

    /**
     * Get the list of all Issues
     */
    public ArrayList<Issue> getIssues()
    {
        // The live list is returned, so changes made by the caller change this validator.
        return _issues;
    }

    /**
     * Adds an Issue to the Validator
     */
    public void addIssue(final Issue issue)
    {
        _issues.add(issue);
    }

    /**
     * Clears the Issues List
     */
    public void clear()
    {
        _issues.clear();
    }

    /**
     * Adds all the issues from another Validator to this one
     */
    public void addAll(final Validator validator)
    {
        // Appends without removing duplicates; the Issue objects are shared between both
        // validators, not copied.
        _issues.addAll(validator._issues);
    }
}
