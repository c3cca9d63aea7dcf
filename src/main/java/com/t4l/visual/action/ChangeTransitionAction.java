/*
 * Applying a change is undone from a snapshot. On its first run, doWork copies each canvas's
 * transition, option, fill-active flag and fill into four parallel arrays, then applies the new
 * values. A redo reuses that first snapshot. undoWork writes the snapshot back by index, so
 * getChangedObjects must give the canvases in the same order on every call. Because
 * concatenateAfter always returns false, this action never joins an earlier one.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.swing.TaskDescription;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionOption;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.TransitionCanvas;

import java.awt.Color;
import java.awt.Paint;

/**
 * Changes the transitions of transition frames: the transition, its option and the colour it
 * passes through (the fill, when active), or the option only. Undo gives each frame its old
 * transition and colour.
 */
public class ChangeTransitionAction extends Action {
	private static final long serialVersionUID = 1L;

	private final Transition transition;
	private final TransitionOption option;
	private final boolean optionOnly, fillActive;
	private final Color fill;
	/**
	 * These arrays stay null until the first doWork and are indexed like getChangedObjects; a null
	 * oldTransitions means nothing has been recorded yet.
	 */
	private Transition[] oldTransitions;
	private TransitionOption[] oldOptions;
	private boolean[] oldFillActive;
	private Paint[] oldFills;

	/**
	 * @param fillActive whether the transition passes through the colour
	 */
	public ChangeTransitionAction(InitiatingActionContext context, TransitionCanvas[] canvases, Transition transition, TransitionOption option,
			boolean fillActive, Color fill) throws LockedException {
		super(context, canvases);
		this.transition = transition;
		this.option = option;
		this.fillActive = fillActive;
		this.fill = fill;
		optionOnly = false;
	}

	/** Changes the option of each frame's transition only. */
	public ChangeTransitionAction(InitiatingActionContext context, TransitionCanvas[] canvases, TransitionOption option) throws LockedException {
		super(context, canvases);
		this.transition = null;
		this.option = option;
		// With optionOnly set, doWork ignores the transition, fill-active and fill fields.
		this.fillActive = false;
		this.fill = null;
		optionOnly = true;
	}

	protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
		return false;
	}

	protected void doWork(ActionContext context, TaskDescription taskDescription) {
		DocumentNode[] nodes = getChangedObjects(context);
		// The state is recorded only once, so a redo after an undo keeps the values from before
		// the first run.
		if (oldTransitions == null) {
			int n = nodes.length;
			oldTransitions = new Transition[n];
			oldOptions = new TransitionOption[n];
			oldFillActive = new boolean[n];
			oldFills = new Paint[n];
			for (int i = 0; i < n; i++) {
				TransitionCanvas c = (TransitionCanvas) nodes[i];
				oldTransitions[i] = c.getTransition();
				oldOptions[i] = c.getTransitionOption();
				oldFillActive[i] = c.isFillActive();
				oldFills[i] = c.getFill();
			}
		}
		for (DocumentNode n : nodes) {
			TransitionCanvas c = (TransitionCanvas) n;
			if (optionOnly) {
				// The canvas's own current transition is passed back in, so only its option
				// changes.
				c.setTransition(c.getTransition(), option);
			} else {
				c.setTransition(transition, option);
				c.setFillActive(fillActive);
				// A null fill keeps each canvas's current fill, while the fill-active flag is
				// still set.
				if (fill != null)
					c.setFill(fill);
			}
		}
	}

	protected void undoWork(ActionContext context, TaskDescription taskDescription) {
		DocumentNode[] nodes = getChangedObjects(context);
		for (int i = 0; i < nodes.length; i++) {
			TransitionCanvas c = (TransitionCanvas) nodes[i];
			c.setTransition(oldTransitions[i], oldOptions[i]);
			c.setFillActive(oldFillActive[i]);
			// The fill is written back even when doWork left it unchanged; it then gets its
			// recorded value.
			c.setFill(oldFills[i]);
		}
	}
}
