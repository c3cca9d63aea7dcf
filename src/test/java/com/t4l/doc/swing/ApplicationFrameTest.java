/*
 * Tests ApplicationFrame through NodeFrame, a small subclass over plain DocumentNodes. It checks
 * that the count of open windows drops as windows close. It checks that a saved file opens into an
 * untouched blank window, or else a new one. It also checks that recent files are kept in roaming
 * preferences with the newest first.
 */
package com.t4l.doc.swing;

import static org.junit.jupiter.api.Assertions.*;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentFileExtension;
import com.t4l.doc.MetaInfo;
import com.t4l.doc.RecentDocumentMenu;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.importFiles.PageImporter;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipWriter;

import java.awt.EventQueue;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.swing.tree.DefaultTreeModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ApplicationFrameTest {
	@TempDir
	File dir;

	/** A window of plain nodes, made the way the programs make theirs. */
	public static class NodeFrame extends ApplicationFrame<DocumentNode> {
		private static final long serialVersionUID = 1L;
		/**
		 * Each NodeFrame adds itself to this shared list in its constructor, so tests can find
		 * windows that createNewInstance makes.
		 */
		final List<NodeFrame> made;

		public NodeFrame(List<NodeFrame> made) {
			super("test");
			this.made = made;
			made.add(this);
		}

		/**
		 * The new frame joins the same list, then loads the document; opening into a window that
		 * already holds a document goes through here.
		 */
		public ApplicationFrame<DocumentNode> createNewInstance(DocumentNode root, OpenDocumentJob job) {
			NodeFrame f = new NodeFrame(made);
			f.loadDocument(root, job);
			return f;
		}

		public boolean loadDocument(DocumentNode root, OpenDocumentJob job) {
			// Returns false, with no editor added, when the document manager cannot take another
			// editor.
			if (!documentManager.canAddDocumentEditor())
				return false;
			// With no root, an empty one is made and marked DEFAULT_EMPTY_DOC; a window made this
			// way is the untouched blank one that the open test reuses.
			if (root == null) {
				root = new DocumentNode();
				root.setTransientValue(DEFAULT_EMPTY_DOC, Boolean.TRUE);
			}
			DocumentEditor e = new DocumentEditor(root.getDocument(), documentManager, new SimpleSelectionModel(), null, null, null,
					job == null ? null : job.getFile(), null);
			documentManager.addDocumentEditor(e);
			documentManager.setSelectedDocumentEditor(e);
			return true;
		}

		public DocumentNode convertNodeToApplicationFormat(DocumentNode node, String name, OpenDocumentJob job) {
			return node;
		}

		/**
		 * Removes every editor; the limit test shows a window can stay open afterwards with no
		 * document editor.
		 */
		protected void closeProject() {
			documentManager.removeAllDocumentEditors();
		}

		public DocumentFileExtension getDocumentFileExtension() {
			return new DocumentFileExtension("f5d", null, new String[] { "f5d" });
		}

		public Inspector getInspector() {
			return null;
		}

		public LocalizedMenu getObjectMenu() {
			return null;
		}

		public DefaultTreeModel getTreeModel() {
			return null;
		}

		public boolean supportsTabbedDocuments() {
			return false;
		}

		public boolean usesMagnificationSlider() {
			return false;
		}

		public void dropOverEmptyWorkspace(Object obj) {
		}

		public void updateControls() {
		}

		public void selectAll() {
		}

		public void pasteObjects(Object[] objects) {
		}

		public VisualCanvas createDefaultCanvas() {
			return null;
		}

		protected Collection<Preference> getDefinedPreferences() {
			return Collections.emptyList();
		}

		public PageImporter getPageImporter() {
			return null;
		}
	}

	@Test
	public void theOpenWindowLimitRefusesOneMoreUntilAWindowCloses() throws Exception {
		final List<NodeFrame> made = new ArrayList<NodeFrame>();
		// The limit is set relative to count() before the test, since windows from other tests may
		// still be open.
		final int limit = ApplicationFrame.count() + 5;
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				for (int i = 0; i < 5; i++)
					new NodeFrame(made).loadDocument(new DocumentNode(), null);
			}
		});
		// the programs refuse a new window while count() >= their limit
		assertTrue(ApplicationFrame.count() >= limit);
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				// doClose(false) returns true once the window has closed; it is then no longer
				// displayable and count() falls by one.
				assertTrue(made.get(4).doClose(false));
			}
		});
		assertFalse(made.get(4).isDisplayable());
		assertEquals(limit - 1, ApplicationFrame.count());
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				// count() falls from limit - 1 to limit - 4, so one of these four closes leaves
				// its window open; that window, made.get(3), is disposed by hand at the end.
				for (int i = 0; i < 4; i++)
					made.get(i).doClose(false);
			}
		});
		// a window left alone stays open, without its document
		assertEquals(limit - 4, ApplicationFrame.count());
		assertNull(made.get(3).getDocumentEditor());
		made.get(3).dispose();
	}

	@Test
	public void aSavedDocumentOpensInTheUntouchedBlankWindowElseInANewOne() throws Exception {
		DocumentNode saved = new DocumentNode();
		DocumentNode page = new DocumentNode();
		page.setName("page");
		saved.add(page);
		File file = new File(dir, "story.f5d");
		// Writes the tree to the file as a zip with no embedded previews.
		new XMLZipWriter(file, new XMLDocumentWrapper(saved), MetaInfo.EmbeddedPreviews.NONE).run();

		final List<NodeFrame> made = new ArrayList<NodeFrame>();
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				new NodeFrame(made).loadDocument(null, null);
			}
		});
		NodeFrame window = made.get(0);
		// The only window holds the untouched blank document, so the file loads into it: no new
		// window, the same node ids and a file save model.
		window.open(file);
		assertEquals(1, made.size());
		assertEquals("page", window.getDocumentNodeRoot().getChildAt(0).getName());
		assertEquals(page.getID(), window.getDocumentNodeRoot().getChildAt(0).getID());
		assertEquals(file, ((DocumentEditor.FileSaveModel) window.getDocumentEditor().getSaveModel()).getFile());

		// The window now holds a document, so opening again makes a second NodeFrame through
		// createNewInstance.
		window.open(file);
		assertEquals(2, made.size());
		assertEquals("page", made.get(1).getDocumentNodeRoot().getChildAt(0).getName());
		for (NodeFrame f : made)
			f.dispose();
	}

	@Test
	public void opensAreRecordedAsRecentDocumentsNewestFirst() throws Exception {
		PreferenceManager old = PreferenceManager.roaming;
		PreferenceManager.roaming = new PreferenceManager("test", new Properties());
		final List<NodeFrame> made = new ArrayList<NodeFrame>();
		try {
			File first = new File(dir, "first.f5d"), second = new File(dir, "second.f5d");
			new XMLZipWriter(first, new XMLDocumentWrapper(new DocumentNode()), MetaInfo.EmbeddedPreviews.NONE).run();
			new XMLZipWriter(second, new XMLDocumentWrapper(new DocumentNode()), MetaInfo.EmbeddedPreviews.NONE).run();
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					new NodeFrame(made).loadDocument(null, null);
				}
			});
			NodeFrame window = made.get(0);
			window.open(first);
			window.open(second);
			// Recent files are stored as absolute paths under numbered protected.recentFile keys,
			// with 1 the newest.
			assertEquals(second.getAbsolutePath(), PreferenceManager.roaming.getString("protected.recentFile1", null));
			assertEquals(first.getAbsolutePath(), PreferenceManager.roaming.getString("protected.recentFile2", null));
			// The menu built for the window lists the same two files by name, newest first.
			RecentDocumentMenu menu = new RecentDocumentMenu(window, window, 10);
			assertEquals(2, menu.getItemCount());
			assertEquals("second.f5d", menu.getItem(0).getText());
			assertEquals("first.f5d", menu.getItem(1).getText());
		} finally {
			PreferenceManager.roaming = old;
			for (NodeFrame f : made)
				f.dispose();
		}
	}
}
