/*
 * Holds the settings of one facet: the search field it reads, its title, a regex pattern, a URL
 * parameter, how its values sort, and labels mapping raw values to display text. addTranslation
 * writes each pair to both the map and the key list, so the list keeps the order pairs were added
 * while the map serves lookups. The two collection setters replace each collection on its own, so
 * that pairing lasts only if callers pass matching ones.
 */
package info.syronor.neeo.objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class FacetDef {

public static enum SortOn {
    VALUE,
    HITS};

private Map<String, String> translations = new HashMap <String, String > ();
private List<String> translationKeys = new ArrayList <String> ();
private String searchField;
private String is;
private String title;
private Pattern regexPattern;
private SortOn sortOn;
private String urlParameter;
private boolean sortAscending;


public Map<String, String> getTranslations() {
    return translations;
}
public void setTranslations(Map<String, String> translations) {
    this.translations = translations;
}
public List<String> getTranslationKeys() {
    return translationKeys;
}
public void setTranslationKeys(List<String> translationKeys) {
    this.translationKeys = translationKeys;
}
public String getSearchField() {
    return searchField;
}
public void setSearchField(String searchField) {
    this.searchField = searchField;
}
public String getIs() {
    return is;
}
public void setIs(String is) {
    this.is = is;
}
public String getTitle() {
    return title;
}
public void setTitle(String title) {
    this.title = title;
}
public Pattern getRegexPattern() {
    return regexPattern;
}
public void setRegexPattern(Pattern regexPattern) {
    this.regexPattern = regexPattern;
}
public SortOn getSortOn() {
    return sortOn;
}
public void setSortOn(SortOn sortOn) {
    this.sortOn = sortOn;
}
public String getUrlParameter() {
    return urlParameter;
}
public void setUrlParameter(String urlParameter) {
    this.urlParameter = urlParameter;
}

public void addTranslation(String from, String to) {
    translations.put(from, to);
    // Adding the same from twice overwrites its map value but appends it again, so the key list
    // then holds it twice.
    translationKeys.add(from);
    
    }

public boolean isSortAscending() {
    return sortAscending;
}

/**
 * Sets sortOn to VALUE and stores the direction, which isSortAscending reads. No method here sets
 * HITS, so that is left to callers.
 */
public void sortOnValue(boolean ascending) {
    this.sortOn = SortOn.VALUE;
    this.sortAscending = ascending;
}

}
