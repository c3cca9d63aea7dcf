package com.t4l.visual;

import com.t4l.tree.DocumentNode;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

/**
 * A speech or thought bubble: a group of an outline shape (child 0, the border) around text
 * (child 1, a text box or a scroll pane of text). The kind of bubble is one number: the body's
 * shape in the high byte (RECTANGLE, ROUNDED, OVAL, CLOUD, BURST, CAPSULE) and the tail's in
 * the low byte (TAIL_NONE, TAIL_WEDGE, TAIL_CURVED, TAIL_LINE, TAIL_THOUGHT, TAIL_SHOUT). The
 * tail points at the anchor, which is kept relative to the text, so it moves and stretches with
 * the bubble. The border is laid out again around the text whenever the text moves or grows.
 */
public class VisualBubble extends VisualGroup {
	/**
	 * Body values (10 to 15) and tail values (20 to 25) each fit in a byte; setBubble checks both
	 * ranges.
	 */
	public static final int RECTANGLE = 10, ROUNDED = 11, OVAL = 12, CLOUD = 13, BURST = 14, CAPSULE = 15;
	public static final int TAIL_NONE = 20, TAIL_WEDGE = 21, TAIL_CURVED = 22, TAIL_LINE = 23, TAIL_THOUGHT = 24, TAIL_SHOUT = 25;
	static final String BUBBLE_KEY = "bubble";
	/** The anchor, in widths and heights of the text from the text's top left corner. */
	static final String ANCHOR_KEY = "bubble-anchor";
	private static final String LAYOUT = "bubble-layout";
	static final double PADDING = 10;

	/** The outline of a bubble: a shape whose stroke may be any stroke (kept as a BasicStroke). */
	public static class Border extends VisualShape {
		public void setStroke(Stroke stroke) {
			setStroke(stroke instanceof BasicStroke ? (BasicStroke) stroke : new BasicStroke(1));
		}
	}

	VisualBubble() {
	}

	/** A rounded speech bubble around the text box, its tail pointing down to the left. */
	public static VisualBubble createBubble(VisualTextBox text) {
		VisualBubble b = new VisualBubble();
		Border border = new Border();
		border.setFill(Color.white);
		border.setStroke(new BasicStroke(2));
		b.add(border);
		b.add(text);
		// 11 * 256 + 21 = 2837.
		b.setValue(BUBBLE_KEY, (ROUNDED << 8) + TAIL_WEDGE);
		// The anchor sits 10% across and three text heights below the text's top, which is two
		// heights beneath its bottom.
		b.setValue(ANCHOR_KEY, new Point2D.Double(.1, 3));
		b.layoutBorder();
		return b;
	}

	/** The outline (child 0). */
	public Border getBubbleBorder() {
		return (Border) getChildAt(0);
	}

	/** The text box or scroll pane the bubble is around (child 1). */
	VisualMember getText() {
		return (VisualMember) getChildAt(1);
	}

	/** The kind of bubble: the body's shape times 256 plus the tail's. */
	public int getBubble() {
		Number n = (Number) getValue(BUBBLE_KEY);
		// When unset, the bubble is rounded with a wedge tail.
		return n == null ? (ROUNDED << 8) + TAIL_WEDGE : n.intValue();
	}

	public void setBubble(int bubble) {
		// For example, 3094 = 12 * 256 + 22, which is OVAL with TAIL_CURVED. A negative number
		// keeps its sign through >> and fails the check.
		int body = bubble >> 8, tail = bubble & 0xff;
		if (body < RECTANGLE || body > CAPSULE || tail < TAIL_NONE || tail > TAIL_SHOUT)
			throw new IllegalArgumentException("Unknown bubble: " + bubble);
		setValue(BUBBLE_KEY, bubble);
		layoutBorder();
	}

