package com.t4l.doc;

import java.io.File;

/**
 * Opens the documents handed to a running program (by the system, or by a second start of the
 * program through JVMConsolidator).
 */
public interface DocumentOpener {
	/** Names of files the system hands over with documents that are never documents. */
	public static final String[] ignorableNames = { ".DS_Store", "Thumbs.db", "desktop.ini", ".localized" };

	/**
	 * @param file the document, or null for a start that names none.
	 */
	public void openDocument(File file);
}
