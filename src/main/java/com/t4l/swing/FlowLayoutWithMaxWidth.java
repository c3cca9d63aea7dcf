package com.t4l.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * A left-aligned flow layout whose preferred size wraps its components into rows no wider than a
 * maximum width, so the container asks for the height of all its rows.
 */
public class FlowLayoutWithMaxWidth extends FlowLayout {
	private static final long serialVersionUID = 1L;

	private final int maxWidth;

	public FlowLayoutWithMaxWidth(int maxWidth) {
		super(LEFT);
		this.maxWidth = maxWidth;
	}

	@Override
	public Dimension preferredLayoutSize(Container target) {
		synchronized (target.getTreeLock()) {
			Insets insets = target.getInsets();
			// FlowLayout keeps one hgap at each side, so a maxWidth of 200 with no insets and a
			// gap of 5 leaves 190 for a row.
			int available = maxWidth - insets.left - insets.right - 2 * getHgap();
			int rowWidth = 0, rowHeight = 0, width = 0, height = 0;
			for (Component c : target.getComponents()) {
				if (!c.isVisible())
					continue;
				Dimension d = c.getPreferredSize();
				// The first component of a row always goes in, even when wider than the available
				// width, so no row is empty.
				if (rowWidth > 0 && rowWidth + getHgap() + d.width > available) {
					width = Math.max(width, rowWidth);
					height += rowHeight + getVgap();
					rowWidth = 0;
					rowHeight = 0;
				}
				rowWidth += (rowWidth > 0 ? getHgap() : 0) + d.width;
				rowHeight = Math.max(rowHeight, d.height);
			}
			width = Math.max(width, rowWidth);
			height += rowHeight;
			// Puts back the side gaps and insets taken off the width above.
			return new Dimension(width + insets.left + insets.right + 2 * getHgap(),
					height + insets.top + insets.bottom + 2 * getVgap());
		}
	}
}
