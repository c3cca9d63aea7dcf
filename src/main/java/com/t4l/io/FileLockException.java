package com.t4l.io;

import java.io.File;
import java.io.IOException;

/**
 * Thrown when a file cannot be replaced or removed because something else holds it.
 */
public class FileLockException extends IOException {
	private static final long serialVersionUID = 1L;

	/**
	 * @param file the file that could not be changed; its path is kept in the detail message
	 * @param message the localized reason, shown to the user
	 */
	public FileLockException(File file, String message) {
		// With no message, the file's absolute path becomes the message, so the message is never
		// null.
		super(message == null ? file.getAbsolutePath() : message);
	}
}
