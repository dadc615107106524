package info.syronor.neeo;

import nu.xom.Element;
import nu.xom.Nodes;

/**
 * Represents a publication from the ARNO repository.
 */
public class ArnoPublication extends SimplePublication {
	private static final long serialVersionUID = -7243997961278745629L;

	/**
	 * Constructs a new Arno publication from a DOM document.
	 * 
	 * @param publication
	 *            The DOM.
	 */
	public ArnoPublication(Element publication) {
		// Abstract
		setAbstract(getFirstValue(publication, "ab"));

		// Authors
		Nodes nodes = publication.query("au");
		// Each au element becomes one author, added in the order the query returns them.
		for (int i = 0; i < nodes.size(); i++) {
			Element authorElement = (Element) nodes.get(i);
			Author author = makeAuthor(authorElement);
			addAuthor(author);
		}

		// Collation
		setCollation(getFirstValue(publication, "co"));

		// Editors
		nodes = publication.query("ed");
		// Editors reuse the author parsing, so they carry the same last, first and middle
		// attributes.
		for (int i = 0; i < nodes.size(); i++) {
			Element editorElement = (Element) nodes.get(i);
			Author editor = makeAuthor(editorElement);
			addEditor(editor);
		}

		// Genre
		String docType = getFirstValue(publication, "doc_type");
		// A record without a doc_type element is read as an empty one, and so stored as OTHER.
		if (docType == null) {
			docType = "";
		}
		if (docType.equals("annotation")) {
			setGenre(Publication.Genre.ANNOTATION);
		} else if (docType.equals("article")) {
			setGenre(Publication.Genre.ARTICLE);
		} else if (docType.equals("art_news")) {
			setGenre(Publication.Genre.ARTICLE);
		} else if (docType.equals("book")) {
			setGenre(Publication.Genre.BOOK);
		} else if (docType.equals("book_edit")) {
			setGenre(Publication.Genre.BOOK);
		} else if (docType.equals("inaugural")) {
			setGenre(Publication.Genre.BOOK);
		} else if (docType.equals("chapter")) {
			setGenre(Publication.Genre.BOOK_PART);
		} else if (docType.equals("book_rev")) {
			setGenre(Publication.Genre.BOOK_REVIEW);
		} else if (docType.equals("art_proc")) {
			setGenre(Publication.Genre.CONFERENCE_PAPER);
		} else if (docType.equals("art_period")) {
			setGenre(Publication.Genre.CONTRIBUTION_TO_PERIODICAL);
		} else if (docType.equals("dissertat")) {
			setGenre(Publication.Genre.DOCTORAL_THESIS);
		} else if (docType.equals("other")) {
			setGenre(Publication.Genre.OTHER);
		} else if (docType.equals("ext_report")) {
			setGenre(Publication.Genre.REPORT);
		} else if (docType.equals("int_report")) {
			setGenre(Publication.Genre.WORKING_PAPER);
		} else if (docType.equals("report")) {
			setGenre(Publication.Genre.WORKING_PAPER);
		} else {
			// Any doc_type not listed above, including an empty one, is stored as OTHER rather
			// than left unset.
			setGenre(Publication.Genre.OTHER);
		}

		// ISBN
		setISBN(getFirstValue(publication, "ib"));

		// ISSN
		setISSN(getFirstValue(publication, "is"));

		// IssueNumber
		setIssueNumber(getFirstValue(publication, "in"));

		// JournalName
		setJournalName(getFirstValue(publication, "jn"));

		// Place
		setPlace(getFirstValue(publication, "pl"));

		// PublicationDate
		String pd = getFirstValue(publication, "pd");
		// The date is laid out yyyyMMdd, of which the month and the day may be left out. For
		// example "20071203" becomes "2007, " plus the translated "12" plus " 03", and "200712"
		// becomes "2007, " plus the translated "12".
		if (pd != null) {
			StringBuffer pdSB = new StringBuffer();
			pdSB.append(pd.substring(0, Math.min(4, pd.length())));
			if (pd.length() >= 6) {
				pdSB.append(", " + translateMonth(pd.substring(4, 6)));
			}
			if (pd.length() >= 8) {
				pdSB.append(" " + pd.substring(6, 8));
			}
			setPublicationDate(pdSB.toString());
		}

		// Publisher
		setPublisher(getFirstValue(publication, "pu"));

		// Series
		setSeries(getFirstValue(publication, "se"));

		// Source
		setSource(getFirstValue(publication, "so"));

		// Subjects
		nodes = publication.query("kw");
		// Every kw element is added as a subject, using its full text value.
		for (int i = 0; i < nodes.size(); i++) {
			addSubject(nodes.get(i).getValue());
		}

		// Title
		setTitle(getFirstValue(publication, "ti"));

		// Year
		setYear(Publication.makeInteger(getFirstValue(publication, "py")));
	}

	/**
	 * Gets the first value of an element.
	 * <p>
	 * It is not known whether the result from query is 100 % conform to the
	 * order in the plain XML. This is still a bit risky.
	 * </p>
	 * <p>
	 * Returns null if there is no such element.
	 * </p>
	 * 
	 * @param publicationElement
	 *            The document.
	 * @param field
	 *            The fieldname.
	 * @return The string or null.
	 */
	private String getFirstValue(Element publicationElement, String field) {
		// Returns the text of the first matching child only; any later elements with the same name
		// are ignored.
		Nodes nodes = publicationElement.query(field);
		if (nodes.size() != 0) {
			return nodes.get(0).getValue();
		} else {
			return null;
		}
	}

	/**
	 * Make author from result.
	 * 
	 * @param authorElement
	 *            The element.
	 * @return The author.
	 */
	private Author makeAuthor(Element authorElement) {
		// Attributes that are absent stay unset on the author, so its name can be null.
		Author author = new Author();
		String last = authorElement.getAttributeValue("last");
		if (last != null) {
			author.setName(last);
		}
		String first = authorElement.getAttributeValue("first");
		if (first != null) {
			// The "first" attribute goes into initials, not into a separate first-name field.
			author.setInitials(first);
		}
		String middle = authorElement.getAttributeValue("middle");
		if (middle != null) {
			author.setPre(middle);
		}
		return author;
	}

}
