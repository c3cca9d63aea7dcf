package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualTextBox;

/**
 * Aligns the text of text boxes left, centred, right or justified (StyledTextBox.ALIGN_...);
 * undo gives each its old alignment.
 */
public class SetAlignmentAction extends Action {
	private static final long serialVersionUID = 1L;

	private final int alignment;
	private int[] old;

	public SetAlignmentAction(InitiatingActionContext context, VisualTextBox[] textBoxes, int alignment) throws LockedException {
		super(context, textBoxes);
		this.alignment = alignment;
	}

	protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
		return false;
	}

	protected void doWork(ActionContext context, TaskDescription taskDescription) {
		DocumentNode[] nodes = getChangedObjects(context);
		if (old == null) {
			old = new int[nodes.length];
			for (int i = 0; i < nodes.length; i++)
				old[i] = ((VisualTextBox) nodes[i]).getAlignment();
		}
		for (DocumentNode n : nodes)
			((VisualTextBox) n).setAlignment(alignment);
	}

	protected void undoWork(ActionContext context, TaskDescription taskDescription) {
		DocumentNode[] nodes = getChangedObjects(context);
		for (int i = 0; i < nodes.length; i++)
			((VisualTextBox) nodes[i]).setAlignment(old[i]);
	}
}
