/*
 * Checks that exporting two selected pictures from a page writes one snippet file and leaves the
 * page as it was. A canvas group with one 400 by 300 page holding two images is loaded into a test
 * NodeFrame, and both images are selected. The editor then fills an object menu, whose first item
 * is clicked. The save dialog is answered with a file name, and the written file is read back with
 * XMLZipReader.
 */
package com.t4l.wb.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.Application;
import com.t4l.doc.swing.ApplicationFrameTest;
import com.t4l.swing.DialogAnswerer;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.xml.XMLZipReader;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class WBExportVisualMemberEditorTest {
	@TempDir
	File dir;

	@Test
	public void theSelectedPicturesAreSavedAsOneSnippetThatOpensAgain() throws Exception {
		// Gives the application a name only when none is set yet, so a name set by an earlier test
		// stays in place.
		if (Application.getApplicationName() == null)
			Application.setApplication("Share", "SH", "Share", 4);
		final VisualCanvasGroup group = new VisualCanvasGroup(false);
		final VisualCanvas page = new VisualCanvas(Color.white, 400, 300);
		group.add(page);
		final VisualImage a = new VisualImage(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB)),
				b = new VisualImage(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB));
		a.setName("sun");
		a.setUntransformedBounds(new Rectangle(10, 10, 40, 30));
		b.setUntransformedBounds(new Rectangle(100, 10, 20, 10));
		page.add(a, false);
		page.add(b, false);
		final ApplicationFrameTest.NodeFrame window = new ApplicationFrameTest.NodeFrame(new ArrayList<ApplicationFrameTest.NodeFrame>());
		final JMenu objectMenu = new JMenu();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				window.loadDocument(group, null);
				WBExportVisualMemberEditor editor = new WBExportVisualMemberEditor(window, "menuExportMemberSnippet");
				window.getSelectionModel().setSelection(new DocumentNode[] { a, b });
				editor.updateObjectMenu(objectMenu);
			}
		});
		try {
			assertTrue(objectMenu.getItem(0).isEnabled());
			// Clicked through invokeLater because the click opens a save dialog that the test
			// thread must answer.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					objectMenu.getItem(0).doClick();
				}
			});
			File snippet = new File(dir, "two");
			DialogAnswerer.answer(window, snippet);
			// The answer names "two" without an extension; the file expected on disk is
			// "two.snippet", polled for up to about five seconds.
			snippet = new File(dir, "two.snippet");
			for (int i = 0; i < 100 && !snippet.isFile(); i++)
				Thread.sleep(50);
			DocumentNode read = new XMLZipReader(snippet).read();
			assertTrue(read instanceof VisualGroup);
			assertEquals(2, read.getChildCount());
			assertEquals("sun", read.getChildAt(0).getName());
			assertEquals(2, page.getChildCount(), "the page keeps its pictures");
		} finally {
			window.dispose();
		}
	}
}
