package com.t4l.image;

import java.awt.Component;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Icon;

/** An icon that can show a small decoration over its bottom right corner. */
public class DecoratableIcon implements Icon {
	final Icon icon, decoration;
	boolean showDecoration = false;
	/** The components this icon was painted in, repainted when the decoration is switched. */
	final Map<Component, Boolean> components = new WeakHashMap<Component, Boolean>();

	public DecoratableIcon(Icon icon, Icon decoration) {
		this.icon = icon;
		this.decoration = decoration;
	}

	public void setShowDecoration(boolean b) {
		// No repaint happens when the state does not change.
		if (b == showDecoration)
			return;
		showDecoration = b;
		synchronized (components) {
			// The loop runs over a copy, so the map may change while the components repaint.
			for (Component c : new ArrayList<Component>(components.keySet()))
				c.repaint();
		}
	}

	public int getIconWidth() {
		return icon.getIconWidth();
	}

	public int getIconHeight() {
		return icon.getIconHeight();
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		// Only components are recorded, and weakly, so a closed window is not kept alive.
		if (c != null) {
			synchronized (components) {
				components.put(c, Boolean.TRUE);
			}
		}
		icon.paintIcon(c, g, x, y);
		// Example: a 16 by 16 icon at (0, 0) with an 8 by 8 decoration puts the decoration at (8,
		// 8).
		if (showDecoration)
			decoration.paintIcon(c, g, x + getIconWidth() - decoration.getIconWidth(), y + getIconHeight() - decoration.getIconHeight());
	}
}
