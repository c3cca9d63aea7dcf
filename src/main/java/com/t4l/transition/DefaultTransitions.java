package com.t4l.transition;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/** The transitions every program has whatever else is installed. */
public class DefaultTransitions {
	/** Goes to the next picture at once. */
	public static final Transition NoTransition = new Transition("transitions.none") {
		private static final long serialVersionUID = 1L;

		public void paint(Graphics2D g, BufferedImage from, BufferedImage to, float fraction, TransitionOption option) {
			// Only the first picture shows until the fraction reaches 1, and then the next one
			// does.
			g.drawImage(fraction < 1 ? from : to, 0, 0, null);
		}
	};
}
