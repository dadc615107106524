package info.syronor.neeo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

import nu.xom.Attribute;
import nu.xom.Element;
import nu.xom.Nodes;

/**
 * Describes one full-text resource of a publication. It is filled either from a DIDL Item element
 * or field by field through the setters.
 */
public class FullText implements Serializable {
	private static final long serialVersionUID = 5698452869907066606L;

	private URL url;
	private String mimeType;
	private String description;
	private String issued;
	private String available;
	private String accessRights;
	
	/**
	 * <p>Constructor for empty {@link FullText FullText} object.</p>
	 */
	public FullText()
	{}

	/**
	 * <p>Constructor for {@link FullText FullText} object based on a 
	 * DIDL Item element.</p>
	 * 
	 * @param itemElement
	 * 
	 * @throws MalformedURLException
	 */
	public FullText(Element itemElement)
			throws MalformedURLException
	{
		// Only the first Resource of the Item is read. A missing ref attribute leaves url null
		// instead of failing.
		Nodes nodes = itemElement.query("didl:Component/didl:Resource", W3C.getContext());

		if (nodes.size() > 0) {
			Element resourceElement = (Element) nodes.get(0);

			Attribute refAttribute = resourceElement.getAttribute("ref");

			// An unparsable ref aborts the constructor with MalformedURLException, so none of the
			// later descriptor fields are read.
			if (refAttribute != null) this.url = new URL(refAttribute.getValue());

			Attribute mimeTypeAttribute = resourceElement.getAttribute("mimeType");

			if (mimeTypeAttribute != null) this.setMimeType(mimeTypeAttribute.getValue());
		}

		// Each descriptor field keeps the first matching node only, and stays null when no node
		// matches.
		nodes = itemElement.query("didl:Descriptor/didl:Statement/dc:description", W3C.getContext());
		
		if (nodes.size() > 0) this.setDescription(nodes.get(0).getValue());

		nodes = itemElement.query("didl:Descriptor/didl:Statement/dcterms:issued", W3C.getContext());

		if (nodes.size() > 0)
		{
			this.setIssued(nodes.get(0).getValue());
		}

		nodes = itemElement.query("didl:Descriptor/didl:Statement/dcterms:available", W3C.getContext());

		if (nodes.size() > 0)
		{
			this.setAvailable(nodes.get(0).getValue());
		}

		nodes = itemElement.query("didl:Descriptor/didl:Statement/dcterms:accessRights", W3C.getContext());

		if (nodes.size() > 0)
		{
			this.setAccessRights(nodes.get(0).getValue());
		}
	}
	
	public URL getURL()
	{
		return this.url;
	}
	public void setURL(URL url)
	{
		this.url = url;
	}
	
	public String getMimeType()
	{
		return this.mimeType;
	}
	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}
	
	public String getDescription()
	{
		return this.description;
	}
	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getIssued()
	{
		return this.issued;
	}
	public void setIssued(String issued)
	{
		this.issued = issued;
	}
	
	public String getAvailable()
	{
		return this.available;
	}
	public void setAvailable(String available)
	{
		this.available = available;
	}
	
	public String getAccessRights()
	{
		return this.accessRights;
	}
	public void setAccessRights(String accessRights)
	{
		this.accessRights = accessRights;
	}
	
	/**
	 * <p>Reads object from input stream, using the default
	 * serialization.</p>
	 * 
	 * @param in
	 *             {@code ObjectInputStream}, the input stream from 
	 *             which to read.
	 * 
	 * @throws ClassNotFoundException
	 * @throws IOException
	 */
	private void readObject(ObjectInputStream in)
			throws ClassNotFoundException, IOException {
		in.defaultReadObject();
	}

	/**
	 * <p>Writes object to output stream, using the default
	 * serialization.</p>
	 * 
	 * @param os
	 *             {@code ObjectOutputStream}, the output stream to which
	 *             to write.
	 * 
	 * @throws IOException
	 */
	private void writeObject(ObjectOutputStream os) throws IOException {
		os.defaultWriteObject();
	}
}
