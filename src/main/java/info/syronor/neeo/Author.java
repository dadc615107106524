package info.syronor.neeo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A class representing an author.
 */
public class Author implements Comparable<Author>, Serializable {
	private static final long serialVersionUID = 8355628443205696078L;
	
	public static final String SIGNS = ",.;:!?";
	public static final String WHITESPACE = "\t ";
	/**
	 * The name.
	 */
	private String name;
	/**
	 * The initials.
	 */
	private String initials;
	/**
	 * The pre.
	 */
	private String pre;
	/**
	 * The titles.
	 */
	private String titles;

	/**
	 * Constructs the object.
	 */
	public Author() {
	}

	/**
	 * Gets the name.
	 * 
	 * @return The name or null.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name.
	 * 
	 * @param name
	 *            The name or null.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Gets the initials.
	 * 
	 * @return The initials or null.
	 */
	public String getInitials() {
		return initials;
	}

	/**
	 * Sets the initials.
	 * 
	 * @param initials
	 *            The initials or null.
	 */
	public void setInitials(String initials) {
		this.initials = initials;
	}

	/**
	 * Gets the pre.
	 * 
	 * @return The pre or null.
	 */
	public String getPre() {
		return pre;
	}

	/**
	 * Sets the pre.
	 * 
	 * @param pre
	 *            The pre or null.
	 */
	public void setPre(String pre) {
		this.pre = pre;
	}

	/**
	 * Gets the titles.
	 * 
	 * @return The titles or null.
	 */
	public String getTitles() {
		return titles;
	}

	/**
	 * Sets the titles.
	 * 
	 * @param titles
	 *            The titles.
	 */
	public void setTitles(String titles) {
		this.titles = titles;
	}

	/**
	 * Parse a full name to name, initials and pre.
	 * 
	 * @param fullName
	 *            The full name.
	 */
	public void parseFullName(String fullName) {
		// With a comma the text is read as "Last, Initials Pre"; the part after the comma is
		// cleaned up before splitting on spaces.
		if (fullName.contains(",")) {
			// Only the first two comma parts are used, so "A, B, C" drops "C".
			String[] beforeAfterComma = fullName.split(",");
			setName(beforeAfterComma[0]);
			if (beforeAfterComma.length > 1) {
				// There is a second part
				String[] splitted = cleanup(beforeAfterComma[1]).split(" ");
				if (splitted.length > 0) {
					StringBuffer initials = new StringBuffer(splitted[0]);
					int i = 1;
					// Initials run from the first word through each following word ending in ".";
					// the first word without a dot starts pre. For example "Smith, J. K. van"
					// gives initials "J. K." and pre "van".
					while (i < splitted.length) {
						if (splitted[i].endsWith("."))
							initials.append(" " + splitted[i]);
						else
							break;
						i++;
					}
					setInitials(initials.toString());
					if (i < splitted.length) {
						StringBuffer pre = new StringBuffer(splitted[i]);
						for (int j = i + 1; j < splitted.length; j++) {
							pre.append(" " + splitted[j]);
						}
						setPre(pre.toString());
					}
				}
			}
		} else {
			// Assume a format like: First Initials Middle Last
			String[] splitted = fullName.split(" ");
			// Without a comma the last word is always the name. For example "J. K. van Smith"
			// gives name "Smith", initials "J. K." and pre "van".
			setName(splitted[splitted.length - 1]);
			if (splitted.length > 1) {
				StringBuffer initials = new StringBuffer(splitted[0]);
				int i = 1;
				// The last word is excluded here because it is already the name.
				while (i < splitted.length - 1) {
					if (splitted[i].endsWith("."))
						initials.append(" " + splitted[i]);
					else
						break;
					i++;
				}
				setInitials(initials.toString());
				if (i < splitted.length - 1) {
					StringBuffer pre = new StringBuffer(splitted[i]);
					for (int j = i + 1; j < splitted.length - 1; j++) {
						pre.append(" " + splitted[j]);
					}
					setPre(pre.toString());
				}
			}
		}
	}

	/**
	 * Formats the name according to a format string.
	 * <p>
	 * The format string may contain:
	 * <ul>
	 * <li>$name for the name</li>
	 * <li>$initials for the initials</li>
	 * <li>$pre for the pre</li>
	 * <li>$titles for the titles</li>
	 * </ul>
	 * <p>
	 * <b>Note</b> If a field is missing, separator characters like commata will
	 * be removed from begin or end of the remaining parts.
	 * </p>
	 * 
	 * @param formatString
	 *            The format.
	 * @return The format.
	 */
	public String format(String formatString) {
		StringBuffer retval = new StringBuffer(formatString);
		// Only the first occurrence of each placeholder is replaced. A null field removes its
		// placeholder, and cleanup then tidies the separators left behind.
		replace(retval, "$name", getName());
		replace(retval, "$initials", getInitials());
		replace(retval, "$pre", getPre());
		replace(retval, "$titles", getTitles());
		return cleanup(retval.toString());
	}

