package com.t4l.visual.action;

import com.t4l.action.LockedException;
import com.t4l.geom.RectangularTransform;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;

/**
 * Gives canvases a new size; the members follow as the type says. Undo gives each canvas its old
 * size and each member its old place.
 */
public class ResizeCanvasAction extends GeometryAction {
	private static final long serialVersionUID = 1L;

	/** What the members do when their canvas is resized. */
	public enum Type {
		/** They keep their size and keep their place relative to the anchor. */
		MOVE,
		/** They are stretched with the canvas. */
		SCALE,
		/** They stay where they are. */
		NONE
	}

	private final int width, height, anchor;
	private final Type type;

	/**
	 * @param anchor the point of the canvas that stays in place, in a 3x3 grid read row by row: 0
	 *            the top left corner, 4 the center, 8 the bottom right corner
	 * @param eventKey the gesture (a spinner's changes) whose resizes undo as one, or null
	 */
	public ResizeCanvasAction(InitiatingActionContext context, VisualCanvas[] canvases, int width, int height, Type type, int anchor,
			Object eventKey) throws LockedException {
		super(context, canvases, eventKey);
		// An anchor outside 0..8 would lie off the 3x3 grid.
		if (width < 1 || height < 1 || anchor < 0 || anchor > 8)
			throw new IllegalArgumentException("Bad size or anchor: " + width + "x" + height + " @" + anchor);
		this.width = width;
		this.height = height;
		this.type = type;
		this.anchor = anchor;
	}

	protected void change(DocumentNode[] nodes) {
		for (DocumentNode n : nodes) {
			VisualCanvas c = (VisualCanvas) n;
			int w = c.getWidth(), h = c.getHeight();
			// A canvas with no width or height cannot be scaled from; it only takes the new size.
			if (type == Type.SCALE && w > 0 && h > 0) {
				// From 400x300 to 800x600, the contents stretch by 2 each way from the canvas's
				// top left corner.
				c.transformContents(new RectangularTransform((double) width / w, (double) height / h, 0, 0));
			} else if (type == Type.MOVE) {
				// anchor % 3 is the column and anchor / 3 the row, each 0, 1 or 2. With the center
				// anchor (4), growing 400 to 600 wide moves members 100 right.
				double dx = (width - w) * (anchor % 3) / 2.0, dy = (height - h) * (anchor / 3) / 2.0;
				for (VisualMember m : c.getMembers())
					m.translate(dx, dy);
			}
			// Every type ends with the new size; for NONE it is the only change.
			c.setWidth(width);
			c.setHeight(height);
		}
	}
}
