package com.t4l.action;

import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;

/**
 * Adds nodes under a parent, at an index or right after a sibling, in their order. A node that is
 * elsewhere in the document is moved; undo takes the added nodes out and puts moved ones back.
 */
public class AddAction extends Action {
	private static final long serialVersionUID = 1L;

	/** Why the nodes are added, for the listeners that treat some adds differently. */
	public enum AddType {
		NORMAL, PASTED, CLONED, DRAGGED, CAPTURE, AUDIO, NEW_FRAME
	}

	private final NodeRef parent;
	/** The place: after the sibling (first if it is null), when index is negative. */
	private final NodeRef sibling;
	private final int index;
	private final boolean copy;
	private final AddType type;
	private NodeRef[] added;
	private Locations moved;

	/**
	 * @param copy true to add copies of the nodes, keeping the nodes as they are
	 */
	public AddAction(InitiatingActionContext context, DocumentNode parent, DocumentNode child, int index, boolean copy, AddType type)
			throws LockedException {
		this(context, parent, new DocumentNode[] { child }, index, copy, type, null);
	}

	public AddAction(InitiatingActionContext context, DocumentNode parent, DocumentNode[] children, int index, boolean copy, AddType type,
			Object eventKey) throws LockedException {
		// A negative index becomes 0, so this path always places by index.
		this(context, parent, null, Math.max(0, index), children, copy, type, eventKey);
	}

	public AddAction(InitiatingActionContext context, TreePosition position, DocumentNode[] children, boolean copy, AddType type)
			throws LockedException {
		// An index of -1 selects placement after the sibling.
		this(context, position.parent, position.sibling, -1, children, copy, type, null);
	}

	private AddAction(InitiatingActionContext context, DocumentNode parent, DocumentNode sibling, int index, DocumentNode[] children,
			boolean copy, AddType type, Object eventKey) throws LockedException {
		super(context, children, eventKey);
		this.parent = new NodeRef(parent);
		this.sibling = sibling == null ? null : new NodeRef(sibling);
		this.index = index;
		this.copy = copy;
		this.type = type;
		// Holds the given nodes until the first performance with copy set replaces them with the
		// copies.
		added = new NodeRef[children.length];
		for (int i = 0; i < children.length; i++)
			added[i] = new NodeRef(children[i]);
	}

	public AddType getType() {
		return type;
	}

	/** The nodes added (the copies, when copies are added), whether in the document or not. */
	public DocumentNode[] getChangedObjects(ActionContext context) {
		return getChangedObjects(context, true);
	}

	public DocumentNode[] getChangedObjects(ActionContext context, boolean all) {
		return resolve(added, context, all);
	}

	/**
	 * An add never joins an earlier action's undo step.
	 */
	protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
		return false;
	}

	protected void doWork(ActionContext context, TaskDescription taskDescription) {
		DocumentNode p = parent.get(context);
		DocumentNode[] nodes = resolve(added, context, true);
		// Copies are made only on the first run; redo adds the same copies again, so the
		// references stay valid.
		if (copy && getState() == ActionState.STATE_PENDING) {
			for (int i = 0; i < nodes.length; i++) {
				nodes[i] = nodes[i].cloneNode();
				added[i] = new NodeRef(nodes[i]);
			}
		}
		// Records where each node was and takes it out; fresh copies have no parent yet.
		moved = new Locations(nodes);
		moved.remove(context);
		int i;
		if (index >= 0) {
			// An index past the end is clamped, so the nodes are appended.
			i = Math.min(index, p.getChildCount());
		} else {
			DocumentNode s = sibling == null ? null : sibling.get(context);
			// With a null sibling, the nodes go first; i advances so the nodes keep their order.
			i = s == null ? 0 : p.getIndex(s) + 1;
		}
		for (DocumentNode n : nodes)
			p.add(n, i++);
	}

	protected void undoWork(ActionContext context, TaskDescription taskDescription) {
		for (DocumentNode n : resolve(added, context, true)) {
			if (n.getParent() != null)
				n.getParent().remove(n);
		}
		// The added nodes come out first, then moved nodes go back to their recorded places.
		moved.restore(context);
	}
}
