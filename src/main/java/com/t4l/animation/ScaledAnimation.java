/*
 * Wraps another animation so it reports a fixed width and height but keeps the inner animation's
 * duration. paint scales the inner animation's drawing into that box, stretched or letterboxed.
 */
package com.t4l.animation;

import java.awt.Graphics2D;
import java.awt.RenderingHints;

/** Another animation drawn at another size. */
public class ScaledAnimation extends Animation {
	private final Animation animation;
	private final boolean stretch, highQuality;
	private final int width, height;

	/**
	 * @param stretch true to fill the size, false to keep the animation's proportions (centered)
	 * @param highQuality true to draw smoothly rather than fast
	 */
	public ScaledAnimation(Animation animation, boolean stretch, int width, int height, boolean highQuality) {
		this.animation = animation;
		this.stretch = stretch;
		this.width = width;
		this.height = height;
		this.highQuality = highQuality;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public double getDuration() {
		return animation.getDuration();
	}

	public void paint(Graphics2D g, double time) {
		int w = animation.getWidth(), h = animation.getHeight();
		// An inner size of zero or less paints nothing, which avoids dividing by zero below.
		if (w <= 0 || h <= 0)
			return;
		double sx = (double) width / w, sy = (double) height / h;
		// A 400×300 animation in a 200×200 box gives sx 0.5 and sy about 0.667, so both become
		// 0.5.
		if (!stretch)
			sx = sy = Math.min(sx, sy);
		// Drawing on a copy keeps the hints, clip and transform off the caller's graphics.
		Graphics2D g2 = (Graphics2D) g.create();
		if (highQuality) {
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		}
		g2.clipRect(0, 0, width, height);
		// Centres the scaled picture: 200×150 drawn in 200×200 moves down by 25.
		g2.translate((width - w * sx) / 2, (height - h * sy) / 2);
		g2.scale(sx, sy);
		animation.paint(g2, time);
		g2.dispose();
	}
}
