package com.t4l.text.effects;

import com.t4l.visual.VisualCanvas;
import com.t4l.visual.effects.ManagedCanvasAnimation;

import java.awt.Graphics2D;

/**
 * Draws a canvas during its canvas animation (a pan or zoom). {@link CanvasAnimationManager}
 * finds the renderer for an animation's name.
 */
public abstract class CanvasAnimationRenderer {
	/**
	 * Paints the canvas at a moment of its animation.
	 * 
	 * @param g a graphics in canvas coordinates
	 * @param fraction how far the animation is, from 0 (start) to 1 (end)
	 */
	public abstract void paint(Graphics2D g, VisualCanvas canvas, ManagedCanvasAnimation animation, float fraction);
}
