/**
 * Thrown by a rule-template argument panel when a required argument is empty.
 */
public class MissingParameterException extends Exception {
	/**
	 * This exception has no detail message.
	 */
	public MissingParameterException() {
		super();
	}
}
