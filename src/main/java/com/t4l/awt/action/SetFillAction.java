package com.t4l.awt.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasOptionalFill;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualBox;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.netcast.VisualNetcast;

import java.awt.Paint;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fills objects (canvases, shapes, boxes, tables, text and netcasts) with a paint, and turns
 * their fill on or off; a scroll pane's text is filled in its place. Undo gives each object its
 * old fill (text its old colours). Changes of one gesture (a colour well's drag, the same event
 * key) undo as one.
 */
public class SetFillAction extends Action {
	private static final long serialVersionUID = 1L;

	private final Paint paint;
	private final boolean active;
	/** For each object: a copy of the text box, or {old fill, old active}. */
	private Object[] old;

	/**
	 * @param nodes the objects (those that take no fill are skipped)
	 * @param active whether the fill shows
	 */
	public SetFillAction(InitiatingActionContext context, DocumentNode[] nodes, Paint paint, boolean active, Object eventKey)
			throws LockedException {
		super(context, fillables(nodes), eventKey);
		this.paint = paint;
		this.active = active;
	}

	private static DocumentNode[] fillables(DocumentNode[] nodes) {
		List<DocumentNode> list = new ArrayList<DocumentNode>();
		for (DocumentNode n : nodes) {
			// A scroll pane stands for its first child, the text it shows.
			if (n instanceof VisualScrollPane && n.getChildCount() > 0)
				n = n.getChildAt(0);
			if (n instanceof Fillable)
				list.add(n);
		}
		return list.toArray(new DocumentNode[list.size()]);
	}

	protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
		// Merges with the earlier action only when both change the same objects in the same order,
		// as during a colour well's drag.
		return Arrays.equals(earlierAction.getChangedObjects(context), getChangedObjects(context));
	}

	protected void doWork(ActionContext context, TaskDescription taskDescription) {
		DocumentNode[] nodes = getChangedObjects(context);
		// The old fills are recorded on the first run only, so a redo doesn't replace them with
		// the new ones.
		if (old == null) {
			old = new Object[nodes.length];
			for (int i = 0; i < nodes.length; i++) {
				DocumentNode n = nodes[i];
				// A text box keeps a whole copy, which assign restores, so all its colours come
				// back. An object without an optional fill counts as active.
				old[i] = n instanceof VisualTextBox ? n.cloneNode() : new Object[] { ((Fillable) n).getFill(),
						!(n instanceof HasOptionalFill) || ((HasOptionalFill) n).isFillActive() };
			}
		}
		// Text boxes and netcasts take only the paint, and active is ignored for them.
		for (DocumentNode n : nodes)
			setFill(n, paint, active);
	}

	protected void undoWork(ActionContext context, TaskDescription taskDescription) {
		DocumentNode[] nodes = getChangedObjects(context);
		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i] instanceof VisualTextBox) {
				((VisualTextBox) nodes[i]).assign(old[i]);
			} else {
				Object[] o = (Object[]) old[i];
				setFill(nodes[i], (Paint) o[0], (Boolean) o[1]);
			}
		}
	}

	/** Gives the object the fill; a box, whose fill is either there or not, loses it when inactive. */
	private static void setFill(DocumentNode n, Paint paint, boolean active) {
		if (n instanceof VisualCanvas) {
			((VisualCanvas) n).setFill(paint);
			((VisualCanvas) n).setFillActive(active);
		} else if (n instanceof VisualShape) {
			((VisualShape) n).setFill(paint);
			((VisualShape) n).setFillActive(active);
		} else if (n instanceof VisualTable) {
			((VisualTable) n).setFill(paint);
			((VisualTable) n).setFillActive(active);
		} else if (n instanceof VisualBox) {
			((VisualBox) n).setFill(active ? paint : null);
		} else if (n instanceof VisualTextBox) {
			((VisualTextBox) n).setFill(paint);
		} else if (n instanceof VisualNetcast) {
			((VisualNetcast) n).setFill(paint);
		}
	}
}
