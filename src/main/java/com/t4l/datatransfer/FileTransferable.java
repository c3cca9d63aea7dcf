package com.t4l.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;

/**
 * Transfers a file: as a file list (for programs and file managers), as a URI list, and as its
 * contents under its MIME type.
 */
public class FileTransferable implements Transferable {
	/** The URI list that Linux desktops drag files as. */
	static final DataFlavor URI_LIST_FLAVOR = JavaObjectTransferable.flavor("text/uri-list;class=java.lang.String", "URI list");

	private final File file;
	private final DataFlavor[] flavors;

	/**
	 * @param mimeType the type of the file's contents, such as "image/png"; null offers no contents
	 * @param temporary whether the file exists only for this transfer, so it is deleted when the
	 *            program exits
	 */
	public FileTransferable(File file, String mimeType, boolean temporary) {
		this.file = file;
		DataFlavor contents = null;
		if (mimeType != null) {
			try {
				// The contents are offered as a stream of the file's bytes under the given MIME
				// type.
				contents = new DataFlavor(mimeType + ";class=java.io.InputStream");
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			} catch (IllegalArgumentException e) {
				System.err.println("FileTransferable: not a MIME type: " + mimeType);
			}
		}
		// The file list comes first, so a receiver that takes the first flavor it supports gets
		// the file itself.
		flavors = contents == null ? new DataFlavor[] { DataFlavor.javaFileListFlavor, URI_LIST_FLAVOR }
				: new DataFlavor[] { DataFlavor.javaFileListFlavor, URI_LIST_FLAVOR, contents };
		if (temporary)
			file.deleteOnExit();
	}

	public DataFlavor[] getTransferDataFlavors() {
		// A copy, so callers cannot change the flavors this transfer offers.
		return flavors.clone();
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		for (int i = 0; i < flavors.length; i++) {
			if (flavors[i].equals(flavor))
				return true;
		}
		return false;
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		if (DataFlavor.javaFileListFlavor.equals(flavor))
			return Collections.singletonList(file);
		if (URI_LIST_FLAVOR.equals(flavor))
			return file.toURI() + "\r\n";
		if (isDataFlavorSupported(flavor))
			return new FileInputStream(file);
		throw new UnsupportedFlavorException(flavor);
	}
}
