package com.t4l.visual;

import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.HasStroke;
import com.t4l.awt.SimpleVectorizer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

/**
 * A drawn shape: an outline filled with a paint and drawn with a stroke. The outline is stretched
 * into the member's bounds. A shape being drawn (a freehand sketch, a polygon) is unfinished until
 * the drawing ends.
 */
public class VisualShape extends VisualMember implements HasOptionalFill, HasStroke {
	static final String SHAPE_KEY = "shape";
	static final String FILL_KEY = "fill";
	static final String FILL_ACTIVE_KEY = "fill-active";
	static final String STROKE_KEY = "stroke";
	static final String STROKE_PAINT_KEY = "stroke-paint";
	static final String STROKE_ACTIVE_KEY = "stroke-active";
	private static final String UNFINISHED = "unfinished";
	private static final String VECTORIZER = "vectorizer";
	static final BasicStroke DEFAULT_STROKE = new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

	public VisualShape() {
	}

	/**
	 * Sets the outline.
	 * 
	 * @param keepBounds true to stretch the outline into the current bounds; false to take the
	 *            outline's own bounds.
	 */
	public void setShape(Shape shape, boolean keepBounds) {
		// A shape that is not Serializable is copied into a Path2D, so the stored value is always
		// Serializable.
		Object saved = shape instanceof Serializable ? shape : new Path2D.Double(shape);
		setValue(SHAPE_KEY, saved);
		if (!keepBounds)
			setUntransformedBounds(shape.getBounds2D());
		setDirty(true);
	}

	/**
	 * The outline placed in the untransformed bounds, and, if transformed, then transformed onto
	 * the canvas.
	 */
	public Shape getOutline(boolean transformed) {
		Shape s = (Shape) getValue(SHAPE_KEY);
		if (s == null)
			return new Rectangle2D.Double();
		Rectangle2D from = s.getBounds2D(), to = getUntransformedBounds();
		AffineTransform t = transformed ? getTransform() : new AffineTransform();
		t.translate(to.getX(), to.getY());
		// A zero width or height (a straight line) is not stretched on that axis, avoiding a
		// division by zero. Example: an outline at 0,0 of 50 by 20 in bounds at 10,10 of 100 by 40
		// scales by 2 and 2, then moves to 10,10.
		t.scale(from.getWidth() == 0 ? 1 : to.getWidth() / from.getWidth(), from.getHeight() == 0 ? 1 : to.getHeight() / from.getHeight());
		t.translate(-from.getX(), -from.getY());
		return t.createTransformedShape(s);
	}

	public Paint getFill() {
		return (Paint) getValue(FILL_KEY);
	}

	public void setFill(Paint fill) {
		setValue(FILL_KEY, fill);
		setDirty(true);
	}

	public boolean isFillActive() {
		// The fill is on unless turned off; being on is stored as no value.
		return !Boolean.FALSE.equals(getValue(FILL_ACTIVE_KEY));
	}

	public void setFillActive(boolean b) {
		setValue(FILL_ACTIVE_KEY, b ? null : Boolean.FALSE);
		setDirty(true);
	}

	public BasicStroke getStroke() {
		BasicStroke s = (BasicStroke) getValue(STROKE_KEY);
		// Without a stored stroke the outline is 2 pixels wide, with round caps and joins.
		return s == null ? DEFAULT_STROKE : s;
	}

	public void setStroke(BasicStroke stroke) {
		setValue(STROKE_KEY, stroke);
		setDirty(true);
	}

	public Paint getStrokePaint() {
		Paint p = (Paint) getValue(STROKE_PAINT_KEY);
		return p == null ? Color.black : p;
	}

	public void setStrokePaint(Paint p) {
		setValue(STROKE_PAINT_KEY, p);
		setDirty(true);
	}

	public boolean isStrokeActive() {
		return !Boolean.FALSE.equals(getValue(STROKE_ACTIVE_KEY));
	}

	public void setStrokeActive(boolean b) {
		setValue(STROKE_ACTIVE_KEY, b ? null : Boolean.FALSE);
		setDirty(true);
	}

	/** Whether an outline is drawn: the stroke is active and has a width. */
	public boolean isStrokeVisible() {
		// A zero-width stroke is not drawn even when active.
		return isStrokeActive() && getStroke().getLineWidth() > 0;
	}

	/** False while the shape is still being drawn. */
	public boolean isFinished() {
		// Kept as a transient value; no value means finished.
		return getTransientValue(UNFINISHED) == null;
	}

	public void setFinished(boolean b) {
		setTransientValue(UNFINISHED, b ? null : Boolean.TRUE);
	}

	/** The vectorizer turning the points of a freehand sketch into this outline, or null for other shapes. */
	public SimpleVectorizer getVectorizer() {
		return (SimpleVectorizer) getTransientValue(VECTORIZER);
	}

	public void setVectorizer(SimpleVectorizer v) {
		setTransientValue(VECTORIZER, v);
	}

	protected void paintContents(Graphics2D g, float tick) {
		// Painted in untransformed coordinates.
		Shape s = getOutline(false);
		// There is no fill by default, so a new shape shows only its outline.
		if (isFillActive() && getFill() != null) {
			g.setPaint(getFill());
			g.fill(s);
		}
		// The outline is drawn over the fill.
		if (isStrokeVisible()) {
			g.setPaint(getStrokePaint());
			g.setStroke(getStroke());
			g.draw(s);
		}
	}
}
