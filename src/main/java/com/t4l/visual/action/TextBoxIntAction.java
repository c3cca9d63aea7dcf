/*
 * Holds the undo logic for text box settings stored as an int: subclasses supply get and set for
 * one property, and this class reads each box's value once, writes the new value to all of them,
 * and writes the saved values back on undo.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualTextBox;

/**
 * Gives text boxes one whole-number setting (an alignment...); undo gives each its old value.
 * Subclasses say which setting.
 */
abstract class TextBoxIntAction extends Action {
	private static final long serialVersionUID = 1L;

	private final int value;
	private int[] old;

	TextBoxIntAction(InitiatingActionContext context, VisualTextBox[] textBoxes, int value) throws LockedException {
		super(context, textBoxes);
		this.value = value;
	}

	/**
	 * Reads the property a subclass handles; it is called only while the old values are saved.
	 */
	abstract int get(VisualTextBox box);

	abstract void set(VisualTextBox box, int value);

	protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
		return false;
	}

	protected void doWork(ActionContext context, TaskDescription taskDescription) {
		DocumentNode[] nodes = getChangedObjects(context);
		if (old == null) {
			// Filled once, before any set call, so it holds the values from before the first
			// change.
			old = new int[nodes.length];
			for (int i = 0; i < nodes.length; i++)
				old[i] = get((VisualTextBox) nodes[i]);
		}
		for (DocumentNode n : nodes)
			set((VisualTextBox) n, value);
	}

	protected void undoWork(ActionContext context, TaskDescription taskDescription) {
		DocumentNode[] nodes = getChangedObjects(context);
		for (int i = 0; i < nodes.length; i++)
			set((VisualTextBox) nodes[i], old[i]);
	}
}