	/** The point the tail points at, on the canvas. */
	public Point2D getBubbleAnchor() {
		Rectangle2D t = getText().getUntransformedBounds();
		Point2D a = (Point2D) getValue(ANCHOR_KEY);
		// The anchor scales with the text: doubling the text's width doubles the anchor's distance
		// from the text's left edge.
		return new Point2D.Double(t.getX() + a.getX() * t.getWidth(), t.getY() + a.getY() * t.getHeight());
	}

	public void setBubbleAnchor(Point2D p) {
		Rectangle2D t = getText().getUntransformedBounds();
		// Dividing by at least 1 avoids dividing by zero for empty text. For text under 1 unit
		// wide or high, the stored anchor does not map back exactly to p.
		setValue(ANCHOR_KEY, new Point2D.Double((p.getX() - t.getX()) / Math.max(1, t.getWidth()), (p.getY() - t.getY()) / Math.max(1, t.getHeight())));
		layoutBorder();
	}

	public void setTransform(AffineTransform t) {
		super.setTransform(t);
		// The children moved, and the layout key holds the text's bounds and transform, so the
		// border is rebuilt.
		layoutBorder();
	}

	/** Lays the border out around the text, if the text or the bubble changed since it last was. */
	void layoutBorder() {
		// With fewer than two children there is no text to lay the border out around.
		if (getChildCount() < 2)
			return;
		VisualMember text = getText();
		Rectangle2D t = text.getUntransformedBounds();
		// This key covers everything the outline depends on. An unchanged key skips the rebuild
		// that paintContents would otherwise do on every paint.
		String layout = t + " " + text.getTransform() + " " + getBubble() + " " + getValue(ANCHOR_KEY);
		if (layout.equals(getTransientValue(LAYOUT)))
			return;
		Border border = getBubbleBorder();
		// The border is reset first so the shape is set in the text's untransformed space; the
		// text's transform is applied to the border afterwards.
		border.setTransform(new AffineTransform());
		border.setShape(createOutline(t, getBubble(), getBubbleAnchor()), false);
		if (!text.getTransform().isIdentity())
			border.setTransform(text.getTransform());
		setTransientValue(LAYOUT, layout);
	}

