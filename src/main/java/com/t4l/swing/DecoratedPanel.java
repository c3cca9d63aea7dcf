package com.t4l.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JPanel;

/**
 * A panel drawn as a rounded box: its background, a few strokes of shadow along the edge the
 * shadow angle points to and of highlight along the opposite edge, and a border.
 */
public class DecoratedPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private int cornerSize = 6;
	private Paint borderPaint = Color.gray;
	/**
	 * The default pi/2 casts the shadow downwards: the shadow runs along the bottom edge and the
	 * highlight along the top.
	 */
	private float shadowAngle = (float) (Math.PI / 2);
	private float shadowMaxBlend = .1f, highlightMaxBlend = .1f;
	private int shadowStrokeCount = 2, highlightStrokeCount = 2;

	public DecoratedPanel() {
		// The rounded corners leave the panel's corners unpainted, so the parent must show through
		// them.
		setOpaque(false);
	}

	public DecoratedPanel(LayoutManager layout) {
		super(layout);
		setOpaque(false);
	}

	/** The colour <code>f</code> of the way from <code>c1</code> to <code>c2</code> (0 to 1). */
	public static Color blendColors(Color c1, Color c2, float f) {
		// f = 0 gives c1 and f = 1 gives c2. f = .25 from black to white gives 64 per channel
		// (63.75 rounded). Alpha is blended too.
		float g = 1 - f;
		return new Color(Math.round(c1.getRed() * g + c2.getRed() * f), Math.round(c1.getGreen() * g + c2.getGreen() * f),
				Math.round(c1.getBlue() * g + c2.getBlue() * f), Math.round(c1.getAlpha() * g + c2.getAlpha() * f));
	}

	public void setCornerSize(int size) {
		cornerSize = size;
		repaint();
	}

	public void setBorderPaint(Paint p) {
		borderPaint = p;
		repaint();
	}

	/** The direction the shadow is cast in, in radians: 0 to the right, pi/2 downwards. */
	public void setShadowAngle(float radians) {
		shadowAngle = radians;
		repaint();
	}

	/** How dark the innermost shadow stroke is, from 0 to 1. */
	public void setShadowMaxBlend(float f) {
		shadowMaxBlend = f;
		repaint();
	}

	/** How light the innermost highlight stroke is, from 0 to 1. */
	public void setHighlightMaxBlend(float f) {
		highlightMaxBlend = f;
		repaint();
	}

	public void setShadowStrokeCount(int n) {
		shadowStrokeCount = n;
		repaint();
	}

	public void setHighlightStrokeCount(int n) {
		highlightStrokeCount = n;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g0) {
		// This works on a copy, so the clip, hints and stroke set here do not reach the painting
		// that follows.
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int w = getWidth(), h = getHeight();
		// The half-pixel offset and the size one pixel short keep the 1-pixel outline on pixel
		// centres inside the panel; w = 100 spans 0.5 to 99.5.
		RoundRectangle2D box = new RoundRectangle2D.Float(.5f, .5f, w - 1, h - 1, cornerSize, cornerSize);
		g.setColor(getBackground());
		g.fill(box);
		// The clip keeps the shifted strokes from spilling past the rounded outline.
		g.clip(box);
		g.setStroke(new BasicStroke(1));
		double dx = Math.cos(shadowAngle), dy = Math.sin(shadowAngle);
		paintStrokes(g, box, dx, dy, Color.black, shadowMaxBlend, shadowStrokeCount);
		paintStrokes(g, box, -dx, -dy, Color.white, highlightMaxBlend, highlightStrokeCount);
		g.setClip(null);
		if (borderPaint != null) {
			g.setPaint(borderPaint);
			// The border is drawn last, over the strokes, with the clip removed so it is drawn
			// whole.
			g.draw(box);
		}
		g.dispose();
	}

	/** Strokes along the edge in direction (dx, dy), fading inwards. */
	private static void paintStrokes(Graphics2D g, RoundRectangle2D box, double dx, double dy, Color c,
			float maxBlend, int count) {
		for (int i = 0; i < count; i++) {
			// The alpha falls evenly from maxBlend. With count 2 and .1, stroke 0 gets alpha 26
			// and stroke 1 gets 13. A count of 0 draws nothing.
			float alpha = maxBlend * (count - i) / count;
			g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.round(255 * alpha)));
			Graphics2D g2 = (Graphics2D) g.create();
			// the box's outline moved inwards by i pixels against the direction leaves a stroke
			// along the edge the direction points to
			g2.translate(-dx * (i + 1), -dy * (i + 1));
			g2.draw(box);
			g2.dispose();
		}
	}
}
