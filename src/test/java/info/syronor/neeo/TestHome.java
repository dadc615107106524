package info.syronor.neeo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * A home folder with the sample settings of conf/, for one test class (each runs in a JVM
 * of its own), and runs of the command-line program in it.
 */
class TestHome {
	static File home;
	static File partners;

	/** What a run of the program printed and logged. */
	static class Run {
		String out;
		String log;
	}

	static NEEOConfiguration create() throws Exception {
		prepare();
		return NEEOConfiguration.getConfiguration();
	}

	/** The home folder and its settings, not yet read. */
	static void prepare() throws Exception {
		home = Files.createTempDirectory("neeo-home").toFile();
		File neeo = new File(home, ".neeo");
		partners = new File(neeo, "partners");
		partners.mkdirs();
		for (File file : new File("conf").listFiles()) {
			Files.copy(file.toPath(), new File(neeo, file.getName()).toPath());
		}
		Files.write(new File(neeo, "general.properties").toPath(),
				("\nneeo.partners.directory=" + partners.getPath() + "\n").getBytes(), StandardOpenOption.APPEND);
		System.setProperty("user.home", home.getPath());
	}

	/** Removes all partners. */
	static void clearPartners() throws IOException {
		for (File partner : partners.listFiles()) {
			for (File file : partner.listFiles()) {
				Files.delete(file.toPath());
			}
			Files.delete(partner.toPath());
		}
	}

	/** The sample partner's configuration document, for the partner with this id. */
	static String document(String id) throws IOException {
		return read(new File("stubs/partners/demo.org.xml")).replace("rdf:ID=\"demo.org\"", "rdf:ID=\"" + id + "\"");
	}

	/**
	 * A partner as add-partner and fetch-configuration leave it: its document (at the partner's
	 * configuration URL) and, unless the status is new, its stored configuration.
	 */
	static File partner(String id, String status, String document) throws IOException {
		File directory = new File(partners, id);
		directory.mkdirs();
		File url = new File(home, id + ".xml");
		write(url, document);
		write(new File(directory, "partner.properties"), "neeo.partner.status=" + status
				+ "\nneeo.partner.configuration-url=" + url.toURI() + "\n");
		if (!status.equals("new")) {
			write(new File(directory, "configuration.xml"), document);
		}
		return directory;
	}

	/** A new partner registry and log, as a new process of the program has them. */
	static void newProcess() {
		Partners.setNull();
		Logger.getLogger("info.syronor.neeo").removeAllAppenders();
	}

	/** Runs the program as a new process would: with a new partner registry and log. */
	static Run cli(String... args) {
		newProcess();
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new PatternLayout("%p %m%n"), log);
		Logger.getRootLogger().addAppender(appender);
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			CLI.main(args);
		} finally {
			System.setOut(out);
			Logger.getRootLogger().removeAppender(appender);
		}
		Run run = new Run();
		run.out = bytes.toString();
		run.log = log.toString();
		return run;
	}

	/** The SMTP server of the settings: port 25 of this machine. */
	static GreenMailRule smtpServer() {
		return new GreenMailRule(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
	}

	/** The bodies of the mails with this subject that reached this address. */
	static List<String> mailTo(GreenMailRule mail, String address, String subject) throws Exception {
		List<String> bodies = new ArrayList<String>();
		GreenMailUser user = mail.getUserManager().getUserByEmail(address);
		if (user != null) {
			for (StoredMessage message : mail.getManagers().getImapHostManager().getInbox(user).getMessages()) {
				if (message.getMimeMessage().getSubject().equals(subject)) {
					bodies.add(GreenMailUtil.getBody(message.getMimeMessage()).replace("\r", ""));
				}
			}
		}
		return bodies;
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
