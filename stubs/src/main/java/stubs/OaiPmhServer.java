package stubs;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import com.sun.net.httpserver.HttpServer;

import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;

/**
 * Stand-in for a partner's OAI-PMH repository, which cannot be had here. A plain HTTP server
 * over one folder of record files, each an OAI-PMH record: a header with its identifier and
 * setSpecs, and its metadata (a DIDL holding MODS). A record's datestamp is the day its file was
 * last modified. It answers Identify (the folder's name is the repository name), ListSets,
 * ListMetadataFormats (the prefix of a record's metadata is the name of its root element in lower
 * case: didl for a DIDL) and ListRecords with metadataPrefix, from and set, all in one response.
 *
 * Start: java -cp ... stubs.OaiPmhServer PORT FOLDER; the base URL is http://localhost:PORT/oai
 */
public class OaiPmhServer {
	static final String OAI = "http://www.openarchives.org/OAI/2.0/";

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
	}

	public static HttpServer start(int port, File folder) throws IOException {
		return StubServer.start(port, "/oai", parameters -> answer(folder, parameters));
	}

	static Document answer(File folder, Map<String, String> parameters) {
		Element root = new Element("OAI-PMH", OAI);
		String verb = parameters.get("verb");
		Map<File, Document> files = StubServer.readRecords(folder);
		Element answer = new Element(verb == null ? "error" : verb, OAI);
		if ("Identify".equals(verb)) {
			answer.appendChild(element("repositoryName", folder.getName()));
			answer.appendChild(element("protocolVersion", "2.0"));
		} else if ("ListSets".equals(verb)) {
			Set<String> sets = new LinkedHashSet<String>();
			for (Document record : files.values()) {
				sets.addAll(setSpecs(record.getRootElement()));
			}
			for (String set : sets) {
				Element setElement = element("set", null);
				setElement.appendChild(element("setSpec", set));
				setElement.appendChild(element("setName", set));
				answer.appendChild(setElement);
			}
		} else if ("ListMetadataFormats".equals(verb)) {
			Map<String, String> formats = new LinkedHashMap<String, String>();
			for (Document record : files.values()) {
				Element metadata = metadata(record.getRootElement());
				if (metadata != null) {
					formats.put(metadata.getLocalName().toLowerCase(), metadata.getNamespaceURI());
				}
			}
			for (Map.Entry<String, String> format : formats.entrySet()) {
				Element formatElement = element("metadataFormat", null);
				formatElement.appendChild(element("metadataPrefix", format.getKey()));
				formatElement.appendChild(element("metadataNamespace", format.getValue()));
				answer.appendChild(formatElement);
			}
		} else if ("ListRecords".equals(verb)) {
			String prefix = parameters.get("metadataPrefix");
			String from = parameters.get("from");
			String set = parameters.get("set");
			if (prefix == null) {
				return error(root, "badArgument", "metadataPrefix is required");
			}
			for (Map.Entry<File, Document> file : files.entrySet()) {
				Element record = (Element) file.getValue().getRootElement().copy();
				Element header = header(record);
				Element metadata = metadata(record);
				String datestamp = day(new Date(file.getKey().lastModified()));
				boolean inSet = set == null || setSpecs(record).contains(set);
				boolean hasPrefix = metadata == null || metadata.getLocalName().toLowerCase().equals(prefix);
				if (inSet && hasPrefix && (from == null || datestamp.compareTo(from) >= 0)) {
					Element identifier = header.getFirstChildElement("identifier", OAI);
					header.insertChild(element("datestamp", datestamp), header.indexOf(identifier) + 1);
					answer.appendChild(record);
				}
			}
			if (answer.getChildCount() == 0) {
				return error(root, "noRecordsMatch", "No records match");
			}
		} else {
			return error(root, "badVerb", "Illegal verb");
		}
		root.appendChild(answer);
		return new Document(root);
	}

	private static Document error(Element root, String code, String message) {
		Element error = element("error", message);
		error.addAttribute(new nu.xom.Attribute("code", code));
		root.appendChild(error);
		return new Document(root);
	}

	private static Element header(Element record) {
		return record.getFirstChildElement("header", OAI);
	}

	private static List<String> setSpecs(Element record) {
		List<String> sets = new ArrayList<String>();
		Elements setSpecs = header(record).getChildElements("setSpec", OAI);
		for (int i = 0; i < setSpecs.size(); i++) {
			sets.add(setSpecs.get(i).getValue());
		}
		return sets;
	}

	/** The root element of the record's metadata, or null for a record without metadata. */
	private static Element metadata(Element record) {
		Element metadata = record.getFirstChildElement("metadata", OAI);
		return metadata == null || metadata.getChildElements().size() == 0 ? null
				: metadata.getChildElements().get(0);
	}

	private static Element element(String name, String value) {
		return StubServer.element(name, OAI, value);
	}

	private static String day(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}
}
