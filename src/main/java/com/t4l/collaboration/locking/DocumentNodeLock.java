package com.t4l.collaboration.locking;

import com.t4l.tree.DocumentNode;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A lock on a document node, known by the node's ID (which is the same in every member's copy of
 * the document).
 */
public class DocumentNodeLock extends Lock {
	private static final long serialVersionUID = 1L;

	protected DocumentNodeLock(long nodeID, String aspect) {
		// The key joins the node ID and the aspect, so locks on different aspects of one node
		// never clash. Node 42's property lock has the key "node 42 properties".
		super("node " + nodeID + " " + aspect);
	}

	/** A lock on the values of a node: whoever holds it is the only one changing that node. */
	public static class LockProperties extends DocumentNodeLock {
		private static final long serialVersionUID = 1L;

		public LockProperties(DocumentNode node) {
			super(node.getID(), "properties");
		}
	}

	/**
	 * @return a lock on the values of each node given (null nodes are skipped).
	 */
	public static Collection<LockProperties> lockProperties(DocumentNode... nodes) {
		// A null array or an array of only nulls gives an empty collection, not null.
		Collection<LockProperties> locks = new ArrayList<LockProperties>();
		if (nodes != null) {
			for (DocumentNode node : nodes) {
				if (node != null)
					locks.add(new LockProperties(node));
			}
		}
		return locks;
	}
}
