package com.t4l.text;

import java.awt.Font;

/**
 * A document node that shows text, so the font editors can read and change its font.
 */
public interface HasText {
	/** The font of the text (of its first character where runs differ). */
	public Font getFont();
}
