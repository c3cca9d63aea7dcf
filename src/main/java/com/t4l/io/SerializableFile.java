package com.t4l.io;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;

/**
 * A file that travels with its contents when serialized (in undoable actions, for example): the
 * contents are written along with it, and reading it back stores them in a new temporary file.
 */
public class SerializableFile implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Only the name and the bytes are written, never the path. A path would mean nothing where the
	 * object is read back.
	 */
	private transient File file;
	private final boolean temporary;

	/**
	 * @param temporary whether the file is only needed while the program runs, so it is deleted
	 *            when the program exits
	 */
	public SerializableFile(File file, boolean temporary) {
		this.file = file;
		this.temporary = temporary;
		if (temporary)
			file.deleteOnExit();
	}

	public File getFile() {
		return file;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// The reads in readObject must follow this order: fields, name, then bytes.
		out.writeUTF(file.getName());
		// The whole file is held in memory while it is written.
		out.writeObject(Files.readAllBytes(file.toPath()));
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		String name = in.readUTF();
		byte[] data = (byte[]) in.readObject();
		// The copy keeps the original's base name and suffix, so its type can still be told from
		// its name.
		file = FileManager.createTempFile(data.length, null, MiscIO.getFileNameWithoutSuffix(name),
				MiscIO.getSuffix(name), temporary);
		Files.write(file.toPath(), data);
	}
}
