/*
 * Builds a publication from a MODS record element. The public constructor hands the element to
 * parseMODS, which runs a series of XPath queries with the W3C namespace context and copies each
 * result into the inherited setters and add methods. makeAuthor turns a MODS personal name into an
 * Author, both for the record's authors and for the host item's editors. The protected constructor
 * skips parsing, so a subclass must fill the fields itself.
 */
package info.syronor.neeo;

import java.net.MalformedURLException;
import java.net.URL;

import nu.xom.Attribute;
import nu.xom.Element;
import nu.xom.Nodes;

import org.apache.log4j.Logger;

public class ModsPublication
		extends SimplePublication {
	private static final long serialVersionUID = -3899500348466362691L;
	
	private static Logger logger = Logger.getLogger(ModsPublication.class);

	public ModsPublication(Element publicationElement)
	{
		parseMODS(publicationElement);
	}
	
	/**
	 * Leaves every field at its default; no MODS is read.
	 */
	protected ModsPublication()
	{}
	
	protected void parseMODS(Element publicationElement)
	{
		String abstrakt = W3C.valueOf(publicationElement, "mods:abstract");

		// An empty abstract is treated like a missing one and leaves the abstract unset.
		if (abstrakt != null && abstrakt.length() > 0) this.setAbstract(abstrakt);
		
		Nodes nodes = publicationElement.query("mods:name[@type='personal']", W3C.getContext());

		for (int i = 0; i < nodes.size(); i++)
		{
			Element authorElement = (Element) nodes.get(i);

			// makeAuthor returns null when the name has neither a family part nor a plain
			// namePart, and that result is passed to addAuthor as it is.
			Author author = makeAuthor(authorElement);

			this.addAuthor(author);
		}

		nodes = publicationElement.query("mods:classification", W3C.getContext());

		for (int i = 0; i < nodes.size(); i++)
		{
			Element classificationElement = (Element) nodes.get(i);
			
			// The type is "NULL" without an authority attribute, "JEL" for the eu-repo JEL
			// authority URI and "UNKNOWN" for any other authority; the element text is stored
			// under that type.
			String classificationType = "NULL";
			
			String authority = classificationElement.getAttributeValue("authority");
			if (authority != null)
			{
				if (authority.equals("info:eu-repo/authority/jel"))
				{
					classificationType = "JEL";
				}
				else
				{
					classificationType = "UNKNOWN";
				}
			}
			
			this.addClassification(classificationType, classificationElement.getValue());
		}

		nodes = publicationElement.query("mods:relatedItem[@type='host']/mods:name[@type='personal']", W3C.getContext());

		for (int i = 0; i < nodes.size(); i++)
		{
			Element editorElement = (Element) nodes.get(i);

			Author editor = makeAuthor(editorElement);

			this.addEditor(editor);
		}

		this.setEndPage(
				W3C.valueOf(publicationElement,
				"mods:relatedItem[@type='host']/mods:part/mods:extent[@unit='page']/mods:end"));

		nodes = publicationElement.query(
				"mods:location/mods:url",
				W3C.getContext());
		
		Element urlElement = null;
		
		// Each location URL becomes its own FullText, with the note attribute as its MIME type; a
		// URL that fails to parse is logged and skipped while the loop goes on to the next one.
		for (int i = 0; i < nodes.size(); i++)
		{
			try
			{
				urlElement = (Element) nodes.get(i);
				
				Attribute noteAttribute = urlElement.getAttribute("note");

				FullText fullText = new FullText();

				fullText.setURL(new URL(urlElement.getValue()));
				
				if (noteAttribute != null) fullText.setMimeType(noteAttribute.getValue());

				this.addFullText(fullText);
			}
			catch (MalformedURLException e)
			{
				logger.error("Malformed URL detected in MODS record: '" + urlElement.getValue() + "'");
			}
		}
		
		String genre = W3C.valueOf(publicationElement, "mods:genre");
		
		if (genre != null)
		{
			// Only the last path segment names the genre: for a value "a/b/article" the alias
			// looked up is "article".
			String[] segments = genre.split("/");
			
			genre = segments[segments.length - 1];
			
			this.setGenre(Publication.Genre.valueOfAlias(genre));
		}
		
		String urn = W3C.valueOf(publicationElement, "mods:relatedItem[@type='host']/mods:identifier[@type='uri']");
		
		// Both prefixes are nine characters long, so substring(9) keeps what follows, e.g.
		// "urn:isbn:123" gives "123"; the length test turns away a bare prefix.
		if (urn != null && urn.startsWith("urn:isbn:") && urn.length() > 9)
		{
			// Trim off prefix
			this.setISBN(urn.substring(9));
		}

		if (urn != null && urn.startsWith("urn:issn:") && urn.length() > 9)
		{
			// Trim off prefix
			this.setISSN(urn.substring(9));
		}
		
		this.setIssueNumber(W3C.valueOf(publicationElement, "mods:relatedItem[@type='host']/mods:part/mods:detail[@type='issue']/mods:number"));
		this.setJournalName(W3C.valueOf(publicationElement, "mods:relatedItem[@type='host']/mods:titleInfo/mods:title"));
		this.setPlace(W3C.valueOf(publicationElement, "mods:originInfo/mods:place/mods:placeTerm[@type='text']"));
		this.setPublisher(W3C.valueOf(publicationElement, "mods:originInfo/mods:publisher"));
		this.setSeries(W3C.valueOf(publicationElement, "mods:relatedItem[@type='series']/mods:titleInfo/mods:title"));
		this.setStartPage(W3C.valueOf(publicationElement, "mods:relatedItem[@type='host']/mods:part/mods:extent[@unit='page']/mods:start"));
		// Source takes the same host title as the journal name.
		this.setSource(W3C.valueOf(publicationElement, "mods:relatedItem[@type='host']/mods:titleInfo/mods:title"));

		nodes = publicationElement.query("mods:subject/mods:topic", W3C.getContext());
		
		if (nodes.size() > 0)
		{
			for (int i = 0; i < nodes.size(); i++)
			{
				Element subjectElement = (Element) nodes.get(i);
				
				this.addSubject(subjectElement.getValue());
			}
		}
		this.setTitle(W3C.valueOf(publicationElement, "mods:titleInfo/mods:title"));
		this.setVolumeNumber(W3C.valueOf(publicationElement, "mods:relatedItem[@type='host']/mods:part/mods:detail[@type='volume']/mods:number"));

		String year = W3C.valueOf(publicationElement, "mods:originInfo/mods:dateIssued");

		// Without a top-level issue date, the issue date of a related item of any type is tried.
		if (year == null) year = W3C.valueOf(publicationElement, "mods:relatedItem/mods:originInfo/mods:dateIssued");
		
		if (year != null) this.setYear(Publication.makeInteger(year));
	}

	private static Author makeAuthor(Element authorElement)
	{
		Author author = null;

		String last = W3C.valueOf(authorElement, "mods:namePart[@type='family']");

		if (last != null)
		{
			author = new Author();
			author.setName(last);

			String first = W3C.valueOf(authorElement, "mods:namePart[@type='given']");

			if (first != null)
			{
				// Only the first space splits the given name: "A B de" gives initials "A" and pre
				// "B de"; without a space the whole given name becomes the initials.
				int pos = first.indexOf(" ");

				if (pos >= 0)
				{
					String pre = first.substring(pos + 1);

					if (pre != null) author.setPre(pre);

					first = first.substring(0, pos);
				}

				author.setInitials(first);
			}
		}
		else
		{
			// Without a family part, the whole namePart text goes to Author.parseFullName; with
			// neither part, the author stays null.
			String fullName = W3C.valueOf(authorElement, "mods:namePart");
			
			if (fullName != null)
			{
				author = new Author();
				author.parseFullName(fullName);
			}
		}

		return author;
	}
}
