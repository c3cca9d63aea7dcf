package com.t4l.visual.action;

import com.t4l.action.LockedException;
import com.t4l.visual.VisualTextBox;

/**
 * Aligns the text of text boxes left, centred, right or justified (StyledTextBox.ALIGN_...);
 * undo gives each its old alignment.
 */
public class SetAlignmentAction extends TextBoxIntAction {
	private static final long serialVersionUID = 1L;

	public SetAlignmentAction(InitiatingActionContext context, VisualTextBox[] textBoxes, int alignment) throws LockedException {
		// The alignment is one of StyledTextBox's ALIGN_ values; each box's own value is read
		// through get and written through set.
		super(context, textBoxes, alignment);
	}

	int get(VisualTextBox box) {
		return box.getAlignment();
	}

	void set(VisualTextBox box, int alignment) {
		box.setAlignment(alignment);
	}
}
