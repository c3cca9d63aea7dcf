package com.t4l.visual;

/**
 * The bubble Frames makes: a bubble whose text is animated with it as one piece, whose outline
 * is part of the text's look (its stroke is not edited apart from the bubble).
 */
public class VisualTextBubble extends VisualBubble {
	VisualTextBubble() {
	}

	/** A text bubble around the text box, made as {@link VisualBubble#createBubble(VisualTextBox)} makes a bubble. */
	public static VisualTextBubble createTextBubble(VisualTextBox text) {
		VisualBubble b = createBubble(text);
		VisualTextBubble t = new VisualTextBubble();
		// createBubble makes only a plain bubble, so revertTo carries its state over into this
		// text bubble.
		t.revertTo(b);
		return t;
	}
}
