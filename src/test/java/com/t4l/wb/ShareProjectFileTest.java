/*
 * Runs the project file actions from the window and checks the results both on disk, by reading
 * the saved zip with XMLZipReader, and in the open editor's page count and save model. Windows
 * opened by New or by a template are found with other and closed again, leaving one application
 * frame. tile and click work the project menu's Open panel by its labels, and count returns -1
 * while no project is open so a wait cannot pass early.
 */
package com.t4l.wb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.xml.XMLZipReader;

import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Jobs 36-39: new (sizes, templates), open, save, save as, copy, revert, close and save as template, from the window. */
public class ShareProjectFileTest {
	@Test
	public void newProjectOpensAWindowOfTheSizeChosen() throws Exception {
		final WebBlenderFrame f = ShareApp.start();
		ShareApp.perform(f.actions.project);
		// The widescreen item opens its project in a second window, found by other, and that
		// window's first page must be wider than it is tall.
		ShareApp.click(ShareApp.find(f.projectMenu.getComponent(), Strings.Get("WebBlender.projectMenu.newDocument.createWidescreen")));
		WebBlenderFrame w = other(f);
		VisualCanvas c = w.getGroup().getCanvas(0);
		assertTrue(c.getWidth() > c.getHeight());
		ShareApp.perform(w, w.actions.closeProject);
		// Closing the new window's project must close that window, leaving only the first.
		assertEquals(1, ApplicationFrame.count());
	}

	@Test
	public void savesRevertsClosesAndOpensAgain() throws Exception {
		final WebBlenderFrame f = ShareApp.fresh();
		File file = new File(ShareApp.home, "project.s4s"), copy = new File(ShareApp.home, "copy.s4s");
		// n is the fresh project's page count; each added page is counted from it.
		int n = f.getGroup().getCanvasCount();
		ShareApp.perform(f.actions.addPageNew);
		ShareApp.perform(f.actions.saveAsLocal);
		ShareApp.choose(file);
		// Save As writes the file with the one added page, n + 1 pages in the zip.
		assertEquals(n + 1, pages(file));
		ShareApp.perform(f.actions.addPageNew);
		ShareApp.perform(f.actions.saveLocal);
		assertEquals(n + 2, pages(file));
		ShareApp.perform(f.actions.addPageNew);
		// The third added page is unsaved, so reverting with OK goes back to the n + 2 pages on
		// disk.
		ShareApp.perform(f.actions.revertProject);
		ShareApp.answer(Strings.Get("DocumentEditor.RevertTitle"), "OK");
		assertEquals(n + 2, count(f, n + 2));
		// Save Copy As runs the code of Save As: the project is saved at the new place from then on
		ShareApp.perform(f.actions.saveCopyAs);
		ShareApp.choose(copy);
		assertEquals(n + 2, pages(copy));
		ShareApp.perform(f.actions.closeProject);
		// Closing leaves no document editor, which count reads as -1.
		assertNull(f.getDocumentEditor());
		ShareApp.perform(f.actions.openLocal);
		ShareApp.choose(file);
		assertEquals(n + 2, count(f, n + 2));
		// The save model must name the file just opened, not copy.s4s.
		assertEquals(file, file(f));
		// and again from the recent projects of the project menu's Open panel
		ShareApp.perform(f.actions.closeProject);
		ShareApp.perform(f.actions.project);
		ShareApp.click(f.projectMenu.openItem);
		// The click is queued on the event thread with invokeLater, and the test thread goes on to
		// wait for the project to open.
		SwingUtilities.invokeLater(click(tile(f, "project.s4s")));
		assertEquals(n + 2, count(f, n + 2));
		assertEquals(file, file(f));
		// and from a folder added to that panel
		File folder = new File(ShareApp.home, "class"), other = new File(folder, "class.s4s");
		folder.mkdir();
		// A copy of the saved project in a folder of its own, so that folder's tile reads
		// class.s4s.
		Files.copy(file.toPath(), other.toPath());
		ShareApp.perform(f.actions.closeProject);
		ShareApp.perform(f.actions.project);
		ShareApp.click(f.projectMenu.openItem);
		SwingUtilities.invokeLater(click(tile(f, Strings.Get("WebBlenderProjectMenu.addLocation"))));
		ShareApp.choose(folder);
		// Once the chosen folder is listed in the panel, its project tile is clicked, and the open
		// file must be the copy.
		SwingUtilities.invokeLater(click(tile(f, "class.s4s")));
		assertEquals(Boolean.TRUE, ShareApp.settle(Boolean.TRUE, new Callable<Boolean>() {
			public Boolean call() {
				return f.getDocumentEditor() != null && other.equals(file(f));
			}
		}));
	}

