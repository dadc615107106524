/*
 * Checked exception that reports why an object failed its validity check.
 */
package info.syronor.neeo;

public class ValidityException extends Exception {

	private static final long serialVersionUID = 6460482823414729555L;

	public ValidityException(String message) {
		super(message);
	}
	
}
