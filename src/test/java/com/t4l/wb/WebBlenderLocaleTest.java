package com.t4l.wb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.t4l.util.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Switching Share's language while it runs re-reads the window's texts and rebuilds its About item. */
public class WebBlenderLocaleTest {
	@Test
	public void theWindowTakesTheNewLanguagesTexts() throws Exception {
		URL english = Strings.class.getResource("strings.properties");
		// a French table is put beside the built English one for the test (never beside the sources)
		assumeTrue("file".equals(english.getProtocol()) && !english.getPath().contains("/src/main/"), "the strings table is not built");
		File french = new File(new File(english.toURI()).getParentFile(), "strings_fr.properties");
		FileOutputStream out = new FileOutputStream(french);
		// The À is written as a Unicode escape and saved as UTF-8 bytes.
		out.write("WebBlenderFrame.menuHelpItem=Aide de Share\nmenuAboutWebBlenderDots=\u00c0 propos de Share...\n".getBytes("UTF-8"));
		out.close();
		ShareApp.start(); // Share started as a user starts it; this test opens windows of its own
		final WebBlenderFrame[] frame = new WebBlenderFrame[1];
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					frame[0] = new WebBlenderFrame();
					JMenuItem help = WebBlenderHelpMenuTest.item(frame[0].getJMenuBar(), "Share Help");
					JMenuItem about = WebBlenderHelpMenuTest.item(frame[0].getJMenuBar(), "About Share...");
					// The menu and the item's index are taken before the switch, because
					// updateLocale puts a new About item in that place.
					JMenu menu = (JMenu) ((javax.swing.JPopupMenu) about.getParent()).getInvoker();
					int index = menu.getPopupMenu().getComponentIndex(about);
					frame[0].updateLocale(Locale.FRENCH);
					assertEquals("Aide de Share", help.getText());
					JMenuItem rebuilt = (JMenuItem) menu.getPopupMenu().getComponent(index);
					assertNotSame(about, rebuilt);
					assertEquals("\u00c0 propos de Share...", rebuilt.getText());
					assertEquals(Locale.FRENCH, Strings.GetLocale());
					// The Help item is the same object before and after, so switching back must
					// set its text in place.
					frame[0].updateLocale(Locale.ENGLISH);
					assertEquals("Share Help", help.getText());
				}
			});
		} finally {
			// The French table is deleted and the locale reset, so later tests read English texts.
			french.delete();
			Strings.updateLocale(Locale.ENGLISH);
			if (frame[0] != null)
				frame[0].dispose();
		}
	}
}
