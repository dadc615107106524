/*
 * Holds the bibliographic fields of one publication as plain properties. Authors, editors, full
 * texts and subjects are kept in ordered lists, and classifications are grouped by type in a map.
 * The constructor creates the collections empty, and the add methods fill them. The getters return
 * the internal collections themselves, so callers see and can change the stored entries. Scalar
 * fields stay null until set.
 */
package info.syronor.neeo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimplePublication extends Publication {
	private static final long serialVersionUID = 3417920406094502751L;
	private String abstrakt;
	private List<Author> authors;
	/**
	 * Maps a classification type to its classifications in insertion order. A type is present only
	 * once at least one classification has been added for it.
	 */
	private Map<String, List<String>> classifications;
	private String collation;
	private List<Author> editors;
	private String endPage;
	private List<FullText> fullTexts;
	private Genre genre;
	private String ISBN;
	private String ISSN;
	private String issueNumber;
	private String journalName;
	private String place;
	private String publicationDate;
	private String publisher;
	private String series;
	private String source;
	private String startPage;
	private List<String> subjects;
	private String title;
	private String volumeNumber;
	/**
	 * Boxed Integer so that an unknown year can be null; start and end pages are kept as text
	 * instead.
	 */
	private Integer year;
	
	/**
	 * The collections are created up front so that the add methods and list getters never meet a
	 * null collection.
	 */
	public SimplePublication() {
		this.authors = new ArrayList<Author>();
		this.classifications = new HashMap<String, List<String>>();
		this.editors = new ArrayList<Author>();
		this.fullTexts = new ArrayList<FullText>();
		this.subjects = new ArrayList<String>();
	}
	
	public String getAbstract() {
		return this.abstrakt;
	}

	public void setAbstract(String abstrakt) {
		this.abstrakt = abstrakt;
	}

	public List<Author> getAuthors() {
		return this.authors;
	}
	
	/**
	 * Authors keep the order in which they are added, and the same author can be added twice.
	 */
	public void addAuthor(Author author) {
		this.authors.add(author);
	}
	
	/**
	 * Returns a new list of the types, so changing it leaves the map intact; HashMap gives the
	 * types no fixed order.
	 */
	public List<String> getClassificationTypes() {
		List<String> list = new ArrayList<String>();
		
		for (Map.Entry<String, List<String>> entry : this.classifications.entrySet()) {
			list.add(entry.getKey());
		}
		
		return list;
	}
	
	/**
	 * Returns null, not an empty list, for a type with no classifications; otherwise it returns
	 * the stored list itself.
	 */
	public List<String> getClassifications(String classificationType) {
		return this.classifications.get(classificationType);
	}
	
	/**
	 * Creates the type's list on first use, so adding ("x","a") then ("x","b") yields one entry x
	 * mapped to [a, b]; duplicates are kept.
	 */
	public void addClassification(String classificationType, String classification) {
		List<String> c = this.classifications.get(classificationType);
		
		if (c == null) {
			c = new ArrayList<String>();
			this.classifications.put(classificationType, c);
		}
		
		c.add(classification);
	}
	
	public String getCollation() {
		return this.collation;
	}

	public void setCollation(String collation) {
		this.collation = collation;
	}

	public List<Author> getEditors() {
		return this.editors;
	}
	
	public void addEditor(Author editor) {
		this.editors.add(editor);
	}

	public String getEndPage() {
		return this.endPage;
	}

	public void setEndPage(String endPage) {
		this.endPage = endPage;
	}

	public List<FullText> getFullTexts() {
		return this.fullTexts;
	}
	
	public void addFullText(FullText fullText) {
		this.fullTexts.add(fullText);
	}
	
	public Genre getGenre() {
		return this.genre;
	}

	public void setGenre(Genre genre) {
		this.genre = genre;
	}

	public String getISBN() {
		return this.ISBN;
	}

	public void setISBN(String isbn) {
		this.ISBN = isbn;
	}

	public String getISSN() {
		return this.ISSN;
	}

	public void setISSN(String issn) {
		this.ISSN = issn;
	}

	public String getIssueNumber() {
		return this.issueNumber;
	}

	public void setIssueNumber(String issueNumber) {
		this.issueNumber = issueNumber;
	}

	public String getJournalName() {
		return this.journalName;
	}

	public void setJournalName(String journalName) {
		this.journalName = journalName;
	}

	public String getPlace() {
		return this.place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public String getPublicationDate() {
		return this.publicationDate;
	}

	public void setPublicationDate(String publicationDate) {
		this.publicationDate = publicationDate;
	}

	public String getPublisher() {
		return this.publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getSeries() {
		return this.series;
	}

	public void setSeries(String series) {
		this.series = series;
	}

	public String getSource() {
		return this.source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getStartPage() {
		return this.startPage;
	}

	public void setStartPage(String startPage) {
		this.startPage = startPage;
	}

	public List<String> getSubjects() {
		return this.subjects;
	}

	public void addSubject(String subject) {
		this.subjects.add(subject);
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getVolumeNumber() {
		return this.volumeNumber;
	}

	public void setVolumeNumber(String volumeNumber) {
		this.volumeNumber = volumeNumber;
	}

	public Integer getYear() {
		return this.year;
	}

	public void setYear(Integer year) {
		this.year = year;
	}
}
