package com.t4l.io;

import com.t4l.util.Strings;

import java.io.File;

/**
 * Thrown when a file's type cannot be read. Its localized message names the file and is fit to
 * show to the user.
 */
public class UnsupportedFileException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final File file;

	public UnsupportedFileException(File file) {
		// The technical message carries the full path for the log.
		super("Unsupported file: " + (file == null ? null : file.getAbsolutePath()));
		this.file = file;
	}

	@Override
	public String getLocalizedMessage() {
		// The user sees only the file's name. With no file, the name is empty.
		return Strings.Get("IO.UnsupportedFileError", file == null ? "" : file.getName());
	}
}
