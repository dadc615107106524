package info.syronor.neeo.tools;

import info.syronor.neeo.Partner;

/**
 * Compares two texts given as arrays of lines. The comparison itself is the longest common
 * subsequence of {@link Partner#Diff(String[], String[])}.
 */
public class Diff {
	private String[] a;
	private String[] b;

	/** The edit script: the lines that differ, each as "&lt; 005 text" or "&gt; 005 text". */
	public static class change {
		String text;

		change(String text) {
			this.text = text;
		}
	}

	public Diff(String[] a, String[] b) {
		this.a = a;
		this.b = b;
	}

	/**
	 * Returns the script that turns the first text into the second (the second into the first
	 * when reverse), or null when the texts are equal.
	 */
	public change diff_2(boolean reverse) {
		// Reverse swaps the arguments, so the script turns b into a.
		String text = reverse ? Partner.Diff(b, a) : Partner.Diff(a, b);
		// An empty script means the texts are equal, and callers must check for null.
		return text.length() == 0 ? null : new change(text);
	}
}
