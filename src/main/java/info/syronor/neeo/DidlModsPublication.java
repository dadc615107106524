/*
 * Builds a MODS publication out of a DIDL item: the MODS element inside the nested component
 * resource supplies the metadata, and each nested item typed as an object file becomes a full-text
 * entry.
 */
package info.syronor.neeo;

import java.net.MalformedURLException;

import nu.xom.Element;
import nu.xom.Nodes;

import org.apache.log4j.Logger;

/** Class representing a publication in OAI-PMH DIDL MODS format. */
public class DidlModsPublication extends ModsPublication
{

	private static final long serialVersionUID = 2908244868872869760L;

	private static Logger logger = Logger.getLogger(DidlModsPublication.class);
	
	public DidlModsPublication(Element publicationElement)
	{

		Nodes nodes = publicationElement.query(
		        "didl:Item/didl:Item/didl:Component" + "/didl:Resource/mods:mods", W3C.getContext());
		// Only the first MODS element found is parsed; with none, no MODS fields are set.
		if (nodes.size() > 0)
		{
			Element modsElement = (Element) nodes.get(0);
			parseMODS(modsElement);
		}

		nodes = publicationElement
		        .query("didl:Item/didl:Item[didl:Descriptor/didl:Statement/rdf:type='info:eu-repo/semantics/objectFile']",
		                W3C.getContext());
		for (int i = 0; i < nodes.size(); i++)
		{
			Element itemElement = (Element) nodes.get(i);
			try
			{
				// An item with a malformed URL is logged and skipped, and the other items are
				// still added.
				FullText fullText = new FullText(itemElement);
				addFullText(fullText);
			} 
			catch (MalformedURLException e)
			{
				logger.error(e.getMessage());
			}
		}
	}
}
