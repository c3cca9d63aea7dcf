/*
 * Tests that a locked shape refuses value changes while the lock editor can still unlock it, and
 * that undo locks it again. ActionFrame gives each document it loads an action manager and a
 * document editor, registered and selected in the frame, so lock changes become undoable actions.
 * clickContextualItem fills a fresh popup menu through the editor, clicks the editor's last item
 * on the event thread, then waits for the action manager to finish. The test locks the shape with
 * one click, shows that building a SetValueAction on it throws LockedException, unlocks it with a
 * second click, and undoes the unlock.
 */
package com.t4l.editor;

import static org.junit.jupiter.api.Assertions.*;

import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.doc.swing.ApplicationFrameTest.NodeFrame;
import com.t4l.doc.swing.OpenDocumentJob;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.SetValueAction;
import com.t4l.wb.editor.WBLockEditor;

import java.awt.EventQueue;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.junit.jupiter.api.Test;

public class LockEditorTest {
	/** A window whose document has an action manager, as the programs' windows have. */
	static class ActionFrame extends NodeFrame {
		private static final long serialVersionUID = 1L;

		ActionFrame() {
			super(new ArrayList<NodeFrame>());
		}

		/**
		 * The root passed here is the document that is wired in; the job argument is unused, so
		 * the test passes null.
		 */
		public boolean loadDocument(DocumentNode root, OpenDocumentJob job) {
			ActionManager am = new ActionManager(null);
			DocumentEditor e = new DocumentEditor(root.getDocument(), documentManager, new SimpleSelectionModel(), am, null, null, null, null);
			am.setDocumentEditor(e);
			documentManager.addDocumentEditor(e);
			documentManager.setSelectedDocumentEditor(e);
			return true;
		}
	}

	ActionFrame frame;
	WBLockEditor editor;

	/** Clicks the lock editor's item in the contextual menu of the shape, and waits for its action. */
	private void clickContextualItem(final DocumentNode shape) throws Exception {
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				JPopupMenu menu = new JPopupMenu();
				editor.updateContextualMenu(menu, shape, new Point2D.Double(5, 5));
				// The editor's own item is expected to be the last one it adds to the menu.
				JMenuItem item = (JMenuItem) menu.getComponent(menu.getComponentCount() - 1);
				assertTrue(item.isEnabled());
				// The item is the unlock item exactly when the shape is locked, so the same click
				// locks an unlocked shape and unlocks a locked one.
				assertEquals(shape.isLocked(), item == editor.getUnlockContextualMenuItem());
				item.doClick();
			}
		});
		// The wait happens off the event thread, after invokeAndWait returns, so the action queued
		// by the click has finished before the caller checks the lock.
		frame.getActionManager().waitForActionsToFinish();
	}

	@Test
	public void aLockedMemberRefusesChangesYetIsUnlockedThroughTheEditorUndoably() throws Exception {
		final DocumentNode root = new DocumentNode();
		final VisualShape shape = new VisualShape();
		root.add(shape);
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				frame = new ActionFrame();
				frame.loadDocument(root, null);
				frame.getSelectionModel().setSingleSelection(shape);
				editor = new WBLockEditor(frame);
			}
		});
		ActionManager am = frame.getActionManager();
		clickContextualItem(shape);
		assertTrue(shape.isLocked());
		try {
			// The exception comes from building the action, so a locked member is refused before
			// any change is applied.
			new SetValueAction(am.newActionContext(), shape, "name", "x", null);
			fail("a locked member was changed");
		} catch (LockedException expected) {
		}
		// the locked selection still shows the editor, whose item unlocks it
		assertTrue(editor.shouldShow());
		clickContextualItem(shape);
		assertFalse(shape.isLocked());
		// Undoing the unlock restores the locked state, and the wait lets that undo action finish
		// before the check.
		am.undo();
		am.waitForActionsToFinish();
		assertTrue(shape.isLocked());
		frame.dispose();
	}
}
