package info.syronor.neeo;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Properties;

import nl.uvt.commons.io.Http;

import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Nodes;

import org.apache.log4j.Logger;

/**
 * Builds SRU searchRetrieve requests from the configured server and schema and turns the response
 * into a Publications object with records and facets.
 */
public class SRUClient {
	private URL server;
	private Publication.Schema schema;
	private String collectionsClause;
	private String facetsClause;
	
	private static Logger logger = Logger.getLogger(SRUClient.class);
	
	/**
	 * An empty collections list leaves the collections clause null, so queries are sent without a
	 * collection restriction.
	 */
	public SRUClient(List<String>collections) throws ConfigurationException, MalformedURLException {
		NEEOConfiguration config = NEEOConfiguration.getConfiguration();
		
		// get URL
		String serverString = config.getProperty("neeo.sru.server");
		logger.debug("SRU server = " + serverString);
		this.server = new URL(serverString);
		
		// get schema
		this.schema = Publication.Schema.valueOf(config.getProperty("neeo.sru.schema", "MODS"));
		
		// make collections clause
		if (collections.size() == 0) {
			this.collectionsClause = null;
			logger.debug("collectionsClause = NULL");
		}
		else {
			// Each collection becomes " or meta.repository.collection=X", and the leading " or "
			// is then cut off; for A and B this gives "meta.repository.collection=A or
			// meta.repository.collection=B".
			StringBuffer clauseSB = new StringBuffer("");

			for (int i=0; i<collections.size(); i++) {
				clauseSB.append(" or meta.repository.collection=" + collections.get(i));
			}
			// Deletes the first four characters, which is exactly the " or " before the first
			// collection.
			clauseSB.delete(0, 4);			
			
			this.collectionsClause = clauseSB.toString();
			logger.debug("collectionsClause = '" + this.collectionsClause + "'");
		}
		
		// make facets clause
		String facetsString = config.getProperty("neeo.sru.facets");
		
		if (facetsString == null) {
			this.facetsClause = null;
			logger.debug("facetsClause = NULL");
		}
		else {
			StringBuffer clauseSB = new StringBuffer("");
			// Facet names are split on single spaces and joined with commas, so "a b" becomes
			// "a,b". Two spaces in a row produce an empty name and so a doubled comma.
			String[] facets = facetsString.split(" ");
			
			for (int i=0; i<facets.length; i++) {
				clauseSB.append("," + facets[i]);
			}
			
			// Deletes the leading comma. split always returns at least one element, so this guard
			// always passes.
			if (facets.length > 0)
				clauseSB.delete(0, 1);			
			
			this.facetsClause = clauseSB.toString();
			logger.debug("facetsClause = '" + this.facetsClause + "'");
		}
	}
	
