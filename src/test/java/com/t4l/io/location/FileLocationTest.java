/*
 * Checks FileLocation listing over a temp folder holding four empty files and one subfolder,
 * unfiltered and through SuffixIOLocationFilter with and without folders. names sorts the results,
 * so the order listChildren returns does not matter.
 */
package com.t4l.io.location;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FileLocationTest {
	@TempDir
	File folder;

	private static List<String> names(IOLocation[] locations) {
		List<String> names = new ArrayList<String>();
		for (IOLocation loc : locations)
			names.add(loc.getName());
		java.util.Collections.sort(names);
		return names;
	}

	/** As the project menu lists a folder: Share documents (in any case) and, if asked, folders. */
	@Test
	public void listsOnlyWhatTheFilterAccepts() throws Exception {
		// Creating and closing an output stream leaves an empty file of each name.
		for (String name : new String[] { "Trip.s4s", "old.S3S", "notes.txt", "photo.png" })
			new FileLocation(new File(folder, name)).createOutputStream().close();
		new FileLocation(new File(folder, "Projects")).mkdir();

		IOLocation location = new FileLocation(folder);
		String[] suffixes = { "s4s", "s3s" };
		// A null filter lists every entry: four files and the folder.
		assertEquals(5, location.listChildren(null, null).length);
		// With the second flag true the folder passes too; suffix matching ignores case, as
		// old.S3S shows.
		assertEquals("[Projects, Trip.s4s, old.S3S]",
				names(location.listChildren(new SuffixIOLocationFilter(suffixes, true, false), null)).toString());
		// With folders off, only the two matching documents remain.
		assertEquals("[Trip.s4s, old.S3S]",
				names(location.listChildren(new SuffixIOLocationFilter(suffixes, false, false), null)).toString());
	}
}
