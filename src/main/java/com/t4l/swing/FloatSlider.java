package com.t4l.swing;

import javax.swing.JSlider;

/**
 * A slider over a range given in floats, moving in whole steps between the range's ends rounded to
 * integers; its value is read as an int.
 */
public class FloatSlider extends JSlider {
	private static final long serialVersionUID = 1L;

	/** A slider from 0 to 100, starting in the middle. */
	public FloatSlider() {
		this(0, 100);
	}

	/** A slider from min to max (rounded), starting in the middle. */
	public FloatSlider(float min, float max) {
		// Math.round of each end and of the midpoint: 0 and 100 start at 50, and 0.4 and 1.4 give
		// a 0 to 1 range starting at 1.
		super(Math.round(min), Math.round(max), Math.round((min + max) / 2));
		setOpaque(false);
	}
}
