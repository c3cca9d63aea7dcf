package com.t4l.awt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingConstants;

/**
 * Plain text in one font and colour, broken into lines at a width and painted with a horizontal
 * alignment. Line feeds always start a new line.
 */
public class SimpleTextBox {
	private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

	Font font;
	String text;
	Color color;
	final boolean wrap;
	float alignment = 0;
	float width = 0;
	List<TextLayout> lines;

	/**
	 * @param wrap whether lines are broken at the width set by {@link #setWidth(float)}
	 */
	public SimpleTextBox(Font font, String text, Color color, boolean wrap) {
		this.font = font;
		this.text = text;
		this.color = color;
		this.wrap = wrap;
	}

	/** Sets the alignment to SwingConstants.LEFT, CENTER or RIGHT. */
	public void setAlignment(int swingAlignment) {
		setHorizontalAlignment(swingAlignment == SwingConstants.CENTER ? 0.5f : swingAlignment == SwingConstants.RIGHT ? 1 : 0);
	}

	/** Sets the alignment from 0 (left) to 1 (right). */
	public void setHorizontalAlignment(float f) {
		alignment = Math.max(0, Math.min(1, f));
	}

	public String getText() {
		return text;
	}

	public void setText(String s) {
		text = s;
		lines = null;
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font f) {
		font = f;
		lines = null;
	}

	/** Sets the width lines are broken at; 0 or less lets lines run as long as their text. */
	public void setWidth(float w) {
		if (w != width) {
			width = w;
			lines = null;
		}
	}

	private List<TextLayout> getLines() {
		if (lines != null)
			return lines;
		List<TextLayout> list = new ArrayList<TextLayout>();
		// A limit of -1 keeps trailing empty strings, so "a\n" gives two lines. Null text gives
		// one blank line.
		for (String paragraph : (text == null ? "" : text).split("\n", -1)) {
			if (paragraph.length() == 0) {
				// A TextLayout can't be made from empty text, so a space gives a blank line its
				// height.
				list.add(new TextLayout(" ", font, FRC));
				continue;
			}
			AttributedString as = new AttributedString(paragraph);
			as.addAttribute(TextAttribute.FONT, font);
			if (!wrap || width <= 0) {
				list.add(new TextLayout(as.getIterator(), FRC));
				continue;
			}
			LineBreakMeasurer m = new LineBreakMeasurer(as.getIterator(), FRC);
			while (m.getPosition() < paragraph.length())
				list.add(m.nextLayout(width));
		}
		// The cache holds until setText, setFont or setWidth changes what the lines depend on.
		lines = list;
		return list;
	}

	/** The size the text takes up, rounded up to whole pixels. */
	public Dimension getSize() {
		float w = 0, h = 0;
		for (TextLayout l : getLines()) {
			w = Math.max(w, l.getAdvance());
			h += l.getAscent() + l.getDescent() + l.getLeading();
		}
		// When wrapping, the box is at least the wrap width, so alignment works across the whole
		// width.
		return new Dimension((int) Math.ceil(wrap && width > 0 ? Math.max(w, width) : w), (int) Math.ceil(h));
	}

	/** Paints the text with its top left corner at (x, y). */
	public void paint(Graphics2D g, float x, float y) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g2.setColor(color);
		float boxWidth = getSize().width;
		for (TextLayout l : getLines()) {
			y += l.getAscent();
			l.draw(g2, x + (boxWidth - l.getAdvance()) * alignment, y);
			y += l.getDescent() + l.getLeading();
		}
		g2.dispose();
	}
}
