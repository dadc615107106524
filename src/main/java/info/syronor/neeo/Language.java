package info.syronor.neeo;

import java.io.Serializable;

/**
 * Holds the global and local representations of a language together with its name.
 */
public class Language implements Serializable {
	/**
	 * Serial version UID for this class
	 */
	private static final long serialVersionUID = 7960516383814696073L;
	
	private String global;

	private String local;

	private String name;

	/**
	 * <p>Constructor.</p>
	 * 
	 * @param global
	 *             {@code String}, the global representation of the 
	 *             language.
	 * @param local
	 *             {@code String}, the local representation of the 
	 *             language.
	 * @param name
	 *             {@code String}, the name of the language.
	 */
	public Language(String global, String local, String name) {
		this.global = global;
		this.local = local;
		this.name = name;
	}

	public String getGlobal() {
		return global;
	}

	public String getLocal() {
		return local;
	}

	public String getName() {
		return name;
	}
}
