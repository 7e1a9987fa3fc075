/*
 * Gives validatable objects their active issue lists. It drops ignored issues from the lists that
 * subclasses supply through getAllIssues and getIssues.
 */
package galveRen;

import java.util.ArrayList;

import galveRen.validation.Validator;

public abstract class AbstractValidatable implements IValidatable {
    public abstract ArrayList<Validator.Issue> getAllIssues();

    public abstract ArrayList<Validator.Issue> getIssues();

	/**
	 * Returns a new list of the issues that are not ignored, in their original order, and leaves
	 * the input unchanged. A null input throws NullPointerException.
	 */
	public static ArrayList<Validator.Issue> getActiveIssuesFromList(ArrayList<Validator.Issue> allIssues) {
		ArrayList<Validator.Issue> issues = new ArrayList<Validator.Issue>();
		for (Validator.Issue issue : allIssues) {
			if (!issue.isIgnored()) {
				issues.add(issue);
			}
		}
		return issues;
	}

    @Override
	public ArrayList<Validator.Issue> getAllActiveIssues() {
		return AbstractValidatable.getActiveIssuesFromList(getAllIssues());
	}

    @Override
	public ArrayList<Validator.Issue> getActiveIssues() {
		return AbstractValidatable.getActiveIssuesFromList(getIssues());
	}
}
