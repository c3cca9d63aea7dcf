package com.t4l.editor;

/**
 * The kinds of text box the text box editors offer besides the bubbles (whose kinds are their
 * bubble and tail types, {@code (bubble << 8) | tail}, so never these).
 */
public class TextBoxEditor {
	/** A plain text box (in a scroll pane without scroll bars). */
	public static final int TYPE_PLAIN = 0;
	/** A text box in a scroll pane that shows its vertical scroll bar. */
	public static final int TYPE_SCROLL_PANE = 1;

	/**
	 * Never made: the class only holds the two type constants.
	 */
	private TextBoxEditor() {
	}
}
