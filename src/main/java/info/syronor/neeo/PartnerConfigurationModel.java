/*
 * Holds the values of a partner configuration form: the configuration URL and test days are kept
 * in a Properties object under the same keys Partner uses, and a plain flag records whether
 * repositories should be tested.
 */
package info.syronor.neeo;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.apache.log4j.Logger;

public class PartnerConfigurationModel implements Serializable {

	private static final long	serialVersionUID	= -42812916151810L;
	
	private Properties												properties = new Properties();
	private boolean testRepositories;

	private static Logger										logger						= Logger.getLogger(PartnerConfigurationModel.class);

	public String getConfigurationUrl() {
		// Returns null when the URL is unset or cannot be parsed, so an invalid value never
		// reaches the caller; otherwise the URL's external form is returned.
		String urlString = properties.getProperty("neeo.partner.configuration-url");
		if (urlString == null) return null;
		URL url;
		try {
			url = new URL(urlString);		} catch (MalformedURLException e) {
			url = null;
		}
		return url == null ? null : url.toExternalForm();
	}

	public void setConfigurationUrl(String url) {
		properties.setProperty("neeo.partner.configuration-url", url);
	}

	public String getTestDays() {
		String testDaysString = properties.getProperty("neeo.partner.test-days");
		if (testDaysString == null) {
			// With no stored value the form shows the default number of test days.
			return String.valueOf(Repository.DEFAULT_TEST_DAYS);
		}
		return testDaysString;
	}

	public void setTestDays(String testDays) {
		// The string is stored without checking that it is a number.
		properties.setProperty("neeo.partner.test-days", testDays);
	}

	public Properties getProperties() {
		return properties;
	}

	public boolean getTestRepositories() {
		return testRepositories;
	}

	public void setTestRepositories(boolean testRepositories) {
		this.testRepositories = testRepositories;
	}

}
