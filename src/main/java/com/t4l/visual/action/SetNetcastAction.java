/*
 * Changes either the size or the family of the fonts of netcast and channel nodes as one undoable
 * step; a null family marks a size change. doWork saves each node's font once and then derives the
 * new one, and undoWork puts the saved fonts back by index.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;

import java.awt.Font;
import java.util.Arrays;

/**
 * Changes the font of netcasts (of their episode lists): its size, or its family. Undo gives each
 * netcast its old font; changes of one gesture (a slider's drag) undo as one.
 */
public class SetNetcastAction extends Action {
	private static final long serialVersionUID = 1L;

	private final float size;
	private final String family;
	private Font[] old;

	/** @param nodes netcasts or their channels (other nodes are left alone) */
	public SetNetcastAction(InitiatingActionContext context, DocumentNode[] nodes, float size, Object eventKey) throws LockedException {
		super(context, nodes, eventKey);
		// The negated test also rejects NaN, which fails every comparison.
		if (!(size > 0))
			throw new IllegalArgumentException("Bad font size: " + size);
		this.size = size;
		this.family = null;
	}

	public SetNetcastAction(InitiatingActionContext context, DocumentNode[] nodes, String family, Object eventKey) throws LockedException {
		super(context, nodes, eventKey);
		this.size = 0;
		this.family = family;
	}

	private static Font getFont(DocumentNode n) {
		return n instanceof VisualNetcast ? ((VisualNetcast) n).getFont() : n instanceof VisualNetcastChannel ? ((VisualNetcastChannel) n).getFont() : null;
	}

	private static void setFont(DocumentNode n, Font f) {
		if (n instanceof VisualNetcast)
			((VisualNetcast) n).setFont(f);
		else if (n instanceof VisualNetcastChannel)
			((VisualNetcastChannel) n).setFont(f);
	}

	protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
		SetNetcastAction a = (SetNetcastAction) earlierAction;
		// Merges only with an earlier action of the same kind (both size or both family) over
		// equal node arrays in the same order; the cast assumes the earlier action is a
		// SetNetcastAction.
		return (a.family == null) == (family == null) && Arrays.equals(a.getChangedObjects(context), getChangedObjects(context));
	}

	protected void doWork(ActionContext context, TaskDescription taskDescription) {
		DocumentNode[] nodes = getChangedObjects(context);
		if (old == null) {
			old = new Font[nodes.length];
			for (int i = 0; i < nodes.length; i++)
				old[i] = getFont(nodes[i]);
		}
		for (DocumentNode n : nodes) {
			Font f = getFont(n);
			// Nodes with no font are skipped. A family change builds a size-1 font in the new
			// family with the old style, then derives the old size, so a bold 12-point font stays
			// bold and 12 points in the new family.
			if (f != null)
				setFont(n, family == null ? f.deriveFont(size) : new Font(family, f.getStyle(), 1).deriveFont(f.getSize2D()));
		}
	}

	protected void undoWork(ActionContext context, TaskDescription taskDescription) {
		DocumentNode[] nodes = getChangedObjects(context);
		for (int i = 0; i < nodes.length; i++) {
			// Null entries belong to nodes that had no font, which doWork also left alone.
			if (old[i] != null)
				setFont(nodes[i], old[i]);
		}
	}
}
