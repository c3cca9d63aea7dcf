/*
 * Keeps the selection as an array that is replaced whole under the object's lock. setSelection
 * drops nulls and repeats, compares the result with the old selection, and tells pre-change
 * listeners before the swap and change listeners after it. addObjects and removeObjects go through
 * setSelection, so they filter and notify the same way.
 */
package com.t4l.doc;

import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A selection kept as a list of nodes. Null entries and repeated nodes are dropped.
 */
public class SimpleSelectionModel extends SelectionModel {
	private DocumentNode[] selection = new DocumentNode[0];

	public synchronized DocumentNode[] getSelection() {
		return selection.clone();
	}

	public boolean setSelection(DocumentNode[] nodes) {
		List<DocumentNode> list = new ArrayList<DocumentNode>();
		if (nodes != null) {
			for (DocumentNode n : nodes) {
				if (n != null && !list.contains(n))
					list.add(n);
			}
		}
		DocumentNode[] newSelection = DocumentNodeUtils.toDocumentNodeArray(list);
		DocumentNode[] oldSelection = getSelection();
		// The same nodes in the same order fire nothing and return false.
		if (Arrays.equals(oldSelection, newSelection))
			return false;
		fireSelectionChanging(oldSelection, newSelection);
		// Only the swap is locked; listeners run outside the lock.
		synchronized (this) {
			selection = newSelection;
		}
		fireSelectionChanged(oldSelection, newSelection);
		return true;
	}

	/** Adds the nodes after those already selected. */
	public void addObjects(DocumentNode[] nodes) {
		List<DocumentNode> list = new ArrayList<DocumentNode>(Arrays.asList(getSelection()));
		// Selection [a, b] plus [b, c] gives [a, b, b, c]; setSelection drops the second b,
		// leaving [a, b, c].
		list.addAll(Arrays.asList(nodes));
		setSelection(DocumentNodeUtils.toDocumentNodeArray(list));
	}

	/** Unselects the nodes. */
	public void removeObjects(DocumentNode[] nodes) {
		List<DocumentNode> list = new ArrayList<DocumentNode>(Arrays.asList(getSelection()));
		list.removeAll(Arrays.asList(nodes));
		setSelection(DocumentNodeUtils.toDocumentNodeArray(list));
	}
}
