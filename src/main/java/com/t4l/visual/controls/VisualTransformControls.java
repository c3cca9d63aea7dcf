package com.t4l.visual.controls;

import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualMember;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Handles around each selected member: in scaling mode eight squares on the corners and sides of
 * its bounds, dragged to stretch it (a corner with shift keeps its proportions); in rotating mode
 * round handles on the corners, dragged to turn it about its center. The change is made, as one
 * undoable step, when the drag ends; a flip asked for during a drag is made with it.
 */
public class VisualTransformControls extends VisualComponentControls {
	public static final int MODE_SCALING = 0;
	public static final int MODE_ROTATING = 1;

	private int mode = MODE_SCALING;
	/** The drag under way: the member, the handle (0 to 7 from the top left, clockwise), its bounds. */
	private VisualMember dragged;
	/**
	 * Even handles are corners, odd ones the middles of sides.
	 */
	private int handle;
	private Rectangle2D startBounds;
	private Point2D start, current;
	private boolean keepProportions, flipX, flipY;

	public VisualTransformControls(DocumentEditor editor) {
		super(editor);
	}

	public int getMode() {
		return mode;
	}

	/** @return true if the mode changed (the view repaints). */
	public boolean setMode(int mode) {
		if (this.mode == mode)
			return false;
		this.mode = mode;
		fireStateChanged();
		return true;
	}

	/** During a drag, mirrors the change being made left to right; otherwise false (nothing done). */
	public boolean flipHorizontal() {
		if (dragged == null)
			return false;
		flipX = !flipX;
		return true;
	}

	public boolean flipVertical() {
		if (dragged == null)
			return false;
		flipY = !flipY;
		return true;
	}

	private static Point2D[] getHandlePoints(Rectangle2D r) {
		double x0 = r.getMinX(), x1 = r.getCenterX(), x2 = r.getMaxX(), y0 = r.getMinY(), y1 = r.getCenterY(), y2 = r.getMaxY();
		// The order follows the handle numbers: top left, top, top right, right, bottom right,
		// bottom, bottom left, left.
		return new Point2D[] { new Point2D.Double(x0, y0), new Point2D.Double(x1, y0), new Point2D.Double(x2, y0), new Point2D.Double(x2, y1),
				new Point2D.Double(x2, y2), new Point2D.Double(x1, y2), new Point2D.Double(x0, y2), new Point2D.Double(x0, y1) };
	}

	public void paint(Graphics2D g, double scale) {
		if (!isActive())
			return;
		for (VisualMember m : getTargets()) {
			Rectangle2D r = m == dragged ? getDragBounds() : m.getBounds();
			g.setColor(HANDLE_COLOR);
			g.setStroke(new BasicStroke((float) (1 / scale)));
			g.draw(r);
			Point2D[] points = getHandlePoints(r);
			for (int a = 0; a < points.length; a++) {
				// Rotating shows only the corner handles.
				if (mode == MODE_SCALING || a % 2 == 0)
					paintHandle(g, points[a], scale, mode == MODE_ROTATING);
			}
		}
	}

	public boolean mousePressed(Point2D p, double scale, int modifiers) {
		if (!isActive())
			return false;
		for (VisualMember m : getTargets()) {
			// A member flat in either direction gets no handles, since scaling divides by its
			// start width and height.
			if (m.getBounds().getWidth() <= 0 || m.getBounds().getHeight() <= 0)
				continue;
			Point2D[] points = getHandlePoints(m.getBounds());
			for (int a = 0; a < points.length; a++) {
				if ((mode == MODE_SCALING || a % 2 == 0) && handle(points[a], scale).contains(p)) {
					dragged = m;
					handle = a;
					startBounds = m.getBounds();
					// start is also the reference angle for a rotation.
					start = current = p;
					// Flips belong to one drag and start cleared.
					flipX = flipY = false;
					return true;
				}
			}
		}
		return false;
	}

