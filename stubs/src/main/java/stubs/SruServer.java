package stubs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.XPathContext;

/**
 * Stand-in for the SRU search server, which cannot be had here (a search engine is not rebuilt):
 * a plain HTTP server that answers SRU 1.1 searchRetrieve requests over one folder of record
 * files. Each file is a record element that holds the record's index fields
 * (&lt;field name="..."&gt;value&lt;/field&gt;) and its data: an OAI metadata element holding a
 * DIDL with MODS, and the same publication as an ARNO document element. recordSchema=metadata
 * gives that metadata element, recordSchema=mods its MODS record, recordSchema=arno the document.
 *
 * The query is the CQL that the SRU client builds: index=word (a value of that index holds the
 * word, ignoring case), index exact "value" (a value equals it), a bare word (any index holds it),
 * joined by and, or, not and brackets; drilldown.X reads index X. startRecord, maximumRecords,
 * sortKeys (index,,1 ascending, index,,0 descending) and x-term-drilldown (the values of the
 * listed indexes among all hits, with their counts) are answered. A query it cannot parse gives a
 * diagnostic.
 *
 * Start: java -cp ... stubs.SruServer PORT FOLDER; the server is http://localhost:PORT/sru
 */
public class SruServer {
	static final String SRW = "http://www.loc.gov/zing/srw/";
	static final String DD = "http://namespace.meresco.org/drilldown";
	static final String DIAGNOSTIC = "http://www.loc.gov/zing/srw/diagnostic/";
	private static final XPathContext MODS = new XPathContext("mods", "http://www.loc.gov/mods/v3");
	private static final Pattern TOKEN = Pattern.compile("\"[^\"]*\"|[()=\"]|[^\\s()=\"]+");

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
	}

	public static HttpServer start(int port, File folder) throws IOException {
		return StubServer.start(port, "/sru", parameters -> answer(folder, parameters));
	}

	static Document answer(File folder, Map<String, String> parameters) {
		String schema = parameters.getOrDefault("recordSchema", "mods");
		if (!schema.matches("mods|metadata|arno")) {
			return diagnostic("6", "Unsupported record schema: " + schema);
		}
		Predicate<Element> query;
		try {
			query = new Parser(parameters.getOrDefault("query", "")).parse();
		} catch (IllegalArgumentException e) {
			return diagnostic("10", "Query syntax error: " + e.getMessage());
		}
		List<Element> hits = new ArrayList<Element>();
		for (Document record : StubServer.readRecords(folder).values()) {
			if (query.test(record.getRootElement())) {
				hits.add(record.getRootElement());
			}
		}
		String sortKeys = parameters.get("sortKeys");
		if (sortKeys != null) {
			String[] key = sortKeys.split(",");
			Comparator<Element> order = Comparator.comparing(record -> {
				List<String> values = values(record, key[0]);
				return values.isEmpty() ? "" : values.get(0);
			});
			hits.sort(key.length > 2 && key[2].equals("0") ? order.reversed() : order);
		}

		Element root = new Element("srw:searchRetrieveResponse", SRW);
		root.appendChild(srw("version", "1.1"));
		root.appendChild(srw("numberOfRecords", Integer.toString(hits.size())));
		Element records = srw("records", null);
		int start = Integer.parseInt(parameters.getOrDefault("startRecord", "1"));
		int maximum = Integer.parseInt(parameters.getOrDefault("maximumRecords", "10"));
		// A start past the hits gives an empty record list here; an SRU server answers that with
		// diagnostic 61, first record position out of range.
		for (int position = Math.max(start, 1); position < start + maximum && position <= hits.size(); position++) {
			Element hit = hits.get(position - 1);
			Element data = schema.equals("arno") ? hit.getFirstChildElement("document")
					: hit.getFirstChildElement("metadata", "http://www.openarchives.org/OAI/2.0/");
			if (schema.equals("mods")) {
				data = (Element) data.query(".//mods:mods", MODS).get(0);
			}
			Element record = srw("record", null);
			record.appendChild(srw("recordSchema", schema));
			record.appendChild(srw("recordPacking", "xml"));
			Element recordData = srw("recordData", null);
			recordData.appendChild(data.copy());
			record.appendChild(recordData);
			record.appendChild(srw("recordPosition", Integer.toString(position)));
			records.appendChild(record);
		}
		root.appendChild(records);

		String drilldown = parameters.get("x-term-drilldown");
		if (drilldown != null) {
			Element termDrilldown = new Element("dd:term-drilldown", DD);
			for (String index : drilldown.split(",")) {
				Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
				for (Element hit : hits) {
					for (String value : values(hit, index)) {
						counts.merge(value, 1, Integer::sum);
					}
				}
				Element navigator = new Element("dd:navigator", DD);
				navigator.addAttribute(new Attribute("name", index));
				counts.entrySet().stream()
						.sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
						.forEach(count -> {
							Element item = new Element("dd:item", DD);
							item.addAttribute(new Attribute("count", count.getValue().toString()));
							item.appendChild(count.getKey());
							navigator.appendChild(item);
						});
				termDrilldown.appendChild(navigator);
			}
			Element extra = srw("extraResponseData", null);
			Element drilldownElement = new Element("dd:drilldown", DD);
			drilldownElement.appendChild(termDrilldown);
			extra.appendChild(drilldownElement);
			root.appendChild(extra);
		}
		return new Document(root);
	}

	/** The values of an index of a record; null gives the values of all its indexes. */
	static List<String> values(Element record, String index) {
		if (index != null && index.startsWith("drilldown.")) {
			index = index.substring("drilldown.".length());
		}
		List<String> values = new ArrayList<String>();
		Elements fields = record.getChildElements("field");
		for (int i = 0; i < fields.size(); i++) {
			if (index == null || index.equals(fields.get(i).getAttributeValue("name"))) {
				values.add(fields.get(i).getValue());
			}
		}
		return values;
	}

	/**
	 * This diagnostic is the whole answer here, whereas an SRU 1.1 server puts it in
	 * srw:diagnostics within a searchRetrieveResponse.
	 */
	private static Document diagnostic(String code, String message) {
		Element root = new Element("diagnostic", DIAGNOSTIC);
		root.appendChild(StubServer.element("uri", DIAGNOSTIC, "info:srw/diagnostic/1/" + code));
		root.appendChild(StubServer.element("message", DIAGNOSTIC, message));
		return new Document(root);
	}

	private static Element srw(String name, String value) {
		return StubServer.element("srw:" + name, SRW, value);
	}

	/** Reads a CQL query into a test on a record; booleans bind from left to right. */
	static class Parser {
		private List<String> tokens = new ArrayList<String>();
		private int position;

		Parser(String query) {
			Matcher matcher = TOKEN.matcher(query);
			while (matcher.find()) {
				tokens.add(matcher.group());
			}
		}

		Predicate<Element> parse() {
			Predicate<Element> query = expression();
			if (position < tokens.size()) {
				throw new IllegalArgumentException("unexpected '" + tokens.get(position) + "'");
			}
			return query;
		}

		private Predicate<Element> expression() {
			Predicate<Element> left = term();
			while (position < tokens.size() && tokens.get(position).matches("(?i)and|or|not")) {
				String operator = tokens.get(position++).toLowerCase();
				Predicate<Element> right = term();
				left = operator.equals("and") ? left.and(right)
						: operator.equals("or") ? left.or(right) : left.and(right.negate());
			}
			return left;
		}

		private Predicate<Element> term() {
			String token = next();
			if (token.equals("(")) {
				Predicate<Element> inner = expression();
				if (!next().equals(")")) {
					throw new IllegalArgumentException("')' expected");
				}
				return inner;
			}
			String index = null;
			String next = position < tokens.size() ? tokens.get(position) : "";
			// Only = and exact are read as relations; others that CQL defines, such as all, any or
			// adj, end as a syntax error here.
			if (next.equals("exact")) {
				position++;
				String exactIndex = token;
				String value = word(next());
				return record -> values(record, exactIndex).contains(value);
			}
			if (next.equals("=")) {
				position++;
				index = token;
				token = next();
			}
			String word = word(token).toLowerCase();
			String searched = index;
			return record -> values(record, searched).stream()
					.anyMatch(value -> value.toLowerCase().contains(word));
		}

		private String next() {
			if (position >= tokens.size()) {
				throw new IllegalArgumentException("unexpected end of query");
			}
			return tokens.get(position++);
		}

		/** A search term: a word, or a quoted string in which %26 stands for '&'. */
		private String word(String token) {
			if (token.matches("[()=\"]")) {
				throw new IllegalArgumentException("unexpected '" + token + "'");
			}
			return token.startsWith("\"") ? token.substring(1, token.length() - 1).replace("%26", "&") : token;
		}
	}
}
