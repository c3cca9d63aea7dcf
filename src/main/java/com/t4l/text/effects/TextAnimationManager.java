package com.t4l.text.effects;

import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.effects.ManagedTextAnimation;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The effects members play when their page or frame shows ({@link NewTextObjectEffects} for any
 * member, {@link NewTextEffects} for text too), and the painting of a member with its effect. An
 * effect runs over the whole duration of the member's canvas.
 */
public class TextAnimationManager {
	/** The effects all the members can play: text (and bubbles of text) play the text effects too. */
	public static String[] getNames(VisualMember[] members) {
		List<String> names = new ArrayList<String>(Arrays.asList(NewTextObjectEffects.NAMES));
		// No members means no text effects. One member that is not text removes them for all.
		boolean text = members.length > 0;
		for (VisualMember m : members)
			text &= VisualMemberUtils.isTextOrTextBubble(m);
		if (text)
			names.addAll(Arrays.asList(NewTextEffects.NAMES));
		return names.toArray(new String[names.size()]);
	}

	/** The options of the effect (none for an effect without). */
	public static String[] getOptions(String name) {
		String[] options = NewTextObjectEffects.getOptions(name);
		// Never null: an effect without options gives an empty array.
		return options == null ? new String[0] : options;
	}

	/**
	 * Paints the member at a moment of its canvas's playback, with its text effect if one is
	 * active.
	 * 
	 * @param tick the percent (0 to 100) of the canvas's duration
	 */
	public static void paint(Graphics2D g, VisualMember member, float tick) {
		ManagedTextAnimation a = member.getTextEffectAnimation();
		// A copy, so clips, transforms and composites set by an effect do not reach the caller's
		// graphics. It is disposed in finally, even on the early return.
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			if (a != null && member.isTextEffectAnimationActive()) {
				Rectangle2D bounds = member.getBounds();
				VisualCanvas canvas = member.getCanvas();
				// The tick as a fraction, kept within 0 to 1.
				float f = Math.max(0, Math.min(1, tick / 100));
				// Text-effect names go to NewTextEffects, and all others, unknown ones included,
				// to NewTextObjectEffects. A member without a canvas flies relative to its own
				// bounds.
				boolean shown = Arrays.asList(NewTextEffects.NAMES).contains(a.getName()) ? NewTextEffects.apply(g2, bounds, a.getName(), f)
						: NewTextObjectEffects.apply(g2, bounds, canvas == null ? bounds : canvas.getBounds(), a.getName(), a.getOption(), f);
				if (!shown)
					return;
			}
			member.paint(tick, g2, false);
		} finally {
			g2.dispose();
		}
	}
}
