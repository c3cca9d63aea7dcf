package com.t4l.visual.action;

import com.t4l.action.LockedException;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;

/**
 * Mirrors members in place, left to right (horizontal) or top to bottom; undo puts each back as
 * it was.
 */
public class FlipAction extends GeometryAction {
	private static final long serialVersionUID = 1L;

	private final boolean horizontal;

	public FlipAction(InitiatingActionContext context, VisualMember[] members, boolean horizontal) throws LockedException {
		super(context, members, null);
		this.horizontal = horizontal;
	}

	protected void change(DocumentNode[] nodes) {
		for (DocumentNode n : nodes)
			((VisualMember) n).flip(horizontal);
	}
}
