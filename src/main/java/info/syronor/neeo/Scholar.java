/*
 * Builds an author record for a scholar from an RDF element, reading each field with XPath queries
 * through W3C.valueOf and keeping the owning Partner. Fields absent from the element stay null.
 * Department IDs are not read from the element: callers add them afterwards with addDepartmentId.
 * Call validate only after that, since it rejects a missing ID or name and only logs warnings for
 * a missing DAI or department.
 */
package info.syronor.neeo;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import nu.xom.Attribute;
import nu.xom.Element;

import org.apache.log4j.Logger;

public class Scholar extends Author {
	private static final long serialVersionUID = 341070905084584276L;
	
	private static Logger logger = Logger.getLogger(Scholar.class);
	
	private Partner partner;
	private String id;
	private URI dai;
	private String description;
	private String emailAddress;
	private String photo;
	private String homepage;
	private List<String> departmentIds;
	
	/**
	 * A malformed dc:identifier is logged and leaves the DAI null instead of failing construction.
	 * The ID is read first so that the log message can name the scholar.
	 */
	public Scholar(Partner partner, Element scholarElement) {
		this.partner = partner;
		
		// get id
		Attribute idAttribute = scholarElement.getAttribute("nodeID", W3C.RDF_NAMESPACE_URI);
		
		if (idAttribute != null)
			setId(idAttribute.getValue());
		
		// get dai and convert to URI
		String daiString = null;
		try {
			daiString = W3C.valueOf(scholarElement, "dc:identifier");
			
			if (daiString != null) {
				URI dai = new URI(daiString);
				
				setDai(dai);
			}
		} catch (URISyntaxException e) {
			logger.error("cannot convert DAI '" + daiString + "' into URI for scholar with ID = '" + getId() + "'");
		}
		
		// get other attributes
		setName(W3C.valueOf(scholarElement, "foaf:family_name"));
		setInitials(W3C.valueOf(scholarElement, "foaf:givenname"));
		setTitles(W3C.valueOf(scholarElement, "foaf:title"));
		setDescription(W3C.valueOf(scholarElement, "dc:description"));
		// The mbox, img and homepage values come from the rdf:resource attribute of each child
		// element, not from the element's text.
		setEmailAddress(W3C.valueOf(scholarElement, "foaf:mbox/@rdf:resource"));
		setPhoto(W3C.valueOf(scholarElement, "foaf:img/@rdf:resource"));
		setHomepage(W3C.valueOf(scholarElement, "foaf:homepage/@rdf:resource"));
		
		this.departmentIds = new ArrayList<String>();
	}
	
	public void validate() throws ValidityException {
		if (getId() == null)
			throw new ValidityException("Scholar has no ID");
		if (getName() == null)
			throw new ValidityException("Scholar with id='" + getId() + "' has no name");
		if (getDai() == null) 
			logger.warn("Scholar with id='" + getId() + "' has no author ID (DAI)");
		if (departmentIds.size() == 0)
			logger.warn("Scholar with id='" + getId() + "' is not associated with a department");
	}
	
	public Partner getPartner() {
		return this.partner;
	}
	
	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public URI getDai() {
		return this.dai;
	}

	public void setDai(URI dai) {
		this.dai = dai;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getEmailAddress() {
		return this.emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getPhoto() {
		return this.photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getHomepage() {
		return this.homepage;
	}

	public void setHomepage(String homepage) {
		this.homepage = homepage;
	}
	
	/**
	 * Returns the internal list, so changes made by the caller alter this scholar's departments.
	 */
	public List<String> getDepartmentIds() {
		return this.departmentIds;
	}

	public void addDepartmentId(String id) {
		this.departmentIds.add(id);
	}
	
	/**
	 * Builds a CQL exact-match clause on norm.dai with the DAI in double quotes; a DAI of abc
	 * gives: norm.dai exact "abc".
	 */
	public String getCQLClause() {
		return "norm.dai exact \"" + getDai() + "\"";
	}
}
