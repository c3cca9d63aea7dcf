/*
 * Paints a red "no" sign of fixed size with anti-aliased strokes on a copy of the graphics
 * context.
 */
package com.t4l.image;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;

import javax.swing.Icon;

/** The "no" sign: a red circle crossed by a diagonal bar. */
public class NoIcon implements Icon {
	final int width, height, thickness;

	/** @param thickness the width of the circle's line and of the bar */
	public NoIcon(int width, int height, int thickness) {
		this.width = width;
		this.height = height;
		this.thickness = thickness;
	}

	public int getIconWidth() {
		return width;
	}

	public int getIconHeight() {
		return height;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(new Color(0xD01010));
		g2.setStroke(new BasicStroke(thickness));
		// Strokes are centred on their path, so the ellipse is inset by half the thickness to stay
		// inside the icon. A 20x20 icon with thickness 4 gets a 16x16 ellipse at offset 2.
		double t = thickness / 2.0, w = width - thickness, h = height - thickness;
		g2.draw(new Ellipse2D.Double(x + t, y + t, w, h));
		// The bar's ends lie on the ellipse at 45°, running from upper left to lower right.
		double dx = w / 2 * Math.cos(Math.PI / 4), dy = h / 2 * Math.sin(Math.PI / 4);
		double cx = x + width / 2.0, cy = y + height / 2.0;
		g2.draw(new Line2D.Double(cx - dx, cy - dy, cx + dx, cy + dy));
		g2.dispose();
	}
}
