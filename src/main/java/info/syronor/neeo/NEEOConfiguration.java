package info.syronor.neeo;

import info.syronor.neeo.objects.Classification;
import info.syronor.neeo.objects.FacetDef;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Reading the NEEO property files of the system
 *
 */
public class NEEOConfiguration extends Properties {

	private static final long serialVersionUID = 6408088458638001168L;
	private static NEEOConfiguration configuration;
	private static Object classLock = NEEOConfiguration.class;
	private Logger logger = Logger.getLogger(NEEOConfiguration.class.getName());
	private static java.util.Date lastLoaded;
	private static Integer reloadInterval;
	
	public static Map<String, FacetDef> facetMap;
	public static TreeMap<String, TreeMap<String, String>> jelTree; 

	/**
	 * Creates a new NEEOConfiguration. The properties are loaded from the
	 * 'general.properties' file located in the ${user.home}/.neeo directory.
	 * If the file doesn't exist, it will try to load from the following file
	 * (/etc/neeo/general.properties). The related configuration files are
	 * loaded from the same directory.
	 * 
	 * @throws ConfigurationException 
	 */
	private NEEOConfiguration() throws ConfigurationException {
		super();

		try {
			// load general properties
			String propertiesGeneralName = "general.properties";
			String path = System.getProperty("user.home")
					+ System.getProperty("file.separator") + ".neeo"
					+ System.getProperty("file.separator");
			File propertiesGeneralFile = new File(path + propertiesGeneralName);
			// Falls back to /etc/neeo/ only when the per-user file is absent; the related files
			// listed in the general file are then read from whichever directory won.
			if (!propertiesGeneralFile.exists()) {
				path = "/etc/neeo/";
				propertiesGeneralFile = new File(path + propertiesGeneralName);
				if (!propertiesGeneralFile.exists()) {
					throw new FileNotFoundException(
							"No properties file found." + path
									+ propertiesGeneralName);
				}
			}
			// Each stream opened here and in the loop is closed once it is read.
			InputStream is = new FileInputStream(propertiesGeneralFile);
			load(is);
			is.close();

			// load other configuration properties files
			String relatedConfigurationFiles = this
					.getProperty("neeo.relatedconfigurations");
			// The general file must define neeo.relatedconfigurations, otherwise split is called
			// on null and the constructor fails with a NullPointerException, which the catch
			// clauses below do not handle.
			String[] relatedConfigurationFilesArray = relatedConfigurationFiles
					.split(",");

			for (String relatedConfigFile : relatedConfigurationFilesArray) {
				is = new FileInputStream(path + relatedConfigFile);
				// Later files override earlier keys, so the order in neeo.relatedconfigurations
				// decides which value wins.
				load(is);
				is.close();
			}
			
			String facetsString = this.getProperty("neeo.sru.facets");
			// Facet names are separated by single spaces; two spaces in a row give an empty name,
			// whose properties are then all absent.
			String[] facetsArray = facetsString.split(" ");
			facetMap = new HashMap<String, FacetDef>();
			
			// Facets without an id property are built but dropped, so facetMap holds only facets
			// that define neeo.facet.<name>.id. The map is static and replaced on every
			// construction.
			for (String facet : facetsArray) {
				FacetDef facetDef = this.getFacet(facet);
				String id = getProperty("neeo.facet."+facet+".id");
				if (id != null) {
					facetMap.put(id, facetDef);
				}
			}
			

			logger.debug("Properties file '" + propertiesGeneralFile.getAbsolutePath()
					+ "' loaded");

		} catch (FileNotFoundException e) {
			// A missing or unreadable file is only logged, so the instance comes back partly or
			// entirely empty instead of failing.
			logger.error(e.getMessage());
		} catch (IOException e) {
			logger.error(e.getMessage());
		}

	}
	
	/**
	 * Rebuilds the static language tree from keys shaped neeo.jel.<code>.<lang>. For example,
	 * neeo.jel.E2.fr is stored under jelTree["fr"]["E2"]. Only the four languages seeded here are
	 * allowed; any other language in a key throws a NullPointerException.
	 */
	public static void importJelTree() {
		jelTree = new TreeMap<String, TreeMap<String, String>>();
		jelTree.put("en", new TreeMap<String, String>());
		jelTree.put("fr", new TreeMap<String, String>());
		jelTree.put("de", new TreeMap<String, String>());
		jelTree.put("es", new TreeMap<String, String>());
		
		try {
			configuration = NEEOConfiguration.getConfiguration();
			Set<Object> keySet = configuration.keySet();
			for (Object name: keySet){
				String key = (String)name;
				// Any key containing neeo.jel. anywhere matches, not just as a prefix, and it
				// needs at least four dot-separated parts.
				if (key.contains("neeo.jel.")) {
					String[] keyArray = key.split("\\.");
					jelTree.get(keyArray[3]).put(keyArray[2], configuration.getProperty(key));
				}
			}
		} catch (ConfigurationException e) {
			e.printStackTrace();
		}
	
	}
	
