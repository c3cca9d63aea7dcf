package com.t4l.visual.animation;

/** An animated GIF on a page: it always plays, and starts again when it ends, without controls. */
public class VisualGIFAnimationMember extends VisualAnimationMember {
	VisualGIFAnimationMember() {
	}

	/**
	 * These override the stored values, so setting the looping, autoplay or controls keys has no
	 * effect on a GIF.
	 */
	public boolean isLooping() {
		return true;
	}

	public boolean isAutoplay() {
		return true;
	}

	public boolean isShowingControls() {
		return false;
	}
}
