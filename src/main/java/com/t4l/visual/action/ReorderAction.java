package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;

/**
 * Moves nodes, in their order, to a place in the tree; undo puts each back where it was.
 */
public class ReorderAction extends Action {
	private static final long serialVersionUID = 1L;

	private final NodeRef parent, sibling;
	/**
	 * This is made anew on each doWork, so it holds where the nodes were just before that run.
	 */
	private Locations locations;

	public ReorderAction(InitiatingActionContext context, DocumentNode[] nodes, TreePosition position) throws LockedException {
		super(context, nodes);
		parent = new NodeRef(position.parent);
		sibling = position.sibling == null ? null : new NodeRef(position.sibling);
	}

	protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
		// Never merged, so each move undoes on its own.
		return false;
	}

	protected void doWork(ActionContext context, TaskDescription taskDescription) {
		DocumentNode[] nodes = getChangedObjects(context);
		locations = new Locations(nodes);
		// The nodes are taken out before the sibling's index is read, so that index no longer
		// counts them.
		locations.remove(context);
		DocumentNode p = parent.get(context);
		DocumentNode s = sibling == null ? null : sibling.get(context);
		// A sibling among the moved nodes is no longer a child: the nodes go first.
		int i = s == null ? 0 : p.getIndex(s) + 1;
		// Indexes follow one another, so the nodes keep the order they were given in.
		for (DocumentNode n : nodes)
			p.add(n, i++);
	}

	protected void undoWork(ActionContext context, TaskDescription taskDescription) {
		// The nodes first leave the place they were moved to; restore then puts each back where it
		// was recorded.
		locations.remove(context);
		locations.restore(context);
	}
}
