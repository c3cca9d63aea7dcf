/*
 * Replaces one mouse state's look on members with a cloned look that carries either a new colour
 * filter or new properties, depending on the constructor. The first doWork records each member's
 * old look, and undoWork puts those back. concatenateAfter merges this action into an earlier one
 * that has the same state, the same kind of change and the same members.
 */
package com.t4l.editor.gui;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.raster.filters.MultiFilter;
import com.t4l.raster.looks.Look;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Changes the look members have in a mouse state: its colour filter, or some of its properties (a
 * null value removes one). Undo gives each member its old look for that state. Changes of one
 * gesture (a slider's drag) undo as one.
 */
class SetLookAction extends Action {
	private static final long serialVersionUID = 1L;

	private final VisualMember.MouseState state;
	private final transient MultiFilter filter;
	private final HashMap<String, Object> properties;
	private transient Look[] old;

	SetLookAction(InitiatingActionContext context, VisualMember[] members, VisualMember.MouseState state, MultiFilter filter, Object eventKey)
			throws LockedException {
		super(context, members, eventKey);
		this.state = state;
		this.filter = filter;
		this.properties = null;
	}

	SetLookAction(InitiatingActionContext context, VisualMember[] members, VisualMember.MouseState state, Map<String, Object> properties,
			Object eventKey) throws LockedException {
		super(context, members, eventKey);
		this.state = state;
		this.filter = null;
		// The map is copied, so later changes to the caller's map do not alter this action.
		this.properties = new HashMap<String, Object>(properties);
	}

	protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
		SetLookAction a = (SetLookAction) earlierAction;
		// Arrays.equals needs the same members in the same order; a filter change never merges
		// with a property change.
		return a.state == state && (a.properties == null) == (properties == null)
				&& Arrays.equals(a.getChangedObjects(context), getChangedObjects(context));
	}

	protected void doWork(ActionContext context, TaskDescription taskDescription) {
		DocumentNode[] nodes = getChangedObjects(context);
		// The old looks are recorded only on the first run, so a redo does not record the
		// already-changed looks as old.
		if (old == null) {
			old = new Look[nodes.length];
			for (int i = 0; i < nodes.length; i++) {
				VisualMember m = (VisualMember) nodes[i];
				// Null marks a member that had no look for this state; undo then sets null back.
				old[i] = m.hasMode(state) ? m.getLook(state).clone() : null;
			}
		}
		for (DocumentNode n : nodes) {
			VisualMember m = (VisualMember) n;
			// The look is edited as a clone, so the clone stored in old is never touched.
			Look l = m.getLook(state).clone();
			if (filter != null)
				l.setImageFilter(filter);
			else
				l.setProperties(properties);
			m.setLook(state, l);
		}
	}

	protected void undoWork(ActionContext context, TaskDescription taskDescription) {
		DocumentNode[] nodes = getChangedObjects(context);
		for (int i = 0; i < nodes.length; i++)
			((VisualMember) nodes[i]).setLook(state, old[i]);
	}
}
