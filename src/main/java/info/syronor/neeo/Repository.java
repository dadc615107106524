package info.syronor.neeo;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

import javax.xml.validation.Validator;

import nl.uvt.commons.io.Http;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Node;
import nu.xom.Nodes;
import nu.xom.ParsingException;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public class Repository implements Serializable {

	private static final long serialVersionUID = 3763160901057831677L;

	private String id;
	private URL baseURL;
	private URL nativeAccess;
	private URL policyURL;
	private String metadataPrefix;
	private List<String> neeoSets;

	public static int DEFAULT_TEST_DAYS = 28;
	private static String DEFAULT_METADATA_PREFIX = "didl";

	// Logger
	private static Logger logger = Logger.getLogger(Repository.class);

	/**
	 * Class constructor to create a repository from a nereus:Repository element
	 */
	public Repository(Element repositoryElement)
			throws ConfigurationException, MalformedURLException {

		Nodes nodes;

		// Get the id from the rdf:nodeID
		Attribute nodeIDAttribute = repositoryElement.getAttribute("nodeID",
				W3C.RDF_NAMESPACE_URI);
		if (nodeIDAttribute == null) {
			throw new ConfigurationException(
					"No nodeID attribute for repository");
		} else {
			id = nodeIDAttribute.getValue();
		}
		logger.debug("Parsing repository with id='" + id + "'");

		// Get the baseURL
		nodes = repositoryElement.query("nereus:oaiBaseURL", W3C.getContext());
		if (nodes.size() > 0) {
			baseURL = new URL(nodes.get(0).getValue());
		}

		nodes = repositoryElement.query("nereus:nativeAccess", W3C.getContext());
		if (nodes.size() > 0) {
			nativeAccess = new URL(nodes.get(0).getValue());
		}

		// Get the policy URL
		nodes = repositoryElement.query("nereus:policy", W3C.getContext());
		// An empty policy element is treated as absent and leaves policyURL null, while an empty
		// base URL or native access value is passed to the URL constructor.
		if (nodes.size() > 0 && nodes.get(0).getValue().length() > 0) {
			policyURL = new URL(nodes.get(0).getValue());
		}

		// Get the metadata prefix
		nodes = repositoryElement.query("nereus:oaiMetadataPrefix", W3C
				.getContext());
		if (nodes.size() > 0) {
			metadataPrefix = nodes.get(0).getValue();
		}

		// Get the sets
		neeoSets = new ArrayList<String>();
		nodes = repositoryElement.query("nereus:neeo-sets/rdf:Bag/rdf:li", W3C
				.getContext());
		int n;
		logger.debug("Adding sets");
		// Each rdf:li text value becomes one set. Empty values are kept here and only rejected
		// later by validate().
		for (n = 0; n < nodes.size(); n++) {
			neeoSets.add(nodes.get(n).getValue());
			logger.debug("Added set with value '" + nodes.get(n).getValue()
					+ "'");
		}
	}

	public String getId() {
		return id;
	}

	public URL getBaseURL() {
		return baseURL;
	}

	public URL getNativeAccess() {
		return nativeAccess;
	}

	public URL getPolicyURL() {
		return policyURL;
	}

	/**
	 * Falls back to DEFAULT_METADATA_PREFIX when no prefix was configured, so every request and
	 * check in test() uses this getter rather than the field.
	 */
	public String getMetadataPrefix() {
		if (this.metadataPrefix != null) {
			return metadataPrefix;
		} else {
			return DEFAULT_METADATA_PREFIX;
		}
	}

	public List<String> getNeeoSets() {
		return neeoSets;
	}

	/**
	 * Validate simple validity rules: A repository should have a baseURL and
	 * every NEEO set value must be non-empty.
	 */
	public void validate() throws ValidityException {
		logger.info("Validating repository '" + getId() + "'");

		if (baseURL == null) {
			throw new ValidityException(
					"A repository must have a base URL");
		}
		for (String set : neeoSets) {
			if (set == null || set.length() == 0) {
				throw new ValidityException(
						"A NEEO set value must be non-empty. Maybe the value is "
								+ "entered in an rdf:nodeID attribute, where it should be "
								+ "entered as text.");
			}
		}
	}

	/**
	 * Runs Identify, ListSets, ListMetadataFormats and ListRecords in that order against baseURL,
	 * and throws at the first failing check. validate() should be called before this, because a
	 * null baseURL is not checked here.
	 */
	public void test(int testDays) throws IOException, MalformedURLException, ParsingException, SAXException,
			nu.xom.ValidityException, ValidityException {
		int recordIndex;
		int n, i;

		Properties parameters = new Properties();

		Element response;
		Nodes nodes;
		Nodes attributes;

		URL baseURL = getBaseURL();

		logger.info("Testing repository '" + getId() + "'"
				+ " with baseUrl = '" + baseURL + "'");

		// Perform an Identify request
		logger.info("Testing Identify");
		parameters.clear();
		parameters.put("verb", "Identify");
		logger.info("Request = " + Http.getFullUrl(baseURL, parameters));
		response = Http.httpGetDocument(baseURL, parameters).getRootElement();

		// Validate the identify response: It should have one repositoryName
		nodes = response.query("oai:Identify/oai:repositoryName", W3C
				.getContext());
		if (nodes.size() != 1) {
			throw new ValidityException(
					"There must be one repository name in Identify response "
							+ "but found "
							+ nodes.size() + " name(s)");
		}
		logger.info("Ok");

		// Perform a ListSets request
		logger.info("Testing ListSets");
		parameters.clear();
		parameters.put("verb", "ListSets");
		logger.info("Request = " + Http.getFullUrl(baseURL, parameters));
		response = Http.httpGetDocument(baseURL, parameters).getRootElement();


		// Every NEEO set must be in the set list of the repository with exactly
		// the same name as a setSpec.
		nodes = response.query("oai:ListSets/oai:set/oai:setSpec", W3C.getContext());
		List<String> neeoSets = getNeeoSets();
		for (n = 0; n < neeoSets.size(); n++) {
			// A NEEO set must match a setSpec exactly. Only the first ListSets response is
			// examined, so sets that appear only after a resumption token are reported as missing.
			if (!inList(neeoSets.get(n), nodes)) {
				throw new ValidityException("Set named '" + neeoSets.get(n) + "' in the list of neeo-sets"
						+ " is not listed in the verb=ListSets response from this repository");
			}
		}
		logger.info("Ok");

		
		// Perform a ListMetadataFormats request
		logger.info("Testing ListMetadataFormats");
		parameters.clear();
		parameters.put("verb", "ListMetadataFormats");
		logger.info("Request = " + Http.getFullUrl(baseURL, parameters));
		response = Http.httpGetDocument(baseURL, parameters).getRootElement();


		// Test if metadataPrefix is found in the list
		nodes = response.query("oai:ListMetadataFormats/oai:metadataFormat/oai:metadataPrefix", W3C.getContext());
		if (!inList(getMetadataPrefix(), nodes)) {
			throw new ValidityException("Metadata prefix named '" + getMetadataPrefix() + "'"
					+ " is not listed in the "
					+ "verb=ListMetadataFormats response from this repository");
		}
		logger.info("Ok");

		
		// For validation, XSDs are needed
		File xsdFile = Partner.getResourceAsTemporaryFile(W3C.DIDL_XSD);
		Validator didlValidator = W3C.makeValidator(xsdFile);
		xsdFile = Partner.getResourceAsTemporaryFile(W3C.MODS_XSD);
		Validator modsValidator = W3C.makeValidator(xsdFile);

		// Perform a ListRecords request
		logger.info("Testing ListRecords");
		parameters.clear();
		parameters.put("verb", "ListRecords");
		parameters.put("metadataPrefix", getMetadataPrefix());

		// Only records added or modified during the past testDays days
		Calendar from = Calendar.getInstance();
		// Date arithmetic goes back testDays calendar days, crossing month and year boundaries.
		// The result is formatted as YYYY-MM-DD, adding one to the zero-based Calendar month, so
		// testDays 28 on 2 March gives a date in early February.
		from.add(Calendar.DAY_OF_MONTH, -testDays);
		DecimalFormat formatter = new DecimalFormat("00");
		parameters.put("from", from.get(Calendar.YEAR) + "-"
				+ formatter.format(from.get(Calendar.MONTH) + 1) + "-"
				+ formatter.format(from.get(Calendar.DAY_OF_MONTH)));
		logger.info("ListRecords (from=" + parameters.getProperty("from")
				+ ")");

		int setIndex = 0;
		if (neeoSets.size() > 0) {
			parameters.put("set", neeoSets.get(0));
		}
		
		boolean foundRecords = false;
		// Runs at least once, so a repository with no NEEO sets is queried a single time without a
		// set parameter. Otherwise there is one ListRecords request per set.
		do {

			// If there are sets, put the next one into the parameters
			if (neeoSets.size() > 0) {
				parameters.put("set", neeoSets.get(setIndex));
				logger.info("for set = '" + neeoSets.get(setIndex) + "'");
			}

			logger.info("Request = " + Http.getFullUrl(baseURL, parameters));
			response = Http.httpGetDocument(baseURL, parameters)
					.getRootElement();
			Nodes recordNodes = response.query(
					"oai:ListRecords/oai:record", W3C.getContext());
			if (recordNodes.size() > 0) {
				foundRecords = true;
			}
			for (recordIndex = 0; recordIndex < recordNodes.size(); recordIndex++) {
				// Retrieve the identifier of the record so it can be used in logging and error messages.
				String recordIdentifier = recordNodes.get(recordIndex)
						.query("oai:header/oai:identifier", W3C.getContext())
						.get(0).getValue();
				logger.info("Testing record " + recordIdentifier);

				// Extract the header, it can be tested for 'status'
				Element headerElement = (Element) recordNodes.get(recordIndex)
						.query("oai:header", W3C.getContext()).get(0);
				Attribute statusAttribute = headerElement.getAttribute("status");
				// Records with status "deleted" have no metadata to check and are only logged.
				if (statusAttribute != null && statusAttribute.getValue().equals("deleted")) {
					logger.info("deleted record");
				} else {
					// Extract the DIDL element if present else throw a ValidityException
					Nodes didlNodes = recordNodes.get(recordIndex).query("oai:metadata/didl:DIDL",
							W3C.getContext());
					if (didlNodes.size() == 0) {
						throw new ValidityException("No DIDL element found for record with" +
								"indentifier '" + recordIdentifier + "'");
					} else {
						// There is DIDL
						Element didlElement = (Element) didlNodes.get(0).copy();
						Document didlDocument = new Document(didlElement);

						// Validate the first DIDL element against the DIDL schema
						W3C.validate(didlDocument, didlValidator);

						// Extract the MODS element if present else throw a ValidityException
						Nodes modsNodes = didlElement.query(
								"//didl:Item/didl:Component/didl:Resource/mods:mods", W3C.getContext());
						if (modsNodes.size() == 0) {
							throw new ValidityException("No MODS found for record with identifier '" +
									recordIdentifier + "'");
						} else {
							// There is a MODS element
							Element modsElement = (Element) modsNodes.get(0).copy();

							// Remove all xsi:* attributes before validating
							// against the MODS schema.
							attributes = modsElement.query("//@xsi:*", W3C.getContext());
							for (i = 0; i < attributes.size(); i++) {
								Node attribute = attributes.get(i);
								attribute.detach();
							}

							Document modsDocument = new Document(modsElement);
							// Validate the MODS document
							W3C.validate(modsDocument, modsValidator);
						}
					}
				}
				if ((recordIndex+1) % 10 == 0) {
					logger.info(String.format("%4d", recordIndex+1) + " records tested");
				}
			}

			// Logs the final count when it is not a multiple of 10, since the loop above already
			// logged those. An empty response is logged as 0.
			if (recordNodes.size() % 10 != 0 || recordNodes.size() == 0) {
				logger.info(String.format("%4d", recordNodes.size()) + " records tested");
			}

			// Removes the set parameter so the next iteration sets it again for the following set.
			if (neeoSets.size() > 0) {
				parameters.remove("set");
			}

			setIndex ++;
		} while (setIndex < neeoSets.size());

		// Passes when at least one set returned records. Only the first response page of each set
		// is checked, because resumption tokens are not followed.
		if (! foundRecords) {
			throw new ValidityException("Did not receive any records added or modified during "
					+ "the past " + testDays + " days");
		}
	}

	private static boolean inList(String item, Nodes list) {
		boolean found;
		int n;

		found = false;
		// Returns true on the first exact match of a node's string value. The backward scan does
		// not change the result.
		for (n = list.size()-1; n >= 0 && !found; n--) {
			if (list.get(n).getValue().equals(item)) {
				found = true;
			}
		}

		return found;
	}

}
