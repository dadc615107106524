/*
 * Abstract bibliographic record: subclasses supply every field through the abstract getters, and
 * this class turns those values into an APA-like XOM "reference" element, a set of OpenURL 0.1
 * key/value properties and a list of classification objects. format creates the element and
 * formatAPA picks a layout by genre, then calls the handle helpers in sequence. Each helper
 * appends text or child elements and writes its own leading space or punctuation, so the order of
 * calls is the order of the output. When links are requested, author, journal and series names
 * become anchors to facet searches built from NEEOConfiguration.facetMap and the caller's base
 * URL. getAuthors and getEditors must never return null, since their size is read without a check.
 */
package info.syronor.neeo;

import info.syronor.neeo.objects.Classification;
import info.syronor.neeo.objects.FacetDef;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import nu.xom.Attribute;
import nu.xom.Element;

public abstract class Publication implements Serializable {

	private static final long serialVersionUID = -1694724507828323203L;
	
	/**
	 * Each constant carries a short lowercase alias returned by getAlias.
	 */
	public enum Schema {
		ARNO("arno"), MODS("mods"), DIDL_MODS("metadata");
		private String alias;

		String getAlias() {
			return this.alias;
		}

		Schema(String alias) {
			this.alias = alias;
		}
	}

	/**
	 * The alias of each constant is the value written to the "genre" property by getOpenUrl_0_1.
	 */
	public enum OpenURLGenre {
		BOOK("book"), ARTICLE("article"), JOURNAL("journal"), CONFERENCE("conference"), PREPRINT(
				"preprint"), PROCEEDING("proceeding"), BOOKITEM("bookitem");
		private String alias;

		String getAlias() {
			return this.alias;
		}

		OpenURLGenre(String alias) {
			this.alias = alias;
		}

	}

	/**
	 * Each genre has an alias and the OpenURL genre it maps to. DIAGNOSTIC, INVALID and OTHER map
	 * to null, so getOpenUrl_0_1 writes no genre property for them.
	 */
	public enum Genre {
		ANNOTATION("annotation", OpenURLGenre.PREPRINT), ARTICLE("article",
				OpenURLGenre.ARTICLE), BACHELOR_THESIS("bachelorThesis",
				OpenURLGenre.BOOK), BOOK("book", OpenURLGenre.BOOK), BOOK_PART(
				"bookPart", OpenURLGenre.BOOKITEM), BOOK_REVIEW("bookReview",
				OpenURLGenre.ARTICLE), CONFERENCE_PAPER("conferencePaper",
				OpenURLGenre.PROCEEDING), CONTRIBUTION_TO_PERIODICAL(
				"contributionToPeriodical", OpenURLGenre.ARTICLE), DIAGNOSTIC(
				"diagnostic", null), DOCTORAL_THESIS("doctoralThesis",
				OpenURLGenre.BOOK), INVALID("invalid", null), LECTURE(
				"lecture", OpenURLGenre.PROCEEDING), MASTER_THESIS(
				"masterThesis", OpenURLGenre.BOOK), OTHER("other", null), PATENT(
				"patent", OpenURLGenre.PREPRINT), PREPRINT("preprint",
				OpenURLGenre.PREPRINT), REPORT("report", OpenURLGenre.PREPRINT), RESEARCH_PROPOSAL(
				"researchProposal", OpenURLGenre.PREPRINT), STUDENT_THESIS(
				"studentThesis", OpenURLGenre.BOOK), TECHNICAL_DOCUMENTATION(
				"technicalDocumentation", OpenURLGenre.PREPRINT), WORKING_PAPER(
				"workingPaper", OpenURLGenre.PREPRINT);
		private String alias;
		private OpenURLGenre openURLGenre;

		String getAlias() {
			return this.alias;
		}

