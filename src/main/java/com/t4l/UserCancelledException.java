package com.t4l;

/**
 * Thrown to unwind a task the user cancelled; callers stop quietly and report no error.
 */
public class UserCancelledException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public UserCancelledException() {
		// Every instance carries this same fixed message and no cause.
		super("cancelled by the user");
	}
}
