package info.syronor.neeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.sun.net.httpserver.HttpServer;

import stubs.OaiPmhServer;

/** fetch-configuration: the document is fetched, checked and stored, and the log is mailed. */
public class FetchConfigurationTest {
	/**
	 * This configuration is shared by all tests, so each test sets mailToPartners itself instead
	 * of relying on an earlier test.
	 */
	private static NEEOConfiguration configuration;

	/**
	 * The rule starts a fresh SMTP server for each test, so mail counts include only that test's
	 * messages.
	 */
	@Rule
	public GreenMailRule mail = TestHome.smtpServer();

	@BeforeClass
	public static void setUp() throws Exception {
		configuration = TestHome.create();
	}

	@Test
	public void aNewPartnerBecomesValidAndItsLogIsMailedToTheAdministrators() throws Exception {
		configuration.setProperty("neeo.mail.mailToPartners", "false");
		File directory = TestHome.partner("first.org", "new", TestHome.document("first.org"));

		TestHome.cli("fetch-configuration", "-p", "first.org");

		assertTrue(TestHome.read(new File(directory, "partner.properties")).contains("neeo.partner.status=valid"));
		assertTrue(new File(directory, "configuration.xml").exists());
		List<String> log = TestHome.mailTo(mail, "admin@localhost", "[NEEO] Log4J");
		assertEquals(1, log.size());
		assertTrue(log.get(0).contains("Wrote configuration document"));
		assertTrue(log.get(0).contains("END_OF_LOG"));
		// With mailToPartners false only the administrators get the log.
		assertEquals(0, TestHome.mailTo(mail, "contact@demo.org", "[NEEO] Log4J").size());
	}

	@Test
	public void theLogGoesToThePartnersContactsWhenSet() throws Exception {
		configuration.setProperty("neeo.mail.mailToPartners", "true");
		TestHome.partner("second.org", "new", TestHome.document("second.org"));

		TestHome.cli("fetch-configuration", "-p", "second.org");

		assertEquals(1, TestHome.mailTo(mail, "contact@demo.org", "[NEEO] Log4J").size());
		assertEquals(1, TestHome.mailTo(mail, "admin@localhost", "[NEEO] Log4J").size());
	}

	@Test
	public void anUnchangedDocumentGivesNoDifferencesAndNoMailToThePartner() throws Exception {
		configuration.setProperty("neeo.mail.mailToPartners", "true");
		File directory = TestHome.partner("same.org", "valid", TestHome.document("same.org"));

		TestHome.cli("fetch-configuration", "-p", "same.org");

		assertTrue(TestHome.mailTo(mail, "admin@localhost", "[NEEO] Log4J").get(0).contains("No differences"));
		assertEquals(0, TestHome.mailTo(mail, "contact@demo.org", "[NEEO] Log4J").size());
		// A backup would make a fourth entry.
		assertEquals(3, directory.list().length); // no backup beside the three files
	}

	@Test
	public void aChangedDocumentIsBackedUpReplacedAndItsDifferencesMailed() throws Exception {
		configuration.setProperty("neeo.mail.mailToPartners", "false");
		String old = TestHome.document("changed.org");
		File directory = TestHome.partner("changed.org", "active", old);
		String changed = old.replace("<foaf:name>Demo University</foaf:name>", "<foaf:name>Changed University</foaf:name>");
		TestHome.write(new File(TestHome.home, "changed.org.xml"), changed);

		TestHome.cli("fetch-configuration", "-p", "changed.org");

		assertTrue(TestHome.read(new File(directory, "configuration.xml")).contains("Changed University"));
		// Backups are named configuration_ followed by eight digits, an underscore and six digits.
		File[] backups = directory.listFiles((dir, name) -> name.matches("configuration_\\d{8}_\\d{6}\\.xml"));
		assertEquals(1, backups.length);
		assertEquals(old, TestHome.read(backups[0]));
		String log = TestHome.mailTo(mail, "admin@localhost", "[NEEO] Log4J").get(0);
		// Diff lines carry three-digit line numbers, with "<" for the old text and ">" for the
		// new.
		assertTrue(log, log.contains("< 004     <foaf:name>Demo University</foaf:name>\n"
				+ "> 004     <foaf:name>Changed University</foaf:name>\n"));
		assertTrue(log, log.contains("004     <foaf:name>Changed University</foaf:name>\n005 "));
	}