		/**
		 * Tries the constant name first and falls back to a case-insensitive alias match.
		 * "article" becomes "ARTICLE" and matches ARTICLE directly. "bookPart" becomes "BOOKPART",
		 * which matches no constant name, so the loop finds BOOK_PART by its alias.
		 */
		public static Genre valueOfAlias(String alias) {
			try {
				// alias must be non-null: a null reaches toUpperCase, and the resulting
				// NullPointerException is not caught here.
				return Genre.valueOf(alias.toUpperCase());
			} catch (IllegalArgumentException e) {
				for (Genre candidateEnum : Genre.values()) {
					if (candidateEnum.getAlias().equalsIgnoreCase(alias)) {
						return candidateEnum;
					}
				}
				// Unknown text yields INVALID instead of an exception, so callers always get a
				// constant back.
				return Genre.INVALID;
			}
		}

		OpenURLGenre getOpenURLGenre() {
			return this.openURLGenre;
		}

		Genre(String alias, OpenURLGenre openURLGenre) {
			this.alias = alias;
			this.openURLGenre = openURLGenre;
		}

	}

	public enum ReferenceStyle {
		APA("apa");
		private String alias;

		String getAlias() {
			return this.alias;
		}

		ReferenceStyle(String alias) {
			this.alias = alias;
		}
	}

	public abstract String getAbstract();

	public abstract List<Author> getAuthors();

	public abstract List<String> getClassificationTypes();

	public abstract List<String> getClassifications(String schema);

	public abstract String getCollation();

	public abstract List<Author> getEditors();

	public abstract String getEndPage();

	public abstract List<FullText> getFullTexts();

	public abstract Genre getGenre();

	public abstract String getJournalName();

	public abstract String getISBN();

	public abstract String getISSN();

	public abstract String getIssueNumber();

	public abstract String getPlace();

	public abstract String getPublicationDate();

	public abstract String getPublisher();

	public abstract String getSeries();

	public abstract String getSource();

	public abstract String getStartPage();

	public abstract List<String> getSubjects();

	public abstract String getTitle();

	public abstract String getVolumeNumber();

	public abstract Integer getYear();

	/**
	 * Formats without links, passing an empty base URL.
	 */
	public Element format(ReferenceStyle style) {
		return format(style, false, "");
	}

	/**
	 * The style only sets the "style" attribute. The body is always built by formatAPA, because
	 * APA is the only ReferenceStyle constant.
	 */
	public Element format(ReferenceStyle style, boolean withLinks, String baseUrl) {
		Element referenceElement = new Element("reference");
		Attribute styleAttribute = new Attribute("style", style.getAlias());
		referenceElement.addAttribute(styleAttribute);
		formatAPA(referenceElement, withLinks, baseUrl);
		return referenceElement;
	}

	/**
	 * Wraps each string from the one-argument overload in a Classification whose name is that
	 * string. A null list from the subclass gives an empty list, not null.
	 */
	public List<Classification> getClassifications(String schema, boolean withLinks) {
		List<String> classifications = this.getClassifications(schema);
		List<Classification> returnList = new ArrayList<>();
		if(classifications != null) {
			for(String classification : classifications) {
				Classification classificationObject = new Classification();
				classificationObject.setName(classification);
				returnList.add(classificationObject);
			}
		}
		return returnList;
	}