	/** The outline of a bubble of that kind around the text's rectangle, its tail pointing at the anchor. */
	static Shape createOutline(Rectangle2D text, int bubble, Point2D anchor) {
		Rectangle2D r = new Rectangle2D.Double(text.getX() - PADDING, text.getY() - PADDING, text.getWidth() + 2 * PADDING,
				text.getHeight() + 2 * PADDING);
		double cx = r.getCenterX(), cy = r.getCenterY();
		// an ellipse through the corners of r
		Rectangle2D e = new Rectangle2D.Double(cx - r.getWidth() * .71, cy - r.getHeight() * .71, r.getWidth() * 1.42, r.getHeight() * 1.42);
		Area body;
		switch (bubble >> 8) {
		case RECTANGLE:
			body = new Area(r);
			break;
		case ROUNDED:
			body = new Area(new RoundRectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight(), 30, 30));
			break;
		case CLOUD:
			body = new Area(new Ellipse2D.Double(e.getX(), e.getY(), e.getWidth(), e.getHeight()));
			// Twelve circles at 30° steps around the ellipse's edge, each with a diameter of the
			// smaller axis divided by 2.5.
			for (int i = 0; i < 12; i++) {
				double a = i * Math.PI / 6, d = Math.min(e.getWidth(), e.getHeight()) / 2.5;
				double x = cx + Math.cos(a) * e.getWidth() / 2, y = cy + Math.sin(a) * e.getHeight() / 2;
				body.add(new Area(new Ellipse2D.Double(x - d / 2, y - d / 2, d, d)));
			}
			break;
		case BURST:
			GeneralPath star = new GeneralPath();
			// 32 points alternating between .62 and .5 of the width and height give 16 spikes. The
			// .5 points lie on the ellipse itself.
			for (int i = 0; i < 32; i++) {
				double a = i * Math.PI / 16, k = i % 2 == 0 ? .62 : .5;
				double x = cx + Math.cos(a) * e.getWidth() * k, y = cy + Math.sin(a) * e.getHeight() * k;
				if (i == 0)
					star.moveTo(x, y);
				else
					star.lineTo(x, y);
			}
			star.closePath();
			body = new Area(star);
			break;
		case CAPSULE:
			double arc = Math.min(r.getWidth(), r.getHeight());
			// Each end reaches out a quarter of the arc beyond the padded rectangle, so the
			// rounded ends stay clear of the text.
			body = new Area(new RoundRectangle2D.Double(r.getX() - arc / 4, r.getY(), r.getWidth() + arc / 2, r.getHeight(), arc, arc));
			break;
		default:
			body = new Area(new Ellipse2D.Double(e.getX(), e.getY(), e.getWidth(), e.getHeight()));
		}
		int tail = bubble & 0xff;
		double dx = anchor.getX() - cx, dy = anchor.getY() - cy, length = Math.sqrt(dx * dx + dy * dy);
		// No tail when the anchor is at the centre (closer than 1, so no direction) or lies inside
		// the body.
		if (tail == TAIL_NONE || length < 1 || body.contains(anchor))
			return body;
		// u is the unit direction towards the anchor and p is perpendicular to it. The tail's base
		// runs from +base to -base along p through the centre.
		double ux = dx / length, uy = dy / length, px = -uy, py = ux;
		// A line tail is 3 wide at its base; the others are a quarter of the padded rectangle's
		// smaller side.
		double base = tail == TAIL_LINE ? 3 : Math.min(r.getWidth(), r.getHeight()) / 4;
		GeneralPath p = new GeneralPath();
		if (tail == TAIL_THOUGHT) {
			for (int i = 0; i < 3; i++) {
				// Three circles at 55%, 73% and 91% of the way to the anchor, with diameters of
				// 1.6, 1.15 and 0.7 times base.
				double f = .55 + i * .18, d = base * (1.6 - i * .45);
				double x = cx + dx * f, y = cy + dy * f;
				body.add(new Area(new Ellipse2D.Double(x - d / 2, y - d / 2, d, d)));
			}
			return body;
		}
		p.moveTo(cx + px * base, cy + py * base);
		if (tail == TAIL_CURVED) {
			p.quadTo(cx + dx * .6 + px * base, cy + dy * .6 + py * base, anchor.getX(), anchor.getY());
			// It goes out along one side to the anchor and returns by a tighter curve, so the tail
			// bends.
			p.quadTo(cx + dx * .5 - px * base * .2, cy + dy * .5 - py * base * .2, cx - px * base, cy - py * base);
		} else if (tail == TAIL_SHOUT) {
			// The zigzag flares past one side, cuts back, reaches the anchor, and returns by the
			// other side.
			p.lineTo(cx + dx * .6 + px * base * 1.5, cy + dy * .6 + py * base * 1.5);
			p.lineTo(cx + dx * .55 - px * base * .3, cy + dy * .55 - py * base * .3);
			p.lineTo(anchor.getX(), anchor.getY());
			p.lineTo(cx + dx * .45 - px * base, cy + dy * .45 - py * base);
			p.lineTo(cx - px * base, cy - py * base);
		} else {
			p.lineTo(anchor.getX(), anchor.getY());
			p.lineTo(cx - px * base, cy - py * base);
		}
		p.closePath();
		body.add(new Area(p));
		return body;
	}

	protected void paintContents(Graphics2D g, float tick) {
		layoutBorder();
		super.paintContents(g, tick);
	}

	/** A bubble holds its border and its text only. */
	public boolean isAcceptableChild(DocumentNode child) {
		// Only the first two children are taken: child 0 is the border and child 1 is the text.
		return child instanceof VisualMember && getChildCount() < 2;
	}
}
