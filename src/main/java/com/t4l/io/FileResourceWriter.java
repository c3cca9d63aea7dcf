package com.t4l.io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A resource whose contents are those of a file on disk.
 */
public class FileResourceWriter extends ResourceWriter {
	private final File file;

	public FileResourceWriter(File file) {
		// Rejects null here rather than at the first write.
		if (file == null)
			throw new NullPointerException();
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	@Override
	public void outputResource(OutputStream out) throws IOException {
		// The file is read on every write, so changes to it between writes are picked up.
		MiscIO.writeFileToOutputStream(file, out, false, null);
	}
}
