/*
 * Wraps another icon and, while pulsing, paints a blurred red silhouette of it under the icon,
 * with an alpha that follows a one-second sine wave. Each component that paints the icon is
 * remembered, and a 50 ms Swing timer, started and stopped by setPulsing, repaints them so the
 * fade animates. The glow image is built on first use and then reused.
 */
package com.t4l.image;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.Timer;

/**
 * An icon that, while pulsing, shows a glow around its shape that fades in and out about once a
 * second, to draw attention to it (such as a camera recording).
 */
public class GlowingIcon implements Icon {
	static final Color GLOW = new Color(255, 40, 40);
	static final int PAD = 3;

	final Icon icon;
	BufferedImage glow;
	boolean pulsing = false;
	/**
	 * Weak keys let remembered components be garbage-collected; the values carry no meaning.
	 */
	final Map<Component, Boolean> components = new WeakHashMap<Component, Boolean>();
	final Timer timer = new Timer(50, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			repaintComponents();
		}
	});

	public GlowingIcon(Icon icon) {
		this.icon = icon;
	}

	public boolean isPulsing() {
		return pulsing;
	}

	public void setPulsing(boolean b) {
		if (b == pulsing)
			return;
		pulsing = b;
		if (b)
			timer.start();
		else
			timer.stop();
		repaintComponents();
	}

	private void repaintComponents() {
		synchronized (components) {
			// Repaints from a copy of the keys rather than walking the live weak map.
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
		if (c != null) {
			synchronized (components) {
				components.put(c, Boolean.TRUE);
			}
		}
		if (pulsing) {
			// At 250 ms past a whole second, sin(π/2) = 1 gives full glow; at 750 ms the glow is
			// invisible.
			float alpha = (float) (0.5 + 0.5 * Math.sin(System.currentTimeMillis() * 2 * Math.PI / 1000.0));
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
			// The glow is PAD pixels larger on each side, so shifting by PAD centres it on the
			// icon.
			g2.drawImage(getGlow(c), x - PAD, y - PAD, null);
			g2.dispose();
		}
		icon.paintIcon(c, g, x, y);
	}

	/** The icon's silhouette in the glow colour, blurred past its edges. */
	private synchronized BufferedImage getGlow(Component c) {
		if (glow == null) {
			int w = Math.max(1, getIconWidth()) + 2 * PAD, h = Math.max(1, getIconHeight()) + 2 * PAD;
			BufferedImage shape = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = shape.createGraphics();
			icon.paintIcon(c, g, PAD, PAD);
			// SrcIn recolours only the icon's painted pixels red, keeping their alpha.
			g.setComposite(AlphaComposite.SrcIn);
			g.setColor(GLOW);
			g.fillRect(0, 0, w, h);
			g.dispose();
			int size = 2 * PAD + 1;
			float[] k = new float[size * size];
			// With PAD 3 the kernel is 7x7, and each of the 49 weights is 2/49. They sum to 2, so
			// the blur is twice as strong and spreads past the edges.
			Arrays.fill(k, 2f / k.length);
			glow = new ConvolveOp(new Kernel(size, size, k), ConvolveOp.EDGE_NO_OP, null).filter(shape, null);
		}
		return glow;
	}
}
