package com.t4l.transition;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/** One of the built-in transitions, drawn by {@link BricTransitionRenderer}. */
public class BricTransition extends Transition {
	private static final long serialVersionUID = 1L;

	BricTransition(String key, String... optionKeys) {
		super(key, optionKeys);
	}

	/** The blinds offer only two directions while {@link BricTransitionRenderer#USE_LIMITED_BLINDS} is on. */
	public TransitionOption[] getOptions() {
		TransitionOption[] o = super.getOptions();
		// This is an identity check, so only the blinds are limited. Their first two options are
		// right and down.
		if (this == BricTransitionRenderer.BLINDS_2 && BricTransitionRenderer.USE_LIMITED_BLINDS)
			return new TransitionOption[] { o[0], o[1] };
		return o;
	}

	public void paint(Graphics2D g, BufferedImage from, BufferedImage to, float fraction, TransitionOption option) {
		// All the built-ins share one renderer, which picks the drawing by which constant this is.
		BricTransitionRenderer.paint(this, g, from, to, fraction, option);
	}
}