	/**
	 * Picks a layout by comparing the genre with ==. A null genre matches no named case and falls
	 * to the last branch. Every helper checks its own fields for null, so missing data just leaves
	 * its part out.
	 */
	private void formatAPA(Element reference, boolean withLinks, String baseUrl) {
		if(getGenre() == Genre.ANNOTATION || getGenre() == Genre.ARTICLE) {
			handleAuthors(reference, withLinks, baseUrl);
			handleYearDate(reference);
			handleTitle(reference);
			// The source stands in for the journal only when no journal name is set. In that case
			// handleJournalName writes nothing.
			if(getSource() != null && getJournalName() == null) {
				reference.appendChild(" ");
				italic(reference, getSource());
			}
			handleJournalName(reference, withLinks, baseUrl);
			if(getVolumeNumber() != null) {
				reference.appendChild(" ");
				italic(reference, getVolumeNumber());				
			}
			if(getIssueNumber() != null) {
				// The issue follows the volume directly, so volume "12" and issue "3" give
				// "12(3)".
				reference.appendChild("(" + getIssueNumber() + ")");
			}
			handlePages(reference);
			reference.appendChild(".");
		} else if(getGenre() == Genre.REPORT || getGenre() == Genre.WORKING_PAPER) {
			handleAuthors(reference, withLinks, baseUrl);
			handleYearDate(reference);
			handleTitle(reference);
			handleJournalName(reference, withLinks, baseUrl);
			if(getVolumeNumber() != null) {
				reference.appendChild(" ");
				italic(reference, getVolumeNumber());				
			}
			// Series and issue share one parenthesis, for example series "Discussion Papers" and
			// issue "7" give " (Discussion Papers, 7)". With only one of them set, no comma is
			// written.
			if(getSeries() != null || getIssueNumber() != null) {
				reference.appendChild(" (");
				if(getSeries() != null) {
					// The series is linked through the "journal" facet. The parameter is joined
					// with "&" if baseUrl already has a "?", otherwise with "?". Without a
					// "journal" facet the href is baseUrl alone.
					if(withLinks) {
						Element aElement = new Element("a");
						String facetParameter = "";
						if(NEEOConfiguration.facetMap.containsKey("journal")) {
							FacetDef facetDef = NEEOConfiguration.facetMap.get("journal");
							if(baseUrl.contains("?")) {
								facetParameter = "&" + facetDef.getUrlParameter() + "=" + getSeries();
							} else {
								facetParameter = "?" + facetDef.getUrlParameter() + "=" + getSeries();
							}
						}
						Attribute hrefAttribute = new Attribute("href", baseUrl + facetParameter);
						aElement.addAttribute(hrefAttribute);
						aElement.appendChild(getSeries());
						reference.appendChild(aElement);
					} else {
						reference.appendChild(getSeries());
					}
				}
				if(getSeries() != null && getIssueNumber() != null) {
					reference.appendChild(", ");
				}
				if(getIssueNumber() != null) {
					reference.appendChild(getIssueNumber());
				}
				reference.appendChild(")");
			}
			handlePages(reference);
			reference.appendChild(".");
			handlePlacePublisher(reference);
			handleCollation(reference);
		} else if(getGenre() == Genre.CONFERENCE_PAPER) {
			handleAuthors(reference, withLinks, baseUrl);
			// Year and volume go together in one parenthesis, so year 2010 with volume "3" gives "
			// (2010, 3).". This replaces handleYearDate for conference papers.
			if(getYear() != null || getVolumeNumber() != null) {
				reference.appendChild(" (");
				if(getYear() != null) {
					reference.appendChild(getYear().toString());
				}
				if(getYear() != null && getVolumeNumber() != null) {
					reference.appendChild(", ");
				}
				if(getVolumeNumber() != null) {				
					reference.appendChild(getVolumeNumber());
				}
				reference.appendChild(").");
			}
			handleTitle(reference); 
			if(getEditors().size() > 0) {
				reference.appendChild(" In ");
				handleEditors(reference);
			}
			if(getSource() != null) {
				reference.appendChild(" ");
				italic(reference, getSource());
				// With no start page the source is closed by a comma here; otherwise the comma
				// follows the pages below.
				if(getStartPage() == null) {
					reference.appendChild(",");
				}
			}
			if(getStartPage() != null || getEndPage() != null) {
				reference.appendChild(" ");
				handlePages(reference);
				reference.appendChild(",");
			}
			handlePlacePublisher(reference);			
		} else if(getGenre() == Genre.BOOK_REVIEW) {
			handleAuthors(reference, withLinks, baseUrl);
			handleYearDate(reference);
			handleTitle(reference); 
			if(getEditors().size() > 0) {
				reference.appendChild(" In ");
				handleEditors(reference);
			}
			// Source, volume and issue form one italic run. Source "Rev", volume "4" and issue "2"
			// give "Rev, 4(2)". A comma is added only between source and volume, so source with
			// issue alone gives "Rev(2)".
			if(getSource() != null || getVolumeNumber() != null || getIssueNumber() != null) {
				reference.appendChild(" ");
				StringBuffer sb = new StringBuffer("");
				if(getSource() != null) {
					sb.append(getSource());
				}
				if(getSource() != null && getVolumeNumber() != null) {
					sb.append(", ");
				}
				if(getVolumeNumber() != null || getIssueNumber() != null) {
					if(getVolumeNumber() != null) {
						sb.append(getVolumeNumber());
					}
					if(getIssueNumber() != null) {
						sb.append("(" + getIssueNumber() + ")");
					}
				}
				italic(reference, sb.toString());
				if(getStartPage() == null) {
					reference.appendChild(",");
				}
			}
			if(getStartPage() != null || getEndPage() != null) {
				handlePages(reference);
				reference.appendChild(".");
			}
			handlePlacePublisher(reference);
		} else {
			handleAuthors(reference, withLinks, baseUrl);
			handleYearDate(reference);
			handleTitle(reference); 
			if(getEditors().size() > 0) {
				reference.appendChild(" In ");
				handleEditors(reference);
			}
			if(getSource() != null) {
				reference.appendChild(" ");
				italic(reference, getSource());
				if(getStartPage() == null) {
					reference.appendChild(".");
				}
			}
			if(getStartPage() != null || getEndPage() != null) {
				// Only the parenthesis of a book part's pages needs a space; the others bring their own.
				if(getGenre() == Genre.BOOK_PART) {
					reference.appendChild(" ");
				}
				handlePages(reference);
				reference.appendChild(".");
			}
			handlePlacePublisher(reference);
			// For books and book parts the series and issue go in parentheses after the publisher,
			// for example " (Lecture Notes, 12).". The series link follows the same rules as in
			// the report branch.
			if(getGenre() == Genre.BOOK || getGenre() == Genre.BOOK_PART) {
				if(getSeries() != null || getIssueNumber() != null) {
					reference.appendChild(" (");
					if(getSeries() != null) {
						if(withLinks) {
							Element aElement = new Element("a");
							String facetParameter = "";
							if(NEEOConfiguration.facetMap.containsKey("journal")) {
								FacetDef facetDef = NEEOConfiguration.facetMap.get("journal");
								if(baseUrl.contains("?")) {
									facetParameter = "&" + facetDef.getUrlParameter() + "=" + getSeries();
								} else {
									facetParameter = "?" + facetDef.getUrlParameter() + "=" + getSeries();
								}
							}
							Attribute hrefAttribute = new Attribute("href", baseUrl + facetParameter);
							aElement.addAttribute(hrefAttribute);
							aElement.appendChild(getSeries());
							reference.appendChild(aElement);
						} else {
							reference.appendChild(getSeries());
						}
					}
					if(getSeries() != null && getIssueNumber() != null) {
						reference.appendChild(", ");
					}
					if(getIssueNumber() != null) {
						reference.appendChild(getIssueNumber());
					}
					reference.appendChild(").");
				}
			} else {
				// For the other genres in this branch, volume and issue are appended unformatted,
				// such as " 4(2)".
				if(getVolumeNumber() != null || getIssueNumber() != null) {
					reference.appendChild(" ");
					if(getVolumeNumber() != null) {
						reference.appendChild(getVolumeNumber());
					}
					if(getIssueNumber() != null) {
						reference.appendChild("(" + getIssueNumber() + ")");
					}
				}
			}
		}
	}

