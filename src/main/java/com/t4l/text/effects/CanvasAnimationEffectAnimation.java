/*
 * Wraps a canvas and its canvas animation as an Animation sized and timed by the canvas. paint
 * turns a time into a fraction and passes it to the renderer found by the animation's name, or
 * paints the canvas plainly if no renderer is found.
 */
package com.t4l.text.effects;

import com.t4l.animation.Animation;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.effects.ManagedCanvasAnimation;

import java.awt.Graphics2D;

/**
 * A canvas playing a canvas animation (a zoom) over the canvas's duration, for a preview.
 */
public class CanvasAnimationEffectAnimation extends Animation {
	private final VisualCanvas canvas;
	private final ManagedCanvasAnimation animation;

	public CanvasAnimationEffectAnimation(VisualCanvas canvas, ManagedCanvasAnimation animation) {
		this.canvas = canvas;
		this.animation = animation;
	}

	/** The canvas animation played. */
	public ManagedCanvasAnimation getAnimation() {
		return animation;
	}

	public int getWidth() {
		return canvas.getWidth();
	}

	public int getHeight() {
		return canvas.getHeight();
	}

	public double getDuration() {
		return canvas.getDuration();
	}

	public void paint(Graphics2D g, double time) {
		// Time over duration, clamped to 0..1, so time 3 of duration 4 gives 0.75; a duration of
		// zero or less shows the end.
		float f = getDuration() > 0 ? (float) Math.max(0, Math.min(1, time / getDuration())) : 1;
		CanvasAnimationRenderer renderer = CanvasAnimationManager.getCanvasAnimationRenderer(animation.getName());
		Graphics2D g2 = (Graphics2D) g.create();
		g2.translate(-canvas.getBounds().getX(), -canvas.getBounds().getY());
		if (renderer == null)
			canvas.paint(f * 100, g2, false);
		else
			renderer.paint(g2, canvas, animation, f);
		g2.dispose();
	}
}
