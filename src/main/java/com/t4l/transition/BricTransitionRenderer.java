/*
 * Holds the built-in transitions and draws each one on a disposable copy of the graphics. paint
 * reads a direction from the last dotted part of the option key, clamps the fraction, then picks
 * the drawing by the transition's identity, so an instance not declared here draws nothing.
 * drawPart shows one clipped strip of a picture.
 */
package com.t4l.transition;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * The built-in transitions and their drawing. Directions are those of the options: a wipe to the
 * right reveals the next picture from the left edge towards the right.
 */
public class BricTransitionRenderer {
	private static final String O = "bricTransitions.options.";

	/**
	 * Whether the blinds offer only the directions down and right (the directions web pages can
	 * show), rather than all four.
	 */
	public static boolean USE_LIMITED_BLINDS = false;

	public static final BricTransition BLEND = new BricTransition("bricTransitions.blend");
	/**
	 * BricTransition keeps only the first two of these options, right and down, when blinds are
	 * limited.
	 */
	public static final BricTransition BLINDS_2 = new BricTransition("bricTransitions.blinds", O + "right", O + "down", O + "left", O + "up");
	public static final BricTransition BOX = new BricTransition("bricTransitions.box", O + "out", O + "in");
	public static final BricTransition COMB = new BricTransition("bricTransitions.comb");
	public static final BricTransition SPLIT = new BricTransition("bricTransitions.split", O + "verticalOut", O + "verticalIn",
			O + "horizontalOut", O + "horizontalIn");
	public static final BricTransition WIPE = new BricTransition("bricTransitions.wipe", O + "right", O + "down", O + "left", O + "up");
	public static final BricTransition CUBE = new BricTransition("bricTransitions.cube", O + "left", O + "right", O + "up", O + "down");
	public static final BricTransition FLIP = new BricTransition("bricTransitions.flip", O + "left", O + "right", O + "up", O + "down");
	public static final BricTransition PUSH = new BricTransition("bricTransitions.push", O + "left", O + "right", O + "up", O + "down");

	static final BricTransition[] ALL = { BLEND, BLINDS_2, BOX, COMB, SPLIT, WIPE, CUBE, FLIP, PUSH };

	private static final int BLIND_COUNT = 10;
	private static final int COMB_COUNT = 5;

