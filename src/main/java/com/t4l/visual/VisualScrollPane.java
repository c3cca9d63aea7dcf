package com.t4l.visual;

import com.t4l.awt.HasStroke;
import com.t4l.export.Exportable;
import com.t4l.tree.DocumentNode;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

/**
 * A frame around one member (its only child, usually a text box) that shows as much of the
 * member as fits, optionally with scroll bars and an outline. The member is laid out at the
 * pane's width (less the vertical scroll bar); a text box is at least as tall as the pane and as
 * tall as its text.
 */
public class VisualScrollPane extends VisualMember implements HasStroke, Exportable {
	static final String HORIZONTAL_KEY = "horizontal-scroll-bar";
	static final String VERTICAL_KEY = "vertical-scroll-bar";
	static final String STROKE_KEY = "stroke";
	static final String STROKE_PAINT_KEY = "stroke-paint";
	static final String STROKE_ACTIVE_KEY = "stroke-active";
	/** The width of a scroll bar, in canvas pixels. */
	static final int SCROLL_BAR_SIZE = 12;

	VisualScrollPane() {
	}

	/**
	 * Puts the member in a new scroll pane (a text box in a {@link VisualScrollPaneTextBox}).
	 * 
	 * @param bounds the pane's bounds, or null to take the member's
	 */
	public static VisualScrollPane create(VisualMember member, boolean horizontalScrollBar, boolean verticalScrollBar, Rectangle2D bounds) {
		// A text box gets the subclass, which reports the text box's font and background as the
		// pane's.
		VisualScrollPane pane = member instanceof VisualTextBox ? new VisualScrollPaneTextBox() : new VisualScrollPane();
		// A null bounds makes the pane cover the member as it is.
		Rectangle2D r = bounds == null ? member.getBounds() : bounds;
		pane.setValue(HORIZONTAL_KEY, horizontalScrollBar ? Boolean.TRUE : null);
		pane.setValue(VERTICAL_KEY, verticalScrollBar ? Boolean.TRUE : null);
		pane.setUntransformedBounds(r);
		pane.add(member);
		pane.layoutContents();
		return pane;
	}

	/** A pane holds one member. */
	public boolean isAcceptableChild(DocumentNode child) {
		// Refuses a second child, so the first child is always the member shown.
		return child instanceof VisualMember && getChildCount() == 0;
	}

	/** The member shown, or null. */
	VisualMember getContents() {
		return getChildCount() == 0 ? null : (VisualMember) getChildAt(0);
	}

	/** Only a text box grows past its pane, so only a text box can be scrolled. */
	public boolean isVerticalScrollBarCapable() {
		return getContents() instanceof VisualTextBox;
	}

	public boolean isVerticalScrollBarVisible() {
		return Boolean.TRUE.equals(getValue(VERTICAL_KEY));
	}

	public void setVerticalScrollBarVisible(boolean b) {
		setValue(VERTICAL_KEY, b ? Boolean.TRUE : null);
		layoutContents();
		setDirty(true);
	}

	public boolean isHorizontalScrollBarVisible() {
		return Boolean.TRUE.equals(getValue(HORIZONTAL_KEY));
	}

	public void setHorizontalScrollBarVisible(boolean b) {
		setValue(HORIZONTAL_KEY, b ? Boolean.TRUE : null);
		layoutContents();
		setDirty(true);
	}

	// ---- outline ----

	public BasicStroke getStroke() {
		BasicStroke s = (BasicStroke) getValue(STROKE_KEY);
		// Without a stored stroke the outline is 1 pixel wide.
		return s == null ? new BasicStroke(1) : s;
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
		// The outline is off unless set; it is stored as TRUE or no value.
		return Boolean.TRUE.equals(getValue(STROKE_ACTIVE_KEY));
	}

	public void setStrokeActive(boolean b) {
		setValue(STROKE_ACTIVE_KEY, b ? Boolean.TRUE : null);
		setDirty(true);
	}

	// ---- layout ----

	public void setUntransformedBounds(Rectangle2D r) {
		super.setUntransformedBounds(r);
		// The member is laid out again whenever the pane's bounds change.
		layoutContents();
	}

	public void add(DocumentNode child, int index) {
		super.add(child, index);
		// Adding the member lays it out in the viewport at once.
		layoutContents();
	}

