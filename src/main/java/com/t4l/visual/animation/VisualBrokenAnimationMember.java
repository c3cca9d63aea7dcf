package com.t4l.visual.animation;

import java.awt.Graphics2D;

/**
 * A movie whose frames cannot be read here: it keeps the movie (so pages still publish it) and
 * shows a placeholder; it does not play.
 */
public class VisualBrokenAnimationMember extends VisualAnimationMember {
	VisualBrokenAnimationMember() {
	}

	/**
	 * Never plays, so no timer or importer is made.
	 */
	public synchronized void start() {
	}

	protected void paintContents(Graphics2D g, float tick) {
		// Always the placeholder, even though the movie's data is kept.
		paintPlaceholder(g, getUntransformedBounds());
	}
}
