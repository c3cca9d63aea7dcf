package com.t4l.action;

/**
 * Performs actions, which may finish later than they are handed over.
 */
public interface ActionHandler {

	/**
	 * May return before the action is done; pass its ID to waitForAction to wait for it.
	 */
	public void perform(Action action);

	/**
	 * Returns once the action with that ID is done (at once if it is not pending).
	 * 
	 * @throws ActionErrorException if the action failed
	 */
	public void waitForAction(String actionID) throws ActionErrorException;

	/**
	 * The failure of an action's work; the cause is what the work threw.
	 */
	public static class ActionErrorException extends Exception {
		private static final long serialVersionUID = 1L;

		public ActionErrorException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
