package com.t4l.visual;

import com.t4l.tree.DocumentNode;

/**
 * A group of text: text boxes (and bubbles of text) moved and painted as one, whose fill and
 * font editors change each text in it.
 */
public class VisualTextGroup extends VisualGroup {
	public VisualTextGroup() {
	}

	/** A text group holds text boxes and bubbles only. */
	public boolean isAcceptableChild(DocumentNode child) {
		// Any other node is refused as a child, so the group holds only text.
		return child instanceof VisualTextBox || child instanceof VisualBubble;
	}
}
