package com.t4l.awt;

import java.awt.Graphics;

/** Something with a size that paints itself, such as a printed page or tile. */
public interface Paintable extends com.t4l.export.Exportable {
	/**
	 * The width and height bound the rectangle that paint covers.
	 */
	public int getWidth();

	public int getHeight();

	/**
	 * Paints into the rectangle (0, 0, getWidth(), getHeight()).
	 * 
	 * @param topLeft true when painting at the top left of the graphics' space
	 */
	public void paint(Graphics g, boolean topLeft);
}
