package com.t4l.importFiles;

import com.t4l.io.location.IOLocation;

/**
 * Says which files a page importer can take pages from.
 */
public abstract class ImportFilter {
	/** The location if pages can be imported from it, else null. */
	public abstract IOLocation filter(IOLocation loc);

	/** The file name suffixes (without dots) of the files the filter accepts. */
	public abstract String[] getSuffixes();
}
