package com.t4l.transition;

/**
 * The forms {@link PageTransition#get(int, Transition, TransitionOption, int)} gives a page
 * transition in.
 */
public interface PageTransitionConstants {
	/** A {@link PageTransitionObj} that draws the transition in the programs. */
	int PAGE_XTION_TYPE_T4L_APP = 1;
	/** A page-enter filter string for old web browsers. */
	int PAGE_XTION_TYPE_HTML_IE = 2;
	/** Web pages that draw transitions in a canvas (none are made). */
	int PAGE_XTION_TYPE_HTML_JS_CANVAS = 3;
	/** Flash movies (no transition is written). */
	int PAGE_XTION_TYPE_FLASH = 4;
	/** A PDF page transition. */
	int PAGE_XTION_TYPE_PDF = 5;
}
