/*
 * Gathers shared XML helpers: the namespace URIs, a single lazily built XPathContext that binds
 * their prefixes, XInclude resolution, XSD validation and first-match XPath lookup. Every query
 * here goes through getContext, so prefixes such as srw, dd, foaf or rdf used by other classes
 * work only if they are bound there. Validation takes two steps: build a Validator once from an
 * XSD file with makeValidator, then pass it to either validate overload.
 */
package info.syronor.neeo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import nl.uvt.commons.io.Http;

import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Node;
import nu.xom.Nodes;
import nu.xom.ParsingException;
import nu.xom.XPathContext;
import nu.xom.xinclude.XIncludeException;
import nu.xom.xinclude.XIncluder;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public class W3C extends Http {
	
	// Namespace URIs
	public static final String DC_NAMESPACE_URI = "http://purl.org/dc/elements/1.1/";
	public static final String DCTERMS_NAMESPACE_URI = "http://purl.org/dc/terms/";
	public static final String DD_NAMESPACE_URI = "http://namespace.meresco.org/drilldown";
	public static final String DIDL_NAMESPACE_URI = "urn:mpeg:mpeg21:2002:02-DIDL-NS";
	public static final String DIDMODEL_NAMESPACE_URI = "urn:mpeg:mpeg21:2002:02-DIDMODEL-NS";
	public static final String DII_NAMESPACE_URI = "urn:mpeg:mpeg21:2002:01-DII-NS";
	public static final String DIP_NAMESPACE_URI = "urn:mpeg:mpeg21:2005:01-DIP-NS";
	public static final String FO_NAMESPACE_URI = "http://www.w3.org/1999/XSL/Format";
	public static final String FOAF_NAMESPACE_URI = "http://xmlns.com/foaf/0.1/";
	public static final String MODS_NAMESPACE_URI = "http://www.loc.gov/mods/v3";
	public static final String NEREUS_NAMESPACE_URI = "http://www.syronor.info/";
	public static final String OAI_NAMESPACE_URI = "http://www.openarchives.org/OAI/2.0/";
	public static final String PUBL_NAMESPACE_URI = "http://www.uvt.nl/publications/xsd/2007-1";
	public static final String RDF_NAMESPACE_URI = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
	public static final String SRW_NAMESPACE_URI = "http://www.loc.gov/zing/srw/";
	public static final String WC_RESOLVER_URI = "http://worldcatlibraries.org/registry/resolver";
	public static final String XML_NAMESPACE_URI = "http://www.w3.org/XML/1998/namespace";
	public static final String XSI_NAMESPACE_URI = "http://www.w3.org/2001/XMLSchema-instance";

	// XSD file names
	public static final String DIDL_XSD = "didl.xsd";
	public static final String MODS_XSD = "mods-3-2.xsd";

	/**
	 * Lock object for the lazy context initialisation; the class object itself is used.
	 */
	private static Object classLock = W3C.class;
	private static XPathContext context;
	private static Logger logger = Logger.getLogger(W3C.class);

	/**
	 * Builds the context on the first call and returns that same instance afterwards. The whole
	 * check runs under the lock, so concurrent first calls cannot build two contexts.
	 */
	public static XPathContext getContext() {
		synchronized (classLock) {
			if (context == null) {
				context = new XPathContext();
				context.addNamespace("dc", DC_NAMESPACE_URI);
				context.addNamespace("dcterms", DCTERMS_NAMESPACE_URI);
				context.addNamespace("dd", DD_NAMESPACE_URI);
				context.addNamespace("didl", DIDL_NAMESPACE_URI);
				context.addNamespace("didmodel", DIDMODEL_NAMESPACE_URI);
				context.addNamespace("dii", DII_NAMESPACE_URI);
				context.addNamespace("dip", DIP_NAMESPACE_URI);
				context.addNamespace("fo", FO_NAMESPACE_URI);
				context.addNamespace("foaf", FOAF_NAMESPACE_URI);
				context.addNamespace("mods", MODS_NAMESPACE_URI);
				context.addNamespace("nereus", NEREUS_NAMESPACE_URI);
				context.addNamespace("oai", OAI_NAMESPACE_URI);
				context.addNamespace("publ", PUBL_NAMESPACE_URI);
				context.addNamespace("rdf", RDF_NAMESPACE_URI);
				context.addNamespace("srw", SRW_NAMESPACE_URI);
				context.addNamespace("wc_resolver", WC_RESOLVER_URI);
				context.addNamespace("xml", XML_NAMESPACE_URI);
				context.addNamespace("xsi", XSI_NAMESPACE_URI);
				context.addNamespace("xslns", "http://www.w3.org/2000/xmlns/");
			}

			return context;
		}
	}
	
	/**
	 * XIncluder returns a new, resolved document. Afterwards the xml:base attributes that XInclude
	 * puts on included content, and the xinclude prefix declaration on the root, are removed so
	 * that the result reads as a plain document.
	 */
	public static Document resolveXIncludes(Document doc) throws IOException, ParsingException, XIncludeException {
		logger.debug("XInclude start resolving");
		Document document = XIncluder.resolve(doc);
		logger.debug("XInclude ready resolving");
		Element rootElement = document.getRootElement();
		// The query needs the xml prefix, which the shared context binds.
		Nodes attributes = rootElement.query("//@xml:base", getContext()); // remove all xml:base attributes

		for (int i=0; i < attributes.size(); i++) {
			Node attribute = attributes.get(i);
			attribute.detach();
		}
		
		rootElement.removeNamespaceDeclaration("xinclude");
		logger.debug("Removed xml:base attributes and xinclude namespace declaration");
		
		return document;
	}
	
	/**
	 * Checks that the file exists first, so a missing XSD gives a FileNotFoundException naming its
	 * absolute path instead of failing inside newSchema.
	 */
	public static Validator makeValidator(File schema) throws FileNotFoundException, SAXException {
		SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");

		if (!schema.exists()) {
			throw new FileNotFoundException("XSD file " + schema.getAbsolutePath() + " not found in validate()");
		}
		
		Schema schemaSchema = factory.newSchema(schema);
		Validator validator = schemaSchema.newValidator();
		return validator;
	}
	
	/**
	 * Validation problems surface as a SAXException from the validator; the stream is not closed
	 * here.
	 */
	public static void validate(InputStream document, Validator validator) throws FileNotFoundException, IOException, SAXException {
		Source source = new StreamSource(document); 
		validator.validate(source);
	}

	public static void validate(Document document, Validator validator) throws SAXException, IOException {
		// the serialized XML carries no encoding declaration, so it is read back as UTF-8
		InputStream bais = new ByteArrayInputStream(document.toXML().getBytes("UTF-8"));
		validate(bais, validator);
	}
	
	/**
	 * Returns null when the query matches nothing. Otherwise it returns the string value of the
	 * first match only, such as an attribute's value or an element's concatenated text.
	 */
	public static String valueOf(Element element, String query) {
		Nodes nodes = element.query(query, getContext());
		
		if (nodes.size() == 0)
			return null;
		else
			return nodes.get(0).getValue();
	}
}
