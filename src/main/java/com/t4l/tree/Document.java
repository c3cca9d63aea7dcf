package com.t4l.tree;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A document: one tree of nodes under a root, the lock that writers hold while they read it, and
 * the change events of all its nodes.
 */
public abstract class Document {
	private final ReentrantLock lock = new ReentrantLock();
	/**
	 * A listener may add or remove listeners while an event is sent; the loop keeps going over the
	 * list as it was when sending began.
	 */
	private final CopyOnWriteArrayList<PropertyChangeListener> listeners = new CopyOnWriteArrayList<PropertyChangeListener>();

	public abstract DocumentNode getRoot();

	/**
	 * @return the node of this document with that ID, or null.
	 */
	public abstract DocumentNode getObjectByID(long id);

	/**
	 * Held while the document is read as a whole (saving, exporting), so edits wait for it.
	 */
	public Lock getDocumentLock() {
		return lock;
	}

	/**
	 * Document-wide settings are the values of the root node.
	 */
	public Object getValue(Object key) {
		DocumentNode root = getRoot();
		// A document with no root has no settings.
		return root == null ? null : root.getValue(key);
	}

	/**
	 * The listener hears every change of every node in this document: the event's source is the
	 * node, its property name the value's key (or {@link DocumentNode#CHILDREN_PROPERTY}).
	 */
	public void addPropertyChangeListener(PropertyChangeListener l) {
		// Adding the same listener twice still gives one call per change.
		listeners.addIfAbsent(l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
		listeners.remove(l);
	}

	void fireChange(DocumentNode source, String property, Object oldValue, Object newValue) {
		// No event object is built while nobody listens.
		if (listeners.isEmpty())
			return;
		PropertyChangeEvent e = new PropertyChangeEvent(source, property, oldValue, newValue);
		for (PropertyChangeListener l : listeners) {
			l.propertyChange(e);
		}
	}
}
