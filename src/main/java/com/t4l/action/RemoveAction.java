package com.t4l.action;

import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;

/**
 * Takes nodes out of the document; undo puts them back where they were. A node under another
 * node being removed goes with it.
 */
public class RemoveAction extends Action {
	private static final long serialVersionUID = 1L;

	private Locations locations;

	public RemoveAction(InitiatingActionContext context, DocumentNode[] nodes) throws LockedException {
		// Only the topmost of the given nodes become the changed objects, since a node under
		// another one leaves with it.
		super(context, DocumentNodeUtils.filterRootObjects(nodes));
	}

	protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
		// A removal is never merged with an earlier action, so each one is undone on its own.
		return false;
	}

	protected void doWork(ActionContext context, TaskDescription taskDescription) {
		// Where the nodes are is recorded at the moment of removal, so undo puts them back in
		// those places.
		locations = new Locations(getChangedObjects(context));
		locations.remove(context);
	}

	protected void undoWork(ActionContext context, TaskDescription taskDescription) {
		locations.restore(context);
	}
}
