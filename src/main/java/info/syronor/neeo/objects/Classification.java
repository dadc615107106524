package info.syronor.neeo.objects;

/**
 * One classification code of a publication, such as the JEL code "E21".
 */
public class Classification {

	/**
	 * The code is kept as plain text; no format is checked.
	 */
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
