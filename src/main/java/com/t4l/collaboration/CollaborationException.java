package com.t4l.collaboration;

/**
 * Thrown when a collaboration group cannot do what was asked of it: its host does not answer, or
 * it is closed.
 */
public class CollaborationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so callers of send and request need not declare it.
	 */
	public CollaborationException(String message) {
		super(message);
	}

	public CollaborationException(String message, Throwable cause) {
		super(message, cause);
	}
}
