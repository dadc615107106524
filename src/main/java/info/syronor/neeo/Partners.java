/*
 * Loads partner records from a directory tree with one subdirectory per partner, each holding a
 * partner.properties file and an optional configuration.xml, and keeps them in one lazily built
 * instance that maps partner ids to Partner objects. Lookups, status filters and sorted country
 * lists are answered from that map, while static helpers resolve a partner's directory from the
 * configured root and read or write its files. A new configuration is first written beside the
 * live one and is only copied over it by replaceConfiguration. A class-wide lock guards the shared
 * instance and a random pick per status that is cached for the day, and setNull drops the instance
 * so the next getPartners call scans the disk again.
 */
package info.syronor.neeo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TreeSet;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.ParsingException;
import nu.xom.Serializer;
import nu.xom.xinclude.XIncludeException;

import org.apache.log4j.Logger;

public class Partners implements Serializable
{

    private static final long serialVersionUID = 1401433963508476116L;
    /**
     * Created on the first getPartners call and cleared by setNull; it is only read or written
     * inside a classLock block.
     */
    private static Partners partnersObject;
    /**
     * Together with currentDay and currentStatus this forms the cache for getRandom; the three are
     * always updated together under classLock.
     */
    private static String randomPartnerId;
    private static String currentDay;
    private static String currentStatus;
    /**
     * SimpleDateFormat is not thread-safe, so this shared formatter is used only inside the
     * classLock block in getRandom.
     */
    private static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * The class object serves as the single monitor for both the cached instance and the
     * random-pick state.
     */
    private static Object classLock = Partners.class;
    private Map<String, Partner> partners;
    private NEEOConfiguration config;
    public static Logger logger = Logger.getLogger(Partners.class);

    /**
     * Each entry in the partners root is taken as a partner id and passed to buildPartner, so the
     * directory listing alone decides which partners are loaded.
     */
    private Partners() throws ConfigurationException, FileNotFoundException, IOException,
            ParsingException, XIncludeException
    {
        try
        {
            config = NEEOConfiguration.getConfiguration();
        }
        catch (Exception e)
        {
            logger.error(e.toString());
        }
        partners = new HashMap<String, Partner>();
        // The root comes from the neeo.partners.directory property, the same key
        // getPartnerDirectory uses, so the scan and the per-partner helpers resolve the same
        // paths.
        File partnersDirectory = new File(config.getProperty("neeo.partners.directory"));
        logger.debug("partnersDirectory = " + partnersDirectory.getAbsolutePath());
        File[] partnerDirectories = partnersDirectory.listFiles();
        for (int i = 0; i < partnerDirectories.length; i++)
        {
            File partnerDirectory = partnerDirectories[i];
            logger.debug("partnerDirectory = " + partnerDirectory.getAbsolutePath());
            String id = partnerDirectory.getName();
            Partner partner = buildPartner(id);
            // Partners are keyed by the id the Partner reports, so two entries yielding the same
            // id leave only the last one. A partner whose configuration is invalid is left out.
            if (partner != null)
                partners.put(partner.getId(), partner);
        }
    }

    /**
     * partner.properties is required, because getProperties throws FileNotFoundException when it
     * is missing. Without configuration.xml, a Partner carrying only the id is made and the
     * properties go unused. With it, the parsed root element and the properties are both passed
     * on, and a ValidityException from the Partner constructor is logged and yields null.
     */
    public static Partner buildPartner(String partnerId) throws ConfigurationException,
            FileNotFoundException, IOException, ParsingException, nu.xom.ValidityException
    {
        File partnerDirectory = getPartnerDirectory(partnerId);
        Properties properties = getProperties(partnerId);
        Partner partner = null;
        File configurationFile = new File(partnerDirectory, "configuration.xml");
        if (!configurationFile.exists())
        {
            partner = new Partner(partnerId);
        }
        else
        {
            Builder builder = new Builder();
            Document configurationDocument = builder.build(configurationFile);
            Element rootElement = configurationDocument.getRootElement();
            try {
				partner = new Partner(partnerId, properties, rootElement);
			} catch (ValidityException e) {
				logger.error(e.getMessage());
			}
        }
        return partner;
    }
    
