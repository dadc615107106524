package info.syronor.neeo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class QueryModel implements Serializable {
	private static final long serialVersionUID = -955365671303814945L;

	// Public enum
	public enum Sorting {
		DATE, RELEVANCE, STATS
	}

	// Private properties
	private String query;
	private List<FacetValue> selectedFacets;
	private int pageSize;
	private Sorting sortingMethod = Sorting.DATE;

	private int page;
	private int numberOfHits;
	private int numberOfPages;

	public Sorting getSortingMethod() {
		return sortingMethod;
	}

	public void setSortingMethod(Sorting sortingMethod) {
		this.sortingMethod = sortingMethod;
	}

	// Logger
	private static Logger logger = Logger.getLogger(QueryModel.class);

	// Constructors
	public QueryModel() {
		setup();
		initialize();
	}

	/**
	 * Creates a QueryModel with a given query that has not been transformed
	 * using transformUserQuery. It will be transformed.
	 */
	public QueryModel(String query) {
		// initialize() is not called directly because setQuery already calls it.
		setup();
		setQuery(query);
	}

	// Private methods
	private void setup() {
		pageSize = 15;
	}

	private void initialize() {
		query = null;
		selectedFacets = new ArrayList<FacetValue>();
		page = -1;
		numberOfHits = -1;
		numberOfPages = -1;
	}

	// Public methods
	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		// Resets the facets, page and hit counts, so setting a new query discards any previous
		// facet selection and paging state.
		initialize();
		this.query = transformUserQuery(query);
	}

	public List<FacetValue> getSelectedFacets() {
		return selectedFacets;
	}

	public void addSelectedFacet(FacetValue facetValue) {
		selectedFacets.add(facetValue);
	}

	public void removeSelectedFacet(int index) {
		selectedFacets.remove(index);
	}

	public void removeSelectedFacet(String searchField, String value) {
		int i = 0;
		boolean found = false;
		// Removes only the first facet that matches both field and value. Later duplicates stay in
		// the list.
		while (i < selectedFacets.size() && !found) {
			if (selectedFacets.get(i).getSearchField().equals(searchField)
					&& selectedFacets.get(i).getValue().equals(value)) {
				removeSelectedFacet(i);
				found = true;
			} else {
				i++;
			}
		}
	}

	public int getPage() {
		return page;
	}

	public boolean setPage(int page) {
		this.page = page;
		return existsPage();
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getNumberOfHits() {
		return numberOfHits;
	}

	/**
	 * The page count is derived from pageSize at this moment, so changing the page size afterwards
	 * leaves numberOfPages stale until this is called again.
	 */
	protected void setNumberOfHits(int hits) {
		numberOfHits = hits;
		if (numberOfHits <= 0) {
			numberOfPages = numberOfHits;
		} else {
			// Ceiling division without floating point: 31 hits at a page size of 15 give (30 / 15)
			// + 1 = 3 pages, and 30 hits give (29 / 15) + 1 = 2. Zero or negative hit counts are
			// copied into numberOfPages as they are.
			numberOfPages = ((numberOfHits - 1) / pageSize) + 1;
		}
	}

	public int getNumberOfPages() {
		return numberOfPages;
	}

	public boolean firstPage() {
		page = 0;
		return existsPage();
	}

	public boolean nextPage() {
		page++;
		return existsPage();
	}

	private boolean existsPage() {
		// Checks only the upper bound. A page of -1, the value after initialize, is never rejected
		// here, and while numberOfPages is still -1 every page counts as missing.
		if (page >= getNumberOfPages()) {
			return false;
		} else {
			return true;
		}
	}

	public int getFirstRecordNumber() {
		// Zero-based offset. Page 2 with a page size of 15 starts at record 30.
		return page * pageSize;
	}

	/**
	 * Transforms a query from the user form to a SRU query
	 * 
	 * 1. replace and strip multi spaces 2. remove space after start parenthesis
	 * 3. remove space before end parenthesis 4. insert AND between words that
	 * are not keywords 5. replace ampersands inside quotes by %26
	 * 
	 * Text between quotes is left alone except for step 5.
	 */
	public static String transformUserQuery(String query) {
		if (query == null || query.length() == 0) {
			return "";
		} else {
			logger.debug("Start transforming query '" + query + "'");

			StringBuffer buf;
			int i, j;
			boolean inString;

			// Start with stripping the leading and trailing spaces and replacing
			// all duplicate spaces. Duplicate spaces in a string
			// between quotes are not replaced.
			buf = new StringBuffer(query.trim());
			i = 0;
			inString = false;
			while (i < buf.length()) {
				if (buf.charAt(i) == '"') {
					if (!inString) {
						inString = true;
					} else {
						inString = false;
					}
				} else if (!inString && buf.charAt(i) == ' ') {
					// make a replace string
					j = i + 1;
					while (j < buf.length() && buf.charAt(j) == ' ') {
						j++;
					}
					// Collapses a run of spaces into one. Since i then moves past that single
					// space, a run of any length is handled in one pass.
					buf.replace(i, j, " ");
				}
				i++;
			}
			logger.debug("After removing double spaces, query = '"
					+ buf.toString() + "'");

			// Continue with removing spaces after start parentheses and before
			// end parentheses.
			// But only if these spaces are not inside a string.
			i = 0;
			inString = false;
			while (i < buf.length()) {
				if (buf.charAt(i) == '"') {
					if (!inString) {
						inString = true;
					} else {
						inString = false;
					}
				} else if (!inString && buf.charAt(i) == '(' && i + 1 < buf.length() && buf.charAt(i + 1) == ' ') {
					// i is not moved back after a replace, so only one space after '(' is removed.
					// That is enough because the step before already collapsed runs of spaces.
					buf.replace(i, i + 2, "(");
				} else if (!inString && buf.charAt(i) == ' ' && i + 1 < buf.length() && buf.charAt(i + 1) == ')') {
					buf.replace(i, i + 2, ")");
				}
				i++;
			}
			logger
					.debug("After removing spaces near parenthesis, query = '"
							+ buf.toString() + "'");

			// Continue with adding 'AND's between words that are not
			// keywords.
			// Of course, not in quoted strings
			i = 0;
			inString = false;
			while (i < buf.length()) {
				// Every pass toggles on a plain '"' and has no notion of escaping, so an
				// unbalanced quote leaves the rest of the query treated as quoted text.
				if (buf.charAt(i) == '"') {
					if (!inString) {
						inString = true;
					} else {
						inString = false;
					}
					i++;
				} else if (!inString && buf.charAt(i) == ' ') {
					i++;
					// taking 'exact' out of the set of word keywords
					if (buf.substring(i).startsWith("exact ")) {
						// Jumps over "exact " so the word after it is not joined to it with AND.
						// The test needs a trailing space, so a keyword at the very end of the
						// query is treated as an ordinary word.
						i += 5 + 1;
					} else
					// recognizing word keywords
					if (buf.substring(i).startsWith("NOT ")) {
						i += 3 + 1;
					} else if (buf.substring(i).startsWith("AND ")) {
						i += 3 + 1;
					} else if (buf.substring(i).startsWith("OR ")) {
						i += 2 + 1;
					} else {
						// replace the space between two words
						buf.replace(i - 1, i, " AND ");
						logger.debug("After insert of 'AND's, query = '"
								+ buf.toString() + "'");
						// leave room to avoid repeating the process on the
						// inserted words
						i += 3 + 1;
					}
				} else {
					i++;
				}
			}

			logger.debug("After transformation, query = '"
					+ buf.toString() + "'");

			// Inside quoted strings, use %26 instead of &
			i = 0;
			inString = false;
			while (i < buf.length()) {
				if (buf.charAt(i) == '"') {
					if (!inString) {
						inString = true;
					} else {
						inString = false;
					}
					i++;
				} else if (inString && buf.charAt(i) == '&') {
					buf.replace(i, i + 1, "%26");
					// Skips the three characters of "%26" so the '%' is not looked at again.
					i += 2 + 1;
				} else {
					i += 1;
				}
			}
			logger.debug("After replacing ampersands, query = '"
					+ buf.toString() + "'");

			return buf.toString();
		}
	}

	/**
	 * Returns an SRU query in which the keywords AND, NOT and OR outside
	 * quoted strings are written in lowercase.
	 */
	public static String makeSRUQuery(String query) {
		if (query == null || query.length() == 0) {
			return "";
		} else {
			logger.debug("Start transforming query '" + query + "'");

			StringBuffer buf;
			int i;
			boolean inString;

			// Keywords should be lowercase
			buf = new StringBuffer(query);
			i = 0;
			inString = false;
			while (i < buf.length()) {
				if (buf.charAt(i) == '"') {
					if (!inString) {
						inString = true;
					} else {
						inString = false;
					}
					i++;
				} else if (!inString && buf.charAt(i) == ' ') {
					i++;
					// recognizing word keywords
					if (buf.substring(i).startsWith("AND ")) {
						buf.replace(i, i + 3, "and");
						i += 3 + 1;
					} else if (buf.substring(i).startsWith("NOT ")) {
						buf.replace(i, i + 3, "not");
						i += 3 + 1;
					} else if (buf.substring(i).startsWith("OR ")) {
						buf.replace(i, i + 2, "or");
						i += 2 + 1;
					}
				} else {
					i++;
				}
			}

			logger.debug("After transformation, query = '"
					+ buf.toString() + "'");

			return buf.toString();
		}
	}

}
