/*
 * Tests the HTML export helpers: text escaping, percent decoding and number formatting, then page
 * file names and links between pages. Two pages with the same name check that file names stay
 * distinct and that a next link exists only where a next page does. A page link is serialized and
 * resolved back to the same page object. A file link is routed through a resource manager's type
 * filter.
 */
package com.t4l.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.export.html.HTMLResourceManager;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

public class HTMLUtilsTest {
	@Test
	public void escapingAndNumbers() {
		// é is written as the numeric reference 233.
		assertEquals("a &lt;b&gt; &amp; &quot;c&quot; &#233;", HTMLUtils.encode("a <b> & \"c\" \u00e9"));
		// With these arguments the second of two spaces becomes &nbsp; so both show, and the
		// newline becomes <br>.
		assertEquals("one &nbsp;two<br>three", HTMLUtils.encode("one  two\nthree", null, true));
		// %C3%BC is the two UTF-8 bytes of ü, and %2F decodes to a slash.
		assertEquals("a b/ü", HTMLUtils.decode("a%20b%2F%C3%BC", false));
		assertEquals("12.35", HTMLUtils.formatDouble(12.345));
		// The second argument drops the fraction rather than rounding: 12.9 gives 12, where 12.345
		// above rounds to two places, 12.35.
		assertEquals("12", HTMLUtils.formatDouble(12.9, true));
	}

	@Test
	public void linksBetweenPages() throws Exception {
		VisualCanvasGroup root = new VisualCanvasGroup(true);
		VisualCanvas home = new VisualCanvas(Color.white, 100, 100), about = new VisualCanvas(Color.white, 100, 100);
		home.setName("Home Page");
		about.setName("Home Page");
		root.add(home);
		root.add(about);
		assertEquals("Home_Page.html", HTMLUtils.getPreferredHTMLName(home));
		// Spaces become underscores, and the second page with the same name gets _2 so both get
		// their own file.
		assertEquals("Home_Page_2.html", HTMLUtils.getPreferredHTMLName(about));

		Hyperlink next = Hyperlink.LINK_NEXT;
		assertTrue(HTMLUtils.formatLinking(next, home, null).endsWith("href=\"Home_Page_2.html\">"));
		// The last page has no next page, so the link yields null rather than an empty anchor.
		assertNull(HTMLUtils.formatLinking(next, about, null));

		// a page link is saved as the page's ID and found again through the document
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(new Hyperlink(about));
		out.close();
		Hyperlink read = (Hyperlink) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(new Hyperlink(about), read);
		// Resolving against home finds the exact page instance that was linked, not a copy.
		assertSame(about, read.getResolvedObject(home));

		HTMLResourceManager rm = new HTMLResourceManager();
		// PDF files are placed under resources/, so the anchor for a PDF must point into that
		// folder.
		rm.addTypeFilter("pdf", "resources/");
		File file = File.createTempFile("handout", ".pdf");
		file.deleteOnExit();
		String anchor = HTMLUtils.formatLinking(new Hyperlink(file), home, rm);
		assertTrue(anchor.contains("href=\"resources/" + file.getName() + "\""), anchor);
		assertEquals(Hyperlink.TYPE_MAILTO, new Hyperlink("mailto:a@b.example").getType());
	}
}