    /**
     * Building inside the lock means concurrent first calls create only one instance. If the
     * constructor throws, partnersObject stays null and the next call tries again.
     */
    public static Partners getPartners() throws ConfigurationException, FileNotFoundException,
            IOException, ParsingException, XIncludeException {
    	synchronized (classLock)
    	{
	        if (partnersObject == null)
	            partnersObject = new Partners();
	        return partnersObject;
    	}
    }

    public static Partner getRandom(String status) throws ConfigurationException,
            FileNotFoundException, IOException, ParsingException, XIncludeException
    {
    	
        // The instance is fetched before entering the block; getPartners takes the same lock
        // itself.
        Partners partners = Partners.getPartners();
        synchronized (classLock)
        {
	        String now = dateFormatter.format(new Date());
	        // The pick is cached for the whole calendar day in "yyyy-MM-dd" form, so every caller
	        // asking for the same status gets the same partner until the date string changes, e.g.
	        // from "2020-01-31" to "2020-02-01".
	        if (randomPartnerId == null || currentDay == null || !now.equals(currentDay)
	                || !status.equals(currentStatus))
	        {
	            // With three matching partners, nextInt(3) gives an index from 0 to 2 into the
	            // list. When no partner matches the status, a fixed fallback id is stored instead.
	            Random r = new Random();
	            List<Partner> list = partners.getList(status);
	            if (list.size() > 0)
	                randomPartnerId = list.get(r.nextInt(list.size())).getId();
	            else
	                randomPartnerId = "ulb.ac.be";
	            currentDay = now;
	            currentStatus = status;
	        }
	        // The lookup uses the cached id against the current instance and returns null if no
	        // loaded partner has that id.
	        return partners.getPartner(randomPartnerId);
        }
    }

    public int size()
    {
        return partners.size();
    }

    public Partner getPartner(String id)
    {
        return partners.get(id);
    }

    /**
     * A new list is built on each call, in the map's iteration order, which HashMap leaves
     * unspecified.
     */
    public List<Partner> getList()
    {
        List<Partner> list = new ArrayList<Partner>();
        for (Map.Entry<String, Partner> entry : partners.entrySet())
            list.add(entry.getValue());
        return list;
    }

    /**
     * Status is matched with exact, case-sensitive equals against each partner's getStatus value.
     */
    public List<Partner> getList(String status)
    {
        List<Partner> list = new ArrayList<Partner>();
        for (Map.Entry<String, Partner> entry : partners.entrySet())
        {
            Partner partner = entry.getValue();
            if (partner.getStatus().equals(status))
                list.add(partner);
        }
        return list;
    }

    public List<String> getSortedCountries(String status)
    {
        // The TreeSet sorts and removes duplicates, so countries seen as "FR", "BE", "FR" come out
        // as ["BE", "FR"].
        TreeSet<String> sorted = new TreeSet<String>();
        for (Map.Entry<String, Partner> entry : partners.entrySet())
        {
            Partner partner = entry.getValue();
            if (partner.getStatus().equals(status))
            {
                Organization organization = partner.getOrganization();
                String country = organization.getCountry();
                if (!sorted.contains(country))
                    sorted.add(country);
            }
        }
        List<String> retval = new ArrayList<String>();
        for (String s : sorted)
            retval.add(s);
        return retval;
    }

    /**
     * The stream is closed in the finally block even when load fails. A missing file throws before
     * any Properties object is made.
     */
    public static Properties getProperties(String id) throws IOException
    {
        File partnerDirectory = getPartnerDirectory(id);
        File propertiesFile = new File(partnerDirectory, "partner.properties");
        InputStream is = new FileInputStream(propertiesFile);
        Properties properties = new Properties();
        try
        {
            properties.load(is);
        }
        finally
        {
            is.close();
        }
        return properties;
    }