	public void mouseDragged(Point2D p, int modifiers) {
		current = p;
		keepProportions = (modifiers & InputEvent.SHIFT_DOWN_MASK) != 0;
	}

	public void mouseReleased(Point2D p, int modifiers) {
		if (dragged == null)
			return;
		// The release point and modifiers count as the last drag step, so shift held at release
		// decides the proportions.
		mouseDragged(p, modifiers);
		AffineTransform t = getDragTransform();
		VisualMember m = dragged;
		dragged = null;
		// A click without movement gives the identity and records no undo step.
		if (!t.isIdentity())
			transform(new VisualMember[] { m }, t);
	}

	/** The stretched bounds while scaling. */
	private Rectangle2D getDragBounds() {
		// Rotating keeps the start bounds, so the frame stays unturned during the drag.
		if (mode != MODE_SCALING)
			return startBounds;
		double x0 = startBounds.getMinX(), x1 = startBounds.getMaxX(), y0 = startBounds.getMinY(), y1 = startBounds.getMaxY();
		// Each handle moves only its own edges: 0, 6 and 7 the left; 2 to 4 the right; 0 to 2 the
		// top; 4 to 6 the bottom. Side handles leave the other axis as it was.
		if (handle == 0 || handle == 6 || handle == 7)
			x0 = current.getX();
		if (handle >= 2 && handle <= 4)
			x1 = current.getX();
		if (handle <= 2)
			y0 = current.getY();
		if (handle >= 4 && handle <= 6)
			y1 = current.getY();
		// At least 1 each way, so the scale never reaches zero; dragging past the opposite edge
		// gives the size on the other side, not a mirror image.
		double w = Math.max(1, Math.abs(x1 - x0)), h = Math.max(1, Math.abs(y1 - y0));
		if (keepProportions && handle % 2 == 0) {
			// The larger ratio wins. Example: 100 by 50 dragged to 150 by 60 gives s = max(1.5,
			// 1.2) = 1.5, so 150 by 75.
			double s = Math.max(w / startBounds.getWidth(), h / startBounds.getHeight());
			w = startBounds.getWidth() * s;
			h = startBounds.getHeight() * s;
			// the corner opposite the handle stays put
			if (handle == 0 || handle == 6)
				x0 = x1 - w;
			if (handle == 0 || handle == 2)
				y0 = y1 - h;
		}
		return new Rectangle2D.Double(Math.min(x0, x1), Math.min(y0, y1), w, h);
	}

	private AffineTransform getDragTransform() {
		Rectangle2D to = getDragBounds();
		AffineTransform t = new AffineTransform();
		if (mode == MODE_ROTATING) {
			double cx = startBounds.getCenterX(), cy = startBounds.getCenterY();
			// The turn from the press point to the mouse about the start centre. Example: pressed
			// right of the centre (angle 0) with the mouse straight below (pi/2, y pointing down)
			// gives a quarter turn clockwise on screen.
			double angle = Math.atan2(current.getY() - cy, current.getX() - cx) - Math.atan2(start.getY() - cy, start.getX() - cx);
			t.rotate(angle, cx, cy);
		} else {
			// Read bottom up: move the start corner to the origin, scale, then move to the new
			// corner. Example: (10, 10, 100, 50) to (10, 10, 200, 50) scales x by 2 and leaves the
			// left edge at 10.
			t.translate(to.getX(), to.getY());
			t.scale(to.getWidth() / startBounds.getWidth(), to.getHeight() / startBounds.getHeight());
			t.translate(-startBounds.getX(), -startBounds.getY());
		}
		if (flipX || flipY) {
			// The mirror is about the centre of the new bounds and, through concatenate, applies
			// after t.
			AffineTransform f = AffineTransform.getTranslateInstance(to.getCenterX(), to.getCenterY());
			f.scale(flipX ? -1 : 1, flipY ? -1 : 1);
			f.translate(-to.getCenterX(), -to.getCenterY());
			f.concatenate(t);
			t = f;
		}
		return t;
	}
}
