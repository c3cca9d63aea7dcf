package com.t4l.doc;

import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The nodes selected in a document editor, the first of them being the leading selection.
 * Pre-change listeners hear a change while the old selection is still in place, change listeners
 * once the new one is.
 */
public abstract class SelectionModel {
	/**
	 * Copy-on-write, so a listener may add or remove listeners while an event is being fired.
	 */
	private final List<SelectionListener> preChangeListeners = new CopyOnWriteArrayList<SelectionListener>();
	private final List<SelectionListener> changeListeners = new CopyOnWriteArrayList<SelectionListener>();

	/**
	 * @return a copy of the selected nodes, the leading selection first.
	 */
	public abstract DocumentNode[] getSelection();

	/**
	 * Selects the nodes (null or empty selects nothing), the first being the leading selection.
	 * 
	 * @return true if the selection changed.
	 */
	public abstract boolean setSelection(DocumentNode[] nodes);

	public void addPreChangeListener(SelectionListener l) {
		preChangeListeners.add(l);
	}

	public void addChangeListener(SelectionListener l) {
		changeListeners.add(l);
	}

	/**
	 * Removes from both lists, so this one call undoes addPreChangeListener as well as
	 * addChangeListener.
	 */
	public void removeChangeListener(SelectionListener l) {
		changeListeners.remove(l);
		preChangeListeners.remove(l);
	}

	protected void fireSelectionChanging(DocumentNode[] oldSelection, DocumentNode[] newSelection) {
		// The arrays are cloned for each listener, so one listener changing them does not change
		// what the next one sees. Neither array may be null.
		for (SelectionListener l : preChangeListeners)
			l.selectionChanged(this, oldSelection.clone(), newSelection.clone());
	}

	protected void fireSelectionChanged(DocumentNode[] oldSelection, DocumentNode[] newSelection) {
		for (SelectionListener l : changeListeners)
			l.selectionChanged(this, oldSelection.clone(), newSelection.clone());
	}

	public boolean contains(DocumentNode node) {
		for (DocumentNode n : getSelection()) {
			// Nodes are compared by identity, not by equals.
			if (n == node)
				return true;
		}
		return false;
	}

	public int getSelectionSize() {
		return getSelection().length;
	}

	/**
	 * @return the first selected node, or null.
	 */
	public DocumentNode getLeadingSelection() {
		// A single getSelection call, so the length test and the read see the same copy.
		DocumentNode[] s = getSelection();
		return s.length == 0 ? null : s[0];
	}

	/**
	 * Makes the node the leading selection, selecting it alone if it was not selected.
	 */
	public void setLeadingSelection(DocumentNode node) {
		// A node that was not selected replaces the whole selection.
		if (!contains(node)) {
			setSingleSelection(node);
			return;
		}
		// The node moves to the front and the others keep their order: A, B, C with C leading
		// become C, A, B.
		List<DocumentNode> list = new ArrayList<DocumentNode>();
		list.add(node);
		for (DocumentNode n : getSelection()) {
			if (n != node)
				list.add(n);
		}
		setSelection(DocumentNodeUtils.toDocumentNodeArray(list));
	}

	public void setSingleSelection(DocumentNode node) {
		setSelection(node == null ? new DocumentNode[0] : new DocumentNode[] { node });
	}

	/**
	 * @return the selected nodes of that type, in selection order.
	 */
	public <T> T[] getSelection(Class<T> type) {
		return DocumentNodeUtils.isolateInstancesOf(getSelection(), type);
	}

	/**
	 * @return the selected nodes of either type, in selection order.
	 */
	public DocumentNode[] getSelection(Class<?> type1, Class<?> type2) {
		List<DocumentNode> list = new ArrayList<DocumentNode>();
		for (DocumentNode n : getSelection()) {
			// A node of both types is listed once, in its place.
			if (type1.isInstance(n) || type2.isInstance(n))
				list.add(n);
		}
		return DocumentNodeUtils.toDocumentNodeArray(list);
	}

	/**
	 * @return the selected nodes that have no selected descendant: the innermost of nested
	 *         selections.
	 */
	public DocumentNode[] getLeafObjects() {
		DocumentNode[] selection = getSelection();
		List<DocumentNode> list = new ArrayList<DocumentNode>();
		// A node is kept when it is an ancestor of none of the selected nodes. For example, a
		// selected group together with a selected member of it gives just the member. The cost
		// grows with the square of the selection size.
		for (DocumentNode n : selection) {
			boolean leaf = true;
			for (DocumentNode other : selection)
				leaf = leaf && !n.isAncestorOf(other);
			if (leaf)
				list.add(n);
		}
		return DocumentNodeUtils.toDocumentNodeArray(list);
	}
}
