/*
 * Turns looping on or off for the Flash movie members of the current selection, saving each
 * movie's previous looping flag by index for undo.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualSWFMember;

/**
 * Sets whether the selected Flash movies loop; undo gives each its old setting.
 */
public class SetSWFOptionsAction extends Action {
	private static final long serialVersionUID = 1L;

	private final boolean loop;
	private boolean[] old;

	/** Changes the Flash movies of the context's selection. */
	public SetSWFOptionsAction(InitiatingActionContext context, boolean loop) throws LockedException {
		// Only VisualSWFMember instances of the selection become the changed objects, which is
		// what lets doWork and undoWork cast every node to that type.
		super(context, DocumentNodeUtils.isolateInstancesOf(context.getSelectionModel().getSelection(), VisualSWFMember.class));
		this.loop = loop;
	}

	protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
		return false;
	}

	protected void doWork(ActionContext context, TaskDescription taskDescription) {
		DocumentNode[] nodes = getChangedObjects(context);
		// The saved flags are read only once, so running doWork again keeps the values from before
		// the first change.
		if (old == null) {
			old = new boolean[nodes.length];
			for (int i = 0; i < nodes.length; i++)
				old[i] = ((VisualSWFMember) nodes[i]).isLooping();
		}
		for (DocumentNode n : nodes)
			((VisualSWFMember) n).setLooping(loop);
	}

	protected void undoWork(ActionContext context, TaskDescription taskDescription) {
		DocumentNode[] nodes = getChangedObjects(context);
		for (int i = 0; i < nodes.length; i++)
			((VisualSWFMember) nodes[i]).setLooping(old[i]);
	}
}
