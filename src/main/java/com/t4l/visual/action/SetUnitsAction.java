/*
 * Sets the display units of a set of canvases as one undoable step, keeping each canvas's former
 * units in an array at the same index, which undo writes back.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.math.UnitConversion;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;

/**
 * Sets the units canvases show their sizes in (pixels, inches...); undo gives each its old units.
 */
public class SetUnitsAction extends Action {
	private static final long serialVersionUID = 1L;

	private final UnitConversion.Unit units;
	private UnitConversion.Unit[] old;

	public SetUnitsAction(InitiatingActionContext context, VisualCanvas[] canvases, UnitConversion.Unit units) throws LockedException {
		super(context, canvases);
		this.units = units;
	}

	/** Units change no picture. */
	public boolean isVisual(ActionContext context) {
		return false;
	}

	protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
		// Never joins an earlier action, so each units change is undone separately.
		return false;
	}

	protected void doWork(ActionContext context, TaskDescription taskDescription) {
		DocumentNode[] nodes = getChangedObjects(context);
		// Former units are saved only on the first run, so a repeat run cannot overwrite them with
		// the units this action itself set.
		if (old == null) {
			old = new UnitConversion.Unit[nodes.length];
			for (int i = 0; i < nodes.length; i++)
				old[i] = ((VisualCanvas) nodes[i]).getUnits();
		}
		for (DocumentNode n : nodes)
			((VisualCanvas) n).setUnits(units);
	}

	protected void undoWork(ActionContext context, TaskDescription taskDescription) {
		DocumentNode[] nodes = getChangedObjects(context);
		// Assumes the changed objects come back in the same order and count as when old was
		// filled.
		for (int i = 0; i < nodes.length; i++)
			((VisualCanvas) nodes[i]).setUnits(old[i]);
	}
}
