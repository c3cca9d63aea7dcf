package com.t4l.visual.controls;

import com.sun.glf.goodies.GradientPaintExt;
import com.t4l.awt.HasOptionalFill;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualBox;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.BasicStroke;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fill handles: the start and end of the gradient filling each selected shape, box or canvas,
 * dragged to move them; the fill changes, as one undoable step, when the drag ends.
 */
public class VisualPaintControls extends VisualComponentControls {
	private DocumentNode dragged;
	private int end;
	private Point2D current;

	public VisualPaintControls(DocumentEditor editor) {
		super(editor);
	}

	/** The fill handles of the canvas view (null for no view). */
	public static VisualPaintControls get(VisualCanvasPanel panel) {
		return get(panel, VisualPaintControls.class);
	}

	/** The selected nodes filled with a gradient. */
	private List<DocumentNode> getFilled() {
		List<DocumentNode> list = new ArrayList<DocumentNode>();
		for (DocumentNode n : editor.getSelectionModel().getSelection()) {
			// The three node types are cast to HasOptionalFill. Only active fills that are
			// gradients count.
			if ((n instanceof VisualShape || n instanceof VisualBox || n instanceof VisualCanvas) && !n.isLocked()
					&& ((HasOptionalFill) n).isFillActive() && getEnds(((HasOptionalFill) n).getFill()) != null)
				list.add(n);
		}
		return list;
	}

	/** The start and end of a gradient, where they are drawn, or null for another paint. */
	static List<Point2D> getEnds(Paint p) {
		if (p instanceof GradientPaint)
			return Arrays.asList(((GradientPaint) p).getPoint1(), ((GradientPaint) p).getPoint2());
		if (p instanceof GradientPaintExt) {
			GradientPaintExt g = (GradientPaintExt) p;
			// The ends are kept in the gradient's own space and are returned after its transform.
			return Arrays.asList(g.getTransform().transform(g.getStart(), null), g.getTransform().transform(g.getEnd(), null));
		}
		return null;
	}

	/** The gradient with one end (0 = start) moved to the point. */
	static Paint moveEnd(Paint p, int end, Point2D to) throws NoninvertibleTransformException {
		if (p instanceof GradientPaint) {
			GradientPaint g = (GradientPaint) p;
			// end 0 moves the first point; any other value keeps it. end 1 moves the second point.
			Point2D p1 = end == 0 ? to : g.getPoint1(), p2 = end == 1 ? to : g.getPoint2();
			return new GradientPaint(p1, g.getColor1(), p2, g.getColor2(), g.isCyclic());
		}
		GradientPaintExt g = (GradientPaintExt) p;
		// The point is turned back into the gradient's own space before it is kept; a flat
		// transform throws.
		Point2D q = g.getTransform().inverseTransform(to, null);
		return new GradientPaintExt(end == 0 ? q : g.getStart(), end == 1 ? q : g.getEnd(), g.getColors(), g.getIntervals(), g.isCyclic(),
				g.getTransform());
	}

	/** A member's fill is drawn inside its transform; a canvas has none. */
	private static AffineTransform getTransform(DocumentNode n) {
		return n instanceof VisualMember ? ((VisualMember) n).getTransform() : new AffineTransform();
	}

	public void paint(Graphics2D g, double scale) {
		if (!isActive())
			return;
		for (DocumentNode n : getFilled()) {
			List<Point2D> ends = new ArrayList<Point2D>(getEnds(((HasOptionalFill) n).getFill()));
			// current is in the fill's space, so it replaces the end before the member's transform
			// is applied.
			if (n == dragged)
				ends.set(end, current);
			Graphics2D g2 = (Graphics2D) g.create();
			AffineTransform t = getTransform(n);
			List<Point2D> shown = Arrays.asList(t.transform(ends.get(0), null), t.transform(ends.get(1), null));
			g2.setColor(HANDLE_COLOR);
			g2.setStroke(new BasicStroke((float) (1 / scale)));
			g2.draw(new Line2D.Double(shown.get(0), shown.get(1)));
			for (Point2D p : shown)
				paintHandle(g2, p, scale, true);
			g2.dispose();
		}
	}

	public boolean mousePressed(Point2D p, double scale, int modifiers) {
		if (!isActive())
			return false;
		for (DocumentNode n : getFilled()) {
			try {
				AffineTransform t = getTransform(n);
				List<Point2D> ends = getEnds(((HasOptionalFill) n).getFill());
				// Handles are hit-tested in canvas coordinates, so the ends go through the
				// member's transform first.
				int i = hit(Arrays.asList(t.transform(ends.get(0), null), t.transform(ends.get(1), null)), p, scale);
				if (i != -1) {
					dragged = n;
					end = i;
					// Kept in the fill's space, so the handle follows the pointer when painted
					// through the transform.
					current = t.inverseTransform(p, null);
					return true;
				}
			} catch (NoninvertibleTransformException e) {
				// a member squashed flat shows no fill
			}
		}
		return false;
	}

	public void mouseDragged(Point2D p, int modifiers) {
		if (dragged == null)
			return;
		try {
			current = getTransform(dragged).inverseTransform(p, null);
		} catch (NoninvertibleTransformException e) {
			// keep the last point
		}
	}

	public void mouseReleased(Point2D p, int modifiers) {
		if (dragged == null)
			return;
		// Takes the release point before ending the drag. dragged is cleared before the change so
		// the next paint shows the stored fill.
		mouseDragged(p, modifiers);
		DocumentNode n = dragged;
		dragged = null;
		Paint before = ((HasOptionalFill) n).getFill();
		try {
			change(n, ChangeAction.FILL, before, moveEnd(before, end, current));
		} catch (NoninvertibleTransformException e) {
			// the gradient's own transform is flat: nothing to move
		}
	}
}
