package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * An action that moves, stretches or flips members (and may resize canvases): before its first
 * run it records the size of each canvas and where every member below the changed nodes lies
 * (its untransformed bounds and transform), and undo puts all of it back exactly.
 */
abstract class GeometryAction extends Action {
	private static final long serialVersionUID = 1L;
	/** The values a member keeps its place in (VisualMember's keys). */
	static final String BOUNDS_KEY = "bounds", TRANSFORM_KEY = "transform";

	private NodeRef[] nodes;
	private Rectangle2D[] bounds;
	private AffineTransform[] transforms;
	/**
	 * The entry is null for nodes that are not canvases.
	 */
	private int[][] canvasSizes;

	GeometryAction(InitiatingActionContext context, DocumentNode[] changedObjects, Object eventKey) throws LockedException {
		super(context, changedObjects, eventKey);
	}

	/** Changes the geometry of the nodes (the first time, and again as a redo). */
	protected abstract void change(DocumentNode[] nodes);

	protected void doWork(ActionContext context, TaskDescription taskDescription) {
		DocumentNode[] changed = getChangedObjects(context);
		// Only the first run records; a redo must not take the geometry it already changed as the
		// old state.
		if (nodes == null)
			record(changed);
		change(changed);
	}

	private void record(DocumentNode[] changed) {
		List<DocumentNode> list = new ArrayList<DocumentNode>();
		for (DocumentNode n : changed)
			collect(n, list);
		int count = list.size();
		nodes = new NodeRef[count];
		bounds = new Rectangle2D[count];
		transforms = new AffineTransform[count];
		canvasSizes = new int[count][];
		for (int i = 0; i < count; i++) {
			DocumentNode n = list.get(i);
			nodes[i] = new NodeRef(n);
			// The values are kept as they are; undo sets clones, so the record stays unchanged for
			// later undos.
			bounds[i] = (Rectangle2D) n.getValue(BOUNDS_KEY);
			transforms[i] = (AffineTransform) n.getValue(TRANSFORM_KEY);
			if (n instanceof VisualCanvas)
				canvasSizes[i] = new int[] { ((VisualCanvas) n).getWidth(), ((VisualCanvas) n).getHeight() };
		}
	}

	/** The node and everything below it, parents before children. */
	private static void collect(DocumentNode n, List<DocumentNode> list) {
		list.add(n);
		for (DocumentNode child : n.getChildArray())
			collect(child, list);
	}

	protected void undoWork(ActionContext context, TaskDescription taskDescription) {
		for (int i = 0; i < nodes.length; i++) {
			DocumentNode n = nodes[i].get(context);
			// A node that can no longer be found is skipped; the others are still restored.
			if (n == null)
				continue;
			// A canvas size comes back before its members' places.
			if (canvasSizes[i] != null) {
				VisualCanvas c = (VisualCanvas) n;
				c.setWidth(canvasSizes[i][0]);
				c.setHeight(canvasSizes[i][1]);
			}
			n.setValue(BOUNDS_KEY, bounds[i] == null ? null : bounds[i].clone());
			n.setValue(TRANSFORM_KEY, transforms[i] == null ? null : transforms[i].clone());
			if (n instanceof VisualMember)
				((VisualMember) n).setDirty(true);
		}
	}

	/** Joins an earlier action of the same gesture on the same nodes, whose record already holds the state before both. */
	protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
		// Only the same nodes, in the same order, join; the earlier action's record then holds the
		// state before the whole gesture.
		return java.util.Arrays.equals(earlierAction.getChangedObjects(context), getChangedObjects(context));
	}
}
