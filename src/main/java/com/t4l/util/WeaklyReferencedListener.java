package com.t4l.util;

import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.lang.ref.WeakReference;

/**
 * Passes drag source events on to a listener held weakly, so a drag in progress (which the
 * platform may keep a reference to) does not keep a closed component alive.
 */
public class WeaklyReferencedListener implements DragSourceListener {
	/**
	 * The only reference here is weak, so the caller must keep the real listener reachable;
	 * otherwise events are dropped from the first collection on.
	 */
	private final WeakReference<DragSourceListener> listener;

	public WeaklyReferencedListener(DragSourceListener listener) {
		this.listener = new WeakReference<DragSourceListener>(listener);
	}

	public void dragEnter(DragSourceDragEvent e) {
		// Held in a local so the listener stays reachable during the call; once it is collected,
		// events are silently dropped.
		DragSourceListener l = listener.get();
		if (l != null)
			l.dragEnter(e);
	}

	public void dragOver(DragSourceDragEvent e) {
		DragSourceListener l = listener.get();
		if (l != null)
			l.dragOver(e);
	}

	public void dropActionChanged(DragSourceDragEvent e) {
		DragSourceListener l = listener.get();
		if (l != null)
			l.dropActionChanged(e);
	}

	public void dragExit(DragSourceEvent e) {
		DragSourceListener l = listener.get();
		if (l != null)
			l.dragExit(e);
	}

	public void dragDropEnd(DragSourceDropEvent e) {
		DragSourceListener l = listener.get();
		if (l != null)
			l.dragDropEnd(e);
	}
}
