package com.t4l.action;

import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.local.LocalCollaborationGroup;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.error.ErrorManager;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Performs the actions of one document, one at a time and in the order they are handed over, and
 * keeps the undo and redo stacks.
 * <p>
 * An action runs at once on the calling thread when nothing else is waiting to run; otherwise,
 * and always for an {@link AsynchronousAction}, it waits its turn on the manager's own thread, and
 * {@link #waitForAction(String)} waits for it. While an action works it holds the document's lock,
 * so a save sees the document before or after it. Pre-action listeners hear each action before
 * it is done, undone or redone; action listeners after (on the thread that ran it). Then the
 * action's hooks run, once.
 * <p>
 * Each undo step holds one action, with the transparent actions after it and those that
 * concatenate with it. The document is dirty when its undo stack differs from the one it had
 * when its editor last saved it, or when forced dirty.
 */
public class ActionManager implements ActionHandler {
	/**
	 * Shared by every action this manager runs; newActionContext makes a separate one.
	 */
	private final Action.InitiatingActionContext context = new Action.InitiatingActionContext(this);
	private volatile DocumentEditor documentEditor;
	private DocumentEditor.AbstractSaveModel savedModel;
	/**
	 * A new save model from the editor counts as a save: the undo top at that moment becomes the
	 * saved step.
	 */
	private final ChangeListener saveListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			DocumentEditor editor = documentEditor;
			if (editor != null && editor.getSaveModel() != savedModel) {
				savedModel = editor.getSaveModel();
				markSaved();
			}
		}
	};
	private final List<ActionManagerListener> listeners = new CopyOnWriteArrayList<ActionManagerListener>();
	private final List<ActionManagerListener> preListeners = new CopyOnWriteArrayList<ActionManagerListener>();

	private final LinkedList<Step> undoStack = new LinkedList<Step>();
	private final LinkedList<Step> redoStack = new LinkedList<Step>();
	/**
	 * savedStep is compared by identity in isDirty; bufferedStep is the step of the last locally
	 * buffered action, sealed on flush.
	 */
	private Step savedStep, bufferedStep;
	private boolean forcedDirty;

	private final LinkedList<Runnable> queue = new LinkedList<Runnable>();
	private final ReentrantLock execLock = new ReentrantLock();
	/**
	 * Counts operations handed over and not yet finished, whether queued or run inline; only
	 * finished decrements it.
	 */
	private int pending;
	/**
	 * Null when no worker thread runs; set and cleared only under this object's monitor.
	 */
	private Thread worker;
	private final Set<String> pendingIDs = new HashSet<String>();
	/**
	 * Keeps only the 100 most recent failures; an older failed ID is then reported as done.
	 */
	private final Map<String, Throwable> failures = new LinkedHashMap<String, Throwable>() {
		private static final long serialVersionUID = 1L;

		protected boolean removeEldestEntry(Map.Entry<String, Throwable> eldest) {
			return size() > 100;
		}
	};
	private volatile CollaborationGroup group;

	/**
	 * @param collaborationGroup the group sharing the document, which keeps the locks of its
	 *            members' transactions (null for a local group of one)
	 */
	public ActionManager(CollaborationGroup collaborationGroup) {
		setCollaborationGroup(collaborationGroup);
	}

	/** Takes the locks from the group the document moved to (null: a local group of one). */
	public void setCollaborationGroup(CollaborationGroup collaborationGroup) {
		group = collaborationGroup != null ? collaborationGroup : new LocalCollaborationGroup();
	}

	/** One undo step: an action and the actions joined to it. */
	private static class Step {
		final List<Action> actions = new ArrayList<Action>();
		/** Once sealed, no action concatenates with the step any more. */
		boolean sealed;

		Step(Action a) {
			actions.add(a);
		}

		Action last() {
			return actions.get(actions.size() - 1);
		}
	}

	// ---- context ----

	public void setDocumentEditor(DocumentEditor editor) {
		// Taking the save model on attach keeps the attach itself from counting as a save.
		if (documentEditor != null)
			documentEditor.removeChangeListener(saveListener);
		documentEditor = editor;
		if (editor != null) {
			savedModel = editor.getSaveModel();
			editor.addChangeListener(saveListener);
		}
	}

	DocumentEditor getDocumentEditor() {
		return documentEditor;
	}

	/** A context for a new action. */
	public Action.InitiatingActionContext newActionContext() {
		return new Action.InitiatingActionContext(this);
	}

	/** The context this manager's actions run in. */
	public Action.InitiatingActionContext getActionContext() {
		return context;
	}

	public void addActionListener(ActionManagerListener l) {
		listeners.add(l);
	}

	public void removeActionListener(ActionManagerListener l) {
		listeners.remove(l);
	}

	public void addPreActionListener(ActionManagerListener l) {
		preListeners.add(l);
	}

	/** Runs the hook once, right after the action is performed (at once if it already is). */
	public void addActionHook(Action action, ActionHook hook) {
		// The hook is added first, so an action that is no longer pending runs it here at once.
		action.addActionHook(hook);
		if (action.getState() != Action.ActionState.STATE_PENDING)
			runHooks(action);
	}

	// ---- performing ----

	public void perform(final Action action) {
		synchronized (this) {
			// Registered before submit, so a waitForAction right after perform sees the ID pending
			// even while it is queued.
			pendingIDs.add(action.getActionID());
		}
		submit(new Runnable() {
			public void run() {
				execute(action);
			}
		}, action instanceof AsynchronousAction);
	}

	/** Takes back the last undo step. */
	public void undo() {
		submit(new Runnable() {
			public void run() {
				step(true);
			}
		}, false);
	}

	/** Does again the last undone step. */
	public void redo() {
		submit(new Runnable() {
			public void run() {
				step(false);
			}
		}, false);
	}

	/**
	 * Runs inline only when this is the sole pending operation and no other thread holds execLock;
	 * otherwise it queues, which keeps the hand-over order.
	 */
	private void submit(Runnable op, boolean background) {
		boolean inline = false, locked = false;
		synchronized (this) {
			pending++;
			if (execLock.isHeldByCurrentThread()) {
				// Performed from an action's work, listener or hook: it runs now.
				inline = true;
			} else if (!background && pending == 1 && execLock.tryLock()) {
				inline = locked = true;
			} else {
				queue.add(op);
				if (worker == null) {
					worker = new Thread(workerLoop, "ActionManager");
					worker.setDaemon(true);
					worker.start();
				}
			}
		}
		if (inline) {
			try {
				op.run();
			} finally {
				if (locked)
					execLock.unlock();
				// pending drops only after execLock is released.
				finished();
			}
		}
	}

	private synchronized void finished() {
		pending--;
		notifyAll();
	}

	private final Runnable workerLoop = new Runnable() {
		public void run() {
			while (true) {
				Runnable op;
				// The worker takes execLock before polling, so it never runs at the same time as
				// an inline operation on another thread.
				execLock.lock();
				try {
					synchronized (ActionManager.this) {
						op = queue.poll();
						if (op == null) {
							// Cleared under the monitor, so a submit that queues after this point
							// starts a new thread.
							worker = null;
							return;
						}
					}
					op.run();
				} finally {
					execLock.unlock();
				}
				finished();
			}
		}
	};

	private Lock getDocumentLock() {
		Document d = context.getDocument();
		// Without a document, each call returns a new lock, so the work excludes nothing else.
		return d == null ? new ReentrantLock() : d.getDocumentLock();
	}

	private void execute(Action action) {
		Throwable error = null;
		TaskDescription task = new TaskDescription();
		try {
			// Pre-listeners hear the action before the document lock is taken.
			fire(preListeners, action);
			Lock lock = getDocumentLock();
			lock.lock();
			try {
				action.doWork(context, task);
			} finally {
				lock.unlock();
			}
			// Reached only if the work succeeded; a failed action is never pushed, and its hooks
			// do not run.
			action.setState(Action.ActionState.STATE_DONE);
			push(action);
			select(action.getSelectionAfter(context));
			fire(listeners, action);
			runHooks(action);
		} catch (Throwable t) {
			error = t;
			ErrorManager.println(t);
		} finally {
			task.finish();
			synchronized (this) {
				// The ID leaves the pending set whether or not the work failed; notifyAll wakes
				// waitForAction.
				pendingIDs.remove(action.getActionID());
				if (error != null)
					failures.put(action.getActionID(), error);
				notifyAll();
			}
		}
	}

	/**
	 * A transparent action always joins the top step; any other joins only an unsealed step whose
	 * last action has the same class and an equal non-null event key, and only when
	 * concatenateAfter agrees.
	 */
	private synchronized void push(Action a) {
		Step top = undoStack.peek();
		Action last = top == null ? null : top.last();
		// Nothing joins the step the document was saved with, so a change after a save is dirty.
		if (top != null && top != savedStep && (a.isTransparent() || (!top.sealed && a.getEventKey() != null
				&& a.getClass() == last.getClass() && a.getEventKey().equals(last.getEventKey()) && a.concatenateAfter(context, last)))) {
			top.actions.add(a);
		} else {
			undoStack.push(new Step(a));
		}
		// Any new action makes the redo steps unreachable.
		redoStack.clear();
		// A buffered action keeps its step open; a non-buffered one seals the step of the last
		// buffered action.
		if (a.isBufferedLocally()) {
			bufferedStep = undoStack.peek();
		} else {
			flushBufferedAction();
		}
	}

	/** Commits the buffered actions: what follows them starts a new undo step. */
	public synchronized void flushBufferedAction() {
		if (bufferedStep != null)
			bufferedStep.sealed = true;
		bufferedStep = null;
	}

	private void step(boolean undo) {
		Step step;
		synchronized (this) {
			step = (undo ? undoStack : redoStack).poll();
			bufferedStep = null;
		}
		if (step == null)
			return;
		TaskDescription task = new TaskDescription();
		try {
			int n = step.actions.size();
			for (int i = 0; i < n; i++) {
				// Undo runs the step's actions last to first, and redo runs them first to last.
				Action a = step.actions.get(undo ? n - 1 - i : i);
				fire(preListeners, a);
				Lock lock = getDocumentLock();
				lock.lock();
				try {
					if (undo)
						a.undoWork(context, task);
					else
						a.doWork(context, task);
				} finally {
					lock.unlock();
				}
				a.setState(undo ? Action.ActionState.STATE_UNDONE : Action.ActionState.STATE_DONE);
				fire(listeners, a);
			}
			// A step that was undone or redone takes no more actions.
			step.sealed = true;
			synchronized (this) {
				(undo ? redoStack : undoStack).push(step);
			}
			// Undo restores the selection from before the first action, and redo the selection
			// after the last.
			select(undo ? step.actions.get(0).getSelectionBefore(context) : step.last().getSelectionAfter(context));
		} catch (Throwable t) {
			// The step could not be taken back (or done again): it and the steps behind it are
			// dropped.
			ErrorManager.println(t);
			synchronized (this) {
				redoStack.clear();
			}
		} finally {
			task.finish();
		}
	}

	private void select(DocumentNode[] selection) {
		DocumentEditor editor = documentEditor;
		SelectionModel model = editor == null ? null : editor.getSelectionModel();
		if (selection != null && model != null)
			model.setSelection(selection);
	}

	/**
	 * A listener's RuntimeException is logged and the remaining listeners still hear the event.
	 */
	private void fire(List<ActionManagerListener> list, Action action) {
		ActionManagerEvent e = new ActionManagerEvent(this, context, action);
		for (ActionManagerListener l : list) {
			try {
				l.actionPerformed(e);
			} catch (RuntimeException ex) {
				ErrorManager.println(ex);
			}
		}
	}

	/**
	 * A hook's RuntimeException is logged and the remaining hooks still run.
	 */
	private void runHooks(Action action) {
		for (ActionHook hook : action.takeHooks()) {
			try {
				hook.run(context, action);
			} catch (RuntimeException ex) {
				ErrorManager.println(ex);
			}
		}
	}

	// ---- waiting ----

	/**
	 * Whether the action with that ID is done; true for IDs not pending.
	 * 
	 * @throws ActionErrorException if the action failed
	 */
	public synchronized boolean isActionDone(String actionID) throws ActionErrorException {
		// A recorded failure throws on every call for as long as it stays among the last 100.
		if (pendingIDs.contains(actionID))
			return false;
		Throwable t = failures.get(actionID);
		if (t != null)
			throw new ActionErrorException(Strings.Get("ActionManager.actionFailed"), t);
		return true;
	}

	/** The actions, undos and redos waiting to run or running. */
	public synchronized int getPendingActionCount() {
		return pending;
	}

	public void waitForAction(String actionID) throws ActionErrorException {
		waitForAction(actionID, 0);
	}

	/**
	 * Waits until the action with that ID is done, or the time is up.
	 * 
	 * @param timeout the longest wait in milliseconds; 0 waits as long as it takes
	 * @throws ActionErrorException if the action failed
	 */
	public void waitForAction(String actionID, long timeout) throws ActionErrorException {
		if (actionID == null)
			return;
		// Called from within an action, this runs the queue here first, since the worker could not
		// run it.
		runQueuedHere(actionID);
		// A timeout of 0 or less sets no limit.
		long end = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
		synchronized (this) {
			try {
				long left;
				while (pendingIDs.contains(actionID) && (left = end - System.currentTimeMillis()) > 0)
					wait(Math.min(left, 1000));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// Throws if the action failed.
			isActionDone(actionID);
		}
	}

	/** Waits until every action handed over so far is done. */
	public void waitForActionsToFinish() {
		// The operation making this call is itself counted in pending, so waiting for pending to
		// reach zero would never end.
		if (execLock.isHeldByCurrentThread()) {
			runQueuedHere(null);
			return;
		}
		synchronized (this) {
			try {
				while (pending > 0)
					wait(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * From the work, a listener or a hook of an action, waiting for the manager's thread would
	 * never end: the queued actions (up to the one with that ID) run on this thread instead.
	 */
	private void runQueuedHere(String actionID) {
		if (!execLock.isHeldByCurrentThread())
			return;
		while (true) {
			Runnable op;
			synchronized (this) {
				// With an ID, stop once that action is done; with null, run the whole queue.
				if (actionID != null && !pendingIDs.contains(actionID))
					return;
				op = queue.poll();
			}
			if (op == null)
				return;
			try {
				op.run();
			} finally {
				finished();
			}
		}
	}

	// ---- undo state ----

	public synchronized boolean canUndo() {
		return !undoStack.isEmpty();
	}

	public synchronized boolean canRedo() {
		return !redoStack.isEmpty();
	}

	/** The text of the undo menu item: "Undo", with the name of the action when it has one. */
	public synchronized String getUndoName() {
		return menuName("ActionManager.undo", undoStack.peek());
	}

	/** The text of the redo menu item: "Redo", with the name of the action when it has one. */
	public synchronized String getRedoName() {
		return menuName("ActionManager.redo", redoStack.peek());
	}

	private static String menuName(String key, Step step) {
		String name = step == null ? null : step.actions.get(0).getMenuName();
		return name == null ? Strings.Get(key) : Strings.Get(key + "Named", name);
	}

	/**
	 * Names the state of the document as the actions left it: the same ID means the same
	 * document.
	 */
	public synchronized String getQueueStateID() {
		Step top = undoStack.peek();
		// An empty undo stack gives "".
		return top == null ? "" : top.last().getActionID();
	}

	/** Whether the document changed since its editor last saved it (or is forced dirty). */
	public synchronized boolean isDirty() {
		// Undoing back to the saved step makes the document clean again, since push never adds
		// actions to savedStep.
		return forcedDirty || undoStack.peek() != savedStep;
	}

	/** Forgets every undo and redo step and counts the document as saved, as after a revert. */
	public synchronized void clearHistory() {
		undoStack.clear();
		redoStack.clear();
		bufferedStep = null;
		// With the stacks empty, the saved step becomes null, and so does the undo top.
		markSaved();
	}

	/** Makes the document count as changed (true) until it is saved. */
	public synchronized void setForcedDirty(boolean b) {
		forcedDirty = b;
	}

	private synchronized void markSaved() {
		savedStep = undoStack.peek();
		forcedDirty = false;
	}

	// ---- locks ----

	/**
	 * Takes the locks for a transaction (see {@link Action#ActionIDGenerator}) from the
	 * collaboration group, all of them or none.
	 * 
	 * @return false if another transaction (of any member) holds one of them
	 */
	public boolean acquireLocks(long transactionID, Collection<? extends com.t4l.collaboration.locking.Lock> requested) {
		return group.acquireLocks(transactionID, requested);
	}

	/**
	 * Gives back the locks of a transaction to the collaboration group.
	 * 
	 * @return false if some of them were not held by it
	 */
	public boolean releaseLocks(long transactionID, Collection<? extends com.t4l.collaboration.locking.Lock> held) {
		return group.releaseLocks(transactionID, held);
	}

	/**
	 * Whether no transaction of any member holds a lock on the nodes: a lock taken on a node
	 * holds it and the nodes under it.
	 */
	public boolean areLocksAvailable(DocumentNode[] nodes) {
		// Each node and all its ancestors are checked, since a lock on an ancestor covers the
		// node: a node two levels below the root adds three nodes.
		List<DocumentNode> list = new ArrayList<DocumentNode>();
		for (DocumentNode n : nodes) {
			for (DocumentNode p = n; p != null; p = p.getParent())
				list.add(p);
		}
		return group.areLocksAvailable(DocumentNodeLock.lockProperties(list.toArray(new DocumentNode[list.size()])));
	}
}
