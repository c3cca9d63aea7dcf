package com.t4l.tree;

import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreePath;

/**
 * A place in a tree where nodes go: under the parent, right after the sibling (a child of the
 * parent), or first when the sibling is null.
 */
public class TreePosition {
	public final DocumentNode parent;
	public final DocumentNode sibling;

	public TreePosition(DocumentNode parent, DocumentNode sibling) {
		if (parent == null)
			throw new NullPointerException();
		this.parent = parent;
		this.sibling = sibling;
	}

	/**
	 * The time (in seconds from the start of the outermost group of canvases) at which what goes
	 * here starts: at the end of the sibling, or where the parent group starts.
	 * 
	 * @throws UnsupportedOperationException if the place is not in a group of canvases
	 */
	public double getTime() {
		if (!(parent instanceof VisualCanvasGroup))
			throw new UnsupportedOperationException("The place is not among canvases.");
		VisualCanvasGroup root = (VisualCanvasGroup) parent;
		// Climbs to the outermost group, since times count from its start.
		while (root.getParent() instanceof VisualCanvasGroup)
			root = (VisualCanvasGroup) root.getParent();
		// A sibling canvas or group: the new place starts where the sibling ends.
		if (sibling instanceof VisualCanvas)
			return root.getStartTimeOfCanvas((VisualCanvas) sibling) + ((VisualCanvas) sibling).getDuration();
		if (sibling instanceof VisualCanvasGroup)
			return root.getStartTimeOfGroup((VisualCanvasGroup) sibling) + ((VisualCanvasGroup) sibling).getDuration();
		// With no sibling, or a sibling that is neither canvas nor group, the time is where the
		// parent group starts.
		return root.getStartTimeOfGroup((VisualCanvasGroup) parent);
	}

	/** The place before the child that now has that index. */
	public static TreePosition forChildIndex(DocumentNode parent, int index) {
		// Index 0 gives the first place; index 3 gives the place after child 2.
		return new TreePosition(parent, index > 0 ? parent.getChildAt(index - 1) : null);
	}

	/** The place after the parent's last child. */
	public static TreePosition forNewChild(DocumentNode parent) {
		int n = parent.getChildCount();
		return new TreePosition(parent, n > 0 ? parent.getChildAt(n - 1) : null);
	}

	/** The place the node takes now, so what goes there takes the node's place. */
	public static TreePosition forNode(DocumentNode node) {
		// The node must have a parent.
		return forChildIndex(node.getParent(), node.getParent().getIndex(node));
	}

	/** The place right after the node. */
	public static TreePosition forSibling(DocumentNode node) {
		// The node must have a parent, because the constructor refuses a null parent.
		return new TreePosition(node.getParent(), node);
	}

	/**
	 * Whether the parent takes the child. When the child is moved (not copied) it cannot go into
	 * itself or one of its own descendants.
	 */
	public static boolean canAcceptChild(DocumentNode parent, DocumentNode child, boolean copying) {
		if (parent == null || child == null)
			return false;
		// A copy may be pasted into its own original, since a new node is made for it.
		if (!copying && (child == parent || child.isAncestorOf(parent)))
			return false;
		return parent.isAcceptableChild(child);
	}

	/** Whether the parent takes every one of the children. */
	public static boolean canAcceptChild(DocumentNode parent, DocumentNode[] children, boolean copying) {
		// An empty array is always accepted.
		for (DocumentNode child : children) {
			if (!canAcceptChild(parent, child, copying))
				return false;
		}
		return true;
	}

	/**
	 * @return the path of nodes from the root down to the node, or null if the node is not under
	 *         the root.
	 */
	public static TreePath getPath(DocumentNode node, DocumentNode root) {
		List<Object> path = new ArrayList<Object>();
		for (DocumentNode n = node; n != null; n = n.getParent()) {
			path.add(0, n);
			// The path starts at the root, so a node that is the root gives a path of one element.
			if (n == root)
				return new TreePath(path.toArray());
		}
		return null;
	}

	/**
	 * @return the path of tree node views from the root down to the node, or null if the node is
	 *         not under the root.
	 */
	public static TreePath getTreeNodePath(DocumentNode node, DocumentNode root) {
		TreePath path = getPath(node, root);
		if (path == null)
			return null;
		Object[] views = new Object[path.getPathCount()];
		for (int i = 0; i < views.length; i++)
			views[i] = ((DocumentNode) path.getPathComponent(i)).getTreeNodeView();
		return new TreePath(views);
	}
}
