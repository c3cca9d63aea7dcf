package com.t4l;

/**
 * An internal error: a state the code should never reach. The message is for the log, not the
 * user.
 */
public class TechnicalException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TechnicalException() {
		super();
	}

	/**
	 * The message goes to the log, so it may name internal details.
	 */
	public TechnicalException(String message) {
		super(message);
	}
}
