/*
 * Holds a search field's possible values with hit counts, built empty or from a Meresco drilldown
 * navigator whose dd:item children give each value and its count. getFilteredValue shows a raw
 * value by narrowing it with an optional regex and then mapping it through the translations.
 * compare ranks values: translation keys come first in the order they were added, and the rest
 * follow by value or by hit count as set by the sort mode.
 */
package info.syronor.neeo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nu.xom.Element;
import nu.xom.Nodes;
import nu.xom.XPathContext;

/**
 * Object representing a facet with possible search values and number of hits.
 * 
 */
public class Facet implements Serializable
{
	private static final long serialVersionUID = 7526471155622776148L;

	public enum SortOn
	{
		VALUE, HITS
	};
	
	/**
	 * Maps a raw or regex-extracted value to its display text; translationKeys keeps the insertion
	 * order that compare uses for ranking.
	 */
	private Map<String,String> translations;
	private List<String> translationKeys;

	private String searchField;

	private String urlParameter;

	private List<FacetValue> values;

	private String is;

	private String title;

	private Pattern regexPattern;

	private SortOn sortOn;

	private boolean sortAscending;
	
	/** Create an empty facet. */
	public Facet(String searchField)
	{
		// init must run first, since addValue writes into the values list it creates.
		init();

		this.searchField = searchField;
	}
	
	/** Create facet based on the Meresco drilldown element */ 
	public Facet(Element navigator) 
	{
		init();
		
		searchField = navigator.getAttributeValue("name");
		
		XPathContext context = new XPathContext();
		context.addNamespace("dd", W3C.DD_NAMESPACE_URI);
		Nodes itemNodes = navigator.query("dd:item", context);
		for (int i = 0; i < itemNodes.size(); i++)
		{
			Element itemElement = (Element)itemNodes.get(i);
			// A missing or non-numeric count attribute makes parseInt throw NumberFormatException.
			addValue(itemElement.getValue(), 
					Integer.parseInt(itemElement.getAttributeValue("count")));
		}
	}
	
	private void init()
	{
		translations = new HashMap<String,String>();
		translationKeys = new ArrayList<String>();

		values = new ArrayList<FacetValue>();

		is = "=";

		sortOn = SortOn.HITS;
		sortAscending = false;
	}
	
	public String getIs()
	{
		return is;
	}
	
	public void setIs(String is)
	{
		this.is = is;
	}
	
	public String getTitle()
	{
		// Without a title, the search field name is shown.
		if(title != null) {
			return title;
		}
		return searchField;
	}
	
	public String getUrlParameter()
	{
		return urlParameter;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setRegexPattern(String pattern)
	{
		this.regexPattern = Pattern.compile(pattern);
	}
	
	/** Translate a 'key' to a 'value'. */
	public void addTranslation(String from, String to)
	{
		// Adding the same key twice keeps the latest translation but ranks it by its first
		// addition, because indexOf finds the earliest entry.
		translations.put(from, to);
		translationKeys.add(from);
	}
	
	public String getSearchField()
	{
		return searchField;
	}
	
	/** Add a possible 'value' with number of 'hits'. */
	public void addValue(String value, int hits)
	{
		values.add(new FacetValue(this, value, hits));
	}

	/** Return the number of 'values' in this 'Facet'. */
	public int size()
	{
		return values.size();
	}
	
	/** Return the 'value' at index 'index'. */
	public String getValue(int index)
	{
		return values.get(index).getValue();
	}
	
	/** Return a translation for a given value */
	public String getFilteredValue(String value) {

		String retval = value;
	
		if (regexPattern != null) {
			// For example, the pattern "-(\d+)$" turns "abc-42" into "42", which is then looked up
			// in translations; with no match the value is looked up unchanged.
			Matcher matcher = regexPattern.matcher(retval);
			if (matcher.find()) {
				// Uses the last group, so a pattern without groups uses group 0, the whole match.
				retval = matcher.group(matcher.groupCount());
			}
		}
		String translatedValue = translations.get(retval);
		if (translatedValue != null) {
			retval = translatedValue;
		}
		return retval;
	}

	public int getHits(int index)
	{
		return values.get(index).getHits();
	}
	
	public List<FacetValue> getValues()
	{
		return values;
	}

	public void sortOnValue(boolean ascending)
	{
		this.sortOn = SortOn.VALUE;
		this.sortAscending = ascending;
		// Sorting uses the natural ordering of FacetValue, after the mode fields have been
		// updated.
		Collections.sort(values);
	}

	public void setUrlParameter(String paramaterName)
	{
		urlParameter = paramaterName;
	}

	public void sortOnHits(boolean ascending)
	{
		this.sortOn = SortOn.HITS;
		this.sortAscending = ascending;
		Collections.sort(values);
	}
	
	public SortOn getSortOn()
	{
		return sortOn;
	}
	
	public boolean getSortAscending()
	{
		return sortAscending;
	}

	public int compare(FacetValue value1, FacetValue value2)
	{
		int retval = 0;
		
		// indexOf gives -1 for values that are not translation keys.
		int ranking1 = translationKeys.indexOf(value1.getValue());
		int ranking2 = translationKeys.indexOf(value2.getValue());
		if (ranking1 < 0)
		{
			if (ranking2 < 0)
			{
				if (sortOn == SortOn.VALUE)
				{
					retval = value1.getValue().compareTo(value2.getValue());
				}
				else
				{
					// For example, hits 5 and 3 give 2, which is negated to -2 when descending, so
					// the value with 5 hits sorts first.
					retval = value1.getHits() - value2.getHits();
				}
				if (!getSortAscending())
				{
					retval = 0 - retval;
				}
			}
			else
			{
				// A translated value always precedes an untranslated one, whatever the sort
				// direction.
				retval = 1;
			}
		}
		else if (ranking2 < 0)
		{
			retval = -1;
		}
		else
		{
			// Two translation keys keep their insertion order, for example keys [a, b] make
			// compare(b, a) return 1.
			retval = ranking1 - ranking2;
		}
		return retval;
	}

	private void readObject(ObjectInputStream is)
		throws ClassNotFoundException, IOException 
	{
		// Same as default serialization; the compiled Pattern is itself Serializable.
		is.defaultReadObject();
	}

	private void writeObject(ObjectOutputStream os) throws IOException 
	{
		os.defaultWriteObject();
	}

}