	/** The showing label of the project menu's Open panel that reads that text. */
	static JLabel tile(final WebBlenderFrame f, final String text) throws Exception {
		return ShareApp.waitFor(new Callable<JLabel>() {
			public JLabel call() {
				for (JLabel l : ShareApp.all(f.projectMenu.openSubpanel, JLabel.class))
					if (l.isShowing() && l.getText() != null && l.getText().replaceAll("<[^>]*>", "").equals(text))
						return l;
				return null;
			}
		});
	}

	/** Clicks the label, as the mouse does. */
	static Runnable click(final JLabel l) {
		return new Runnable() {
			public void run() {
				// A single click at (5,5) inside the label, with no modifiers, dispatched straight
				// to the label.
				l.dispatchEvent(new MouseEvent(l, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
			}
		};
	}

	@Test
	public void aTemplateFromTheMediaServerOpensAsANewProject() throws Exception {
		final WebBlenderFrame f = ShareApp.fresh();
		File template = new File(ShareApp.home, "server/media/Templates/Trip.s4t");
		// The media server's Templates folder under ShareApp.home is created first so the template
		// can be saved there.
		template.getParentFile().mkdirs();
		ShareApp.perform(f.actions.addPageNew);
		// count waits for two pages, the fresh page plus the one added, and returns the settled
		// count as n.
		final int n = count(f, 2);
		ShareApp.perform(f.actions.saveProjectAsTemplate);
		ShareApp.choose(template);
		// the New panel of the project menu lists the templates of the media server
		ShareApp.perform(f.actions.project);
		ShareApp.click(f.projectMenu.newItem);
		final JLabel tile = ShareApp.waitFor(new Callable<JLabel>() {
			public JLabel call() {
				for (JLabel l : ShareApp.all(f.projectMenu.newSubpanel, JLabel.class))
					if (l.isShowing() && "Trip.s4t".equals(l.getText()))
						return l;
				return null;
			}
		});
		ShareApp.edt(new Runnable() {
			public void run() {
				tile.dispatchEvent(new MouseEvent(tile, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
			}
		});
		// this window's project has changes: the template opens as a new project in a window of its own
		final WebBlenderFrame w = other(f);
		assertEquals(Boolean.TRUE, ShareApp.settle(Boolean.TRUE, new Callable<Boolean>() {
			public Boolean call() {
				// A project from a template must open with no file of its own and with the
				// template's n pages.
				return w.getDocumentEditor() != null && file(w) == null && w.getGroup().getCanvasCount() == n;
			}
		}));
		ShareApp.perform(w, w.actions.closeProject);
		assertEquals(1, ApplicationFrame.count());
	}

	/** The other window showing. */
	static WebBlenderFrame other(final WebBlenderFrame f) throws Exception {
		return ShareApp.waitFor(new Callable<WebBlenderFrame>() {
			public WebBlenderFrame call() {
				for (Frame o : Frame.getFrames()) {
					if (o instanceof WebBlenderFrame && o != f && o.isShowing())
						return (WebBlenderFrame) o;
				}
				return null;
			}
		});
	}

	static File file(WebBlenderFrame f) {
		// Only a file save model has a file, and any other model gives null; a document editor
		// must be open.
		Object m = f.getDocumentEditor().getSaveModel();
		return m instanceof DocumentEditor.FileSaveModel ? ((DocumentEditor.FileSaveModel) m).getFile() : null;
	}

	static int pages(File file) throws Exception {
		// The root's first child holds one child per page, so its child count is the page count.
		return new XMLZipReader(file).read().getChildAt(0).getChildCount();
	}

	static int count(final WebBlenderFrame f, int expected) throws Exception {
		return ShareApp.settle(expected, new Callable<Integer>() {
			public Integer call() {
				// -1 while no editor is open, which no expected page count equals.
				return f.getDocumentEditor() == null ? -1 : f.getGroup().getCanvasCount();
			}
		});
	}
}
