package com.t4l.awt.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.BackgroundFillable;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.netcast.VisualNetcast;

import java.awt.Paint;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sets the background fill of objects (canvases, text and netcasts; a scroll pane's text in its
 * place), or turns it on or off. A transition's background is its fill: the colour it passes
 * through. Undo gives each object its old background. Changes of one gesture (the same event
 * key) undo as one.
 */
public class SetBackgroundFillAction extends Action {
	private static final long serialVersionUID = 1L;

	/** The new paint, when setsPaint. */
	private final Paint paint;
	private final boolean setsPaint;
	/** Whether the background shows, or null to leave it as it is. */
	private final Boolean active;
	/** For each object: {old paint, old active}. */
	private Object[][] old;

	/** Turns the background on or off; the paint stays as it is. */
	public SetBackgroundFillAction(InitiatingActionContext context, DocumentNode[] nodes, boolean active) throws LockedException {
		super(context, backgroundFillables(nodes));
		this.paint = null;
		this.setsPaint = false;
		this.active = active;
	}

	/** Sets the paint of the background; whether it shows stays as it is. */
	public SetBackgroundFillAction(InitiatingActionContext context, DocumentNode[] nodes, Paint paint, Object eventKey)
			throws LockedException {
		super(context, backgroundFillables(nodes), eventKey);
		this.paint = paint;
		this.setsPaint = true;
		this.active = null;
	}

	private static DocumentNode[] backgroundFillables(DocumentNode[] nodes) {
		List<DocumentNode> list = new ArrayList<DocumentNode>();
		for (DocumentNode n : nodes) {
			// A scroll pane stands for its first child, the text it shows.
			if (n instanceof VisualScrollPane && n.getChildCount() > 0)
				n = n.getChildAt(0);
			if (n instanceof BackgroundFillable)
				list.add(n);
		}
		return list.toArray(new DocumentNode[list.size()]);
	}

	protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
		// Merges with the earlier action only when both change the same objects in the same order.
		return Arrays.equals(earlierAction.getChangedObjects(context), getChangedObjects(context));
	}

	protected void doWork(ActionContext context, TaskDescription taskDescription) {
		DocumentNode[] nodes = getChangedObjects(context);
		// The old backgrounds are read on the first run only, so a redo doesn't record the new
		// values and undo still restores the originals.
		if (old == null) {
			old = new Object[nodes.length][];
			for (int i = 0; i < nodes.length; i++)
				old[i] = getBackground(nodes[i]);
		}
		for (DocumentNode n : nodes)
			setBackground(n, setsPaint, paint, active);
	}

	protected void undoWork(ActionContext context, TaskDescription taskDescription) {
		DocumentNode[] nodes = getChangedObjects(context);
		for (int i = 0; i < nodes.length; i++)
			setBackground(nodes[i], true, (Paint) old[i][0], (Boolean) old[i][1]);
	}

	private static Object[] getBackground(DocumentNode n) {
		// A transition is tested first, because its background is its fill.
		if (n instanceof TransitionCanvas)
			return new Object[] { ((TransitionCanvas) n).getFill(), ((TransitionCanvas) n).isFillActive() };
		if (n instanceof VisualCanvas)
			return new Object[] { ((VisualCanvas) n).getBackgroundFill(), ((VisualCanvas) n).isBackgroundFillActive() };
		if (n instanceof VisualTextBox)
			return new Object[] { ((VisualTextBox) n).getBackgroundFill(), ((VisualTextBox) n).isBackgroundFillActive() };
		return new Object[] { ((VisualNetcast) n).getBackgroundFill(), ((VisualNetcast) n).isBackgroundFillActive() };
	}

	/** Sets the paint if setPaint, and whether it shows unless active is null. */
	private static void setBackground(DocumentNode n, boolean setPaint, Paint paint, Boolean active) {
		if (n instanceof TransitionCanvas) {
			if (setPaint)
				((TransitionCanvas) n).setFill(paint);
			if (active != null)
				((TransitionCanvas) n).setFillActive(active);
		} else if (n instanceof VisualCanvas) {
			if (setPaint)
				((VisualCanvas) n).setBackgroundFill(paint);
			if (active != null)
				((VisualCanvas) n).setBackgroundFillActive(active);
		} else if (n instanceof VisualTextBox) {
			if (setPaint)
				((VisualTextBox) n).setBackgroundFill(paint);
			if (active != null)
				((VisualTextBox) n).setBackgroundFillActive(active);
		} else if (n instanceof VisualNetcast) {
			if (setPaint)
				((VisualNetcast) n).setBackgroundFill(paint);
			if (active != null)
				((VisualNetcast) n).setBackgroundFillActive(active);
		}
	}
}
