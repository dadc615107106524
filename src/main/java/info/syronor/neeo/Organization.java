package info.syronor.neeo;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Address;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import nu.xom.Attribute;
import nu.xom.Element;
import nu.xom.Nodes;

import org.apache.log4j.Logger;

/**
 * The information about an organization.
 * 
 */
public class Organization implements Serializable {

	private static final long serialVersionUID = -3097505019897049975L;

	/** the name of this organization in several languages */
	private Multilingual<String> name;

	/** the description of this organization in several languages */
	private Multilingual<String> description;

	/** the homepage of this organization in several languages */
	private Multilingual<String> homepage;

	/** the logo of this organization */
	private Multilingual<URL> logo;

	/** the thumbnail of the logo of this organization */
	private Multilingual<URL> logoThumbnail;

	/** the country where this organization is located */
	private String country;

	/** The list of the contacts for this organization */
	private List<Address> contacts;

	/** The identifiers of the departments of this organization */
	private List<String> departmentIds;

	/** The identifiers of the repositories of this organization */
	private List<String> repositoryIds;

	private static Logger logger = Logger.getLogger(Organization.class);

	/**
	 * Constructor of class Organization
	 * 
	 * @param organizationElement
	 *            XML element of the RDF representation of the organization
	 * @throws ConfigurationException 
	 */
	public Organization(Element organizationElement) throws ConfigurationException {
		// Multilingual fields are parsed through Partner helpers. validate relies on their
		// getDefault returning null when no default-language value exists.
		super();

		// the name of this organization in several languages
		this.name = Partner.parseMultilingualString(organizationElement,
				"foaf:name");

		// the description of this organization in several languages
		this.description = Partner.parseMultilingualXMLString(
				organizationElement, "dc:description");

		// the homepage in several languages
		this.homepage = Partner.parseMultilingualStringInAttribute(
				organizationElement, "foaf:homepage/@rdf:resource");

		// the logo
		this.logo = Partner.parseMultilingualURLInAttribute(
				organizationElement, "foaf:logo/@rdf:resource");

		// the thumbnail
		this.logoThumbnail = Partner.parseMultilingualURLInAttribute(
				organizationElement, "foaf:thumbnail/@rdf:resource");

		// the country
		Nodes nodes = organizationElement.query("dcterms:spatial",
				W3C.getContext());
		// The country is set only when exactly one dcterms:spatial node exists; zero or several
		// leave it null, which validate rejects.
		if (nodes.size() == 1) {
			this.country = nodes.get(0).getValue();
		}

		// the contacts
		contacts = new ArrayList<Address>();
		nodes = organizationElement.query(
				"nereus:contacts/nereus:contact/@e-mail", W3C.getContext());
		try {
			// One malformed contact e-mail aborts construction of the whole organization as a
			// ConfigurationException.
			for (int i = 0; i < nodes.size(); i++) {
				contacts.add(new InternetAddress(nodes.get(i).getValue()));
			}
		} catch (AddressException e) {
			throw new ConfigurationException(e.getMessage());
		}

		// the departments
		this.departmentIds = new ArrayList<String>();
		nodes = organizationElement.query(
				"nereus:departments/rdf:Bag/rdf:li", W3C.getContext());
		for (int i = 0; i < nodes.size(); i++) {
			// Each bag item must carry rdf:nodeID; an item without it gives a null attribute and a
			// NullPointerException on getValue.
			Attribute nodeIdAttribute = ((Element) nodes.get(i)).getAttribute(
					"nodeID",
					W3C.RDF_NAMESPACE_URI);
			this.departmentIds.add(nodeIdAttribute.getValue());
		}

		// the repositories
		this.repositoryIds = new ArrayList<String>();
		nodes = organizationElement.query(
				"nereus:repositories/rdf:Bag/rdf:li", W3C.getContext());
		for (int i = 0; i < nodes.size(); i++) {
			Attribute nodeIdAttribute = ((Element) nodes.get(i)).getAttribute(
					"nodeID",
					W3C.RDF_NAMESPACE_URI);
			this.repositoryIds.add(nodeIdAttribute.getValue());
		}

	}

	/**
	 * Check that the organization has all the required information.
	 * 
	 * @throws ValidityException
	 *             a required piece of information is missing
	 */
	public void validate() throws ValidityException {
		// Construction does not check completeness; callers must call this to enforce the required
		// fields. Checks run in order and the first missing item is reported.
		logger.info("Validating organization");

		// A name must be defined
		if (getName().getDefault() == null) {
			throw new ValidityException(
					"Organization must have a default name");
		}

		// A homepage must be defined
		if (getHomepage().getDefault() == null) {
			throw new ValidityException(
					"Organization must have a default homepage");
		}

		// A logo must be defined
		if (getLogo().getDefault() == null) {
			throw new ValidityException(
					"Organization must have a default logo");
		}

		// A logo thumbnail must be defined
		if (getLogoThumbnail().getDefault() == null) {
			throw new ValidityException(
					"Organization must have a default thumbnail");
		}

		// A country must be specified
		if (this.country == null) {
			throw new ValidityException("Organization must have a country");
		}

		// The organization must have at least one department
		if (this.departmentIds.size() == 0) {
			throw new ValidityException("Organization must have departments");
		}

		// The organization must have at least one repository
		if (this.repositoryIds.size() == 0) {
			throw new ValidityException("Organization must have repositories");
		}

	}

	/**
	 * Get the name of this organization in several languages
	 * 
	 * @return the name of this organization in several languages
	 */
	public Multilingual<String> getName() {
		return name;
	}

	/**
	 * Get the description of this organization in several languages
	 * 
	 * @return the description of this organization in several languages
	 */
	public Multilingual<String> getDescription() {
		return description;
	}

	/**
	 * Get the homepage of this organization in several languages
	 * 
	 * @return the homepage of this organization in several languages
	 */
	public Multilingual<String> getHomepage() {
		return homepage;
	}

	/**
	 * Get the logo of this organization
	 * 
	 * @return the logo of this organization
	 */
	public Multilingual<URL> getLogo() {
		return logo;
	}

	/**
	 * Get the logo thumbnail of this organization
	 * 
	 * @return the logo thumbnail of this organization
	 */
	public Multilingual<URL> getLogoThumbnail() {
		return logoThumbnail;
	}

	/**
	 * Get the country where this organization is located
	 * 
	 * @return the country where this organization is located
	 */
	public String getCountry() {
		return country;
	}

	/**
	 * Get the list of the contacts of this organization
	 * 
	 * @return the list of the contacts of this organization
	 */
	public List<Address> getContacts() {
		// The live internal list is returned, so changes made by callers alter this organization.
		return contacts;
	}

	/**
	 * Get the identifiers of the departments of this organization
	 * 
	 * @return the identifiers of the departments of this organization
	 */
	public List<String> getDepartmentIds() {
		return departmentIds;
	}

	/**
	 * Get the identifiers of the repositories of this organization
	 * 
	 * @return the identifiers of the repositories of this organization
	 */
	public List<String> getRepositoryIds() {
		return repositoryIds;
	}

}
