package com.t4l.tree;

/**
 * What every node of a document tree offers to walkers of the tree.
 */
public interface DocumentNodeInterface {

	/**
	 * Visits this node and then, depth first, its descendants.
	 */
	public void accept(Visitor visitor);

	/**
	 * Called for each node of a walk, parents before children.
	 */
	public abstract class Visitor {
		/**
		 * @return false to skip the children of this node.
		 */
		public abstract boolean visit(DocumentNode node);
	}
}
