package info.syronor.neeo;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

import nu.xom.Builder;
import nu.xom.Element;

/** References, OpenURLs, grouping and author names of publications, as the gateway shows them. */
public class PublicationTest {

	@BeforeClass
	public static void setUp() throws Exception {
		TestHome.create(); // the facets that the links name
	}

	@Test
	public void apaReferencesFollowTheGenre() throws Exception {
		assertEquals("<reference style=\"apa\">Jansen, P., Vries, A. de, &amp; Berg, K. (2001, December 03). Saving. "
				+ "<i>Journal of A &amp; B</i>,(2).</reference>", apa(arno("article",
						"<au last='Vries' first='A.' middle='de'/><au last='Berg' first='K.'/>"
								+ "<jn>Journal of A &amp; B</jn><in>2</in><pd>20011203</pd>")));
		assertEquals("<reference style=\"apa\">Jansen, P. (2001). <i>Saving</i>. (Demo Working Papers, 15). "
				+ "Tilburg: Demo University. 30 p.</reference>", apa(arno("report",
						"<se>Demo Working Papers</se><in>15</in><pl>Tilburg</pl><pu>Demo University</pu><co>30 p</co>")));
		assertEquals("<reference style=\"apa\">Jansen, P. (2001). Saving. In K. Berg &amp; L. Smit (Eds.), "
				+ "<i>Proceedings</i>, Berlin: Springer.</reference>", apa(arno("art_proc",
						"<ed last='Berg' first='K.'/><ed last='Smit' first='L.'/><so>Proceedings</so>"
								+ "<pl>Berlin</pl><pu>Springer</pu>")));
		assertEquals("<reference style=\"apa\">Jansen, P. (2001). Saving. <i>Economic Review(2)</i>,</reference>",
				apa(arno("book_rev", "<so>Economic Review</so><in>2</in>")));
		assertEquals("<reference style=\"apa\">Jansen, P. (2001). <i>Saving</i>. Berlin: Springer. "
				+ "(Economics Series, 7).</reference>", apa(arno("book",
						"<se>Economics Series</se><in>7</in><pl>Berlin</pl><pu>Springer</pu>")));
		assertEquals("<reference style=\"apa\">Bakker, M. (2006). Household finance and saving. In K. Berg (Ed.), "
				+ "<i>Handbook of Finance</i> (pp. 10-30).</reference>", apa(sample("4-other-book-part.xml")));
		assertEquals("<reference style=\"apa\">Jansen, P. (2001). Saving. <i>Lecture notes</i>. (4)</reference>",
				apa(arno("other", "<so>Lecture notes</so><in>4</in>")));
	}

	@Test
	public void missingOrShortFieldsStillGiveAReference() throws Exception {
		assertEquals("<reference style=\"apa\">Jansen, P. (2001, December). <i>Saving</i>.</reference>", apa(new ArnoPublication(
				element("<document><au last='Jansen' first='P.'/><ti>Saving</ti><pd>200112</pd></document>"))));
		assertEquals("<reference style=\"apa\"> Saving. <i>Economics</i>, 5.</reference>", apa(new ModsPublication(element(
				"<mods xmlns='http://www.loc.gov/mods/v3'><titleInfo><title>Saving</title></titleInfo>"
						+ "<genre>info:eu-repo/semantics/article</genre><relatedItem type='host'><titleInfo><title>Economics</title>"
						+ "</titleInfo><part><extent unit='page'><start>5</start><end>5</end></extent></part></relatedItem></mods>"))));
	}

	@Test
	public void referencesWithLinksPointAtTheFacetsOfTheGateway() throws Exception {
		Publication article = arno("article", "<jn>A &amp; B</jn><in>2</in>");
		assertEquals("<reference style=\"apa\"><a href=\"http://neeo/search?q=x&amp;author=Jansen\">Jansen</a>, P. (2001). "
				+ "Saving. <a href=\"http://neeo/search?q=x&amp;journal=A %26 B\"><i>A &amp; B</i></a>,(2).</reference>",
				article.format(Publication.ReferenceStyle.APA, true, "http://neeo/search?q=x").toXML());
		Publication paper = arno("report", "<se>Papers</se>");
		assertEquals("<reference style=\"apa\"><a href=\"http://neeo/search?author=Jansen\">Jansen</a>, P. (2001). "
				+ "<i>Saving</i>. (<a href=\"http://neeo/search?journal=Papers\">Papers</a>).</reference>",
				paper.format(Publication.ReferenceStyle.APA, true, "http://neeo/search").toXML());
	}

