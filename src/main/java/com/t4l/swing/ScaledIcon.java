package com.t4l.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * An icon drawn scaled to fit a square of a given size, keeping its proportions.
 */
public class ScaledIcon implements Icon {
	private final Icon icon;
	private final int width, height;
	private final double scale;

	/** @param size the largest width and height of the scaled icon */
	public ScaledIcon(Icon icon, int size) {
		this.icon = icon;
		// At least 1, so an empty icon causes no division by zero.
		int w = Math.max(1, icon.getIconWidth()), h = Math.max(1, icon.getIconHeight());
		// The smaller ratio keeps proportions: a 32 × 16 icon at size 24 gets a scale of 0.75,
		// which gives 24 × 12.
		scale = Math.min(size / (double) w, size / (double) h);
		width = (int) Math.round(w * scale);
		height = (int) Math.round(h * scale);
	}

	public int getIconWidth() {
		return width;
	}

	public int getIconHeight() {
		return height;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		// Draws on a copy, so the caller's transform and hints stay as they were.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2.translate(x, y);
		g2.scale(scale, scale);
		icon.paintIcon(c, g2, 0, 0);
		g2.dispose();
	}
}
