package com.t4l.awt;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon with a second, smaller icon (such as a popup marker) drawn over its bottom right
 * corner.
 */
public class CompositeIcon implements Icon {
	final Icon icon, decoration;
	final String description;

	public CompositeIcon(Icon icon, Icon decoration, String description) {
		this.icon = icon;
		this.decoration = decoration;
		this.description = description;
	}

	/** The text describing the icon, for accessibility. */
	public String getDescription() {
		return description;
	}

	public int getIconWidth() {
		// The icon is as big as the larger of the two images on each side.
		return Math.max(icon.getIconWidth(), decoration.getIconWidth());
	}

	public int getIconHeight() {
		return Math.max(icon.getIconHeight(), decoration.getIconHeight());
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		// The base icon is drawn first, at the top left, so the decoration is painted over it.
		icon.paintIcon(c, g, x, y);
		// The decoration sits in the bottom right corner. With a 16x16 icon and an 8x8 decoration,
		// it is drawn at x + 8, y + 8.
		decoration.paintIcon(c, g, x + getIconWidth() - decoration.getIconWidth(), y + getIconHeight() - decoration.getIconHeight());
	}
}
