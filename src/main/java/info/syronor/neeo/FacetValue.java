package info.syronor.neeo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * <p>{@code FacetValue} represents the combination of a Term and a Facet 
 * in the overall search.</p>
 */
public class FacetValue implements Comparable<FacetValue>, Serializable {
	/** Serial version UID for this class */
	private static final long serialVersionUID = 93510325119393093L;

	/**
	 * <p>The {@code Facet} to which this {@code FacetValue} belongs.</p>
	 */
	private Facet facet;
	/**
	 * Returns null only when the object was built with a null facet, since the constructor
	 * dereferences it.
	 */
	public Facet getFacet() {
		return facet;
	}

	private String searchField;

	private String is;

	/**
	 * <p>The term itself.</p>
	 */
	private String value;

	/**
	 * <p>The number of hits in the found records for this combination of 
	 * Facet and Term.</p>
	 */
	private int hits;

	/**
	 * <p>Constructor.</p>
	 * 
	 * @param facet
	 *            {@link Facet Facet}, the facet to which this facet value
	 *            belongs.
	 * @param value
	 *            {@code String}, the value of this facet value (without any
	 *            HTML tags).
	 * @param hits
	 *            {@code int}, the number of hits for this facet value.
	 */
	public FacetValue(Facet facet, String value, int hits) {
		this.facet = facet;
		// The search field and "is" value are copied out of the facet here, so a null facet makes
		// this line throw rather than store null.
		searchField = this.facet.getSearchField();
		is = this.facet.getIs();
		this.value = value;
		this.hits = hits;
	}

	/**
	 * <p>Returns how {@code this} should be ordered with respect to 
	 * {@code v}; delegates to the {@link Facet Facet} object in case it 
	 * is present, otherwise returns 0.</p>
	 */
	public int compareTo(FacetValue v) {
		// Without a facet all values count as equal, so sorting keeps their existing order.
		if (facet == null) return 0;
		return facet.compare(this, v);
	}

	/**
	 * <p>Returns the {@code value} that will be shown in the final HTML,
	 * as specified for the corresponding {@link Facet Facet}.</p>
	 * 
	 * @return
	 *             {@code String}, the value of this facet value as to be
	 *             presented to the end user; as acquired from
	 *             {@link Facet#getFilteredValue(String)}.
	 */
	public String getFilteredValue() {
		if (facet != null) return facet.getFilteredValue(value);
		else return value;
	}

	@Override
	public String toString() {
		// The facet title and filtered value are preferred; the raw search field and value are
		// used only when there is no facet.
		if (facet != null) {
			StringBuffer sb = new StringBuffer("");
			sb.append(facet.getTitle());
			sb.append(": ");
			sb.append(facet.getFilteredValue(value));
			return sb.toString();
		} else {
			return searchField + ": " + value;
		}
	}

	public String getSearchField() {
		return searchField;
	}

	public String getValue() {
		return value;
	}

	public int getHits() {
		return hits;
	}

	/**
	 * Builds a clause such as drilldown.subject exact "Labour". The value is quoted, with a
	 * backslash before each backslash and double quote in it, as CQL escapes them.
	 */
	public String getClause() {
		return new StringBuilder().append("drilldown.")
				.append(searchField)
				.append(" exact ")
				.append("\"").append(value.replace("\\", "\\\\").replace("\"", "\\\"")).append("\"").toString();
	}

	/**
	 * <p>Reads object from input stream, using the default
	 * serialization.</p>
	 * 
	 * @param in
	 *             {@code ObjectInputStream}, the input stream from 
	 *             which to read.
	 * 
	 * @throws ClassNotFoundException
	 * @throws IOException
	 */
	private void readObject(ObjectInputStream in)
			throws ClassNotFoundException, IOException {
		in.defaultReadObject();
	}

	/**
	 * <p>Writes object to output stream, using the default
	 * serialization.</p>
	 * 
	 * @param os
	 *             {@code ObjectOutputStream}, the output stream to which
	 *             to write.
	 * 
	 * @throws IOException
	 */
	private void writeObject(ObjectOutputStream os) throws IOException {
		os.defaultWriteObject();
	}
}
