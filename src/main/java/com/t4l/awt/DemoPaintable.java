package com.t4l.awt;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/** A stand-in page: a blank sheet with a large label (usually the page number) in its middle. */
public class DemoPaintable implements Paintable {
	final int width, height;
	final String text;

	public DemoPaintable(int width, int height, String text) {
		this.width = width;
		this.height = height;
		this.text = text;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void paint(Graphics g, boolean topLeft) {
		// This assumes the graphics is a Graphics2D.
		paint((Graphics2D) g, width, height, null, text);
	}

	/**
	 * Paints a stand-in page of the given size.
	 * 
	 * @param background the page colour, or null for white
	 */
	public static void paint(Graphics2D g, int width, int height, Color background, String text) {
		// Work on a copy so the hints, colour and font set here do not stay on the caller's
		// graphics; it is disposed at the end.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setColor(background == null ? Color.white : background);
		g2.fillRect(0, 0, width, height);
		g2.setColor(Color.lightGray);
		// Width - 1 and height - 1 keep the right and bottom edges of the border inside the page.
		g2.drawRect(0, 0, width - 1, height - 1);
		if (text != null && text.length() > 0) {
			// The font is a third of the shorter side, at least 8 points: a 300 x 200 page gives
			// 66 points.
			g2.setFont(new Font("SansSerif", Font.BOLD, Math.max(8, Math.min(width, height) / 3)));
			FontMetrics fm = g2.getFontMetrics();
			// The text is centred horizontally. Its baseline is the top of a vertically centred
			// line box plus the ascent.
			g2.drawString(text, (width - fm.stringWidth(text)) / 2, (height - fm.getHeight()) / 2 + fm.getAscent());
		}
		g2.dispose();
	}
}
