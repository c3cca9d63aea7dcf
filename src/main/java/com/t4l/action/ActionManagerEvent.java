package com.t4l.action;

import java.util.EventObject;

/**
 * Tells that an action was (or is about to be) performed, undone or redone by an ActionManager,
 * the source of the event.
 */
public class ActionManagerEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so a deserialized event has null here.
	 */
	private final transient Action.ActionContext context;
	private final transient Action action;

	public ActionManagerEvent(ActionManager source, Action.ActionContext context, Action action) {
		super(source);
		this.context = context;
		this.action = action;
	}

	/** The context the action works in: its document and editor. */
	public Action.ActionContext getContext() {
		return context;
	}

	public Action getSourceAction() {
		return action;
	}
}