	/**
	 * Authors are joined by ", " with "& " added before the last one. Names A, B and C give "A…,
	 * B…, & C…", and two authors are joined by ", & ". Each name's text comes from Author.format
	 * with the pattern shown.
	 */
	private void handleAuthors(Element reference, boolean withLinks, String baseUrl) {
		List<Author> authors = getAuthors();	
		for(int i = 0; i < authors.size(); i++) {
			if(i > 0) {
				reference.appendChild(", ");
				if(i == authors.size() - 1) {
					reference.appendChild("& ");
				}
			}
			// With links, only the surname part is an anchor to the "authorLastName" facet. The
			// initials and prefix follow as plain text after ", ".
			if(withLinks) {
				Element aElement = new Element("a");
				String facetParameter = "";
				if(NEEOConfiguration.facetMap.containsKey("authorLastName")) {
					FacetDef facetDef = NEEOConfiguration.facetMap.get("authorLastName");
					if(baseUrl.contains("?")) {
						facetParameter = "&" + facetDef.getUrlParameter() + "=" + authors.get(i).getName();
					} else {
						facetParameter = "?" + facetDef.getUrlParameter() + "=" + authors.get(i).getName();
					}
				}
				Attribute hrefAttribute = new Attribute("href", baseUrl + facetParameter);
				aElement.addAttribute(hrefAttribute);
				aElement.appendChild(authors.get(i).format("$name"));
				reference.appendChild(aElement);
				reference.appendChild(", ");
				reference.appendChild(authors.get(i).format("$initials $pre"));
			} else {
				reference.appendChild(authors.get(i).format("$name, $initials $pre"));				
			}
		}
	}

