package com.t4l.action;

/**
 * Thrown when an action is made for a node that is locked, so the action is refused and the
 * document stays as it was.
 */
public class LockedException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Thrown from action constructors, before any work is done.
	 */
	public LockedException(String message) {
		super(message);
	}
}
