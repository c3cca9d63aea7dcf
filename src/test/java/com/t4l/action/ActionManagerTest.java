/*
 * Tests ActionManager as the document's undo history: performing, undoing and redoing edits,
 * folding several actions into one undo step, refusing locked nodes, and reporting listener order
 * and asynchronous failures. Each test starts from setUp's tree: root holds a, and b is built but
 * left detached so tests can insert it. The editor and manager point at each other, and undo
 * restores the selection through the editor's selection model. The lock test uses two managers
 * joined through a loopback group instead of the shared one.
 */
package com.t4l.action;

import static org.junit.jupiter.api.Assertions.*;

import com.t4l.collaboration.local.LoopbackCollaborationGroup;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.action.SetNameAction;
import com.t4l.visual.action.SetValueAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class ActionManagerTest {
	DocumentNode root, a, b;
	ActionManager manager;
	DocumentEditor editor;

	@BeforeEach
	void setUp() {
		root = new DocumentNode();
		a = node("a");
		b = node("b");
		root.add(a);
		// No collaboration group here, unlike the lock test, which passes each manager a group.
		manager = new ActionManager(null);
		editor = new DocumentEditor(root.getDocument(), null, new SimpleSelectionModel(), manager, null, null, null, null);
		// The editor was built with the manager, so this back link must come after it.
		manager.setDocumentEditor(editor);
	}

	static DocumentNode node(String name) {
		DocumentNode n = new DocumentNode();
		n.setName(name);
		return n;
	}

	List<DocumentNode> children() {
		// A list, so assertEquals checks the order of the children as well as the members.
		return Arrays.asList(root.getChildArray());
	}

	@Test
	void addAndRemoveAreUndoneAndRedone() throws Exception {
		// Selecting a first lets the test check, after both undos, that the selection from before
		// the add comes back.
		editor.getSelectionModel().setSingleSelection(a);
		// Index 0 puts b before a, so the children become [b, a].
		AddAction add = new AddAction(manager.newActionContext(), root, b, 0, false, AddAction.AddType.NORMAL);
		add.setSelectionAfterAction(new DocumentNode[] { b });
		manager.perform(add);
		assertEquals(Arrays.asList(b, a), children());
		assertArrayEquals(new DocumentNode[] { b }, editor.getSelectionModel().getSelection());
		assertTrue(manager.isDirty());
		manager.perform(new RemoveAction(manager.newActionContext(), new DocumentNode[] { a }));
		assertEquals(Arrays.asList(b), children());

		// Undo goes newest first: this reverts the remove, the next undo reverts the add, and only
		// then are canUndo and isDirty false.
		manager.undo();
		assertEquals(Arrays.asList(b, a), children());
		manager.undo();
		assertEquals(Arrays.asList(a), children());
		assertArrayEquals(new DocumentNode[] { a }, editor.getSelectionModel().getSelection());
		assertFalse(manager.canUndo());
		assertFalse(manager.isDirty());
		// Redo replays in the original order, add then remove, leaving [b] with b still parented
		// to root.
		manager.redo();
		manager.redo();
		assertEquals(Arrays.asList(b), children());
		assertFalse(manager.canRedo());
		assertEquals(root, b.getParent());
	}

	@Test
	void combinedTransparentAndConcatenatedActionsAreOneUndoStep() throws Exception {
		DocumentNode c = node("c");
		// Remove and add run as one action, so one undo restores [a] and leaves nothing else to
		// undo.
		manager.perform(new CombinedAction(manager.newActionContext(), new RemoveAction(manager.newActionContext(), new DocumentNode[] { a }),
				new AddAction(manager.newActionContext(), root, c, 0, false, AddAction.AddType.NORMAL)));
		assertEquals(Arrays.asList(c), children());
		manager.undo();
		assertEquals(Arrays.asList(a), children());
		assertFalse(manager.canUndo());

		// Four actions follow but only two undo steps result: the two width settings share this
		// key and are undone together, and the transparent size setting is undone with the rename
		// before it.
		Object key = new Object();
		manager.perform(new SetNameAction(manager.newActionContext(), new DocumentNode[] { a }, "renamed"));
		SetValueAction transparent = new SetValueAction(manager.newActionContext(), new Object[] { a }, "size", 1, null);
		transparent.setTransparent(true);
		manager.perform(transparent);
		manager.perform(new SetValueAction(manager.newActionContext(), new Object[] { a }, "width", 2, key));
		manager.perform(new SetValueAction(manager.newActionContext(), new Object[] { a }, "width", 3, key));
		manager.undo();
		assertNull(a.getValue("width"));
		assertEquals(1, a.getValue("size"));
		manager.undo();
		assertEquals("a", a.getName());
		assertNull(a.getValue("size"));
		assertFalse(manager.canUndo());
	}

	@Test
	void lockedNodeIsRefused() {
		// The refusal comes from the RemoveAction constructor, before perform, so the tree stays
		// [a].
		a.setLocked(true);
		try {
			new RemoveAction(manager.newActionContext(), new DocumentNode[] { a });
			fail("a locked node was accepted");
		} catch (LockedException e) {
		}
		assertEquals(Arrays.asList(a), children());
	}

	@Test
	void aLockHeldThroughOneWindowIsRefusedToAnotherWindowOfTheGroup() throws Exception {
		// nanoTime keeps the name unique, so the lookup below finds only the group published by
		// this run.
		String name = "Locks " + System.nanoTime();
		LoopbackCollaborationGroup host = LoopbackCollaborationGroup.publish(name);
		LoopbackCollaborationGroup.PublishedGroup listed = null;
		for (LoopbackCollaborationGroup.PublishedGroup g : LoopbackCollaborationGroup.getPublishedGroups()) {
			if (g.getName().equals(name))
				listed = g;
		}
		LoopbackCollaborationGroup member = LoopbackCollaborationGroup.join(listed);
		try {
			ActionManager hostWindow = new ActionManager(host), memberWindow = new ActionManager(member);
			DocumentNode b2 = node("b2");
			a.add(b2);
			// The member holds lock 7 on a, which also covers b2 under it: the host cannot take a,
			// but b, outside a, stays free until the member releases.
			assertTrue(memberWindow.acquireLocks(7, DocumentNodeLock.lockProperties(a)));
			// the lock on a holds the nodes under it too
			assertFalse(hostWindow.areLocksAvailable(new DocumentNode[] { b2 }));
			assertFalse(hostWindow.acquireLocks(8, DocumentNodeLock.lockProperties(a)));
			assertTrue(hostWindow.areLocksAvailable(new DocumentNode[] { b }));
			assertTrue(memberWindow.releaseLocks(7, DocumentNodeLock.lockProperties(a)));
			assertTrue(hostWindow.acquireLocks(8, DocumentNodeLock.lockProperties(a)));
		} finally {
			// Leaving in finally closes both ends of the group even when an assertion fails.
			member.leave();
			host.leave();
		}
	}

	@Test
	void listenersHooksAndFailures() throws Exception {
		final List<String> events = new ArrayList<String>();
		manager.addPreActionListener(new ActionManagerListener() {
			public void actionPerformed(ActionManagerEvent e) {
				events.add("pre " + e.getSourceAction().getState());
			}
		});
		manager.addActionListener(new ActionManagerListener() {
			public void actionPerformed(ActionManagerEvent e) {
				events.add("post " + e.getSourceAction().getState() + " " + (e.getContext().getDocument() == root.getDocument()));
			}
		});
		// Index 1 puts b after a.
		AddAction add = new AddAction(manager.newActionContext(), root, b, 1, false, AddAction.AddType.NORMAL);
		manager.addActionHook(add, new ActionHook() {
			public void run(Action.ActionContext context, Action action) {
				events.add("hook");
			}
		});
		manager.perform(add);
		manager.undo();
		// The hook runs after the post listener. On undo the listeners see DONE then UNDONE, and
		// the hook is not run again. Every post event's context is root's document.
		assertEquals(Arrays.asList("pre STATE_PENDING", "post STATE_DONE true", "hook", "pre STATE_DONE", "post STATE_UNDONE true"), events);

		AsynchronousAction failing = new AsynchronousAction(manager.newActionContext(), new DocumentNode[] { a }) {
			protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
				return false;
			}

			protected void doWork(ActionContext context, TaskDescription task) throws Exception {
				// The sleep keeps the work running after perform returns, so isActionDone is still
				// false at the next check.
				Thread.sleep(100);
				throw new Exception("broken");
			}

			protected void undoWork(ActionContext context, TaskDescription task) {
			}
		};
		manager.perform(failing);
		assertFalse(manager.isActionDone(failing.getActionID()));
		try {
			// waitForAction rethrows the failure as ActionErrorException, with the thrown
			// exception as its cause.
			manager.waitForAction(failing.getActionID());
			fail("the failure was not reported");
		} catch (ActionHandler.ActionErrorException e) {
			assertEquals("broken", e.getCause().getMessage());
		}
		// The failed action adds no undo step (the earlier add was already undone).
		assertFalse(manager.canUndo());
	}
}
