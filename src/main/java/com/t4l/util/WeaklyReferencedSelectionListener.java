package com.t4l.util;

import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.DocumentNode;

import java.lang.ref.WeakReference;

/**
 * A selection listener that holds its owner weakly, so a document's selection model does not keep
 * a closed view alive. Changes reach
 * {@link #selectionChanged(Object, SelectionModel, DocumentNode[], DocumentNode[])} while the
 * owner exists; once it is collected the listener removes itself from the model.
 */
public abstract class WeaklyReferencedSelectionListener<T> implements SelectionListener {
	private final WeakReference<T> owner;

	public WeaklyReferencedSelectionListener(T owner) {
		this.owner = new WeakReference<T>(owner);
	}

	public abstract void selectionChanged(T owner, SelectionModel selectionModel, DocumentNode[] oldSelection,
			DocumentNode[] newSelection);

	public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection,
			DocumentNode[] newSelection) {
		// Held strongly in a local for the call. Once the owner is collected, this change is
		// dropped and the listener detaches from the model that sent it.
		T t = owner.get();
		if (t != null)
			selectionChanged(t, selectionModel, oldSelection, newSelection);
		else
			selectionModel.removeChangeListener(this);
	}
}
