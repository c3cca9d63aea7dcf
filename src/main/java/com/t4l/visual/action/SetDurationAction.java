package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;

import java.util.Arrays;

/**
 * Gives canvases durations (in seconds, counted in each canvas's time scale); undo gives each its
 * old length. Durations set during one gesture (the same event key) undo as one.
 */
public class SetDurationAction extends Action {
	private static final long serialVersionUID = 1L;

	private final float[] durations;
	private int[] oldCadences;

	/**
	 * @param durations one duration for each canvas, or one for all of them
	 */
	public SetDurationAction(InitiatingActionContext context, VisualCanvas[] canvases, float[] durations, Object eventKey) throws LockedException {
		super(context, canvases, eventKey);
		// Durations must match the canvases one to one, or a single duration stands for all of
		// them.
		if (durations.length != canvases.length && durations.length != 1)
			throw new IllegalArgumentException(durations.length + " durations for " + canvases.length + " canvases");
		for (float d : durations) {
			// Written as !(d > 0) so NaN, which fails every comparison, is refused too.
			if (!(d > 0))
				throw new IllegalArgumentException("Bad duration: " + d);
		}
		// The array is copied, so the caller's later changes do not reach the action.
		this.durations = durations.clone();
	}

	protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
		// Only the same canvases, in the same order, merge; the earlier record then holds the
		// lengths before the gesture.
		return Arrays.equals(earlierAction.getChangedObjects(context), getChangedObjects(context));
	}

	protected void doWork(ActionContext context, TaskDescription taskDescription) {
		DocumentNode[] nodes = getChangedObjects(context);
		// Recorded once, so a redo keeps the cadences from before the first run.
		if (oldCadences == null) {
			oldCadences = new int[nodes.length];
			for (int i = 0; i < nodes.length; i++)
				oldCadences[i] = ((VisualCanvas) nodes[i]).getCadence();
		}
		for (int i = 0; i < nodes.length; i++) {
			VisualCanvas c = (VisualCanvas) nodes[i];
			float d = durations[durations.length == 1 ? 0 : i];
			// The cadence counts time-scale units: 2.5 s at a time scale of 600 is 1500.
			c.setCadence((int) Math.round(d * (double) c.getTimeScale()));
		}
	}

	protected void undoWork(ActionContext context, TaskDescription taskDescription) {
		DocumentNode[] nodes = getChangedObjects(context);
		for (int i = 0; i < nodes.length; i++)
			((VisualCanvas) nodes[i]).setCadence(oldCadences[i]);
	}
}
