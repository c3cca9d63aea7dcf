package com.t4l;

/**
 * An error whose message is shown to the user, but which is not sent as an error report: the
 * user's situation caused it, not a fault in the program.
 */
public class NonReportableException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public NonReportableException() {
		super();
	}

	/**
	 * The message should read well for the user, since it is shown to them.
	 */
	public NonReportableException(String message) {
		super(message);
	}
}
