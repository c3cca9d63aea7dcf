/*
 * Renames a set of nodes to one shared name as an undoable step, saving each node's previous name
 * at the same index so undo can restore them one to one.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;

/**
 * Gives nodes a name; undo gives each its old name back.
 */
public class SetNameAction extends Action {
	private static final long serialVersionUID = 1L;

	private final String name;
	private String[] oldNames;

	public SetNameAction(InitiatingActionContext context, DocumentNode[] nodes, String name) throws LockedException {
		super(context, nodes);
		this.name = name;
	}

	protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
		// Never merges with an earlier action, so each rename is undone on its own.
		return false;
	}

	protected void doWork(ActionContext context, TaskDescription taskDescription) {
		DocumentNode[] nodes = getChangedObjects(context);
		// Old names are read only on the first run, so a later doWork call still keeps the names
		// from before the first change.
		if (oldNames == null) {
			oldNames = new String[nodes.length];
			for (int i = 0; i < nodes.length; i++)
				oldNames[i] = nodes[i].getName();
		}
		for (DocumentNode n : nodes)
			n.setName(name);
	}

	protected void undoWork(ActionContext context, TaskDescription taskDescription) {
		DocumentNode[] nodes = getChangedObjects(context);
		for (int i = 0; i < nodes.length; i++)
			nodes[i].setName(oldNames[i]);
	}
}
