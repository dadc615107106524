package info.syronor.neeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.portlet.PortletException;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import nu.xom.Document;
import nu.xom.Element;
import stubs.Portal;
import stubs.SruServer;
import stubs.StubServer;

/** The portlet, rendered in VIEW mode by the portal stand-in, on the sample SRU records. */
public class HelloWorldTest {

	@Test
	public void viewListsTheHitsPerPartnerOrganisationAndTheirTotal() throws Exception {
		NEEOConfiguration configuration = TestHome.create();
		TestHome.partner("demo.org", "active", TestHome.document("demo.org"));
		// Port 0 picks a free port, and the SRU server setting is pointed at it.
		HttpServer server = SruServer.start(0, new File("stubs/sru-records"));
		configuration.setProperty("neeo.sru.server", "http://localhost:" + server.getAddress().getPort() + "/sru");
		StringWriter markup = new StringWriter();
		try {
			Portal.render(new HelloWorld(), new PrintWriter(markup));
		} finally {
			server.stop(0);
		}

		String row = "<div style=\"position:absolute;\"><div style=\"float: left;width: 350px;\">%s</div>"
				+ "<div style=\"float: right; width:50px;\"></div>%d</div><br>\n";
		// Demo University has 2 hits, an unnamed organisation 1 and RePeC 1; the total row adds
		// them to 4 and closes the table.
		assertEquals("<table><tr><td><img src=\"http://demo.portal.example/img/logo.gif\"><br />\n"
				+ String.format(row, "Demo University", 2) + String.format(row, "", 1) + String.format(row, "RePeC", 1)
				+ String.format(row, "<b>Totaal</b>", 4).replace("<br>\n", "<br></td></tr></table>\n"),
				markup.toString());

		// a search that the server answers with a diagnostic fails the view
		HttpServer failing = StubServer.start(0, "/sru", parameters -> new Document(new Element("diagnostic")));
		configuration.setProperty("neeo.sru.server", "http://localhost:" + failing.getAddress().getPort() + "/sru");
		try {
			Portal.render(new HelloWorld(), new PrintWriter(new StringWriter()));
			fail();
		} catch (PortletException e) {
			// The portlet passes the SRUException on as the cause of its PortletException.
			assertTrue(e.getCause() instanceof SRUException);
		} finally {
			failing.stop(0);
		}
	}
}
