package com.t4l.awt;

import java.awt.Rectangle;

/** Repaints the area a view shows items of a document in. */
public abstract class Repaintable {

	/** @return the area the items cover in the view, or null when none is shown. */
	public abstract Rectangle getBounds(Object[] items);

	public abstract void repaint(Rectangle rect);

	public abstract void repaintAll();

	public void repaint(Object item) {
		repaint(new Object[] { item });
	}

	/** Repaints the area the items cover. */
	public void repaint(Object[] items) {
		Rectangle r = getBounds(items);
		// getBounds gives null when none of the items is shown, and then nothing is repainted.
		if (r != null)
			repaint(r);
	}
}
