package com.t4l.action;

import com.t4l.tree.DocumentNode;

/**
 * An action whose work takes its time (making animation previews, say): the ActionManager runs it
 * on its own thread, and perform returns at once. The actions performed after it wait their turn.
 */
public abstract class AsynchronousAction extends Action {
	private static final long serialVersionUID = 1L;

	/**
	 * Queued even when nothing else is pending, unless it is performed from within another action.
	 */
	protected AsynchronousAction(InitiatingActionContext context, DocumentNode[] changedObjects) throws LockedException {
		super(context, changedObjects);
	}
}
