package info.syronor.neeo.tools;

import java.util.ArrayList;

/**
 * Prints the edit scripts of {@link Diff}.
 */
public class DiffPrint {

	/** Prints a script in the normal form, one differing line after the other. */
	public static class NormalPrint {
		/** For the two texts that a script was made from; the script holds the lines to print. */
		public NormalPrint(String[] a, String[] b) {
		}

		/** Each line of the script, ending in a newline. */
		public ArrayList<String> print_script(Diff.change script) {
			ArrayList<String> lines = new ArrayList<String>();
			// split drops trailing empty strings, so a final newline adds no empty line, while
			// blank lines in the middle are kept.
			for (String line : script.text.split("\n")) {
				lines.add(line + "\n");
			}
			return lines;
		}
	}
}
