package nl.uvt.commons.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.ParsingException;

/**
 * Stand-in for the outside library class of the same name, which cannot be had here: a small
 * working replacement with only the members this code calls. It gets a document over any URL that
 * Java opens (http: or file:) and parses it with XOM.
 */
public class Http {

	/** The base URL with the properties added as an URL-encoded query string. */
	public static URL getFullUrl(URL baseURL, Properties properties) throws MalformedURLException {
		if (properties == null || properties.isEmpty()) {
			return baseURL;
		}
		StringBuilder url = new StringBuilder(baseURL.toExternalForm());
		char separator = baseURL.getQuery() == null ? '?' : '&';
		for (Map.Entry<Object, Object> entry : properties.entrySet()) {
			url.append(separator).append(URLEncoder.encode((String) entry.getKey(), StandardCharsets.UTF_8))
					.append('=').append(URLEncoder.encode((String) entry.getValue(), StandardCharsets.UTF_8));
			separator = '&';
		}
		return new URL(url.toString());
	}

	/**
	 * GETs the full URL and parses the answer. A document that does not parse gives an
	 * IOException with the parser's message.
	 */
	public static Document httpGetDocument(URL baseURL, Properties properties) throws IOException {
		URL url = getFullUrl(baseURL, properties);
		InputStream in = url.openStream();
		try {
			return new Builder().build(in, url.toExternalForm());
		} catch (ParsingException e) {
			throw new IOException(e.getMessage(), e);
		} finally {
			in.close();
		}
	}
}
