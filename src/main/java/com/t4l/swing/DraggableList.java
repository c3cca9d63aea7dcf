package com.t4l.swing;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

/**
 * A list whose rows the user reorders by dragging: pressing on a selected row and dragging shows
 * a line where the selected rows would go, and releasing moves them there (and keeps them
 * selected). A {@link DefaultListModel} is reordered directly; for other models, subclasses
 * override {@link #moveElements(int[], int)}.
 */
public class DraggableList extends JList<Object> {
	private static final long serialVersionUID = 1L;

	/** How far (in pixels) the mouse must move before a press becomes a drag. */
	private static final int DRAG_THRESHOLD = 5;

	/**
	 * The index the dragged rows would be inserted before (the model's size for the end), or -1
	 * when no drag is going on.
	 */
	protected int indicatedPosition = -1;

	private final boolean inverted;
	private Point pressPoint;
	private MouseEvent pendingPress;
	private boolean dragging;

	public DraggableList(ListModel model) {
		this(model, false);
	}

	/** @param inverted true for a list on a dark background: the drop line is drawn light */
	@SuppressWarnings("unchecked")
	public DraggableList(ListModel model, boolean inverted) {
		super(model);
		this.inverted = inverted;
		// This makes sure processMouseEvent and processMouseMotionEvent receive mouse events.
		enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
	}

	/** The first index of the element in the model, or -1. */
	public int indexOf(Object element) {
		ListModel<Object> m = getModel();
		for (int i = 0; i < m.getSize(); i++) {
			Object o = m.getElementAt(i);
			if (o == null ? element == null : o.equals(element))
				return i;
		}
		return -1;
	}

	@Override
	protected void processMouseEvent(MouseEvent e) {
		if (e.getID() == MouseEvent.MOUSE_PRESSED) {
			// Every press clears the state of the last one, so an old press is never replayed.
			pressPoint = null;
			pendingPress = null;
			int i = locationToIndex(e.getPoint());
			// locationToIndex gives the nearest row even below the last one, hence the check that
			// the press is inside the cell.
			if (SwingUtilities.isLeftMouseButton(e) && i >= 0 && isSelectedIndex(i)
					&& getCellBounds(i, i).contains(e.getPoint())) {
				pressPoint = e.getPoint();
				// The press reaches the list only if no drag follows, so the selection is kept.
				pendingPress = e;
				// Held back from JList, which would otherwise select only this row out of several
				// selected.
				return;
			}
		} else if (e.getID() == MouseEvent.MOUSE_RELEASED && dragging) {
			// The position is read before the drag state is cleared below.
			int position = indicatedPosition;
			dragging = false;
			indicatedPosition = -1;
			pressPoint = null;
			pendingPress = null;
			repaint();
			if (position >= 0)
				moveSelection(position);
		} else if (e.getID() == MouseEvent.MOUSE_RELEASED && pendingPress != null) {
			// No drag followed, so the held press reaches JList first and then the release: a
			// plain click on a selected row acts as usual.
			MouseEvent press = pendingPress;
			pendingPress = null;
			super.processMouseEvent(press);
		}
		// Every other event, releases after a drop included, still reaches JList.
		super.processMouseEvent(e);
	}

	@Override
	protected void processMouseMotionEvent(MouseEvent e) {
		if (e.getID() == MouseEvent.MOUSE_DRAGGED && pressPoint != null) {
			// The distance is straight-line, so moving 3 right and 4 down reaches exactly 5 and
			// starts a drag.
			if (!dragging && pressPoint.distance(e.getPoint()) >= DRAG_THRESHOLD)
				dragging = true;
			if (dragging) {
				// The selection stays as it is while rows are dragged.
				indicatedPosition = getDropPosition(e.getPoint());
				repaint();
			}
			// Drag motion after a held press never reaches JList, so it cannot stretch the
			// selection.
			return;
		}
		super.processMouseMotionEvent(e);
	}

	/** The index rows dropped at a point would be inserted before. */
	private int getDropPosition(Point p) {
		int size = getModel().getSize();
		int i = locationToIndex(p);
		// -1 comes only from an empty list, whose drop position is 0.
		if (i < 0)
			return size;
		Rectangle r = getCellBounds(i, i);
		// In the lower half the drop goes after the row. For a row at y = 20 with height 16, y =
		// 29 is past 28, giving i + 1.
		boolean after = getLayoutOrientation() == VERTICAL ? p.y > r.y + r.height / 2 : p.x > r.x + r.width / 2;
		// A point outside the nearest cell but past its start, such as below the last row, drops
		// after it, at the end.
		if (!r.contains(p) && (getLayoutOrientation() == VERTICAL ? p.y > r.y : p.x > r.x))
			after = true;
		return after ? i + 1 : i;
	}

	private void moveSelection(int position) {
		int[] selected = getSelectedIndices();
		if (selected.length == 0)
			return;
		int start = position;
		// Each selected row above the drop point shifts the result up one. Rows 1 and 2 dropped at
		// 5 end up selected as 3 to 4.
		for (int i : selected) {
			if (i < position)
				start--;
		}
		if (moveElements(selected, position))
			setSelectionInterval(start, start + selected.length - 1);
	}

	/**
	 * Moves the elements at the (ascending) indices so that they stand, in their order, before
	 * the element that was at <code>position</code> (or at the end).
	 * 
	 * @return true if they were moved; this list only moves elements of a
	 *         {@link DefaultListModel}
	 */
	@SuppressWarnings("unchecked")
	protected boolean moveElements(int[] indices, int position) {
		if (!(getModel() instanceof DefaultListModel))
			return false;
		DefaultListModel<Object> m = (DefaultListModel<Object>) getModel();
		Object[] moved = new Object[indices.length];
		int insert = position;
		// Removing from the highest index down keeps the lower indices valid. Rows {1, 2} at 5:
		// insert becomes 3, and they go in at 3 and 4. Dropped at 2, they come back at 1,
		// unchanged.
		for (int i = indices.length - 1; i >= 0; i--) {
			moved[i] = m.remove(indices[i]);
			if (indices[i] < position)
				insert--;
		}
		for (int i = 0; i < moved.length; i++)
			m.add(insert + i, moved[i]);
		return true;
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
		int size = getModel().getSize();
		// An empty list has no cell to draw the line at.
		if (!dragging || indicatedPosition < 0 || size == 0)
			return;
		boolean end = indicatedPosition >= size;
		// A drop at the end draws at the far edge of the last row.
		Rectangle r = getCellBounds(end ? size - 1 : indicatedPosition, end ? size - 1 : indicatedPosition);
		g.setColor(inverted ? Color.white : Color.black);
		if (getLayoutOrientation() == VERTICAL)
			g.fillRect(r.x, (end ? r.y + r.height : r.y) - 1, r.width, 2);
		else
			g.fillRect((end ? r.x + r.width : r.x) - 1, r.y, 2, r.height);
	}
}
