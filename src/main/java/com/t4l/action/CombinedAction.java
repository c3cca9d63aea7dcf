/*
 * Wraps an array of actions, copied when built and when handed out, so later changes to the
 * caller's array do not change what is done. The work runs each inner action and sets its state as
 * it goes. Undo walks the array backwards. The changed objects are gathered from the inner
 * actions, in first-seen order and without duplicates.
 */
package com.t4l.action;

import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Several actions done in order and undone in reverse order as one action, so one undo takes them
 * all back.
 */
public class CombinedAction extends Action {
	private static final long serialVersionUID = 1L;

	private final Action[] actions;

	public CombinedAction(InitiatingActionContext context, Action... actions) throws LockedException {
		super(context, changedObjects(context, actions));
		this.actions = actions.clone();
	}

	/**
	 * A LinkedHashSet keeps the first place of each node and drops the repeats when inner actions
	 * change the same node.
	 */
	private static DocumentNode[] changedObjects(ActionContext context, Action[] actions) {
		Set<DocumentNode> set = new LinkedHashSet<DocumentNode>();
		for (Action a : actions)
			set.addAll(Arrays.asList(a.getChangedObjects(context, true)));
		return set.toArray(new DocumentNode[set.size()]);
	}

	public Action[] getActions() {
		return actions.clone();
	}

	public DocumentNode[] getChangedObjects(ActionContext context, boolean all) {
		List<DocumentNode> list = new ArrayList<DocumentNode>();
		for (Action a : actions) {
			for (DocumentNode n : a.getChangedObjects(context, all)) {
				if (!list.contains(n))
					list.add(n);
			}
		}
		return list.toArray(new DocumentNode[list.size()]);
	}

	public boolean isVisual(ActionContext context) {
		for (Action a : actions) {
			if (a.isVisual(context))
				return true;
		}
		return false;
	}

	/**
	 * Returning false keeps a combined action from concatenating with an earlier one.
	 */
	protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
		return false;
	}

	/** Does the actions in order; if one fails, those done are undone before the failure is thrown. */
	protected void doWork(ActionContext context, TaskDescription taskDescription) throws Exception {
		// Counts the inner actions that finished their work. With 3 actions and the second
		// failing, done is 1, so only the first is undone before the failure is thrown again; the
		// failing action itself is not undone.
		int done = 0;
		try {
			for (; done < actions.length; done++) {
				actions[done].doWork(context, taskDescription);
				actions[done].setState(ActionState.STATE_DONE);
			}
		} catch (Exception e) {
			while (--done >= 0) {
				actions[done].undoWork(context, taskDescription);
				actions[done].setState(ActionState.STATE_UNDONE);
			}
			throw e;
		}
	}

	protected void undoWork(ActionContext context, TaskDescription taskDescription) throws Exception {
		// Undone in reverse order, so each action sees the document as it left it.
		for (int i = actions.length - 1; i >= 0; i--) {
			actions[i].undoWork(context, taskDescription);
			actions[i].setState(ActionState.STATE_UNDONE);
		}
	}
}