	/**
	 * The collation is appended as its own sentence, followed by a dot.
	 */
	private void handleCollation(Element reference) {
		if(getCollation() != null) {
			reference.appendChild(" " + getCollation() + ".");
		}
	}

	/**
	 * Editors are written as "initials prefix name". Two editors are joined by " & ". Three or
	 * more are joined by ", " with ", & " before the last, for example "A, B, & C".
	 */
	private void handleEditors(Element reference) {
		List<Author> editors = getEditors();
		for(int i = 0; i < editors.size(); i++) {
			if(i > 0) {
				if(i == editors.size() - 1) {
					if(i > 1) {
						reference.appendChild(", & ");
					} else {
						reference.appendChild(" & ");
					}
				} else {
					reference.appendChild(", ");
				}
			}
			reference.appendChild(editors.get(i).format("$initials $pre $name"));				
		}
		// Singular or plural label by count. The trailing comma separates the editors from the
		// source that may follow.
		if(editors.size() == 1) {
			reference.appendChild(" (Ed.),");
		} else if(editors.size() > 1) {
			reference.appendChild(" (Eds.),");
		}
	}

	/**
	 * Whenever a journal name is set, a space and a closing comma are written.
	 */
	private void handleJournalName(Element reference, boolean withLinks, String baseUrl) {
		if(getJournalName() != null) {
			reference.appendChild(" ");
			// The name itself is written only when a volume, issue or start page exists.
			if(getVolumeNumber() != null || getIssueNumber() != null || getStartPage() != null) {
				if(withLinks) {
					Element aElement = new Element("a");
					StringBuffer buf = new StringBuffer(getJournalName());
					// Unlike author and series names, the journal name is passed through
					// Author.replace with "&" and "%26" before going into the link, while the
					// visible text stays unchanged.
					Author.replace(buf, "&", "%26");
					String facetParameter = "";
					if(NEEOConfiguration.facetMap.containsKey("journal")) {
						FacetDef facetDef = NEEOConfiguration.facetMap.get("journal");
						if(baseUrl.contains("?")) {
							facetParameter = "&" + facetDef.getUrlParameter() + "=" + buf.toString();
						} else {
							facetParameter = "?" + facetDef.getUrlParameter() + "=" + buf.toString();
						}
					}
					Attribute hrefAttribute = new Attribute("href", baseUrl + facetParameter);
					aElement.addAttribute(hrefAttribute);
					italic(aElement, getJournalName());
					reference.appendChild(aElement);
				} else {
					italic(reference, getJournalName());

				}
			}
			reference.appendChild(",");
		}
	}

