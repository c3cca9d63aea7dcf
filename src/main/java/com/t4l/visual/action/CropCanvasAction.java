package com.t4l.visual.action;

import com.t4l.action.LockedException;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;

import java.awt.geom.Rectangle2D;

/**
 * Crops canvases to a rectangle: each canvas takes the rectangle's size and its members move so
 * what was at the rectangle's corner is at the canvas's corner. Undo gives the old sizes and
 * places back.
 */
public class CropCanvasAction extends GeometryAction {
	private static final long serialVersionUID = 1L;

	private final Rectangle2D rectangle;

	public CropCanvasAction(InitiatingActionContext context, VisualCanvas[] canvases, Rectangle2D rectangle) throws LockedException {
		super(context, canvases, null);
		// Sides under 1 are refused; the canvas takes the sides rounded to whole units.
		if (rectangle.getWidth() < 1 || rectangle.getHeight() < 1)
			throw new IllegalArgumentException("Empty crop rectangle: " + rectangle);
		// The rectangle is copied, so later changes to the caller's rectangle do not reach the
		// action.
		this.rectangle = new Rectangle2D.Double(rectangle.getX(), rectangle.getY(), rectangle.getWidth(), rectangle.getHeight());
	}

	protected void change(DocumentNode[] nodes) {
		for (DocumentNode n : nodes) {
			VisualCanvas c = (VisualCanvas) n;
			for (VisualMember m : c.getMembers())
				m.translate(-rectangle.getX(), -rectangle.getY());
			// A width of 99.5 gives 100.
			c.setWidth((int) Math.round(rectangle.getWidth()));
			c.setHeight((int) Math.round(rectangle.getHeight()));
		}
	}
}
