package com.t4l.export;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

/** Where an export that makes one file (a PDF) writes it. */
public class FileWriterDestination {
	private final File file;
	private boolean initialized;

	public FileWriterDestination(File file) {
		this.file = file;
	}

	/** Starts a writing session, making the file's folder if needed. */
	public void open() throws IOException {
		// getAbsoluteFile gives a bare name such as "out.pdf" a parent folder to check; otherwise
		// the parent is null and the check is skipped.
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs())
			throw new IOException("cannot create the folder " + parent);
		initialized = true;
	}

	public boolean isInitialized() {
		return initialized;
	}

	/** A stream that replaces the file's contents. */
	public OutputStream getOutputStream() throws IOException {
		if (!initialized)
			throw new IOException("the destination " + file + " is not open");
		// Each call opens a new stream that truncates the file; the caller must close it.
		return new FileOutputStream(file);
	}

	public void close() {
		// Only clears the flag; streams already handed out stay open until their callers close
		// them.
		initialized = false;
	}

	/** The written file. */
	public URL getIndexURL() {
		try {
			return file.toURI().toURL();
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}
}