	@Test
	public void openUrlsNameTheContainerAndThePages() throws Exception {
		assertEquals("{aulast=Jansen, epage=120, genre=article, issue=3, pages=101-120, spage=101, "
				+ "title=Journal of Applied Economics, volume=12}",
				new TreeMap<Object, Object>(sample("1-demo-article.xml").getOpenUrl_0_1()).toString());
		assertEquals("{aulast=Jansen, date=2001, December 03, genre=book, isbn=978-3, title=Saving}",
				new TreeMap<Object, Object>(arno("book", "<ib>978-3</ib><pd>20011203</pd>").getOpenUrl_0_1()).toString());
	}

	@Test
	public void publicationsAreGroupedByGenreGroupAndYear() throws Exception {
		Publication article = arno("article", "");
		Publication thesis = arno("dissertat", "");
		Publication paper = arno("int_report", "");
		Publication other = arno("art_period", "");

		Map<String, List<Publication>> groups = Publications.groupByGenreGroup(Arrays.asList(other, paper, thesis, article));
		assertEquals(Arrays.asList("1", "2", "4", "7"), new ArrayList<String>(groups.keySet()));
		assertEquals(Arrays.asList(other), groups.get("7"));
		Publication undated = new SimplePublication();
		Map<Integer, List<Publication>> years = Publications.groupByYear(
				Arrays.asList(sample("1-demo-article.xml"), article, undated, sample("3-repec-book.xml"), thesis));
		assertEquals(Arrays.asList(0, 2001, 2005, 2008), new ArrayList<Integer>(years.keySet()));
		assertEquals(Arrays.asList(article, thesis), years.get(2001));
	}

	@Test
	public void authorNamesAreParsedFormattedAndListedAToZ() {
		Author comma = new Author();
		comma.parseFullName("Smith, J. K. van");
		Author plain = new Author();
		plain.parseFullName("A. van der Berg");
		assertEquals("Smith|J. K.|van", comma.getName() + "|" + comma.getInitials() + "|" + comma.getPre());
		assertEquals("Berg|A.|van der", plain.getName() + "|" + plain.getInitials() + "|" + plain.getPre());
		assertEquals("J. K. van Smith", comma.format("$initials $pre $name"));
		Author bare = new Author();
		bare.parseFullName("Bakker");
		assertEquals("Bakker", bare.format("$initials $pre $name"));

		Author nameless = new Author();
		Map<String, List<Author>> az = Author.mapAsAZ(Arrays.asList(comma, plain, nameless, bare));
		assertEquals(Arrays.asList("B", "S"), Author.getSortedAlphabet(az));
		assertEquals(Arrays.asList(bare, plain), az.get("B"));
	}

	/** An ARNO record of P. Jansen, "Saving", 2001, of this document type, with more fields. */
	private static Publication arno(String type, String fields) throws Exception {
		return new ArnoPublication(element("<document><au last='Jansen' first='P.'/><ti>Saving</ti><py>2001</py>"
				+ "<doc_type>" + type + "</doc_type>" + fields + "</document>"));
	}

	/** A sample record of the SRU stand-in, read from its DIDL as a DIDL/MODS publication. */
	private static Publication sample(String file) throws Exception {
		Element record = element(TestHome.read(new File("stubs/sru-records", file)));
		return new DidlModsPublication(record.getFirstChildElement("metadata", W3C.OAI_NAMESPACE_URI)
				.getFirstChildElement("DIDL", W3C.DIDL_NAMESPACE_URI));
	}

	private static String apa(Publication publication) {
		return publication.format(Publication.ReferenceStyle.APA).toXML();
	}

	private static Element element(String xml) throws Exception {
		return new Builder().build(new StringReader(xml)).getRootElement();
	}
}
