package com.t4l.text.effects;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * The effects that reveal or remove text a part at a time over its page's duration: a wipe that
 * uncovers it from the left, a roll that uncovers it from the top, and an erase that takes it
 * away from the left. They take no options.
 */
public class NewTextEffects {
	public static final String WIPE = "effects.wipe", ROLL_DOWN = "effects.rollDown", ERASE = "effects.erase";

	static final String[] NAMES = { WIPE, ROLL_DOWN, ERASE };

	/**
	 * An erase starts with all of the text shown. A wipe and a roll end with all of it shown.
	 */
	public static boolean isEffectVisibleFromStart(Object name) {
		return ERASE.equals(name);
	}

	public static boolean isEffectVisibleFromEnd(Object name) {
		return WIPE.equals(name) || ROLL_DOWN.equals(name);
	}

	/**
	 * Clips the graphics to the part of the text shown at that fraction (0 to 1) of the effect.
	 * 
	 * @param text the text's bounds on the page
	 * @return false if none of it is shown.
	 */
	static boolean apply(Graphics2D g, Rectangle2D text, Object name, float f) {
		// A copy, so the text's bounds are left unchanged.
		Rectangle2D.Double r = new Rectangle2D.Double(text.getX(), text.getY(), text.getWidth(), text.getHeight());
		// Any other name leaves the graphics as they are and shows all of the text.
		if (WIPE.equals(name))
			r.width *= f;
		else if (ROLL_DOWN.equals(name))
			r.height *= f;
		else if (ERASE.equals(name)) {
			// An erase keeps the right part. At f = .25 on text 100 wide, x moves by 25 and 75
			// remains.
			r.x += r.width * f;
			r.width *= 1 - f;
		} else
			return true;
		g.clip(r);
		// A wipe or roll at f = 0, or an erase at 1, leaves nothing to paint.
		return r.width > 0 && r.height > 0;
	}
}
