package com.t4l.tree;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A Swing tree node whose children are read from its model each time they are surveyed, so the
 * tree always shows the current structure without a copy of it.
 */
public abstract class SurveyableNode implements MutableTreeNode {

	public boolean getAllowsChildren() {
		return true;
	}

	public boolean isLeaf() {
		// A node is a leaf only while it has no children, though every node allows them.
		return getChildCount() == 0;
	}

	public int getIndex(TreeNode node) {
		for (int i = 0; i < getChildCount(); i++) {
			// Compared by identity; this works because each node returns one fixed view object.
			if (getChildAt(i) == node)
				return i;
		}
		return -1;
	}

	public void remove(MutableTreeNode node) {
		int i = getIndex(node);
		if (i != -1)
			remove(i);
	}

	public Enumeration<TreeNode> children() {
		return new Enumeration<TreeNode>() {
			int i = 0;

			public boolean hasMoreElements() {
				// The count is read live, so a child removed while enumerating shifts the rest
				// down and one is skipped.
				return i < getChildCount();
			}

			public TreeNode nextElement() {
				if (!hasMoreElements())
					throw new NoSuchElementException();
				return getChildAt(i++);
			}
		};
	}
}
