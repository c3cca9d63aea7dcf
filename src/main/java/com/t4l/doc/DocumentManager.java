package com.t4l.doc;

import com.t4l.action.ActionManager;
import com.t4l.action.ActionManagerListener;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The document editors of a window and which of them is selected. Change listeners hear when the
 * selected editor changes. Properties set here are shared by all the editors of the window.
 */
public abstract class DocumentManager {
	private final Frame rootFrame;
	private final List<DocumentEditor> editors = new ArrayList<DocumentEditor>();
	private DocumentEditor selected;
	private final List<ChangeListener> changeListeners = new CopyOnWriteArrayList<ChangeListener>();
	private final Map<String, Object> properties = new HashMap<String, Object>();
	private final List<ActionManagerListener> actionListeners = new CopyOnWriteArrayList<ActionManagerListener>();
	/** The undo queues the action listeners were given to. */
	private final List<ActionManager> heardManagers = new ArrayList<ActionManager>();

	protected DocumentManager(Frame rootFrame) {
		this.rootFrame = rootFrame;
	}

	/** The window that holds the editors. */
	public Frame getRootFrame() {
		return rootFrame;
	}

	/** Whether one more editor may be added now. */
	public abstract boolean canAddDocumentEditor();

	/**
	 * @return false if no more editors may be added (the editor is then not added).
	 */
	public boolean addDocumentEditor(DocumentEditor editor) {
		synchronized (editors) {
			// Adding an editor that is already here returns true and fires no change.
			if (editors.contains(editor))
				return true;
			if (!canAddDocumentEditor())
				return false;
			editors.add(editor);
		}
		// The listeners are added and told outside the lock, so they may call back into this
		// manager.
		listenTo(editor);
		fireStateChanged();
		return true;
	}

	/** Hears the actions performed, undone or redone in every editor of this manager, now and later. */
	public void addActionListener(ActionManagerListener l) {
		actionListeners.add(l);
		for (DocumentEditor e : getDocumentEditors()) {
			ActionManager am = e.getActionManager();
			// A queue that is already heard gets only the new listener. Any other queue goes
			// through listenTo, which adds every listener, this one included, since it was added
			// to the list above.
			if (am != null && heardManagers.contains(am))
				am.addActionListener(l);
			else
				listenTo(e);
		}
	}

	private void listenTo(DocumentEditor editor) {
		ActionManager am = editor.getActionManager();
		synchronized (heardManagers) {
			// A queue shared by several editors is listened to once, so each listener hears each
			// action once.
			if (am == null || heardManagers.contains(am))
				return;
			heardManagers.add(am);
		}
		for (ActionManagerListener l : actionListeners)
			am.addActionListener(l);
	}

	public void removeAllDocumentEditors() {
		synchronized (editors) {
			if (editors.isEmpty())
				return;
			editors.clear();
			// The selection is cleared with the editors, so it is always one of them or null.
			selected = null;
		}
		fireStateChanged();
	}

	public DocumentEditor[] getDocumentEditors() {
		synchronized (editors) {
			return editors.toArray(new DocumentEditor[editors.size()]);
		}
	}

	/** The editor the window's controls act on, or null. */
	public DocumentEditor getSelectedDocumentEditor() {
		synchronized (editors) {
			return selected;
		}
	}

	/** Selects one of this manager's editors (or none, with null). */
	public void setSelectedDocumentEditor(DocumentEditor editor) {
		synchronized (editors) {
			if (editor != null && !editors.contains(editor))
				throw new IllegalArgumentException("The editor was not added.");
			// Selecting the editor that is already selected fires no change.
			if (selected == editor)
				return;
			selected = editor;
		}
		fireStateChanged();
	}

	public void addChangeListener(ChangeListener l) {
		changeListeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		changeListeners.remove(l);
	}

	/**
	 * Listeners run on the caller's thread. The copy-on-write list lets a listener remove itself
	 * while the event is being sent.
	 */
	protected void fireStateChanged() {
		ChangeEvent e = new ChangeEvent(this);
		for (ChangeListener l : changeListeners)
			l.stateChanged(e);
	}

	/** A property shared by the window's editors, or the default if it is not set. */
	public Object get(String key, Object defaultValue) {
		synchronized (properties) {
			Object value = properties.get(key);
			// No property holds null, since set removes the key instead, so null here always means
			// unset.
			return value == null ? defaultValue : value;
		}
	}

	/** Sets a property shared by the window's editors; null removes it. */
	public void set(String key, Object value) {
		synchronized (properties) {
			if (value == null)
				properties.remove(key);
			else
				properties.put(key, value);
		}
	}
}
