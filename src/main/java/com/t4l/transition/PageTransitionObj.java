package com.t4l.transition;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * A page transition as the programs play it: the transition, its option and its duration in
 * milliseconds.
 */
public class PageTransitionObj {
	private final Transition transition;
	private final TransitionOption option;
	private final int duration;

	/**
	 * @param option the option, or null for the transition's default
	 * @param duration the duration in milliseconds
	 */
	public PageTransitionObj(Transition transition, TransitionOption option, int duration) {
		// A null transition is rejected at once rather than at the first paint.
		if (transition == null)
			throw new NullPointerException();
		this.transition = transition;
		// A null option becomes the default here, so getOption returns it. It stays null for a
		// transition without options.
		this.option = option == null ? transition.getDefaultOption() : option;
		this.duration = duration;
	}

	public Transition getTransition() {
		return transition;
	}

	public TransitionOption getOption() {
		return option;
	}

	/** The duration in milliseconds. */
	public int getDuration() {
		return duration;
	}

	/**
	 * Draws the transition from one page's picture to the next at the time (milliseconds since it
	 * began) into the rectangle of the pictures' size.
	 */
	public void paint(Graphics2D g, BufferedImage from, BufferedImage to, long time) {
		// A zero or negative duration shows the end at once. 250 ms into a duration of 1000 gives
		// .25.
		float f = duration <= 0 ? 1 : Math.max(0, Math.min(1, (float) time / duration));
		transition.paint(g, from, to, f, option);
	}
}
