package com.t4l.visual.controls;

import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;

/**
 * Node handles on the points of each selected (finished) shape's outline, dragged to move a point;
 * the outline changes, as one undoable step, when the drag ends.
 */
public class VisualShapeControls extends VisualComponentControls {
	/**
	 * Set only from a press on a node until the release; while set, paint draws that shape with
	 * its node at the mouse.
	 */
	private VisualShape dragged;
	private int node;
	private Point2D current;

	public VisualShapeControls(DocumentEditor editor) {
		super(editor);
	}

	/** The node handles of the canvas view (null for no view). */
	public static VisualShapeControls get(VisualCanvasPanel panel) {
		return get(panel, VisualShapeControls.class);
	}

	public void paint(Graphics2D g, double scale) {
		if (!isActive())
			return;
		for (VisualMember m : getTargets()) {
			if (!(m instanceof VisualShape) || !((VisualShape) m).isFinished())
				continue;
			Shape outline = getOutline((VisualShape) m);
			g.setColor(HANDLE_COLOR);
			g.setStroke(new BasicStroke((float) (1 / scale)));
			g.draw(outline);
			for (Point2D p : getNodes(outline))
				paintHandle(g, p, scale, false);
		}
	}

	/** The outline on the canvas, with the node being dragged where the mouse is. */
	private Shape getOutline(VisualShape s) {
		Shape outline = s.getOutline(true);
		// The node moves in the transformed outline, so current stays in canvas coordinates until
		// the release.
		return s == dragged ? moveNode(outline, node, current) : outline;
	}

	public boolean mousePressed(Point2D p, double scale, int modifiers) {
		if (!isActive())
			return false;
		for (VisualMember m : getTargets()) {
			if (m instanceof VisualShape && ((VisualShape) m).isFinished()) {
				// Nodes are tested on the transformed outline, in canvas coordinates; the first
				// target with a node under the mouse takes the drag.
				int i = hit(getNodes(((VisualShape) m).getOutline(true)), p, scale);
				if (i != -1) {
					dragged = (VisualShape) m;
					node = i;
					current = p;
					return true;
				}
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
		VisualShape s = dragged;
		// Cleared first, so a release whose transform can't be inverted still ends the drag.
		dragged = null;
		try {
			// the point goes back through the member's transform into its untransformed outline
			Point2D q = s.getTransform().inverseTransform(p, null);
			Shape before = s.getOutline(false);
			// Both outlines are untransformed, so undoing restores exactly the outline read here.
			change(s, ChangeAction.SHAPE, before, moveNode(before, node, q));
		} catch (NoninvertibleTransformException e) {
			// a member squashed flat has no nodes to move
		}
	}
}
