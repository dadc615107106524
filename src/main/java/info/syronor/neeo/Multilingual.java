/*
 * Holds one value per language code, with "en" as the default until changed. Both put methods
 * refuse a second value for a language already stored by throwing ConfigurationException, and get
 * falls back to the default language's value.
 */
package info.syronor.neeo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Multilingual<O>
		implements Serializable {
	private static final long serialVersionUID = 12163263607456326L;

	private Map<String,O> translations;
	
	private String defaultLanguage;

	public Multilingual()
	{
		translations = new HashMap<String,O>();
	
		defaultLanguage = "en";
	}
	
	public String getDefaultLanguage()
	{
		return this.defaultLanguage;
	}
	public void setDefaultLanguage(String defaultLanguage)
	{
		this.defaultLanguage = defaultLanguage;
	}
	
	public void put(O o)
			throws ConfigurationException
	{
		if (translations.containsKey(defaultLanguage))
			throw new ConfigurationException("Translation for default language (" +
							defaultLanguage + ", " + o + ") already present");
		translations.put(defaultLanguage, o);
	}
	public void put(String language, O o)
			throws ConfigurationException
	{
		if (translations.containsKey(language))
			throw new ConfigurationException("Translation for language '" +
					language + "', '" + o + "') already present");

		translations.put(language, o);
	}

	public O getDefault()
	{
		return translations.get(defaultLanguage);
	}
	
	public O get(String language)
	{
		O o = translations.get(language);
		
		// A language with no entry yields the default's value; if that is missing too, null.
		if (o == null) o = getDefault();
		
		return o;
	}
}
