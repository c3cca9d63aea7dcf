/*
 * Puts a new node where one or more old nodes were, and undo reverses it. doWork resolves the old
 * nodes, records their places in a Locations, inserts the new node next to the first old node,
 * then removes all old nodes. undoWork detaches the new node and restores the recorded places.
 * locations is set only in doWork, so undoWork needs doWork to have run first.
 */
package com.t4l.action;

import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;

/**
 * Puts a node in the place of others: it takes the place of the first, and the others are
 * removed. Undo puts them all back.
 */
public class ReplaceAction extends Action {
	private static final long serialVersionUID = 1L;

	private final NodeRef[] oldNodes;
	private final NodeRef newNode;
	private Locations locations;

	public ReplaceAction(InitiatingActionContext context, DocumentNode oldNode, DocumentNode newNode) throws LockedException {
		this(context, new DocumentNode[] { oldNode }, newNode);
	}

	public ReplaceAction(InitiatingActionContext context, DocumentNode[] oldNodes, DocumentNode newNode) throws LockedException {
		// The superclass gets the old nodes with the new one appended last. For example, two old
		// nodes give a three-element array. The empty check runs only after this call.
		super(context, append(oldNodes, newNode));
		if (oldNodes.length == 0)
			throw new IllegalArgumentException("Nothing to replace.");
		this.oldNodes = new NodeRef[oldNodes.length];
		for (int i = 0; i < oldNodes.length; i++)
			this.oldNodes[i] = new NodeRef(oldNodes[i]);
		this.newNode = new NodeRef(newNode);
	}

	private static DocumentNode[] append(DocumentNode[] nodes, DocumentNode node) {
		DocumentNode[] a = new DocumentNode[nodes.length + 1];
		System.arraycopy(nodes, 0, a, 0, nodes.length);
		a[nodes.length] = node;
		return a;
	}

	protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
		return false;
	}

	protected void doWork(ActionContext context, TaskDescription taskDescription) {
		DocumentNode[] olds = resolve(oldNodes, context, true);
		locations = new Locations(olds);
		DocumentNode first = olds[0];
		// The index is read before any old node is removed, while the first one is still in its
		// parent.
		first.getParent().add(newNode.get(context), first.getParent().getIndex(first));
		locations.remove(context);
	}

	protected void undoWork(ActionContext context, TaskDescription taskDescription) {
		DocumentNode n = newNode.get(context);
		// Removing the new node is skipped if it already has no parent.
		if (n.getParent() != null)
			n.getParent().remove(n);
		locations.restore(context);
	}
}
