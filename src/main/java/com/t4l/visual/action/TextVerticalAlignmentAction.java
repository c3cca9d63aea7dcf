package com.t4l.visual.action;

import com.t4l.action.LockedException;
import com.t4l.visual.VisualTextBox;

/**
 * Places the text of text boxes at the top, middle or bottom of their boxes (SwingConstants TOP,
 * CENTER, BOTTOM); undo gives each its old placement.
 */
public class TextVerticalAlignmentAction extends TextBoxIntAction {
	private static final long serialVersionUID = 1L;

	/**
	 * The alignment is passed on as given; it is not checked here to be TOP, CENTER or BOTTOM.
	 */
	public TextVerticalAlignmentAction(InitiatingActionContext context, VisualTextBox[] textBoxes, int alignment) throws LockedException {
		super(context, textBoxes, alignment);
	}

	int get(VisualTextBox box) {
		return box.getVerticalAlignment();
	}

	void set(VisualTextBox box, int alignment) {
		box.setVerticalAlignment(alignment);
	}
}
