package com.t4l.visual.text;

/**
 * The text rules of Frames: frames are shown large and small, so titles may be very large and no
 * text smaller than can be read in a movie.
 */
public class PixieTextRules extends TextRules {
	/**
	 * These limits apply through the static getters only once installed with TextRules.setDefault.
	 */
	public float getMinimumFontSize() {
		return 10;
	}

	public float getMaximumFontSize() {
		return 300;
	}
}