	/**
	 * Collects descriptions for the first one to three characters of the class name, from general
	 * to specific. For class "E21" it looks up "E", "E2", "E21". A prefix with no entry is
	 * skipped, and a description equal after trimming to the previous one is not repeated. Needs
	 * importJelTree to have run and lang to be one of its four languages.
	 */
	public static ArrayList<String> getJelDesc(String lang, Classification jelClassification) {
		String className = jelClassification.getName();
		ArrayList<String> returnArray = new ArrayList<String>();
		for (int i = 1; (className.length()>=i) && (i<4); i++) {
			String jelDesc = jelTree.get(lang).get(jelClassification.getName().substring(0,i));
			if (jelDesc != null) {
				if (returnArray.size()>0) {
					// skip a description identical to the last one added
					if (!returnArray.get(returnArray.size()-1).trim().equals(jelDesc.trim())) {
						returnArray.add(jelDesc);
					}
				} else {
					returnArray.add(jelDesc.trim());
				}
			}
		}
		return returnArray;
	}
	/**
	 * Get a NEEOConfiguration object
	 * 
	 * @return the singleton object holding the NEEOConfiguration
	 * @throws ConfigurationException 
	 */
	public static NEEOConfiguration getConfiguration() throws ConfigurationException {
		synchronized (classLock) {
			if (configuration == null) {
				// The timestamp is set before construction, so the reload interval counts from
				// when loading started.
				lastLoaded = new java.util.Date();
				configuration = new NEEOConfiguration();
				if (configuration.getProperty("neeo.properties.reload.interval")!= null) {
					reloadInterval = Integer.valueOf(configuration.getProperty("neeo.properties.reload.interval"));
				}else {
					// Default reload interval in milliseconds; 1200000 is twenty minutes. The
					// interval is read only on first load, so a changed value in the files takes
					// effect only after a restart.
					reloadInterval =1200000;
				}
			} else {
				// Reload rebuilds the whole object; callers holding the old instance keep the old
				// values. Partners.setNull is called after the swap so the cached partners are
				// rebuilt against the new configuration.
				if (new java.util.Date().getTime()-lastLoaded.getTime() > reloadInterval) {
					configuration = new NEEOConfiguration();
					lastLoaded = new java.util.Date();
				Partners.setNull();
				}
			}
			return configuration;
		}
	}

	/**
	 * get the configuration for a facet
	 * 
	 * @param facetName
	 * @return the facet definition
	 */
	public FacetDef getFacet(String facetName) {
		FacetDef facet = new FacetDef();
		// Attribute "is"
		String propertyName = "neeo.facet." + facetName + ".is";
		String is = getProperty(propertyName);
		if (is != null) {
			facet.setIs(is);
		}

		// regex
		propertyName = "neeo.facet." + facetName + ".regex-pattern";
		String facetRegexPattern = getProperty(propertyName);
		if (facetRegexPattern != null) {
			facet.setRegexPattern(Pattern.compile(facetRegexPattern));
		}

		// Facet title
		propertyName = "neeo.facet." + facetName + ".title";
		String facetTitle = getProperty(propertyName);
		if (facetTitle != null) {
			facet.setTitle(facetTitle);
		}

		// Translations
		propertyName = "neeo.facet." + facetName + ".translate";
		String facetTranslate = getProperty(propertyName);
		if (facetTranslate != null) {
			String[] translations = facetTranslate.split(",");
			// Translations are comma-separated key,value pairs; an odd trailing entry is ignored.
			// For example, "a,A,b,B,c" adds a→A and b→B.
			for (int i = 0; i < translations.length - 1; i += 2) {
				facet.addTranslation(translations[i], translations[i + 1]);
			}
		}

		// Sorting
		propertyName = "neeo.facet." + facetName + ".sorting";
		String facetOrder = getProperty(propertyName);
		if (facetOrder != null) {
			// Only the exact value DESC turns value sorting off; any other value, or no property,
			// keeps it on.
			if (facetOrder.equals("DESC")) {
				facet.sortOnValue(false);
			} else {
				facet.sortOnValue(true);
			}
		} else {
			facet.sortOnValue(true);
		}

		// Parameter
		propertyName = "neeo.facet." + facetName + ".parameter";
		String facetParameter = getProperty(propertyName);
		if (facetParameter != null) {
			facet.setUrlParameter(facetParameter);
		}

		return facet;
	}

	/**
	 * Loads properties in the NEEOConfiguration object
	 * 
	 * @param propertiesFile
	 *            properties file
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public void load(File propertiesFile) throws FileNotFoundException,
			IOException {
		// A missing file is logged, not thrown, leaving the current properties unchanged.
		if (propertiesFile.exists()) {
			InputStream pis = new FileInputStream(propertiesFile.getAbsolutePath());
			try {
				this.load(pis);
			} finally {
				pis.close();
			}
			logger.debug("Properties file '" + propertiesFile.getPath()
					+ "' loaded");
		} else {
			logger.error("Properties file '" + propertiesFile.getPath()
					+ "' not found");
		}
	}

	/**
	 * Check in the properties files, if a user is an administrator of the NEEO
	 * platform.
	 * 
	 * @param username
	 *            a username
	 * @return true if the user is an administrator, false otherwise
	 */
	public static boolean isAdmin(String username) {
	
		String adminUsers = null;
		try {
			// A failure to get the configuration is passed on with its cause; if neeo.admin.users
			// is absent, the split below throws a NullPointerException.
			adminUsers = NEEOConfiguration.getConfiguration().getProperty(
					"neeo.admin.users");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		// Matching is exact and case-sensitive on comma-separated names, with no trimming. "alice,
		// bob" therefore does not match "bob".
		List<String> list = Arrays.asList(adminUsers.split(","));
		return list.contains(username);
	}





}
