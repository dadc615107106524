package info.syronor.neeo;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.Portal;
import stubs.SruServer;

/** The portlet, rendered in VIEW mode by the portal stand-in, on the sample SRU records. */
public class HelloWorldTest {

	@Test
	public void viewListsTheHitsPerPartnerOrganisationAndTheirTotal() throws Exception {
		NEEOConfiguration configuration = TestHome.create();
		TestHome.partner("demo.org", "active", TestHome.document("demo.org"));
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
		assertEquals("<table><tr><td><img src=\"http://demo.portal.example/img/logo.gif\"><br />\n"
				+ String.format(row, "Demo University", 2) + String.format(row, "", 1) + String.format(row, "RePeC", 1)
				+ String.format(row, "<b>Totaal</b>", 4).replace("<br>\n", "<br></td></tr></table>\n"),
				markup.toString());
	}
}
