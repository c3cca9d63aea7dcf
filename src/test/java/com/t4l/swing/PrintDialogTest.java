/*
 * Runs the print dialog on a three-page document and counts the %%Page markers in the PostScript
 * file named by the print.file preference. Full pages make three sheets; postcards put all three
 * on one. The test is skipped when a default printer exists, and it swaps in its own roaming
 * preferences, restoring the old ones at the end. A second test moves a layout through label and
 * normal formats with updateLayout and checks which insets result.
 */
package com.t4l.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.t4l.doc.swing.ApplicationFrameTest;
import com.t4l.prefs.PreferenceManager;
import com.t4l.print.Print.Format;
import com.t4l.print.PrintLayout;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.awt.Color;
import java.awt.Insets;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Properties;

import javax.print.PrintServiceLookup;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** With no printer here, the print dialog's Print writes the sheets its layout makes as PostScript. */
public class PrintDialogTest {
	/**
	 * JUnit creates this folder before each test and deletes it afterwards.
	 */
	@TempDir
	File dir;

	private int printedPages(final PrintDialog d, final AbstractButton layout, File out) throws Exception {
		// Deleting the old output lets the wait below tell this run's file from the last one's.
		out.delete();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				d.landscape.doClick();
				layout.doClick();
				// Orientation, layout and Print are clicked in that order within one event-thread
				// task.
				d.printButton.doClick();
			}
		});
		// Polls every 50 ms, for up to 10 seconds, until the file holds the %%EOF trailer, since
		// it may still be written after Print returns. ISO-8859-1 turns each byte into one char,
		// so any content decodes.
		for (int i = 0; i < 200 && !new String(out.exists() ? Files.readAllBytes(out.toPath()) : new byte[0], "ISO-8859-1").contains("%%EOF"); i++)
			Thread.sleep(50);
		String ps = new String(Files.readAllBytes(out.toPath()), "ISO-8859-1");
		assertTrue(ps.startsWith("%!PS"));
		// Splitting on the page marker gives one more piece than there are markers, hence the
		// minus one.
		return ps.split("%%Page: ").length - 1;
	}

	@Test
	public void fullPagesPrintOneASheetAndPostcardsFourASheet() throws Exception {
		// With a default print service, Print would go to it instead of to the file.
		assumeTrue(PrintServiceLookup.lookupDefaultPrintService() == null, "a printer is installed");
		PreferenceManager old = PreferenceManager.roaming;
		PreferenceManager.roaming = new PreferenceManager("test", new Properties());
		File out = new File(dir, "print.ps");
		PreferenceManager.roaming.setString("print.file", out.getPath());
		final VisualCanvasGroup group = new VisualCanvasGroup(false);
		for (Color c : new Color[] { Color.red, Color.green, Color.blue })
			group.add(new VisualCanvas(c, 400, 300));
		final ApplicationFrameTest.NodeFrame window = new ApplicationFrameTest.NodeFrame(new ArrayList<ApplicationFrameTest.NodeFrame>());
		final PrintDialog[] d = new PrintDialog[1];
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					window.loadDocument(group, null);
					// The one-element array carries the dialog out of the runnable.
					d[0] = new PrintDialog(window, window.getDocumentEditor(), new PrintLayout());
				}
			});
			assertEquals(3, printedPages(d[0], d[0].fullPage, out));
			// Postcards go four to a sheet, so the three frames fit on one.
			assertEquals(1, printedPages(d[0], d[0].postcard, out));
		} finally {
			PreferenceManager.roaming = old;
			d[0].dispose();
			window.dispose();
		}
	}

	@Test
	public void labelFormatsKeepTheirInsetsAndTheUsersMarginsComeBack() {
		PrintLayout layout = new PrintLayout();
		layout.setInsets(new Insets(36, 36, 36, 36));
		AbstractPrintDialog.updateLayout(layout, Format.AVERY5315, null, true);
		// Applying the same label format twice must not save the label's insets as the user's
		// margins, or NORMAL would not bring back 36.
		AbstractPrintDialog.updateLayout(layout, Format.AVERY5315, null, true);
		AbstractPrintDialog.updateLayout(layout, Format.NORMAL, null, true);
		assertEquals(new Insets(36, 36, 36, 36), layout.getInsets());
		AbstractPrintDialog.updateLayout(layout, Format.AVERY5315, null, true);
		// Switching straight from one label format to another takes the new label's insets.
		AbstractPrintDialog.updateLayout(layout, Format.AVERY5871, null, true);
		assertEquals(new Insets(54, 36, 54, 36), layout.getInsets(), "5871's own insets, on a landscape sheet");
		// Ending on NORMAL restores the saved margins so they do not carry into other tests.
		AbstractPrintDialog.updateLayout(layout, Format.NORMAL, null, true); // the saved margins are static
	}
}
