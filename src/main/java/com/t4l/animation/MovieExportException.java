package com.t4l.animation;

/** Thrown when a movie cannot be written; its message is fit to show to the user. */
public class MovieExportException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * The export handler shows this message just as it is, with nothing added.
	 */
	public MovieExportException(String message, Throwable cause) {
		super(message, cause);
	}
}
