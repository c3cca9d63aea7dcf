package com.t4l.frames;

/** A node to be placed has no parent in the document any more, so the change can't be made. */
public class MissingParentException extends RuntimeException {
	/**
	 * Fixed so that saved instances still read back after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;
}