	/**
	 * The prefix depends on genre. Book parts and conference papers get a parenthesis, so start
	 * "5" and end "9" give "(pp. 5-9)". Articles, annotations and book reviews get a bare range,
	 * with a leading comma only if a volume or issue was written. All other genres get " p. " or "
	 * pp. ".
	 */
	private void handlePages(Element reference) {
		boolean didOpen = false;
		if(getStartPage() != null || getEndPage() != null) {        
			// "p." or "pp." depends only on whether an end page exists, so start "5" with end "5"
			// gives "(pp. 5)".
			if(getGenre() == Genre.BOOK_PART || getGenre() == Genre.CONFERENCE_PAPER) {
				if(getEndPage() == null) {
					reference.appendChild("(p. ");	
				} else {
					reference.appendChild("(pp. ");	
				}
				didOpen = true;
			} else if(getGenre() == Genre.ANNOTATION || getGenre() == Genre.ARTICLE || getGenre() == Genre.BOOK_REVIEW) {
				if(getVolumeNumber() != null  || getIssueNumber() != null) {
					reference.appendChild(",");
				}			
				reference.appendChild(" ");
			} else if(getEndPage() == null) {
				reference.appendChild(" p. ");
			} else {
				reference.appendChild(" pp. ");
			}  
			// With no start page but an end page "9", the output is "-9".
			if(getStartPage() != null) {
				reference.appendChild(getStartPage());
			}
			// An end page equal to the start page is left out, so "5" and "5" give "5".
			if(getEndPage() != null && (getStartPage() == null || !getEndPage().equals(getStartPage()))) {        				
				reference.appendChild("-");				
			}
			if(getEndPage() != null && !getEndPage().equals(getStartPage())) {
				reference.appendChild(getEndPage());
			}
			if(didOpen) { 
				reference.appendChild(")");
			}
		}			
	}

	/**
	 * Place and publisher are joined by ":". Place "Zurich" with publisher "Press" gives " Zurich:
	 * Press.". A place alone gets a dot unless it already ends in punctuation.
	 */
	private void handlePlacePublisher(Element reference) {
		if(getPlace() != null || getPublisher() != null) {
			reference.appendChild(" ");
			if(getPlace() != null) {
				reference.appendChild(getPlace()); 
				if(getPublisher() != null) {
					reference.appendChild(":");
				} else if(mustAddDot(getPlace())) {
					reference.appendChild(".");
				}
			}
			if(getPublisher() != null) {
				reference.appendChild(" " + plusDot(getPublisher()));
			}
		}
	}

	/**
	 * The title is italic only when it stands alone, with no journal, source or editors; otherwise
	 * the container is the italic part. A dot is added unless the title ends in punctuation.
	 */
	private void handleTitle(Element reference) {
		if(getTitle() != null) {
			reference.appendChild(" ");
			if(getJournalName() != null || getSource() != null || getEditors().size() > 0) {
				reference.appendChild(getTitle());
			} else {
				italic(reference, getTitle());
			}
			if(mustAddDot(getTitle())) {
				reference.appendChild(".");
			}
		}
	}

	/**
	 * The publication date is preferred over the year. Either way it is written in parentheses and
	 * followed by a dot.
	 */
	private void handleYearDate(Element reference) {
		if(getYear() != null || getPublicationDate() != null) {
			reference.appendChild(" (");
			if(getPublicationDate() != null) {
				reference.appendChild(getPublicationDate());
			} else {
				reference.appendChild(getYear().toString());
			}
			reference.appendChild(").");
		}
	}

	private static void italic(Element reference, String text) {
		Element iElement = new Element("i");
		iElement.appendChild(text);
		reference.appendChild(iElement);
	}

	/**
	 * Parses the leading integer of s and ignores the rest. "1999-05" gives 1999, "-12abc" gives
	 * -12, and "abc", "-" and "" give null.
	 */
	protected static Integer makeInteger(String s) {
		if (s == null) {
			return null;
		}
		int pos = 0;
		if (s.length() > 0 && s.charAt(0) == '-') {
			pos = 1;
		}
		// The digit test uses a one-character substring, so only ASCII 0 to 9 count as digits.
		while (pos < s.length() && "0123456789".contains(s.substring(pos,pos+1))) {
			pos++;
		}
		String sub = s.substring(0,pos);
		if (sub.length() == 0 || sub.equals("-")) {
			return null;
		} else {
			// A digit run too large for an int makes the Integer constructor throw
			// NumberFormatException.
			return new Integer(sub);
		}    
	}

