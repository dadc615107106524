package info.syronor.neeo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class JELCSVParser
{
	/**
	 * The separator is a tab, and it is also the string used below to join the input lines.
	 */
	public static String SEPARATOR = "	";

	public static Map<String, Map<String, String>> parseFile(File file,
			File dstFile)
			throws FileNotFoundException, IOException {
		Map<String, Map<String, String>> entries =
						new HashMap<String, Map<String, String>>();

		BufferedReader reader = new BufferedReader(new FileReader(file));

		// Skip first line of CSV only containing the descriptive information
		String line = reader.readLine();

		StringBuffer all = new StringBuffer();

		while ((line = reader.readLine()) != null) {
			// Lines are joined with tabs, so every line's columns flow into a single stream of
			// cells, read five at a time.
			if (all.length() > 0) all.append(SEPARATOR);
			all.append(line);
		}

		reader.close();

		String allText = all.toString();

		String[] columns = allText.split(SEPARATOR);

		String code;
		String textEn;
		String textEs;
		String textDe;
		String textFr;

		// Written in ISO-8859-1, the encoding in which the properties file is read.
		BufferedWriter out =
				new BufferedWriter(new FileWriter(dstFile, StandardCharsets.ISO_8859_1));

		// Each pass takes five cells: the code, then EN, ES, DE and FR, written under the language
		// codes that NEEOConfiguration.importJelTree reads (en, es, de, fr). Cells left over after
		// the last five, as the one empty cell of a file with only its header, are skipped.
		try {
			for (int i = 0; columns.length > i + 4; i++) {
				code = columns[i++].trim().replace(" \"", "\"");
				textEn = columns[i++].trim().replace(" \"", "\"");
				textEs = columns[i++].trim().replace(" \"", "\"");
				textDe = columns[i++].trim().replace(" \"", "\"");
				textFr = columns[i].trim().replace(" \"", "\"");
				out.write("neeo.jel." + code + ".en " + textEn + "\n");
				out.write("neeo.jel." + code + ".es " + textEs + "\n");
				out.write("neeo.jel." + code + ".de " + textDe + "\n");
				out.write("neeo.jel." + code + ".fr " + textFr + "\n");
			}
		} finally {
			out.close();
		}

		// The map is never filled, so callers always get an empty map. The real output is the file
		// written to dstFile.
		return entries;
	}

	/**
	 * Strips only space characters, unlike String.trim, which also removes tabs and other control
	 * characters.
	 */
	private static String trim(String s) {
		StringBuffer sb = new StringBuffer(s);

		while (sb.length() > 0 && sb.charAt(0) == ' ')
			sb.deleteCharAt(0);

		while (sb.length() > 0 && sb.charAt(sb.length() - 1) == ' ')
			sb.deleteCharAt(sb.length() - 1);

		return sb.toString();
	}

	private static String removeQuotes(String s) {
		StringBuffer sb = new StringBuffer(s);

		// Quotes are removed only when both the first and last characters are quotes. A lone quote
		// or a one-character string is left as is.
		if (sb.length() >= 2
				&& sb.charAt(0) == '"'
				&& sb.charAt(sb.length() - 1) == '"') {
			sb.deleteCharAt(0);
			sb.deleteCharAt(sb.length() - 1);
		}

		return sb.toString();
	}
}
