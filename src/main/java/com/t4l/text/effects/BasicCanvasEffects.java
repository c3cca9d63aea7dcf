package com.t4l.text.effects;

import com.t4l.visual.VisualCanvas;
import com.t4l.visual.effects.ManagedCanvasAnimation;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * The zoom a canvas plays over its duration: in, from the whole canvas to a target rectangle, or
 * out, from the target back to the whole canvas. The view keeps the canvas's proportions, centred
 * on the rectangle being shown.
 */
public class BasicCanvasEffects extends CanvasAnimationRenderer {
	public static final String ZOOM = "effects.zoom";
	public static final String IN = "effects.in", OUT = "effects.out";
	/**
	 * The target of a new zoom: the middle of whatever canvas, as fractions of its width and
	 * height. (Other targets are in the coordinates of a canvas of the animation's recorded size.)
	 */
	public static final Rectangle2D DEFAULT_ZOOM_RECTANGLE = new Rectangle2D.Double(.25, .25, .5, .5);

	/** The rectangle of the canvas the zoom goes to, in the canvas's coordinates. */
	public static Rectangle2D getTarget(VisualCanvas canvas, ManagedCanvasAnimation animation) {
		Rectangle2D c = canvas.getBounds();
		Object data = animation.getData();
		Rectangle2D r = data instanceof Rectangle2D ? (Rectangle2D) data : DEFAULT_ZOOM_RECTANGLE;
		double sx, sy;
		// The default rectangle holds fractions, so it is scaled by the canvas's own size. On an
		// 800x600 canvas it becomes 400x300 at (200, 150) from the canvas's corner.
		if (DEFAULT_ZOOM_RECTANGLE.equals(r)) {
			sx = c.getWidth();
			sy = c.getHeight();
		} else {
			// Other targets are scaled from the recorded size to the canvas's size. A recorded
			// size of 0 leaves them unscaled.
			sx = animation.getWidth() > 0 ? c.getWidth() / animation.getWidth() : 1;
			sy = animation.getHeight() > 0 ? c.getHeight() / animation.getHeight() : 1;
		}
		return new Rectangle2D.Double(c.getX() + r.getX() * sx, c.getY() + r.getY() * sy, r.getWidth() * sx, r.getHeight() * sy);
	}

	/**
	 * The transform that shows, at that fraction of the animation, the part of the canvas the zoom
	 * has reached across the whole canvas.
	 */
	public AffineTransform createTransform(VisualCanvas canvas, ManagedCanvasAnimation animation, float fraction) {
		Rectangle2D c = canvas.getBounds(), t = getTarget(canvas, animation);
		// Zooming out runs the same path backwards.
		double f = OUT.equals(animation.getOption()) ? 1 - fraction : fraction;
		double vx = c.getX() + (t.getX() - c.getX()) * f, vy = c.getY() + (t.getY() - c.getY()) * f;
		double vw = c.getWidth() + (t.getWidth() - c.getWidth()) * f, vh = c.getHeight() + (t.getHeight() - c.getHeight()) * f;
		AffineTransform a = new AffineTransform();
		// A view with no width or height cannot be scaled to, so the canvas is shown unchanged.
		if (vw <= 0 || vh <= 0)
			return a;
		// The smaller scale fits the whole view into the canvas. The space left over in the other
		// direction is split evenly on both sides.
		double s = Math.min(c.getWidth() / vw, c.getHeight() / vh);
		a.translate(c.getX() + (c.getWidth() - vw * s) / 2, c.getY() + (c.getHeight() - vh * s) / 2);
		a.scale(s, s);
		// This is applied to a point first. It moves the view's corner to the origin; the view is
		// then scaled and centred.
		a.translate(-vx, -vy);
		return a;
	}

	public void paint(Graphics2D g, VisualCanvas canvas, ManagedCanvasAnimation animation, float fraction) {
		Graphics2D g2 = (Graphics2D) g.create();
		// Clipping comes before the transform, so the zoomed picture stays within the canvas's
		// bounds.
		g2.clip(canvas.getBounds());
		g2.transform(createTransform(canvas, animation, fraction));
		// The canvas takes its moment as a percent of its duration.
		canvas.paint(fraction * 100, g2, false);
		g2.dispose();
	}
}
