/*
 * Previews a canvas's member effects as an Animation. paint turns the time into a tick, a percent
 * of the given duration, then draws through the transform from setTransform, clipped to the
 * canvas, filling the active backgrounds and painting each member with its effect. Width and
 * height are those of the canvas bounds after the transform.
 */
package com.t4l.text.effects;

import com.t4l.animation.Animation;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

/**
 * A canvas playing its members' effects and motions over a duration, for a preview: drawn through
 * a transform (to scale the canvas down to the preview's size).
 */
public class ObjectAnimationEffectAnimation extends Animation {
	private final VisualCanvas canvas;
	private final double duration;
	private AffineTransform transform = new AffineTransform();

	public ObjectAnimationEffectAnimation(VisualCanvas canvas, double duration) {
		this.canvas = canvas;
		this.duration = duration;
	}

	/** The transform from the canvas to the pictures. */
	public void setTransform(AffineTransform t) {
		// A copy, so later changes to the caller's transform leave the preview as it is.
		transform = new AffineTransform(t);
	}

	private Rectangle getPictureBounds() {
		return transform.createTransformedShape(canvas.getBounds()).getBounds();
	}

	public int getWidth() {
		return getPictureBounds().width;
	}

	public int getHeight() {
		return getPictureBounds().height;
	}

	public double getDuration() {
		return duration;
	}

	public void paint(Graphics2D g, double time) {
		// Time 2 of duration 8 gives tick 25; the tick is clamped to 0..100, and a duration of
		// zero or less uses the default tick.
		float tick = duration > 0 ? (float) Math.max(0, Math.min(100, time / duration * 100)) : VisualComponent.DEFAULT_TICK;
		Graphics2D g2 = (Graphics2D) g.create();
		Rectangle r = getPictureBounds();
		// Puts the transformed canvas's top-left corner at the picture's origin.
		g2.translate(-r.x, -r.y);
		g2.transform(transform);
		g2.clip(canvas.getBounds());
		g2.setRenderingHint(VisualComponent.KEY_PLAYBACK_MODE, VisualComponent.VALUE_PLAYBACK_MODE_TRUE);
		if (canvas.isBackgroundFillActive() && canvas.getBackgroundFill() != null) {
			g2.setPaint(canvas.getBackgroundFill());
			g2.fill(canvas.getBounds());
		}
		if (canvas.isFillActive() && canvas.getFill() != null) {
			g2.setPaint(canvas.getFill());
			g2.fill(canvas.getBounds());
		}
		for (VisualMember m : canvas.getMembers())
			TextAnimationManager.paint(g2, m, tick);
		g2.dispose();
	}
}
