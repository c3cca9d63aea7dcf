/*
 * Tests the file-name filters and the order in which a folder's files are sorted. Suffix filters
 * match the last suffix of a name whatever its case. They can be merged, and combined under one
 * description while a null member is skipped. The natural comparator orders numbered names by
 * number.
 */
package com.t4l.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The filters the open dialogs, drops and imports decide by, and the order folders are read in. */
class FileFiltersTest {

	@Test
	void suffixFiltersAcceptByNameWhateverTheCase() {
		SuffixFileFilter frames = new SuffixFileFilter("f5d", "frv");
		// Only the last suffix counts, and case is ignored: .F5D matches f5d, .f5d.bak does not.
		assertTrue(frames.accept(null, "Story.F5D"));
		assertFalse(frames.accept(null, "Story.f5d.bak"));
		// A name that is only the suffix, with no dot before it, is rejected.
		assertFalse(frames.accept(null, "f5d"));
		// The suffix "*" accepts any name.
		assertTrue(new SuffixFileFilter("*").accept(null, "anything"));

		SuffixFileFilter merged = frames.merge(new SuffixFileFilter("wav"));
		assertArrayEquals(new String[] { "f5d", "frv", "wav" }, merged.getSuffixes());
		// Merging returns a new filter holding the suffixes of both; the original still rejects
		// wav.
		assertFalse(frames.acceptsExtension("wav"));

		// The null member is skipped, and the leading dot and case of ".PNG" are dropped, so the
		// combined suffixes end with png.
		CombinedFilenameFilter combined = new CombinedFilenameFilter("Supported", frames, null, new SuffixFileFilter(".PNG"));
		assertTrue(combined.accept(null, "a.png"));
		assertFalse(combined.accept(null, "a.jpg"));
		assertArrayEquals(new String[] { "f5d", "frv", "png" }, SuffixFileFilter.getSuffixes(combined));
	}

	@Test
	void foldersAreReadInNaturalOrder() {
		File[] files = { new File("img10.png"), new File("IMG2.png"), new File("img1.png"), new File("img3.png") };
		Arrays.sort(files, new NaturalFileComparator(true));
		// Runs of digits compare by value, so 2 comes before 10, and IMG2 sorts among the
		// lower-case names as if it were img2.
		assertEquals("[img1.png, IMG2.png, img3.png, img10.png]", Arrays.toString(files));
	}
}
