package info.syronor.neeo;

/**
 * An exception describing problems with configuration.
 */
public class ConfigurationException extends Exception {
	
	/**
	 * A checked exception that carries only a message.
	 */
	private static final long serialVersionUID = -7573023150803737799L;

	public ConfigurationException (String message) {
		super(message);
	}
}
