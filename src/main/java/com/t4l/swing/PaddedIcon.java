package com.t4l.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.Icon;

/**
 * An icon with empty space around another icon.
 */
public class PaddedIcon implements Icon {
	private final Icon icon;
	private final int width, height, dx, dy;

	/** Adds the insets around the icon. */
	public PaddedIcon(Icon icon, Insets insets) {
		this(icon, insets.top, insets.left, insets.bottom, insets.right);
	}

	/**
	 * The size is fixed here from the icon's size at this moment; later changes in the icon's size
	 * are not seen.
	 */
	public PaddedIcon(Icon icon, int top, int left, int bottom, int right) {
		this.icon = icon;
		width = icon.getIconWidth() + left + right;
		height = icon.getIconHeight() + top + bottom;
		dx = left;
		dy = top;
	}

	/** An icon the size of the rectangle with the icon centred in it. */
	public PaddedIcon(Icon icon, Rectangle bounds) {
		this.icon = icon;
		width = bounds.width;
		height = bounds.height;
		// An icon 16 wide in bounds at x 2 and 24 wide gets dx = 2 + (24 - 16) / 2 = 6. An icon
		// larger than the bounds gets an offset below bounds.x.
		dx = bounds.x + (bounds.width - icon.getIconWidth()) / 2;
		dy = bounds.y + (bounds.height - icon.getIconHeight()) / 2;
	}

	public int getIconWidth() {
		return width;
	}

	public int getIconHeight() {
		return height;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		icon.paintIcon(c, g, x + dx, y + dy);
	}
}