	/**
	 * Replace a pattern within a StringBuffer.
	 * 
	 * @param buffer
	 *            The buffer.
	 * @param search
	 *            The search pattern.
	 * @param replacement
	 *            The replacement or null.
	 */
	protected static void replace(StringBuffer buffer, String search,
			String replacement) {
		int pos = buffer.indexOf(search);
		if (pos >= 0) {
			if (replacement != null) {
				buffer.replace(pos, pos + search.length(), replacement);
			} else {
				buffer.delete(pos, pos + search.length());
			}
		}
	}

	/**
	 * Cleanup a string by collapsing runs of separator characters and
	 * removing them from beginning and end.
	 * 
	 * @param text
	 *            The text.
	 * @return The cleaned up text.
	 */
	protected static String cleanup(String text) {
		StringBuffer retval = new StringBuffer(text);
		int posBegin = -1;
		int posEnd = -1;
		int pos = 0;
		// as long there are parts left
		while (pos < retval.length()) {
			// Each run of separator or whitespace characters is found and collapsed through
			// cleanup2.
			if ((SIGNS + WHITESPACE).indexOf(retval.charAt(pos)) >= 0) {
				if (posBegin == -1) {
					// Record begin
					posBegin = pos;
				}
			} else {
				if (posBegin >= 0) {
					if (posEnd == -1) {
						// Record end
						posEnd = pos;
						// Process part
						String replaceWith = cleanup2(retval.substring(
								posBegin, posEnd));
						retval.replace(posBegin, posEnd, replaceWith);
						// The scan continues right after the shortened run; the pos++ below then
						// skips the character that ended it.
						pos = posBegin + replaceWith.length();
						posBegin = -1;
						posEnd = -1;
					}
				}
			}
			pos++;
		}
		// Cut ends
		while (retval.length() > 0
				&& (SIGNS + WHITESPACE).indexOf(retval.charAt(0)) >= 0)
			retval.deleteCharAt(0);
		while (retval.length() > 0
				&& WHITESPACE.indexOf(retval.charAt(retval.length() - 1)) >= 0)
			retval.deleteCharAt(retval.length() - 1);
		return retval.toString();
	}

	/**
	 * Cleanup a string by removing surplus separator characters from beginning
	 * and end and allowing only one whitespace between elements.
	 * <p>
	 * Note that this method assumes that the string does not contain any other
	 * parts but separators or whitespace.
	 * </p>
	 * 
	 * @param text
	 *            The text.
	 * @return The cleaned up text.
	 */
	protected static String cleanup2(String text) {
		StringBuffer retval = new StringBuffer(text);
		int pos = 0;
		boolean whitespaceFound = false;
		boolean signFound = false;
		// as long there are parts left
		while (pos < retval.length()) {
			// Keeps the first sign and the first whitespace character in the run and deletes all
			// later ones. For example ", ;  " becomes ", ".
			if (SIGNS.indexOf(retval.charAt(pos)) >= 0) {
				if (!signFound) {
					signFound = true;
					pos++;
				} else {
					retval.deleteCharAt(pos);
				}
			} else if (WHITESPACE.indexOf(retval.charAt(pos)) >= 0) {
				if (!whitespaceFound) {
					whitespaceFound = true;
					pos++;
				} else {
					retval.deleteCharAt(pos);
				}
			}
		}
		return retval.toString();
	}

	/**
	 * Compares case-insensitively by name; an author whose name is null throws a
	 * NullPointerException here.
	 */
	public int compareTo(Author other) {
		return getName().compareToIgnoreCase(other.getName());
	}

	/**
	 * Groups authors by the first character of the name, with keys ordered by the TreeMap and each
	 * list sorted by name. Authors with a null or empty name are left out.
	 */
	public static Map<String, List<Author>> mapAsAZ(List<Author> authors) {
		Map<String, List<Author>> retval = new TreeMap<String, List<Author>>();
		for (Author author : authors) {
			String name = author.getName();
			if (name != null && name.length() > 0) {
				String character = name.substring(0,1);
				List<Author> subList = retval.get(character);
				if (subList == null) {
					subList = new ArrayList<Author>();
					retval.put(character, subList);
				}
				subList.add(author);
			}
		}
		Iterator<Map.Entry<String, List<Author>>> it = retval.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String, List<Author>> pairs = it.next();
			List<Author> value = pairs.getValue();
			Collections.sort(value);
		}		
		return retval;
	}
	
	/**
	 * The keys come back in the map's own iteration order, which is sorted only when the map is a
	 * TreeMap such as the one from mapAsAZ.
	 */
	public static List<String> getSortedAlphabet(Map<String, List<Author>> azMap) {
		List<String> retval = new ArrayList<String>();
		Iterator<Map.Entry<String, List<Author>>> it = azMap.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String, List<Author>> pairs = it.next();
			retval.add(pairs.getKey());
		}		
		return retval;
	}

}
