/*
 * Checks Strings lookups. Arguments fill numbered placeholders whether they come as separate
 * values or as one String array. A missing key gives the key itself from Get but null from get. A
 * table loaded with loadStrings follows setLocale to a locale file beside it, and it falls back to
 * the base file for a key the locale lacks or a locale with no file. The shared locale is changed
 * only inside try and restored in finally.
 */
package com.t4l.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class StringsTest {

	@Test
	public void argumentsFillPlaceholders() {
		// varargs and a String[] (as WebBlenderPrintDialog passes) fill the same placeholders
		assertEquals("Page 2 of 5", Strings.Get("PixiePrintDialog.pageLabel", 2, "5"));
		assertEquals("Page 2 of 5", Strings.Get("PixiePrintDialog.pageLabel", new String[] { "2", "5" }));
		assertEquals("Frame 7", Strings.DEFAULT.get("UNTITLED_NTH_FRAME", "7"));
		// a missing key: Get shows the key, get answers null (callers test for it)
		assertEquals("no.such.key", Strings.Get("no.such.key"));
		assertNull(Strings.DEFAULT.get("no.such.key"));
	}

	@Test
	public void localeTablesAndFallback(@TempDir Path dir) throws Exception {
		// Only the base file index.properties is passed to loadStrings. The French table is
		// index_fr.properties in the same folder.
		File en = write(dir.resolve("index.properties").toFile(), "Share.Directory=Share\nother=Other {0}\n");
		write(dir.resolve("index_fr.properties").toFile(), "Share.Directory=Partage\n");
		Strings s = Strings.loadStrings(en, null);
		assertEquals("Share", s.get("Share.Directory"));

		s.setLocale(Locale.FRANCE);
		assertEquals("Partage", s.get("Share.Directory"));
		// Other {0} comes from the base table because the French file lacks the key, and x fills
		// its placeholder.
		assertEquals("Other x", s.get("other", "x"), "a key the French table lacks falls back to English");

		s.setLocale(new Locale("xx"));
		assertEquals("Share", s.get("Share.Directory"), "no table for the locale: English");

		Locale before = Strings.GetLocale();
		try {
			// An unknown locale given to the shared table is replaced by English, as GetLocale
			// then reports.
			Strings.updateLocale(new Locale("xx"));
			assertEquals(Locale.ENGLISH, Strings.GetLocale());
			assertEquals("Cancel", Strings.Get("Cancel"));
		} finally {
			Strings.updateLocale(before);
		}
	}

	private static File write(File f, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return f;
	}
}
