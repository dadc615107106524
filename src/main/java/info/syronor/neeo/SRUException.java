/*
 * Checked exception carrying a message about a failed SRU search.
 */
package info.syronor.neeo;

public class SRUException extends Exception {
	private static final long serialVersionUID = 6886385323942094620L;

	public SRUException(String message) {
		super(message);
	}
}