	/**
	 * Expects a two-digit, zero-padded month such as "03" and returns its English name. "3" or
	 * "13" return null. mm must be non-null.
	 */
	protected static String translateMonth(String mm) {		
		if (mm.equals("01")) {
			return "January";
		}
		if (mm.equals("02")) {
			return "February";
		}
		if (mm.equals("03")) {
			return "March";
		}
		if (mm.equals("04")) {
			return "April";
		}
		if (mm.equals("05")) {
			return "May";
		}
		if (mm.equals("06")) {
			return "June";
		}
		if (mm.equals("07")) {
			return "July";
		}
		if (mm.equals("08")) {
			return "August";
		}
		if (mm.equals("09")) {
			return "September";
		}
		if (mm.equals("10")) {
			return "October";
		}
		if (mm.equals("11")) {
			return "November";
		}
		if (mm.equals("12")) {
			return "December";
		}
		return null;
	}

	/**
	 * Characters that count as closing punctuation, for plusDot and mustAddDot.
	 */
	private static final String DOT_ETC = ".,;?!:";
 
	/**
	 * Appends a dot unless the last character is in DOT_ETC. "Press" gives "Press.", "Press." is
	 * unchanged, and "" gives ".".
	 */
	private static String plusDot(String s) {
		if (s.length() > 0) {
			if (DOT_ETC.indexOf(s.substring(s.length() - 1)) >= 0) {
				return s;
			} else {
				return s + ".";
			}
		} else {      
			return ".";
		}
	}

	/**
	 * True when a dot is still needed: the string is empty or its last character is not in
	 * DOT_ETC. s must be non-null.
	 */
	private static boolean mustAddDot(String s) {
		if (s.length() > 0) {
			if (DOT_ETC.indexOf(s.substring(s.length() - 1)) >= 0) {
				return false;
			} else {
				return true;
			}
		} else {      
			return true;
		}
	}

	/**
	 * Builds OpenURL 0.1 keys only for values that are present, so a record with no data gives an
	 * empty Properties object.
	 */
	public Properties getOpenUrl_0_1() {
		Properties props = new Properties();

		Genre genre = getGenre();
		if (genre != null) {
			OpenURLGenre openURLGenre = genre.getOpenURLGenre();
			if (openURLGenre != null) {
				props.setProperty("genre", openURLGenre.getAlias());
			}
		}
		List<Author> aList = this.getAuthors();
		// Only the first author's surname is sent, as "aulast".
		if (aList.size() > 0) {
			Author firstAuthor = aList.get(0);
			String value = firstAuthor.getName();
			if (value != null) {
				props.setProperty("aulast", value);
			}
		}
		String value = this.getISSN();
		if (value != null) {
			props.setProperty("issn", value);
		}
		value = this.getISBN();
		if (value != null) {
			props.setProperty("isbn", value);
		}
		// "title" takes the first non-null value among journal name, source and title.
		value = this.getJournalName();
		if (value != null) {
			props.setProperty("title", value);
		} else {
			value = this.getSource();
			if (value != null) {
				props.setProperty("title", value);
			} else {
				value = this.getTitle();
				if (value != null) {
					props.setProperty("title", value);
				}
			}
		}
		value = this.getVolumeNumber();
		if (value != null) {
			props.setProperty("volume", value);
		}
		value = this.getIssueNumber();
		if (value != null) {
			props.setProperty("issue", value);
		}
		String spage = this.getStartPage();
		if (spage != null) {
			props.setProperty("spage", spage);
		}
		String epage = this.getEndPage();
		if (epage != null) {
			props.setProperty("epage", epage);
			// "pages" is written only when both pages exist, for example "5-9". No check is made
			// on their order or equality.
			if (spage != null) {
				props.setProperty("pages", spage + "-" + epage);
			}
		}
		value = this.getPublicationDate();
		if (value != null) {
			props.setProperty("date", value);
		}
		return props;
	}
}
