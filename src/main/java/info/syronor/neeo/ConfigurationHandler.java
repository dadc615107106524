/*
 * Loads the partner registry and the global configuration, then attaches one log4j appender to the
 * shared logger: an SMTP appender for MAIL handlers, or an in-memory writer for any other type.
 * fetchConfiguration downloads a partner's configuration from its stored URL, stores and validates
 * it, and compares it line by line with the previous one. It then replaces the configuration and
 * logs the result. For MAIL handlers it ends each run by pointing the SMTP appender at the
 * administrators, plus the partner's contacts when allowed, and logging END_OF_LOG. The other
 * methods add, list and show partners and test their repositories, reporting failures through
 * handleException.
 */
package info.syronor.neeo;

import info.syronor.neeo.tools.Diff;
import info.syronor.neeo.tools.DiffPrint;
import info.syronor.neeo.tools.LoggingEvaluator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.MessagingException;

import nl.uvt.commons.io.Http;

import nu.xom.Document;
import nu.xom.ParsingException;
import nu.xom.xinclude.XIncludeException;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.net.SMTPAppender;
import org.xml.sax.SAXException;

/** Class used to read & check configuration, send e-mail from logging events, etc. */
public class ConfigurationHandler
{

	/**
	 * Global configuration read in the constructor; it stays null if loading fails there.
	 */
	private NEEOConfiguration config;

	/**
	 * Static and shared by every handler, so each appender a handler adds is attached to the same
	 * logger that all instances write to.
	 */
	public static Logger logger = Logger
	        .getLogger("info.syronor.neeo");
	private SMTPAppender smtpAppender;
	private WriterAppender writerAppender;
	/**
	 * Only created for non-MAIL handlers; it is what getLog returns.
	 */
	public StringWriter stringWriter;

	
	private LogType logType;

    /**
     * Partner most recently looked up by fetchConfiguration; it is replaced by a rebuilt Partner
     * after a configuration swap.
     */
    private Partner partner;

    /**
     * Static, so it is shared across instances; fetchConfiguration and handleException set it, and
     * the finally block of fetchConfiguration reads it to decide whether partner contacts receive
     * the mail.
     */
    private static boolean mailToPartners;

	public static enum LogType
	{
		MAIL, OTHER
	};


	public Partner getLastPartner()
	{
		return partner;
	}

	/**
	 * Append the given address to the administrators' mail list.
	 * 
	 * @param email
	 * @return mailTo-address
	 */
	public String refactorSMTPMailTo(String email)	
	{
		// For example, administrators "a@x,b@y" and email "c@z" give "a@x,b@y,c@z"; an empty email
		// gives "a@x,b@y," with a trailing comma.
		String mailTo = config.getProperty("neeo.mail.administrators");
		return mailTo.concat("," + email);
	}



