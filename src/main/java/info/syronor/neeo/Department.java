/*
 * Builds a department from an RDF element. It reads the node id, multilingual name, description
 * and homepage, and collects the node ids of the scholars listed under nereus:authors as an RDF
 * bag. validate then checks the department against the two rules a valid department must meet.
 */
package info.syronor.neeo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import nu.xom.Attribute;
import nu.xom.Element;
import nu.xom.Nodes;

import org.apache.log4j.Logger;

/** Object representing a faculty for some organization. */
public class Department implements Serializable
{

	private static final long serialVersionUID = 963456371876826512L;

	private String id;
	private Multilingual<String> name;
	private Multilingual<String> description;
	private Multilingual<String> homepage;
	private List<String> scholarIds;

	private static Logger logger = Logger.getLogger(Department.class);

	public Department(Element departmentElement)
	        throws ConfigurationException
	{
		// The id comes from the rdf:nodeID attribute in the RDF namespace.
		id = departmentElement.getAttribute("nodeID",
		        W3C.RDF_NAMESPACE_URI).getValue();
		name = Partner.parseMultilingualString(departmentElement,
		        "foaf:name");
		description = Partner.parseMultilingualXMLString(departmentElement,
		        "dc:description");
		homepage = Partner.parseMultilingualStringInAttribute(
		        departmentElement, "foaf:homepage/@rdf:resource");

		scholarIds = new ArrayList<String>();
		// Each rdf:li of the authors bag contributes its rdf:nodeID, in document order.
		Nodes liNodes = departmentElement.query("nereus:authors/rdf:Bag/rdf:li",
		        W3C.getContext());
		for (int i = 0; i < liNodes.size(); i++)
		{
			Element liElement = (Element) liNodes.get(i);
			Attribute nodeIDAttribute = liElement.getAttribute("nodeID",
			        W3C.RDF_NAMESPACE_URI);
			String nodeID = nodeIDAttribute.getValue();
			scholarIds.add(nodeID);
		}
	}

	public String getId()
	{
		return id;
	}

	public Multilingual<String> getName()
	{
		return name;
	}

	public Multilingual<String> getDescription()
	{
		return description;
	}

	public Multilingual<String> getHomepage()
	{
		return homepage;
	}

	/**
	 * Only the default-language name and at least one scholar are required; description and
	 * homepage are not checked.
	 */
	public void validate() throws ValidityException
	{
		logger.info("Validating department '" + getId() + "'");
		if (name.getDefault() == null)
		{
			throw new ValidityException(
			        "The department must have a name in the default language");
		}
		if (scholarIds.size() == 0)
		{
			throw new ValidityException(
			        "The department must have at least one scholar");
		}
	}

	public List<String> getScholarIds()
	{
		// Returns the internal list itself, so changes by callers affect this department.
		return scholarIds;
	}
}
