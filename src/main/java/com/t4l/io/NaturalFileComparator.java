package com.t4l.io;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by name in natural order, so "img2.png" comes before "img10.png".
 */
public class NaturalFileComparator implements Comparator<File> {
	private final boolean ignoreCase;

	/** Compares names with case significant. */
	public NaturalFileComparator() {
		this(false);
	}

	/**
	 * @param ignoreCase whether "B.png" and "b.png" sort together, as a user expects in a list
	 */
	public NaturalFileComparator(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}

	public int compare(File f1, File f2) {
		// Only the last name counts: same-named files in different folders compare as 0, so a
		// sorted set keeps one of them.
		return NaturalStringComparator.compare(f1.getName(), f2.getName(), ignoreCase);
	}
}
