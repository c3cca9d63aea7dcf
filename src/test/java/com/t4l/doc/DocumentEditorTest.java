/*
 * Checks that DocumentEditor saves to a file, adding the window's f5d extension and taking the
 * title from the file name. A revert must restore the saved tree with its names and ids and clear
 * the selection.
 */
package com.t4l.doc;

import static org.junit.jupiter.api.Assertions.*;

import com.t4l.doc.swing.ApplicationFrameTest;
import com.t4l.tree.DocumentNode;

import java.io.File;
import java.util.ArrayList;


import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DocumentEditorTest {
	@TempDir
	File dir;

	@Test
	public void saveAddsTheExtensionAndRevertRestoresTheSavedState() throws Exception {
		DocumentNode root = new DocumentNode();
		DocumentNode page = new DocumentNode();
		page.setName("page");
		root.add(page);
		ApplicationFrameTest.NodeFrame window = new ApplicationFrameTest.NodeFrame(new ArrayList<ApplicationFrameTest.NodeFrame>());
		DocumentEditor editor = new DocumentEditor(root.getDocument(), new SimpleDocumentManager(window), new SimpleSelectionModel(), null, null, null, null, null);
		assertFalse(editor.getSaveModel().isDefined());

		// The path has no extension, so the file becomes movie.f5d, using the extension from
		// NodeFrame.getDocumentFileExtension.
		editor.requestSave(true, new File(dir, "movie"), DocumentEditor.SaveDestination.File, null, false);
		File saved = new File(dir, "movie.f5d");
		assertEquals(saved, ((DocumentEditor.FileSaveModel) editor.getSaveModel()).getFile());
		assertEquals("movie", window.getTitle());

		page.setName("renamed");
		root.add(new DocumentNode());
		// A node is selected first so the assertions can show that revert empties the selection.
		editor.getSelectionModel().setSingleSelection(page);
		editor.requestRevert(true);
		assertEquals(1, root.getChildCount());
		assertEquals("page", root.getChildAt(0).getName());
		assertEquals(page.getID(), root.getChildAt(0).getID());
		assertEquals(0, editor.getSelectionModel().getSelectionSize());
		window.dispose();
	}
}
