/*
 * Keeps the parents and the nodes as references and makes the copies on the first run of its work,
 * so undo takes those copies out and redo puts the same copies back.
 */
package com.t4l.action;

import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;

/**
 * Adds a copy of each of the nodes at the end of each of the parents (an object to several
 * frames, say). Undo takes the copies out.
 */
public class AddToMultipleAction extends Action {
	private static final long serialVersionUID = 1L;

	private final NodeRef[] parents, nodes;
	private NodeRef[] copies;

	/**
	 * Until the work first runs, the changed objects reported are the parents passed here.
	 */
	public AddToMultipleAction(InitiatingActionContext context, DocumentNode[] parents, DocumentNode[] nodes) throws LockedException {
		super(context, parents);
		this.parents = new NodeRef[parents.length];
		for (int i = 0; i < parents.length; i++)
			this.parents[i] = new NodeRef(parents[i]);
		this.nodes = new NodeRef[nodes.length];
		for (int i = 0; i < nodes.length; i++)
			this.nodes[i] = new NodeRef(nodes[i]);
	}

	/** The copies once added, else the parents. */
	public DocumentNode[] getChangedObjects(ActionContext context, boolean all) {
		return copies == null ? super.getChangedObjects(context, all) : resolve(copies, context, all);
	}

	protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
		return false;
	}

	protected void doWork(ActionContext context, TaskDescription taskDescription) {
		DocumentNode[] p = resolve(parents, context, true);
		// Copies are made only on the first run; on redo the stored references find the same
		// copies again. The copies are laid out parent by parent: copy i * n.length + j is node j
		// for parent i.
		if (copies == null) {
			DocumentNode[] n = resolve(nodes, context, true);
			copies = new NodeRef[p.length * n.length];
			for (int i = 0; i < p.length; i++) {
				for (int j = 0; j < n.length; j++)
					copies[i * n.length + j] = new NodeRef(n[j].cloneNode());
			}
		}
		DocumentNode[] c = resolve(copies, context, true);
		// Each copy goes to parent i / nodes.length; with 2 parents and 3 nodes, copies 0 to 2 go
		// to parent 0 and copies 3 to 5 go to parent 1, each added at the end.
		for (int i = 0; i < c.length; i++)
			p[i / nodes.length].add(c[i]);
	}

	protected void undoWork(ActionContext context, TaskDescription taskDescription) {
		for (DocumentNode n : resolve(copies, context, true)) {
			if (n.getParent() != null)
				n.getParent().remove(n);
		}
	}
}
