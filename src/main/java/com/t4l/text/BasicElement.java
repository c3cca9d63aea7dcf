package com.t4l.text;

import java.awt.Color;
import java.awt.Font;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * A run of styled text in a {@link Paragraph}: the characters from its start offset up to (not
 * including) its end offset, which all share one set of attributes.
 * <p>
 * The attribute keys are the Swing {@link StyleConstants} keys for fonts and colours, plus
 * {@link #BulletType} (a per-line attribute read at a line's first character) and
 * {@link #Hyperlink}.
 */
public class BasicElement implements Serializable {
	private static final long serialVersionUID = 1L;

	/** An attribute key of this package; it reads back from a saved paragraph as the same object. */
	static final class Key implements Serializable {
		private static final long serialVersionUID = 1L;
		final String name;

		/**
		 * The constructor is private, so the only Key objects made here are Hyperlink and
		 * BulletType.
		 */
		private Key(String name) {
			this.name = name;
		}

		private Object readResolve() throws ObjectStreamException {
			// A loaded key is swapped for the matching static by name, so identity checks such as
			// key == Hyperlink still hold after a paragraph is read back. Any name other than
			// "hyperlink" becomes BulletType.
			return name.equals(Hyperlink.toString()) ? Hyperlink : BulletType;
		}

		public String toString() {
			return name;
		}
	}

	public static final Object Bold = StyleConstants.Bold;
	public static final Object Italic = StyleConstants.Italic;
	public static final Object Underline = StyleConstants.Underline;
	public static final Object Subscript = StyleConstants.Subscript;
	public static final Object Superscript = StyleConstants.Superscript;
	/** A family name (String). */
	public static final Object FontFamily = StyleConstants.FontFamily;
	/** A size in points (Number). */
	public static final Object FontSize = StyleConstants.FontSize;
	/** A Color. */
	public static final Object Foreground = StyleConstants.Foreground;
	/** A com.t4l.html.Hyperlink. */
	public static final Object Hyperlink = new Key("hyperlink");
	/** One of the BULLET_TYPE values. */
	public static final Object BulletType = new Key("bulletType");

	/**
	 * These values are Strings compared with equals, so values read back from a saved paragraph
	 * still match.
	 */
	public static final Object BULLET_TYPE_NONE = "none";
	public static final Object BULLET_TYPE_PLAIN = "bullet";
	public static final Object BULLET_TYPE_NUMBER = "number";

	public static final String DEFAULT_FONT_FAMILY = "Arial";
	public static final float DEFAULT_FONT_SIZE = 12;
	/** Sub- and superscript text is drawn at about this fraction of its font size. */
	public static final float SUBSCRIPT_SIZE_MULTIPLIER = .67f;
	public static final float SUPERSCRIPT_SIZE_MULTIPLIER = .67f;

	/**
	 * SUPPORTED is checked with contains, which compares keys with equals.
	 */
	private static final List<Object> SUPPORTED = Arrays.asList(Bold, Italic, Underline, Subscript, Superscript,
			FontFamily, FontSize, Foreground, Hyperlink, BulletType);

	int start, end;
	SimpleAttributeSet attributes;

	BasicElement(int start, int end, AttributeSet attributes) {
		this.start = start;
		this.end = end;
		// The attributes are copied, so later changes to the given set do not change this run.
		this.attributes = new SimpleAttributeSet(attributes);
	}

	public int getStartOffset() {
		return start;
	}

	public int getEndOffset() {
		return end;
	}

	/** The attributes of this run (a SimpleAttributeSet). */
	public AttributeSet getAttributes() {
		return attributes;
	}

	public String toString() {
		return "BasicElement[" + start + "-" + end + " " + attributes + "]";
	}

	/** Whether runs of text keep this attribute key. */
	public static boolean supportsAttribute(Object key) {
		return SUPPORTED.contains(key);
	}

	/**
	 * The attributes of the set that runs of text keep: supported keys whose values have the type
	 * the key takes. Other attributes are dropped.
	 */
	public static AttributeSet filter(SimpleAttributeSet set) {
		SimpleAttributeSet result = new SimpleAttributeSet();
		for (Enumeration<?> e = set.getAttributeNames(); e.hasMoreElements();) {
			Object key = e.nextElement();
			Object value = set.getAttribute(key);
			// Unsupported keys and null values are dropped.
			if (!supportsAttribute(key) || value == null)
				continue;
			boolean ok;
			if (key == FontFamily)
				ok = value instanceof String;
			else if (key == FontSize)
				ok = value instanceof Number && ((Number) value).floatValue() > 0;
			else if (key == Foreground)
				ok = value instanceof Color;
			else if (key == BulletType)
				ok = BULLET_TYPE_NONE.equals(value) || BULLET_TYPE_PLAIN.equals(value) || BULLET_TYPE_NUMBER.equals(value);
			else if (key == Hyperlink)
				ok = true;
			else
				ok = value instanceof Boolean;
			if (ok)
				result.addAttribute(key, value);
		}
		return result;
	}

	/**
	 * The font the attributes describe (family, size, bold, italic), with the defaults for what they
	 * leave out. (Sub- and superscript text is drawn smaller than this font: see the multipliers.)
	 */
	public static Font getFont(AttributeSet set) {
		Object family = set.getAttribute(FontFamily);
		Object size = set.getAttribute(FontSize);
		// A missing size, or one that is not a Number, falls back to 12 points.
		float points = size instanceof Number ? ((Number) size).floatValue() : DEFAULT_FONT_SIZE;
		// Only Boolean.TRUE sets a style; a missing or false value leaves it plain.
		int style = (Boolean.TRUE.equals(set.getAttribute(Bold)) ? Font.BOLD : 0)
				| (Boolean.TRUE.equals(set.getAttribute(Italic)) ? Font.ITALIC : 0);
		// The Font constructor takes only an int size, so the font is made at size 1 and then
		// derived at the float size. This keeps sizes such as 10.5 points.
		return new Font(family instanceof String ? (String) family : DEFAULT_FONT_FAMILY, style, 1).deriveFont(points);
	}
}