	@Test
	public void anInvalidDocumentIsMailedAsFatalErrorAndNotStored() throws Exception {
		configuration.setProperty("neeo.mail.mailToPartners", "false");
		String old = TestHome.document("invalid.org");
		File directory = TestHome.partner("invalid.org", "valid", old);
		TestHome.write(new File(TestHome.home, "invalid.org.xml"), old.replace("<dcterms:spatial>NL</dcterms:spatial>", ""));

		TestHome.cli("fetch-configuration", "-p", "invalid.org");

		// Removing dcterms:spatial makes the document invalid, and the stored configuration must
		// stay the old one.
		assertEquals("Organization must have a country", TestHome.mailTo(mail, "contact@demo.org", "[NEEO] Fatal Error").get(0).trim());
		assertEquals(1, TestHome.mailTo(mail, "admin@localhost", "[NEEO] Fatal Error").size());
		assertEquals(old, TestHome.read(new File(directory, "configuration.xml")));
	}

	@Test
	public void allFetchesThePartnersThatAreNewValidOrActive() throws Exception {
		// Partners from earlier tests are removed so that "all" sees only these four.
		TestHome.clearPartners();
		configuration.setProperty("neeo.mail.mailToPartners", "false");
		TestHome.partner("a.org", "new", TestHome.document("a.org"));
		TestHome.partner("b.org", "valid", TestHome.document("b.org"));
		TestHome.partner("c.org", "active", TestHome.document("c.org"));
		TestHome.partner("d.org", "inactive", TestHome.document("d.org"));

		TestHome.Run run = TestHome.cli("fetch-configuration", "-p", "all");

		for (String id : new String[] { "a.org", "b.org", "c.org" }) {
			assertTrue(run.log, run.log.contains("Fetched configuration document for partner with id = '" + id + "'"));
		}
		// A partner with status inactive is never fetched.
		assertTrue(!run.log.contains("id = 'd.org'"));
		assertEquals(3, TestHome.mailTo(mail, "admin@localhost", "[NEEO] Log4J").size());
	}

	@Test
	public void aHandlerThatKeepsItsLogFetchesAndChecksTheRepositoryWithoutMailingTheLog() throws Exception {
		configuration.setProperty("neeo.mail.mailToPartners", "true");
		// Port 0 lets the system pick a free port; the document is rewritten below to point at it.
		HttpServer repository = OaiPmhServer.start(0, new File("stubs/oai-records"));
		File directory = TestHome.partner("kept.org", "new", TestHome.document("kept.org")
				.replace("localhost:8082", "localhost:" + repository.getAddress().getPort()));
		TestHome.newProcess();
		ConfigurationHandler handler = new ConfigurationHandler(ConfigurationHandler.LogType.OTHER);
		try {
			handler.fetchConfiguration("kept.org", true);
		} finally {
			repository.stop(0);
		}

		String log = handler.getLog().toString();
		assertTrue(TestHome.read(new File(directory, "partner.properties")).contains("neeo.partner.status=valid"));
		assertTrue(new File(directory, "configuration.xml").exists());
		assertTrue(log, log.contains("Wrote configuration document") && log.contains("Repository check:"));
		// The stub serves two records from stubs/oai-records.
		assertTrue(log, log.contains("2 records tested"));
		// With LogType.OTHER the log stays in the handler, so no mail is sent even though
		// mailToPartners is true.
		assertEquals(0, mail.getReceivedMessages().length);
	}
}
