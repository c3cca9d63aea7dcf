package com.t4l.action;

/**
 * Work to run once, right after an action has been performed.
 */
public abstract class ActionHook {
	/**
	 * Runs with the context of the manager that performed the action.
	 */
	public abstract void run(Action.ActionContext context, Action action);
}