	/** The area the member is shown in: the bounds less the visible scroll bars. */
	Rectangle2D getViewport() {
		Rectangle2D r = getUntransformedBounds();
		double w = r.getWidth() - (isVerticalScrollBarVisible() ? SCROLL_BAR_SIZE : 0);
		// No room is kept for a horizontal bar around a text box: the box is as wide as the
		// viewport, so it only scrolls vertically.
		double h = r.getHeight() - (isHorizontalScrollBarVisible() && !isVerticalScrollBarCapable() ? SCROLL_BAR_SIZE : 0);
		// At least 1 by 1, so a pane smaller than its bars still gives the member a positive size.
		return new Rectangle2D.Double(r.getX(), r.getY(), Math.max(1, w), Math.max(1, h));
	}

	/** Places the member at the top left of the viewport, a text box at the viewport's width. */
	void layoutContents() {
		VisualMember m = getContents();
		if (m == null)
			return;
		Rectangle2D v = getViewport();
		Rectangle2D b = m.getUntransformedBounds();
		if (m instanceof VisualTextBox) {
			// A text box keeps the viewport's place and width and may be taller than the viewport,
			// never shorter; bounds are set only when they differ.
			if (b.getX() != v.getX() || b.getY() != v.getY() || b.getWidth() != v.getWidth() || b.getHeight() < v.getHeight())
				m.setUntransformedBounds(new Rectangle2D.Double(v.getX(), v.getY(), v.getWidth(), v.getHeight()));
		} else if (b.getX() != v.getX() || b.getY() != v.getY()) {
			// Other members keep their size and are only moved to the viewport's top left.
			m.translate(v.getX() - b.getX(), v.getY() - b.getY());
		}
	}

	// ---- painting ----

	protected void paintContents(Graphics2D g, float tick) {
		Rectangle2D r = getUntransformedBounds();
		Rectangle2D v = getViewport();
		VisualMember m = getContents();
		if (m != null) {
			Graphics2D g2 = (Graphics2D) g.create();
			// Clipped to the viewport, so a text box taller than the pane shows only its top part
			// and never paints over the bars.
			g2.clip(v);
			m.paint(tick, g2, true);
			g2.dispose();
		}
		if (isVerticalScrollBarVisible())
			paintScrollBar(g, new Rectangle2D.Double(v.getMaxX(), r.getY(), SCROLL_BAR_SIZE, v.getHeight()), v.getHeight(),
					m == null ? 0 : m.getUntransformedBounds().getHeight(), true);
		if (isHorizontalScrollBarVisible() && !isVerticalScrollBarCapable())
			paintScrollBar(g, new Rectangle2D.Double(r.getX(), v.getMaxY(), v.getWidth(), SCROLL_BAR_SIZE), v.getWidth(),
					m == null ? 0 : m.getUntransformedBounds().getWidth(), false);
		if (isStrokeActive()) {
			g.setPaint(getStrokePaint());
			g.setStroke(getStroke());
			g.draw(r);
		}
	}

	/** A track, with a thumb as long as the part of the contents shown when they do not all fit. */
	private static void paintScrollBar(Graphics2D g, Rectangle2D track, double shown, double length, boolean vertical) {
		g.setColor(new Color(0xe8e8e8));
		g.fill(track);
		// No thumb when everything fits or the contents have no length; this also keeps the
		// division below from a zero.
		if (length <= shown || length <= 0)
			return;
		// Example: a viewport 100 high over text 400 high gives k = 0.25, a thumb of 24 in a 100
		// track (100 less 4, times 0.25).
		double k = shown / length;
		// The thumb always sits at the track's start, inset 2 pixels on each side.
		Rectangle2D thumb = vertical ? new Rectangle2D.Double(track.getX() + 2, track.getY() + 2, track.getWidth() - 4, (track.getHeight() - 4) * k)
				: new Rectangle2D.Double(track.getX() + 2, track.getY() + 2, (track.getWidth() - 4) * k, track.getHeight() - 4);
		g.setColor(new Color(0xa0a0a0));
		g.fill(new RoundRectangle2D.Double(thumb.getX(), thumb.getY(), thumb.getWidth(), thumb.getHeight(), 6, 6));
	}
}