	/**
	 * An SRU diagnostic root element raises SRUException. Facets come from inputFacets when it is
	 * given, and from the response otherwise.
	 */
	public Publications search(QueryModel qm, boolean withFacets, List<Facet>inputFacets) throws ConfigurationException, IOException, MalformedURLException, SRUException {
		NEEOConfiguration config = NEEOConfiguration.getConfiguration();
				
		// make arguments for SRU request
		Properties args = new Properties();
		args.put("operation","searchRetrieve");
		args.put("version","1.1");
		// SRU counts records from 1, while the query model's first record number is 0-based; a
		// first record of 0 is sent as startRecord=1.
		args.put("startRecord",Integer.toString(qm.getFirstRecordNumber() + 1));
		args.put("maximumRecords",Integer.toString(qm.getPageSize()));
		args.put("recordSchema",this.schema.getAlias());
		
		// build query argument
		StringBuffer querySB = new StringBuffer(QueryModel.makeSRUQuery(qm.getQuery()));

		// The user query is put in brackets before it is ANDed, so any "or" inside it cannot bind
		// with the collection clause: "q" becomes "(q) and (c1 or c2)".
		if (this.collectionsClause != null) {
			if (querySB.length() > 0) {
				querySB.insert(0, "(");
				querySB.append(") and (" + collectionsClause +")");
			} else querySB.append(collectionsClause);
		}
		
		// add clauses for the selected facets
		StringBuffer clauseSB = new StringBuffer("");
		
		// Each selected facet's clause is joined with " and ", and the first five characters ("
		// and ") are deleted. A query so far is bracketed again before the facet clauses are
		// ANDed on; without one the facet clauses are the query.
		for  (int f=0; f<qm.getSelectedFacets().size(); f++) {
			FacetValue fv = qm.getSelectedFacets().get(f);
			clauseSB.append(" and " + fv.getClause());
		}
		if (qm.getSelectedFacets().size() > 0) {
			clauseSB.delete(0, 5);
			if (querySB.length() > 0) {
				querySB.insert(0,"(");
				querySB.append(") and (" + clauseSB.toString() + ")");
			} else querySB.append(clauseSB);
		}
		
		logger.debug("Query = '" + querySB.toString() + "'");
		
		args.put("query",querySB.toString());
		
		// Drilldown is requested only when facets are configured, the caller wants them, and the
		// caller has not supplied its own facets.
		if (facetsClause != null)
			if (withFacets)
				if (inputFacets == null)
					args.put("x-term-drilldown", facetsClause);
		
		QueryModel.Sorting sortingOn = qm.getSortingMethod();
		// add sort keys
		if ( sortingOn.equals(QueryModel.Sorting.RELEVANCE)) {
			args.remove("sortKeys");
		} else if (sortingOn.equals(QueryModel.Sorting.STATS)) {
			args.put("sortKeys", "drilldown.norm.date.year,,1");
		}else {
			args.put("sortKeys", "drilldown.norm.date.year,,1");
		}
		
		// issue SRU request
		Document document = Http.httpGetDocument(this.server, args);
		
		Element rootElement = document.getRootElement();
		Publications publications = new Publications();
		publications.setFirstRecord(qm.getFirstRecordNumber());
		
		// get number of hits
		Nodes numberOfRecordsNodes = rootElement.query("srw:numberOfRecords", W3C.getContext());
		
		// The hit count is set on the query model before the diagnostic check, so it is updated
		// even when an SRUException follows.
		if (numberOfRecordsNodes.size() > 0)
			qm.setNumberOfHits(Integer.parseInt(numberOfRecordsNodes.get(0).getValue()));
		// Only a root element whose local name is "diagnostic" is treated as an error. Diagnostics
		// nested inside a normal response pass through.
		if (rootElement.getLocalName().equals("diagnostic")){
			StringBuffer message = new StringBuffer("An exception has occurred.");
			message.append(" If you are searching with the '*' wildcard this can happen when the query ");
			message.append("returns too many hits. If you are searching with *, please try to change ");
			message.append("the query, so you get less hits. We are working on a solution for this problem");
			throw new SRUException(message.toString());
		}
		
		// get publications
		Nodes publicationNodes = rootElement.query("srw:records/srw:record/srw:recordData", W3C.getContext());
		
		for (int p=0; p<publicationNodes.size(); p++) {
			Publication publication;
			
			// How each record is parsed depends on the configured schema. A record that cannot be
			// mapped still adds a DiagnosticPublication, so the output keeps one entry per record.
			if (schema == Publication.Schema.ARNO) {
				publication = new ArnoPublication(((Element)publicationNodes.get(p)).getFirstChildElement("document"));
			} else if (schema == Publication.Schema.DIDL_MODS) {
				Element publicationElement = (Element)publicationNodes.get(p);
				Element metadataElement = publicationElement.getFirstChildElement("metadata", W3C.OAI_NAMESPACE_URI);
				
				if (metadataElement != null) {
					// First see if there is an DIDL element present
					Element didlElement = metadataElement.getFirstChildElement("DIDL", W3C.DIDL_NAMESPACE_URI);
					
					if (didlElement != null) {
						publication = new DidlModsPublication(didlElement);
					}
					else {
						// Then try to find a MODS element
						Element modsElement = metadataElement.getFirstChildElement("mods", W3C.MODS_NAMESPACE_URI);
						
						if (modsElement != null)
							publication = new ModsPublication(modsElement);
						else
							publication = new DiagnosticPublication("No valid DIDL or MODS found");
					}
				}
				else {
					publication = new DiagnosticPublication("No metadata found");
				}
			}
			else {
				Element publicationElement = (Element)publicationNodes.get(p);
				Element modsElement = publicationElement.getFirstChildElement("mods", W3C.MODS_NAMESPACE_URI);
				
				if (modsElement != null)
					publication = new ModsPublication(modsElement);
				else
					publication = new DiagnosticPublication("No valid MODS found");
			}
			
			publications.addPublication(publication);
		}
		
		// get facets
		// The available facets were set by the consuming class
		if (inputFacets != null){
			for ( Facet facet : inputFacets)
				publications.addFacet(facet);
			
		} else {
			// the facets are taken from the SRU response
			Nodes facetNodes = rootElement.query("srw:extraResponseData/dd:drilldown/dd:term-drilldown/dd:navigator", W3C.getContext());

			// Every facet from the response can be overridden by configuration keys of the form
			// "neeo.facet.<searchField>.<setting>".
			for (int f=0; f<facetNodes.size(); f++) {
				Facet facet = new Facet((Element)facetNodes.get(f));
				// Override facet properties with the values from the configuration
				// Check if this facet has a condition
				String propertyName = "neeo.facet." + facet.getSearchField() + ".is";
				String is = config.getProperty(propertyName);
				
				if (is != null)
					facet.setIs(is);
				// Check if this facet has a regular expression
				propertyName = "neeo.facet." + facet.getSearchField() + ".regex-pattern";
				String facetRegexPattern = config.getProperty(propertyName);
				
				if (facetRegexPattern != null)
					facet.setRegexPattern(facetRegexPattern);
			
				// Check if this facet has a title
				propertyName = "neeo.facet." + facet.getSearchField() + ".title";
				String facetTitle = config.getProperty(propertyName);
				
				if (facetTitle != null)
					facet.setTitle(facetTitle);
			
				// Check if this facet has translations
				propertyName = "neeo.facet." + facet.getSearchField() + ".translate";
				String facetTranslate = config.getProperty(propertyName);
				
				if (facetTranslate != null) {
					// Translations are comma-separated pairs, as in "a,A,b,B". An odd trailing
					// item is ignored, because the loop stops before a pair would be incomplete.
					String[] translations = facetTranslate.split(",");
				
					for (int i=0; i<translations.length - 1; i+=2) {
						facet.addTranslation(translations[i], translations[i+1]);
					}
				}
			
				// check if this facet is sorted in descending order
				propertyName = "neeo.facet." + facet.getSearchField() + ".sorting";
				String facetOrder = config.getProperty(propertyName);
				
				if (facetOrder != null) {
					// Only the exact value "DESC" sorts descending. Any other value, or no value,
					// sorts ascending.
					if (facetOrder.equals("DESC"))
						facet.sortOnValue(false);
					else
						facet.sortOnValue(true);
				}
				else
					facet.sortOnValue(true);
				
				// Check if this facet has an alternative parameter (serverSide)
				propertyName = "neeo.facet." + facet.getSearchField() + ".parameter";
				String facetParameter = config.getProperty(propertyName);
				
				if (facetParameter != null)
					facet.setUrlParameter(facetParameter);
		
				// Finally, add the configured facet to the publications object
				publications.addFacet(facet);
			}
		}
		
		return publications;
	}

}