    /**
     * The whole partner.properties file is overwritten, and Properties.store adds the given header
     * plus a timestamp comment line.
     */
    public static void storeProperties(String id, Properties properties)
            throws ConfigurationException, FileNotFoundException, IOException, ParsingException
    {
        File partnerDirectory = getPartnerDirectory(id);
        File propertiesFile = new File(partnerDirectory, "partner.properties");
        OutputStream osp = new FileOutputStream(propertiesFile);
        properties.store(osp, "Properties for partner " + id);
        osp.close();
    }

    /**
     * Returns null rather than throwing when configuration.xml is absent, so callers must check
     * for it.
     */
    public static Document getConfiguration(String id) throws IOException, ParsingException,
            nu.xom.ValidityException
    {
        File partnerDirectory = getPartnerDirectory(id);
        logger.debug("partnerDirectory = " + partnerDirectory.getAbsolutePath());
        File configurationFile = new File(partnerDirectory, "configuration.xml");
        if (configurationFile.exists())
        {
            Builder builder = new Builder();
            Document configurationDocument = builder.build(configurationFile);
            return configurationDocument;
        }
        else
            return null;
    }

    /**
     * Writes to new-configuration.xml in UTF-8, leaving the live file untouched until
     * replaceConfiguration promotes it.
     */
    public static void storeNewConfiguration(String id, Document configuration)
            throws ConfigurationException, FileNotFoundException, IOException, ParsingException
    {
        File partnerDirectory = getPartnerDirectory(id);
        File configurationFile = new File(partnerDirectory, "new-configuration.xml");
        OutputStream osc = new FileOutputStream(configurationFile);
        Serializer serializer = new Serializer(osc, "UTF-8");
        serializer.write(configuration);
        osc.close();
    }

    /**
     * The current configuration, where there is one, is copied to a timestamped backup before the
     * new one is copied over it, so the previous version survives the swap.
     */
    public static void replaceConfiguration(String id) throws ConfigurationException,
            FileNotFoundException, IOException
    {
        File partnerDirectory = getPartnerDirectory(id);
        File configurationFile = new File(partnerDirectory, "configuration.xml");
        File newConfigurationFile = new File(partnerDirectory, "new-configuration.xml");
        // The backup name has one-second resolution, so two replacements within the same second
        // share one backup name and the later copy overwrites the earlier backup.
        DateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Date date = new Date();
        String formattedDate = formatter.format(date);
        File oldConfigurationFile = new File(partnerDirectory, "configuration_" + formattedDate
                + ".xml");
        if (configurationFile.exists())
            copyFile(configurationFile, oldConfigurationFile);
        // new-configuration.xml must exist, or FileInputStream throws FileNotFoundException. It is
        // copied rather than moved, so it stays in the directory afterwards.
        copyFile(newConfigurationFile, configurationFile);
    }

    /**
     * Joins the configured root with the id. The File only names the path, and nothing checks that
     * the directory exists.
     */
    private static File getPartnerDirectory(String id)
    {
        NEEOConfiguration config = null;
        try
        {
            config = NEEOConfiguration.getConfiguration();
        }
        catch (Exception e)
        {
            logger.error(e.toString());
        }
        File partnersDirectory = new File(config.getProperty("neeo.partners.directory"));
        File partnerDirectory = new File(partnersDirectory, id);
        return partnerDirectory;
    }

    private static void copyFile(File copyFrom, File copyTo) throws FileNotFoundException,
            IOException
    {
        FileInputStream fromIS = null;
        FileOutputStream toOS = null;
        try
        {
            fromIS = new FileInputStream(copyFrom);
            toOS = new FileOutputStream(copyTo);
            // Each write uses only bytesRead bytes, so the final partial chunk is not padded. read
            // returns -1 at end of file, which ends the loop.
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = fromIS.read(buffer)) != -1)
                toOS.write(buffer, 0, bytesRead);
        }
        finally
        {
            // The null checks cover the case where opening the source or the target threw before
            // the variable was assigned.
            if (fromIS != null)
                fromIS.close();
            if (toOS != null)
                toOS.close();
        }
    }
    
    /**
     * Only the instance is cleared, not the random-pick cache, so getRandom may look up the same
     * id again in the rebuilt instance.
     */
    public static void setNull()
    {
    	synchronized(classLock)
    	{
    		partnersObject = null;
    	}
    }
}
