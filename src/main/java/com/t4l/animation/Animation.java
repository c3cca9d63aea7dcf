package com.t4l.animation;

import java.awt.Graphics2D;

/**
 * Pictures that change over time: a preview plays one, a movie export records one frame after
 * another. Times are in seconds from the start, from 0 to {@link #getDuration()}.
 */
public abstract class Animation {
	/** The width of the pictures, in pixels. */
	public abstract int getWidth();

	/** The height of the pictures, in pixels. */
	public abstract int getHeight();

	/** The length, in seconds. */
	public abstract double getDuration();

	/**
	 * Paints the picture at that time into the rectangle (0, 0, getWidth(), getHeight()) of the
	 * graphics.
	 */
	public abstract void paint(Graphics2D g, double time);
}
