/*
 * The first test builds a three-page VisualCanvasGroup inside a test window and checks that a
 * VCGList's row follows the window's selection. It also renames a page in place through the list's
 * field and undoes the rename through the window's ActionManager. The second test checks when
 * VisualImageRenderer uses snapshot caching, that FontCellRenderer falls back to the default font
 * off screen, and the tab colours of WBSquareTabbedPaneUI. Swing work runs inside invokeAndWait,
 * and checks that depend on actions wait for the action manager outside the event thread.
 */
package com.t4l.visual.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.OSTricks;
import com.t4l.action.ActionManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.doc.swing.ApplicationFrameTest;
import com.t4l.plaf.FontCellRenderer;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.renderer.VisualImageRenderer;
import com.t4l.wb.WBSquareTabbedPaneUI;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The list, renderer and tab widgets the windows build on. */
public class VisualListTest {
	@Test
	public void theCanvasListFollowsTheSelectionAndRenamesInPlaceUndoably() throws Exception {
		// These are final so the Runnables below can reach them.
		final VisualCanvasGroup group = new VisualCanvasGroup(false);
		final VisualCanvas[] pages = { new VisualCanvas(Color.white, 400, 300), new VisualCanvas(Color.white, 400, 300),
				new VisualCanvas(Color.white, 400, 300) };
		for (int i = 0; i < pages.length; i++) {
			pages[i].setName("Page " + (i + 1));
			group.add(pages[i]);
		}
		final VisualImage picture = new VisualImage(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB));
		pages[2].add(picture, false);
		final ApplicationFrameTest.NodeFrame window = new ApplicationFrameTest.NodeFrame(new ArrayList<ApplicationFrameTest.NodeFrame>());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				ActionManager am = new ActionManager(null);
				// The editor is registered with the window's document manager and selected there,
				// so the window's selection model and the list both work on it.
				DocumentEditor e = new DocumentEditor(group.getDocument(), window.getDocumentManager(), new SimpleSelectionModel(), am, null,
						null, null, null);
				am.setDocumentEditor(e);
				window.getDocumentManager().addDocumentEditor(e);
				window.getDocumentManager().setSelectedDocumentEditor(e);
				VCGList list = new VCGList(window, group);
				list.setSize(200, 600);
				// Rows are indexed from 0, so page 2 is row 1.
				window.getSelectionModel().setSelection(new DocumentNode[] { pages[1] });
				assertEquals(1, list.getSelectedIndex());
				// a picture on a page selects the page's row
				window.getSelectionModel().setSelection(new DocumentNode[] { picture });
				assertEquals(2, list.getSelectedIndex());

				// Editing row 0 starts, returns true, and shows list.field over the cell.
				assertTrue(list.editCellName(null, 0));
				list.field.setText("Cover");
				// Enter is passed straight to the field's key listeners, so no keyboard focus is
				// needed. Committing the edit hides the field.
				for (KeyListener l : list.field.getKeyListeners())
					l.keyPressed(new KeyEvent(list.field, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
				assertFalse(list.field.isVisible());
			}
		});
		// The rename runs as an action, so the test waits for it off the event thread before
		// reading the name.
		window.getActionManager().waitForActionsToFinish();
		assertEquals("Cover", pages[0].getName());
		// Undo runs on the event thread, and the test waits again before reading the restored
		// name.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				window.getActionManager().undo();
			}
		});
		window.getActionManager().waitForActionsToFinish();
		assertEquals("Page 1", pages[0].getName());
		window.dispose();
	}

	@Test
	public void renderersAndTabsDrawAsTheirRulesSay() throws Exception {
		// a picture drawn at under half its size on both sides is drawn from a cached snapshot
		VisualImageRenderer renderer = new VisualImageRenderer();
		// fillRect uses the new graphics' default colour, white, despite the variable's name. That
		// is why the painted output is checked against white.
		BufferedImage red = new BufferedImage(1000, 800, BufferedImage.TYPE_INT_RGB);
		red.createGraphics().fillRect(0, 0, 1000, 800);
		VisualImage picture = new VisualImage(red);
		// 400 by 300 is under half of 1000 by 800 (500 by 400) on both sides, so caching is on.
		picture.setUntransformedBounds(new Rectangle(0, 0, 400, 300));
		assertTrue(renderer.isSnapshotCachingEnabled(picture));
		// At 800 by 600 the picture is no longer under half size, so either caching is off or the
		// picture already holds a cache.
		picture.setUntransformedBounds(new Rectangle(0, 0, 800, 600));
		assertFalse(renderer.isSnapshotCachingEnabled(picture) && !picture.isCached());
		BufferedImage out = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
		renderer.paintMember(out.createGraphics(), picture, null);
		// (700,500) lies inside the picture's 800 by 600 bounds, so it must show the image's
		// white.
		assertEquals(Color.white.getRGB(), out.getRGB(700, 500));

		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// a font name is shown in its own font once the list is on screen
				JLabel cell = new FontCellRenderer(new JPanel()).getListCellLabel(new JList<String>(), Font.SERIF, 0, false, false);
				// The list has never been shown, so the cell keeps the default Dialog font instead
				// of Serif.
				assertEquals("Dialog", cell.getFont().getFamily(), "not showing: the default font");
				JTabbedPane tabs = new JTabbedPane();
				tabs.addTab("Library", new JPanel());
				tabs.addTab("Inspector", new JPanel());
				tabs.setUI(new WBSquareTabbedPaneUI(tabs, Color.gray));
				tabs.setSelectedIndex(1);
				// On a Mac the tab colours are not checked. Elsewhere the selected tab's text is
				// white and the other tab's text is black.
				if (!OSTricks.usingMac) {
					assertEquals(Color.white, tabs.getForegroundAt(1));
					assertEquals(Color.black, tabs.getForegroundAt(0));
				}
			}
		});
	}
}
