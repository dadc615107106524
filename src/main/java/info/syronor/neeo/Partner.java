/*
 * Builds an in-memory model of one partner from an XML administration element. The constructor
 * runs XPath queries for the organisation, the persons, the departments and the repositories,
 * stores them in maps keyed by id, and then cross-checks the references between them in
 * validateAll. Partner settings such as status, test days and configuration URL live in one
 * Properties object that the getters and setters share. Static helpers copy a classpath resource
 * to a temporary file, render XML as indented lines, diff two line arrays and collect
 * language-tagged values, while mailTo sends a message to the organisation contacts and the
 * configured administrators.
 */
package info.syronor.neeo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Node;
import nu.xom.Nodes;
import nu.xom.ParsingException;
import nu.xom.Text;
import nu.xom.xinclude.XIncludeException;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public class Partner implements Serializable {

	private static final long								serialVersionUID	= -4338728302638495030L;

	protected String												id;																// The id of this partner
	protected Properties										properties;												// The properties of this partner
	protected Organization										organization;											// Organization that represents this partner
	
	protected Map<String, Department>				departments;
	protected Map<String, Author>						scholars;
	protected Map<String, Repository>				repositories;

	public static Logger logger															= Logger.getLogger(Partner.class);

	/**
	 * Only the properties are loaded here; the organisation and all three maps stay null, so only
	 * the property accessors work on an instance built this way.
	 */
	public Partner(String id) throws IOException {
		this.id = id;
		properties = Partners.getProperties(id);
	}

	/**
	 * The order matters: parseDepartments resolves each department's scholar ids against the
	 * scholar map, so parseScholars must run first. validateAll runs last, once every map is
	 * filled, and any broken reference aborts construction with an exception.
	 */
	public Partner(String id, Properties properties, Element partnerElement) throws ConfigurationException, MalformedURLException, ValidityException {
		this.id = id;
		this.properties = properties;
		parseOrganisation(partnerElement);
		parseScholars(partnerElement);
		parseDepartments(partnerElement);
		parseRepositories(partnerElement);
		validateAll();
	}

	// Parse the organisation
	private void parseOrganisation(Element partnerElement) throws ConfigurationException {
		// Find in the administration element of the XML document the FOAF organisation description
		String query = "foaf:Organization[rdf:type='info:eu-repo/semantics/institution'][@rdf:ID='" + id + "']";
		// The partner id is placed inside the XPath predicate, so only the institution whose
		// rdf:ID equals this partner's id matches; if several match, the first one is used.
		Nodes nodes = partnerElement.query(query, W3C.getContext());
		if (nodes.size() > 0) {
			// Found the organisation
			organization = new Organization((Element) nodes.get(0));
		}
		else {
			// Only logged: organization stays null, and validateAll then throws a ValidityException.
			logger.fatal("Can't find the organisation");
		}
	}

	// We use a map to store the departments.
	// The keys in the map are the department ids.
	// The values are the Department objects.
	//
	private void parseDepartments(Element partnerElement) throws ConfigurationException {
		// Get the departments, and add them as our departments
		departments = new HashMap<String, Department>();
		// Unlike the organisation query, this one does not filter by id, so every department
		// organisation under the element is taken.
		String query = "foaf:Organization[rdf:type='info:eu-repo/semantics/department']";
		Nodes nodes = partnerElement.query(query, W3C.getContext());
		for (int n = 0; n < nodes.size(); n++) {
			Element element = (Element) nodes.get(n);
			Department department = new Department(element);
			String departmentId = department.getId();
			// A duplicate department id replaces the earlier entry in the map, but its scholars
			// have still been told about both departments.
			departments.put(departmentId, department);
			// Tell the scholars that they have been added to this department
			for (String scholarId: department.getScholarIds()){
				// This lookup works only because parseScholars has already filled the scholar map.
				Scholar scholar = getScholar(scholarId);
				if (scholar == null){
					throw new ConfigurationException("Cannot find scholar with id '" + scholarId + "'");
				}
				scholar.addDepartmentId(departmentId);
			}
		}
	}

	private void parseScholars(Element partnerElement) {
		// Get the scholars, and add them as our scholars
		scholars = new HashMap<String, Author>();
		// Each foaf:Person becomes a Scholar; a later person with the same id overwrites the
		// earlier one.
		String query = "foaf:Person";
		Nodes nodes = partnerElement.query(query, W3C.getContext());
		for (int n = 0; n < nodes.size(); n++) {
			Element element = (Element) nodes.get(n);
			// Each scholar keeps a back reference to this partner.
			Scholar scholar = new Scholar(this, element);
			scholars.put(scholar.getId(), scholar);
		}
	}

	private void parseRepositories(Element partnerElement) throws MalformedURLException, ConfigurationException {
		// Get the repositories, and add them as our repositories
		repositories = new HashMap<String, Repository>();
		String query = "rdf:Description[rdf:type='info:eu-repo/semantics/repository']";
		Nodes nodes = partnerElement.query(query, W3C.getContext());
		for (int n = 0; n < nodes.size(); n++) {
			Element element = (Element) nodes.get(n);
			Repository repository = new Repository(element);
			String repositoryId = repository.getId();
			repositories.put(repositoryId, repository);
		}
	}

	/**
	 * Only the presence of the organisation is checked here; the deeper checks are in validateAll.
	 */
	public void validate() throws ConfigurationException, IOException, ParsingException, SAXException, ValidityException, XIncludeException {
		logger.info("Validating partner '" + getId() + "'");
		Organization organization = getOrganization();
		if (organization == null) {
			throw new ValidityException("Cannot find organization in admin document");
		}
	}

	/**
	 * Checks run in a fixed order: the organisation, then the department ids it names, then each
	 * department and the scholars it references, then each scholar, then the repository ids it
	 * names, then each repository. The first failure throws a ValidityException and skips the
	 * checks after it.
	 */
	public void validateAll() throws ValidityException {

		Scholar scholar;
		Department department;

		Organization organization = getOrganization();
		if (organization == null) {
			throw new ValidityException("Cannot find organization in admin document");
		}
		organization.validate();

		// Verify all departments exist
		for (String departmentId : organization.getDepartmentIds()) {
			department = getDepartment(departmentId);
			if (department == null) {
				throw new ValidityException("Cannot find department with id '" + departmentId + "'");
			}
		}

		// Verify all departments can be validated
		for (Department d : getDepartmentList()) {
			department = d;
			department.validate();
			// Verify the scholars in the department
			for (String scholarId : department.getScholarIds()) {
				scholar = getScholar(scholarId);
				if (scholar == null) {
					throw new ValidityException("Cannot find scholar with id '" + scholarId + "' as referenced in department '" + d.getId() + "'");
				}
			}
		}

		// Verify all scholars can be validated
		for (Author a: getScholarList()) {
			// The cast holds because parseScholars stores only Scholar objects in this map.
			scholar = (Scholar) a;
			scholar.validate();
		}

		Repository repository;
		// Verify the repositories exist
		for (String repositoryId : organization.getRepositoryIds()) {
			repository = getRepository(repositoryId);
			if (repository == null) {
				throw new ValidityException("Cannot find repository with id '" + repositoryId + "'");
			}
		}

		// Verify all repositories can be validated
		for (Repository r : getRepositoryList()) {
			repository = r;
			repository.validate();
		}

	}

	public Organization getOrganization() {
		return organization;
	}

	/**
	 * Returns a new list on each call, so changing it leaves the map untouched; the order follows
	 * HashMap iteration, not document order.
	 */
	public List<Department> getDepartmentList() {
		List<Department> departments = new ArrayList<Department>();
		Iterator<Map.Entry<String, Department>> it = this.departments.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Department> pairs = it.next();
			departments.add(pairs.getValue());
		}
		return departments;
	}

	public Department getDepartment(String id) {
		return departments.get(id);
	}

	public List<Author> getScholarList() {
		List<Author> scholars = new ArrayList<Author>();
		Iterator<Map.Entry<String, Author>> it = this.scholars.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Author> pairs = it.next();
			scholars.add(pairs.getValue());
		}
		return scholars;
	}

	public Scholar getScholar(String id) {
		// The cast relies on parseScholars storing only Scholar objects in the map.
		return (Scholar) scholars.get(id);
	}

	public List<Repository> getRepositoryList() {
		List<Repository> repositories = new ArrayList<Repository>();
		Iterator<Map.Entry<String, Repository>> it = this.repositories.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Repository> pairs = it.next();
			repositories.add(pairs.getValue());
		}
		return repositories;
	}

	public Repository getRepository(String id) {
		return repositories.get(id);
	}

	public String getId() {
		return id;
	}

	public String getStatus() {
		return properties.getProperty("neeo.partner.status");
	}

	public Integer getTestDays() {
		// Returns null when the property is unset; a non-numeric value makes parseInt throw
		// NumberFormatException.
		String testDays = properties.getProperty("neeo.partner.test-days");
		Integer returnTestDays = null;
		if (testDays != null) {
			returnTestDays = Integer.parseInt(testDays);
		}
		return returnTestDays;
	}

	public void setTestDays(String testDays) {
		properties.put("neeo.partner.test-days", testDays);
	}

	public void setStatus(String status) throws FileNotFoundException, IOException {
		properties.put("neeo.partner.status", status);
	}

	public void setConfigurationURL(String url) {
		properties.put("neeo.partner.configuration-url", url);
	}

	public URL getConfigurationURL() throws MalformedURLException {
		return new URL(properties.getProperty("neeo.partner.configuration-url"));
	}

	public static File getResourceAsTemporaryFile(String resource) throws FileNotFoundException, IOException {
		InputStream in = Partner.class.getClassLoader().getResourceAsStream(resource);
		if (in == null) {
			throw new FileNotFoundException("Resource '" + resource + "' not found");
		}
		File tempFile = null;
		OutputStream out = null;
		try {
			// The temporary file is named from "neeo-" plus the resource name, with a generated
			// part and the default suffix. The caller owns the file, and nothing here deletes it.
			tempFile = File.createTempFile("neeo-" + resource, null, new File(System.getProperty("java.io.tmpdir")));
			out = new FileOutputStream(tempFile);
			byte[] buffer = new byte[4096];
			int bytesRead;
			while ((bytesRead = in.read(buffer)) != -1) {
				out.write(buffer, 0, bytesRead);
			}
		}
		finally {
			// Both streams are closed even when the copy fails part way.
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		}
		return tempFile;
	}

	public static String[] toPrettyPrintedXML(Document doc) {
		// A null document gives an empty array; otherwise the output is split into lines so that
		// two documents can be compared with Diff.
		if (doc == null) {
			return new String[0];
		}
		return toPrettyPrintedXML(doc.getRootElement(), 0).split("\n");
	}

	/**
	 * Works recursively, indenting two spaces per level. Trimmed text is appended inline, child
	 * elements start on a new line, and other node kinds are skipped. For example, <a><b/></a> at
	 * level 0 gives "<a>", "  <b/>" and "</a>", while <a>x</a> gives "<a>x</a>". Attribute values
	 * and text are written as they are, without escaping.
	 */
	public static String toPrettyPrintedXML(Element element, int level) {
		StringBuffer buffer = new StringBuffer("");
		for (int i = 0; i < level; i++) {
			buffer.append("  ");
		}
		buffer.append("<" + element.getQualifiedName());
		// Print attribute
		for (int i = 0; i < element.getAttributeCount(); i++) {
			Attribute attr = element.getAttribute(i);
			buffer.append(" " + attr.getQualifiedName() + "=\"" + attr.getValue() + "\"");
		}
		// Do we have child elements?
		if (element.getChildCount() > 0) {
			buffer.append(">");
			for (int i = 0; i < element.getChildCount(); i++) {
				Node node = element.getChild(i);
				if (node instanceof Text && trim(node.getValue()).length() > 0) {
					buffer.append(trim(node.getValue()));
				}
				else if (node instanceof Element) {
					buffer.append("\n" + toPrettyPrintedXML((Element) node, level + 1));
				}
			}
			// If the last thing written was a child tag, the closing tag goes on its own line at
			// this element's indent. If it was text, the closing tag follows the text directly. An
			// element with only blank text children therefore prints as "<a>" followed by "</a>".
			if (buffer.charAt(buffer.length() - 1) == '>') {
				buffer.append("\n");
				for (int i = 0; i < level; i++) {
					buffer.append("  ");
				}
			}
			buffer.append("</" + element.getQualifiedName() + ">");
		}
		else {
			buffer.append("/>");
		}
		return buffer.toString();
	}

	public static String trim(String s) {
		// Strips only spaces, tabs and newlines, not carriage returns. For example, " a\r\n"
		// becomes "a\r".
		StringBuffer retval = new StringBuffer(s);
		while (retval.length() > 0 && (retval.charAt(0) == ' ' || retval.charAt(0) == '\t' || retval.charAt(0) == '\n')) {
			retval.deleteCharAt(0);
		}
		while (retval.length() > 0 && (retval.charAt(retval.length() - 1) == ' ' || retval.charAt(retval.length() - 1) == '\t' || retval.charAt(retval.length() - 1) == '\n')) {
			retval.deleteCharAt(retval.length() - 1);
		}
		return retval.toString();
	}

	/**
	 * Produces a line diff based on the longest common subsequence. Lines found only in the first
	 * array are prefixed "< " and lines found only in the second "> ", each followed by its
	 * one-based line number padded to three digits; matching lines are omitted. Identical arrays
	 * give an empty string, and ["x","y"] against ["x","z"] gives "< 002 y" and "> 002 z".
	 */
	public static String Diff(String[] strings1, String[] strings2) {
		StringBuffer retval = new StringBuffer("");
		// number of lines in the two inputs
		int m = strings1.length;
		int n = strings2.length;

		// opt[i][j] = length of LCS of x[i..M] and y[j..N]
		int[][] opt = new int[m + 1][n + 1];

		// compute length of LCS and all subproblems via dynamic programming
		for (int i = m - 1; i >= 0; i--) {
			for (int j = n - 1; j >= 0; j--) {
				if (strings1[i].equals(strings2[j])) {
					// Equal lines extend the subsequence found from the next pair of positions.
					opt[i][j] = opt[i + 1][j + 1] + 1;
				}
				else {
					opt[i][j] = Math.max(opt[i + 1][j], opt[i][j + 1]);
				}
			}
		}

		// walk the LCS table and collect the lines that differ
		int i = 0, j = 0;
		while (i < m && j < n) {
			if (strings1[i].equals(strings2[j])) {
				i++;
				j++;
			}
			else if (opt[i + 1][j] >= opt[i][j + 1]) {
				retval.append("< " + String.format("%03d ", (i + 1)) + strings1[i++] + "\n");
			}
			else {
				retval.append("> " + String.format("%03d ", (j + 1)) + strings2[j++] + "\n");
			}
		}

		// dump out one remainder of one string if the other is exhausted
		while (i < m || j < n) {
			if (i == m) {
				retval.append("> " + String.format("%03d ", (j + 1)) + strings2[j++] + "\n");
			}
			else if (j == n) {
				retval.append("< " + String.format("%03d ", (i + 1)) + strings1[i++] + "\n");
			}
		}
		return retval.toString();
	}

	public void mailTo(String subject, String messageBody) throws ConfigurationException, MessagingException {
		NEEOConfiguration neeoConfiguration = NEEOConfiguration.getConfiguration();

		Properties props = new Properties();
		// The SMTP host, sender address, administrators and subject prefix all come from the
		// global NEEO configuration, not from this partner's properties.
		props.put("mail.smtp.host", neeoConfiguration.getProperty("neeo.mail.smtphost"));

		Session session = Session.getInstance(props, null);
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(neeoConfiguration.getProperty("neeo.mail.from")));

		ArrayList<Address> addressList = new ArrayList<Address>();

		Organization organization = getOrganization();
		// Without an organisation, the message goes to the administrators only.
		if (organization != null) {
			List<Address> localContacts = organization.getContacts();
			for (int i = 0; i < localContacts.size(); i++) {
				addressList.add(localContacts.get(i));
			}
		}

		// Administrator addresses are separated by whitespace, and each token is parsed as an
		// InternetAddress.
		StringTokenizer tokenizer = new StringTokenizer(neeoConfiguration.getProperty("neeo.mail.administrators"));
		while (tokenizer.hasMoreTokens()) {
			addressList.add(new InternetAddress(tokenizer.nextToken()));
		}
		// The target array is InternetAddress[], so every organisation contact must be an
		// InternetAddress or toArray throws ArrayStoreException.
		Address[] addresses = addressList.toArray(new InternetAddress[addressList.size()]);

		message.addRecipients(Message.RecipientType.TO, addresses);
		// If no prefix is configured, "[test]" is used, giving for example "[test] Harvest
		// report".
		message.setSubject(neeoConfiguration.getProperty("neeo.mail.subject-prefix", "[test]") + " " + subject);
		message.setText(messageBody);
		Transport.send(message);

	}

	public static Multilingual<String> parseMultilingualString(Element base, String query) throws ConfigurationException {
		Multilingual<String> retval = new Multilingual<String>();
		// The whole text value of each matched element is stored under its xml:lang value; an
		// element without xml:lang is stored through the single-argument put.
		Nodes nodes = base.query(query, W3C.getContext());
		for (int i = 0; i < nodes.size(); i++) {
			Element element = (Element) nodes.get(i);
			String value = element.getValue();
			Attribute langAttribute = element.getAttribute("lang", W3C.XML_NAMESPACE_URI);
			if (langAttribute == null) {
				retval.put(value);
			}
			else {
				retval.put(langAttribute.getValue(), value);
			}
		}
		return retval;
	}
	
	public static Multilingual<String> parseMultilingualXMLString(Element base, String query) throws ConfigurationException {
		Multilingual<String> retval = new Multilingual<String>();
		Nodes nodes = base.query(query, W3C.getContext());
		for (int i = 0; i < nodes.size(); i++) {
			Element element = (Element) nodes.get(i);
			StringBuffer value = new StringBuffer("");
			// Child nodes are serialised as XML, so inline markup is kept while the matched
			// element's own tags are left out.
			for (int n=0;n < element.getChildCount();n++) {
				value.append(element.getChild(n).toXML());
			}
			Attribute langAttribute = element.getAttribute("lang", W3C.XML_NAMESPACE_URI);
			if (langAttribute == null) {
				retval.put(value.toString());
			}
			else {
				retval.put(langAttribute.getValue(), value.toString());
			}
		}
		return retval;
	}

	public static Multilingual<String> parseMultilingualStringInAttribute(Element base, String query) throws ConfigurationException {
		Multilingual<String> retval = new Multilingual<String>();
		Nodes nodes = base.query(query, W3C.getContext());
		for (int i = 0; i < nodes.size(); i++) {
			// The query must select attributes, or this cast throws ClassCastException. The
			// language is read from the element that owns the attribute.
			Attribute attribute = (Attribute) nodes.get(i);
			Element parent = (Element) attribute.getParent();
			String value = attribute.getValue();
			Attribute langAttribute = parent.getAttribute("lang", W3C.XML_NAMESPACE_URI);
			if (langAttribute == null) {
				retval.put(value);
			}
			else {
				retval.put(langAttribute.getValue(), value);
			}
		}
		return retval;
	}
	
	public static Multilingual<URL> parseMultilingualURLInAttribute(Element base, String query) throws ConfigurationException {
		Multilingual<URL> retval = new Multilingual<URL>();
		Nodes nodes = base.query(query, W3C.getContext());
		for (int i = 0; i < nodes.size(); i++) {
			Attribute attribute = (Attribute) nodes.get(i);
			Element parent = (Element) attribute.getParent();
			URL value;
			try {
				value = new URL(attribute.getValue());
			} catch (MalformedURLException e) {
				// A malformed URL is rethrown as a ConfigurationException that carries only the
				// original message.
				throw new ConfigurationException(e.getMessage());
			}
			Attribute langAttribute = parent.getAttribute("lang", W3C.XML_NAMESPACE_URI);
			if (langAttribute == null) {
				retval.put(value);
			}
			else {
				retval.put(langAttribute.getValue(), value);
			}
		}
		return retval;
	}

}
