/*
 * Contract for objects that check their data against a Validator and report issues under an
 * element name, both for themselves and, through getAllActiveIssues, in aggregate.
 */
package galveRen;

import java.util.ArrayList;

import galveRen.validation.Validator;

/**
 * Interface for any class that supports validation of its data.
 * It returns a string that identifies the object.
 *
 */
public interface IValidatable {
	public void checkValidity(Validator v);

	public String getElementName();

	public ArrayList<Validator.Issue> getAllActiveIssues();

	/**
	 * Get a list of active issues related to the object itself.
	 *
	 * @return ArrayList of active issues. Note: the issues must be active
	 */
	public ArrayList<Validator.Issue> getActiveIssues();
}
