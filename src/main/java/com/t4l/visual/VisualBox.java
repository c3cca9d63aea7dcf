package com.t4l.visual;

import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.HasStroke;
import com.t4l.geom.RectangularTransform;
import com.t4l.tree.DocumentNode;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;

/**
 * A box holding members: a filled and outlined rectangle whose members are drawn inside it
 * (clipped to it) and move and stretch with it. A box is never a button, link or exported picture.
 */
public class VisualBox extends VisualMember implements HasOptionalFill, HasStroke {
	static final String FILL_KEY = "fill";
	static final String STROKE_KEY = "stroke";
	static final String STROKE_PAINT_KEY = "stroke-paint";

	VisualBox() {
	}

	public VisualBox(Rectangle2D bounds, Paint fill) {
		setUntransformedBounds(bounds);
		setValue(FILL_KEY, fill);
	}

	public boolean isAcceptableChild(DocumentNode child) {
		return child instanceof VisualMember;
	}

	/** Moves and stretches the members with the box. */
	public void setUntransformedBounds(Rectangle2D r) {
		// The old bounds are read before they change, so members can be mapped from the old
		// rectangle to the new one.
		Rectangle2D old = getUntransformedBounds();
		super.setUntransformedBounds(r);
		// A box with no width or height has nothing to stretch from, so its members stay where
		// they are.
		if (old.getWidth() > 0 && old.getHeight() > 0) {
			RectangularTransform t = new RectangularTransform(old, r);
			for (DocumentNode child : getChildArray()) {
				if (child instanceof VisualMember)
					((VisualMember) child).transform(t);
			}
		}
	}

	public Paint getFill() {
		return (Paint) getValue(FILL_KEY);
	}

	public void setFill(Paint fill) {
		setValue(FILL_KEY, fill);
		setDirty(true);
	}

	public boolean isFillActive() {
		return getFill() != null;
	}

	/** The outline's stroke, or null for none. */
	public BasicStroke getStroke() {
		return (BasicStroke) getValue(STROKE_KEY);
	}

	public void setStroke(BasicStroke stroke, Paint paint) {
		setValue(STROKE_KEY, stroke);
		setValue(STROKE_PAINT_KEY, paint);
		setDirty(true);
	}

	protected void paintContents(Graphics2D g, float tick) {
		Rectangle2D r = getUntransformedBounds();
		// With a null fill, nothing is filled.
		if (getFill() != null) {
			g.setPaint(getFill());
			g.fill(r);
		}
		// The clip goes on a copy, so it does not stay on g and the outline below is drawn
		// unclipped.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.clip(r);
		for (DocumentNode child : getChildArray()) {
			if (child instanceof VisualMember)
				((VisualMember) child).paint(tick, g2, true);
		}
		g2.dispose();
		// The outline is drawn last, over the members. A stroke with no paint is drawn black.
		if (getStroke() != null) {
			Paint p = (Paint) getValue(STROKE_PAINT_KEY);
			g.setPaint(p == null ? Color.black : p);
			g.setStroke(getStroke());
			g.draw(r);
		}
	}
}
