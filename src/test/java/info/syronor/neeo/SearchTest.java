package info.syronor.neeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.SruServer;

/** Searching through SRUClient, from the CLI and as the gateway does, on the SRU stand-in. */
public class SearchTest {
	private static NEEOConfiguration configuration;
	private static HttpServer server;

	@BeforeClass
	public static void setUp() throws Exception {
		configuration = TestHome.create();
		server = SruServer.start(0, new File("stubs/sru-records"));
		configuration.setProperty("neeo.sru.server", "http://localhost:" + server.getAddress().getPort() + "/sru");
	}

	@AfterClass
	public static void tearDown() {
		server.stop(0);
	}

	@Test
	public void searchPrintsTheHitsAndTheReferencesOfAPage() throws Exception {
		assertEquals("2 hits\n"
				+ "Bakker, M. (2006). Household finance and saving. In K. Berg (Ed.), Handbook of Finance (pp. 10-30).\n"
				+ "Jansen, P., & Vries, A. de (2008). Depressive moods and household saving. Journal of Applied Economics, 12(3), 101-120.\n",
				TestHome.cli("search", "-q", "household saving").out);
		assertEquals("0 hits\n", TestHome.cli("search", "-q", "nothing").out);

		// sixteen records, from 1991 to 2006: page 2 holds the last one
		File records = Files.createTempDirectory("sru").toFile();
		String record = TestHome.read(new File("stubs/sru-records/1-demo-article.xml"));
		for (int i = 1; i <= 16; i++) {
			TestHome.write(new File(records, i + ".xml"), record.replace("2008", Integer.toString(1990 + i)));
		}
		HttpServer sixteen = SruServer.start(0, records);
		configuration.setProperty("neeo.sru.server", "http://localhost:" + sixteen.getAddress().getPort() + "/sru");
		try {
			assertEquals(16, TestHome.cli("search", "-q", "saving").out.split("\n").length);
			String page2 = TestHome.cli("search", "-q", "saving", "-n", "2").out;
			assertTrue(page2, page2.matches("16 hits\nJansen, P., & Vries, A. de \\(2006\\)[^\n]*\n"));
		} finally {
			sixteen.stop(0);
			configuration.setProperty("neeo.sru.server", "http://localhost:" + server.getAddress().getPort() + "/sru");
		}
	}

	@Test
	public void facetsHaveTheirSettingsAndASelectedFacetNarrowsTheHits() throws Exception {
		configuration.setProperty("neeo.facet.partner.regex-pattern", "^(.*)-org$");
		SRUClient client = new SRUClient(new ArrayList<String>());
		QueryModel query = new QueryModel("saving");
		query.firstPage();
		Publications publications = client.search(query, true, null);

		assertEquals(3, query.getNumberOfHits());
		Facet partner = publications.getFacet(0);
		assertEquals("Organisation", partner.getTitle());
		assertEquals(Arrays.asList("demo-org:2", "other-org:1"), values(partner));
		assertEquals("demo", partner.getValues().get(0).getFilteredValue());
		Facet genre = publications.getFacet(1);
		assertEquals(Arrays.asList("article:1", "workingPaper:1", "bookPart:1"), values(genre));
		assertEquals("Working paper", genre.getValues().get(1).getFilteredValue());
		assertEquals(Arrays.asList("Vries:1", "Jansen:2", "Bakker:1"), values(publications.getFacet(3)));

		query.addSelectedFacet(partner.getValues().get(1));
		publications = client.search(query, true, null);
		assertEquals(1, query.getNumberOfHits());
		assertEquals("Household finance and saving", publications.getPublication(0).getTitle());

		// a collection restricts the query, also an empty one, and so does a facet
		QueryModel all = new QueryModel("");
		new SRUClient(Arrays.asList("repec")).search(all, false, null);
		assertEquals(1, all.getNumberOfHits());
		all.addSelectedFacet(partner.getValues().get(1));
		client.search(all, false, null);
		assertEquals(1, all.getNumberOfHits());
	}

	@Test
	public void didlModsRecordsComeBackWithTheirFullTexts() throws Exception {
		configuration.setProperty("neeo.sru.schema", "DIDL_MODS");
		try {
			QueryModel query = new QueryModel("depressive");
			query.firstPage();
			Publications publications = new SRUClient(new ArrayList<String>()).search(query, false, null);
			DidlModsPublication publication = (DidlModsPublication) publications.getPublication(0);
			assertEquals("Journal of Applied Economics", publication.getJournalName());
			assertEquals("http://www.demo.org/papers/1.pdf", publication.getFullTexts().get(0).getURL().toString());
			assertEquals("application/pdf", publication.getFullTexts().get(0).getMimeType());
		} finally {
			configuration.setProperty("neeo.sru.schema", "MODS");
		}
	}

	@Test
	public void arnoRecordsComeBackAsArnoPublications() throws Exception {
		configuration.setProperty("neeo.sru.schema", "ARNO");
		try {
			assertEquals("2 hits\n"
					+ "Bakker, M. (2006). Household finance and saving. In K. Berg (Ed.), Handbook of Finance.\n"
					+ "Jansen, P., & Vries, A. de (2008). Depressive moods and household saving. Journal of Applied Economics,(3).\n",
					TestHome.cli("search", "-q", "household saving").out);
		} finally {
			configuration.setProperty("neeo.sru.schema", "MODS");
		}
	}

	@Test
	public void aQueryTheServerCannotReadIsAnSRUException() throws Exception {
		try {
			new SRUClient(new ArrayList<String>()).search(new QueryModel("(saving"), false, null);
			fail();
		} catch (SRUException e) {
			assertTrue(e.getMessage().startsWith("An exception has occurred."));
		}
	}

	@Test
	public void userQueriesBecomeSruQueries() {
		String query = QueryModel.transformUserQuery("title  words ( a OR b ) NOT \"x &  y\"");
		assertEquals("title AND words AND (a OR b) NOT \"x %26  y\"", query);
		assertEquals("household AND saving", QueryModel.transformUserQuery(" household saving "));
		assertEquals("title and words and (a or b) not \"x %26  y\"", QueryModel.makeSRUQuery(query));
		assertEquals("mods.titleInfo.title exact \"A B\"", QueryModel.transformUserQuery("mods.titleInfo.title exact \"A B\""));
	}

	private static List<String> values(Facet facet) {
		List<String> values = new ArrayList<String>();
		for (FacetValue value : facet.getValues()) {
			values.add(value.getValue() + ":" + value.getHits());
		}
		return values;
	}
}
