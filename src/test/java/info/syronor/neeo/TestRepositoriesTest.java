package info.syronor.neeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.sun.net.httpserver.HttpServer;

import stubs.OaiPmhServer;

/** test-repositories against the stand-in OAI-PMH repository, with the records it serves. */
public class TestRepositoriesTest {
	private HttpServer repository;

	@Rule
	public GreenMailRule mail = TestHome.smtpServer();

	@BeforeClass
	public static void setUp() throws Exception {
		TestHome.create();
	}

	@After
	public void stopRepository() {
		repository.stop(0);
	}

	@Test
	public void aRepositoryThatAnswersWellIsTestedWithoutMail() throws Exception {
		serve(records(null));
		partner("good.org", "valid", "neeo");

		String log = TestHome.cli("test-repositories", "-p", "good.org").log;

		assertTrue(log, log.contains("Testing Identify\nINFO Request = http://localhost:"));
		assertEquals(3, log.split("INFO Ok\n").length - 1);
		assertTrue(log, log.contains("Testing record oai:demo.org:1\nINFO Testing record oai:demo.org:2\nINFO    2 records tested"));
		assertEquals(0, mail.getReceivedMessages().length);
	}

	@Test
	public void aNeeoSetThatTheRepositoryDoesNotListIsAFatalError() throws Exception {
		serve(records(null));
		partner("sets.org", "valid", "unlisted");

		TestHome.cli("test-repositories", "-p", "sets.org");

		assertEquals("Set named 'unlisted' in the list of neeo-sets is not listed in the verb=ListSets "
				+ "response from this repository", TestHome.mailTo(mail, "contact@demo.org", "[NEEO] Fatal Error").get(0).trim());
		assertEquals(1, TestHome.mailTo(mail, "admin@localhost", "[NEEO] Fatal Error").size());
	}

	@Test
	public void aRecordWithoutModsIsAFatalError() throws Exception {
		serve(records(record().replaceAll("(?s)<mods:mods.*</mods:mods>", "")));
		partner("nomods.org", "valid", "neeo");

		TestHome.cli("test-repositories", "-p", "nomods.org");

		assertEquals("No MODS found for record with identifier 'oai:demo.org:1'",
				TestHome.mailTo(mail, "contact@demo.org", "[NEEO] Fatal Error").get(0).trim());
	}

	@Test
	public void recordsThatBreakTheSchemasAreFatalErrors() throws Exception {
		serve(records(record().replaceFirst("<didl:Item>", "<didl:Item><didl:Resource/>")));
		partner("didl.org", "valid", "neeo");
		TestHome.cli("test-repositories", "-p", "didl.org");
		repository.stop(0);
		serve(records(record().replace("<mods:genre>", "<mods:unknown/><mods:genre>")));
		partner("mods.org", "valid", "neeo");
		TestHome.cli("test-repositories", "-p", "mods.org");

		String didl = TestHome.mailTo(mail, "contact@demo.org", "[NEEO] Fatal Error").get(0);
		String mods = TestHome.mailTo(mail, "contact@demo.org", "[NEEO] Fatal Error").get(1);
		assertTrue(didl, didl.contains("Invalid content was found starting with element '{\"urn:mpeg:mpeg21:2002:02-DIDL-NS\":Resource}'"));
		assertTrue(mods, mods.contains("Invalid content was found starting with element '{\"http://www.loc.gov/mods/v3\":unknown}'"));
	}

	@Test
	public void allTestsThePartnersThatAreValidOrActive() throws Exception {
		TestHome.clearPartners();
		serve(records(null));
		partner("a.org", "valid", "neeo");
		partner("b.org", "new", "neeo");
		partner("c.org", "active", "neeo");

		String log = TestHome.cli("test-repositories", "-p", "all").log;

		assertTrue(log, log.contains("/oai/a.org'"));
		assertFalse(log, log.contains("/oai/b.org'"));
		assertTrue(log, log.contains("/oai/c.org'"));
	}

	private void serve(File records) throws Exception {
		repository = OaiPmhServer.start(0, records);
	}

	/** A partner whose repository, with this NEEO set, is the stand-in (at a path of its own). */
	private void partner(String id, String status, String set) throws Exception {
		String base = "http://localhost:" + repository.getAddress().getPort() + "/oai/" + id;
		TestHome.partner(id, status, TestHome.document(id).replace("http://localhost:8082/oai", base)
				.replace("<rdf:li>neeo</rdf:li>", "<rdf:li>" + set + "</rdf:li>"));
	}

	/** The sample records, the first one replaced by this text where it is given. */
	private static File records(String first) throws Exception {
		File folder = Files.createTempDirectory("records").toFile();
		for (File file : new File("stubs/oai-records").listFiles()) {
			Files.copy(file.toPath(), new File(folder, file.getName()).toPath());
		}
		if (first != null) {
			TestHome.write(new File(folder, "demo-1.xml"), first);
		}
		return folder;
	}

	private static String record() throws Exception {
		return TestHome.read(new File("stubs/oai-records/demo-1.xml"));
	}
}
