package com.t4l.swing;

import com.t4l.util.WeaklyReferencedListener;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.util.List;

import javax.swing.JList;
import javax.swing.ListModel;

/**
 * A list whose selected elements can be dragged out of it to other components (copied): a drag
 * gesture starts a drag of {@link #getTransferable()}. Dragging is on while
 * {@link #getDragEnabled()} is true (the default).
 */
public class DragList extends JList<Object> implements DragGestureListener, DragSourceListener {
	private static final long serialVersionUID = 1L;

	protected final DragSource dragSource = new DragSource();
	private boolean dragEnabled = true;

	@SuppressWarnings("unchecked")
	public DragList(ListModel model) {
		super(model);
		// This list hears its own drag gestures; drags only copy, never move.
		dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY, this);
	}

	/** Turns dragging out of this list on or off (Swing's own list dragging stays off). */
	@Override
	public void setDragEnabled(boolean b) {
		// Swing's own flag is not passed on, so only this class's drag runs.
		dragEnabled = b;
	}

	@Override
	public boolean getDragEnabled() {
		return dragEnabled;
	}

	/** The data a drag carries: the text of the selected elements, one a line; null for none. */
	protected Transferable getTransferable() {
		List<Object> values = getSelectedValuesList();
		// With nothing selected there is no transferable, and so no drag.
		if (values.isEmpty())
			return null;
		StringBuilder sb = new StringBuilder();
		for (Object o : values) {
			// Lines are separated, with no trailing newline: "a" and "b" give "a\nb".
			if (sb.length() > 0)
				sb.append('\n');
			// Each element is written by its toString; a null element gives "null".
			sb.append(o);
		}
		return new StringSelection(sb.toString());
	}

	public void dragGestureRecognized(DragGestureEvent e) {
		if (!getDragEnabled())
			return;
		Transferable t = getTransferable();
		if (t == null)
			return;
		try {
			dragSource.startDrag(e, null, t, new WeaklyReferencedListener(this));
		} catch (InvalidDnDOperationException ex) {
			System.err.println(ex.getLocalizedMessage());
		}
	}

	/**
	 * As a drag source this list needs no response to these events.
	 */
	public void dragEnter(DragSourceDragEvent e) {
	}

	public void dragOver(DragSourceDragEvent e) {
	}

	public void dropActionChanged(DragSourceDragEvent e) {
	}

	public void dragExit(DragSourceEvent e) {
	}

	public void dragDropEnd(DragSourceDropEvent e) {
	}
}
