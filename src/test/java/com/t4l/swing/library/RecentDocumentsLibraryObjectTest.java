/*
 * Checks that the recent-documents library object reads the roaming preference slots that record
 * opened files. It must list them newest first by its own sort order and leave out entries whose
 * file has gone. The test swaps in a fresh in-memory PreferenceManager for the roaming one and
 * restores it in finally, so the slots it writes do not reach other tests.
 */
package com.t4l.swing.library;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.t4l.Application;
import com.t4l.prefs.PreferenceManager;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class RecentDocumentsLibraryObjectTest {
	@TempDir
	File dir;

	/** Records an open as the program does: the newest document in the first slot. */
	private static void opened(File f) {
		// Shifts each slot down by one, walking from the last slot to the second, so the entry in
		// the last slot is overwritten and slot 1 is free. Walking downward keeps any value from
		// being copied twice.
		for (int i = RecentDocumentsLibraryObject.SLOTS; i > 1; i--)
			PreferenceManager.roaming.setString("protected.recentFile" + i, PreferenceManager.roaming.getString("protected.recentFile" + (i - 1), null));
		PreferenceManager.roaming.setString("protected.recentFile1", f.getAbsolutePath());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void listsTheDocumentsOpenedNewestFirst() throws Exception {
		Application.setApplication("Test", "TS", "Test", 1);
		PreferenceManager old = PreferenceManager.roaming;
		PreferenceManager.roaming = new PreferenceManager("test", new Properties());
		try {
			File first = new File(dir, "first.f5d"), second = new File(dir, "second.f5d");
			first.createNewFile();
			second.createNewFile();
			opened(first);
			opened(second);
			RecentDocumentsLibraryObject recent = new RecentDocumentsLibraryObject();
			assertEquals(2, recent.getChildCount());
			ResourceObject[] children = recent.listChildren(null, null);
			// The test does not rely on the order listChildren returns. Sorting with the object's
			// own comparator is what puts second, opened last, ahead of first.
			Arrays.sort(children, (Comparator<Object>) recent.getSortOrderForChildren());
			assertEquals("second", children[0].getName());
			assertEquals("first", children[1].getName());

			// The same object is asked again after the deletion, so the count must reflect which
			// files exist at the time of the call.
			first.delete();
			assertEquals(1, recent.getChildCount(), "a document no longer there is left out");
		} finally {
			PreferenceManager.roaming = old;
		}
	}
}
