package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sets the opacity (0 to 1) of members; undo gives each its old opacity. Changes of one gesture
 * (a slider's drag, the same event key) undo as one.
 */
public class SetTransparencyAction extends Action {
	private static final long serialVersionUID = 1L;

	private final float alpha;
	private float[] old;

	/** @param nodes the nodes (those that are not members are skipped) */
	public SetTransparencyAction(InitiatingActionContext context, Object[] nodes, float alpha, Object eventKey) throws LockedException {
		// Filtering inside the super call, the only place Java allows work before it, keeps
		// non-members out of the changed objects, so the casts below hold.
		super(context, members(nodes), eventKey);
		this.alpha = alpha;
	}

	private static DocumentNode[] members(Object[] nodes) {
		List<DocumentNode> list = new ArrayList<DocumentNode>();
		for (Object o : nodes) {
			if (o instanceof VisualMember)
				list.add((VisualMember) o);
		}
		return list.toArray(new DocumentNode[list.size()]);
	}

	protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
		// Only the members are compared, in order, never the alpha, so each step of one drag joins
		// the step before.
		return Arrays.equals(earlierAction.getChangedObjects(context), getChangedObjects(context));
	}

	protected void doWork(ActionContext context, TaskDescription taskDescription) {
		DocumentNode[] nodes = getChangedObjects(context);
		// Old opacities are read only on the first run, so a redo keeps the opacities from before
		// the action.
		if (old == null) {
			old = new float[nodes.length];
			for (int i = 0; i < nodes.length; i++)
				old[i] = ((VisualMember) nodes[i]).getAlpha();
		}
		for (DocumentNode n : nodes)
			((VisualMember) n).setAlpha(alpha);
	}

	protected void undoWork(ActionContext context, TaskDescription taskDescription) {
		DocumentNode[] nodes = getChangedObjects(context);
		for (int i = 0; i < nodes.length; i++)
			((VisualMember) nodes[i]).setAlpha(old[i]);
	}
}
