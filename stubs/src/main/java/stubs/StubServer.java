package stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import com.sun.net.httpserver.HttpServer;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.ParsingException;

/**
 * What the stand-in servers of this folder share: a plain HTTP server on this machine's loopback
 * address that answers GET requests on one path with an XML document made from the request's
 * parameters, and the reading of a folder of record files.
 */
public class StubServer {

	/** Starts the server; port 0 takes a free port (see getAddress().getPort()). */
	public static HttpServer start(int port, String path, Function<Map<String, String>, Document> answer)
			throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(path, exchange -> {
			byte[] body;
			try {
				body = answer.apply(parameters(exchange.getRequestURI().getRawQuery())).toXML()
						.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
				exchange.sendResponseHeaders(200, body.length);
			} catch (RuntimeException e) {
				body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(500, body.length);
			}
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	/** An element in this namespace, holding the value where one is given. */
	static Element element(String name, String namespace, String value) {
		Element element = new Element(name, namespace);
		if (value != null) {
			element.appendChild(value);
		}
		return element;
	}

	static Map<String, String> parameters(String rawQuery) {
		Map<String, String> parameters = new HashMap<String, String>();
		if (rawQuery != null) {
			// Only the last value of a repeated parameter is kept, and a pair without '=' is
			// dropped, though a query string may carry both.
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					parameters.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return parameters;
	}

	/** The XML files of the folder, parsed, in the order of their names. */
	static Map<File, Document> readRecords(File folder) {
		File[] files = folder.listFiles((dir, name) -> name.endsWith(".xml"));
		if (files == null) {
			throw new IllegalStateException("No folder " + folder);
		}
		Arrays.sort(files);
		Map<File, Document> records = new LinkedHashMap<File, Document>();
		for (File file : files) {
			try {
				records.put(file, new Builder().build(file));
			} catch (ParsingException | IOException e) {
				throw new IllegalStateException(file + ": " + e.getMessage());
			}
		}
		return records;
	}
}
