package info.syronor.neeo;

/**
 * An exception describing cache problems.
 */
public class CacheException extends Exception {
	/**
	 * A checked exception that carries only a message.
	 */
	private static final long serialVersionUID = -3275745916522643542L;

	public CacheException (String message) {
		super(message);
	}
}
