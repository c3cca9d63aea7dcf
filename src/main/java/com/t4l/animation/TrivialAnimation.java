package com.t4l.animation;

import com.t4l.visual.VisualCanvas;

import java.awt.Graphics2D;

/** A canvas that does not change: its finished picture, shown for the canvas's duration. */
public class TrivialAnimation extends Animation {
	private final VisualCanvas canvas;

	public TrivialAnimation(VisualCanvas canvas) {
		this.canvas = canvas;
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
		// The time is ignored, so every time shows the same picture.
		canvas.paint(g, true, false);
	}
}
