/*
 * Thrown while reading a PDT when an object (such as a payload with a newer format ID) was written
 * by a newer editor version than this one supports. The object that hit it is kept for reporting.
 */
package galveRen.exceptions;

public class FeatureNotSupportedYetException extends Exception {

	private static final long serialVersionUID = 1L;

	private final Object _throwingObject;

	public FeatureNotSupportedYetException(Object throwingObject) {
		super("Feature not supported yet: " + throwingObject.getClass().getName());
		_throwingObject = throwingObject;
	}

	public Object getThrowingObject() {
		return _throwingObject;
	}
}
