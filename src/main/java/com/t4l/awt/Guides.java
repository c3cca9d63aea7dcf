package com.t4l.awt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The ruler guides of a canvas: horizontal guides at y positions and vertical guides at x
 * positions, in canvas coordinates. Guides can be hidden and locked; while they are locked they
 * cannot be added, moved, removed or cleared. Positions near a guide or grid line snap to it when
 * snapping is on.
 */
public class Guides {
	/** How close, in canvas units, a position must be to a guide or grid line to snap to it. */
	public static final double SNAP_DISTANCE = 5;

	/**
	 * The lists keep the order guides were added. The index taken by move and remove is a position
	 * here, and indexes after a removed guide shift down by one.
	 */
	final List<Double> horizontal = new ArrayList<Double>();
	final List<Double> vertical = new ArrayList<Double>();
	boolean visible = true, locked = false, guideSnap = false, gridSnap = false;

	public synchronized int getGuidesCount() {
		return horizontal.size() + vertical.size();
	}

	public synchronized int getHorizontalGuideCount() {
		return horizontal.size();
	}

	public synchronized int getVerticalGuideCount() {
		return vertical.size();
	}

	/** The y position of the topmost horizontal guide; throws if there is none. */
	public synchronized double getMinHorizontalGuide() {
		// An empty list makes Collections.min throw NoSuchElementException.
		return Collections.min(horizontal);
	}

	/**
	 * The y position of the lowest horizontal guide; throws NoSuchElementException if there is
	 * none.
	 */
	public synchronized double getMaxHorizontalGuide() {
		return Collections.max(horizontal);
	}

	/** The x position of the leftmost vertical guide; throws if there is none. */
	public synchronized double getMinVerticalGuide() {
		return Collections.min(vertical);
	}

	/**
	 * The x position of the rightmost vertical guide; throws NoSuchElementException if there is
	 * none.
	 */
	public synchronized double getMaxVerticalGuide() {
		return Collections.max(vertical);
	}

	/** The positions of the horizontal (y) or vertical (x) guides, in the order they were added. */
	public synchronized double[] getGuides(boolean horizontalGuides) {
		List<Double> list = horizontalGuides ? horizontal : vertical;
		double[] d = new double[list.size()];
		for (int a = 0; a < d.length; a++)
			d[a] = list.get(a);
		return d;
	}

	/** Adds a guide; returns its index, or -1 when the guides are locked. */
	public synchronized int addGuide(boolean horizontalGuide, double position) {
		if (locked)
			return -1;
		List<Double> list = horizontalGuide ? horizontal : vertical;
		// Duplicate positions are allowed.
		list.add(position);
		return list.size() - 1;
	}

	/** Moves a guide; returns false when the guides are locked. */
	public synchronized boolean moveGuide(boolean horizontalGuide, int index, double position) {
		if (locked)
			return false;
		(horizontalGuide ? horizontal : vertical).set(index, position);
		return true;
	}

	/** Removes a guide; returns false when the guides are locked. */
	public synchronized boolean removeGuide(boolean horizontalGuide, int index) {
		// Guides after the removed one move down one index.
		if (locked)
			return false;
		(horizontalGuide ? horizontal : vertical).remove(index);
		return true;
	}

	/** Removes every guide unless they are locked. */
	public synchronized void clear() {
		// While locked, this does nothing and gives no sign of it.
		if (!locked) {
			horizontal.clear();
			vertical.clear();
		}
	}

	/**
	 * Snaps a position along one axis: to the nearest guide of that axis within
	 * {@link #SNAP_DISTANCE} when guide snapping is on and the guides are visible, else to the
	 * nearest grid line within that distance when grid snapping is on. Otherwise the position is
	 * returned unchanged.
	 * 
	 * @param horizontalAxis true to snap a y position (to horizontal guides), false for x
	 * @param gridSpacing the distance between grid lines, or 0 when there is no grid
	 */
	public synchronized double snap(boolean horizontalAxis, double position, double gridSpacing) {
		// Hidden guides never attract a position, but the grid still can.
		if (guideSnap && visible) {
			// Starting at SNAP_DISTANCE limits snapping to guides within 5 units. Because of <=, a
			// guide exactly 5 away still snaps, and of two equally near guides the later one wins.
			double best = position, bestDistance = SNAP_DISTANCE;
			boolean found = false;
			for (double g : horizontalAxis ? horizontal : vertical) {
				double d = Math.abs(g - position);
				if (d <= bestDistance) {
					best = g;
					bestDistance = d;
					found = true;
				}
			}
			// A guide in range takes precedence over a grid line even when the grid line is
			// nearer.
			if (found)
				return best;
		}
		if (gridSnap && gridSpacing > 0) {
			// The nearest grid line: with spacing 20, position 43 gives 40 (3 away, snaps), while
			// 47 gives 40 (7 away, no snap).
			double line = Math.round(position / gridSpacing) * gridSpacing;
			if (Math.abs(line - position) <= SNAP_DISTANCE)
				return line;
		}
		return position;
	}

	public synchronized boolean areVisible() {
		return visible;
	}

	public synchronized void setVisible(boolean b) {
		visible = b;
	}

	public synchronized boolean areLocked() {
		return locked;
	}

	public synchronized void setLocked(boolean b) {
		locked = b;
	}

	public synchronized boolean isGuideSnapOn() {
		return guideSnap;
	}

	public synchronized void setGuideSnapOn(boolean b) {
		guideSnap = b;
	}

	public synchronized boolean isGridSnapOn() {
		return gridSnap;
	}

	public synchronized void setGridSnapOn(boolean b) {
		gridSnap = b;
	}
}
