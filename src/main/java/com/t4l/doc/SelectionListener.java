package com.t4l.doc;

import com.t4l.tree.DocumentNode;

/**
 * Hears the selection of a SelectionModel change, either just before (a pre-change listener) or
 * just after.
 */
public interface SelectionListener {
	/**
	 * Each listener is given its own copies of both arrays.
	 */
	public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection, DocumentNode[] newSelection);
}
