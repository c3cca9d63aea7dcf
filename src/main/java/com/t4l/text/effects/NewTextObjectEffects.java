package com.t4l.text.effects;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

/**
 * The entrance and exit effects any member can play over its page's duration: fade in or out,
 * fly in from or out to an edge of the page, and zoom in or out. Effect names and options are
 * string keys (shown translated).
 */
public class NewTextObjectEffects {
	public static final String FADE = "effects.fade", FLY_IN = "effects.flyIn", FLY_OUT = "effects.flyOut",
			ZOOM = "effects.zoom";
	public static final String IN = "effects.in", OUT = "effects.out";
	public static final String FROM_WEST = "effects.fromWest", FROM_EAST = "effects.fromEast",
			FROM_NORTH = "effects.fromNorth", FROM_SOUTH = "effects.fromSouth";
	public static final String TO_WEST = "effects.toWest", TO_EAST = "effects.toEast", TO_NORTH = "effects.toNorth",
			TO_SOUTH = "effects.toSouth";

	static final String[] NAMES = { FADE, FLY_IN, FLY_OUT, ZOOM };

	/** The options of an effect (the first is its default), or null for an effect of another kind. */
	static String[] getOptions(Object name) {
		// New arrays are returned on each call, so callers may change them.
		if (FADE.equals(name) || ZOOM.equals(name))
			return new String[] { IN, OUT };
		if (FLY_IN.equals(name))
			return new String[] { FROM_WEST, FROM_EAST, FROM_NORTH, FROM_SOUTH };
		if (FLY_OUT.equals(name))
			return new String[] { TO_WEST, TO_EAST, TO_NORTH, TO_SOUTH };
		return null;
	}

	/** An entrance: the member is not seen at the start and is in place at the end. */
	private static boolean isEntrance(Object name, String option) {
		// A fly-in is always an entrance and a fly-out never is. A fade or zoom is an entrance
		// unless its option is out, so a null option counts as in.
		return FLY_IN.equals(name) || !FLY_OUT.equals(name) && !OUT.equals(option);
	}

	private static boolean isKnown(Object name) {
		return Arrays.asList(NAMES).contains(name);
	}

	public static boolean isEffectVisibleFromStart(Object name, String option) {
		// Unknown names give false both here and for the end.
		return isKnown(name) && !isEntrance(name, option);
	}

	public static boolean isEffectVisibleFromEnd(Object name, String option) {
		return isKnown(name) && isEntrance(name, option);
	}

	/**
	 * Sets up the graphics so a member painted into it shows the effect at that fraction (0 to 1)
	 * of its run.
	 * 
	 * @param member the member's bounds on the page
	 * @param page the page's bounds
	 * @return false if the member is not seen at that moment.
	 */
	static boolean apply(Graphics2D g, Rectangle2D member, Rectangle2D page, Object name, String option, float f) {
		// Exits play in reverse: shown goes from 1 down to 0.
		float shown = isEntrance(name, option) ? f : 1 - f;
		if (FADE.equals(name)) {
			Composite c = g.getComposite();
			// An existing source-over alpha is multiplied in, so a fade inside an already faded
			// graphics stays faded. Any other composite is replaced as if at full alpha.
			float alpha = c instanceof AlphaComposite && ((AlphaComposite) c).getRule() == AlphaComposite.SRC_OVER ? ((AlphaComposite) c).getAlpha() : 1;
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha * shown));
			return shown > 0;
		}
		if (ZOOM.equals(name)) {
			g.translate(member.getCenterX(), member.getCenterY());
			// Scales about the member's centre, so it grows from its middle or shrinks to it. At 0
			// it has no size.
			g.scale(shown, shown);
			g.translate(-member.getCenterX(), -member.getCenterY());
			return shown > 0;
		}
		if (FLY_IN.equals(name) || FLY_OUT.equals(name)) {
			// the offset that puts the member just beyond that edge of the page
			double dx = 0, dy = 0;
			// An unknown or null option flies to or from the south.
			if (FROM_WEST.equals(option) || TO_WEST.equals(option))
				dx = page.getMinX() - member.getMaxX();
			else if (FROM_EAST.equals(option) || TO_EAST.equals(option))
				dx = page.getMaxX() - member.getMinX();
			else if (FROM_NORTH.equals(option) || TO_NORTH.equals(option))
				dy = page.getMinY() - member.getMaxY();
			else
				dy = page.getMaxY() - member.getMinY();
			// At shown = 1 the offset is 0 and the member is in place; at 0 it sits just outside
			// the page. With the page starting at x 0 and the member from 100 to 200, from the
			// west gives dx = -200.
			g.translate(dx * (1 - shown), dy * (1 - shown));
			return shown > 0;
		}
		// Unknown effects leave the graphics alone and the member is drawn as it is.
		return true;
	}
}
