package info.syronor.neeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/** The partner commands of neeo-config that need no mail: help, add, list, show. */
public class CLITest {

	/**
	 * The test home is created once per class, so partners added by one test are still there for
	 * the others.
	 */
	@BeforeClass
	public static void setUp() throws Exception {
		TestHome.create();
	}

	@Test
	public void helpPrintsUsageAndNoCommandFailsWithIt() throws Exception {
		assertTrue(TestHome.cli("help").out.contains("Usage:\nneeo-config <command>"));

		// A separate JVM is started so the exit code and stderr of a run with no command can be
		// checked; user.home points it at the test home.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Duser.home=" + TestHome.home, "-cp", System.getProperty("java.class.path"),
				"info.syronor.neeo.CLI").start();
		String stderr = new String(process.getErrorStream().readAllBytes());
		assertEquals(1, process.waitFor());
		assertTrue(stderr, stderr.contains("Usage:\nneeo-config <command>"));
	}

	@Test
	public void addPartnerCreatesNewPartnerAndRefusesAnExistingId() throws Exception {
		TestHome.cli("add-partner", "-p", "added.org", "-u", "file:///tmp/added.xml");
		Properties properties = load(new File(TestHome.partners, "added.org/partner.properties"));
		assertEquals("new", properties.getProperty("neeo.partner.status"));
		assertEquals("file:/tmp/added.xml", properties.getProperty("neeo.partner.configuration-url"));

		TestHome.Run again = TestHome.cli("add-partner", "-p", "added.org", "-u", "file:///tmp/other.xml");
		assertTrue(again.log.contains("FATAL Partner with id='added.org' already exists"));
		// The refused second add must leave the stored properties unchanged.
		assertEquals(properties, load(new File(TestHome.partners, "added.org/partner.properties")));
	}

	@Test
	public void listPartnersPrintsEachPartnerWithItsProperties() throws Exception {
		TestHome.partner("listed.org", "active", TestHome.document("listed.org"));
		String out = TestHome.cli("list-partners").out;
		// With (?s) the dots cross lines, so the partner line may appear anywhere in the output as
		// long as it is a whole line.
		assertTrue(out, out.matches("(?s)(.*\n)?listed\\.org \\{[^\n]*neeo.partner.status=active[^\n]*\\}\n.*"));
	}

	@Test
	public void showPartnerPrintsTheStoredConfiguration() throws Exception {
		TestHome.partner("shown.org", "valid", TestHome.document("shown.org"));
		String out = TestHome.cli("show-partner", "-p", "shown.org").out;
		assertTrue(out, out.startsWith("<rdf:RDF>\n  <foaf:Organization rdf:ID=\"shown.org\">\n"
				+ "    <rdf:type>info:eu-repo/semantics/institution</rdf:type>\n"
				+ "    <foaf:name>Demo University</foaf:name>\n"));
	}

	private static Properties load(File file) throws Exception {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		return properties;
	}
}