	static void paint(BricTransition t, Graphics2D g0, BufferedImage from, BufferedImage to, float f, TransitionOption option) {
		if (option == null)
			option = t.getDefaultOption();
		String key = option == null ? "" : option.getKey();
		// The text after the last dot, so "right" comes from the options prefix plus "right"; an
		// empty key gives an empty direction.
		String dir = key.substring(key.lastIndexOf('.') + 1);
		// Horizontal covers left, right and the vertical splits, whose bars move sideways; up,
		// down, in, out and empty are vertical.
		boolean horizontal = dir.equals("left") || dir.equals("right") || dir.startsWith("vertical");
		// Reverse covers left, up and the "in" forms.
		boolean reverse = dir.equals("left") || dir.equals("up") || dir.endsWith("In") || dir.equals("in");
		f = Math.max(0, Math.min(1, f));
		int w = to.getWidth(), h = to.getHeight();
		Graphics2D g = (Graphics2D) g0.create();
		try {
			g.clipRect(0, 0, w, h);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			if (t == BLEND) {
				g.drawImage(from, 0, 0, null);
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, f));
				g.drawImage(to, 0, 0, null);
			} else if (t == WIPE) {
				g.drawImage(from, 0, 0, null);
				// Fraction 0.25 of width 800 reveals 200 pixels, at 0..200, or at 600..800 when
				// reverse.
				int d = Math.round(f * (horizontal ? w : h));
				if (horizontal)
					drawPart(g, to, 0, 0, reverse ? w - d : 0, 0, d, h);
				else
					drawPart(g, to, 0, 0, 0, reverse ? h - d : 0, w, d);
			} else if (t == BLINDS_2) {
				g.drawImage(from, 0, 0, null);
				int size = horizontal ? w : h;
				// Rounded up so ten slats cover the side: 805 pixels gives 81-pixel slats, and the
				// clip cuts the last one.
				int slat = (size + BLIND_COUNT - 1) / BLIND_COUNT;
				int d = Math.round(f * slat);
				for (int s = 0; s < size; s += slat) {
					int start = reverse ? s + slat - d : s;
					if (horizontal)
						drawPart(g, to, 0, 0, start, 0, d, h);
					else
						drawPart(g, to, 0, 0, 0, start, w, d);
				}
			} else if (t == BOX || t == SPLIT) {
				// "out" opens the next picture from the middle; "in" closes the first one towards it
				BufferedImage outer = reverse ? to : from, inner = reverse ? from : to;
				// For "in", k runs from 1 to 0, so the first picture's box closes.
				float k = reverse ? 1 - f : f;
				// BOX scales both sides; SPLIT scales only the width when horizontal, and
				// otherwise the height.
				int bw = t == BOX || horizontal ? Math.round(k * w) : w;
				int bh = t == BOX || !horizontal ? Math.round(k * h) : h;
				g.drawImage(outer, 0, 0, null);
				drawPart(g, inner, 0, 0, (w - bw) / 2, (h - bh) / 2, bw, bh);
			} else if (t == COMB) {
				g.drawImage(from, 0, 0, null);
				int band = (h + COMB_COUNT - 1) / COMB_COUNT;
				for (int b = 0; b * band < h; b++) {
					// Even bands come from the left and odd bands from the right: at fraction 0.5
					// and width 800, band 0 is offset by -400.
					int dx = Math.round((1 - f) * w) * (b % 2 == 0 ? -1 : 1);
					drawPart(g, to, dx, 0, 0, b * band, w, band);
				}
			} else if (t == PUSH) {
				int sign = reverse ? -1 : 1;
				// Both pictures move by one offset, with the next picture one full width or height
				// behind the first.
				int dx = horizontal ? sign * Math.round(f * w) : 0, dy = horizontal ? 0 : sign * Math.round(f * h);
				g.drawImage(from, dx, dy, null);
				g.drawImage(to, dx - sign * (horizontal ? w : 0), dy - sign * (horizontal ? 0 : h), null);
			} else if (t == CUBE) {
				// the first picture turns away to one side while the next turns in from the other
				BufferedImage first = reverse ? from : to, second = reverse ? to : from;
				int size = horizontal ? w : h;
				// Forward at fraction 0.25 of width 800, the next picture is squeezed into 0..200
				// and the first into 200..800.
				int split = Math.round((reverse ? 1 - f : f) * size);
				if (horizontal) {
					g.drawImage(first, 0, 0, split, h, null);
					g.drawImage(second, split, 0, w - split, h, null);
				} else {
					g.drawImage(first, 0, 0, w, split, null);
					g.drawImage(second, 0, split, w, h - split, null);
				}
			} else if (t == FLIP) {
				g.setColor(Color.black);
				g.fillRect(0, 0, w, h);
				BufferedImage shown = f < .5f ? from : to;
				// k goes from 1 to 0 at the midpoint and back to 1, so the first picture narrows
				// away and the next one widens.
				float k = Math.abs(1 - 2 * f);
				int sw = horizontal ? Math.round(k * w) : w, sh = horizontal ? h : Math.round(k * h);
				if (sw > 0 && sh > 0)
					g.drawImage(shown, (w - sw) / 2, (h - sh) / 2, sw, sh, null);
			}
		} finally {
			g.dispose();
		}
	}

	/** Draws the image moved by (dx, dy), showing only the rectangle (x, y, w, h). */
	private static void drawPart(Graphics2D g, BufferedImage image, int dx, int dy, int x, int y, int w, int h) {
		// An empty strip, such as a wipe at fraction 0, draws nothing.
		if (w <= 0 || h <= 0)
			return;
		Graphics2D g2 = (Graphics2D) g.create();
		g2.clipRect(x, y, w, h);
		g2.drawImage(image, dx, dy, null);
		g2.dispose();
	}
}
