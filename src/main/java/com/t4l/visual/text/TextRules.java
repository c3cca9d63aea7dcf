package com.t4l.visual.text;

/**
 * The limits text is held to, such as the range of font sizes offered. One set of rules is the
 * default for the program; a program with other limits installs its own with
 * {@link #setDefault(TextRules)}.
 */
public class TextRules {
	private static TextRules defaultRules = new TextRules();

	public static TextRules getDefault() {
		return defaultRules;
	}

	public static void setDefault(TextRules rules) {
		// Null is refused, so getDefault never returns null.
		if (rules == null)
			throw new NullPointerException();
		defaultRules = rules;
	}

	/** The smallest font size (in points) of the default rules. */
	public static float getFontMin() {
		return defaultRules.getMinimumFontSize();
	}

	/** The largest font size (in points) of the default rules. */
	public static float getFontMax() {
		return defaultRules.getMaximumFontSize();
	}

	/** The font size held within these rules' limits. */
	public float constrainFontSize(float size) {
		// This clamps the size to the range. With these defaults, 4 gives 6, 200 gives 144 and 12
		// stays 12.
		return Math.max(getMinimumFontSize(), Math.min(getMaximumFontSize(), size));
	}

	public float getMinimumFontSize() {
		return 6;
	}

	public float getMaximumFontSize() {
		return 144;
	}
}
