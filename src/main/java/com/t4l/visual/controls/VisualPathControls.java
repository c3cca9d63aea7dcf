package com.t4l.visual.controls;

import com.t4l.doc.DocumentEditor;
import com.t4l.obj.animation.ObjectAnimationSequence;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.Hashtable;
import java.util.List;

/**
 * Animation handles: the motion path of each selected member's object animation, drawn from the
 * member's center, with a handle on each point of the path; dragging one reshapes the path, as one
 * undoable step, when the drag ends.
 */
public class VisualPathControls extends VisualComponentControls {
	private VisualMember dragged;
	private int node;
	private Point2D current;

	public VisualPathControls(DocumentEditor editor) {
		super(editor);
	}

	/** The animation handles of the canvas view (null for no view). */
	public static VisualPathControls get(VisualCanvasPanel panel) {
		return get(panel, VisualPathControls.class);
	}

	private static ObjectAnimationSequence getSequence(VisualMember m) {
		ObjectAnimationSequence s = m.getObjectAnimationSequence();
		// Only an enabled sequence on a member that supports object animation counts.
		return s != null && s.isEnabled() && m.isObjectAnimationSupported() ? s : null;
	}

	/** The member's motion path moved so it starts at the member's center. */
	private static Shape getPlacedPath(VisualMember m, ObjectAnimationSequence s) {
		Shape path = s.getPath();
		List<Point2D> nodes = getNodes(path);
		if (nodes.isEmpty())
			return path;
		Point2D start = nodes.get(0);
		// Shifts the path so its first point is the member's center: a path starting at (0,0) on a
		// member centered at (50,30) moves by (50,30).
		return AffineTransform.getTranslateInstance(m.getBounds().getCenterX() - start.getX(), m.getBounds().getCenterY() - start.getY())
				.createTransformedShape(path);
	}

	public void paint(Graphics2D g, double scale) {
		if (!isActive())
			return;
		for (VisualMember m : getTargets()) {
			ObjectAnimationSequence s = getSequence(m);
			if (s == null)
				continue;
			Shape path = getPlacedPath(m, s);
			if (m == dragged)
				path = moveNode(path, node, current);
			g.setColor(HANDLE_COLOR);
			// Dashes 4 pixels long with 4-pixel gaps, at any zoom.
			g.setStroke(new BasicStroke((float) (1 / scale), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] { (float) (4 / scale) }, 0));
			g.draw(path);
			List<Point2D> nodes = getNodes(path);
			// Starts at 1: the first point sits on the member's center and gets no handle.
			for (int a = 1; a < nodes.size(); a++)
				paintHandle(g, nodes.get(a), scale, true);
		}
	}

	public boolean mousePressed(Point2D p, double scale, int modifiers) {
		if (!isActive())
			return false;
		for (VisualMember m : getTargets()) {
			ObjectAnimationSequence s = getSequence(m);
			int i = s == null ? -1 : hit(getNodes(getPlacedPath(m, s)), p, scale);
			// the first point stays on the member
			if (i > 0) {
				dragged = m;
				node = i;
				current = p;
				return true;
			}
		}
		return false;
	}

	public void mouseDragged(Point2D p, int modifiers) {
		current = p;
	}

	public void mouseReleased(Point2D p, int modifiers) {
		if (dragged == null)
			return;
		VisualMember m = dragged;
		dragged = null;
		// If the sequence was turned off or removed during the drag, nothing changes.
		ObjectAnimationSequence s = getSequence(m);
		if (s == null)
			return;
		Shape placed = getPlacedPath(m, s);
		// The moved path is shifted back by the difference between the path's own start and the
		// placed start. With the path at (0,0) and the center at (50,30), a node dropped at
		// (80,30) is stored as (30,0).
		Point2D start = getNodes(placed).get(0), pathStart = getNodes(s.getPath()).get(0);
		Shape path = AffineTransform.getTranslateInstance(pathStart.getX() - start.getX(), pathStart.getY() - start.getY())
				.createTransformedShape(moveNode(placed, node, p));
		// The new sequence has the old values with the new path; the old sequence is the value
		// undo restores.
		Hashtable<String, Object> values = s.getValues();
		values.put(ObjectAnimationSequence.PATH, new java.awt.geom.Path2D.Double(path));
		change(m, ChangeAction.ANIMATION, s, new ObjectAnimationSequence(values));
	}
}