	public ConfigurationHandler(LogType logtype)
	{
		logType = logtype;
		try
		{
			// Loads the partner registry up front; failures are only printed, so construction goes
			// on.
			Partners.getPartners();
		} catch (XIncludeException e)
		{
			e.printStackTrace();
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (ConfigurationException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		} catch (ParsingException e)
		{
			e.printStackTrace();
		}

		try
		{
			// On failure the error is logged and config stays null.
			config = NEEOConfiguration.getConfiguration();
		} 
		catch (Exception e)
		{
			logger.error(e.toString());
		}
		
		
		try
		{
			if (logType == LogType.MAIL)
			{
				logger.info("Adding smtp appender to log");

				// The evaluator passed here decides which logging events make the appender send
				// its buffered events as mail.
				smtpAppender = new SMTPAppender(new LoggingEvaluator());

				PatternLayout patternLayout = new PatternLayout();
				patternLayout.setConversionPattern("%d %-5p %m%n");
				smtpAppender.setLayout(patternLayout);
				smtpAppender.setLocationInfo(true);
				
				
				String mailTo = config.getProperty("neeo.mail.administrators");
				String mailFrom = config.getProperty("neeo.mail.from");
				String smtpHost = config.getProperty("neeo.mail.smtphost");
				String subjectPrefix = config.getProperty("neeo.mail.subject-prefix");
								
				
				// fetchConfiguration looks this appender up and removes it by this name.
				smtpAppender.setName("SMTP_LOG");
				
				smtpAppender.setTo(mailTo);

				smtpAppender.setFrom(mailFrom);

				smtpAppender.setSMTPHost(smtpHost);
				
				smtpAppender.setSubject(subjectPrefix+" Log4J");

            	// Called after all setters, so the log4j options set above take effect.
            	smtpAppender.activateOptions();
				logger.addAppender(smtpAppender);
				
			} 
			else
			{	
				logger.info("Adding writer appender to log");
				PatternLayout patternLayout = new PatternLayout();
				patternLayout.setConversionPattern("%d %-5p %m%n");
				stringWriter = new StringWriter(); 
				// Every event of the shared logger is appended to stringWriter, which getLog
				// exposes.
				writerAppender = new WriterAppender(patternLayout, stringWriter);
				logger.addAppender(writerAppender);
			}
			
			
		} 
		catch (Exception e)
		{
			logger.error("Error:" + e.getMessage());
		}
	}

	/** Add a new partner for which we don't know the configuration yet */
	public synchronized void addPartner(String id, URL configurationURL)
	        throws FileNotFoundException, IOException
	{
		// Creates <partners directory>/<id>/partner.properties holding the configuration URL and
		// status "new"; if the directory already exists or cannot be created, only a fatal message
		// is logged and nothing is written.
		File partnersDirectory = new File(
		        config.getProperty("neeo.partners.directory"));
		File partnerDirectory = new File(partnersDirectory, id);
		if (partnerDirectory.exists())
		{
			logger.fatal("Partner with id='" + id + "' already exists");
		} else
		{
			if (!partnerDirectory.mkdir())
			{
				logger.fatal("Cannot create directory "
				        + partnerDirectory.getAbsolutePath());
			} else
			{
				Properties properties = new Properties();
				properties
				        .put("neeo.partner.configuration-url",
				                configurationURL.toExternalForm());
				// A "new" status makes the next successful fetchConfiguration promote the partner
				// to "valid" without diffing.
				properties.put("neeo.partner.status", "new");
				File propertiesFile = new File(partnerDirectory,
				        "partner.properties");
				OutputStream out = new FileOutputStream(propertiesFile);
				try
				{
					properties.store(out, "Properties for partner " + id);
				} finally
				{
					// Closed in finally so the file handle is released even when store throws.
					out.close();
				}
				logger.info("Partner " + id + " created");
			}
		}
	}

	public StringBuffer getLog()
	{
		// getBuffer returns the writer's own buffer, so events logged later still appear in the
		// returned object.
		return stringWriter.getBuffer();
	}

	/** Fetch and check new configuration for partner with id = id. */
	public void fetchConfiguration(String id) throws FileNotFoundException,
	        ConfigurationException, IOException, MessagingException,
	        ParsingException, SAXException, ValidityException, XIncludeException
	{
		// Fetches without the repository check.
		fetchConfiguration(id, false);
	}

	public void fetchConfiguration(String id, Boolean validateRepository)
	        throws ConfigurationException, FileNotFoundException, IOException,
	        MessagingException, ParsingException, SAXException,
	        ValidityException, XIncludeException
	{
		// In case we want to send the log to the partners mail address.
		if (!logger.isAttached(smtpAppender))
		{
			// The finally block of a previous run detaches the appender, so it is attached again
			// here to capture this run's log.
			logger.addAppender(smtpAppender);
		}

		
		Partner partner = Partners.getPartners().getPartner(id);
		this.partner = partner;

		mailToPartners = true;
		String extraToAdressen = "";

		try
		{
			
			Document oldConfiguration = Partners.getConfiguration(id);
			// The stored configuration is pretty-printed before the new one is stored, so it can
			// be diffed against the fetched one.
			String[] oldXML = Partner.toPrettyPrintedXML(oldConfiguration);

			Properties properties = Partners.getProperties(id);
			URL configurationURL = new URL(
			        properties.getProperty("neeo.partner.configuration-url"));
			logger.debug("About to fetch and parse document " + configurationURL);
			
			Document configuration = Http.httpGetDocument(
			        configurationURL, null);
			logger.info("Fetched configuration document for partner with id = '"
			        + id
			        + "' ( "
			        + configurationURL.toExternalForm()
			        + " )");

			Partner newPartner = new Partner(id, properties,
			        configuration.getRootElement());
			// The fetched document is stored before validation; if validateAll throws
			// ValidityException, the handler below reports it and the finally block still sends
			// the log.
			Partners.storeNewConfiguration(id, configuration);
			newPartner.validateAll();
			logger.info("New configuration is valid");

			String status = properties.getProperty("neeo.partner.status");
			// First successful fetch: the partner becomes "valid", its configuration is replaced
			// and the partner is rebuilt, with no diff made.
			if (status.equals("new"))
			{
				properties.put("neeo.partner.status", "valid");
				Partners.storeProperties(id, properties);

				Partners.replaceConfiguration(id);
				this.partner = partner = Partners.buildPartner(id);
				logger.info("Wrote configuration document");
				logger.info("Mail sent");
			} 
			else
			{
				String[] newXML = Partner.toPrettyPrintedXML(configuration);
				
				Diff.change script = null;
				try
				{
					Diff d = new Diff(oldXML, newXML);
					// If the diff throws, the error is logged and script stays null, so that case
					// takes the "No differences" path.
					script = d.diff_2(false);
				} 
				catch (Exception e)
				{
					logger.error("Diff failed:" + e.getMessage());
				}

				if (script != null)
				{	
					
					mailToPartners = true;

					DiffPrint.NormalPrint p = new DiffPrint.NormalPrint(oldXML,
					        newXML);
					ArrayList<String> xmlChanges = p.print_script(script);

					StringBuilder changes = new StringBuilder();
					// The printed change lines are joined without separators, as returned by
					// print_script.
					for (int i = 0; xmlChanges.size() > i; i++)
					{
						changes.append(xmlChanges.get(i));
					}

					Partners.replaceConfiguration(id);

					// Re-attach the SMTP appender before logging the changes.
					logger.removeAppender("SMTP_LOG");
					logger.addAppender(smtpAppender);

					logger.info("Update of configuration successful.\n");
					logger.info("Differences between old and new configuration\n\n"
					        + changes);

					StringBuilder newConfiguration = new StringBuilder();
					newConfiguration
					        .append("\nNew configuration (pretty printed):\n\n");
					for (int i = 0; i < newXML.length; i++)
					{
						newConfiguration.append(String.format("%03d ", i + 1)
						        + newXML[i] + "\n");
					}
					newConfiguration.append("\nThe NEEO Gateway");
					logger.info(newConfiguration);

					this.partner = partner = Partners.buildPartner(id);
					logger.info("Replaced configuration document");
					logger.info("Mail with changes sent");
				}
				else
				{
					logger.info("No differences");
					// With no differences, the final mail goes to the administrators only.
					mailToPartners = false;
				}
			}
			
			// Runs for both branches: the contacts are joined with commas and the trailing comma
			// is removed, for example two contacts give "a,b", and none give an empty string.
			List<Address> localContacts = newPartner.getOrganization()
					.getContacts();
			
			for (int i = 0; i < localContacts.size();i++)
			{
				extraToAdressen = extraToAdressen.concat(localContacts.get(i)
						.toString());
				extraToAdressen = extraToAdressen.concat(",");
			}

			if (extraToAdressen.endsWith(","))
				extraToAdressen = extraToAdressen.substring(0, extraToAdressen.length() - 1);

			if (validateRepository)
			{
				logger.info("Repository check:");
				testRepositories(partner);
			}

		}

		catch (FileNotFoundException e)
		{
			// Each caught exception is logged and mailed to the partner by handleException.
			// ConfigurationException and MessagingException are not caught and propagate, but the
			// finally block still runs.
			handleException(partner, e);

		} catch (IOException e)
		{
			handleException(partner, e);
		} catch (ParsingException e)
		{
			handleException(partner, e);
		} catch (SAXException e)
		{
			handleException(partner, e);
		} catch (ValidityException e)
		{
			handleException(partner, e);
		} catch (XIncludeException e)
		{
			handleException(partner, e);
		} 
		finally
		{
			// Only a MAIL handler has the SMTP appender; any other keeps its log for getLog.
			if (logType == LogType.MAIL)
			{
		
				// Partner contacts are added only when mailToPartners is set and the global
				// property neeo.mail.mailToPartners is exactly "true"; otherwise the list is the
				// administrators plus a trailing comma.
				smtpAppender = (SMTPAppender) logger.getAppender("SMTP_LOG");
		
				if (mailToPartners
			        	&& NEEOConfiguration.getConfiguration()
			        		.getProperty("neeo.mail.mailToPartners").equals("true"))
				{
			       	String mail = 
			       			refactorSMTPMailTo(extraToAdressen);
			       	smtpAppender.setTo(mail);
				}
				else
				{
					String mail = 
			       			refactorSMTPMailTo("");
			        smtpAppender.setTo(mail);
				}
			
				// The appender is re-activated so the new recipient list applies, and re-attached
				// exactly once. It then receives END_OF_LOG as its last event and is detached, so
				// later logging is not mailed with this run.
				smtpAppender.activateOptions();
				logger.removeAppender(smtpAppender);
				logger.addAppender(smtpAppender);

				logger.info("END_OF_LOG");

				logger.removeAppender(smtpAppender);
			}
		}
	}

	private void handleException(Partner partner,
	        Exception e) throws ConfigurationException, MessagingException
	{

		// Marks the run for partner mail, logs the failure, and mails the message straight to the
		// partner through Partner.mailTo.
		mailToPartners = true;
		
		logger.fatal(e.getMessage());
		logger.debug(e.getClass());
		
		// Send the Exception to the partner
		partner.mailTo("Fatal Error", e.getMessage());
		e.printStackTrace();
	}

	/** Print the properties of all partners, one line per partner. */
	public void listPartners() throws ConfigurationException, IOException,
	        ParsingException, XIncludeException
	{
		// A local copy shadows the field and is re-read on each call; a load failure is logged and
		// rethrown.
		NEEOConfiguration config = null;
		try
		{
			config = NEEOConfiguration.getConfiguration();
		} catch (Exception e)
		{
			logger.error(e.toString());
			throw e;
		}
		File partnersDirectory = new File(
		        config.getProperty("neeo.partners.directory"));
		File[] partnerDirectories = partnersDirectory.listFiles();
		// Every entry in the partners directory is taken as a partner id and printed with its
		// properties.
		for (int i = 0; i < partnerDirectories.length; i++)
		{
			File partnerDirectory = partnerDirectories[i];
			String id = partnerDirectory.getName();
			System.out.println(id + " " + Partners.getProperties(id));
		}
	}

	/** Print the configuration for a partner. */
	public void showPartner(String id) throws ConfigurationException,
	        FileNotFoundException, IOException, ParsingException,
	        ValidityException, XIncludeException
	{
		// Prints the stored configuration of the partner, one pretty-printed line at a time.
		Document configuration = Partners.getConfiguration(id);
		String[] output = Partner.toPrettyPrintedXML(configuration);
		for (int i = 0; i < output.length; i++)
		{
			System.out.println(output[i]);
		}
	}

	/** Test all repositories for a partner. */
	public void testRepositories(Partner partner) throws ConfigurationException,
	        FileNotFoundException, IOException, MessagingException,
	        ParsingException, SAXException, ValidityException,
	        XIncludeException
	{
		String testDaysString = partner.properties
		        .getProperty("neeo.partner.test-days");
		int testDays;
		if (testDaysString != null)
		{
			// A non-numeric neeo.partner.test-days value makes parseInt throw
			// NumberFormatException, which is not caught here.
			testDays = Integer.parseInt(testDaysString);
		} else
		{
			testDays = Repository.DEFAULT_TEST_DAYS;
		}

		
		try 
		{
			// Repositories are tested in list order; the first exception ends the loop, so the
			// rest stay untested.
			List<Repository> repositories = partner.getRepositoryList();
			for (int r = 0; r < repositories.size(); r++)
			{
				Repository repository = repositories.get(r);
				repository.test(testDays);
			}
		} 
		catch (FileNotFoundException e) 
		{
			handleException(partner, e);
		} 
		catch (IOException e) 
		{
			String msg = e.getMessage();
			// IO and SAX errors about invalid UTF-8 byte sequences are not reported to the
			// partner, though they still end the loop.
			if (!isInvalidUTF8SequenceThing(msg))
				handleException(partner, e);
		} 
		catch (ParsingException e) 
		{
			handleException(partner, e);
		} 
		catch (SAXException e) 
		{
			String msg = e.getMessage();
			if (!isInvalidUTF8SequenceThing(msg))
				handleException(partner, e);
		} 
		catch (ValidityException e) 
		{
			handleException(partner, e);
		} 
	}

	/** Test the repositories for a partner. */
	public void testRepositories(String id) throws FileNotFoundException,
	        ConfigurationException, IOException, ParsingException,
	        XIncludeException, MessagingException, SAXException,
	        ValidityException
	{
		Partner partner = Partners.getPartners().getPartner(id);

		testRepositories(partner);
	}

	private static boolean isInvalidUTF8SequenceThing(String msg)
	{
		// Matches only messages that both start with "Invalid byte " and end with "-byte UTF-8
		// sequence.".
		if (msg.startsWith("Invalid byte ")
				&& msg.endsWith("-byte UTF-8 sequence."))
			return true;
		return false;
	}
}
